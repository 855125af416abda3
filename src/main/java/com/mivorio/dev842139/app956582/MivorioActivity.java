/*
 * Drives the shared screen lifecycle. onCreate calls the subclass's setContentView hook, then
 * hides the action bar or decides whether it shows Up, and posts onDelayedAdLoad two seconds
 * later, a post that onDestroy removes. onPostCreate reads the theme's colorPrimary and hands it
 * to onToolbarSwatchReady. Up resolves the names from getParentClassNamesArray against this
 * package; subclasses supply the layout and the names and may override the boolean hooks.
 */
package com.mivorio.dev842139.app956582;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen: an AppCompatActivity with an action bar whose title each screen sets, the
 * hooks the screens override, and Up to the parent screen named by getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

  /** The ad slots are filled again this long after the screen is created. */
  private static final long DELAYED_AD_LOAD_MS = 2000;

  /** Whether a screen can go Up to its parent, under a navigation style. */
  public static class NavigationChecker {
    // The app's one navigation style: a root screen listing the others.
    private static final String NAVIGATION_STYLE = "material";

    public boolean isReachable(MivorioActivity activity, String style) {
      // Reachable only under the "material" style and only when a parent class resolves; any other
      // style string, or null, gives false.
      return NAVIGATION_STYLE.equals(style) && activity.getParentClass() != null;
    }
  }

  /**
   * Created when the activity is constructed on the main thread, so it posts the delayed ad load
   * to the main looper.
   */
  private final Handler handler = new Handler();
  private final Runnable delayedAdLoad = new Runnable() {
    @Override
    public void run() {
      onDelayedAdLoad();
    }
  };

  /** Sets the screen's layout; called from onCreate. */
  protected abstract void setContentView();

  /** Class names (simple, in this package) of the screens Up may lead to, first found wins. */
  public abstract String[] getParentClassNamesArray();

  protected boolean isToolbarEnabled() {
    return true;
  }

  /** A detail screen goes Up by closing itself, back to the screen that opened it. */
  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected String getActivityTitleForAnalytics() {
    return String.valueOf(getTitle());
  }

  protected String getActivityTypeForAnalytics() {
    return getClass().getSimpleName();
  }

  /** The action bar's colour (-1 when the theme names none) and a foreground colour (-1: derive). */
  protected void onToolbarSwatchReady(int background, int foreground) {
  }

  public void onDelayedAdLoad() {
  }

  protected void setToolbarTitle(int titleId) {
    setTitle(titleId);
  }

  /** Screens inflate their own menu and call this last; there are no common items to add. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs before the action bar is read, so a toolbar the hook installs is the one configured
    // below.
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (isToolbarEnabled()) {
        // The Up arrow shows for detail screens and for screens that override isParentReachable to
        // return true; the default false leaves it hidden even when a parent class exists.
        actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
      } else {
        actionBar.hide();
      }
    }
    // Removed again in onDestroy; without that, a screen destroyed within two seconds would still
    // get onDelayedAdLoad.
    handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (isToolbarEnabled()) {
      TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
      // Falls back to -1 when the theme defines no colorPrimary; the foreground is passed as -1
      // for the hook to derive.
      int background = a.getColor(0, -1);
      // The TypedArray is recycled as soon as the colour is read, as the platform requires.
      a.recycle();
      onToolbarSwatchReady(background, -1);
    }
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacks(delayedAdLoad);
    super.onDestroy();
  }

  @Override
  public boolean onSupportNavigateUp() {
    Class<?> parent = getParentClass();
    // A detail screen only finishes, returning to whatever opened it. Other screens start their
    // parent with CLEAR_TOP, which brings an existing instance forward and closes the screens
    // above it, and then finish. With no parent that resolves, the screen just finishes.
    if (isDetailActivity() == false && parent != null) {
      startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
    finish();
    // true tells AppCompat that the Up press was handled.
    return true;
  }

  /** The first class named by getParentClassNamesArray() that exists and isn't this screen. */
  Class<?> getParentClass() {
    String[] names = getParentClassNamesArray();
    if (names != null) {
      for (String name : names) {
        try {
          // Names are simple class names resolved in this package; a missing class is skipped and
          // the next name is tried, and a name matching this screen's own class is passed over so
          // a screen is never its own parent.
          Class<?> c = Class.forName(MivorioActivity.class.getPackage().getName() + "." + name);
          if (c != getClass()) {
            return c;
          }
        } catch (ClassNotFoundException e) {
        }
      }
    }
    return null;
  }
}
