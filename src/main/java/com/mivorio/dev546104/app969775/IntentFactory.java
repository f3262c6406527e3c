package com.mivorio.dev546104.app969775;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Makes the Uri an intent for a web page's link carries. */
final class IntentFactory {
    private IntentFactory() {
    }

    /** The Uri for a link's intent; the tag has no effect. */
    static Uri buildUri(Uri uri, int tag) {
        return uri;
    }

    /** An intent: link as the data Uri it carries; other links as they are. */
    static Uri toIntentUri(Uri uri) throws URISyntaxException {
        return "intent".equals(uri.getScheme()) ? Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData() : uri;
    }
}
