package com.mivorio.dev546104.app969775;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Reads the links a web page opens: which are in-app links, which stay in the WebView, and how a
 * link reads in a message.
 */
final class UrlUtils {
    private static final int MAX_MESSAGE_LENGTH = 60;

    private UrlUtils() {
    }

    /** A mivorio: link names a screen of this app. */
    static boolean isMivorioLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** The link as a reader would write it, with escapes decoded. */
    static String displayName(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** The tel: link with the number reduced to its digits and a leading +. */
    static Uri phoneNumber(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.normalizeNumber(uri.getSchemeSpecificPart()), null);
    }

    /** Links the WebView loads itself, never handed to another app. */
    static boolean isBlockedUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
                || scheme.equals("about") || scheme.equals("data") || scheme.equals("javascript");
    }

    /** Shortens a text to fit a toast. */
    static String formatForMessage(String text) {
        return text.length() <= MAX_MESSAGE_LENGTH ? text : text.substring(0, MAX_MESSAGE_LENGTH - 1) + "\u2026";
    }
}
