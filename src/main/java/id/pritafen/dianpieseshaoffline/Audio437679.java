package id.pritafen.dianpieseshaoffline;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio437679 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {
    /**
     * Request codes passed to requestPermissions. The same value is kept in pendingRequestCode, so
     * setTrackWithPermission and onRequestPermissionsResult can map it back to the ringtone,
     * notification or alarm type.
     */
    private static final int REQUEST_MENU_RINGTONE = 1;
    private static final int REQUEST_MENU_NOTIFICATION = 2;
    private static final int REQUEST_MENU_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It is matched only in onActivityResult,
     * while codes 1 to 3 arrive in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is the spinner shown while a lookup runs, and DIALOG_TRACK_INFO is
     * the finished result. They share numbers with the request codes but belong to a separate
     * namespace.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int AUDIO_GROUP_RINGTONE = 1;
    /**
     * A context menu item's group id selects the action in onContextItemSelected, and its item id
     * carries the track's playlist position. onCreateTrackMenu adds the ringtone, notification,
     * alarm, share and track info groups. The other groups are acted on whenever a menu item
     * arrives carrying them.
     */
    private static final int AUDIO_GROUP_NOTIFICATION = 2;
    private static final int AUDIO_GROUP_ALARM = 3;
    private static final int AUDIO_GROUP_SHARE = 4;
    private static final int AUDIO_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_GROUP_SAVE_FOR_OFFLINE = 11;
    private static final int AUDIO_GROUP_QUEUE_FOR_OFFLINE = 12;
    private static final int AUDIO_GROUP_CLEAR_FROM_CACHE = 13;
    private static final int AUDIO_GROUP_STREAM = 14;
    private static final int AUDIO_GROUP_PLAY = 15;
    private static final int AUDIO_GROUP_PAUSE = 16;
    private static final int AUDIO_GROUP_STOP = 17;
    private static final int AUDIO_GROUP_START_OVER = 18;
    private static final int AUDIO_GROUP_DELETE = 19;

    // One day in milliseconds
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    private static boolean sEnabled = true;
    /**
     * Static, so all instances share one helper. isParentReachable asks it whether the current
     * theme is the material one.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private Toast toast = null;
    /**
     * Stays -1 until onCreate loads the default station index. It is read only to name the station
     * in share text when no track label is available.
     */
    private int lastTrackIndex = -1;
    /**
     * The ringtone request waiting on a permission step: the request code (1 to 3) and the track
     * position. -1 in both means nothing is pending. A grant, a denial, a dialog cancel and the
     * negative button each reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    /**
     * These starting values last until applyThemeColors finds a theme or swatch title color.
     * toolbarColor is then recomputed as a dimmed form of accentColor. Between them they tint the
     * player controls and the shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int toolbarColor = -536870913;
    /**
     * Background color of the music control bar, set only when onToolbarSwatchReady receives a
     * color other than -1.
     */
    private int swatchColor;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Two flags are needed because a bind can be requested well before onServiceConnected runs.
     * onStart binds only when both are false, so it does not bind twice while waiting. onStop
     * unbinds whenever a bind was requested.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * Set from the binder in onServiceConnected and cleared by onDestroy. Most paths check it for
     * null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until either its disconnect or onStop's
     * unbind.
     */
    private boolean cacheBound;
    /**
     * Set when the cache service connects. While it is null, the context menu falls back to
     * starting AudioCacheService with an intent action, and CacheSyncTask changes nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is null while unregistered. onStart creates and registers only the null
     * ones, and onStop unregisters and nulls them, so each is registered once per start.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The context menu switches are checked when the menu is built and again when an item is
     * chosen. shareActionEnabled governs only the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * startCacheSync cancels the previous task before starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    //region PlaylistView Variables
    protected RecyclerView recyclerView;
    /**
     * Used by saveListScroll and restoreListScroll to record the first fully visible row and
     * return to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps its refresh item. It is true when the playlist comes from
     * expandable resources, and it is saved across recreation under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. While it is null, the spinner methods only record progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start the spinner once the item is available. It is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * True when Playlist.matchesResources accepts the track resources. The playlist is then loaded
     * and expanded through the playlist manager and saved on stop, rather than built once in
     * onCreate.
     */
    private boolean playlistIsExpandable;
    //endregion

    //region TrackInfo Variables
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be up. Its OK button or a cancel clears it. It
     * is saved, so a recreated screen knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text. It is saved from the live view in
     * onSaveInstanceState and reapplied after layout by updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * Track info texts shown by updateTrackInfoViews. A null or empty value hides that section of
     * the dialog. All of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is running or due. It is
     * parcelled on save, so onCreate treats a recreated screen as still getting info.
     * showTrackInfo, a failed asset open, the dialog's cancel and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream URI equal to this value skips the remote lookup in onPrepareDialog and shows
     * empty stats. The field is volatile, so a write on any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    //endregion

    //region Android Activity Variables
    private boolean retainingInstance;
    //endregion

    //region Player Variables
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The visibility the next blink tick will apply to the current time view. Each tick flips it.
     */
    private boolean currentTimeBlinkVisible = false;
    /**
     * The last text given to the track title view. It is kept even when the view is missing and is
     * saved across recreation. It is compared with the no-track text to decide whether the title
     * may be overwritten.
     */
    private String statusText;
    //endregion

    //region Playlist Variables
    private boolean startPlayback;
    /**
     * The list this screen shows. It is replaced by the playlist manager's result, or by the
     * service's own instance when the service holds the same playlist, so the adapter is pointed
     * at each new instance.
     */
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the thread that owns the views.
     */
    private final Handler handler = new Handler();
    //endregion

    private int displayRotation = -1;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, or -1 when absent. It takes
     * precedence over startPlayback and is reset to -1 once acted upon.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service. It redraws the controls, takes over or installs the playlist,
     * and consumes any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be this app's LocalBinder. Its serviceRef yields the
            // service object itself, so later calls go straight to the object rather than through
            // intents.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceConnected = true;

            // The controls are redrawn from the live service before the playlist is swapped. The
            // seek bar, times and play or pause buttons then match whatever is already playing.
            updateSeekBar();

            // Reattaching to a service paused on this playlist restarts the blink that onStop
            // halted.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if(blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding no playlist, or an empty one, is handed this screen's
                // playlist. A non-empty one is adopted only when it is the same playlist;
                // otherwise it is left alone.
                if( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    // If the service is playing the same playlist, take over its instance
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means the rows show the current index
                        // and player state the service itself updates. The adapter is switched so
                        // it reads that same object.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setForceRestart(false);

                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if(adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // Set the service's active playlist to the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setForceRestart(false);
                }

                // The autoplay index and startPlayback are cleared once used, so a later
                // reconnection does not restart playback.
                // Either starts only as in refreshPlaylistView: on a stopped service, or on one
                // paused on another playlist.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                // Example: the screen is launched with AutoPlayTrack 3 while the service is
                // stopped, so track 3 plays. If the service is instead paused on this very
                // playlist, nothing starts, yet both autoplay fields are still cleared.
                if(autoPlayTrack >= 0) {
                    if(mayStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                }
                else if(startPlayback) {
                    if(mayStart) {
                        playTrackAt(0);
                    }
                    startPlayback = false;
                }
            }

            // The indicators are redrawn with the saved modes each time the service connects.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference, and serviceBindRequested
            // stays set, so onStop still unbinds.
            serviceConnected = false;
        }
    };

    /**
     * Receives the cache service and runs a cache sync as soon as it is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before this screen's own cache file is merged into
            // it. The sync starts only after both steps, since CacheSyncTask does nothing while
            // audioCacheService is null.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio437679_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheManager is dropped on disconnect; audioCacheService is kept.
            cacheManager = null;
        }
    };

    // Blinks the current time while playback is paused
    private RepeatingTask blinkHelper = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // The view is flipped each tick. showCurrentTimeSteady stops the loop and makes it
            // visible again.
            if(currentTimeView != null) {
                // Example: with the flag false, the first tick hides the time and sets the flag
                // true, and the next tick shows it again. The time therefore blinks at the
                // RepeatingTask's rate.
                currentTimeView.setVisibility(currentTimeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeBlinkVisible = !currentTimeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the current time from the service. It reschedules itself one
     * second later only while the service is playing, so the loop ends on its own at pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service there is nothing to read, and the loop ends.
            if (audioService == null) {
                return;
            }

            // onStop sets seekBar to null, so a tick still pending after the screen stops does
            // nothing and does not reschedule.
            if(seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position, and the text then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Each run posts the next on the seek bar's queue, giving roughly one update
                    // per second.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored. playTrackAt sets the playlist's current index before
        // asking the service to play.
        if(position < 0) return;

        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        AudioItem entry;

        // Without a valid position no menu is built. Every item added here therefore carries a
        // position the playlist held when the menu opened.
        if(playlist == null || !playlist.isValidIndex(position)) return;

        entry = playlist.getItem(position);
        // A null entry still gets a menu, but with the generic header and no track info item.
        if(entry != null) {
            menu.setHeaderTitle(entry.title);
            menu.add(AUDIO_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Local files cannot be set as ringtones on devices without a telephony stack
        if(ringtoneMenuEnabled && hasTelephony()) {
            menu.add(AUDIO_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if(notificationMenuEnabled) {
            menu.add(AUDIO_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if(alarmMenuEnabled) {
            menu.add(AUDIO_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if(shareMenuEnabled) {
            menu.add(AUDIO_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses joined by commas,
     * then the URI when the item is a shareable URL, all wrapped in the listening_to string.
     * Example: title Song, artist A, no album and year 1999 give Song (A, 1999). An item without a
     * title falls back to its URI, and a null item gives an empty label inside the string.
     */
    private String formatTrackLabel(AudioItem item) {
        String artist;
        String album;
        String year;
        boolean haveArtist;
        boolean haveAlbum;
        boolean haveYear;
        String result = "";

        if(item != null) {
            if(item.title != null && item.title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                haveArtist = (artist != null && artist.length() > 0);
                haveAlbum = (album != null && album.length() > 0);
                haveYear = (year != null && year.length() > 0);

                result = item.title;

                if(haveArtist || haveAlbum || haveYear) {
                    result += " (";

                    if(haveArtist) {
                        result += artist;

                        if(haveAlbum) {
                            result += ", " + album;
                        }

                        if(haveYear) {
                            result += ", " + year;
                        }
                    }
                    else if(haveAlbum) {
                        result += album;

                        if(haveYear) {
                            result += ", " + year;
                        }
                    }
                    else if(haveYear) {
                        result += year;
                    }

                    result += ")";
                }

                if(item.isShareableUrl()) {
                    if(result.length() > 0) result += " ";
                    result += item.uri;
                }
            }
            else if(item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * The pending fields are stored first, because the rationale dialog and
     * onRequestPermissionsResult read them after this method returns. When storage permission is
     * already held, the service starts at once and the fields are cleared.
     */
    private void setTrackWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Check to see if we have permission to write files
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted, request it now
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a message explaining why the permission is needed
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button requests the permission, using the stored
                        // request code so the result maps back to the same sound type. Any other
                        // button drops the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio437679.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request the permission, the result will be received in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted, start set ringtone service
            switch(requestCode) {
                // Each request code maps to its RingtoneManager type. An unknown code starts
                // nothing, but the pending fields are still cleared.
                case REQUEST_MENU_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_MENU_NOTIFICATION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_MENU_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items carry the track position as their id. An id of -1 is not one of this screen's
        // track items and goes to the base class.
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent serviceIntent, loadIntent;
        PendingIntent autoplayIntent;
        AudioItem audioItem;
        Playlist playlistRef;
        String title;
        switch(groupId) {
            case AUDIO_GROUP_TRACK_INFO:
                // The item is stored before showDialog, because onPrepareDialog reads
                // pendingTrackInfoItem to pick and start the lookup task.
                if(playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case AUDIO_GROUP_RINGTONE:
                // Example: on API 23 or later without write-settings access, choosing the ringtone
                // first opens the system settings screen, and onActivityResult then resumes
                // through setTrackWithPermission. Earlier versions go straight to the storage
                // permission step.
                if(ringtoneMenuEnabled) {
                    // Writing system settings is needed in order to set the system ringtone
                    if (canWriteSettings()) {
                        setTrackWithPermission(REQUEST_MENU_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsThen(REQUEST_MENU_RINGTONE, itemId);
                    }
                }
                break;
            case AUDIO_GROUP_NOTIFICATION:
                if(notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackWithPermission(REQUEST_MENU_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsThen(REQUEST_MENU_NOTIFICATION, itemId);
                    }
                }
                break;
            case AUDIO_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackWithPermission(REQUEST_MENU_ALARM, itemId);
                    } else {
                        requestWriteSettingsThen(REQUEST_MENU_ALARM, itemId);
                    }
                }
                break;
            case AUDIO_GROUP_SHARE:
                if(shareMenuEnabled) {
                    // The share text comes from formatTrackLabel. A null item or a missing
                    // playlist shows a toast and opens no share sheet.
                    Intent sendIntent = null;

                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);

                        if(audioItem != null) {
                            title = formatTrackLabel(audioItem);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, StationInfo.getName(this, this.lastTrackIndex));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case AUDIO_GROUP_SAVE_FOR_OFFLINE:
                if(playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams can be saved for offline playback
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                        // Autoplay intents for different tracks differ only in extras, which
                        // PendingIntent matching ignores. A fresh request code from IdGenerator
                        // therefore keeps each PendingIntent separate instead of reusing an
                        // earlier one.
                        int requestCode = IdGenerator.next();
                        playlistRef = playlist;
                        title = audioItem.title;

                        // Intent that starts playback once the cache has finished downloading
                        serviceIntent = new Intent("id.pritafen.dianpieseshaoffline.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYER_TYPE", 0);
                        if (playlistRef != null)
                            serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYLIST_ID", playlistRef.id);
                        serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio437679_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.TITLE", title);
                        }

                        // Pending intent to load the playlist (in case the audio service needs to reload it)
                        loadIntent = Audio437679_PlaylistManager.createLoadIntent(this, "Audio437679_playlist.json");
                        // The load PendingIntent takes its own fresh request code and refers to
                        // Audio437679_playlist.json, the file savePlaylist and expandPlaylist
                        // name.
                        serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service receives the download directly. Otherwise the
                            // same request goes as a DOWNLOAD intent with autoplay on, and sending
                            // it also starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                serviceIntent = new Intent("id.pritafen.dianpieseshaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(serviceIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queuing checks the same conditions as saving but turns autoplay off and attaches no
            // PendingIntent, so the file is fetched without starting playback.
            case AUDIO_GROUP_QUEUE_FOR_OFFLINE:
                if(playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                        if(audioCacheService == null) {
                            serviceIntent = new Intent("id.pritafen.dianpieseshaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY", false);

                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.downloadCache(audioItem.uri);
                        }
                    }
                }
                break;
            case AUDIO_GROUP_CLEAR_FROM_CACHE:
                // Cancelling needs the bound service. Unlike the download and delete actions there
                // is no intent fallback, so nothing happens while the service is unbound.
                if(playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case AUDIO_GROUP_STREAM:
            case AUDIO_GROUP_PLAY:
                playTrackAt(itemId);

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case AUDIO_GROUP_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; otherwise the choice is ignored.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setForceRestart(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case AUDIO_GROUP_STOP:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setForceRestart(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Example: choosing start over on the playing track seeks the player to 0 and resets
            // its stored cache position. On any other track, only the stored position is reset, so
            // that track's next playback starts at the beginning. Rows are redrawn only when
            // something changed.
            case AUDIO_GROUP_START_OVER:
                boolean started = false;

                if(audioService != null && playlist != null) {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setForceRestart(false);
                        audioService.seekTo(0);

                        if(audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        }

                        started = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(itemId), 0);

                        started = true;
                    }

                    if(started) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case AUDIO_GROUP_DELETE:
                if(playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        // Deletion goes through the bound service when there is one, and otherwise
                        // through a DELETE intent that starts the cache service.
                        if(audioCacheService == null) {
                            serviceIntent = new Intent("id.pritafen.dianpieseshaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", audioItem.uri);

                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class. Each handled group falls through to return
                // true, consuming the selection.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The label used in the failure toasts. Only the three RingtoneManager types are accepted; any
     * other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String result = null;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in this order: toolbar title, player controls, list, restored state,
     * playback intent flags, then the playlist. The controls and the RecyclerView therefore exist
     * before refreshPlaylistView or a manager broadcast uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent;

        setToolbarTitle(R.string.Audio437679_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated controls with the id from their own layout instead of
            // replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as its click listener, and onClick tells them apart by
        // view id.
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // The layout must provide this RecyclerView, because several methods call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation loads the default station index.
        if(lastTrackIndex == -1) {
            lastTrackIndex = StationInfo.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;

        if(savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // These keys must match those written in onSaveInstanceState, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a lookup was running when the screen went away, so it
            // counts as getting track info.
            if(pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once rather than waiting for the service.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            // -1 means no autoplay request. fromNotification marks a launch from a notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playback only on a fresh launch that did not come from a notification
        startPlayback = (savedInstanceState != null || fromNotification);
        // Example: a fresh launch with no saved state and no notification flag gives !(false ||
        // false), which is true. A recreation after rotation has saved state, so the result is
        // false and nothing restarts.
        startPlayback = !startPlayback;

        if(!Audio437679_PlaylistManager.isLoading(this)) {
            // This is decided only when the playlist manager is not already loading.
            playlistIsExpandable = Playlist.matchesResources(this, R.array.Audio437679_track_types, R.array.Audio437679_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                long maxAge = PLAYLIST_MAX_AGE_MILLIS;
                // While track info is shown or being fetched, the load is requested with a max age
                // of 0 instead of one day.
                if(showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }

                // Load the playlist
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built in place from the resource arrays, marked AUTOMATIC,
                // and shown at once. No manager broadcast follows, and onStop does not save it
                // because playlistIsExpandable is false.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio437679/playlist_1";
                builder = builder.addTracks(this, R.array.Audio437679_track_files, R.array.Audio437679_track_titles, R.array.Audio437679_track_descriptions, R.array.Audio437679_track_types);
                // This Playlist is not meant to be saved
                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        // Otherwise the playlist manager is already loading the playlist
        else {
            // The manager is already loading. A fresh screen works out the flags itself, while a
            // recreated one keeps those restored above. The spinner shows only while the manager
            // is expanding.
            if(savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.matchesResources(this, R.array.Audio437679_track_types, R.array.Audio437679_track_files);
            }
            if(Audio437679_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme. onToolbarSwatchReady
        // calls it again later with a title color.
        applyThemeColors(-1);
    }

    /**
     * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
     * intent, so it is in place when the service handles the save.
     */
    private void savePlaylist() {
        // Create intent and call startService (so service doesn't get killed when Activity is stopped)
        Intent intent = new Intent("id.pritafen.dianpieseshaoffline.Audio437679.PlaylistManager.action.SAVE", null, this, Audio437679_PlaylistManager.class);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILENAME", "Audio437679_playlist.json");

        Audio437679_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // The background color is -1 when no suitable swatch color was found
        if(backgroundColor != -1) {
            swatchColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        // The title color goes to applyThemeColors even when it is -1; that method then falls back
        // to the theme.
        applyThemeColors(titleColor);
    }

    /**
     * Checks the submenu item matching the current modes each time the menu is shown. A RepeatMode
     * the switch does not match keeps the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleModeSubMenu = shuffleModeItem != null ? shuffleModeItem.getSubMenu() : null;
        MenuItem checkedSubItem;
        if(shuffleModeSubMenu != null) {
            checkedSubItem = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedSubItem != null) {
                checkedSubItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatModeSubMenu = repeatModeItem != null ? repeatModeItem.getSubMenu() : null;
        int id;
        if(repeatModeSubMenu != null) {
            Playlist.RepeatMode repeat = getRepeatMode();
            id = R.id.repeat_mode_off;

            switch(repeat) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
            }

            checkedSubItem = repeatModeSubMenu.findItem(id);
            if(checkedSubItem != null) {
                checkedSubItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, shows share as an always-visible action or removes it, and keeps
     * or removes the refresh item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;
        if(shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // When the refresh item stays, a spinner requested earlier through progressWhenReady
        // starts now that the item exists.
        if(needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if(progressWhenReady) startRefreshSpinner();
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument form with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * success marks the items handled here. Shuffle items act but leave it false, so they still
     * fall through to the base class. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String info;
        boolean success = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.refresh:
                // The scroll is saved before expanding, so refreshPlaylistView returns to the same
                // row once PLAYLIST_EXPANDED arrives.
                saveListScroll();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                success = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                if(audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            case R.id.share:
                // Share text is picked in this order. First comes the service's now-playing text
                // plus a shareable URL, when the service is prepared. Next is the playlist's
                // current item label, and last the station name.
                info = "";
                if(this.audioService != null && this.audioService.isPrepared()) {

                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }

                    AudioItem playing = audioService.getCurrentItem();
                    if(playing != null && playing.isShareableUrl()) {
                        if(info.length() > 0) info += " ";
                        info += playing.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1){
                    info = formatTrackLabel(playlist.getCurrentItem());
                }

                if (info.length() == 0) info = getString(R.string.listening_to, StationInfo.getName(this, lastTrackIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(shareIntent);
                success = true;
                break;
        }

        return (success || super.onOptionsItemSelected(item));
    }

    @Override
    public void onClick(View v) {
        int id;
        Intent intent;

        if(v != null) {
            id = v.getId();
            // Play installs this screen's playlist in the service and plays its current index, or
            // index 0 when there is no playlist.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    // Start playback of the selected track
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("id.pritafen.dianpieseshaoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the rows are redrawn, with no
                // playback.
                if(isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // The indicator toggles between the two shuffle modes and reports the new one in a
                // toast.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap advances repeat one step: OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF.
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Binds both services and registers the four local receivers. onStop undoes each step, so a
     * stop and start cycle rebinds and re-registers.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);
        if(!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the playback service if it is not running. The
            // START action and the player type travel on the bind intent.
            Intent intent = new Intent("id.pritafen.dianpieseshaoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages.
        if (audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and error,
            // all handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("id.pritafen.dianpieseshaoffline.broadcast.STATE_CHANGED");

            intentFilter.addAction("id.pritafen.dianpieseshaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.pritafen.dianpieseshaoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.pritafen.dianpieseshaoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.pritafen.dianpieseshaoffline.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive messages.
        if (setRingtoneReceiver == null) {
            // Results from the ringtone service.
            IntentFilter intentFilter = new IntentFilter("id.pritafen.dianpieseshaoffline.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("id.pritafen.dianpieseshaoffline.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register to receive messages.
        if(audioCacheServiceReceiver == null) {
            // Cache status changes and deletions, which only redraw the rows.
            IntentFilter intentFilter = new IntentFilter("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.DELETED");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Register to receive messages.
        if(playlistManagerReceiver == null) {
            // Playlist manager results, which drive loading, expansion and the refresh spinner.
            IntentFilter intentFilter = new IntentFilter("id.pritafen.dianpieseshaoffline.Audio437679.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("id.pritafen.dianpieseshaoffline.Audio437679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("id.pritafen.dianpieseshaoffline.Audio437679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("id.pritafen.dianpieseshaoffline.Audio437679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("id.pritafen.dianpieseshaoffline.Audio437679.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are drawn from the service reference held now. onServiceConnected draws
        // them again once the bind completes.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved here, so it survives both a stop and a recreation.
        saveListScroll();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop only while Audio437679_PlaylistManager.isBusy
        // reports false.
        if(playlistIsExpandable && !Audio437679_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // With cancel(true), the sync task's loop stops at its next isCancelled check, and
        // onPostExecute does not redraw.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinding clears both flags, so onStart binds again.
        // A bind still pending, or left by a disconnected service, is released too.
        if(serviceBindRequested) {
            unbindService(playbackConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinking stops with the screen; onServiceConnected starts it again on the next
        // start when the service is still paused on this playlist.
        showCurrentTimeSteady();

        // Cached views are dropped so they are looked up again next time. The null seekBar also
        // ends the progress loop at its next tick.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears progressWhenReady with it.
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react here. EXPANDED status re-runs the expansion, SAVED
        // reloads the saved file with a one-day max age, and any other status does nothing.
        if(this.playlistIsExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio437679_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The pending item is written only when present; onCreate reads a missing key as null.
        if(pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows. Otherwise
        // TrackInfoScrollY is not written, and onCreate's default of 0 applies.
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs on each showDialog for a managed dialog. For the track info dialog it refreshes the
     * views from the trackInfo fields. For the spinner it either starts the lookup that fits the
     * pending item or posts a failure.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO) {

            if (this.showingTrackInfo && trackInfoView != null) {
                updateTrackInfoViews();
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem pendingInfoAudioItem = pendingTrackInfoItem;
            // An asset opens from the playlist's folder, so while a restored screen's playlist
            // still loads, its lookup ends below.
            if (pendingInfoAudioItem != null && (playlist != null || !pendingInfoAudioItem.isAsset())) {
                if (pendingInfoAudioItem.streamInfo.isLive()) {
                    // A live stream gets remote statistics through RemoteInfoTask, unless its URI
                    // equals lastBadHtml. In that case the info shows at once with empty stats.
                    if (differsFromLastHtml(pendingInfoAudioItem.uri)) {
                        this.pendingTrackInfoItem = pendingInfoAudioItem;

                        Audio437679StreamStatsListener listener = new Audio437679StreamStatsListener(this, pendingInfoAudioItem);
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{pendingInfoAudioItem.uri});
                    }
                    else {
                        showTrackInfo(pendingInfoAudioItem, StreamStats.empty());
                    }
                } else { // Pull up track info for local Tracks
                    this.pendingTrackInfoItem = pendingInfoAudioItem;

                    Audio437679TrackInfoListener listener = new Audio437679TrackInfoListener(this, pendingInfoAudioItem);
                    // Assets are opened through the AssetManager, with the playlist folder as a
                    // prefix. For example, uri a.mp3 in folder music opens music/a.mp3.
                    if (pendingInfoAudioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = pendingInfoAudioItem.uri;
                            // playlist is non-null here, because the check above admits assets
                            // only when a playlist exists.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed. The catch then clears the task and posts a tag-less info
                            // view instead.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio437679TrackInfoWithoutTags(this, pendingInfoAudioItem));
                            }
                        }
                    } else {
                        // Other non-live items, local or remote, are read from their URI by
                        // StreamInfoTask.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingInfoAudioItem.uri});
                    }
                }
            }
            else {
                // The dialog was shown with no item to look up, as after a restore without a saved
                // item, so a follow-up is posted to the handler instead of starting a task.
                // An asset whose playlist is still loading takes this branch too.
                if(handler != null) {
                    handler.post(new Audio437679TrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * Builds each managed dialog once. Later showDialog calls reuse it until removeDialog discards
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog either way clears showingTrackInfo, so the
                        // dialog is not reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running lookup, forgets the pending item and
                // removes the dialog. With no running task, the cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Continues a ringtone request after the storage prompt, using the stored track index. The
     * pending fields are cleared afterwards whatever the outcome, including a denial or an empty
     * result from a dismissed prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Check if we have the WRITE_SETTINGS permission that is needed in order to set the ringtone
            case REQUEST_WRITE_SETTINGS: {
                // The result code is not consulted; access is read again with canWriteSettings.
                // Granted access resumes the stored request at the storage permission step.
                if (canWriteSettings()) {
                    // We've been granted permission, now perform the action we were making before
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        setTrackWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    // We weren't granted permission, reset the pending request
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
            }
        }

        // Every result, this one included, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Analytics identifiers: a fixed type here and the screen title below.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437679_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens' class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        // The parent screen counts as reachable only under the material theme.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Delayed ad loads go into the same content ad container that onCreate uses.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the pending item cleared, so no lookup result reaches this
        // activity's dialogs after it is gone. audioService is dropped before the base class runs.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    ///////////////////////////
    // Playlist Methods      //
    ///////////////////////////

    private void loadPlaylist(long maxAgeMillis) {
        // Create intent and call startService (so service doesn't get killed when Activity is stopped)
        Intent intent = new Intent("id.pritafen.dianpieseshaoffline.Audio437679.PlaylistManager.action.LOAD", null, this, Audio437679_PlaylistManager.class);
        // This is the file name that savePlaylist and expandPlaylist also pass to the manager.
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILENAME", "Audio437679_playlist.json");
        // Example: onCreate normally passes 86,400,000 ms, which is one day, and 0 while track
        // info is involved.
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void expandPlaylist() {
        // Expansion starts from an empty AUTOMATIC playlist carrying only the id, modes and class
        // name, handed over through setCurrentPlaylist. The intent passes the four resource arrays
        // and asks for a save after expanding. The manager answers with PLAYLIST_EXPANDED or with
        // an ERROR carrying ERROR_EXPANDING, and both stop the spinner started below.
        Intent intent = new Intent("id.pritafen.dianpieseshaoffline.Audio437679.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437679_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio437679/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio437679_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437679_track_files);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437679_track_titles);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437679_track_descriptions);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437679_track_types);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILENAME", "Audio437679_playlist.json");
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    private SharedPreferences getPrefs() {
        // A private preferences file that holds the saved repeat and shuffle modes.
        return getSharedPreferences("id.pritafen.dianpieseshaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if(prefs != null) {
            // A missing key reads as OFF. A stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException. The result is null only when getPrefs
            // returns null.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        return result;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if(prefs != null) {
            // Same rules as the repeat mode, with SEQUENTIAL as the default.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved mode wins. The playlist, then the service, then OFF are consulted only when
        // reading the preferences gives null.
        Playlist.RepeatMode mode = readSavedRepeatMode();

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            }
            else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the playlist, the indicator and the preferences, in that
        // order. commit writes synchronously, so the mode is stored before any toast shows.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if(prefs != null && (editor = prefs.edit()) != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }

        if(message != null && message.length() > 0) {
            // The options menu passes null, so only the indicator button shows a toast.
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Example: turning shuffle on reshuffles this screen's playlist. The service's playlist is
        // shuffled too, but only when hasSameOrder reports that its order differs from this
        // screen's, so an identical order is not shuffled a second time.
        if(playlist != null) {
            playlist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Persist the changes
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if(prefs != null && (editor = prefs.edit()) != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK and ALL_TRACKS are both tinted with the accent color and told apart by their
        // icons. OFF uses the dimmed toolbar color.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if(view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            // SHUFFLE only changes the tint and keeps the current drawable. The other modes reset
            // the icon and use the dimmed color.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private static String getEventKey() {
        // Example: Audio lowercased plus _event gives audio_event.
        String result = "Audio";
        result = result.toLowerCase() + "_event";
        return result;
    }

    // Applies a loaded playlist to the audio service, keeping the track the service is currently on
    private void reconcilePlaylist(Playlist newPlaylist) {
        // When the service holds no playlist, newPlaylist is simply installed. When it holds a
        // different playlist, it is kept and nothing is changed.
        if (audioService != null && newPlaylist != null) {
            // Remapping the index happens only when the service holds a playlist that differs from
            // this screen's current one but is the same playlist as newPlaylist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refresh();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int playingIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise that item is looked up in newPlaylist, first as
                    // an item and then by URI. If neither is found, the index stays -1.
                    if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // Example: the service plays the item at index 4 of its list. If
                            // newPlaylist has one more item above it, indexOfItem finds 5, and 5
                            // becomes newPlaylist's current index.
                            playingIndex = newPlaylist.indexOfItem(playingItem);
                            if (playingIndex == -1)
                                playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // An index not found in newPlaylist leaves newPlaylist's current index untouched
                    // instead of setting -1.
                    if (newPlaylist.isValidIndex(playingIndex))
                        newPlaylist.setCurrentIndex(playingIndex);
                }

                // The player state is copied, so rows drawn from newPlaylist show what the service
                // is actually doing.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Each path that does not return early ends by installing newPlaylist in the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Stores the pending request, then asks the user whether to open the system write-settings
     * screen. The answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsThen(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch(button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the Settings activity for this app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:id.pritafen.dianpieseshaoffline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its button argument. A back
        // press or an outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid and item found,
     * item not live, and telephony present when the type is ringtone. Each failure shows its own
     * toast. Only an item passing every check starts SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int type) {
        AudioItem audioItem;
        Intent serviceIntent;

        // Check if there is external storage
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if(this.playlist != null) {
            audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if(audioItem != null) {
                if(audioItem.streamInfo.isLive()) {
                    // We can't set streams as ringtones
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                }
                else {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // We cannot set local files as ringtones on devices without a telephony stack
                        Toast.makeText(this,  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("id.pritafen.dianpieseshaoffline.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(serviceIntent);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so earlier versions treat writing
        // settings as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE counts
        // as lacking it.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or a file name. Otherwise the answer depends on whether
        // the file exists at the cache service's path.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"id.pritafen.dianpieseshaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.pritafen.dianpieseshaoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons see the text.
        statusText = title;

        if(trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void showCurrentTimeSteady() {
        if(blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playback is on and the service holds this playlist. For example, a
        // service playing another playlist still leaves the play button shown here.
        boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            playButton.setVisibility(isCurrentPlaylist ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setVisibility(isCurrentPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startRefreshSpinner() {
        // Without the refresh item, the request is kept in progressWhenReady for
        // onCreateOptionsMenu. With the item, a ProgressBar replaces its icon.
        boolean startWhenReady = true;

        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startWhenReady = false;
        }

        progressWhenReady = startWhenReady;
    }

    void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private void restoreListScroll() {
        SharedPreferences prefs;
        int index;
        // getPreferences is this activity's own private file. A missing listIndex scrolls to row
        // 0.
        prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListScroll() {
        LinearLayoutManager layoutManager;
        int index;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        layoutManager = this.layoutManager;
        if(layoutManager != null) {
            // -1 means no row is fully visible, so row 0 is saved. The playlist's player state and
            // current track go into the same commit.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) index = 0;

            prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queuing several
            // toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Points the adapter at the current playlist, creating the adapter on first use, then restores
     * the scroll and restarts the cache sync. Last it acts on pending autoplay, which waits for
     * onServiceConnected while no service is connected.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) return;

        if(recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437679);
            recyclerView.setAdapter(adapter);
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        startCacheSync();

        // Start playback if we are supposed to
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isPlayingCurrent;

                // True if the service is already playing this playlist
                isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                // Only a stopped service, or one paused on another playlist, is started. A playing
                // service, or one paused on this playlist, is left alone.
                if(audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
                    playTrackAt(autoPlayTrack);
                }

                // Example: autoPlayTrack 2 with a stopped service plays track 2 and resets
                // autoPlayTrack to -1. startPlayback stays set here and is cleared below.
                autoPlayTrack = -1;
            }
            else if(startPlayback) {
                boolean isPlayingCurrent;

                isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }

            // Reached after either autoplay branch, so both start requests are consumed together.
            startPlayback = false;
        }
    }

    private void applyThemeColors(int titleColor) {

        // Example: called with -1 and a toolbar theme, accentColor becomes that theme's text
        // color. Called from onToolbarSwatchReady with a real color, it uses that color directly.
        // With -1 and no toolbar theme, accentColor keeps its earlier value.
        if(titleColor == -1) {
            int parentToolbarThemeRes = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
            if(parentToolbarThemeRes != 0) {
                titleColor = ThemeUtil.getTextColor(ThemeUtil.getThemedContext(this, parentToolbarThemeRes));
                this.accentColor = titleColor;
            }
        }
        else {
            this.accentColor = titleColor;
        }

        // toolbarColor starts as the accent and becomes a dimmed form of it when a toolbar theme
        // exists. It tints the shuffle and repeat indicators, while the accent tints the other
        // controls and texts.
        this.toolbarColor = accentColor;
        int parentToolbarThemeRes = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
        if(parentToolbarThemeRes != 0) {
            this.toolbarColor = ThemeUtil.getDimmedColor(ThemeUtil.getThemedContext(this, parentToolbarThemeRes), this.accentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Update shuffle and repeat indicators
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView)findViewById(R.id.time_total);
        if(total != null) {
            total.setTextColor(accentColor);
        }
    }

    private boolean differsFromLastHtml(String url) {
        // A null URL counts as not differing, so such a live item goes straight to empty stats.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * With stats, the title gains the stream's song title after a blank line when there is one.
     * The stats text then lists status, current and unique listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year are cleared so their sections hide, and the
     * description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcast;
        if(stats != null && stats != StreamStats.empty()) {
            String newline = System.getProperty("line.separator");

            if(stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            shoutcast = (stats.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline + getString(R.string.metadata_max_listeners, stats.maxListeners) + newline + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Pushes the trackInfo* fields into the track info dialog's views, when they exist.
    void updateTrackInfoViews() {
        if (trackInfoView == null) return;
        boolean shouldShowShoutcast, shouldShowArtist, shouldShowAlbum, shouldShowYear, shouldShowDescription;
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        // An empty title shows the no-title string instead of being hidden.
        if(textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        shouldShowArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each section below follows one rule: heading, divider and text show together for a
        // non-empty value and hide together otherwise.
        if(shouldShowArtist) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if(textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }
            if(line != null) {
                line.setVisibility(View.GONE);
            }
            if(textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        shouldShowAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if(shouldShowAlbum) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if(textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }
            if(line != null) {
                line.setVisibility(View.GONE);
            }
            if(textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        shouldShowYear = (trackInfoYear != null && trackInfoYear.length() > 0);
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if(shouldShowYear) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if(textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }
            if(line != null) {
                line.setVisibility(View.GONE);
            }
            if(textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        shouldShowShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if(shouldShowShoutcast) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if(textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }
            if(line != null) {
                line.setVisibility(View.GONE);
            }
            if(textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        shouldShowDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if(shouldShowDescription) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if(textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    // The scroll is posted so it runs after the new text is laid out, when the
                    // saved offset can fit the content.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }
            if(line != null) {
                line.setVisibility(View.GONE);
            }
            if(textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    // A newly shown track's info starts scrolled to the top.
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) scrollView.scrollTo(0, 0);
        }
    }

    /**
     * May be called by the lookup listeners. The task and pending item are cleared at once, and
     * the dialog work is posted to the main-thread handler. There the spinner is removed, the
     * fields are filled and the scroll reset. The info dialog is then shown, and its
     * onPrepareDialog pushes the fields into the views.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the player controls from playback broadcasts, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;
            else {
                if ("id.pritafen.dianpieseshaoffline.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must name a PlayerState constant, or valueOf throws.
                    String stateName = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.STATE");
                    intent.getIntExtra("id.pritafen.dianpieseshaoffline.extra.PLAYER_TYPE", 0);

                    // Update the UI depending on the state
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // Playing restarts the seek bar loop and steadies the time; Paused starts
                        // the blink.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            showCurrentTimeSteady();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        case Stopped:
                            if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if(seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            showCurrentTimeSteady();

                            // A stopped player blanks the title, unless it already shows the
                            // no-track placeholder.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if(audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            showCurrentTimeSteady();
                            if(seekBar != null)seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                    }

                    // Update any active track listings with the current state
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows are redrawn after every state change.
                    if(adapter != null) adapter.notifyDataSetChanged();
                } else if ("id.pritafen.dianpieseshaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("id.pritafen.dianpieseshaoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("id.pritafen.dianpieseshaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String text = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.NOW_PLAYING_TEXT");
                    // Example: empty text shows the no-track placeholder. Non-empty text arriving
                    // while the player is stopped and the title is not the placeholder blanks the
                    // title. Any other text is shown as is.
                    if(text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                    setTrackTitle(text);
                } else if ("id.pritafen.dianpieseshaoffline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("id.pritafen.dianpieseshaoffline.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    String message = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows read the entry's state when bound, so a change of it redraws them.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist becomes this screen's
     * list, a missing saved playlist triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pritafen.dianpieseshaoffline.Audio437679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed from the old playlist before it is replaced. It is false without a
                // service or when the service holds another playlist, and true when the service
                // holds none or the same one.
                boolean updatePlayer = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio437679_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved modes override whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    reconcilePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again at once. The expanded branch below does not
                    // save, because the expansion request already asked for a save after
                    // expanding.
                    savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("id.pritafen.dianpieseshaoffline.Audio437679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resources.
                expandPlaylist();
            } else if ("id.pritafen.dianpieseshaoffline.Audio437679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio437679_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    reconcilePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("id.pritafen.dianpieseshaoffline.Audio437679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("id.pritafen.dianpieseshaoffline.Audio437679.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Only ERROR_EXPANDING is acted on. The status extra must name a
                    // PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    ///////////////////////////
    // Cache Methods         //
    ///////////////////////////

    private void startCacheSync() {
        // An older run still going is cancelled and stops at its next isCancelled check instead of
        // finishing.
        if(cacheTask != null) cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Off the main thread, reconciles cache entries with the files on disk, the network and the
     * playback service, and returns whether any row needs redrawing. It reads the activity's
     * fields directly, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio437679 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem playingItem;
            boolean updateList = false;

            if(activity.playlist != null && activity.audioCacheService != null) {
                // The network state is read once per run and applied to every item.
                boolean networkAvailable = NetworkState.isOnline();
                boolean networkWifi = NetworkState.isWifi();
                String url = null;

                if(activity.audioService != null) {
                    // Determine if the service is playing our list
                    boolean isCurrentService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // playing item, so isCurrent is false for every row.
                    playingItem = isCurrentService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked for each item, so cancel(true) stops the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        url = audioItem.uri;

                        // Determine if this item matches our "currently playing" item
                        boolean isCurrent = audioItem.isSameAs(playingItem);

                        if(activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // Check whether any cached files have been deleted
                            if(cacheItem.downloaded) {
                                // An entry kept offline stays kept only while the network is up and its
                                // cached file still exists on disk.
                                if(!(networkAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    updateList = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry not kept offline is kept when its file exists
                                // and the network is up. Otherwise it falls back to NONE.
                                if(networkAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                updateList = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Start downloading queued items when on wifi
                            if(networkWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                // Example: on wifi, a QUEUED entry whose item is downloadable and
                                // not live starts downloading. Off wifi it stays queued.
                                if (audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                                    activity.audioCacheService.downloadCache(audioItem.uri);
                                }
                            }
                            // Items no longer playing in the service are marked as stopped
                            else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentService || !isCurrent)) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                updateList = true;
                            }
                        }

                        // Mirror the service state onto the current item
                        if(isCurrentService && isCurrent) {
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                // A service that is neither playing nor paused leaves the entry
                                // alone and does not mark the list for redrawing.
                                if(!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                            }

                            updateList = true;
                        }
                    }
                }
                else {
                    // Without a playback service, only the downloaded flags and DOWNLOADED states
                    // are checked against the network and the disk.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        url = audioItem.uri;

                        if(activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            if(cacheItem.downloaded) {
                                if(networkAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(url, false);
                            }
                            else {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if(networkAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }

                            updateList = true;
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService service;
                service = activity.audioCacheService;
            }

            return updateList;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. Rows are redrawn only for a run that was not cancelled and
            // changed something.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh != null && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    ///////////////////////////
    // Player Methods        //
    ///////////////////////////

    private void playTrackAt(int index) {
        // The current index is set first, so the rows mark the chosen track even when nothing
        // plays.
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. Without an adapter, an item or a service, nothing
        // starts.
        AudioItem audioItem = trackListAdapter != null ? trackListAdapter.getItem(index) : null;

        if(audioItem != null && audioService != null) {
            // Install the playlist in our service
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setForceRestart(false);

            // Start playback of the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The play intent names the index, and startService delivers it to the running
            // service.
            intent.putExtra("id.pritafen.dianpieseshaoffline.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is dropped, so setTrackTitle looks it up again.
            trackTitleView = null;

            // While the service is not yet connected, the play intent is also used to bind, and
            // onServiceConnected redraws the controls when the connection arrives.
            if(!serviceConnected) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Draws the player controls from the service. When the service does not hold this playlist,
     * they are reset and disabled. Otherwise they get duration, position, title, button state and
     * a seek listener.
     */
    private void updateSeekBar() {

        // The seek bar is looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null) {
            // Not this playlist: the controls are reset, the no-track placeholder is shown and the
            // rows are redrawn.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeSteady();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when none is shown yet or the
                // placeholder is shown, so a message already on screen is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                // -1 for the position or the duration shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Update seek bar whenever playback position changes
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Respond to seek bar change events
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only user drags act. The service seeks only while it holds this playlist,
                    // but the time text follows the thumb either way. Each updateSeekBar call
                    // replaces this listener.
                    if (fromUser && audioService != null) {

                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Finally, the buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

}
