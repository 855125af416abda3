/*
 * Static helpers over android.net.Uri. The scheme tests compare case-insensitively, and the string
 * rewrites prepare a link for dialing or display.
 */
package com.mivorio.dev842139.app956582;

import android.net.Uri;

/**
 * Tells the kinds of links apart and prepares them for other apps and for messages.
 */
public final class UriSchemes {
  private UriSchemes() {
  }

  /** http and https pages, the ones a WebView loads itself. */
  public static boolean isWebUri(Uri uri) {
    String scheme = uri.getScheme();
    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }

  /** An Android intent written as a link (intent://...#Intent;...;end). */
  public static boolean isIntentUri(Uri uri) {
    return "intent".equalsIgnoreCase(uri.getScheme());
  }

  /** A tel: link with the visual separators ("-", " ", "(", ")") taken out of the number. */
  public static Uri normalizePhoneUri(Uri uri) {
    // For example, tel:(020) 123-45 becomes tel:02012345. fromParts encodes the number again, and
    // the null fragment drops any fragment.
    return Uri.fromParts(uri.getScheme(), uri.getSchemeSpecificPart().replaceAll("[- ()]", ""), null);
  }

  /** The link as a user reads it: decoded, without its fragment (an intent's extras). */
  public static String getDisplayText(Uri uri) {
    // The fragment is removed before decoding, so percent escapes elsewhere in the link become
    // readable characters.
    return Uri.decode(uri.buildUpon().fragment(null).build().toString());
  }

  /** A display text as a user reads it in a message: without surrounding white space. */
  public static String formatForDisplay(String displayText) {
    return displayText.trim();
  }
}
