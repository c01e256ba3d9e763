/*
 * Shows one radio station's track list with play, pause and stop controls, driving playback
 * through a bound AudioService and offline caching through a bound AudioCacheService. The list is
 * either built straight from resource arrays or read and expanded from a JSON file by
 * Radio252224_PlaylistManager, whose answers arrive as local broadcasts and replace the playlist
 * field. That one playlist object is shared with the list adapter and, when the service holds an
 * equivalent list, with the service too, so rows, controls and player read the same state. onStart
 * binds both services and registers four receivers, and onStop releases them again; whichever of
 * updateList or the playback connection first has both a playlist and a service consumes the
 * auto-play request from the launching intent. Row context menus and the options menu start track
 * info lookups, sharing, downloads and ringtone setting, the last gated by write-settings and
 * storage permissions.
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
 * Implements the control-button listener and both TrackListAdapter callbacks; updateList hands
 * this activity to the adapter, so row taps reach onTrackClick and row menus reach
 * onCreateTrackMenu.
 */
public class Radio252224 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the material theme
     * is active.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean initialFlag = true;

    /**
     * -1 means no station chosen yet; onCreate replaces it with StationInfo's default index, and
     * both share paths use it to name the station when no track text is available.
     */
    int stationId = -1;

    /**
     * Codes 1 to 3 double as the pending action type: applySoundPermission passes the type as the
     * runtime permission request code, so onRequestPermissionsResult maps the code straight back
     * to a RingtoneManager type.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_CODE = 50;
    /**
     * Action and track waiting on a permission answer, kept across the confirm dialog, the system
     * settings screen and the permission prompt; -1 means nothing waits, and the dialog, result
     * and prompt handlers reset both when they finish.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Ids of the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog each
     * time showDialog is called.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAITING_TRACK_INFO = 3;

    /**
     * Replaced in onStart from PodcastPreferences; STREAM only holds until then.
     */
    private PlaybackType playbackMode = PlaybackType.STREAM;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * One Toast is reused, so showToast replaces the text of the toast already on screen instead
     * of stacking a new one behind it.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Starting colors only; applyToolbarTheme overwrites accentColor with the toolbar theme's text
     * color or the swatch's text color, and secondaryColor is derived from it.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Gate the row context menu: with these values the ringtone, notification and alarm entries
     * are not added and their onContextItemSelected cases do nothing, while share stays available.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean optionsShareAllowed = true;

    /**
     * Preference keys written by saveListPosition; restoreListPosition reads LIST_INDEX back to
     * scroll the list.
     */
    private static final String PLAYLIST_CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Flipped on every blinker tick so the time text alternates between shown and hidden while
     * paused.
     */
    private boolean timeVisible = false;
    private boolean cacheBound;
    /**
     * Set while the activity hands itself over for a configuration change, cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * Current track list, null until built or loaded. On connection it may be swapped for the
     * service's own equivalent instance, and it is replaced whenever the playlist manager
     * broadcasts a loaded or expanded list.
     */
    private Playlist playlist;

    /**
     * True while the track info dialog is up; saved so a recreated screen knows it, which also
     * makes onCreate ask the manager for a fresh playlist file.
     */
    boolean showingTrackInfo;
    /**
     * True when the list comes from the manager's JSON file rather than from resources; gates the
     * save in onStop, the reload in onRestart and the refresh menu entry.
     */
    private boolean playlistExpandable;
    /**
     * Plain auto-play of track 0, set only on a fresh launch not opened with the fromNotification
     * extra; cleared once both playlist and service are present.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh entry; null before the menu exists or when needRefreshAction
     * removed it.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was asked for before the menu existed, so onCreateOptionsMenu can start
     * it later; saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh entry stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed by
     * updateList or the playback connection, whichever first has both playlist and service.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Item whose track info is being looked up; parcelled on save so an interrupted lookup is
     * remembered, and cleared as soon as a lookup ends.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so the waiting dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last content a lookup reported as bad; a live item whose uri equals it is shown without a
     * remote query. Being volatile, a write is visible to other threads reading it.
     */
    volatile String lastBadHtml;

    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * updateTrackInfoViews can redraw them after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, saved on recreation and reapplied after layout
     * by updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * The inflated dialog body, set by onCreateDialog; null until the track info dialog has been
     * created once.
     */
    private View trackInfoView;

    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks, while bindPending marks that bindService was
     * called and not yet undone; onStop checks bindPending before unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Null until cacheConnection connects; most cache actions then fall back to starting
     * AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheManager cacheManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Null means not registered: onStart registers each missing receiver and onStop unregisters
     * and clears it, so every start registers fresh ones.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * All four receivers are registered with this in-process broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    private int displayRotation = -1;

    /**
     * Views looked up lazily by setTrackTitle, resetProgress and setTimeText; onStop clears
     * trackTitleView and seekBar so the next start looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Last text put in the title view, kept even when the view is missing so it can be saved and
     * restored.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Lowercased by getEventPrefix, so "Radio" gives "radio_event".
     */
    private static final String appKey = "Radio";
    /**
     * Created on the main thread with the activity, so lookup callbacks that post here run their
     * dialog and toast work on that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Gets the AudioService from the binder, then reconciles playlists. An empty service playlist
     * is replaced by ours. An equivalent one (isSamePlaylist) is adopted, so the activity, the adapter
     * and the service share one instance. A different one is left alone. Pending auto-play runs
     * only after this, once the service holds the right list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() may give null, which the checks
            // below allow for.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Title, time and buttons are brought up to date first, using whatever list the
            // service holds at this moment.
            syncPlaybackUi();

            // A service already paused on this list gets the blinking time straight away, since
            // the pause may have happened while this screen was stopped and not listening.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // keep the service's playlist when it is the same as ours, otherwise hand ours to the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, simply takes this screen's list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setForceRestart(false);
                }
                else {
                    // Adopting the service's instance keeps its current index and player state
                    // visible to the rows; a list that is not the same playlist is left with the
                    // service untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setForceRestart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track index from the launching intent wins over the plain auto-play
                // flag. Both are cleared so the next connection does not replay.
                // Either plays only as in updateList: when the service is stopped, or paused on a
                // different playlist.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist());

                // The return keeps the plain auto-play branch from also starting track 0 on this
                // same connection.
                if (pendingAutoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    if (mayPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its old reference, and bindPending stays
            // set so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * As soon as the cache service connects, the shared cache file becomes current, this screen's
     * old cache file is merged into it, and the row states are synced.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio252224_cache.dat");
            // A sync started by updateList before this point found no cache service and changed
            // nothing, so a new one runs now that the service is present.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The manager reference is dropped with the flag; audioCacheService keeps its last
            // value.
            cacheManager = null;
        }
    };

    // toggles the time display while playback is paused
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // The view takes the flag's value before the flip, so successive ticks alternate
                // visible and invisible.
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once, then re-posts itself one second later while the service
     * is playing; once playback ends it stops re-posting, and syncPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // A position of -1 is also passed to the bar, with 0:00 shown instead of a
                        // formatted time.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The return skips the seek-bar-less path below; the next run is posted on the
                    // seek bar itself.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }

                // Without a seek bar only the time text is updated, and the next run is posted on
                // the time view.
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Returns the class names stored in the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected void setContentView() {
        // The layout supplies the controls stub, the recycler and the ad container that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252224_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Up navigation is offered only under the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    /**
     * Fixed-name preferences holding REPEAT_MODE and PLAYLIST_MODE; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("id.pritafen.dianpieseshaoffline.AudioActivity",
                MODE_PRIVATE);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister every receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // put station name in action bar
        setToolbarTitle(R.string.Radio252224_activity_title);

        // The controls stub is filled with radio_controls; NO_ID leaves the inflated root with the
        // id from that layout, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }


        // Each button is looked up once and cached; updatePlayPauseButtons reuses the same fields.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);


        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);


        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);


        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes do not alter the recycler's own size, so setHasFixedSize lets it skip
        // relayout of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (stationId == -1) stationId = StationInfo.getDefaultIndex(this);


        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // A showing dialog counts as a lookup in progress, which makes the playlist load below
            // ask for a fresh file with a zero age limit.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A parcelled pendingItem means a lookup was cut off by the recreation.
            if (pendingItem != null) gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            // The saved title is shown before any service connects.
            if (statusText != null) setTrackTitle(statusText);

            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }


        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // -1 when the extra is missing, which leaves the explicit auto-play path unused for
            // this launch.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }


        // Auto-play is wanted only on a fresh start without the fromNotification extra; a
        // recreated or notification-opened screen never starts playback by itself.
        autoPlayPending = (savedInstanceState == null && !fromNotification);


        // While the manager is still loading, no playlist is built here; the PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast supplies it later.
        if (Radio252224_PlaylistManager.isLoading(this)) {
            // A restored screen keeps the flags read from the bundle instead of recomputing them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.matchesResources(this, R.array.Radio252224_track_types,
                        R.array.Radio252224_track_files);

                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner, or marks it pending until the menu exists.
            if (Radio252224_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }
        else {
            // matchesResources decides the path: true loads the saved JSON through the manager,
            // false builds the list synchronously from the resource arrays.
            playlistExpandable = Playlist.matchesResources(this, R.array.Radio252224_track_types,
                    R.array.Radio252224_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day. It drops to 0 when the activity is restored with the
                // track info dialog showing or a track info lookup pending.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id matches the one expandPlaylist uses, so both paths produce a playlist
                // with the same id.
                expander.id = "Radio252224/radio_playlist_3";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio252224_track_files,
                        R.array.Radio252224_track_titles, R.array.Radio252224_track_descriptions,
                        R.array.Radio252224_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // In onCreate neither playlist nor service exists yet, so getShuffleMode gives
                // SEQUENTIAL here.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                // updateList attaches the adapter; with no service yet, any auto-play waits for
                // the playback connection.
                updateList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();

        // The rotation is recorded only when a display is returned; otherwise it stays -1.
        if (d != null) displayRotation = d.getRotation();

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, "Song" with
     * artist "A", no album and year "1999" gives "Song (A, 1999)". With only a year it gives "Song
     * (1999)". uri is appended after a space when isShareableUrl(). An item with an empty title
     * falls back to uri alone. The result is always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) title += ", " + album;

                        if (haveYear) title += ", " + year;

                    }
                    else {
                        if (haveAlbum) {
                            title += album;

                            if (haveYear) title += ", " + year;

                        }
                        else {
                            if (haveYear) title += year;
                        }
                    }

                    title += ")";
                }

                if (item.isShareableUrl()) {
                    if (title.length() > 0) title += " ";

                    title += item.uri;
                }

                text = title;
            }
            else {
                // no title, use the url if there is one
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Tints play, pause and stop icons and the title and time text with one accent color. -1 takes
     * the color from the toolbar theme attribute; if that attribute is missing, accentColor keeps
     * its previous value. SRC_IN keeps each icon's shape and replaces its color.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                textColor = ThemeUtil.getTextColor(ThemeUtil.getThemedContext(this, resId));
                accentColor = textColor;
            }
        }
        else {
            accentColor = textColor;
        }

        // secondaryColor starts as the accent and becomes its dimmed form when a toolbar theme
        // exists.
        secondaryColor = accentColor;
        int resId = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);

        if (resId != 0)
            secondaryColor = ThemeUtil.getDimmedColor(ThemeUtil.getThemedContext(this, resId), accentColor);

        // playback buttons
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks the manager service to read Radio252224_playlist.json with the given age limit; the
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the list from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager.action.LOAD", null, this,
                        Radio252224_PlaylistManager.class);

        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILENAME", "Radio252224_playlist.json");
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * The list travels through the manager's static setLoadedPlaylist because the intent carries
     * only the file name, so it is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager.action.SAVE", null,
                this, Radio252224_PlaylistManager.class);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILENAME", "Radio252224_playlist.json");
        Radio252224_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called from lookup callbacks that may run off the main thread, so only the fields are
     * cleared here and the dialog switch is posted to the main handler; clearing pendingItem stops
     * onSaveInstanceState from parcelling an item whose lookup has ended.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_WAITING_TRACK_INFO);
                    fillTrackInfo(item, stats);
                    // New info always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A stats object that is the StreamStats.empty() instance is treated like null. Artist, album
     * and year are blanked for this path, so their rows stay hidden. A non-empty stream title is
     * appended to the title after a blank line.
     */
    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcast;

        if (stats != null && stats != StreamStats.empty()) {
            // Two separators leave a blank line between the item title and the song title, e.g.
            // "Station", two line breaks, then the song.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + separator + separator + stats.getSongTitle() : item.title;
            // The first stats line reads online for any non-zero streamStatus; the following lines
            // format listener counts, peak, maximum and bitrate from the stats.
            shoutcast = new StringBuilder()
                    .append(getString(stats.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            stats.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            stats.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            stats.bitrate)).toString();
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

    /**
     * Pushes the trackInfo* fields into the track info dialog's views, when they exist. Each
     * section (artist, album, year, shoutcast, description) is shown with its heading and divider
     * only when its text is non-empty; otherwise all three are hidden.
     */
    void updateTrackInfoViews() {
        // Nothing to fill before onCreateDialog has inflated the body.
        if (trackInfoView == null) return;

        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (textView != null) {
            // A null or empty title shows the track_has_no_title text instead.
            String textTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle : getString(R.string.track_has_no_title);

            textView.setText(textTitle);
        }

        // artist
        View headerView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            // show views, set text
            if (headerView != null) headerView.setVisibility(View.VISIBLE);

            if (lineView != null) lineView.setVisibility(View.VISIBLE);

            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (headerView != null) headerView.setVisibility(View.GONE);

            if (lineView != null) lineView.setVisibility(View.GONE);

            if (textView != null) textView.setVisibility(View.GONE);
        }

        // album
        headerView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            // show views, set text
            if (headerView != null) headerView.setVisibility(View.VISIBLE);

            if (lineView != null) lineView.setVisibility(View.VISIBLE);

            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (headerView != null) headerView.setVisibility(View.GONE);

            if (lineView != null) lineView.setVisibility(View.GONE);

            if (textView != null) textView.setVisibility(View.GONE);
        }

        // year
        headerView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headerView != null) headerView.setVisibility(View.VISIBLE);

            if (lineView != null) lineView.setVisibility(View.VISIBLE);

            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (headerView != null) headerView.setVisibility(View.GONE);

            if (lineView != null) lineView.setVisibility(View.GONE);

            if (textView != null) textView.setVisibility(View.GONE);
        }

        // shoutcast
        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            // show views, set text
            if (headerView != null) headerView.setVisibility(View.VISIBLE);

            if (lineView != null) lineView.setVisibility(View.VISIBLE);

            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (headerView != null) headerView.setVisibility(View.GONE);

            if (lineView != null) lineView.setVisibility(View.GONE);

            if (textView != null) textView.setVisibility(View.GONE);
        }

        // description
        headerView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headerView != null) headerView.setVisibility(View.VISIBLE);

            if (lineView != null) lineView.setVisibility(View.VISIBLE);

            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // The scroll is posted so it runs after the new text is laid out; scrolling at
                // once could be limited by the old content height. Only the description branch
                // restores the scroll position.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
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
            if (headerView != null) headerView.setVisibility(View.GONE);

            if (lineView != null) lineView.setVisibility(View.GONE);

            if (textView != null) textView.setVisibility(View.GONE);
        }
    }

    /**
     * A newly shown track's info starts scrolled to the top.
     */
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;

        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) scrollView.scrollTo(0, 0);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False without a bound cache service or for a null or empty path; otherwise checks that the
     * file the service maps the path to exists. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * With lastBadHtml null any non-null body counts as new; once a body is recorded, the same
     * body gives false.
     */
    private boolean isNewBadHtml(String body) {
        return body != null && !body.equals(lastBadHtml);
    }

    private static String getEventPrefix() {
        return appKey.toLowerCase() + "_event";
    }

    /**
     * Hands newPlaylist to the service. When the service's list isEqualTo the playlist field only
     * the player state is copied; when it differs but isSamePlaylist, the current index is carried
     * over too; a different list makes it return untouched. Both receivers set the field to
     * newPlaylist first, so the two are one object there.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.refresh();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    // The service's own index is used only if it still points at the item being
                    // played. Otherwise the item is looked up in newPlaylist, first as an item and
                    // then by uri. The index is applied only if newPlaylist accepts it as valid.
                    int playlistIndex = servicePlaylist.getCurrentIndex();

                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            playlistIndex = newPlaylist.indexOfItem(item);

                            // fall back to looking up the url
                            if (playlistIndex == -1) playlistIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        else {
                            playlistIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playlistIndex)) newPlaylist.setCurrentIndex(playlistIndex);
                }

                // The new instance reports the same player state as the service's old list, so
                // rows and buttons do not flicker back to stopped.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass only ringtone, notification or alarm.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
        }

        if (resId != 0) return getString(resId);

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }


    /**
     * Order of preference: the playlist's own mode, then the service's, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    /**
     * Points the recycler at the current playlist, building the adapter on first use, then
     * restores the scroll position and starts a cache sync. With both playlist and service present
     * it consumes the auto-play requests; if either is missing the flags stay set for
     * onServiceConnected.
     */
    private void updateList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252224));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on another list, so a session
                // of this list that is playing or paused is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
                    playTrackAt(pendingAutoPlayTrack);

                pendingAutoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
                    playTrackAt(0);
            }
            else {
                // Nothing pending, so there is nothing to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Managed dialogs: each id is built once here and reused by later showDialog calls until
     * removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Keeping the inflated body lets updateTrackInfoViews and onSaveInstanceState
                // reach its views.
                trackInfoView
                        = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the showing state, so a later save does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;

            case DIALOG_WAITING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the lookup and forgets its item; removeDialog
                        // drops the managed dialog so it is not restored with the activity.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;
                            removeDialog(DIALOG_WAITING_TRACK_INFO);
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
     * Runs on each showDialog call. For the info dialog it refreshes the views; for the waiting
     * dialog it starts a lookup for pendingItem, and each listener and error path below removes
     * the waiting dialog through the main handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) updateTrackInfoViews();
                break;

            case DIALOG_WAITING_TRACK_INFO:
                // Local copy so the callbacks keep this item after pendingItem is cleared.
                final AudioItem pending = pendingItem;

                // An asset opens from the playlist's folder, so while a restored screen's playlist
                // still loads, its lookup ends below.
                if (pending != null && (playlist != null || !pending.isAsset())) {
                    // Live streams get a remote stats query; other items have their media file's
                    // own tags read.
                    if (pending.streamInfo.isLive()) {
                        // A live item whose uri equals the last recorded bad content skips the
                        // remote query and is shown with empty stream stats. A null uri never
                        // counts as new.
                        if (isNewBadHtml(pending.uri)) {
                            // Reassigned so the item is still parcelled if the screen is recreated
                            // mid-lookup.
                            pendingItem = pending;

                            RemoteInfoTask task
                                    = new RemoteInfoTask(new RemoteInfoTask.OnTaskResultListener() {

                                @Override
                                public void onTaskResult(RemoteInfoTask task, StreamStats remoteInfo) {
                                    // showTrackInfo clears the task and item and posts the switch
                                    // from the waiting dialog to the info dialog.
                                    showTrackInfo(pending, remoteInfo);
                                }
                            });

                            trackInfoTask = task;
                            task.execute(pending.uri);

                        }
                        else {
                            // The empty stats instance makes fillTrackInfo skip the stats block
                            // and show the title alone.
                            showTrackInfo(pending, StreamStats.empty());
                        }
                    }
                    else {
                        pendingItem = pending;

                        // These callbacks may arrive off the main thread; each clears the task and
                        // item first and then posts its UI work to the main handler.
                        ReaderListener readerListener = new ReaderListener() {

                            @Override
                            public void onMediaFormatException(TrackInfoTask task, String message) {
                                trackInfoTask = null;
                                pendingItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_WAITING_TRACK_INFO);

                                            Toast.makeText(Radio252224.this, R.string.error_format_not_supported,
                                                    Toast.LENGTH_LONG).show();
                                        }

                                    });
                                }
                            }

                            @Override
                            public void onCloseException(TrackInfoTask task, final String message) {
                                trackInfoTask = null;
                                pendingItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_WAITING_TRACK_INFO);

                                            Toast.makeText(Radio252224.this, message, Toast.LENGTH_LONG).show();
                                        }

                                    });
                                }
                            }

                            @Override
                            public void onBadContent(TrackInfoTask task, final String message) {
                                pendingItem = null;
                                trackInfoTask = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_WAITING_TRACK_INFO);

                                            showTrackInfo(pending, StreamStats.empty());

                                            // Recording the message here makes later live lookups
                                            // with the same uri take the no-query path above.
                                            if (isNewBadHtml(message)) lastBadHtml = message;
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfo(TrackInfoTask task, final String title, final String album,
                                                    final String artist, final String year, final String description) {
                                pendingItem = null;
                                trackInfoTask = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_WAITING_TRACK_INFO);
                                            showingTrackInfo = true;
                                            trackInfoTitle = title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;
                                            showDialog(DIALOG_TRACK_INFO);

                                            // The toast with the item's title appears once the
                                            // info dialog is up.
                                            showToast(pending.title);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened as file descriptors from the app's bundled assets;
                        // other items pass their uri to StreamInfoTask.
                        if (pending.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(readerListener);
                            trackInfoTask = task;

                            try {
                                String assetPath = pending.uri;
                                String folder = playlist.folder;

                                // The playlist folder prefixes the asset path only when it is
                                // non-empty. For example, folder "f" and uri "x" give "f/x".
                                if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;

                                task.execute(getAssets().openFd(assetPath));
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened ends the lookup with an error
                                // toast instead of the dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_WAITING_TRACK_INFO);

                                            Toast.makeText(Radio252224.this, R.string.unable_to_open_asset_file,
                                                    Toast.LENGTH_LONG).show();
                                        }

                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(readerListener);
                            trackInfoTask = task;
                            task.execute(pending.uri);
                        }
                    }
                }
                else {
                    // A missing pendingItem means the track could not be found; the waiting dialog
                    // is removed and a toast shown.
                    // An asset whose playlist is still loading takes this branch too.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(DIALOG_WAITING_TRACK_INFO);

                                Toast.makeText(Radio252224.this, R.string.error_track_not_found, Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a preference changed elsewhere applies when the screen returns.
        playbackMode = PodcastPreferences.getPlaybackType(this);

        if (!serviceBound && !bindPending) {
            // Set before binding so a second start before onStop does not bind again.
            bindPending = true;

            // bind and start the service with one intent
            Intent intent = new Intent("id.pritafen.dianpieseshaoffline.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 is the same value this screen writes to playerType everywhere it hands
            // the service a list.
            intent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound without a start action; cacheBound is set only once it
        // connects.
        if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.dianpieseshaoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("id.pritafen.dianpieseshaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.pritafen.dianpieseshaoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.pritafen.dianpieseshaoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.pritafen.dianpieseshaoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);

        }


        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("id.pritafen.dianpieseshaoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("id.pritafen.dianpieseshaoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);

        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                    "id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);

        }

        // Uses any service reference kept from an earlier connection, so a returning screen shows
        // state before the new connection arrives.
        syncPlaybackUi();
    }


    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written back unless the manager reports itself busy.
        if (playlistExpandable && !Radio252224_PlaylistManager.isBusy(this)) savePlaylist();

        // The running sync is cancelled, since it reads this activity's fields from a worker
        // thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // bindPending is reset together with serviceBound so the next onStart binds again.
        // A bind still pending, or left by a disconnected service, is released too.
        if (bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Receivers go with the screen; onStart registers new ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinking stops with the screen; the connection starts it again on the next start
        // when the service is still paused on this playlist.
        stopBlinking();

        // syncPlaybackUi writes the title only while trackTitleView is null, so clearing it makes
        // the next start show the service's current text.
        trackTitleView = null;
        seekBar = null;
        // A spinner is not kept across a stop, and its pending flag is cleared too.
        stopRefreshSpinner();
    }


    /**
     * The lookup is cancelled and the service reference dropped; unbinding is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so restoreListPosition can scroll back after a
        // reload.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Only expandable lists react: a manager status of EXPANDED starts another expansion, SAVED
     * reloads the file with a one-day age limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio252224_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being handed over for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an unfinished lookup leaves pendingItem set.
        if (pendingItem != null) outState.putParcelable(GETTING_TRACK_INFO, pendingItem);

        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog; when it is not showing, the key is left
        // out and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, with the playlist's
     * player state name and current index; commit writes synchronously before returning.
     */
    private void saveListPosition() {
        // save index of first visible list item - top position
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's list isSamePlaylist as this one; false with no service or no
     * playlist. It gates the control state, the blinking and every AudioService broadcast.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Scrolls to the saved row, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);

        if (pref != null) {
            int index = pref.getInt(LIST_INDEX, 0);

            if (layoutManager != null) layoutManager.scrollToPosition(index);

        }
    }

    /**
     * Pause shows only while playing this playlist, otherwise play shows, so exactly one of the
     * two is visible when both buttons exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;

        if (isPlaying && isPlayingThisPlaylist()) showPause = true;


        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);


        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);

    }

    /**
     * The time is forced visible so stopping never leaves it hidden mid-blink; nothing happens
     * before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) blinker.start();
    }

    /**
     * Seek bar to 0 and time to 0:00, looking the bar up if it was cleared.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a missing
     * manager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) return true;

        return false;
    }

    /**
     * Below API level M writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * External storage counts as present only in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null) timeCurrentView.setText(text);
    }


    /**
     * Moves the playlist to trackIndex, hands the list to the service and starts its play action
     * with that index. The item is read through the adapter, so nothing plays without an adapter
     * or for an index it has no item for; an unbound service is bound with the same intent and the
     * UI sync waits for the connection.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setForceRestart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("id.pritafen.dianpieseshaoffline.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // forget the title view so the next sync shows the new track's title
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackUi();
        }
    }

    /**
     * Does nothing unless the service plays this playlist. A prepared service gives the time and
     * starts the one-second updater while playing; an unprepared one shows 0:00. The buttons
     * follow isPlaying in both cases.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isPrepared()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getCurrentPosition();

                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) return;

        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
     * the item id carries the row position, both read back by onContextItemSelected; an invalid
     * position adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();

        // Play hands the playlist to the service and starts at the playlist's current index, or at
        // 0 without a playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("id.pritafen.dianpieseshaoffline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.prev) {
            // When the service plays this list it moves itself; otherwise only the local current
            // index moves and the rows are redrawn, with nothing played.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }

            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode counts
            // as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id picks the action and the item id is the row position; an item id of -1 goes to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // The waiting dialog's prepare step starts the lookup for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_WAITING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Write-settings access is checked first and applySoundPermission then checks
                    // storage, so both grants are needed before setRingtone runs.
                    if (canWriteSettings()) applySoundPermission(PERMISSION_SET_RINGTONE, itemId);
                    else requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, itemId);
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) applySoundPermission(PERMISSION_SET_NOTIFICATION_SOUND, itemId);
                    else requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, itemId);
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) applySoundPermission(PERMISSION_SET_ALARM_SOUND, itemId);
                    else requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, itemId);
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String shareText = formatNowPlaying(audioItem);

                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                        StationInfo.getName(this, stationId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) startActivity(intent);
                }
                break;

            // Downloads the track, then plays it through a PendingIntent. It also passes a
            // PendingIntent for reloading the playlist. Each uses its own IdGenerator.next()
            // value so the two are not matched as the same PendingIntent. A bound cache service is
            // called directly; otherwise a DOWNLOAD intent is started.
            case TrackListAdapter.GROUP_SAVE_FOR_OFFLINE:
                // download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("id.pritafen.dianpieseshaoffline.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYER_TYPE", 3);

                        if (playlist != null)
                            playIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252224_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.TITLE", title);

                        Intent loadIntent = Radio252224_PlaylistManager.createLoadIntent(this, "Radio252224_playlist.json");
                        playIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "id.pritafen.dianpieseshaoffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            case TrackListAdapter.GROUP_QUEUE_FOR_OFFLINE:
                // queue the track for download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // Queues only: the download starts with autoplay off, directly through a bound
                    // cache service or through a DOWNLOAD intent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "id.pritafen.dianpieseshaoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.downloadCache(audioItem.uri);
                        }
                    }
                }
                break;

            case TrackListAdapter.GROUP_CLEAR_FROM_CACHE:
                // Needs a bound cache service; without one nothing is cancelled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case TrackListAdapter.GROUP_STREAM:
            case TrackListAdapter.GROUP_PLAY:
                playTrackAt(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case TrackListAdapter.GROUP_PAUSE:
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setForceRestart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case TrackListAdapter.GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setForceRestart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case TrackListAdapter.GROUP_START_OVER:
                // rewind the track to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // The current track of the playing list is also sought to 0 in the player; any
                    // other row only has its stored cache position reset, which needs the cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setForceRestart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);

                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case TrackListAdapter.GROUP_DELETE:
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        // Without a bound cache service the delete is sent as a DELETE intent to
                        // AudioCacheService.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "id.pritafen.dianpieseshaoffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (optionsShareAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed starts now that the refresh item is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressStartPending) startRefreshSpinner();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE;
     * a toast appears only when a message is given, which the options menu paths leave null.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);

        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Both the activity's and the service's playlist objects get the mode, covering the case where
     * they are different instances; the enum name is stored under PLAYLIST_MODE.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled reach the base class through the return below.
        boolean itemHandled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The position is saved before the list is rebuilt, so it can be restored
                // afterwards.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    itemHandled = false;
                }
                break;

            // Prefers the service's now-playing text, unless it is the no_track text, and appends
            // uri when the item isShareableUrl(). Otherwise it uses the current playlist item. The last
            // fallback is the station name.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (shareText.length() > 0) shareText += " ";

                        shareText += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        shareText = formatNowPlaying(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationInfo.getName(this, stationId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            // The shuffle entries apply the mode yet report unhandled, so the base class also sees
            // them.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                itemHandled = false;
                break;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }


    /**
     * Rebuilds the list from resource arrays in the manager service: an expander with the same id
     * and settings as onCreate is handed over through setLoadedPlaylist, the intent names the four
     * arrays and asks for a save afterwards, and the spinner runs until the EXPANDED broadcast or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252224_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio252224/radio_playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio252224_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252224_track_files);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252224_track_titles);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252224_track_descriptions);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252224_track_types);
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILENAME", "Radio252224_playlist.json");
        intent.putExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * A previous sync is cancelled first so its results do not land after the new one; activity is
     * set before execute because doInBackground reads it.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // syncs the cache states of the playlist's items with the player; runs on a worker thread
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; doInBackground and onPostExecute reach the
         * activity's fields through it.
         */
        Radio252224 activity;


        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Online state and Wi-Fi are read once per run; only Wi-Fi allows queued downloads
                // to be restarted.
                boolean online = NetworkState.isOnline();
                boolean okToAutoDownload = NetworkState.isWifi();

                if (activity.audioService != null) {
                    boolean sameAsPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // An empty item stands in for the current one when the service plays another
                    // list.
                    AudioItem currentItem = (sameAsPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean activeItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A downloaded item loses that flag when offline or when its cached
                            // file is gone.
                            if (cacheItem.downloaded) {
                                if (!(online && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (online && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setDownloaded(url, true);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items are re-queued only when auto-download is allowed and
                            // the item is downloadable and not live.
                            if (okToAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.streamInfo.isLive())
                                    activity.audioCacheService.downloadCache(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!sameAsPlaylist || !activeItem)) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }


                        // The active item takes the player's live state; a player neither playing
                        // nor paused leaves the entry unchanged.
                        if (sameAsPlaylist && activeItem) {
                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            activity.audioCacheService.setState(url, state);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a bound player only the kept-offline and downloaded checks apply; no
                    // play states are touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;

                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.downloaded) {
                                if (online && activity.isCachedFileAvailable(cacheItem.fileName)) continue;

                                activity.audioCacheService.setDownloaded(url, false);
                            }
                            else {
                                // only downloaded items need checking
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                                if (online && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setDownloaded(url, true);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }


        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only when the run changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }


        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Without the menu item the spinner becomes pending, and onCreateOptionsMenu starts it once
     * the item exists.
     */
    private void startRefreshSpinner() {
        boolean pending;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            pending = false;
        }
        else {
            pending = true;
        }

        progressStartPending = pending;
    }

    void stopRefreshSpinner() {
        // Removing the action view brings back the plain refresh icon.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

        progressStartPending = false;
    }

    /**
     * Loads the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, so the controls keep their background and only the tint
        // changes.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid item, not live, and for the phone
     * ringtone a telephony device; each failure ends with a toast. SetRingtoneService gets the
     * item, the playlist folder and the type, and answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(trackIndex)) ?
                    playlist.getItem(trackIndex) : null;

            if (item != null) {

                if (item.streamInfo.isLive()) {
                    String message = getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }


                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("id.pritafen.dianpieseshaoffline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("id.pritafen.dianpieseshaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("id.pritafen.dianpieseshaoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending action before asking; OK opens the system write-settings screen for this
     * package with WRITE_SETTINGS_CODE, so onActivityResult can resume it, and any other answer
     * clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;

                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:id.pritafen.dianpieseshaoffline"));
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;

                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }


    /**
     * With storage permission granted the sound is set at once and the pending action cleared.
     * Otherwise a rationale dialog or a direct prompt asks for it, with the type as request code:
     * an alarm request, type 3, returns as code 3, which onRequestPermissionsResult maps to
     * TYPE_ALARM.
     */
    private void applySoundPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // explain to the user why the permission is needed
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showRationale) {
                String explanation
                        = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the type here, since this
                                // dialog clears it only on negative, cancel or other answers.
                                ActivityCompat.requestPermissions(Radio252224.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;

                                break;
                        }

                    }
                };

                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(explanation, listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // WRITE_EXTERNAL_STORAGE permission already granted, so save
            switch (type) {
                case PERMISSION_SET_RINGTONE:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION_SOUND:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM_SOUND:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }


    /**
     * Back from the settings screen, a granted write permission resumes the stored action through
     * applySoundPermission, which now checks storage; a refusal clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_CODE:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                        applySoundPermission(pendingPermissionType, pendingPermissionTrack);
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The track comes from the stored pending value, since the prompt result carries only the
     * code; both values are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; registered in onStart and
	 * unregistered in onStop.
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
	 * Handles the manager's answers. A loaded list replaces the field, takes repeat OFF and the
	 * current shuffle mode, is synced into the service, shown and saved again; an expanded list
	 * does the same without saving and stops the spinner. NOT_LOADED starts an expansion from
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the old playlist; it is also true when the service holds no list.
				boolean same = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old playlist is still set, so the new list keeps the shuffle mode
				// in use.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio252224_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// update UI with new list contents
					updateList();
					savePlaylist();

					// A service that was on the old list, or on none, switches to the new
					// instance.
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					// As on connection, a service paused on this list starts the blinking time.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}

			if ("id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}

			if ("id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean same = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio252224_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// update ui with new list contents
					updateList();

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
				return;
			}

			if (!"id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("id.pritafen.dianpieseshaoffline.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws for a name that is not a PlaylistStatus constant, so the
					// STATUS extra must carry one.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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
			// The rows read the entry's state when bound, so a change of it redraws them.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Reacts to player broadcasts only while the service plays this playlist, so another screen's
	 * playback never touches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;


			if ("id.pritafen.dianpieseshaoffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.STATE");
				intent.getIntExtra("id.pritafen.dianpieseshaoffline.extra.PLAYER_TYPE", 0);

				// The STATE extra must name an AudioService.PlayerState constant, as valueOf
				// throws otherwise.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					case Preparing:
						// Preparing shows the new title and the pause button and resets bar and
						// time before playback begins.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) seekBar.setProgress(0);

						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// A stopped player clears the title unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// syncPlaybackUi restarts the one-second updater for the playing track.
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Row states are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("id.pritafen.dianpieseshaoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra gives 0.
					int seekPosition = intent.getIntExtra("id.pritafen.dianpieseshaoffline.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("id.pritafen.dianpieseshaoffline.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("id.pritafen.dianpieseshaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.NOW_PLAYING_TEXT");
				// Empty text means idle and shows no_track; non-empty text while the player is
				// stopped replaces any other current title with an empty one.
				boolean idle = (text == null || text.length() == 0);

				if (idle) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null &&
							audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
							!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if (!"id.pritafen.dianpieseshaoffline.broadcast.TRACK_CHANGED".equals(action)) {
				if ("id.pritafen.dianpieseshaoffline.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.ERROR_MESSAGE");

					if (message != null) {
						setTrackTitle(message);
					}
				}
			}

		}

	}

}
