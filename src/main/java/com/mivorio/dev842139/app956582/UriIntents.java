/*
 * Builds and starts Intents that hand a link to another app. createIntent chooses send or view by
 * scheme, and openUrl views a URL from any Context. tryStartIntent launches a parsed intent: link
 * and reports failure as false instead of throwing.
 */
package com.mivorio.dev842139.app956582;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Starts other apps for links the WebView doesn't load itself.
 */
public final class UriIntents {
  private UriIntents() {
  }

  /** sms: and smsto: links open a new message; any other scheme is viewed. */
  public static Intent createIntent(Uri uri, String scheme) {
    if ("sms".equals(scheme) || "smsto".equals(scheme)) {
      return new Intent(Intent.ACTION_SENDTO, uri);
    }
    return new Intent(Intent.ACTION_VIEW, uri);
  }

  /** Views the URL in the app that handles it; throws ActivityNotFoundException when none does. */
  public static void openUrl(Context context, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // A Context that is not an Activity has no task to start into, so Android requires
    // FLAG_ACTIVITY_NEW_TASK there.
    if ((context instanceof Activity) == false) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  /** Starts the intent an intent: link describes; false when it can't be read or nothing handles it. */
  public static boolean tryStartIntent(Activity activity, Uri uri) {
    try {
      Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
      // Adding BROWSABLE and clearing the component and selector limits the parsed intent to
      // activities that accept links. It can no longer reach the exact class the link names.
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      intent.setComponent(null);
      intent.setSelector(null);
      activity.startActivity(intent);
      return true;
    } catch (URISyntaxException | ActivityNotFoundException e) {
      return false;
    }
  }
}
