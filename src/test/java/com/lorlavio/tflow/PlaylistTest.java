/*
 * Tests Playlist and AudioItem without any manager service. The tests cover moving through tracks
 * under each repeat mode, shuffling, a save and load through PlaylistLoader, and passing an
 * AudioItem through a Parcel. playlist(n) builds n asset tracks with owner "owner" and key "key".
 * The key comes back as folder after a load.
 */
package com.lorlavio.tflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * playlist(3) gives track0.mp3 to track2.mp3, titled Track 0 to Track 2. Two calls give the
     * same content as separate objects, which the shuffle test compares.
     */
    private static Playlist playlist(int n)
    {
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++)
        {
            files[i] = "track" + i + ".mp3";
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("owner", "key").addTracks(files, titles, descriptions, types).build();
    }

    @Test
    public void advanceAndPreviousAtTheEndsFollowTheRepeatMode()
    {
        Playlist p = playlist(3);
        // Starts on the last index, 2, so that advance runs past the end.
        p.setCurrentIndex(2);

        p.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF at the end, advance returns false and the index stays at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a completed track plays again: the result is true and the index stays at
        // 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());
        // A user's "next" leaves a repeated track; past the end it stays, as with OFF.
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, advance wraps from 2 to 0, and previous wraps from 0 back to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.currentIndex());
        // -1 stands for no current track, and a manual advance from it goes to index 0.
        p.setCurrentIndex(-1);
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.currentIndex());
    }

    @Test
    public void shuffleReordersTheSameItemsAndKeepsTheCurrentTrackCurrent()
    {
        // With 30 tracks, a shuffle that keeps the original order is very unlikely, so isSameOrder
        // should return false.
        Playlist p = playlist(30);
        Playlist original = playlist(30);
        p.setCurrentIndex(7);
        AudioItem current = p.currentItem();
        p.shuffle();

        assertEquals(current, p.currentItem());
        assertFalse(p.isSameOrder(original));
        List<String> before = new ArrayList<>(), after = new ArrayList<>();
        for (int i = 0; i < 30; i++)
        {
            before.add(original.itemAt(i).uri);
            after.add(p.itemAt(i).uri);
        }
        // Both lists are sorted so they compare as the same set of uris, whatever the order.
        after.sort(null);
        before.sort(null);
        assertEquals(before, after);
        // Rebuilt or reshuffled, it is still the same playlist.
        assertTrue(p.matches(original));
        // The shuffled copy matches the rebuilt one, but isSame still tells them apart.
        assertFalse(p.isSame(original));
    }

    @Test
    public void aSavedPlaylistLoadsBackWithItsItemsModesAndIndex() throws Exception
    {
        Playlist p = playlist(4);
        p.itemAt(1).artist = "Artist";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.description = "header";
        p.setCurrentIndex(3);
        // Saves through a loader that holds p. A fresh loader then reads the file back on its own.
        new Playlist.PlaylistLoader(p).save(context, "round_trip.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round_trip.json");
        Playlist back = loader.getPlaylist(context);
        assertTrue(back.isSameOrder(p));
        assertTrue(back.matches(p));
        assertEquals("Artist", back.itemAt(1).artist);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals("header", back.description);
        assertEquals("key", back.folder);
        assertEquals(3, back.currentIndex());
        // The loader sets timestamp when it loads, so it is above 0 afterwards.
        assertTrue(loader.timestamp > 0);
    }

    @Test
    public void audioItemSurvivesAParcelAndTheEmptyItemMatchesNothing()
    {
        AudioItem item = new AudioItem("http://localhost/a.mp3", "A", "about A", AudioItem.Source.REMOTE);
        item.album = "Album";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        // The copy from the parcel is not equal to the original object, but areSame treats the two
        // as the same item.
        assertNotEquals(item, back);
        assertTrue(AudioItem.areSame(item, back));
        assertEquals("Album", back.album);
        // A REMOTE item with an http uri reports that it can be downloaded.
        assertTrue(back.isDownloadable());
        // An empty item does not match even another empty item.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
    }
}
