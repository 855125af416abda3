/*
 * Base class for per-screen tests: setUp runs AsyncTasks inline, mounts external storage, fixes
 * media durations and asset data sources, starts ScreenServices and the StreamServer, then open()
 * builds the screen. Helpers find list rows, track positions, context-menu entries and dialog
 * text, and each user action is followed by settle() so started services run before assertions.
 * tearDown destroys the screen if a test has not already done so, stops the server and services,
 * and clears a static playlist the screen's manager class may hold, so one test's playlist does
 * not leak into the next.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import stubs.StreamServer;

/**
 * An audio screen opened as the root screen opens it, with the real AudioService and AudioCacheService
 * bound and every service it starts run (ScreenServices), against the stream server stand-in on the
 * port its track arrays name. A subclass names the screen and tests its jobs.
 */
public abstract class AudioScreenHarness<T extends Activity> {

    /**
     * Package prefix for building class names with Class.forName.
     */
    static final String APP = "com.mivorio.dev842139.app956582.";
    /**
     * Duration in milliseconds that every media source reports.
     */
    static final int DURATION = 3000;

    Application app;
    ScreenServices services;
    StreamServer server;
    AudioService audio;
    ActivityController<T> controller;
    T screen;
    /**
     * Fixed by the subclass constructor; open() builds this screen and manager() derives the
     * manager class from its name.
     */
    final Class<T> screenClass;

    AudioScreenHarness(Class<T> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reports external storage as mounted to any code that checks its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every track plays for three seconds; an asset is known by its place in the package.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Ignores the descriptor and keeps only the offset: an asset at offset 4096 becomes the
        // source "asset@4096".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        services = new ScreenServices(app);
        audio = services.audio();
        server = ScreenServices.startStandIn();
        open();
    }

    @After
    public void tearDown() throws Exception {
        // A test may already have destroyed the screen, and destroying it a second time is
        // avoided.
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        services.stop();
        try {
            // The managers that keep their playlist statically forget it.
            Method forget = manager().getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            forget.setAccessible(true);
            // The cast makes null a single argument rather than a null varargs array, and the null
            // receiver suits a static method.
            forget.invoke(null, (Object) null);
        } catch (NoSuchMethodException keepsNone) {
            // This screen's manager keeps none.
        }
    }

    /** The screen class of this name, for the tests run once per screen. */
    @SuppressWarnings("unchecked")
    static Class<MivorioActivity> screenNamed(String name) {
        try {
            // A missing class becomes an AssertionError, so the test fails rather than stopping
            // with a checked exception.
            return (Class<MivorioActivity>) Class.forName(APP + name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen (again) as the root screen starts it. */
    void open() throws Exception {
        // The explicit intent matches the one the root screen sends, and settle() then lets the
        // services started during setup finish.
        controller = Robolectric.buildActivity(screenClass, new Intent(app, screenClass)).setup();
        screen = controller.get();
        settle();
    }

    /** The screen's own playlist manager. */
    Class<?> manager() {
        try {
            // The manager class is named after the screen: Audio517272 gives
            // Audio517272_PlaylistManager.
            return Class.forName(screenClass.getName() + "_PlaylistManager");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Playlist managerPlaylist() {
        // Calls the manager's static getCurrentPlaylist; throws if the manager class does not
        // declare it.
        return ReflectionHelpers.callStaticMethod(manager(), "getCurrentPlaylist");
    }

    void settle() throws Exception {
        services.settle();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        RecyclerView list = list();
        // Scrolling and then a measure and layout 4000 pixels tall binds the row, so
        // findViewHolderForAdapterPosition returns its holder.
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The list position of the track with this title. */
    int position(String title) {
        AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
        // Linear scan returning the first row whose title equals the argument; no match fails the
        // test.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (title.equals(adapter.getItem(i).title)) {
                return i;
            }
        }
        throw new AssertionError("no track " + title);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Picks the entry of the row's context menu that has this title. */
    void contextMenu(int position, int titleId) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem item = null;
        // The loop does not break, so when several entries share the title the last one is picked.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(titleId))) {
                item = menu.getItem(i);
            }
        }
        // Uses the wanted title as the failure message when no entry matched.
        assertNotNull(app.getString(titleId), item);
        screen.onContextItemSelected(item);
        settle();
    }

    /** A context menu item as the screens' onCreateItemContextMenu makes it: group = action, id = row. */
    static MenuItem contextItem(int group, int row) {
        // RoboMenuItem's constructor sets the item id, which carries the row; the group set next
        // carries the action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    TextView infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing, so text is never read from a dismissed
        // dialog.
        assertTrue(dialog.isShowing());
        return (TextView) dialog.findViewById(id);
    }
}
