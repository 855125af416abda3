package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The track list: rows bound from the playlist, the current track marked, taps and long presses passed on. */
@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    @Test
    public void rowsShowThePlaylistAndPassOnTapsAndContextMenus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        expander.currentIndex = 1;
        Playlist playlist = expander.expand(new String[]{"a.wav", "b.wav"}, new String[]{"First", "Second"},
                new String[]{"One", ""}, new String[]{"asset", "asset"}).build();
        final List<String> calls = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new AudioListAdapter(activity,
                position -> calls.add("click " + position),
                (menu, position) -> calls.add("menu " + position),
                playlist, android.R.layout.simple_list_item_2));
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        second.performClick();
        first.createContextMenu(new ContextMenuBuilder(activity));

        assertEquals(2, recycler.getChildCount());
        assertEquals("First", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("One", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
        assertEquals(View.GONE, second.findViewById(android.R.id.text2).getVisibility());
        assertFalse(first.isActivated());
        assertTrue(second.isActivated());
        assertEquals("[click 1, menu 0]", calls.toString());
    }
}
