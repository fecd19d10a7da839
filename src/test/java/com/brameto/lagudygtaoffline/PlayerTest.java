/*
 * Robolectric tests drive the Audio594828 screen the way a user would, by tapping rows, clicking
 * buttons and choosing options-menu items. They then check both the views (track title, elapsed
 * and total time, play or pause button, activated row) and the AudioService state behind them.
 * Each test first calls launch, which builds the activity, settles the AppHost and takes the
 * service from it. Every helper that acts settles the host again, so assertions see the finished
 * result. Playback time moves only through host.advance, and seedShuffle fixes Playlist's static
 * random so shuffled orders repeat; playlistAdvanceRules checks Playlist alone.
 */
package com.brameto.lagudygtaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Random;

/** The player: the bar of Audio594828 and AudioService behind it, and the launch intent. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Filled by launch, so they stay null in a test that never launches, such as
     * playlistAdvanceRules.
     */
    private AppHost host;
    private ActivityController<Audio594828> controller;
    private Audio594828 screen;
    private AudioService service;

    /**
     * Each launch gets a fresh AppHost; pass -1 to start with no track chosen.
     */
    private void launch(int autoPlayTrack) {
        launch(autoPlayTrack, new AppHost(2000));
    }

    private void launch(int autoPlayTrack, AppHost appHost) {
        host = appHost;
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), Audio594828.class);
        // Only a non-negative index is sent, so -1 leaves the screen idle until a row is tapped,
        // while launch(2) makes it start the third row at once.
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        // setup() takes the activity through create, start, resume and visible, so the recycler
        // rows and the toolbar menu exist before any helper looks them up.
        controller = Robolectric.buildActivity(Audio594828.class, intent).setup();
        screen = controller.get();
        // Settling before the lookup lets the work queued during setup run first, so the service
        // taken from the host has already handled what the screen asked of it, such as the
        // auto-play track.
        host.settle();
        service = host.service(AudioService.class);
    }

    private View row(int index) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so index
        // must name a row the recycler has bound.
        return ((RecyclerView) screen.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        // Goes through onMenuItemSelected with the options-panel feature, as the framework does
        // for option items, so the screen's own menu handling runs as for a real selection.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(id));
        host.settle();
    }

    private Menu optionsMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Opens the options menu as the toolbar does and tells whether the item is checked. */
    private boolean checked(int id) {
        screen.onPrepareOptionsMenu(optionsMenu());
        return optionsMenu().findItem(id).isChecked();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SharedPreferences prefs() {
        // This is the preferences file where the screen's mode changes show up; tests read its
        // PLAYLIST_MODE and REPEAT_MODE keys.
        return screen.getSharedPreferences("com.brameto.lagudygtaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /** A list of another id, as another screen hands the service. */
    private static Playlist otherList() {
        // Built from the same four resource arrays as the screen's list but with id "other", so it
        // holds the same tracks as a separate list. Its index is set to 1 so a test can see
        // whether the screen's buttons touch it.
        Playlist other = new Playlist.PlaylistExpander("other", "other").fromResources(
                RuntimeEnvironment.getApplication(), R.array.Audio594828_track_files,
                R.array.Audio594828_track_titles, R.array.Audio594828_track_descriptions,
                R.array.Audio594828_track_types).build();
        other.setCurrentIndex(1);
        return other;
    }

    @Test
    public void tappedRowPlays() {
        launch(-1);
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Tone E5", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertTrue(row(1).isActivated());
        // Elapsed text counts whole seconds: after 1000 ms of host time it reads 0:01.
        host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void transportControls() {
        launch(-1);
        tapRow(0);
        host.advance(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        // While paused, the elapsed time blinks: it is hidden 500 ms into the pause and shown
        // again after another 500 ms, and it stays shown once play resumes.
        host.advance(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        host.advance(500);
        assertTrue(visible(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(visible(R.id.time_current));
        // Play resumes from the paused position, at least the 1000 ms played before the pause, and
        // not from the start.
        assertTrue(service.getCurrentPosition() >= 1000);

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(visible(R.id.play));

        // With another list in the service, previous and next move only this list's index.
        Playlist other = otherList();
        // With otherList in the service, prev wraps to the last row 2 and two nexts go 2 to 0 to
        // 1. Meanwhile other keeps index 1 and nothing starts playing.
        service.setPlaylist(other);
        click(R.id.prev);
        assertTrue(row(2).isActivated());
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        assertEquals(1, other.getCurrentIndex());
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));

        // Play takes this list's current index.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tone E5", text(R.id.track_title));
        // Once playing, next and prev play at once, moving between rows 1 and 2 (Tone E5, Tone
        // E4).
        click(R.id.next);
        assertEquals("Tone E4", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone E5", text(R.id.track_title));
    }

    @Test
    public void seekBarSeeksThisList() {
        launch(-1);
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Calls the bar's listener as a user drag would, with fromUser true; 1500 ms seeks the
        // service, and the elapsed text floors to 0:01.
        drag.onProgressChanged(bar, 1500, true);
        host.settle();
        assertTrue(service.getCurrentPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(1500, bar.getProgress());
        // Once the service holds another list, a drag on this screen's bar does not seek it: the
        // position stays at or past 1500 rather than 200.
        service.setPlaylist(otherList());
        drag.onProgressChanged(bar, 200, true);
        host.settle();
        assertTrue(service.getCurrentPosition() >= 1500);
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() throws Exception {
        launch(-1);
        tapRow(1);
        // 2100 ms runs just past the end of a track shown as 0:02, so the track-end rule fires.
        // With repeat off, Tone E5 (row 1) moves on to Tone E4 (row 2), and the end of the last
        // row stops playback.
        host.advance(2100);
        assertEquals("Tone E4", text(R.id.track_title));
        host.advance(2100);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(visible(R.id.play));

        menu(R.id.repeat_mode_single);
        // With repeat single, the end of row 1 restarts Tone E5 from the start, so the position is
        // back under 1000.
        tapRow(1);
        host.advance(2100);
        assertTrue(service.isPlaying());
        assertEquals("Tone E5", text(R.id.track_title));
        assertTrue(service.getCurrentPosition() < 1000);

        menu(R.id.repeat_mode_all);
        // With repeat all, the end of the last row wraps to row 0, Tone A4.
        tapRow(2);
        host.advance(2100);
        assertEquals("Tone A4", text(R.id.track_title));
        assertTrue(row(0).isActivated());

        seedShuffle(7);
        // Shuffling reorders the list. The next track is whatever now sits at (current + 1) % 3,
        // wrapping because repeat all is still on, and the row at that index shows the same title.
        click(R.id.indicator_shuffle);
        Playlist list = service.getPlaylist();
        int current = list.getCurrentIndex();
        String next = list.getItem((current + 1) % 3).title;
        assertEquals(next, rowTitle((current + 1) % 3));
        host.advance(2000);
        assertEquals(next, text(R.id.track_title));
        assertTrue(row((current + 1) % 3).isActivated());
    }

    @Test
    public void shuffleOnAndOff() throws Exception {
        launch(-1);
        // Seed 7 fixes the shuffled order; the test only requires that it differ from A4, E5, E4
        // and that rows 0 to 2 mirror it.
        seedShuffle(7);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertTrue(checked(R.id.shuffle_mode_on));
        Playlist list = service.getPlaylist();
        assertNotEquals("Tone A4Tone E5Tone E4",
                list.getItem(0).title + list.getItem(1).title + list.getItem(2).title);
        for (int i = 0; i < 3; i++) {
            assertEquals(list.getItem(i).title, rowTitle(i));
        }

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertTrue(checked(R.id.shuffle_mode_off));
        // Mode changes made from the options menu give no toast: the count taken here is unchanged
        // after both selections.
        int toasts = ShadowToast.shownToastCount();
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(checked(R.id.shuffle_mode_on));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void repeatCycles() {
        launch(-1);
        ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // Each indicator tap steps the repeat mode through OFF, ONE_TRACK, ALL_TRACKS and back to
        // OFF. Each step changes the toast, the icon, the saved REPEAT_MODE and the checked menu
        // item together.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertTrue(checked(R.id.repeat_mode_single));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_all));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        assertTrue(checked(R.id.repeat_mode_off));

        // Menu items set a repeat mode directly instead of stepping through the cycle.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_all));
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_single));
    }

    @Test
    public void launchIntentAutoPlays() {
        // AutoPlayTrack 2 starts the third row, Tone E4, as soon as the screen is set up, with its
        // row activated.
        launch(2);
        assertTrue(service.isPlaying());
        assertEquals("Tone E4", text(R.id.track_title));
        assertTrue(row(2).isActivated());
        assertTrue(visible(R.id.pause));
        // Recreated, as by a rotation, the screen does not start the track again.
        host.advance(1000);
        screen = controller.recreate().get();
        host.settle();
        // A position of 1000 or more shows the service kept playing through the recreate, and the
        // recreated screen did not act on the extra again.
        assertTrue(service.getCurrentPosition() >= 1000);
    }

    /** The repeat and advance rules of Playlist that the player's track end and buttons use. */
    @Test
    public void playlistAdvanceRules() {
        Playlist list = otherList();
        // With repeat off, an AUTOMATIC next from the last index returns false and stays put. A
        // MANUAL next wraps to 0, and previous from 0 wraps to 2.
        list.setCurrentIndex(2);
        assertFalse(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        // ONE_TRACK makes an AUTOMATIC next keep the index and return true, yet a MANUAL next
        // still moves from 2 to 0.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        list.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        // ALL_TRACKS wraps an AUTOMATIC next from 2 to 0. From index -1, with none chosen, next
        // goes to 0 and previous goes to the last index, 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(-1);
        assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(-1);
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        AudioItem current = list.getCurrentItem();
        // shuffle reorders the items but keeps the current item current each time; an index past
        // the end gives null.
        for (int i = 0; i < 5; i++) {
            list.shuffle();
            assertEquals(current, list.getCurrentItem());
        }
        assertNull(list.getItem(3));
    }

    /** A pause while the track prepares holds it; a track the player cannot play shows the error. */
    @Test
    public void pauseWhilePreparingAndPlayError() {
        AppHost appHost = new AppHost(2000);
        // MediaInfo(2000, 500) describes a 2000 ms track that takes 500 ms to prepare, so the
        // pause below lands while it is still preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 500));
        launch(-1, appHost);
        tapRow(0);
        click(R.id.pause);
        // The pause holds through preparation: a second later the service is still paused at
        // position 0.
        host.advance(1000);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        assertEquals(0, service.getCurrentPosition());
        click(R.id.play);
        host.advance(1000);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() > 0);

        // Each new track now fails 300 ms into playback with an error event; the service stops and
        // the title names the track it could not play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(300, 1, 0);
            return info;
        });
        tapRow(1);
        host.advance(500);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Tone E5", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    /** Fixes the order that shuffling gives. */
    private static void seedShuffle(long seed) throws Exception {
        // random is a static field of Playlist, hence set(null, ...); the same seed gives the same
        // shuffled order on every run.
        Field random = Playlist.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(seed));
    }
}
