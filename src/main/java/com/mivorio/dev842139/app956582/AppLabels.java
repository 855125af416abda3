/*
 * Reads the theme and label that the manifest declares, through PackageManager and
 * ApplicationInfo, using static calls. getLabel is meant to take the id that getLabelResId
 * returned.
 */
package com.mivorio.dev842139.app956582;

import android.app.Activity;
import android.content.Context;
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
      // Flags 0 asks for no extra data, and ActivityInfo.getThemeResource already returns the
      // application theme when the activity sets none.
      return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
    } catch (PackageManager.NameNotFoundException e) {
      // Reached only when the package manager can't find the activity's component.
      return activity.getApplicationInfo().theme;
    }
  }

  /** The resource of the app's name as the manifest labels it; 0 when the label is plain text. */
  public static int getLabelResId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  /** The label of the resource getLabelResId gave; the app's label text for 0. */
  public static String getLabel(Context context, int labelResId) {
    if (labelResId != 0) {
      return context.getString(labelResId);
    }
    // loadLabel falls back to the package name when no label is set, so this path still returns
    // text.
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
