/*
 * Drives the row context menu's "Set as ringtone", "Set as notification sound" and "Set as alarm
 * sound" entries on the Audio594828 screen. It checks the outcome through the system defaults in
 * RingtoneManager, the media store, and the broadcasts SetRingtoneService sends back. open() loads
 * a three-row playlist into the AudioService before building the activity, and registers a local
 * receiver that queues each answer. menu() picks an entry, answer() waits for the service, and
 * confirm() answers the dialogs the permission steps show. The tests cover each sound type, the
 * write-settings and storage permission steps with their refusals, and the rows and device states
 * that cannot be set.
 */
package com.brameto.lagudygtaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The storage write permission, the only runtime permission these tests grant, request or
     * deny.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in open() and consumed oldest first by answer().
     */
    private final List<Intent> answers = new ArrayList<>();
    private AppHost host;
    private Audio594828 activity;

    /** The screen (the host mounts the storage) over the shipped tracks plus a stream and a missing asset. */
    private void open() {
        host = new AppHost(2000);
        // The playlist goes onto the service before the activity is built, so the screen opens on
        // these rows: 0 is a shipped asset, 1 a stream, and 2 an asset that does not exist.
        host.service(AudioService.class).setPlaylist(new Playlist.PlaylistExpander("Audio594828/playlist_1", "t")
                .expand(new String[]{"track1.ogg", "http://127.0.0.1/live", "missing.ogg"},
                        new String[]{"Tone", "Radio", "Gone"}, new String[]{"", "", ""},
                        new String[]{"asset", "stream", "asset"}).getPlaylist());
        activity = Robolectric.buildActivity(Audio594828.class, new Intent(app, Audio594828.class)).setup().get();
        // Both the success and the error action are caught, so a test can tell which one the
        // service sent.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        // Settles once the activity and the receiver are both in place, before any test opens a
        // menu.
        host.settle();
    }

    /** The titles of the row's context menu; picks the entry named pick, if any. */
    private List<String> menu(int row, String pick) throws Exception {
        // ContextMenuBuilder is reached by reflection and built with the activity as its context.
        // The row must already be laid out, or findViewHolderForAdapterPosition returns null and
        // the test fails here.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView
                .createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        // Titles are gathered in menu order. Each entry equal to pick is selected, and a null pick
        // selects nothing because equals(null) is false.
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
            if (titles.get(i).equals(pick)) {
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
            }
        }
        // Settled after the pick so that any dialog, toast or permission request it causes is in
        // place when the caller checks.
        host.settle();
        return titles;
    }

    /** The service's answer; the copy runs on the service's own thread. */
    private Intent answer() {
        // Settles at most 300 times while nothing has arrived; if the list is still empty,
        // remove(0) throws IndexOutOfBoundsException and the test fails.
        for (int i = 0; i < 300 && answers.isEmpty(); i++) {
            host.settle();
        }
        return answers.remove(0);
    }

    /** Answers the confirm dialog on top; returns its message. */
    private String confirm(int button) {
        // Only the most recent dialog is read, so each call answers the one the last pick opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        host.settle();
        return message;
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets this app's WRITE_SETTINGS app-op for its own uid: MODE_ALLOWED grants it and
        // MODE_ERRORED refuses it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsTheTrackAsEachKindOfSound() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        open();
        byte[] asset = read(app.getAssets().open("audio/track1.ogg"));
        // Pairs each menu title with the flag column that must be 1 on the stored row, in step
        // with types. The ringtone comes a second time at the end so the media store check after
        // the loop can see whether setting it again added a second copy.
        String[][] kinds = {{"Set as ringtone", "is_ringtone"}, {"Set as notification sound", "is_notification"},
                {"Set as alarm sound", "is_alarm"}, {"Set as ringtone", "is_ringtone"}};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM,
                RingtoneManager.TYPE_RINGTONE};
        for (int i = 0; i < types.length; i++) {
            menu(0, kinds[i][0]);
            Intent answer = answer();
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, answer.getAction());
            // The uri in the answer must be the new system default for that type. Its content must
            // match the asset byte for byte, and its row must carry the flag and the track's title
            // "Tone".
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertEquals(answer.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI), uri.toString());
            assertTrue(Arrays.equals(asset, read(app.getContentResolver().openInputStream(uri))));
            try (Cursor row = app.getContentResolver().query(uri, new String[]{kinds[i][1], "title"}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(0));
                assertEquals("Tone", row.getString(1));
            }
        }
        // The ringtone set a second time replaced the first copy.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "relative_path=? AND _display_name=?", new String[]{"Ringtones/", "track1.ogg"}, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void asksForTheWriteSettingsScreenThenForStorage() throws Exception {
        // Write settings start refused; round one refuses them again on the settings screen, and
        // round two allows them.
        allowWriteSettings(false);
        open();
        ShadowActivity screen = shadowOf(activity);
        for (boolean allowed : new boolean[]{false, true}) {
            menu(0, "Set as alarm sound");
            // The positive button opens the system's write-settings screen for this package,
            // started for a result.
            assertEquals("To set a sound, allow this app to modify system settings.", confirm(DialogInterface.BUTTON_POSITIVE));
            ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
            assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
            allowWriteSettings(allowed);
            // Both rounds return RESULT_OK, so the app-op mode set just before is what makes them
            // end differently.
            screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
            host.settle();
            // Refused: the pending action is dropped; allowed: it goes on to the storage permission.
            assertEquals(allowed, screen.getLastRequestedPermission() != null);
        }
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(screen.getLastRequestedPermission().requestedPermissions));
        // Granting storage and delivering the result is enough: the pick from round two was kept
        // through both permission steps, so the copy runs without the entry being picked again.
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(screen.getLastRequestedPermission().requestCode,
                new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, answer().getAction());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void explainsStorageFirstAndDropsARefusal() throws Exception {
        // Makes the app show its storage explanation before it asks.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        open();
        ShadowActivity screen = shadowOf(activity);
        menu(0, "Set as notification sound");
        // The negative button drops the pick without requesting the permission, so the entry has
        // to be picked again.
        assertEquals("To set a sound, allow this app to save the file to storage.", confirm(DialogInterface.BUTTON_NEGATIVE));
        assertNull(screen.getLastRequestedPermission());
        menu(0, "Set as notification sound");
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORAGE, screen.getLastRequestedPermission().requestedPermissions[0]);
        // Storage is denied: no broadcast arrives and the notification default stays unset.
        activity.onRequestPermissionsResult(screen.getLastRequestedPermission().requestCode,
                new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertTrue(answers.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusesWhatCannotBeSet() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        open();
        // A stream row is refused with a toast, and the test waits for no answer here.
        menu(1, "Set as alarm sound");
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        // The absent asset reaches the service, which answers with ACTION_ERROR and sets nothing.
        menu(2, "Set as notification sound");
        assertEquals(SetRingtoneService.ACTION_ERROR, answer().getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // With external storage removed, the ringtone pick ends in a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        menu(0, "Set as ringtone");
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        // A device that is no phone leaves "Set as ringtone" out of the menu but keeps the
        // notification entry; the null pick only reads the titles.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<String> titles = menu(0, null);
        assertFalse(titles.contains("Set as ringtone"));
        assertTrue(titles.contains("Set as notification sound"));
    }

    /**
     * Closes the given stream after reading it whole.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
