package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubs.StreamServer;

/**
 * Starts the app as Android does, from the manifest's launcher activity, and prints what each screen
 * shows. -Dscreen=NAME taps that screen's entry in the root list; -Daction=ID then presses that menu
 * item there. As a test: the root screen lists each screen, tapping opens it, and Up comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
    // Exactly one launcher is required; with none or several, get(0) would fail or pick one
    // arbitrarily.
    assertEquals(1, launchers.size());
    String rootName = launchers.get(0).activityInfo.name;
    // The explicit class makes the intent the one Android delivers when the app starts.
    main.setClassName(app, rootName);
    Activity root = Robolectric.buildActivity(Class.forName(rootName).asSubclass(Activity.class), main).setup().get();
    ScreenServices services = new ScreenServices(app);
    StreamServer server = ScreenServices.startStandIn();
    try {
      print(root);
      openEachScreen(app, services, root, rootName);
    } finally {
      server.stop();
      services.stop();
    }
  }

  private static void openEachScreen(Application app, ScreenServices services, Activity root, String rootName) throws Exception {

    String screen = System.getProperty("screen", "");
    String[] screens = app.getResources().getStringArray(R.array.root_screen_classes);
    // An empty property means no screen is printed. A misspelled name fails here instead of
    // quietly printing nothing.
    assertTrue("no screen " + screen + " in the root list", screen.isEmpty() || Arrays.asList(screens).contains(screen));
    ListView list = (ListView) root.findViewById(R.id.screen_list);
    // One row per array entry, in the same order, because rows are clicked by array index.
    assertEquals(screens.length, list.getAdapter().getCount());
    for (int i = 0; i < screens.length; i++) {
      // Each title is looked up by name: entry Audio517272 needs
      // R.string.Audio517272_activity_title. A missing name gives id 0, and getString then throws.
      String title = app.getString(app.getResources().getIdentifier(screens[i] + "_activity_title", "string", app.getPackageName()));
      assertEquals(title, list.getAdapter().getItem(i));
      // With a null view, the list's listener still runs and must start the screen. Robolectric
      // records the intent instead of launching it.
      list.performItemClick(null, i, i);
      Intent opened = shadowOf(app).getNextStartedActivity();
      // Array entries are class names relative to the app package.
      String className = app.getPackageName() + "." + screens[i];
      assertEquals(className, opened.getComponent().getClassName());
      ActivityController<? extends Activity> screenController =
          Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), opened).setup();
      Activity activity = screenController.get();
      // Lets the screen's services and background work finish before its views are read or
      // printed.
      services.settle();
      if (screens[i].equals(screen)) {
        print(activity);
        String action = System.getProperty("action", "");
        if (action.isEmpty() == false) {
          // The click result is printed rather than asserted, so an unhandled action shows false
          // without failing the run.
          int id = app.getResources().getIdentifier(action, "id", app.getPackageName());
          System.out.println("-- menu item " + action + ": " + shadowOf(activity).clickMenuItem(id));
          services.settle();
          print(activity);
        }
      }
      // android.R.id.home is Up. The screen must handle it by starting the root activity and
      // finishing itself.
      assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
      Intent up = shadowOf(app).getNextStartedActivity();
      assertNotNull(screens[i] + ": Up started nothing", up);
      assertEquals(rootName, up.getComponent().getClassName());
      assertTrue(activity.isFinishing());
      // Destroying each screen before opening the next keeps one screen alive at a time.
      screenController.pause().stop().destroy();
    }
  }

  private static void print(Activity activity) {
    // The cast requires every printed screen to be an AppCompatActivity with a support action bar;
    // otherwise it throws.
    CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
    System.out.println("== Screen " + activity.getClass().getSimpleName() + ": \"" + title + "\"");
    printTexts(activity.findViewById(android.R.id.content));
    // This is the latest toast of the whole run, so one from an earlier screen may be printed
    // again here.
    Toast toast = ShadowToast.getLatestToast();
    if (toast != null) {
      System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
    }
  }

  private static void printTexts(View view) {
    // Views that are INVISIBLE or GONE are skipped along with their whole subtree.
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return;
    }
    // AdapterView is tested before ViewGroup because it is one. Its rows are printed from the
    // adapter's items via toString, not from child views.
    if (view instanceof AdapterView) {
      Adapter adapter = ((AdapterView<?>) view).getAdapter();
      for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
        System.out.println("   [" + i + "] " + adapter.getItem(i));
      }
    } else if (view instanceof WebView) {
      System.out.println("   page: " + shadowOf((WebView) view).getLastLoadedUrl());
    } else if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text.length() > 0) {
        System.out.println("   " + text);
      }
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
