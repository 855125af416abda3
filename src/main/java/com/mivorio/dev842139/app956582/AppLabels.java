package com.mivorio.dev842139.app956582;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * The app's labels and theme as the manifest declares them.
 */
public final class AppLabels {
  private AppLabels() {
  }

  /** The theme resource of the activity, or the application's when the activity names none. */
  public static int getThemeId(Activity activity) {
    try {
      return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
    } catch (PackageManager.NameNotFoundException e) {
      return activity.getApplicationInfo().theme;
    }
  }
}
