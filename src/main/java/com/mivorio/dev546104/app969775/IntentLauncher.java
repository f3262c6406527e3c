package com.mivorio.dev546104.app969775;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Starts what a web page's link asks for: a screen of this app or another app. */
final class IntentLauncher {
    private IntentLauncher() {
    }

    /**
     * Starts the screen a mivorio: link names (mivorio:Audio529363 or mivorio://Audio529363);
     * false if this app declares no such activity.
     */
    static boolean tryLaunch(Context context, Uri uri) {
        String name = uri.getSchemeSpecificPart().replaceFirst("^/+", "").replaceFirst("[/?].*", "");
        ComponentName screen = new ComponentName(context.getPackageName(), context.getPackageName() + "." + name);
        try {
            context.getPackageManager().getActivityInfo(screen, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        context.startActivity(new Intent().setComponent(screen));
        return true;
    }

    /** The intent for a link of the given scheme: a message to write for sms/smsto, else a view. */
    static Intent buildIntent(Uri uri, String scheme) {
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Views the link in another app; throws ActivityNotFoundException if none takes it. */
    static void launchExternal(Context context, String uri) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
