/*
 * Runs a screen that lists one playlist of audio tracks and controls playback through a bound
 * AudioService. In onStart it binds the player and cache services and registers local broadcast
 * receivers; onStop undoes all of that. The playlist is either built directly from resource arrays
 * or loaded and expanded by the Audio594828_PlaylistManager service. That manager answers with
 * broadcasts handled by PlaylistManagerReceiver, which installs the new list and merges it into
 * the player service. Buttons and context-menu entries send intents to the services. The on-screen
 * controls follow the player through AudioServiceReceiver broadcasts and a one-second polling
 * runnable, and only while the service is playing a list with this screen's playlist id.
 */
package com.brameto.lagudygtaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The list adapter calls back into this activity with a row index, through onTrackClick for a tap
 * and onCreateTrackContextMenu for a long press. The control buttons route through onClick.
 */
public class Audio594828 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    /**
     * Category label passed to AnalyticsHelper.logEvent for play and refresh events.
     */
    private static final String LCTAG = "Audio";
    /**
     * Request code for the system write-settings screen. onActivityResult compares against it to
     * resume a ringtone request that was waiting on that grant.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * File the cache service is told to use when it connects. The older per-screen file is merged
     * into it and then deleted.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills the info dialog or starts the metadata fetch behind the progress
     * dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Together they let an
     * open info dialog, a fetch in progress, the status line and the refresh-menu state survive
     * recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEEDS_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Keys in the shared preferences file from getPrefs, holding the shuffle and repeat mode
     * names. A missing key falls back to SEQUENTIAL and OFF.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's own preferences (getPreferences), which saveListPosition writes and
     * restoreListPosition reads. They live in a different file from the mode keys above.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Name of the saved playlist file, passed to the playlist manager for load, save and expand
     * requests alike.
     */
    private static final String TRACK_FILENAME = "Audio594828_playlist.json";
    /**
     * Id given to every playlist this screen builds. hasSameId against the service's playlist
     * decides whether the player is playing this screen's list.
     */
    private static final String PLAYLIST_CACHE_KEY = "Audio594828/playlist_1";
    /**
     * Context-menu group ids. Each menu item's item id carries the track index and
     * onContextItemSelected switches on the group. Groups 1 to 3 are also reused as permission
     * request codes, so onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int CONTEXT_TRACK_MENU_GROUP = 1;
    private static final int CONTEXT_NOTIFICATION_MENU_GROUP = 2;
    private static final int CONTEXT_ALARM_MENU_GROUP = 3;
    private static final int CONTEXT_SHARE_MENU_GROUP = 4;
    private static final int CONTEXT_TRACK_INFO_MENU_GROUP = 6;
    /**
     * Group ids for download, cache and playback actions handled in onContextItemSelected.
     * onCreateTrackContextMenu adds none of these, so they are acted on only when a menu item
     * carrying one of them reaches that handler.
     */
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int STREAM_GROUP_ID = 14;
    private static final int SHUFFLE_PLAY_GROUP_ID = 15;
    private static final int AUDIO_PAUSE_CONTEXT_GROUP = 16;
    private static final int AUDIO_STOP_CONTEXT_GROUP = 17;
    private static final int AUDIO_REWIND_CONTEXT_GROUP = 18;
    private static final int DELETE_CACHE_GROUP_ID = 19;
    /**
     * Receivers registered with the local broadcast manager in onStart and unregistered in onStop.
     * A null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache records with files on disk. It is started each time
     * the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the inflated track-info layout, set when onCreateDialog builds that dialog.
     * refreshTrackInfo and onSaveInstanceState do nothing with it while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and applied again
     * by refreshTrackInfo once the description row is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog's rows. An empty or null value hides that row and its heading.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved in the bundle so a recreated screen knows a
     * fetch was under way, and it is cleared when the result is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Fetch task behind the progress dialog. Cancelling that dialog or destroying the activity
     * cancels it.
     */
    MetadataTask pendingTask;
    /**
     * The volatile modifier makes a write from one thread visible to readers on another. It is
     * written by StreamDownloadListener.onStatus and read by isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource list needs expanding. In that case
     * the list comes through the playlist manager, is saved in onStop and is reloaded or expanded
     * again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point where both the service and the list are ready starts track 0.
     * onServiceConnected and refreshAdapter clear it once acted on.
     */
    private boolean playFirstPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress while an expansion runs. It
     * is null before the menu exists or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed.
     * onCreateOptionsMenu applies it.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu, and is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen. It is saved across recreation, and
     * onPrepareDialog refreshes the dialog's rows only while it is set. The dialog's OK button or
     * cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It can be replaced by a loaded or expanded list, and after the
     * service connects it may be the very object the service holds.
     */
    private Playlist playlist;
    private CacheEventListener loadTask;
    /**
     * Control views are looked up lazily and cached. onStop clears seekBar and trackTitleView so
     * they are looked up again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A value of -1 means not yet resolved. onCreate resolves it with AppLabel.resolve, and the
     * share fallbacks pass it to AppLabel.getText.
     */
    int accentColor = -1;
    /**
     * A ringtone request parked while a permission is requested. A value of -1 in either field
     * means nothing is pending, and every path that ends the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One toast reused for every showToast call, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private static boolean defaultFlag = true;
    /**
     * Shared by all instances and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starting tints, which applyToolbarTheme overwrites from the toolbar theme or swatch before
     * the controls are tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    private boolean cacheBound;
    /**
     * Last text handed to setTrackTitle. It is compared against the no_track string to decide
     * whether a title may be replaced, and it is saved across recreation.
     */
    private String statusText;
    /**
     * serviceStarting is set as soon as a bind is requested, before the connection arrives.
     * Together with serviceBound it stops onStart from binding twice and tells onStop whether to
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Flags that gate each context-menu entry and its handler.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;
    /**
     * Visibility the next blink tick applies to the current-time label, flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * activity. Dialog work from fetch callbacks is routed through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private AudioService audioService;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed once, either when the service connects or when the adapter is refreshed.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService cacheService;
    /**
     * Connection to the player service. On connect it reconciles the service's playlist with this
     * screen's and performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder wraps a reference to the service, and the cast assumes the player
            // service's binder type.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, so they reflect the service's state even when no
            // playlist has been loaded yet.
            refreshPlaybackUi();
            // A paused service on this list makes the elapsed time blink, matching what the Paused
            // broadcast does.
            if (audioService != null &&
                    isPlayingCurrentList() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two lists. If the service already holds a non-empty list with the
            // same id, the screen adopts that object so both share its current index and order. If
            // the service's list is empty or missing, the screen's list is handed over. A
            // non-empty list with a different id is left playing untouched.
            if (playlist != null &&
                    audioService != null) {
                Playlist addedPlaylist = audioService.getPlaylist();
                if (addedPlaylist != null && addedPlaylist.size() != 0) {
                    if (playlist.hasSameId(addedPlaylist)) {
                        playlist = addedPlaylist;
                        // Resets the service's start offset and resume flag, so the next play
                        // starts the track from its beginning.
                        audioService.startPosition = 0;
                        audioService.setShouldResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(addedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setShouldResume(false);
                }
                // An autoplay index from the launching intent takes precedence over the play-first
                // request, and both are cleared so neither fires again on a later connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes once it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. serviceStarting stays as it was, so onStop still
            // unbinds a connection that was lost.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects the cache file, folds the older file
     * into it and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile(CACHE_FILE);
            // Merges the older per-screen cache file into the selected one and deletes it.
            cacheService.mergeAndDelete("Audio594828_cache.dat");
            // A new sync pass runs on every connection, so the cache records are checked against
            // the disk each time the screen starts.
            cacheTask = new CacheSyncTask(Audio594828.this);
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache service reference itself is kept. Only the bound flag and loadTask are
            // cleared.
            loadTask = null;
        }
    };
    /**
     * Each tick shows the current-time label if blinkVisible is true and hides it otherwise, then
     * flips the flag. While paused the label therefore alternates on and off until stopBlinking
     * forces it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the playback position and re-posts itself after 1000 ms only while the
     * service reports playing. Once playback stops it stops rescheduling, and refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                String position;
                int i = audioService.getCurrentPosition();
                // A position of -1 from the service means no position, and the label shows 0:00.
                if (i != -1) {
                    seekBar.setProgress(i);
                    position = TimeUtils.formatTime(i);
                } else {
                    seekBar.setProgress(i);
                    position = "0:00";
                }
                setCurrentTimeText(position);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. A title gets any non-empty album, artist and year appended in that
     * order inside brackets: title "Song", empty album, artist "Ann" and year "1999" give "Song
     * (Ann, 1999)". A remote item adds a space and its uri. A track with no title uses the uri
     * alone. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one of album, artist or year is
                // non-empty, so a bare title is left as is.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Only remote items append their uri. Local tracks are described by title and tags
                // alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an item that is null, or has no title and no uri, yields the listening_to text with
        // an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * From API 23 the user must grant write-settings access to this app, and
     * Settings.System.canWrite reports whether they have. Earlier versions need no grant, so this
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request in the pending fields and asks the user to confirm. OK opens the system
     * page that manages this package's write-settings access, and its result comes back to
     * onActivityResult under request code 50. Cancel, or dismissing the dialog, clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            // The neutral button and any other value count as a refusal.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri scopes the system settings page to this app.
                                intent.setData(Uri.parse("package:com.brameto.lagudygtaoffline"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, and it tells them apart by the button id it
        // receives.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A device with no TelephonyManager is treated as having phone service. Only PHONE_TYPE_NONE
     * counts as no phone. Without phone service the ringtone entry is left out of the menu and
     * setting a ringtone is refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The sound file is stored on external storage, so setRingtoneFromItem refuses to proceed
     * unless that storage is mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request first, so the permission callbacks can pick it up later. Without the
     * storage permission it either explains the need in a dialog or asks directly, using the menu
     * group as the request code. With the permission it dispatches by group: 1 is ringtone, 2
     * notification and 3 alarm. Then it clears the pending request.
     */
    private void setRingtoneWithPermission(int contextGroup, int trackIndex) {
        pendingRequestCode = contextGroup;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after an earlier refusal, so an explanation is shown
            // before the request is repeated.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface unused, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests with the code stored when the request was
                                        // parked, so onRequestPermissionsResult maps the answer
                                        // back to the right sound type.
                                        ActivityCompat.requestPermissions(Audio594828.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation is needed here, so the permission is requested straight away. The
            // request stays pending until onRequestPermissionsResult answers.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, contextGroup);
            return;
        }
        switch (contextGroup) {
            case CONTEXT_TRACK_MENU_GROUP:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_NOTIFICATION_MENU_GROUP:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_ALARM_MENU_GROUP:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clearing the request here means a later onActivityResult does not repeat it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks the request in order: storage mounted, playlist present, index valid, not a live
     * stream, and phone service if the type is ringtone. The first failed check shows its own
     * toast and stops. Otherwise it starts SetRingtoneService with the item, the playlist folder
     * and the sound type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem;
            // An out-of-range index yields no item, which falls through to the could-not-get-item
            // toast.
            if (playlist.isValidIndex(trackIndex)) {
                selectedItem = playlist.getItem(trackIndex);
            } else {
                selectedItem = null;
            }
            if (selectedItem != null) {
                // Live streams have no fixed file to install as a sound, so they are refused with
                // a type-specific message.
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs phone service. Notification and alarm sounds are
                // allowed on devices without it.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.brameto.lagudygtaoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.brameto.lagudygtaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.brameto.lagudygtaoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label string resource. Any other type throws
     * IllegalArgumentException, and the callers in this class pass only the three handled types.
     */
    private int getRingtoneTypeText(int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                return R.string.ringtone;

            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;

            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
        }
    }

    private String getTypeLabel(int type) {
        return getString(getRingtoneTypeText(type));
    }

    /**
     * Ignores null or empty messages and reuses one toast, so rapid mode changes replace the text
     * instead of stacking toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created lazily with an empty text, and setText fills in the message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks Audio594828_PlaylistManager to load the saved playlist file. onCreate passes 0 as the
     * maximum age while track info is shown or being fetched, and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second makes
        // PlaylistManagerReceiver fall back to expandPlaylist.
        Intent intent = new Intent("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.action.LOAD", null,
                this, Audio594828_PlaylistManager.class);
        intent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.FILENAME", TRACK_FILENAME);
        intent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Forces the label visible after stopping, so the time is not left hidden when a blink tick
     * had just turned it off.
     */
    private void stopBlinking() {
        if (blinkTimer != null &&
                currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so it is still saved and compared
     * by later title checks.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * A stored preference wins. Because loadShuffleMode falls back to SEQUENTIAL whenever the
     * preferences object exists, the playlist and service fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The same precedence as getShuffleMode: the stored preference, then the playlist's mode, then
     * the service's mode, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Only the AutoPlayTrack extra is read from the intent, and a missing extra gives -1, meaning
     * no autoplay.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
        }
    }

    /**
     * Marks the index as current and looks the item up through the adapter. With no adapter or no
     * item, nothing plays. Otherwise it hands this playlist to the service, starts its play action
     * with the track index, and then binds or refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        // An item is needed here because a missing adapter means the list has not been shown yet,
        // and in that case no play command is sent.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null &&
                audioService != null) {
            // The service always receives this screen's list before the play command, so the track
            // index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setShouldResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.brameto.lagudygtaoffline.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached view lets refreshPlaybackUi's title condition pass, so the title
            // is replaced by the service's now-playing text.
            trackTitleView = null;
            // With no binding yet, the play intent doubles as the bind intent. onServiceConnected
            // then refreshes the controls once the service arrives.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The seek bar is looked up on every call. While the service plays this list the controls are
     * filled from it and a seek listener is attached. Otherwise every control is reset to the
     * no-track state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingCurrentList()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached view, no text yet, or the
                    // placeholder text, so a title set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String displayText;
                    // A position or duration of -1 means unknown. Both labels show 0:00 in that
                    // case, and the bar's progress is set to 0.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        displayText = TimeUtils.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        displayText = "0:00";
                    }
                    setCurrentTimeText(displayText);
                    position = audioService.getDuration();
                    if (position != -1) {
                        displayText = TimeUtils.formatTime(position);
                    } else {
                        displayText = "0:00";
                    }
                    setTotalTimeText(displayText);
                    // Starts the one-second polling. It re-posts itself only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // With no track loaded the bar stays enabled but at zero.
                    seekBar.setProgress(0);
                }

                // Reacts only to user drags. The service is told to seek only if it still plays
                // this list, while the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromTouch) {
                        if (fromTouch &&
                                audioService != null) {
                            if (isPlayingCurrentList()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Shows the pause button while playing and the play button otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so none of them keeps showing a playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Treats playback as active only when the service is playing this screen's list. Exactly one
     * of the play and pause buttons is then visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingCurrentList();
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null url or for the url last stashed by StreamDownloadListener.
     * onPrepareDialog then skips the stream download and shows the info without stream data.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the url is empty. Otherwise it asks the cache
     * service for the file path and checks that the file exists.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Clears the pending fetch, then fills the info fields and opens the info dialog inside a
     * runnable posted to the handler. A result with data adds the stream title under the track
     * title and builds the stream statistics block. Artist, album and year are always blank here.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The fetch is over once its result arrives, so an activity recreated after this point
        // does not start it again.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // A null result, or one that is the same object as DownloadResult.empty(),
                    // gives only the track title and no statistics block.
                    if (result != null &&
                            result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String title;
                        // A non-empty stream title goes under the track title after a blank line,
                        // giving a title row that reads "Title", blank line, stream title.
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator +
                                    lineSeparator + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        String status;
                        // A non-zero status selects the online label, and zero selects the offline
                        // label.
                        if (result.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        shoutcast = status + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // With showingTrackInfo set, onPrepareDialog calls refreshTrackInfo, which
                    // pushes these fields into the dialog.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Clears the track-info fields before they are filled for another track.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Pushes the trackInfo* fields into the track-info dialog's views when that dialog exists;
     * onPrepareDialog does the same for a shown dialog. Each optional row (artist, album, year,
     * stream block, description) is shown with its heading and divider only when its text is
     * non-empty.
     */
    void refreshTrackInfo() {
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title;
                // An empty title falls back to the track_has_no_title string. The title row is
                // always shown.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutCastHeading != null) {
                    shoutCastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutCastLine != null) {
                    shoutCastLine.setVisibility(View.VISIBLE);
                }
                if (shoutCastText != null) {
                    shoutCastText.setText(trackInfoShoutcast);
                    shoutCastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutCastHeading != null) {
                    shoutCastHeading.setVisibility(View.GONE);
                }
                if (shoutCastLine != null) {
                    shoutCastLine.setVisibility(View.GONE);
                }
                if (shoutCastText != null) {
                    shoutCastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout. The runnable reads
                        // trackInfoScrollY when it runs, not when it is posted, so a reset made in
                        // between sends the view to the top.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Resets the track-info dialog's state for new info: it opens scrolled to the top.
     */
    void resetDialogState() {
        trackInfoScrollY = 0;
    }

    /**
     * Carries the activity and item into the stream download callbacks. Metadata goes to
     * showTrackInfo, and a status of -1 or -3 stores the url in lastBadHtml so isNewHtml blocks a
     * repeat download of it.
     */
    static final class StreamDownloadListener implements TrackDownloader.DownloadListener
    {
       final Audio594828 outer;
       final AudioItem item;
   
       StreamDownloadListener(final Audio594828 outer, final AudioItem item)
       {
          this.outer = outer;
          this.item = item;
       }

       @Override
       public final void onMetadataReady(final DownloadResult downloadResult)
       {
          outer.showTrackInfo(item, downloadResult);
       }

       @Override
       public final void onStatus(final String downloadUrl, final int responseStatus)
       {
          // Remember the URL for these two statuses:
          if ((responseStatus == -3) || (responseStatus == -1))
          {
             outer.lastBadHtml = downloadUrl; // Stash 
          }
       }
    };

    /**
     * A listener for getting notified when the track info has finished being got.
     */
    static final class TrackInfoReceiver implements TrackInfoListener
    {
       final Audio594828 outer;
       final AudioItem item;
   
       TrackInfoReceiver(final Audio594828 outer, final AudioItem item)
       {
          this.outer = outer;
          this.item = item;
       }

       @Override
       public final void onTrackInfo(final TrackInfo info)
       {
          outer.removeDialog(DIALOG_GETTING_TRACK_INFO); // Always remove this dialog
          outer.clearTrackInfo();
          outer.trackInfoTitle = item.title;
          // A null info still opens the dialog, with blank artist, album and year rows that
          // refreshTrackInfo hides.
          if (info != null)
          {
             outer.trackInfoArtist = info.artist;
             outer.trackInfoAlbum = info.album;
             outer.trackInfoYear = info.year;
          }
          else
          {
             outer.trackInfoArtist = "";
             outer.trackInfoAlbum = "";
             outer.trackInfoYear = "";
          }
          // No shoutcast info here:
          outer.trackInfoShoutcast = "";
          outer.trackInfoDescription = item.description;
          // The fields are all set and refreshed before showingTrackInfo is raised and the info dialog opens.
          outer.refreshTrackInfo();
          outer.showingTrackInfo = true;
          // The reset happens after refreshTrackInfo posted its scroll. Because that runnable
          // reads the field when it runs, the dialog opens at the top.
          outer.resetDialogState();
          outer.showDialog(DIALOG_TRACK_INFO);
       }
    };

    /**
     * Shows the info dialog from the item's own title and description alone, with no metadata
     * lookup.
     */
    static final class ItemInfoRunnable implements Runnable
    {
       final Audio594828 outer;
       final AudioItem item;
   
       ItemInfoRunnable(final Audio594828 outer, final AudioItem item)
       {
          this.outer = outer;
          this.item = item;
       }

       @Override
       public final void run()
       {
          outer.removeDialog(DIALOG_GETTING_TRACK_INFO); // Always remove this dialog
          outer.clearTrackInfo();
          // The scroll is reset before refreshTrackInfo posts its scroll, so the dialog opens at
          // the top.
          outer.resetDialogState();
          outer.trackInfoTitle = item.title;
          outer.trackInfoArtist = "";
          outer.trackInfoAlbum = "";
          outer.trackInfoYear = "";
          // No shoutcast info here:
          outer.trackInfoShoutcast = "";
          outer.trackInfoDescription = item.description;
          outer.refreshTrackInfo();
          outer.showingTrackInfo = true;
          outer.showDialog(DIALOG_TRACK_INFO);
       }
    };

    /**
     * Closes the progress dialog and reports that the track info could not be obtained.
     */
    static final class TrackInfoFailureRunnable implements Runnable
    {
       final Audio594828 outer;
   
       TrackInfoFailureRunnable(final Audio594828 outer)
       {
          this.outer = outer;
       }

       @Override
       public final void run()
       {
          // The progress dialog is closed before the failure toast is shown.
          outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
          Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
       }
    };

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. When a
     * playlist exists it also stores its state name and current index. commit writes
     * synchronously, so the values are on disk when onPause or the refresh action continues.
     */
    private void saveListPosition() {
        int completelyVisiblePosition;
        if (layoutManager != null) {
            completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisiblePosition == -1) {
                completelyVisiblePosition = 0;
            }
            // The activity's own preferences file, separate from getPrefs, which holds the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, completelyVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The playlist travels through the manager's static setter, because the intent carries only
     * the file name. The manager's PLAYLIST_SAVED reply is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.action.SAVE", null,
                this,
                Audio594828_PlaylistManager.class);
        intent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.FILENAME", TRACK_FILENAME);
        Audio594828_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and to save it
     * afterwards, then shows refresh progress. The progress is hidden when PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio594828_PlaylistManager.class);
        // The built playlist carries the id, update mode, current shuffle and repeat modes and the
        // owning class name, but none of the resource arrays, which go to the manager through the
        // intent extras.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_CACHE_KEY;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio594828_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio594828_track_files);
        intent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio594828_track_titles);
        intent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio594828_track_descriptions);
        intent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio594828_track_types);
        intent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.FILENAME", TRACK_FILENAME);
        intent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu does not exist yet, the progress request is remembered and shown when
        // onCreateOptionsMenu runs.
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and swaps the playlist into it afterwards, then restores
     * the saved scroll row. With a service bound it may start the autoplay index or track 0.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio594828));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring after the swap keeps the scroll row stable when a reloaded list replaces the
        // old one.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
                // The condition reads stopped, or paused on another list. A service paused on this
                // very list is not restarted, though autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a play-first request this returns early and leaves playFirstPending
                // untouched.
                if (!playFirstPending) {
                    return;
                }
                boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Returns the stored mode name or OFF. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * A named file shared by every activity that uses this name, so the shuffle and repeat modes
     * persist across screens.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brameto.lagudygtaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A swatch of -1 takes the primary colour from the toolbar theme, and the colour stays
     * unchanged if no theme is set. The secondary colour starts equal to the primary and is
     * derived from the theme when one exists. The primary tints the playback buttons, title and
     * times. The secondary tints the shuffle and repeat indicators.
     */
    private void applyToolbarTheme(int swatchColor) {
        int themeResId;
        if (swatchColor == -1) {
            themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledContext(this, themeResId));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }
        // The secondary colour starts as the primary, so a screen with no toolbar theme tints both
        // indicators with the same colour.
        secondaryColor = primaryColor;
        themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyledContext(this, themeResId),
                    primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView skipPrevView = (ImageView) findViewById(R.id.prev);
        if (skipPrevView != null) {
            skipPrevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView skipNextView = (ImageView) findViewById(R.id.next);
        if (skipNextView != null) {
            skipNextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // The menu is not created yet, so onCreateOptionsMenu shows the progress when it runs.
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Applies the mode to the screen's list and the service's list, shuffling each as needed. It
     * then redraws the rows, updates the indicator, stores the mode and shows the message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Selecting SHUFFLE reshuffles the list each time, even if it was already shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerList = null;
        if (audioService != null) {
            playerList = audioService.getPlaylist();
        }
        if (playerList != null) {
            playerList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds this same object, or a list in the same order, it is not
                // shuffled a second time. That keeps the player's order and the rows matching.
                if (playlist == null ||
                        !playerList.hasSameOrder(playlist)) {
                    playerList.shuffle();
                }
            }
        }
        // The rows are redrawn in the list's new order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(mode);
        // The mode is stored even when neither list exists, so the choice applies to the next list
        // built.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Gives the mode to the service, the playlist, the indicator and the shared preferences, then
     * shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon tinted with the primary colour. Any other mode resets the
     * icon and tints it with the secondary colour, marking it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. Both active modes are tinted primary, and OFF and
     * any other mode are tinted secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp
                            )
                    );
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    // Keeps the service's current track when a reloaded playlist replaces the one it is playing.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list this does nothing. With a service that holds no list, the
        // new list is handed over without any index or state copying.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the identical list, the index merge is skipped
                // and only its state is copied across.
                if (!currentPlaylist.isIdentical(playlist)) {
                    // A service playing some other playlist is left alone, and the new list is not
                    // installed in it.
                    if (!currentPlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is used when it points at the service's
                    // current item. Otherwise the new list is searched for that item, first by
                    // item and then by uri. Example: old index 3 while the service plays a track
                    // found at 5 in the new list makes the new index 5.
                    int position = currentPlaylist.getCurrentIndex();
                    if (position == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position of -1, or one past the new list's end, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the player's state before being installed, so the rows
                // show that state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Negative indexes from the adapter are ignored. Any other index plays that track and logs a
     * play event.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        AnalyticsHelper.logEvent(LCTAG, "Play", "Audio594828");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio594828_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * A swatch of -1 leaves the controls background as it is. The second argument goes to
     * applyToolbarTheme, where -1 means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs on return from the write-settings page. If access is now granted and a request is
     * parked, the request is replayed, and it may still need the storage permission. If access is
     * still refused, the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop act only when a service reference
     * exists. Previous and next go to the service while it plays this list, and otherwise move
     * this list's own current index. Shuffle toggles the mode, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play always hands this screen's list to the service first, so the index sent
                    // refers to it.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        // Starts at the playlist's current index, or at 0 when there is no
                        // playlist.
                        int playTrackIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        if (playlist != null) {
                            playTrackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.brameto.lagudygtaoffline.extra.TRACK_INDEX", playTrackIndex);
                        intent.putExtra("com.brameto.lagudygtaoffline.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        AnalyticsHelper.logEvent(LCTAG, "Play", "Audio594828");
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlayingCurrentList()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.next:
                    if (isPlayingCurrentList()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                    return;
                case R.id.indicator_repeat:
                    // Each press advances the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
                    // ALL_TRACKS, and ALL_TRACKS back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }
    /**
     * The item id holds the track index given in onCreateTrackContextMenu. An id of -1 and unknown
     * groups go to the base class. Every handled group returns true, even when a check inside it
     * meant nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean changed = false;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            // Only the item is recorded here. onPrepareDialog sees pendingItem when the progress
            // dialog opens and starts the fetch that suits the item's kind.
            case CONTEXT_TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_TRACK_MENU_GROUP:
                // Each sound type first needs write-settings access, which is asked for if
                // missing, and then the storage permission inside setRingtoneWithPermission.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_TRACK_MENU_GROUP, trackIndex);
                        break;
                    } else {
                        requestWriteSettingsPermission(CONTEXT_TRACK_MENU_GROUP, trackIndex);
                    }
                }
                break;
            case CONTEXT_NOTIFICATION_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_NOTIFICATION_MENU_GROUP, trackIndex);
                        break;
                    } else {
                        requestWriteSettingsPermission(CONTEXT_NOTIFICATION_MENU_GROUP, trackIndex);
                    }
                }
                break;
            case CONTEXT_ALARM_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_ALARM_MENU_GROUP, trackIndex);
                        break;
                    } else {
                        requestWriteSettingsPermission(CONTEXT_ALARM_MENU_GROUP, trackIndex);
                    }
                }
                break;
            case CONTEXT_SHARE_MENU_GROUP:
                // The share text comes from describeItem, with the app-label text as a fallback. A
                // missing playlist or item shows an error toast instead of opening the share
                // sheet.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String subject = describeItem(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                        AppLabel.getText(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            // For a cacheable track that is not a live stream, this prepares a play intent for
            // AudioService with the track index, playlist id, manager prefix, title, and a pending
            // intent that reloads this playlist from its file. That play intent is wrapped in an
            // immutable pending intent and handed to the cache service, which fires it once the
            // download finishes.
            case DOWNLOAD_AND_PLAY_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() &&
                            !selectedItem.type.isLiveStream()) {
                        // Each pending intent gets its own number from RequestCodes.next, one for
                        // the play intent and one for the playlist reload.
                        int requestCode = RequestCodes.next();
                        Playlist playerList = playlist;
                        String title = selectedItem.title;
                        intent = new Intent("com.brameto.lagudygtaoffline.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.brameto.lagudygtaoffline.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.brameto.lagudygtaoffline.extra.PLAYER_TYPE", 0);
                        if (playerList != null) {
                            intent.putExtra("com.brameto.lagudygtaoffline.extra.PLAYLIST_ID", playerList.id);
                        }
                        intent.putExtra("com.brameto.lagudygtaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio594828_PlaylistManager.getActionPrefix());
                        if (title != null &&
                                !title.isEmpty()) {
                            intent.putExtra("com.brameto.lagudygtaoffline.extra.TITLE", title);
                        }
                        // The reload intent lets the player obtain this playlist from its saved
                        // file when the download completes.
                        Intent playlistIntent = Audio594828_PlaylistManager.createLoadIntent(
                                this, TRACK_FILENAME);
                        intent.putExtra("com.brameto.lagudygtaoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                intent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the download,
                            // with autoplay, is requested by starting the cache service with an
                            // intent.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(selectedItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.brameto.lagudygtaoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brameto.lagudygtaoffline.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.brameto.lagudygtaoffline.extra.AUTOPLAY", true);
                                intent.putExtra("com.brameto.lagudygtaoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            AnalyticsHelper.logEvent(LCTAG, "Play", "Audio594828");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a plain download with no autoplay, either directly on the bound cache service
            // or through a service intent.
            case DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() &&
                            !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.brameto.lagudygtaoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brameto.lagudygtaoffline.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.brameto.lagudygtaoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service. Without one the selection is ignored.
            case CANCEL_DOWNLOAD_GROUP_ID:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Both entries simply play the row. The current shuffle mode decides what follows it.
            case STREAM_GROUP_ID:
            case SHUFFLE_PLAY_GROUP_ID:
                playTrack(trackIndex);
                AnalyticsHelper.logEvent(LCTAG, "Play", "Audio594828");
                break;
            // Pauses only when this row is the current track of the list the service is playing.
            // Any other row is ignored.
            case AUDIO_PAUSE_CONTEXT_GROUP:
                if (audioService != null &&
                        playlist != null) {
                    boolean isCurrentTrack = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        isCurrentTrack = true;
                    }

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setShouldResume(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case AUDIO_STOP_CONTEXT_GROUP:
                if (audioService != null &&
                        playlist != null) {
                    boolean isCurrentTrack = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        isCurrentTrack = true;
                    }
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setShouldResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // On the playing row it seeks to 0. Whenever the cache service is bound, it also sets
            // the item's stored size under its playlist key to 0. The rows are redrawn only when
            // something changed.
            case AUDIO_REWIND_CONTEXT_GROUP:
                if (audioService != null &&
                        playlist != null) {
                    boolean isCurrentTrack = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        isCurrentTrack = true;
                    }
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemKey(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemKey(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, either directly or through a DELETE intent when the cache
            // service is not bound.
            case DELETE_CACHE_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.brameto.lagudygtaoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brameto.lagudygtaoffline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Inflates the controls, wires the buttons and the list, and restores saved dialog and menu
     * state. It then obtains the playlist: directly from resources when it needs no expanding,
     * through the manager when it does, and not at all when the manager is already busy, since its
     * broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio594828_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own root instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }


        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppLabel.resolve(this);
        }
        boolean gettingTrackInfo = false;
        // A saved pendingItem means a fetch was in progress when the screen was destroyed. It also
        // shortens the playlist's maximum age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEEDS_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        }
        // A recreated screen has already taken its intent's request.
        if (savedInstanceState == null && getIntent() != null) {
            handleIntent(getIntent());
        }
        // Starting track 0 is never requested at creation. Only autoplay from the intent can start
        // a track.
        playFirstPending = false;
        // If the manager is already loading or expanding, the result arrives by broadcast, so no
        // second request is made here.
        if (!Audio594828_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio594828_track_types,
                    R.array.Audio594828_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long expiryAgeMilliseconds;
                // The maximum age is 0 while track info is on screen or being fetched, and one day
                // otherwise.
                if (showingTrackInfo || gettingTrackInfo) {
                    expiryAgeMilliseconds = 0L;
                } else {
                    expiryAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(expiryAgeMilliseconds);
            } else {
                // A list that needs no expanding is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_CACHE_KEY;
                builder = builder.fromResources(this, R.array.Audio594828_track_files,
                        R.array.Audio594828_track_titles, R.array.Audio594828_track_descriptions,
                        R.array.Audio594828_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the restored flags are kept. Only a first creation recomputes
            // whether the list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio594828_track_types,
                        R.array.Audio594828_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio594828_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // An argument of -1 takes the tint from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Builds each dialog once. The info dialog clears showingTrackInfo on OK or cancel. The
     * progress dialog's cancel stops a running fetch and drops the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so refreshTrackInfo and onSaveInstanceState can
                // reach its rows and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task runs. A dialog cancelled with no task
                        // keeps its pending item.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * The share item, when allowed, always shows as an action with its icon. The refresh item is
     * kept only when needRefreshAction is set, and any progress requested before the menu existed
     * is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference. The service was already unbound in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll row before expanding. Share builds its text from the service, then
     * from the playlist, then from the app label. The shuffle items, and the repeat items when no
     * playlist exists, report unhandled, so the base class's answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareText;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                AnalyticsHelper.logEvent(LCTAG, "Refresh", "Audio594828");
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            case R.id.share:
                shareText = "";
                // Share uses the service's now-playing text whenever it has a track, even when it
                // plays another screen's list. A remote item adds its uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem mediaItem = audioService.getCurrentItem();
                    if (mediaItem != null && mediaItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + mediaItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Without a playing track, the playlist's current item is described, if one is
                    // selected.
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // The fallback ensures the share sheet never opens with empty text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabel.getText(this, this.accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The mode is applied, then the item is still passed on to the base class.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Handled items return true. The others return whatever the base class decides.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause keeps the scroll row for restoreListPosition when the screen returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Refreshes the info dialog while it is meant to be shown. For the progress dialog it starts
     * the fetch that suits pendingItem: a stream download for live streams, an asset read for
     * bundled files, or a url read for anything else. With no pending item the dialog is dropped.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    refreshTrackInfo();
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A url that was stashed by StreamDownloadListener is not downloaded
                        // again. Its info is shown at once without stream data.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackDownloader downloader = new TrackDownloader(new StreamDownloadListener(this, item));
                            pendingTask = downloader;
                            downloader.execute(item.uri);
                            break;
                        }
                        showTrackInfo(item, DownloadResult.empty());
                        break;
                    }
                    pendingItem = item;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public final void onMetadataReady(DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    // Asset files are opened through the asset manager, prefixed by the playlist
                    // folder when it is not empty.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;
                        try {
                            String file = item.uri;
                            String folder = playlist.folder;
                            // A folder of "songs" and a uri of "a.mp3" give the asset path
                            // "songs/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(file);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            // A file that cannot be opened still produces an info dialog, built
                            // from the item alone, with the progress dialog removed first.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                    pendingTask = urlTask;
                    urlTask.execute(item.uri);
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                    break;
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is shown. Unknown repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem actionItem = menu.findItem(R.id.shuffle_mode);
        if (actionItem != null) {
            SubMenu submenu = actionItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuItemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                actionItem = submenu.findItem(menuItemId);
                if (actionItem != null) {
                    actionItem.setChecked(true);
                }
            }
        }
        actionItem = menu.findItem(R.id.repeat_mode);
        if (actionItem != null) {
            SubMenu submenu = actionItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId;
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                actionItem = submenu.findItem(menuItemId);
                if (actionItem != null) {
                    actionItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the menu groups used as request codes, and each sets its sound type for the
     * parked track when the first result is a grant. Other codes go to the base class. The parked
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_TRACK_MENU_GROUP:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_NOTIFICATION_MENU_GROUP:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_ALARM_MENU_GROUP:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds a menu only for a valid index. The track-info entry appears only when the item
     * exists, and ringtone only with phone service. Each entry's item id is the row index, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null &&
                playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry uses the same index as its item id, so onContextItemSelected can
                // fetch that row.
                menu.add(CONTEXT_TRACK_INFO_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_TRACK_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_NOTIFICATION_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_ALARM_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only expandable lists are refreshed here. If the manager last reported EXPANDED, the list is
     * expanded again. If it reported SAVED, the file is loaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio594828_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll is captured only while the info dialog is showing and its view exists. Otherwise
     * the key is absent and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, startProgressPending);
        outState.putBoolean(STATE_NEEDS_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the player with its START action unless a bind is already in
     * flight, binds the cache, and registers the three receivers. It refreshes the controls with
     * whatever service reference is held, and onServiceConnected refreshes them again once the
     * binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent bindIntent;
        // serviceStarting blocks a second bind while the first connection has not arrived.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            bindIntent = new Intent("com.brameto.lagudygtaoffline.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.brameto.lagudygtaoffline.extra.PLAYER_TYPE", 0);
            bindService(bindIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Every cache connection starts a new CacheSyncTask, so each start re-checks the cache
        // against the disk.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brameto.lagudygtaoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brameto.lagudygtaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brameto.lagudygtaoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brameto.lagudygtaoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brameto.lagudygtaoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringToneIntentFilter = new IntentFilter(
                    "com.brameto.lagudygtaoffline.SetRingtoneService.RINGTONE_SET");
            ringToneIntentFilter.addAction("com.brameto.lagudygtaoffline.SetRingtoneService.ERROR");
            ringToneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, ringToneIntentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        refreshPlaybackUi();
    }

    /**
     * True only when both the service and the playlist exist and the service's list has this
     * playlist's id. Control updates, seeking and the player receiver are all gated on it.
     */
    private boolean isPlayingCurrentList() {
        return audioService != null &&
                playlist != null &&
                playlist.hasSameId(audioService.getPlaylist());
    }
    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * sync, unbinds both services and unregisters the receivers. It also drops cached views and
     * collapses the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio594828_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also resets serviceStarting, so the next onStart binds again. A bind whose
        // connection has not arrived, or was lost, is undone too.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the controls are looked up again when the screen starts.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and, when a player is
     * bound, with what it is playing. It returns whether any record changed, and onPostExecute
     * then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio594828 activity;

        CacheSyncTask(Audio594828 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist tracks = this.activity.playlist;
            boolean changed = false;
            if (tracks != null && this.activity.cacheService != null) {
                // Storage readability and download permission are read once for the whole pass.
                boolean storageReadable = NetworkUtils.isExternalStorageReadable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrent = this.activity.playlist.hasSameId(this.activity.audioService.getPlaylist());
                    // When the service plays another list, its track is compared against an empty
                    // item, so no row counts as current.
                    AudioItem currentPlayingItem = isCurrent
                            ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = this.activity.playlist.size();
                    // The loop checks isCancelled on each item, so onStop can end a long pass
                    // early.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem currentTrack = this.activity.playlist.getItem(i);
                        if (currentTrack != null) {
                            String uri = currentTrack.uri;
                            boolean isCurrentTrack = currentTrack.isSameAs(currentPlayingItem);
                            if (this.activity.cacheService.isCacheContained(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A record flagged available whose file is missing or unreadable
                                // loses the flag. A DOWNLOADED record without the flag regains it
                                // if the file exists, or is reset to NONE otherwise.
                                if (cacheItem.available) {
                                    if (!(storageReadable && this.activity.isCachedFileAvailable(uri))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReadable && this.activity.isCachedFileAvailable(uri)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items are downloaded when downloads are allowed and the
                                // track is cacheable and not live. A PLAYING or STREAMING status
                                // on any other row is changed to STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (currentTrack.isCacheable() && !currentTrack.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(currentTrack.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!isCurrent || !isCurrentTrack)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the player's state: STREAMING or PLAYING while
                            // playing, and PAUSED while paused. In any other state the row is
                            // skipped and left as it is.
                            if (isCurrent && isCurrentTrack) {
                                CacheItem.Status target;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        target = CacheItem.Status.STREAMING;
                                    } else {
                                        target = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    target = CacheItem.Status.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(uri, target);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and the play states are
                    // left untouched.
                    int length = this.activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem currentTrack = this.activity.playlist.getItem(i);
                        if (currentTrack != null) {
                            String uri = currentTrack.uri;
                            if (this.activity.cacheService.isCacheContained(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (storageReadable && this.activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && this.activity.isCachedFileAvailable(uri)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for a pass that finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Installs playlists delivered by the manager. LOADED and EXPANDED keep the current modes,
     * merge the list into the service and refresh the rows. LOADED also saves the list and
     * refreshes the controls. NOT_LOADED falls back to expanding from resources, SAVED is ignored,
     * and an ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced. It is false with no service, or when the
                // service holds a list with another id. A service holding no list counts as
                // current.
                boolean isCurrent = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist)) {
                    isCurrent = false;
                }
                // The modes in effect before the load are kept, so the loaded list's stored modes
                // do not override the user's choice.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist loaded = Audio594828_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged list is written back to the file at once.
                    savePlaylist();
                    // Because isCurrent is false whenever audioService is null, this branch always
                    // has a service to call.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null &&
                            isPlayingCurrentList() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file is usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().hasSameId(playlist)) {
                    isCurrentPlaylist = false;
                }

                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist result = Audio594828_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress stops whether or not the manager supplied a list.
                hideRefreshAction();
                return;
            } else if ("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An unknown status name makes valueOf throw IllegalArgumentException. Only
                // ERROR_EXPANDING changes anything.
                String status = intent.getStringExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brameto.lagudygtaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brameto.lagudygtaoffline.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Updates the controls from player broadcasts. Every action is ignored while the service is
     * not playing this screen's list. State changes adjust the buttons, the time and the blinking,
     * then redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentList()) {
                return;
            }
            if ("com.brameto.lagudygtaoffline.broadcast.STATE_CHANGED".equals(action)) {
                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                AudioService.State mediaState = AudioService.State.valueOf(
                        intent.getStringExtra("com.brameto.lagudygtaoffline.extra.STATE"));
                switch (mediaState) {
                    // Preparing shows the pause button, takes the title from the service and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time and stops the blinking. A real title is
                    // blanked, while the no_track placeholder is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                            break;
                        }
                        break;
                    // Playing does a full refresh, which also restarts the one-second polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinking of the current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so each row shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else if ("com.brameto.lagudygtaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar view is not cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brameto.lagudygtaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeUtils.formatTime(position));
                    return;
                }
                return;
            } else if ("com.brameto.lagudygtaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track placeholder. While the player is
                // stopped, any other text replaces a real title with an empty one.
                String str = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.NOW_PLAYING_TEXT");
                if (str == null || str.length() == 0) {
                    str = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        str = "";
                    }
                }
                setTrackTitle(str);
                return;
            } else if ("com.brameto.lagudygtaoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no work here, since the following state and text broadcasts
                // update the controls.
                return;
            } else if ("com.brameto.lagudygtaoffline.broadcast.ERROR".equals(action)) {
                // The error message replaces the title line, and a missing message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
