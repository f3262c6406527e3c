package com.mivorio.dev546104.app969775;

import android.content.Context;

/** The app's label (named in share text) and theme, from its manifest entry. */
final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label. */
    static int getAppNameResId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The text of a name resource from getAppNameResId. */
    static String getName(Context context, int nameResId) {
        return context.getString(nameResId);
    }

    /** The app's theme resource id (0 when the manifest sets none). */
    static int lookupThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
