/*
 * Opens the Audio594828 screen from a launcher intent on its shipped three-track list. It checks
 * what the screen shows while idle, the row context menu, the share texts for a row and for what
 * plays, and the go-to-current-track option. It also measures AspectRatioImageView and
 * ColumnGridLayoutManager. Helpers pick context entries by title and toolbar options by id, and
 * shared() reads back the ACTION_SEND intent the app started. launch() makes a new AppHost on each
 * call, and spans() calls it once per screen configuration.
 */
package com.brameto.lagudygtaoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen, share, go to current track and the library controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AppHost host;

    private Audio594828 launch() {
        // A new host is made for every launch, so each spans() call within one test gets its own.
        host = new AppHost(2000);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Audio594828.class);
        // setup() takes the activity through its start-up lifecycle, and the host is settled
        // before the caller reads any row.
        Audio594828 activity = Robolectric.buildActivity(Audio594828.class, intent).setup().get();
        host.settle();
        return activity;
    }

    private static View row(Audio594828 activity, int index) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // would throw here.
        return ((RecyclerView) activity.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(Audio594828 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row's context menu as a long press builds it. */
    private static ContextMenuBuilder contextMenu(Audio594828 activity, int index) {
        // Built directly from the internal ContextMenuBuilder class, then filled by the row as a
        // long press would fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        return menu;
    }

    private static void pickContext(Audio594828 activity, int index, String title) {
        ContextMenuBuilder menu = contextMenu(activity, index);
        // Every entry with that title is selected; a title that matches none selects nothing and
        // raises no error.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
            }
        }
    }

    private static void pickOption(Audio594828 activity, int id) {
        // Goes through the toolbar's own menu, so the id must be among its inflated options.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    /** The text of the share the app started. */
    private static String shared() {
        // Takes the oldest started activity not yet read, so each shared() call matches one share.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void screenOpensWithListIdleBarThemeAndContextMenu() {
        Audio594828 activity = launch();
        assertEquals("Lagu Offline", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        String[] titles = {"Tone A4", "Tone E5", "Tone E4"};
        String[] descriptions = {"Two seconds of 440 Hz", "One and a half seconds of 660 Hz",
                "Two and a half seconds of 330 Hz"};
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // No row is activated because no track is current yet.
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            View row = row(activity, i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.row_description)).getText().toString());
            assertEquals(false, row.isActivated());
        }
        // The idle bar shows no title, a zero time, and play in place of pause.
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // The toolbar theme's text colours: white on the transport, dimmed on the switched-off modes.
        PorterDuffColorFilter on = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter off = new PorterDuffColorFilter(0x66FFFFFF, PorterDuff.Mode.SRC_IN);
        assertEquals(on, ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(on, ((ImageView) activity.findViewById(R.id.next)).getColorFilter());
        assertEquals(off, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(off, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
        // The ad slot holds exactly one child, the placeholder text.
        ViewGroup ad = (ViewGroup) activity.findViewById(R.id.contentAdLayout);
        assertEquals(1, ad.getChildCount());
        assertEquals(activity.getString(R.string.ad_placeholder), ((TextView) ad.getChildAt(0)).getText().toString());

        // All five entries share item id 1, so the id alone cannot tell them apart, and the header
        // carries the row's title.
        ContextMenuBuilder menu = contextMenu(activity, 1);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i).getTitle().toString());
            assertEquals(1, menu.getItem(i).getItemId());
        }
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), entries);
        assertEquals("Tone E5", menu.getHeaderTitle().toString());
    }

    @Test
    public void sharesARowAndWhatPlays() {
        Audio594828 activity = launch();
        // A context share names the chosen row even though nothing plays.
        pickContext(activity, 2, "Share");
        assertEquals("Listening to Tone E4", shared());
        // Nothing plays and no row is current: the app's label.
        pickOption(activity, R.id.share);
        assertEquals("Listening to Lagu Offline", shared());
        // Clicking a row plays it and puts its title in the bar, after which the option share
        // names that track.
        row(activity, 1).performClick();
        host.settle();
        assertEquals("Tone E5", text(activity, R.id.track_title));
        pickOption(activity, R.id.share);
        assertEquals("Listening to Tone E5", shared());
        // A remote track playing: its address follows.
        AudioItem remote = ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        remote.uri = "http://127.0.0.1/a.ogg";
        remote.type = AudioItem.Type.REMOTE_FILE;
        row(activity, 0).performClick();
        host.settle();
        assertEquals("Tone A4", text(activity, R.id.track_title));
        pickOption(activity, R.id.share);
        assertEquals("Listening to Tone A4 http://127.0.0.1/a.ogg", shared());
    }

    @Test
    public void shareTextNamesAlbumArtistYearAndRemoteAddress() {
        Audio594828 activity = launch();
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        AudioItem remote = adapter.getItem(0);
        // Row 0 gets an artist and a year, row 1 an album and a year, and row 2 an empty title.
        // The parentheses hold the artist for row 0 and the album for row 1, each followed by the
        // year. Row 0's type is left as it was, yet its http address still follows, and row 2
        // falls back to its file name.
        remote.artist = "Band";
        remote.year = "1999";
        remote.uri = "http://127.0.0.1/a.ogg";
        AudioItem album = adapter.getItem(1);
        album.album = "Live";
        album.year = "2001";
        AudioItem untitled = adapter.getItem(2);
        untitled.title = "";
        pickContext(activity, 0, "Share");
        assertEquals("Listening to Tone A4 (Band, 1999) http://127.0.0.1/a.ogg", shared());
        pickContext(activity, 1, "Share");
        assertEquals("Listening to Tone E5 (Live, 2001)", shared());
        pickContext(activity, 2, "Share");
        assertEquals("Listening to track3.ogg", shared());
    }

    @Test
    public void goToCurrentTrackToasts() {
        Audio594828 activity = launch();
        // With no track playing, the option only shows a toast.
        pickOption(activity, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableFromXmlAttributes() {
        Audio594828 activity = launch();
        // README's example: the width is given, the height follows the (square) drawable.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width")
                .addAttribute(android.R.attr.src, "@drawable/ic_share_black_24dp").build());
        // The width is fixed at 300 and the height may go up to 1000, so the square drawable gives
        // a height of 300. With a 40 by 20 bitmap, the height becomes 300 × 20 / 40 = 150.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
        view.setImageBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredHeight());

        // On the screen, with a reference view that no ancestor is: the walk ends at the window.
        view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "height").addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        // With the height fixed at 100, the 40 by 20 bitmap gives 100 × 40 / 20 = 200 of image
        // width, and the padding of 5 on each side brings it to 210.
        view.setImageBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        view.setPadding(5, 0, 5, 0);
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(210, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    /** README's example on the screen's own list, on a large screen upright and on its side. */
    private int spans(String qualifiers) {
        // The qualifiers are set before launch so the activity is built in that configuration, and
        // each call sets them afresh.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Audio594828 activity = launch();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Replaces the screen's layout manager with the column grid, starting from 2 spans; the
        // count is read only after settling.
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        host.settle();
        int spans = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        // Taken off the window and put back, the list keeps its fitted count.
        ViewGroup parent = (ViewGroup) list.getParent();
        // The list goes back at its old index in the same parent.
        int at = parent.indexOfChild(list);
        parent.removeView(list);
        parent.addView(list, at);
        host.settle();
        assertEquals(spans, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        return spans;
    }

    @Test
    public void columnGridFitsSpanCountToLargeScreenWidth() {
        // Upright on a large screen, the given count of 2 stands.
        assertEquals(2, spans("xlarge-port"));
        // 960 wide, columns as wide as upright (720 / 2): three.
        assertEquals(3, spans("xlarge-land"));
        // Not a large screen: as given.
        assertEquals(2, spans("normal-land"));
    }
}
