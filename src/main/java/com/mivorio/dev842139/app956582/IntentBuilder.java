/*
 * Converts link URIs before they are handed to other apps. transform only lower-cases the scheme,
 * and toExternalUri parses an intent URI and picks what to open from it.
 */
package com.mivorio.dev842139.app956582;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns the links a page follows into the data of intents for other apps.
 */
public final class IntentBuilder {
  private IntentBuilder() {
  }

  /**
   * The link as an intent's data, its scheme in lower case as intent filters match it. The code
   * tags the caller's kind of link; the link itself is handed on unchanged otherwise.
   */
  public static Uri transform(Uri uri, int code) {
    return uri.normalizeScheme();
  }

  /**
   * Where a link of another app's scheme can be opened: the data the link's intent names, or the
   * store page of the app it names when it carries no data.
   */
  public static Uri toExternalUri(Uri uri) throws URISyntaxException {
    // URI_INTENT_SCHEME parses the link together with its package and extras; a malformed link
    // throws URISyntaxException to the caller.
    Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
    if (intent.getData() == null && intent.getPackage() != null) {
      return Uri.parse("market://details?id=" + intent.getPackage());
    }
    // With neither data nor a package, the link is returned unchanged.
    return intent.getData() != null ? intent.getData() : uri;
  }
}
