/*
 * Checks AudioCacheMap's own rules without any service: eviction of the least recently used entry
 * and its file when over capacity, merging another map's finished downloads, reporting only state
 * changes to the listener, and choosing new file paths that do not clash. `downloaded` creates a
 * real empty file at the path the map picks and marks the entry finished, so eviction and path
 * rules act on files that exist.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev842139.app956582.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the cache index. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * A and B end in the same file name in different directories, so a naming rule based on the
     * last segment would clash; C does not.
     */
    private static final String A = "http://localhost:8000/a/track.mp3";
    private static final String B = "http://localhost:8000/b/track.mp3";
    private static final String C = "http://localhost:8000/c.mp3";

    private final List<String> deleted = new ArrayList<>();
    /**
     * A capacity of 2 makes the third entry trigger eviction; the listener records "uri path done"
     * for each deletion.
     */
    private final AudioCacheMap map = new AudioCacheMap(2,
          (fromUri, toPath, done) -> deleted.add(fromUri + " " + toPath + " " + done));

    /**
     * The order follows the map's own flow: pick a path, create the file, record the path, then
     * mark it downloaded.
     */
    private File downloaded(AudioCacheMap into, String uri) throws Exception {
        File file = new File(into.createPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        into.setPath(uri, file.getPath());
        into.setDownloaded(uri, true);
        return file;
    }

    @Test
    public void beyondItsSizeTheLeastRecentlyUsedEntryGoesWithItsFile() throws Exception {
        File a = downloaded(map, A);
        File b = downloaded(map, B);
        // Reading A makes it the most recently used, so adding C pushes out B, not A: A,B → B,A →
        // A,C.
        map.getItem(A);
        map.setStatus(C, CacheState.QUEUED);

        assertTrue(map.hasItem(A) && map.hasItem(C));
        assertFalse(map.hasItem(B));
        assertTrue(a.exists());
        assertFalse(b.exists());
        // Exactly one deletion, with B's absolute path and the downloaded flag set.
        assertEquals(Arrays.asList(B + " " + b.getAbsolutePath() + " true"), deleted);
    }

    @Test
    public void mergeTakesOnlyDownloadedEntriesThatAreNotDownloadedHere() throws Exception {
        // A null deletion listener; nothing is evicted at capacity 10.
        AudioCacheMap old = new AudioCacheMap(10, null);
        downloaded(old, A);
        old.setStatus(B, CacheState.QUEUED);
        old.setPath(C, "/old/c.mp3");
        old.setDownloaded(C, true);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setPath(C, "/new/c-here.mp3");
        current.setDownloaded(C, true);

        // A, downloaded only in `old`, is taken with its path; B, only queued, is not; C, already
        // downloaded here, keeps the file name `current` gave it.
        current.merge(old);

        assertTrue(current.isDownloaded(A));
        assertEquals(old.getPath(A), current.getPath(A));
        assertFalse(current.hasItem(B));
        assertEquals("c-here.mp3", current.getFileName(C));
    }

    @Test
    public void onlyStateChangesAreReported() {
        List<String> reported = new ArrayList<>();
        // The listener gets the address and the new state; only the state's name is recorded.
        map.statusListener = (fromUri, state) -> reported.add(state.name());

        map.setStatus(A, CacheState.QUEUED);
        map.setStatus(A, CacheState.QUEUED);
        map.setProgress(A, 10, CacheState.DOWNLOADING);
        map.setProgress(A, 50, CacheState.DOWNLOADING);
        // The two-argument form keeps the state but still stores progress, so 60 is read back
        // without a third report.
        map.setProgress(A, 60);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), reported);
        assertEquals(60, map.getItem(A).progress);
    }

    @Test
    public void newPathsDoNotReuseAnotherEntrysFileName() throws Exception {
        File a = downloaded(map, A);

        // An entry that already has a file gets the same path back.
        assertEquals(a.getAbsolutePath(), map.createPath(A));
        String b = map.createPath(B);
        assertNotEquals(a.getAbsolutePath(), b);
        // B's new path differs from A's even with the same last segment, yet lies in the same
        // cache directory.
        assertEquals(a.getParent(), new File(b).getParent());
    }
}
