/*
 * Runs a radio screen that lists a fixed set of tracks, plays them through a bound AudioService
 * and tracks their offline copies through a bound AudioCacheService. The playlist is built in
 * place from string-array resources, or, when Playlist.matchesResources reports a match, it is
 * loaded, expanded and saved as a JSON file by the Radio252223_PlaylistManager service, whose
 * answers arrive as local broadcasts. onStart binds both services and registers four local
 * receivers, and onStop saves the playlist, unbinds the services and unregisters the receivers.
 * Every handler shares the playlist, audioService and cacheService fields, and most playback
 * commands hand the playlist to the service before sending it an intent.
 */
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * Serves as the click listener for the play, pause and stop buttons and as both row listeners of
 * the TrackListAdapter. refreshPlaylistView passes this activity to the adapter constructor three
 * times, so it receives row clicks and builds row context menus.
 */
public class Radio252223 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

    private static boolean autoStart = true;
    /**
     * True when the track resources pass Playlist.matchesResources. In that case the playlist goes
     * through the playlist manager service (load, expand, save) instead of being built in
     * onCreate. It also controls whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm. The value
     * doubles as the permission request code. It is -1 when nothing is pending and is reset after
     * each permission result, denial or cancel.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting to become a sound. It is set and cleared together with
     * pendingPermissionType and is -1 when nothing is pending.
     */
    private int pendingPermissionTarget = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while dialog 2 (track info) is showing. The dialog's OK and cancel handlers clear it.
     * It is saved with the instance state so the dialog can be prepared again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * The info dialog fields below are filled by showTrackInfo or by the metadata callback, then
     * read only by onPrepareDialog. An empty or null value hides that section's heading, divider
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last value passed to onBadHtml. isNewBadHtml compares a track uri against it, and a match
     * skips the network stats lookup. It is written from the lookup callback and read on the main
     * thread, so volatile makes the write visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Lookup currently running for the info dialog, or null. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed, and each callback clears it when done.
     */
    TrackInfoTask trackInfoTask;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. A non-null value means a lookup is pending.
     * onSaveInstanceState stores it as a parcelable, so after recreation preparing dialog 3 starts
     * the lookup again for the same item.
     */
    AudioItem trackInfoItem;
    /**
     * Repeating task that toggles the elapsed-time view; it is started on pause and stopped on
     * play, stop, prepare and onStop.
     */
    private RepeatingTask blinker;
    /**
     * Tint for the play, pause and stop icons and for the title and time text. applyToolbarColor
     * sets it from the swatch or the theme.
     */
    private int accentColor;
    /**
     * Dimmed form of accentColor, computed from the toolbar theme in applyToolbarColor.
     */
    private int accentColorAlt;
    private int toolbarSwatch;
    /**
     * The refresh menu item. It is null before the menu is built or when refreshNeeded removed it,
     * and startRefreshAnimation then only records a pending request.
     */
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    private boolean showRingtoneOption;

    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareMenuOption;
    private boolean showShareAction;
    /**
     * Records a spinner start requested while refreshItem was still null. onCreateOptionsMenu
     * starts the spinner once the item exists, and the flag is saved across recreation.
     */
    private boolean refreshAnimationPending;
    /**
     * Whether the options menu keeps the refresh item. It is true only for an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * Visibility applied on the blinker's next tick; it flips after each tick.
     */
    private boolean timeBlinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Lookup
     * callbacks use it to run dialog and field updates there.
     */
    private final Handler handler;
    /**
     * True only on a fresh launch (no saved state) not opened from the notification. The first
     * point where a bound service meets a loaded playlist consumes it to start track 0.
     */
    private boolean autoPlayPending;
    /**
     * The four receivers are non-null only while registered, from onStart to onStop. The null
     * checks in onStart stop a second registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    protected RecyclerView recyclerView;

    /**
     * Set when the bind completes, and cleared only in onDestroy. A disconnect clears serviceBound
     * but keeps this reference.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared on cache service disconnect.
     */
    private AudioCacheManager cacheRequest;
    /**
     * Station index used for share fallback text; -1 until onCreate picks the default from
     * StationInfo.
     */
    int stationId;
    private int lastRotation;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackType playbackType;
    /**
     * Single reused toast, so a new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast;
    /**
     * Running cache reconciliation. startCacheSync cancels it before starting a new one, and
     * onStop cancels it.
     */
    private Radio252223.CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * True from any bindService call on audioConnection until onStop unbinds. A bind that never
     * connected, or one whose service disconnected, still gets released.
     */
    private boolean bindRequested;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
     * the service connection or refreshPlaylistView, and then reset.
     */
    private int pendingAutoPlayTrack;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text put in the title view. It is saved with the instance state and compared with the
     * no-track string by the receivers.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Once-a-second position updater. It reschedules itself only while the service reports
     * playing, so pause or stop ends the loop.
     */
    private Runnable progressTicker;

    public Radio252223() {
        // Makes the elapsed time blink while playback is paused.
        this.blinker = new RepeatingTask(new Runnable() {
            @Override
            public final void run() {
                // Without a time view the tick does nothing and the flag stays as it is.
                if (Radio252223.this.timeView != null) {
                    // The old flag value is applied first and then flipped. Starting from false,
                    // the first tick hides the time and the second shows it again.
                    Radio252223.this.timeView.setVisibility(Radio252223.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Radio252223.this.timeBlinkVisible = !Radio252223.this.timeBlinkVisible;
                }
            }
        });
        this.accentColor = -536870913;
        this.accentColorAlt = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.stationId = -1;
        this.showRingtoneOption = false;
        this.showNotificationOption = false;
        this.showAlarmOption = false;
        this.showShareMenuOption = true;
        this.showShareAction = true;
        // Only the starting value; onStart replaces it with the stored preference.
        this.playbackType = PlaybackType.STREAM;
        this.timeBlinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.pendingAutoPlayTrack = -1;
        this.toast = null;
        // Handles the audio service bind. It refreshes the now-playing display, resumes blinking
        // if paused on this playlist, reconciles the activity's playlist with the service's, and
        // then runs any pending auto-play.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is expected to be the app's LocalBinder. get() may give no service,
                // and the later null checks on audioService allow for that.
                LocalBinder binder = (LocalBinder) service;
                Radio252223.this.audioService = (AudioService) binder.serviceRef.get();
                Radio252223.this.serviceBound = true;
                // This runs before the playlist sync, and it does anything only when the service
                // already holds this playlist.
                Radio252223.this.updateNowPlaying();
                if (Radio252223.this.audioService != null && Radio252223.this.isPlayingThisPlaylist() && Radio252223.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    Radio252223.this.startBlinking();
                }
                // Three cases. If the service holds a non-empty playlist that is the same one, the
                // activity adopts the service's object so both share index and state. If it holds
                // a non-empty other playlist, nothing is taken over. If it holds none or an empty
                // one, it receives this playlist.
                if (Radio252223.this.playlist != null && Radio252223.this.audioService != null) {
                    Playlist servicePlaylist = Radio252223.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio252223.this.playlist.isSamePlaylist(servicePlaylist)) {
                            // Sharing one object means later index moves made here are seen by the
                            // service without another setPlaylist.
                            Radio252223.this.playlist = servicePlaylist;
                            // Player type 3 is written before every hand-over in this class,
                            // matching the PLAYER_TYPE extra sent with play intents.
                            Radio252223.this.audioService.playerType = 3;
                            Radio252223.this.audioService.setForceRestart(false);
                            TrackListAdapter adapter = (TrackListAdapter) Radio252223.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio252223.this.audioService.setPlaylist(Radio252223.this.playlist);
                        Radio252223.this.audioService.playerType = 3;
                        Radio252223.this.audioService.setForceRestart(false);
                    }

                    // A track requested by the launching intent wins over the default start at
                    // track 0. The return keeps both from firing.
                    // Either starts only as in refreshPlaylistView: on a stopped service, or on one
                    // paused on another playlist.
                    boolean mayStart = Radio252223.this.audioService.isStopped() || Radio252223.this.audioService.isPaused() && !Radio252223.this.isPlayingThisPlaylist();
                    if (Radio252223.this.pendingAutoPlayTrack >= 0) {
                        if (mayStart) {
                            Radio252223.this.playTrackAt(Radio252223.this.pendingAutoPlayTrack);
                        }
                        // Cleared even when mayStart was false, so a later reconnect does not
                        // start the track against the user's other playback.
                        Radio252223.this.pendingAutoPlayTrack = -1;
                        Radio252223.this.autoPlayPending = false;
                        return;
                    }

                    if (Radio252223.this.autoPlayPending) {
                        if (mayStart) {
                            Radio252223.this.playTrackAt(0);
                        }
                        // Cleared whether or not playback started, so auto-play is tried at most
                        // once per launch.
                        Radio252223.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. bindRequested stays true, so onStop still unbinds, and
                // audioService keeps pointing to the old service.
                Radio252223.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                LocalBinder binder = (LocalBinder) service;
                Radio252223.this.cacheService = (AudioCacheService) binder.serviceRef.get();
                Radio252223.this.cacheBound = true;
                // The current cache file is set before the merge, and the sync starts only after
                // both. CacheSyncTask does nothing while cacheService is null, so this call is
                // what runs it once the bind completes.
                Radio252223.this.cacheService.setCurrentFile("audio_cache.dat");
                Radio252223.this.cacheService.mergeCache("Radio252223_cache.dat");
                Radio252223.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio252223.this.cacheBound = false;
                // Dropping the request object keeps no cache reference across a disconnect.
                Radio252223.this.cacheRequest = null;
            }
        };
        this.progressTicker = new Runnable() {
            @Override
            public final void run() {
                if (Radio252223.this.audioService != null) {
                    if (Radio252223.this.seekBar != null) {
                        // A position of -1 means the service has none. The bar then gets -1, which
                        // ProgressBar clamps to its minimum, and the text shows 0:00.
                        int position = Radio252223.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Radio252223.this.seekBar.setProgress(position);
                            Radio252223.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio252223.this.seekBar.setProgress(position);
                            Radio252223.this.setTimeText("0:00");
                        }

                        // Reposting only while playing is the loop's stop condition. Pause and
                        // stop end the ticking without an explicit cancel.
                        if (Radio252223.this.audioService.isPlaying()) {
                            Radio252223.this.seekBar.postDelayed(Radio252223.this.progressTicker, 1000L);
                        }
                    } else {
                        // Without a seek bar only the time text is updated, and the next tick is
                        // posted through the time view instead.
                        int position = Radio252223.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Radio252223.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio252223.this.setTimeText("0:00");
                        }

                        if (Radio252223.this.audioService.isPlaying()) {
                            Radio252223.this.timeView.postDelayed(Radio252223.this.progressTicker, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text from an item's tags. The title comes first, then whichever of artist,
     * album and year are non-empty, comma-separated in parentheses. For example, title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable uri is appended after
     * a space. An untitled item falls back to its uri, and the result is always wrapped in the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Any one tag opens the parentheses. The nested branches pick the first present
                // tag so that no leading comma appears.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) text = text + ", " + album;
                        if (hasYear) text = text + ", " + year;
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) text = text + ", " + year;
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                if (item.isShareableUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // An untitled item without a uri leaves the text empty before formatting.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for setting a sound: storage write access. The pending fields are
     * stored first because both the rationale dialog and the system prompt answer asynchronously.
     * The request code equals the sound type, so onRequestPermissionsResult can map 1, 2 and 3
     * back to ringtone, notification and alarm.
     */
    private void applySoundWithPermission(int soundType, int trackIndex) {
        this.pendingPermissionType = soundType;
        this.pendingPermissionTarget = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, the system prompt waits behind the
            // explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is used as the request code here; it
                                // equals soundType unless a later call has overwritten it.
                                ActivityCompat.requestPermissions(Radio252223.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio252223.this.pendingPermissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the pending request, so no
                                // later result applies it.
                                Radio252223.this.pendingPermissionType = -1;
                                Radio252223.this.pendingPermissionTarget = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio252223.this.pendingPermissionType = -1;
                        Radio252223.this.pendingPermissionTarget = -1;
                    }
                });

                return;
            }

            // Without a rationale the system prompt is shown directly, and
            // onRequestPermissionsResult continues the flow.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
        } else {
            // Permission is already held, so the sound is applied at once. Types other than 1 to 3
            // fall through the switch, and the pending fields are cleared either way.
            switch (this.pendingPermissionType) {
                case 1:
                    this.setTrackAsSound(this.pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setTrackAsSound(this.pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setTrackAsSound(this.pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionTarget = -1;
        }

    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist no older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager.action.LOAD", null, this, Radio252223_PlaylistManager.class);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILENAME", "Radio252223_playlist.json");
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream and shows dialog 2 in place of the progress
     * dialog. The lookup markers are cleared first, so a state save after this point does not
     * restart the lookup. All view work is posted through the handler because the lookup callback
     * calls this.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio252223.this.removeDialog(3);
                    String shoutcast;
                    // A null stats object or the shared empty() instance (compared by reference)
                    // both mean no stream data: the title stays the item title and the stream
                    // section is hidden.
                    if (stats != null && stats != StreamStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        StringBuilder builder;
                        // A non-empty song title is added under the station title after one blank
                        // line. For example, item "Radio X" and song "Y" give "Radio X", an empty
                        // line, then "Y".
                        if (stats.getSongTitle().length() > 0) {
                            builder = new StringBuilder();
                            Radio252223.this.trackInfoTitle = builder.append(item.title).append(newline).append(newline).append(stats.getSongTitle()).toString();
                        } else {
                            Radio252223.this.trackInfoTitle = item.title;
                        }

                        builder = new StringBuilder();
                        // The stream section has five lines: status, current and unique listeners,
                        // peak, maximum and bitrate.
                        shoutcast = builder.append(Radio252223.this.getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                                .append(Radio252223.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(newline)
                                .append(Radio252223.this.getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(newline)
                                .append(Radio252223.this.getString(R.string.metadata_max_listeners, stats.maxListeners)).append(newline)
                                .append(Radio252223.this.getString(R.string.metadata_bitrate, stats.bitrate)).toString();
                    } else {
                        Radio252223.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Radio252223.this.trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year, so these are blanked and
                    // onPrepareDialog hides those sections.
                    Radio252223.this.trackInfoArtist = "";
                    Radio252223.this.trackInfoAlbum = "";
                    Radio252223.this.trackInfoYear = "";
                    Radio252223.this.trackInfoDescription = item.description;
                    // A new dialog opens at the top rather than at a previously saved scroll.
                    Radio252223.this.trackInfoScrollY = 0;
                    Radio252223.this.showingTrackInfo = true;
                    Radio252223.this.showDialog(2);
                    Radio252223.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be a different object. The mode is then stored under PLAYLIST_MODE, and commit writes
     * synchronously. A toast is shown only for a non-empty message; the menu paths pass null and
     * the toggle button passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * Applies a repeat mode through the service's setter and on the activity's playlist, then
     * stores it under REPEAT_MODE. The toast rule matches setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the flag is set and the
     * service holds this playlist, so playback of another screen's playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * True for a non-null uri that differs from the last value passed to onBadHtml. A null uri
     * gives false, which sends live items to showTrackInfo with empty stats.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First permission step for setting a sound on devices that gate system settings. It explains
     * the need, then opens the system write-settings screen for this package with request code 50.
     * onActivityResult continues into applySoundWithPermission when access was granted.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        this.pendingPermissionType = soundType;
        this.pendingPermissionTarget = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:id.pritafen.dianpieseshaoffline"));
                        Radio252223.this.startActivityForResult(intent, 50);
                        return;
                    // Cancel keeps no pending request, so returning to onActivityResult with code
                    // 50 finds -1 and does nothing.
                    default:
                        Radio252223.this.pendingPermissionType = -1;
                        Radio252223.this.pendingPermissionTarget = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio252223.this.pendingPermissionType = -1;
                Radio252223.this.pendingPermissionTarget = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. With no service
     * playlist it is passed over directly. If the service plays some other playlist, the method
     * returns without handing anything over. If the service's list differs from the activity's but
     * is the same playlist, the current index is carried over and the player state copied.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refresh();
                // When the service's list equals the activity's current one, the index is not
                // recomputed; only the player state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if the item at it is still the service's
                    // current item. Otherwise the item is searched in the new list by identity,
                    // then by uri. For example, if an insert moved the current item from 4 to 5,
                    // indexOfItem finds 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's own
                    // current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service state so list rows and controls show it before the next state
                // broadcast.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }

        }
    }

    /**
     * Picks the control tint and applies it to play, pause, stop, the title and the time text. A
     * color of -1 means take the text color of the toolbar theme; if no toolbar theme is set,
     * accentColor keeps its previous value. accentColorAlt is derived here but not applied to any
     * view.
     */
    private void applyToolbarColor(int toolbarColor) {
        int themeResId;
        if (toolbarColor == -1) {
            themeResId = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                // The color is read from a context themed with the toolbar theme, so it matches
                // the toolbar's text.
                toolbarColor = ThemeUtil.getTextColor(ThemeUtil.getThemedContext(this, themeResId));
                this.accentColor = toolbarColor;
            }
        } else {
            this.accentColor = toolbarColor;
        }

        this.accentColorAlt = this.accentColor;
        themeResId = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColorAlt = ThemeUtil.getDimmedColor(ThemeUtil.getThemedContext(this, themeResId), this.accentColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Final step of setting a track as a ringtone, notification or alarm sound, after permissions.
     * It checks, in order, mounted external storage, a playlist, an item at the index, a non-live
     * item, and phone support for ringtones. Each failed check shows a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.streamInfo.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("id.pritafen.dianpieseshaoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("id.pritafen.dianpieseshaoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("id.pritafen.dianpieseshaoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Finds the time view lazily, since onStop and the constructor leave it unset; it is kept once
     * found.
     */
    private void setTimeText(String text) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeView != null) {
            this.timeView.setText(text);
        }

    }

    /**
     * Starts playback of one row. It moves the local cursor, hands the playlist to the service,
     * and sends the play action with TRACK_INDEX. The adapter must supply an item at the position
     * and a service must be bound, or nothing is sent. titleView is cleared because
     * updateNowPlaying refreshes the title only when that field is null.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem nextAudioItem = null;
        if (adapter != null) {
            nextAudioItem = adapter.getItem(position);
        }

        if (nextAudioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setForceRestart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("id.pritafen.dianpieseshaoffline.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.titleView = null;
            // When not yet bound, the same play intent is used to bind, and the connection
            // callback then refreshes the display.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }

        }
    }

    /**
     * Stores the text in statusText as well, so it survives recreation and the receivers can
     * compare against it.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(titleText);
        }

    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted. Any other value, 3 included, throws
     * IllegalArgumentException, which reaches the caller's toast code.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio252223_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns "radio_event", the lowercased activity type followed by "_event".
     */
    private static String getAnalyticsEvent() {
        StringBuilder builder = new StringBuilder();
        builder.append("Radio".toLowerCase()).append("_event");
        return builder.toString();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the screens treated as this one's parents, taken from a resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to a parent applies only under the material theme.
        return Radio252223.themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the system write-settings screen. If access is now granted and a sound
     * request is pending, the storage permission step follows. Otherwise the pending request is
     * dropped. There is no break, so the base class also receives code 50.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingPermissionType != -1 && this.pendingPermissionTarget != -1) {
                        this.applySoundWithPermission(this.pendingPermissionType, this.pendingPermissionTarget);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionTarget = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the player controls. Play, pause and stop need a bound service. Previous and
     * next go to the service only when it holds this playlist; otherwise they just move the local
     * cursor and redraw the list, without starting playback. The repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The playlist is handed over before the intent so the index in TRACK_INDEX
                    // refers to this list. Without a playlist, track 0 is requested.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentTrack = 0;
                    if (this.playlist != null) {
                        currentTrack = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("id.pritafen.dianpieseshaoffline.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Without service playback the cursor moves locally and the rows are redrawn
                    // to show the new current row.
                    this.playlist.moveToPrevious();
                    android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Builds the screen and obtains the playlist. It inflates the control bar, wires the buttons
     * and list, and restores dialog and menu state. Next it reads the launch extras, then loads,
     * expands or builds the playlist depending on the manager's state and the resources. The order
     * matters: autoPlayPending and pendingAutoPlayTrack must be set before refreshPlaylistView
     * runs in the in-place branch.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio252223_activity_title);
        // The control layout is inflated into the stub at runtime. setInflatedId(NO_ID) leaves the
        // inflated root without a new id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedControls = stub.inflate();
            if (inflatedControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationInfo.getDefaultIndex(this);
        }

        boolean trackInfoActive = false;
        // Restores the info dialog fields, the lookup item, the title and the menu flags that
        // onSaveInstanceState wrote. A restored lookup item alone counts as active info, even when
        // the dialog was not yet showing.
        if (state != null) {
            this.showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            trackInfoActive = this.showingTrackInfo;
            this.lastBadHtml = state.getString("LastBad7Html");
            this.trackInfoItem = state.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoActive = true;
            }

            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            this.statusText = state.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimationPending = state.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = state.getBoolean("NeedRefreshAction");
            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is reserved for a first launch that did not come from the playback
        // notification. A recreation or a notification tap never starts playback on its own.
        this.autoPlayPending = state == null && !fromNotification;
        // With the manager idle, an expandable playlist is loaded from its saved file; otherwise
        // the playlist is built here from the four resource arrays and shown at once.
        if (!Radio252223_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.matchesResources(this, R.array.Radio252223_track_types, R.array.Radio252223_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // One day is passed as the maximum playlist age. While the info dialog is open or
                // a lookup is pending, 0 is passed instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || trackInfoActive) {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                // The in-place playlist always starts with repeat OFF and the current shuffle
                // mode, and carries the same id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio252223/radio_playlist_2";
                expander = expander.addTracks(this, R.array.Radio252223_track_files, R.array.Radio252223_track_titles, R.array.Radio252223_track_descriptions, R.array.Radio252223_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name names the owning screen. expandPlaylist sets the same id and class
                // name, and the download auto-play intent forwards the id.
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // The manager is already loading, saving or expanding, so its broadcast will deliver
            // the playlist. On a fresh launch only the flags are computed here; after recreation
            // the restored values stand.
            if (state == null) {
                this.playlistExpandable = Playlist.matchesResources(this, R.array.Radio252223_track_types, R.array.Radio252223_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // Shows the refresh spinner, or marks it pending until the menu exists, while an
            // expansion is in progress.
            if (Radio252223_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // With the music stream, the hardware volume keys adjust playback on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // The first color pass uses the theme; onToolbarSwatchReady may later replace it with the
        // swatch color.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the info sheet, inflated fresh each time it is created. Dialog 3 is an
     * indeterminate progress dialog for the lookup. Cancelling it cancels the running task, clears
     * the lookup markers and removes the dialog, so that the next showDialog(3) creates and
     * prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio252223.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio252223.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio252223.this.trackInfoTask != null) {
                            Radio252223.this.trackInfoTask.cancel(true);
                            Radio252223.this.trackInfoTask = null;
                            Radio252223.this.trackInfoItem = null;
                            Radio252223.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is kept as a toolbar action or removed, depending on showShareAction. The refresh item
     * is kept only for an expandable playlist, and a spinner requested before the menu existed
     * starts here. The base overload receives the inflater and false as extra arguments.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            // Always showing as an action keeps share in the toolbar rather than in the overflow menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh has a use only when the playlist comes from the manager; otherwise it is removed
        // and refreshItem cleared, so startRefreshAnimation just records a pending request.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimationPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A running lookup is cancelled so its callbacks find no pending item. The service reference
     * is dropped before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Menu commands. The result starts true, and only false passes the item on to the base class.
     * Refresh saves the scroll and re-expands the playlist. The three repeat choices need a
     * playlist. The shuffle choices always report false after applying the mode, so the base class
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                this.saveScrollPosition();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            // Share text is taken from the service's now-playing text when it is prepared, from
            // the local current item when not, and finally from the station name. For example,
            // with a prepared service showing "Song" and a shareable current uri, the text becomes
            // the listening_to text for "Song", a space, then the uri.
            case R.id.share:
                String shareText = "";
                String nowPlayingText = null;
                if (this.audioService != null && this.audioService.isPrepared()) {
                    nowPlayingText = this.audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as if it were a title.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, StationInfo.getName(this, this.stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                result = false;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll is saved on every pause, so a later refreshPlaylistView returns to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Prepares dialog 2 or dialog 3 each time one is shown. For dialog 2, the title always shows
     * (with a placeholder when empty). Each of artist, album, year, stream and description shows
     * its heading, divider and text only when its field is non-empty, and is hidden together
     * otherwise. For dialog 3, preparing the dialog is what starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        View line;
        TextView text;
        if (id == 2) {
            // After recreation trackInfoView is null until onCreateDialog runs again, and the
            // fields alone are kept.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll restore is tied to the description section, so with no
                        // description the saved scroll is not reapplied.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio252223.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Runs every time the progress dialog is prepared. After recreation, a lookup cut
            // short restarts from the restored trackInfoItem.
            // An asset opens from the playlist's folder, so while the playlist still loads, its
            // lookup ends as one without an item does.
            final AudioItem item = this.trackInfoItem;
            if (item != null && (this.playlist != null || !item.isAsset())) {
                // Live streams get listener statistics from a remote lookup unless the uri matches
                // the last bad answer, in which case empty stats show at once. Other items get tag
                // metadata read from an asset or from the stream.
                if (item.streamInfo.isLive()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public final void onStatsReceived(StreamStats stats) {
                                Radio252223.this.showTrackInfo(item, stats);
                            }

                            @Override
                            public final void onBadHtml(String html) {
                                Radio252223.this.lastBadHtml = html;
                                Radio252223.this.trackInfoTask = null;
                                Radio252223.this.trackInfoItem = null;
                                if (Radio252223.this.handler != null) {
                                    Radio252223.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio252223.this.removeDialog(3);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onRequestError() {
                                Radio252223.this.trackInfoTask = null;
                                Radio252223.this.trackInfoItem = null;
                                if (Radio252223.this.handler != null) {
                                    Radio252223.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio252223.this.removeDialog(3);
                                        }
                                    });
                                }

                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    // One callback serves both the asset and the stream reader. Each outcome
                    // clears the lookup markers, and the UI changes are posted to the handler.
                    MusicInfoDisplayer.Callback callback = new MusicInfoDisplayer.Callback() {
                        @Override
                        public final void handleError(String message) {
                            Radio252223.this.trackInfoTask = null;
                            Radio252223.this.trackInfoItem = null;
                            if (Radio252223.this.handler != null) {
                                Radio252223.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio252223.this.removeDialog(3);
                                    }
                                });
                            }

                        }

                        @Override
                        public final void setMetadata(GeneralMetadata metadata, final MusicMetadata musicMetadata) {
                            Radio252223.this.trackInfoTask = null;
                            Radio252223.this.trackInfoItem = null;
                            if (Radio252223.this.handler != null) {
                                Radio252223.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // A non-empty tag description is added under the title
                                        // after a blank line. The artist, album and year come from
                                        // the tags, and the stream section stays hidden.
                                        String sep = System.getProperty("line.separator");
                                        StringBuilder builder;
                                        if (musicMetadata.getDescription().length() > 0) {
                                            builder = new StringBuilder();
                                            Radio252223.this.trackInfoTitle = builder.append(item.title).append(sep).append(sep).append(musicMetadata.getDescription()).toString();
                                        } else {
                                            Radio252223.this.trackInfoTitle = item.title;
                                        }

                                        Radio252223.this.trackInfoArtist = musicMetadata.artist;
                                        Radio252223.this.trackInfoAlbum = musicMetadata.album;
                                        Radio252223.this.trackInfoYear = musicMetadata.year;
                                        Radio252223.this.trackInfoShoutcast = "";
                                        Radio252223.this.trackInfoDescription = item.description;
                                        Radio252223.this.trackInfoScrollY = 0;
                                        Radio252223.this.removeDialog(3);
                                        Radio252223.this.showingTrackInfo = true;
                                        Radio252223.this.showDialog(2);
                                    }
                                });
                            }

                        }
                    };
                    // Assets are opened from the playlist's folder. With folder "music" and uri
                    // "a.mp3" the file opened is "music/a.mp3"; with no or an empty folder the uri
                    // is used alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;

                        try {
                            String assetFileName = item.uri;
                            String assetFolder = this.playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                StringBuilder builder = new StringBuilder();
                                assetFileName = builder.append(assetFolder).append("/").append(assetFileName).toString();
                            }

                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetFileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio252223.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // A lookup that cannot start only closes the progress dialog.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio252223.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types sent by applySoundWithPermission. A grant applies
     * the matching RingtoneManager type to the pending track, and a denial does nothing more. The
     * pending fields are cleared after every code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTarget = -1;
    }

    /**
     * On return from a stopped state, an expandable playlist is refreshed according to the
     * manager's stored status. EXPANDED triggers a new expansion, SAVED reloads the file with a
     * one-day limit, and other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio252223_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The lookup item is written only while a lookup is pending, so
     * a finished lookup does not restart. The dialog scroll is read from the live view when the
     * dialog is showing; otherwise the earlier value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.refreshAnimationPending);
        state.putBoolean("NeedRefreshAction", this.refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with the START action and the cache service, then registers the four
     * local receivers. The guards keep a second onStart from binding or registering twice.
     * updateNowPlaying runs last, so a service already bound shows its state at once.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackType = PodcastPreferences.getPlaybackType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // Binding alone does not start the service. The flag is set before the call, so onStop
            // unbinds even if the connection never completes.
            Intent intent = new Intent("id.pritafen.dianpieseshaoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.dianpieseshaoffline.broadcast.STATE_CHANGED");
            filter.addAction("id.pritafen.dianpieseshaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.pritafen.dianpieseshaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("id.pritafen.dianpieseshaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("id.pritafen.dianpieseshaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.dianpieseshaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.pritafen.dianpieseshaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateNowPlaying();
    }

    /**
     * Undoes onStart. The playlist is saved unless the manager is already saving or expanding. The
     * sync is cancelled, the cache and audio binds are released, and every receiver is
     * unregistered. Clearing titleView and seekBar makes the next onStart find the views again and
     * refresh the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping the save while the manager works keeps it from writing this activity's list
        // over the list it is producing.
        if (this.playlistExpandable && !Radio252223_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // A bind still pending, or left by a disconnected service, is released too.
        if (this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The blinking stops with the screen; the connection starts it again on the next start
        // when the service is still paused on this playlist.
        this.stopBlinking();
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * The dark muted swatch colors the control bar background, and the light vibrant one becomes
     * the accent. A -1 for the light color makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int lightVibrantColor) {
        if (darkMutedColor != -1) {
            this.toolbarSwatch = darkMutedColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatch);
            }
        }

        this.applyToolbarColor(lightVibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Regenerates the playlist from the resource arrays through the manager service and saves the
     * result to the JSON file. The manager is first given an empty playlist carrying the id, modes
     * and owning class name, which the expansion fills. The answer is PLAYLIST_EXPANDED or an
     * ERROR with ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio252223_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio252223/radio_playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass().getName();
        Radio252223_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252223_track_files);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252223_track_titles);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252223_track_descriptions);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252223_track_types);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILENAME", "Radio252223_playlist.json");
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist. The first call creates the adapter, and later calls swap its
     * playlist. It then restores the scroll and restarts the cache sync. When a service is bound,
     * a pending auto-play runs: the track from the launching intent first, otherwise track 0. It
     * starts only on a stopped service or one paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio252223));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        this.startCacheSync();
        if (this.playlist != null && this.audioService != null) {
            // For example, a launch with AutoPlayTrack 2 while the service is stopped plays track
            // 2. If the service plays another list it does not start, but the request is still
            // discarded.
            if (this.pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.pendingAutoPlayTrack);
                }
                this.pendingAutoPlayTrack = -1;
            } else {
                // Without pending auto-play the method ends here and leaves autoPlayPending as it
                // is.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A negative position, such as RecyclerView's -1 for a row no longer bound, is ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The group id encodes the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The item id carries the row position, which
     * onContextItemSelected reads back. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.showRingtoneOption && this.hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationOption) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmOption) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareMenuOption) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dispatches a context menu choice, with the item id as the row position and the group id as
     * the action. Group 6 opens the info lookup. Groups 1 to 3 start the permission chain, with
     * write-settings first when needed. The adapter groups cover offline copies, playback and
     * cache reset. Unknown groups and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent;
                AudioItem audioItem;
                switch (groupId) {
                    case 1:
                        if (this.showRingtoneOption) {
                            // Write-settings access is checked first; the storage permission step
                            // follows immediately or after the settings screen returns.
                            if (this.canWriteSettings()) {
                                this.applySoundWithPermission(1, index);
                            } else {
                                this.requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;
                    case 2:
                        if (this.showNotificationOption) {
                            if (this.canWriteSettings()) {
                                this.applySoundWithPermission(2, index);
                            } else {
                                this.requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;
                    case 3:
                        if (this.showAlarmOption) {
                            if (this.canWriteSettings()) {
                                this.applySoundWithPermission(3, index);
                            } else {
                                this.requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;
                    case 4:
                        if (this.showShareMenuOption) {
                            intent = null;
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(index);
                                if (audioItem != null) {
                                    String shareText = this.buildNowPlayingText(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, StationInfo.getName(this, this.stationId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    case TrackListAdapter.GROUP_SAVE_FOR_OFFLINE:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                                // Two IdGenerator request codes are used because PendingIntent
                                // matching ignores extras. Distinct codes keep this auto-play
                                // intent and its load intent from replacing earlier ones.
                                int requestId = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String trackTitle = audioItem.title;
                                // When the download finishes, this intent plays the track. It
                                // carries the index, the playlist id, the manager's action prefix,
                                // the title and a pending load intent, so the service can reload
                                // this playlist from its saved file.
                                Intent autoPlayIntent = new Intent("id.pritafen.dianpieseshaoffline.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.TRACK_INDEX", index);
                                autoPlayIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    autoPlayIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                autoPlayIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYLIST_MANAGER_PREFIX", Radio252223_PlaylistManager.getActionPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    autoPlayIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.TITLE", trackTitle);
                                }

                                Intent loadIntent = Radio252223_PlaylistManager.createLoadIntent(this, "Radio252223_playlist.json");
                                autoPlayIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestId, autoPlayIntent, 0);
                                if (autoPlayPendingIntent != null) {
                                    // The bound service takes the download directly; without a
                                    // bind, an intent with the same uri, auto-play flag and
                                    // pending intent starts the service instead.
                                    if (this.cacheService != null) {
                                        this.cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                                    } else {
                                        intent = new Intent("id.pritafen.dianpieseshaoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY", true);
                                        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                        this.startService(intent);
                                    }
                                    getAnalyticsEvent();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case TrackListAdapter.GROUP_QUEUE_FOR_OFFLINE:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                                // A queued download carries no auto-play intent; the service is
                                // called directly or started with AUTOPLAY false.
                                if (this.cacheService != null) {
                                    this.cacheService.downloadCache(audioItem.uri);
                                } else {
                                    intent = new Intent("id.pritafen.dianpieseshaoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                        break;
                    case TrackListAdapter.GROUP_CLEAR_FROM_CACHE:
                        // Clearing needs a bound cache service; without one the choice does
                        // nothing.
                        if (this.playlist != null && this.cacheService != null) {
                            audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                this.cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case TrackListAdapter.GROUP_STREAM:
                    case TrackListAdapter.GROUP_PLAY:
                        this.playTrackAt(index);
                        getAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                        break;
                    case TrackListAdapter.GROUP_PAUSE:
                        // Pause and stop apply only to the row the service is currently on within
                        // this playlist; any other row is ignored.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setForceRestart(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                        break;
                    case TrackListAdapter.GROUP_STOP:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setForceRestart(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                        break;
                    case TrackListAdapter.GROUP_START_OVER:
                        if (this.audioService != null && this.playlist != null) {
                            // For the current row of the playing playlist, the service seeks to 0
                            // and the cached position is reset. For any other row only the cached
                            // position is reset, which needs a bound cache service. The rows
                            // redraw only when something changed.
                            boolean trackPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                            boolean dataChanged = false;
                            if (trackPlaying) {
                                this.audioService.playerType = 3;
                                this.audioService.setForceRestart(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setPosition(this.playlist.getUri(index), 0);
                                }

                                dataChanged = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getUri(index), 0);
                                dataChanged = true;
                            }

                            if (dataChanged) {
                                android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case TrackListAdapter.GROUP_DELETE:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCache(audioItem.uri);
                                } else {
                                    intent = new Intent("id.pritafen.dianpieseshaoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", audioItem.uri);
                                    this.startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else {
                // The info choice records the item and shows dialog 3, whose preparation starts
                // the lookup.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        this.trackInfoItem = selectedItem;
                        this.showDialog(3);
                    }
                }

                return true;
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Shuffle and repeat modes live in this named private file. The scroll position uses
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("id.pritafen.dianpieseshaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Priority: the activity's playlist, then the service, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Saves the first fully visible row, with 0 when no row is fully visible (-1), along with the
     * playlist's player state and current index. commit writes synchronously, so the value is
     * stored before the activity goes on.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * The time is left visible after stopping, since a tick may have hidden it. Without a time
     * view the blinker is not stopped here.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeView != null) {
            this.blinker.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same playlist means the service holds this list, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having phone support; only PHONE_TYPE_NONE rules it
     * out.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A ProgressBar as the action view replaces the refresh icon with a spinner. Before the menu
     * exists the request is only recorded, for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, new android.widget.ProgressBar(this));
            this.refreshAnimationPending = false;
        } else {
            this.refreshAnimationPending = true;
        }
    }

    /**
     * Restores the icon if the item exists and always clears any pending request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.refreshAnimationPending = false;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Refreshes title, time and buttons only when the service holds this playlist. The title is
     * rewritten only while titleView is null, which is the case after playTrackAt or onStop. While
     * playing it schedules a progressTicker run in one second.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.isPrepared()) {
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Hands the current playlist to the manager through its static holder, then asks it to write
     * the JSON file; the PLAYLIST_SAVED answer causes no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager.action.SAVE", null, this, Radio252223_PlaylistManager.class);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILENAME", "Radio252223_playlist.json");
        Radio252223_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"id.pritafen.dianpieseshaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.pritafen.dianpieseshaoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors service broadcasts onto the controls. All broadcasts are ignored unless the service
     * holds this playlist, so another screen's playback does not change these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio252223.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("id.pritafen.dianpieseshaoffline.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlayerState constant for valueOf to resolve it.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.STATE"));
                intent.getIntExtra("id.pritafen.dianpieseshaoffline.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Preparing shows the new title, shows pause at once, stops blinking and
                    // resets the time to 0:00.
                    case Preparing:
                        if (Radio252223.this.audioService != null) {
                            Radio252223.this.setTrackTitle(Radio252223.this.audioService.getNowPlayingText());
                        }
                        Radio252223.this.updatePlayPauseButtons(true);
                        Radio252223.this.stopBlinking();
                        if (Radio252223.this.seekBar != null) {
                            Radio252223.this.seekBar.setProgress(0);
                        }
                        Radio252223.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio252223.this.resetProgress();
                        Radio252223.this.updatePlayPauseButtons(false);
                        Radio252223.this.stopBlinking();
                        // On stop the title is blanked unless it already shows the no-track text.
                        if (Radio252223.this.statusText != null && !Radio252223.this.statusText.equals(Radio252223.this.getString(R.string.no_track))) {
                            Radio252223.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio252223.this.updateNowPlaying();
                        Radio252223.this.updatePlayPauseButtons(true);
                        Radio252223.this.stopBlinking();
                        break;
                    case Paused:
                        Radio252223.this.updatePlayPauseButtons(false);
                        Radio252223.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show the playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = Radio252223.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.pritafen.dianpieseshaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio252223.this.seekBar != null) {
                    int pos = intent.getIntExtra("id.pritafen.dianpieseshaoffline.extra.SEEK_POSITION", 0);
                    Radio252223.this.seekBar.setProgress(pos);
                    Radio252223.this.setTimeText(TimeFormatter.format(pos));
                    return;
                }
                Radio252223.this.setTimeText(TimeFormatter.format(intent.getIntExtra("id.pritafen.dianpieseshaoffline.extra.SEEK_POSITION", 0)));
            } else if ("id.pritafen.dianpieseshaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track placeholder. A real text that arrives while
                // stopped blanks the title instead, unless the placeholder is showing.
                if (text == null || text.length() == 0) {
                    text = Radio252223.this.getString(R.string.no_track);
                } else if (Radio252223.this.audioService != null && Radio252223.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Radio252223.this.statusText != null && !Radio252223.this.statusText.equals(Radio252223.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio252223.this.setTrackTitle(text);
            } else if (!"id.pritafen.dianpieseshaoffline.broadcast.TRACK_CHANGED".equals(action) && "id.pritafen.dianpieseshaoffline.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Radio252223.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Receives the cache status-change and deleted broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows read the entry's state when bound, so a change of it redraws them.
            RecyclerView.Adapter adapter = Radio252223.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the playlist manager's answers. A loaded or expanded playlist replaces the
     * activity's, gets repeat OFF and the current shuffle mode, and is synced to the service and
     * redrawn. A load miss triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean passToService;
            String status;
            if ("id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist. It is true when the service has no list or the old
                // list is the same one.
                passToService = Radio252223.this.audioService != null && (Radio252223.this.audioService.getPlaylist() == null || Radio252223.this.audioService.getPlaylist().isSamePlaylist(Radio252223.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new playlist inherits the old one's shuffle
                // mode.
                Playlist.ShuffleMode shuffleMode = Radio252223.this.getShuffleMode();
                Playlist newPlaylist = Radio252223_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio252223.this.playlist = newPlaylist;
                    Radio252223.this.playlist.repeatMode = repeatMode;
                    Radio252223.this.playlist.shuffleMode = shuffleMode;
                    Radio252223.this.syncPlaylistWithService(Radio252223.this.playlist);
                    Radio252223.this.refreshPlaylistView();
                    // A loaded playlist is saved again right away; an expanded one was already
                    // saved by the manager through SAVE_AFTER_EXPANDING.
                    Radio252223.this.savePlaylist();
                    if (passToService) {
                        Radio252223.this.audioService.setPlaylist(Radio252223.this.playlist);
                        Radio252223.this.audioService.playerType = 3;
                    }
                    Radio252223.this.updateNowPlaying();
                    // A service paused on the new list resumes the time blink.
                    if (Radio252223.this.audioService != null && Radio252223.this.isPlayingThisPlaylist() && Radio252223.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Radio252223.this.startBlinking();
                    }
                }
            } else if ("id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio252223.this.expandPlaylist();
            } else if ("id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                passToService = Radio252223.this.audioService != null && (Radio252223.this.audioService.getPlaylist() == null || Radio252223.this.audioService.getPlaylist().isSamePlaylist(Radio252223.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio252223.this.getShuffleMode();
                Playlist newPlaylist = Radio252223_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio252223.this.playlist = newPlaylist;
                    Radio252223.this.playlist.repeatMode = repeatMode;
                    Radio252223.this.playlist.shuffleMode = shuffleMode;
                    Radio252223.this.syncPlaylistWithService(Radio252223.this.playlist);
                    Radio252223.this.refreshPlaylistView();
                    if (passToService) {
                        Radio252223.this.audioService.setPlaylist(Radio252223.this.playlist);
                        Radio252223.this.audioService.playerType = 3;
                    }
                }
                // Stopped whether or not the manager supplied a playlist.
                Radio252223.this.stopRefreshAnimation();
            } else if (!"id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio252223.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Replaces any running sync: cancel(true) interrupts the old task, and the new one runs with a
     * reference to this activity.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it is set before execute.
         */
        Radio252223 activity;

        /**
         * Walks the playlist in order and stops early once cancelled. Returns a Boolean that is
         * true when any cache entry's state was changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean stateChanged = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // When NetworkState.isOnline() is false, no cached file counts as present, so
                // downloaded entries are reset.
                boolean online = NetworkState.isOnline();
                // Queued entries start downloading only on Wi-Fi.
                boolean autoDownload = NetworkState.isWifi();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // The service's current item counts only when it plays this playlist;
                    // otherwise the checks below also require samePlaylist and no item is treated
                    // as current.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();

                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A downloaded flag whose file is not found is cleared, so the row
                                // no longer offers the offline copy.
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = online && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getCacheFilePath(cacheItem.fileName))).exists();
                                    if (!cacheExists) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = online && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getCacheFilePath(cacheItem.fileName))).exists();

                                    if (cacheExists) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    stateChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only if the item is downloadable
                                // and not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamInfo.isLive()) {
                                        this.activity.cacheService.downloadCache(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameItem) {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        stateChanged = true;
                                    }
                                }
                            }

                            // The current row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused. A stopped service leaves its state
                            // unchanged.
                            if (samePlaylist && sameItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    stateChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run; playback marks are left
                    // untouched.
                    int playlistSize = this.activity.playlist.size();

                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = online && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getCacheFilePath(cacheItem.fileName))).exists();
                                    if (!cacheExists) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = online && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getCacheFilePath(cacheItem.fileName))).exists();
                                    if (cacheExists) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }

            return stateChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task was not cancelled,
         * something changed and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!this.isCancelled() && cacheChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = (this.activity.recyclerView).getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }
}
