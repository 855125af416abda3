/*
 * Gives screens static calls for their ad slot. loadAd empties and hides the layout it is passed,
 * whatever AdType values are given, while refresh and resetAdState change nothing.
 */
package com.mivorio.dev842139.app956582;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: the ad service this wrapper was written for isn't here. It shows no ad: an ad slot
 * is hidden, and refreshing or resetting does nothing.
 */
public final class AdHelper {
  /**
   * Private, so the class is used only through its static methods.
   */
  private AdHelper() {
  }

  /** Fills the screen's ad slot; with no ad service the slot is hidden. */
  public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.AdType... type) {
    // A null layout is skipped; otherwise the views are removed before the slot is hidden, so no
    // earlier content remains in it.
    if (adLayout != null) {
      adLayout.removeAllViews();
      adLayout.setVisibility(View.GONE);
    }
  }

  /** Asks for a new ad when a screen returns to the front. */
  public static void refresh() {
  }

  /** Forgets the ad state kept for a screen. */
  public static void resetAdState() {
  }
}
