/*
 * Tests Playlist's index movement under each repeat and shuffle mode, its matching and look-up,
 * and isExpandable on resource arrays. Every test builds fresh lists through list, so nothing
 * carries over between tests, and Robolectric supplies the application and the R arrays that the
 * last check reads.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.garvavan.dev.dangdut.koplo.karaoke.Playlist.AdvanceMode.AUTOMATIC;
import static com.garvavan.dev.dangdut.koplo.karaoke.Playlist.AdvanceMode.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the screens rest on: shuffle, repeat and advance, matching and look-up. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static Playlist list(int size)
    {
        final List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++)
        {
            items.add(new AudioItem("t" + i, "", "http://localhost/" + i + ".mp3", AudioItem.Source.FILE));
        }
        final Playlist playlist = new Playlist(items);
        playlist.id = "id";
        return playlist;
    }

    @Test
    public void advanceAtTheEndFollowsTheRepeatMode()
    {
        final Playlist p = list(3);
        p.setCurrentIndex(2);
        // Under the default repeat mode, advancing past the last index, 2, fails and clears the
        // current index to -1.
        assertFalse(p.advance(AUTOMATIC));
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic advance on track 0, while a manual advance still moves on
        // to 1; just before this, ALL_TRACKS wrapped 2 to 0.
        assertTrue(p.advance(AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void previousAtTheStartFollowsTheRepeatMode()
    {
        final Playlist p = list(3);
        p.setCurrentIndex(0);
        // At index 0 the default mode lets previous succeed but stay on 0; ALL_TRACKS then wraps
        // it to 2.
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceStartingFromTheCurrent()
    {
        final Playlist p = list(6);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        p.shuffle();
        final Set<Integer> played = new HashSet<>();
        played.add(3);
        // Each automatic advance must land on an index not yet played, since a repeat makes add
        // return false. The loop ends when advance fails, and six entries prove that every track
        // came once.
        while (p.advance(AUTOMATIC))
        {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(3);
        // Switching back to SEQUENTIAL and shuffling again restores list order, so a manual
        // advance from 3 gives 4.
        p.shuffle();
        p.advance(MANUAL);
        assertEquals(4, p.getCurrentIndex());
    }

    @Test
    public void matchingAndLookUp()
    {
        final Playlist a = list(3);
        final Playlist shorter = list(2);
        // A shared id makes lists match even though their sizes differ, while isEqualTo also needs
        // the same items; a changed id breaks the match.
        assertTrue(a.matches(shorter));
        assertFalse(a.isEqualTo(shorter));
        assertTrue(a.isEqualTo(list(3)));
        shorter.id = "other";
        assertFalse(a.matches(shorter));
        // The item comes from another list, so indexOf finds it by content, not by identity.
        assertEquals(1, a.indexOf(shorter.getItem(1)));
        assertEquals(2, a.indexOf("http://localhost/2.mp3"));
        assertEquals(-1, a.indexOf("http://localhost/9.mp3"));
        a.setCurrentIndex(1);
        assertTrue(a.isCurrentIndex(1));
        // An index past the end, 3 in a list of 3 items, leaves no current track, so the index
        // reads -1.
        a.setCurrentIndex(3);
        assertEquals(-1, a.getCurrentIndex());
        // isExpandable reads a pair of resource arrays, track types and files; the first pair must
        // count as expandable and the second must not.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio359376_track_types, R.array.Audio359376_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio359380_track_types, R.array.Audio359380_track_files));
    }
}
