/*
 * Shows a fixed list of radio tracks, taken from string-array resources, and drives playback
 * through a bound AudioService. When the tracks need no expansion, onCreate builds the Playlist at
 * once. Otherwise it asks the Radio46022_PlaylistManager service to load or expand the list, and
 * PlaylistManagerReceiver later adopts that list, syncs it with the service's playlist and binds
 * it to the list adapter. onStart binds the player service and registers three broadcast
 * receivers, and onStop undoes each of these, so the two must stay paired. AudioServiceReceiver, a
 * one-second progress runnable and a blink timer keep the title, time, seek bar and play/pause
 * buttons current, but only while the service is playing this activity's playlist. Track info is
 * fetched asynchronously behind a progress dialog and then shown in a second dialog, whose fields
 * survive recreation through the saved-instance bundle.
 */
package com.mivorio.dev245803.app307233;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mivorio.dev245803.app307233.AudioService.PlayerState;
import com.mivorio.dev245803.app307233.CacheItem.CacheState;
import com.mivorio.dev245803.app307233.Playlist.AdvanceMode;
import com.mivorio.dev245803.app307233.Playlist.RepeatMode;
import com.mivorio.dev245803.app307233.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * A list activity that is also the click listener for the player controls; onClick dispatches on
 * the clicked view's id, and onCreate registers it on the play, pause and stop buttons.
 */
public class Radio46022 extends SherlockListActivity
      implements View.OnClickListener {
      /**
       * Bundle key for the ListView's own saved state; onRestoreInstanceState reads it back into
       * listState, which onResume applies once.
       */
      private static final String LISTSTATE_KEY = "listState";
      /**
       * File name given to Playlist.Builder, separate from the manager's Radio46022_playlist.json.
       */
      private static final String PLAYLIST_PATH = "Radio46022/radio_playlist_307233_245803_46022";
      /**
       * Key in the getPreferences file written by savePlaybackState; despite its name it holds the
       * name of the playlist's repeat mode.
       */
      private static final String PLAYER_STATE = "playerState";
      /**
       * Stores the playlist's current index next to the list scroll position each time
       * savePlaybackState runs.
       */
      private static final String CURRENT_TRACK_INDEX = "currentTrack";
      /**
       * Name of the shared-preferences file used by setRepeatMode and setShuffleMode; it is
       * separate from the per-activity file returned by getPreferences.
       */
      private static final String CLASS_KEY = "com.mivorio.dev245803.app307233.AudioActivity";
      /**
       * Inside the CLASS_KEY file, these two keys hold RepeatMode.name() and ShuffleMode.name() as
       * strings.
       */
      private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
      private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
      /**
       * Bundle key for pendingTrack; it is written only while a fetch is pending, so after
       * recreation the field reads back null otherwise.
       */
      private static final String GET_TRACK_INFO_KEY = "GettingTrackInfo";
      private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
      private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
      private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
      private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
      private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
      private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
      private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
      private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
      /**
       * Bundle key for refreshPending, so a spinner requested before the menu existed is still
       * shown after recreation.
       */
      private static final String START_REFRESH_IN_DRAW_KEY = "StartProgressWhenActionReady";
      private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
      private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
      private static final String STATUS_TEXT_KEY = "StatusText";
      /**
       * Ids handed to showDialog and matched in onCreateDialog and onPrepareDialog; id 0 is taken
       * by the about dialog, so these must stay distinct from it and from each other.
       */
      private static final int TRACK_INFO_DIALOG = 2;
      private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
      /**
       * Holds -1 until onCreate resolves the theme id through UiHelper; the resolved id is then
       * reused for the action bar and the app name.
       */
      int sherlockTheme = -1;
      /**
       * Static, so every instance of this activity shares one theme helper.
       */
      private static UiHelper.ListThemeHelper listStyleProvider = new UiHelper.ListThemeHelper();
      private static boolean defaultFlag = true;
      /**
       * Re-read from preferences on every onStart.
       */
      private PlayerType playerType = PlayerType.STREAM;
      /**
       * A single Toast that showToast reuses, so a new message replaces the text on screen instead
       * of queueing another toast.
       */
      private Toast statusToast = null; 
      /**
       * serviceBound turns true when playerConnection connects; serviceBinding is true from the
       * bindService call onward. onStop unbinds when either is set, so a bind that has not
       * connected yet is released too.
       */
      private boolean serviceBound = false;
      private boolean serviceBinding = false;
      /**
       * Gates for the context-menu entries. With these starting values, only the share entry is
       * added next to track info, and the share action-provider branch of the options menu is
       * skipped.
       */
      private boolean ringtoneAllowed = false;
      private boolean notificationAllowed = false;
      private boolean alarmAllowed = false;
      private boolean shareAllowed = true;
      private boolean shareProviderEnabled = false;
      /**
       * True when Playlist.isExpandable says the track resources need the playlist manager;
       * loading, saving and the refresh action then go through that service. It is saved in the
       * bundle because onCreate does not recompute it when the manager is busy and a bundle
       * exists.
       */
      private boolean playlistExpandable;
      /**
       * Set when the first track should start playing once the
       * playlist is available.
       */
      private boolean pendingAutoPlay;
      /**
       * Set while a configuration change is in progress.
       */
      private boolean retainingConfig;
      /**
       * List scroll state waiting to be applied; onResume applies it once and sets it back to
       * null.
       */
      private Parcelable listState;
      /**
       * The refresh action item. It is null until onCreateOptionsMenu runs, and stays null when
       * needRefreshAction is false, in which case showRefreshProgress can only record a pending
       * request.
       */
      private MenuItem refreshMenuItem;
      private boolean refreshPending;
      /**
       * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
       * playlists and saved in the bundle.
       */
      private boolean needRefreshAction;
      /**
       * Track for which track info is being retrieved.
       */
      AudioItem pendingTrack;
      /** True if a dialog is being shown that displays track info. */
      boolean showingTrackInfo;
      /** View for the track info dialog. */
      private View trackInfoView;
      /** Holds the title to display in track info dialog. */
      String trackInfoTitle;
      /** Holds the artist to display in the track info dialog. */
      String trackInfoArtist;
      /** Holds the album to display in the track info dialog. */
      String trackInfoAlbum;
      /** Holds the year to display in the track info dialog. */
      String trackInfoYear;
      /** Holds the shoutcast info to display in the track info dialog. */
      String trackInfoShoutcast;
      /** Holds the description to display in the track info dialog. */
      String trackInfoDescription;
      /** Scroll position to use in track info dialog. */
      int trackInfoScrollY;
      /**
       * Task used to retrieve track info from a file or remote source.
       */
      TrackInfoTask trackInfoTask;
      
      /** Service to prefetch media files. */
      private AudioCacheService cacheService;
      /**
       * Set and cleared by cacheConnection's callbacks.
       */
      private boolean cacheBound;
      
      /**
       * Single playlist. Provides tracks to media services.
       * The current position is used to keep the list
       * and player in synch.
       */
      private Playlist playlist;
      /**
       * Added to a list position to get a playlist index, in onListItemClick and in both
       * context-menu handlers.
       */
      private int playlistOffset;
      
      /**
       * Dropped when the cache service disconnects.
       */
      private AudioCacheStore cacheStore;
      
      /**
       * The views are found lazily by the helpers that use them and cached here; onStop nulls
       * titleView and seekBar so they are looked up again.
       */
      private TextView titleView;
      private TextView currentTimeView;
      private SeekBar seekBar;
      private ImageButton playButton;
      private ImageButton pauseButton;
      private ImageButton stopButton;
      private ImageView backgroundImage;
      
      /** Service that plays media. */
      private AudioService audioService;
      
      /**
       * Receives broadcasts from the audio service to refresh the various
       * aspects of the user interface.
       */
      private AudioServiceReceiver audioServiceReceiver;
      
      /**
       * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
       * unregistered in onStop.
       */
      private SetRingtoneReceiver setRingtoneReceiver;
      
      /**
       * Receives broadcasts from the playlist manager.
       */
      private PlaylistManagerReceiver playlistManagerReceiver;
      
      /**
       * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
       * the bundle and compared with the no_track string by the service receiver.
       */
      private String statusText;
      
      /**
       * Flipped on every blinker tick, so each tick applies the opposite visibility of the one
       * before.
       */
      private boolean blinkVisible = false;
      /**
       * Created while the activity is constructed on the main thread, so runnables posted here run
       * on the UI thread, where dialog and toast calls are allowed.
       */
      private final Handler handler = new Handler();
      
      /**
       * Display rotation taken in onCreate; it stays -1 when no display is returned.
       */
      private int rotation = -1;
      
      /**
       * Task used to sync cache service state data with UI state.
       */
      private CacheSyncTask cacheSyncTask;

      /**
       * Inflates the list and the player controls, restores the track-info and refresh state from
       * the bundle, and then gets a playlist. If the manager is idle, an expandable list is
       * requested with loadPlaylist and a plain list is built from resources and bound at once; if
       * the manager is busy, the adapter is bound later when the manager broadcasts.
       */
      @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          
          setContentView(R.layout.audio_list);

          // The stub exists only until it is inflated; on inflation it is replaced by the
          // radio_controls layout, and findViewById then returns null for it.
          ViewStub playerView = (ViewStub)findViewById(R.id.music_controls);
          if (playerView != null) {
              playerView.setLayoutResource(R.layout.radio_controls);
              playerView.setInflatedId(View.NO_ID);   // Set to "no id" so it isn't
                                              // confused with original view.
              View v = playerView.inflate();
              if (v == null) {
                  playerView.setVisibility(View.GONE);
              }
              else {
                  // Apply custom color.
                  TextView title = v.findViewById(R.id.track_title);
                  if (title != null) {
                      try {
                          // ColorParser throws IllegalArgumentException on a string it cannot
                          // parse; the catch leaves the layout's own text color.
                          title.setTextColor(ColorParser.parseColor("#bebebe"));
                      }
                      catch (IllegalArgumentException e) {
                          // If invalid color, ignore
                      }
                  }
              }
          }
          // Every control lookup is null-checked, so a controls layout that lacks one of these
          // buttons still works and only that button's listener is skipped.
          if (playButton == null) {
              playButton = (ImageButton)findViewById(R.id.play);
          }
          if (playButton != null) {
              playButton.setOnClickListener(this);
          }
          if (pauseButton == null) {
              pauseButton = (ImageButton)findViewById(R.id.pause);
          }
          if (pauseButton != null) {
              pauseButton.setOnClickListener(this);
          }
          if (stopButton == null) {
              stopButton = (ImageButton)findViewById(R.id.stop);
          }
          if (stopButton != null) {
              stopButton.setOnClickListener(this);
          }
          
          // Resolved once per instance; a recreated activity starts at -1 and resolves the theme
          // again.
          if (sherlockTheme == -1) {
              sherlockTheme = UiHelper.getThemeId(this);
          }
          
          ActionBar actionBar = getSupportActionBar();
          if (actionBar != null) {
              UiHelper.setupActionBar(actionBar, 
                      false,
                      listStyleProvider.getDisplayOptions(this, "list"));
              UiHelper.applyTheme(this, actionBar, sherlockTheme);
          }
          
          ListView listView = getListView();
          // Makes a long press on a row call onCreateContextMenu with an AdapterContextMenuInfo
          // for that row.
          registerForContextMenu(listView);
          
          backgroundImage = (ImageView)findViewById(R.id.background_image);
          if (backgroundImage != null) {
            // Loads the drawable into the background view through ImageLoader; onDestroy clears
            // both drawables on this view again.
            ImageLoader.loadImage(backgroundImage, getResources(),
                             R.drawable.radio46022_background_image);
          }
          
          View frosting = findViewById(R.id.background_frosting);
          if (frosting != null) {
              // setBackgroundColor takes a packed ARGB int, so the alpha byte makes the frosting
              // partly see-through over the background image.
              frosting.setBackgroundColor(0x7F333333);
          }
          
          // These fields are restored before the framework rebuilds any managed dialogs, whose
          // onPrepareDialog reads them to refill the info dialog or restart a pending fetch.
          if (savedInstanceState != null) {
              showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
              pendingTrack = savedInstanceState.getParcelable(GET_TRACK_INFO_KEY);
              trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
              trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
              trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
              trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
              trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
              trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
              trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
              statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
              // A non-null status is pushed to the title view at once, which also caches
              // titleView.
              if (statusText != null) {
                  setTrackTitle(statusText);
              }
              // refreshPending and needRefreshAction must be in place before onCreateOptionsMenu
              // runs, since that method decides from them whether to keep the refresh item and
              // show its spinner.
              refreshPending = savedInstanceState.getBoolean(START_REFRESH_IN_DRAW_KEY);
              needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
              playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
          }

          // Stays 0 when track info is shown or pending; otherwise the expandable branch below
          // raises it to one day.
          long maxAge = 0L;

          // Reset on every create; bindListAdapter and onServiceConnected start track 0 only while
          // this is true.
          pendingAutoPlay = false;
          
          // Manager idle: decide now how to obtain the playlist. Manager busy: wait for its
          // broadcast in the else branch.
          if (!Radio46022_PlaylistManager.isLoadingOrExpanding(this)) {
              playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio46022_track_types,
                R.array.Radio46022_track_files
              );
              if (playlistExpandable) {
                  needRefreshAction = true;
                  
                  // Use a maximum age of one day unless track info is
                  // being shown or retrieved.
                  if (!showingTrackInfo && pendingTrack == null) {
                      // DateUtils.DAY_IN_MILLIS is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                      maxAge = DateUtils.DAY_IN_MILLIS;
                  }
                  // The manager's reply reaches PlaylistManagerReceiver, which adopts the playlist
                  // and binds the adapter; until then no adapter is set.
                  loadPlaylist(maxAge);
              }
              else {
                  // Built at once from four parallel arrays, with repeat off. In a fresh instance
                  // both playlist and audioService are still null here, so getShuffleMode yields
                  // SEQUENTIAL.
                  playlist = new Playlist.Builder(this)
                      .setFilebase(PLAYLIST_PATH)
                      .setTracks(
                          this,
                          R.array.Radio46022_track_files,
                          R.array.Radio46022_track_titles,
                          R.array.Radio46022_track_descriptions,
                          R.array.Radio46022_track_types
                      )
                      .setAdvanceMode(AdvanceMode.AUTOMATIC)
                      .setShuffleMode(getShuffleMode())
                      .setRepeatMode(RepeatMode.OFF)
                      .setOwnerName(getClass().getName())
                      .build();
                  // The playlist is ready now, so the adapter can be bound without waiting for a
                  // broadcast.
                  bindListAdapter(listView);
              }
          }
          else {
              // Only a fresh start recomputes expandability; on recreation the values restored
              // from the bundle are kept.
              if (savedInstanceState == null) {
                  playlistExpandable = Playlist.isExpandable(
                      this,
                      R.array.Radio46022_track_types,
                      R.array.Radio46022_track_files
                  );
                  needRefreshAction = playlistExpandable;
              }
              // No menu exists yet during onCreate, so this only sets refreshPending;
              // onCreateOptionsMenu shows the spinner later.
              if (Radio46022_PlaylistManager.isExpanding(this)) {
                  showRefreshProgress();    
              }
          }
          
          // Make sure user can adjust the playing level.
          setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    
          // Called at the end of onCreate, after the playlist setup.
          ActivityTracker.onCreate(this);
          SessionTracker.start(this);
          Display display = ((WindowManager)getSystemService(
              Context.WINDOW_SERVICE)).getDefaultDisplay();
          if (display != null) {
              // getRotation returns one of the Surface.ROTATION_* constants.
              rotation = display.getRotation();
          }
      }
      
      /**
       * Binds AudioService once per start, registers the three receivers and refreshes the player
       * controls. Because the receivers live from onStart to onStop, broadcasts sent while the
       * activity is stopped are never seen.
       */
      @Override
      protected void onStart() {
          super.onStart();
          ActivityTracker.onStart(this);

          UiHelper.updateActionBar(getSupportActionBar(), sherlockTheme);

          playerType = PodcastPreferences.getPlayerType(this);

          if (!serviceBound) {
              if (!serviceBinding) {
                  // Set before bindService, so a second onStart before the connection arrives does
                  // not bind twice.
                  serviceBinding = true;
                  Intent intent = new Intent(
                      "com.mivorio.dev245803.app307233.audio.action.START",
                      null, 
                      this, 
                      AudioService.class
                  );
                  // The player-type value is passed to the service unchanged; onClick sends the
                  // same value with each play request.
                  intent.putExtra("com.mivorio.dev245803.app307233.extra.PLAYER_TYPE", 3);
                  // BIND_AUTO_CREATE creates the service if it is not running;
                  // playerConnection.onServiceConnected then finishes the setup.
                  bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
              }
          }
          if (audioServiceReceiver == null) {
              IntentFilter filter;
              
              // The five AudioService broadcasts handled by AudioServiceReceiver; that receiver
              // acts on them only while this playlist is the one playing.
              filter = new IntentFilter("com.mivorio.dev245803.app307233.broadcast.STATE_CHANGED");
              filter.addAction("com.mivorio.dev245803.app307233.broadcast.NOW_PLAYING_TEXT_CHANGED");
              filter.addAction("com.mivorio.dev245803.app307233.broadcast.POSITION_CHANGED");
              filter.addAction("com.mivorio.dev245803.app307233.broadcast.TRACK_CHANGED");
              filter.addAction("com.mivorio.dev245803.app307233.broadcast.ERROR");
              filter.addCategory(Intent.CATEGORY_DEFAULT);
              audioServiceReceiver = new AudioServiceReceiver();
              if (audioServiceReceiver != null) {
                  registerReceiver(audioServiceReceiver, filter);
              }
          }
          if (setRingtoneReceiver == null) {
              IntentFilter filter;
              
              filter = new IntentFilter("com.mivorio.dev245803.app307233.SetRingtoneService.RINGTONE_SET");
              filter.addAction("com.mivorio.dev245803.app307233.SetRingtoneService.ERROR");
              filter.addCategory(Intent.CATEGORY_DEFAULT);
              setRingtoneReceiver = new SetRingtoneReceiver();
              if (setRingtoneReceiver != null) {
                  registerReceiver(setRingtoneReceiver, filter);
              }
          }
          if (playlistManagerReceiver == null) {
              IntentFilter filter;
              
              // Playlist manager results: loaded, not loaded, saved, expanded and error, each
              // handled by PlaylistManagerReceiver.
              filter = new IntentFilter("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.PLAYLIST_LOADED");
              filter.addAction("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              filter.addAction("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.PLAYLIST_SAVED");
              filter.addAction("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              filter.addAction("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.ERROR");
              filter.addCategory(Intent.CATEGORY_DEFAULT);
              playlistManagerReceiver = new PlaylistManagerReceiver();
              if (playlistManagerReceiver != null) {
                  registerReceiver(playlistManagerReceiver, filter);
              }
          }
          
          // Does nothing until the service is connected, because isPlaylistActive needs
          // audioService; onServiceConnected calls it again.
          refreshPlaybackUi();
      }
      
      /**
       * For expandable playlists, acts on the manager status left over while stopped: EXPANDED
       * starts a new expansion, SAVED reloads the saved list with a one-day maximum age, and any
       * other status does nothing.
       */
      @Override
      protected void onRestart() {
          super.onRestart();
          if (playlistExpandable) {
              ActivityTracker.onRestart();
              PlaylistManagerStatus status = Radio46022_PlaylistManager.getStatus(this);
              if (status == PlaylistManagerStatus.EXPANDED) {
                  expandPlaylist();
              }
              else if (status == PlaylistManagerStatus.SAVED) {
                  loadPlaylist(DateUtils.DAY_IN_MILLIS);
              }
          }
      }

      /**
       * Applies the list scroll state once and then clears it, so a later resume does not jump
       * back to an old position.
       */
      @Override
      protected void onResume() {
          super.onResume();
          if (listState != null) {
              getListView().onRestoreInstanceState(listState);
              listState = null;
          }
          ActivityTracker.onResume(this);
      }
      
      @Override
      public void onBackPressed() {
          ActivityTracker.onBackPressed(this);
          super.onBackPressed();
      }

      /**
       * Stores the scroll position, repeat mode and current index on every pause, so
       * bindListAdapter can restore the position the next time an adapter is bound.
       */
      @Override
      protected void onPause() {
          ActivityTracker.onPause(this);
          super.onPause();
          savePlaybackState();
          // Cleared on each pause; onRetainNonConfigurationInstance sets it again when a
          // configuration change follows.
          retainingConfig = false;
      }
      
      @Override
      protected void onUserLeaveHint() {
      }
      
      /**
       * Tears down in order: save the playlist, cancel cache syncing, unbind the player,
       * unregister all three receivers, drop the cached views, stop progress updates and hide the
       * spinner. Each step mirrors something onStart or the running UI set up.
       */
      @Override
      protected void onStop() {
          super.onStop();
          
          // Save the playlist unless the manager is busy with it.
          if (playlistExpandable) {
              if (!Radio46022_PlaylistManager.isSavingOrExpanding(this)) {
                  savePlaylist();
              }
          }
          
          // Release cache sync task.
          if (cacheSyncTask != null) {
              cacheSyncTask.cancel(true);
              cacheSyncTask = null;
          }
                    
          // Both flags are cleared after unbinding, so the next onStart binds again.
          if (serviceBound || serviceBinding) {
              unbindService(playerConnection);
              serviceBound = false;
              serviceBinding = false;
          }
          if (audioServiceReceiver != null) {
              unregisterReceiver(audioServiceReceiver);
              audioServiceReceiver = null;
          }
          if (setRingtoneReceiver != null) {
              unregisterReceiver(setRingtoneReceiver);
              setRingtoneReceiver = null;
          }
          if (playlistManagerReceiver != null) {
              unregisterReceiver(playlistManagerReceiver);
              playlistManagerReceiver = null;
          }
          // Nulled so the views are looked up again. refreshPlaybackUi sets the title only while
          // titleView is null.
          titleView = null;
          seekBar = null;
          // Removes a pending progressUpdater posted through the time view, so the one-second
          // polling does not outlive the start.
          if (currentTimeView != null) {
              currentTimeView.removeCallbacks(progressUpdater);
          }
          // Also clears refreshPending, so the spinner is not restored after a restart.
          hideRefreshProgress();
          ActivityTracker.onStop(this);
      }
      
      /**
       * Cancels any track-info fetch, so its callback cannot show dialogs for a destroyed
       * activity, and releases the background drawables.
       */
      @Override
      protected void onDestroy() {
          ActivityTracker.onDestroy(this);
          super.onDestroy();
          
          if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
          }
          pendingTrack = null;
          audioService = null;
          if (backgroundImage != null) {
              backgroundImage.setImageDrawable(null);
              backgroundImage.setBackgroundDrawable(null);
              backgroundImage = null;
          }
      }
      
      /**
       * Called when the activity is recreated for a configuration change; it only records the flag
       * and returns the superclass result unchanged.
       */
      @Override
      public Object onRetainNonConfigurationInstance() {
          // Configuration is about to change.
          retainingConfig = true;          
          return super.onRetainNonConfigurationInstance();
      }
      
      /**
       * Also keeps the list state in listState, so a plain pause and resume without recreation
       * restores the same position in onResume.
       */
      @Override
      public void onSaveInstanceState(Bundle savedInstanceState) {
          super.onSaveInstanceState(savedInstanceState);
          
          // Save UI state changes to the savedInstanceState.
          // This bundle will be passed to onCreate if the process is
          // killed and restarted.
          listState = getListView().onSaveInstanceState();
          savedInstanceState.putParcelable(LISTSTATE_KEY, listState);
          if (pendingTrack != null) {
              savedInstanceState.putParcelable(GET_TRACK_INFO_KEY, pendingTrack);
          }
          savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
          // The scroll offset is read live from the dialog only while it is showing; otherwise no
          // key is written and onCreate falls back to 0.
          if (showingTrackInfo && trackInfoView != null) {
              View scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                  trackInfoScrollY = scrollView.getScrollY();
                  savedInstanceState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
              }
          }
          savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
          savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
          savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
          savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
          savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
          savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
          // The track-info strings, refresh flags, expandability and status text are saved
          // unconditionally; null strings are stored as null and come back as null.
          savedInstanceState.putBoolean(START_REFRESH_IN_DRAW_KEY, refreshPending);
          savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
          savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
          savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
      }

      @Override
      protected void onRestoreInstanceState(Bundle savedInstanceState) {
          super.onRestoreInstanceState(savedInstanceState);
          // Runs after onStart; the state is applied later, in onResume.
          listState = savedInstanceState.getParcelable(LISTSTATE_KEY);
      }
      
      /**
       * Asks the playlist manager service to expand the playlist from the
       * track resources and to save it afterwards.
       */
      private void expandPlaylist() {
          // Builds an empty playlist, publishes it through the manager's static setter, and starts
          // the manager with the four resource-array ids. The manager fills that list, saves it to
          // Radio46022_playlist.json and broadcasts PLAYLIST_EXPANDED, which
          // PlaylistManagerReceiver handles. The spinner is requested right away.
          Intent intent = new Intent("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.action.EXPAND", null, 
              this.getApplicationContext(), Radio46022_PlaylistManager.class);
          Playlist currPlaylist = new Playlist.Builder(this)
              .setFilebase(PLAYLIST_PATH)
              .setAdvanceMode(AdvanceMode.AUTOMATIC)
              .setShuffleMode(getShuffleMode())
              .setRepeatMode(RepeatMode.OFF)
              .setOwnerName(getClass().getName())
              .build();
          if (currPlaylist != null) {
              // The intent carries only resource ids and names, so the playlist object itself has
              // to be handed over through this static setter before startService.
              Radio46022_PlaylistManager.setCurrentPlaylist(currPlaylist);
              intent.putExtra("com.mivorio.dev245803.app307233.PlaylistManager.extra.FILES_RES_ID", R.array.Radio46022_track_files);
              intent.putExtra("com.mivorio.dev245803.app307233.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio46022_track_titles);
              intent.putExtra("com.mivorio.dev245803.app307233.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio46022_track_descriptions);
              intent.putExtra("com.mivorio.dev245803.app307233.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio46022_track_types);
              intent.putExtra("com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME", "Radio46022_playlist.json");
              // Asks the manager to write the expanded list out, so the next start can load it
              // instead of expanding again.
              intent.putExtra("com.mivorio.dev245803.app307233.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
              startService(intent);
              showRefreshProgress();
          }
          else  {
              Toast.makeText(this, 
                  R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
              bindListAdapter(getListView()); // Use empty list if we failed to expand.
          }
      }
      
      /**
       * Creates the PlaylistAdapter the first time and later only swaps its playlist. It then
       * restores the saved scroll position and, when pendingAutoPlay is set, may start track 0.
       */
      private void bindListAdapter(ListView listView) {
          if (listView != null) {
              if (getListAdapter() == null) {
                  PlaylistAdapter adapter = new PlaylistAdapter(
                      this, 
                      playlist, 
                      R.layout.audio_list_row_radio46022
                  );
                  setListAdapter(adapter);
              }
              else {
                  PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                  if (adapter != null) {
                      adapter.setPlaylist(playlist);
                  }
              }
              SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
              if (prefs != null) {
                  // Written by savePlaybackState; both default to 0, which scrolls to the top on
                  // first use.
                  int index = prefs.getInt("listIndex", 0);
                  int top = prefs.getInt("listTop", 0);
                  // Uses getListView instead of the parameter; for a list activity both refer to
                  // the same list.
                  getListView().setSelectionFromTop(index, top);
              }
              if (pendingAutoPlay && playlist != null && audioService != null) {
                  boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                  // Because && binds tighter than ||, this plays track 0 when the service is
                  // active, or when it is paused on a different playlist. Either way the flag is
                  // then cleared.
                  if (audioService.isActive() || audioService.isPaused() && !isSamePlaylist) {
                      playTrackAt(0);
                  }
                  pendingAutoPlay = false;
              }
          }
      }
      
      /**
       * Moves the playlist cursor to trackIndex, hands the playlist to the service and sends the
       * play action with that index. The list adapter must already be set, because the item is
       * read through it.
       */
      private void playTrackAt(int trackIndex) {
          if (playlist != null) {
              playlist.setCurrentIndex(trackIndex);
          }
          AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex); 
          if (item != null && audioService != null) { 
              audioService.setPlaylist(playlist);
              audioService.applyPlaylist();
              audioService.setAutoPlay(false);
              // The service supplies its own play action and class, so the same code serves
              // whichever player the binder returned.
              Intent intent = new Intent(audioService.getPlayAction(),
                                         null, 
                                         this, 
                                         audioService.getClass());
              intent.putExtra("com.mivorio.dev245803.app307233.extra.TRACK_INDEX", trackIndex);
              startService(intent);
              titleView = null;  // Clean up so we refresh it when displayed.
              // When not bound, binding with the same intent lets onServiceConnected refresh the
              // UI once the service connects.
              if (!serviceBound) {
                  serviceBinding = true;
                  bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
              }
              else {
                  // Already bound, so refresh now; titleView was just nulled, so the title is set
                  // again from the service.
                  refreshPlaybackUi();
              }
          }
      }
      
      @Override
      protected void onListItemClick(ListView l, View v, int position, long id) {
          // Converts a list row into a playlist index. For example, with playlistOffset 0 a tap on
          // row 3 plays track 3; a negative result is ignored.
          int index = playlistOffset + position;
          if (index >= 0) {
              playTrackAt(index);
          }
          super.onListItemClick(l, v, position, id);
      }
      
      /**
       * Applies the mode to the service and to this playlist, stores its name under
       * REPEAT_MODE_KEY, and shows displayText only when it is non-empty. The options menu passes
       * null, so menu changes are silent while the repeat button shows a toast.
       */
      private void setRepeatMode(RepeatMode repeatMode, String displayText) {
          if (audioService != null) {
              audioService.setRepeatMode(repeatMode);
          }
          if (playlist != null) {
              playlist.setRepeatMode(repeatMode);
          }
          
          // Save mode in preferences
          SharedPreferences prefs = getSharedPreferences(CLASS_KEY, Context.MODE_PRIVATE);
          if (prefs != null) {
              SharedPreferences.Editor edit = prefs.edit();
              if (edit != null) {
                  edit.putString(REPEAT_MODE_KEY, repeatMode.name());
                  // commit writes synchronously on the calling thread and returns whether the
                  // write succeeded.
                  edit.commit();
              }
          }
          if (displayText != null && displayText.length() > 0) {
              showToast(displayText);
          }
      }
      
      /**
       * This playlist and the service's playlist may be different objects, so both get the new
       * mode before it is stored under SHUFFLE_MODE_KEY.
       */
      private void setShuffleMode(ShuffleMode shuffleMode, String displayText) {
          if (playlist != null) {
              playlist.setShuffleMode(shuffleMode);
          }
          Playlist svcList = null;
          if (audioService != null) {
              svcList = audioService.getPlaylist();
          }
          if (svcList != null) {
              svcList.setShuffleMode(shuffleMode);
          }
          
          SharedPreferences prefs = getSharedPreferences(CLASS_KEY, Context.MODE_PRIVATE);
          if (prefs != null) {
              SharedPreferences.Editor edit = prefs.edit();
              if (edit != null) {
                  edit.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                  edit.commit();
              }
          }
          if (displayText != null && displayText.length() > 0) {
              showToast(displayText);
          }
      }
      
      /**
       * Picks the mode from the first source present: this activity's playlist, then the service,
       * then SEQUENTIAL. With no playlist and an unbound service the result is SEQUENTIAL.
       */
      private ShuffleMode getShuffleMode() {
          ShuffleMode shuffleMode = null;
          
          if (shuffleMode == null) {
              if (playlist != null) {
                  shuffleMode = playlist.getShuffleMode();
              }
              else if (audioService != null) {
                  shuffleMode = audioService.getShuffleMode();
              }
              else {
                  shuffleMode = ShuffleMode.SEQUENTIAL;
              }
          }
          return shuffleMode;
      }
      
      /**
       * Records the first visible row and that row's top offset in pixels, so setSelectionFromTop
       * can put the list back. For example, row 5 scrolled 20 px off the top stores listIndex 5
       * and listTop -20.
       */
      private void savePlaybackState() {
          int pos = getListView().getFirstVisiblePosition();
          View itemView = getListView().getChildAt(0);
          // An empty list has no child views; a top of 0 is stored then.
          int offset =  (itemView == null) ? 0 : itemView.getTop();
          SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
          if (prefs != null) {
              SharedPreferences.Editor editor = prefs.edit();
              if (editor != null) {
                  editor.putInt("listIndex", pos);
                  editor.putInt("listTop", offset);
                  if (playlist != null) {
                      editor.putString(PLAYER_STATE, playlist.getRepeat().name());
                      editor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                  }
                  // The repeat mode and current index are written only when a playlist exists; the
                  // scroll keys are always written.
                  editor.commit();
              }
          }
      }
      
      /**
       * Inflates the radio menu and then the default menu. Share is removed unless the share
       * provider is enabled. Refresh is kept only when needRefreshAction is set, in which case a
       * spinner requested earlier is applied now that the item exists.
       */
      @Override
      public boolean onCreateOptionsMenu(Menu menu) {
          MenuInflater inflater = getSupportMenuInflater();
          inflater.inflate(R.menu.radio_list_options_menu, menu);

          if (shareProviderEnabled) {
              MenuItem shareItem = menu.findItem(R.id.share);
              if (shareItem != null) {
                  ShareActionProvider actionProvider = 
                                                  (ShareActionProvider)shareItem.getActionProvider();
                  if (actionProvider != null) {
                      // The provider keeps its share history in this file, and its intent is built
                      // once, when the menu is created.
                      actionProvider.setHistoryFileName("share_history.xml");
                      actionProvider.recordIntent(createShareIntent());
                  }
              }
          }
          else {
              menu.removeItem(R.id.share);
          }
          
          inflater.inflate(R.menu.default_options_menu, menu);
          if (needRefreshAction) {
              refreshMenuItem = menu.findItem(R.id.refresh);
              // Handles a refresh requested while no menu existed, such as during onCreate or
              // after recreation.
              if (refreshPending) {
                  showRefreshProgress();
              }          
          }
          else {
              refreshMenuItem = null;
              // Clearing refreshMenuItem makes later showRefreshProgress calls only set
              // refreshPending.
              menu.removeItem(R.id.refresh);
          }
          
          return super.onCreateOptionsMenu(menu);
      }

      @Override
      public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
      }

      /**
       * Handles the radio menu items. The shuffle cases leave handled false, so after the mode
       * changes the item is still offered to UiHelper.handleOptionsItem and the superclass. The
       * repeat cases count as handled only when a playlist exists.
       */
      @Override
      public boolean onOptionsItemSelected(MenuItem menuItem) {
          boolean handled = false;

          switch (menuItem.getItemId()) {
              case R.id.stop:
                  // Stop is sent only when the service is bound; the item counts as handled either
                  // way.
                  if (audioService != null) {
                      startService(new Intent(audioService.getStopAction(), 
                                              null, 
                                              this, 
                                              audioService.getClass()));
                  }
                  handled = true;
                  break;
                  
              case R.id.refresh:
                  // The scroll position is stored before the expansion replaces the list, so
                  // bindListAdapter can restore it afterwards.
                  savePlaybackState();
                  expandPlaylist();
                  handled = true;
                  break;
                  
              case R.id.share: {
                  // Builds a fresh share intent at tap time, so it reflects the current track.
                  startActivity(createShareIntent());
                  handled = true;
                  break;
              }
                                  
              case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
                
              case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
                
              case R.id.repeat_mode_off:
                  if (playlist != null) {
                      setRepeatMode(RepeatMode.OFF, null);
                      handled = true;
                  }
                  break;
                  
              case R.id.repeat_mode_single:
                  if (playlist != null) {
                      setRepeatMode(RepeatMode.ONE_TRACK, null);
                      handled = true;
                  }
                  break;
                  
              case R.id.repeat_mode_all:
                  if (playlist != null) {
                      setRepeatMode(RepeatMode.ALL_TRACKS, null);
                      handled = true;
                  }
                  break; 
                  
              // Always answers with the no_current_track toast.
              case R.id.goto_current_track: {
                  Toast.makeText(this, 
                          R.string.no_current_track,
                          Toast.LENGTH_LONG).show();
                  handled = true;
                  break;
              }
          }
          
          // Evaluated left to right: an item handled here is not offered to UiHelper, and one
          // UiHelper handles is not passed to the superclass.
          return handled ||
                 UiHelper.handleOptionsItem(this, menuItem) ||
                 super.onOptionsItemSelected(menuItem);
      }
      
      /**
       * Returns TRUE if there is an audio service and if the service
       * is playing the playlist managed by this activity.
       * 
       * @return  TRUE if we are playing the playlist this activity is managing.
       */
      private boolean isPlaylistActive() {
          return (audioService != null) &&
                 (playlist != null) &&
                 playlist.isSame(audioService.getPlaylist());
      }

      /**
       * Builds the row's context menu. Each entry's item id is the row position and its group id
       * names the action, an encoding that onContextItemSelected decodes; for example, sharing
       * from row 2 adds group 4 with id 2. Nothing is added when the index is not valid in the
       * playlist.
       */
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
          super.onCreateContextMenu(menu, v, menuInfo);
          // A ListView registered for context menus passes AdapterContextMenuInfo, whose position
          // is the row pressed.
          AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
          
          // Set dynamic menu title based on selected item.
          AudioItem item = null;
          int index = info.position + playlistOffset;
          if (playlist != null && playlist.isValidIndex(index)) {
              item = playlist.getItem(index);
              if (item != null) {
                  menu.setHeaderTitle(item.getTitle());
                  // Track info is offered only when the item exists; otherwise the menu gets the
                  // generic header.
                  menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
              }
              else {
                  menu.setHeaderTitle(R.string.audio_context_menu_title);
              }
              // The ringtone entry also needs telephony; notification, alarm and share do not.
              if (ringtoneAllowed && hasPhoneService()) {
                  menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
              }
              if (notificationAllowed) {
                  menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
              }
              if (alarmAllowed) {
                  menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
              }
              if (shareAllowed) {
                  menu.add(4, info.position, 0, R.string.audio_context_menu_share);
              }
          }
      }
      
      /**
       * Reads the row position from the item id and the action from the group id; the playlist
       * index is the position plus playlistOffset. Every listed group counts as handled even if it
       * did nothing, while unknown groups and an id of -1 go to the superclass.
       */
      @Override
      public boolean onContextItemSelected(android.view.MenuItem item) {
          boolean handled = false;
          int position = item.getItemId();
          
          if (position != -1) {
              int index = position + playlistOffset;
              switch (item.getGroupId()) {
                  case 1:
                      if (ringtoneAllowed) {
                          setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                      }
                      break;
                      
                  case 2:
                      if (notificationAllowed) {
                          setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                      }
                      break;
                      
                  case 3:
                      if (alarmAllowed) {
                          setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                      }
                      break;
                      
                  case 4: {
                      if (shareAllowed) {
                          Intent intent = null;
                          String shareText = "";
                          if (playlist != null) {
                              AudioItem selected = playlist.getItem(index);
                              if (selected != null) {
                                  // buildNowPlayingText returns an empty string when the item has
                                  // neither title nor URI.
                                  shareText = buildNowPlayingText(selected);
                                  // With no text for the track, the share text names the app
                                  // instead.
                                  if (shareText.length() == 0) {
                                      shareText = getString(R.string.listening_to,
                                                            UiHelper.getAppName(this, sherlockTheme));
                                  }
                                  intent = new Intent(Intent.ACTION_SEND);
                                  intent.setType("text/plain");
                                  intent.putExtra(Intent.EXTRA_TEXT, shareText);
                              }
                              else {
                                  Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                                 Toast.LENGTH_LONG).show();
                              }
                          }
                          else {
                              Toast.makeText(this, R.string.error_no_playlist, 
                                             Toast.LENGTH_LONG).show();
                              intent = null;
                          }
                          if (intent != null) {
                              startActivity(intent);
                          }
                      }
                  }
                  break;
                      
                  case 6: {  // Track info
                      if (playlist != null) {
                          AudioItem selItem = playlist.getItem(index);
                          if (selItem != null) {
                              pendingTrack = selItem;
                              // showDialog creates the progress dialog the first time and calls
                              // onPrepareDialog every time; onPrepareDialog starts the fetch for
                              // pendingTrack.
                              showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                          }                      
                      }
                      break;
                  }
                      
                  // Only cacheable, non-stream items are downloaded. A bound cache service is
                  // called directly; otherwise the DOWNLOAD intent starts the service with the URI
                  // and autoplay set to true.
                  case 11:  // Download and play
                      if (playlist != null) {
                          AudioItem selItem = playlist.getItem(index);
                          if (selItem != null) {
                              if (selItem.isCacheable() && !selItem.getSourceType().isStream()) {
                                  if (cacheService != null) {
                                      cacheService.download(
                                          selItem.getUri(), 
                                          false,
                                          true   // Start after caching
                                      );
                                  }
                                  else {
                                      Intent intent = new Intent(
                                          "com.mivorio.dev245803.app307233.AudioCache.action.DOWNLOAD", 
                                          null, 
                                          this.getApplicationContext(), AudioCacheService.class
                                      );
                                      intent.putExtra("com.mivorio.dev245803.app307233.extra.FROM_URI", selItem.getUri());
                                      intent.putExtra("com.mivorio.dev245803.app307233.extra.AUTOPLAY", true);
                                      startService(intent);
                                  }
                              }
                          }
                      }
                      break;
                      
                  // Same as the previous case, but with autoplay false in both the direct call and
                  // the intent.
                  case 12:  // Download only
                      if (playlist != null) {
                          AudioItem selItem = playlist.getItem(index);
                          if (selItem != null) {
                              if (selItem.isCacheable() && !selItem.getSourceType().isStream()) {
                                  if (cacheService != null) {
                                      cacheService.download(
                                          selItem.getUri(), 
                                          false,
                                          false  // Start after caching
                                      );
                                  }
                                  else {
                                      Intent intent = new Intent(
                                          "com.mivorio.dev245803.app307233.AudioCache.action.DOWNLOAD", 
                                          null, 
                                          this.getApplicationContext(), 
                                          AudioCacheService.class
                                      );
                                      intent.putExtra("com.mivorio.dev245803.app307233.extra.FROM_URI", selItem.getUri());
                                      intent.putExtra("com.mivorio.dev245803.app307233.extra.AUTOPLAY", false);
                                      startService(intent);
                                  }
                              }
                          }
                      }
                      break;
    
                  // Cancelling needs a bound cache service; there is no intent fallback.
                  case 13:  // Cancel
                      if (playlist != null) {
                          if (cacheService != null) {
                              AudioItem selItem = playlist.getItem(index);
                              if (selItem != null) {
                                  cacheService.cancelDownload(selItem.getUri());
                              }
                          }
                      }
                      break;
    
                  // Both play options start the chosen track the same way.
                  case 14: // Play one track
                      playTrackAt(index);
                      break;
                      
                  case 15: // Play all
                      playTrackAt(index);
                      break;
                      
                  // Only when the service plays this playlist and the index is playable. The pause
                  // intent carries no index, so it pauses whatever track the service is on.
                  case 16: // Pause
                      if (audioService != null) {
                          if (playlist != null) {
                              boolean isCurrentItem = playlist.isSame(audioService.getPlaylist()) &&
                                                      playlist.isPlayableAt(index);
                              if (isCurrentItem) {
                                  audioService.applyPlaylist();
                                  audioService.setAutoPlay(false);
                                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                              }
                          }
                      }
                      break;
                      
                  // Same guard as pause; the stop action acts on the service's current track.
                  case 17: // Stop
                      if (audioService != null) {
                          if (playlist != null) {
                              boolean isCurrentItem = playlist.isSame(audioService.getPlaylist()) && 
                                                      playlist.isPlayableAt(index);
                              if (isCurrentItem) {
                                  audioService.applyPlaylist();
                                  audioService.setAutoPlay(false);
                                  startService(new Intent(audioService.getStopAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass()));
                              }
                          }
                      }

                      break;
                      
                  // Resets the stored progress of the chosen track to 0 in the cache service and,
                  // when the service is playing this playlist and the index is playable, also
                  // resets the player. The adapter is then refreshed so the row redraws.
                  case 18: // Reset (clear playing position)
                      if (audioService != null) {
                          if (playlist != null) {
                              boolean itemCleared = false;
                              boolean isCurrentItem = playlist.isSame(audioService.getPlaylist()) && 
                                                      playlist.isPlayableAt(index);
                              if (isCurrentItem) {
                                  audioService.applyPlaylist();
                                  audioService.setAutoPlay(false);
                                  audioService.reset();
                                  if (cacheService != null) {
                                      String filePath = playlist.getTrackFile(index);
                                      // Progress is keyed by the track's file string from the
                                      // playlist, not by the item URI.
                                      cacheService.setProgress(filePath, 0);
                                  }
                                  itemCleared = true;
                              }
                              else {
                                  if (cacheService != null) {
                                      String filePath = playlist.getTrackFile(index);
                                      cacheService.setProgress(filePath, 0);
                                      itemCleared = true;
                                  }                              
                              }
                              if (itemCleared) {
                                  BaseAdapter adapter = (BaseAdapter)getListAdapter();
                                  if (adapter != null) {
                                      adapter.notifyDataSetChanged();
                                  }
                              }
                          }
                      }
                      break;
                      
                  // Removes the item's download through the bound cache service, or through a
                  // DELETE intent when it is not bound.
                  case 19:  // Delete
                      if (playlist != null) {
                          AudioItem selItem = playlist.getItem(index);
                          if (selItem != null) {
                              if (cacheService != null) {
                                  cacheService.deleteDownload(selItem.getUri());
                              }
                              else {
                                  Intent intent = new Intent(
                                      "com.mivorio.dev245803.app307233.AudioCache.action.DELETE", 
                                      null, this.getApplicationContext(), 
                                      AudioCacheService.class
                                  );
                                  intent.putExtra("com.mivorio.dev245803.app307233.extra.FROM_URI", selItem.getUri());
                                  startService(intent);
                              }
                          }
                      }
                      break;
                      
                  default:
                      return super.onContextItemSelected(item);
                  }
              
                  handled = true;
          }
          else {
              handled = super.onContextItemSelected(item);
          }

          return handled;                
      }
      
      /**
       * Id 0 is the about dialog. The info dialog keeps its content view in trackInfoView for
       * onPrepareDialog and onSaveInstanceState, and both its OK button and cancelling clear
       * showingTrackInfo so it is not rebuilt after recreation.
       */
      @Override
      protected Dialog onCreateDialog(int id) {
          Dialog dialog = null;
          
          switch(id) {
              case 0: {
                  dialog = DialogFactory.createAboutDialog(this);
                  break;
              }
                                  
              case TRACK_INFO_DIALOG: {
                  trackInfoView = LayoutInflater.from(this).
                                    inflate(R.layout.audio_track_info, null);

                  dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                          android.R.string.ok, 
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                          }
                        )
                        .setOnCancelListener(
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                          }
                        )
                        .create();
                  
                  break;
              }
              
              // Indeterminate progress dialog shown while track info is fetched. Cancelling it
              // stops the task and removes the dialog, so the next showDialog builds a new one.
              case GETTING_TRACK_INFO_DIALOG_ID: {
                  ProgressDialog progressDialog = new ProgressDialog(this);
                  dialog = progressDialog;
                  progressDialog.setMessage(getString(R.string.getting_track_info));
                  progressDialog.setIndeterminate(true);
                  progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          // Does nothing when no task exists, for example after the callback
                          // already cleared trackInfoTask.
                          if (trackInfoTask != null) {
                              trackInfoTask.cancel(true);
                              trackInfoTask = null;
                              pendingTrack = null;
                              removeDialog(GETTING_TRACK_INFO_DIALOG_ID); 
                          }
                      }
                    }
                  );
                  break;
              }
              
              default: {
                  dialog = super.onCreateDialog(id);
                  break;
              }
          }
          
          return dialog;
      }
      
      /**
       * Runs on every showDialog call and when managed dialogs are restored. For the info dialog
       * it fills the views from the trackInfo fields; for the progress dialog it starts the fetch
       * for pendingTrack.
       */
      @Override
      protected void onPrepareDialog(int id, android.app.Dialog dialog) {
          super.onPrepareDialog(id, dialog);
          TextView tv = null;
          
          switch(id) {
              case TRACK_INFO_DIALOG: {
                  // The views are left untouched unless the dialog is meant to be showing and its
                  // view was inflated.
                  if (showingTrackInfo && trackInfoView != null) {
                      tv = trackInfoView.findViewById(R.id.title_text);
                      if (tv != null) {
                          String text;
                          // A null or empty title shows the track_has_no_title string instead of a
                          // blank line.
                          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                              text = trackInfoTitle;
                          }
                          else {
                              text = getString(R.string.track_has_no_title);
                          }
                          tv.setText(text);
                      }
    
                      // Each optional section hides its heading, separator line and text together
                      // when the value is null or empty. The heading and line
                      // variables are reused for every later section.
                      View heading = trackInfoView.findViewById(R.id.artist_heading);
                      View line = trackInfoView.findViewById(R.id.artist_line);
                      tv = trackInfoView.findViewById(R.id.artist_text);
                      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                          if (heading != null) {
                              heading.setVisibility(View.VISIBLE);
                          }
                          if (line != null) {
                              line.setVisibility(View.VISIBLE);
                          }
                          if (tv != null) {
                              tv.setText(trackInfoArtist);
                              tv.setVisibility(View.VISIBLE);
                          }
                      }
                      else {
                          if (heading != null) {
                              heading.setVisibility(View.GONE);
                          }
                          if (line != null) {
                              line.setVisibility(View.GONE);
                          }
                          if (tv != null) {
                              tv.setVisibility(View.GONE);
                          }
                      }
                      
                      heading = trackInfoView.findViewById(R.id.album_heading);
                      line = trackInfoView.findViewById(R.id.album_line);
                      tv = trackInfoView.findViewById(R.id.album_text);
                      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                          if (heading != null) {
                              heading.setVisibility(View.VISIBLE);
                          }
                          if (line != null) {
                              line.setVisibility(View.VISIBLE);
                          }
                          if (tv != null) {
                              tv.setText(trackInfoAlbum);
                              tv.setVisibility(View.VISIBLE);
                          }
                      }
                      else {
                          if (heading != null) {
                              heading.setVisibility(View.GONE);
                          }
                          if (line != null) {
                              line.setVisibility(View.GONE);
                          }
                          if (tv != null) {
                              tv.setVisibility(View.GONE);
                          }
                      }
    
                      heading = trackInfoView.findViewById(R.id.year_heading);
                      line = trackInfoView.findViewById(R.id.year_line);
                      tv = trackInfoView.findViewById(R.id.year_text);
                      if (trackInfoYear != null && trackInfoYear.length() > 0) {
                          if (heading != null) {
                              heading.setVisibility(View.VISIBLE);
                          }
                          if (line != null) {
                              line.setVisibility(View.VISIBLE);
                          }
                          if (tv != null) {
                              tv.setText(trackInfoYear);
                              tv.setVisibility(View.VISIBLE);
                          }
                      }
                      else {
                          if (heading != null) {
                              heading.setVisibility(View.GONE);
                          }
                          if (line != null) {
                              line.setVisibility(View.GONE);
                          }
                          if (tv != null) {
                              tv.setVisibility(View.GONE);
                          }
                      }
    
                      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                      line = trackInfoView.findViewById(R.id.shoutcast_line);
                      tv = trackInfoView.findViewById(R.id.shoutcast_text);
                      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                          if (heading != null) {
                              heading.setVisibility(View.VISIBLE);
                          }
                          if (line != null) {
                              line.setVisibility(View.VISIBLE);
                          }
                          if (tv != null) {
                              tv.setText(trackInfoShoutcast);
                              tv.setVisibility(View.VISIBLE);
                          }
                      }
                      else {
                          if (heading != null) {
                              heading.setVisibility(View.GONE);
                          }
                          if (line != null) {
                              line.setVisibility(View.GONE);
                          }
                          if (tv != null) {
                              tv.setVisibility(View.GONE);
                          }
                      }
                      
                      heading = trackInfoView.findViewById(R.id.description_heading);
                      line = trackInfoView.findViewById(R.id.description_line);
                      tv = trackInfoView.findViewById(R.id.description_text);
                      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                          if (heading != null) {
                              heading.setVisibility(View.VISIBLE);
                          }
                          if (line != null) {
                              line.setVisibility(View.VISIBLE);
                          }
                          if (tv != null) {
                              tv.setText(trackInfoDescription);
                              tv.setVisibility(View.VISIBLE);
                              
                              // Restore the saved scroll position. The use of
                              // post makes sure the layout is done first.
                              final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                              if (scroll != null) {
                                  scroll.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                  );
                              }
                          }
                      }
                      else {
                          if (heading != null) {
                              heading.setVisibility(View.GONE);
                          }
                          if (line != null) {
                              line.setVisibility(View.GONE);
                          }
                          if (tv != null) {
                              tv.setVisibility(View.GONE);
                          }
                      }
                  }
                  break;
              }
              
              case GETTING_TRACK_INFO_DIALOG_ID: {
                  // Copied into a final local so the callbacks still refer to this track after
                  // pendingTrack is cleared.
                  final AudioItem item = pendingTrack;
                  if (item != null) {
                      // Streams get Shoutcast server metadata; every other item gets tags read
                      // from an asset or a remote file.
                      if (item.getSourceType().isStream()) {
                          pendingTrack = item;
                          ShoutcastMetadataTask.MetadataCallback callback =
                            new ShoutcastMetadataTask.MetadataCallback() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                  // Each callback removes the progress dialog, clears pendingTrack
                                  // and trackInfoTask, fills the fields and opens the info dialog,
                                  // whose onPrepareDialog then displays them.
                                  removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                  pendingTrack = null;
                                  // The shared empty metadata instance, compared by reference, is
                                  // treated the same as no metadata.
                                  if (metadata != null && metadata == ShoutcastMetadata.empty()) {
                                      metadata = null;
                                  }
                                  if (metadata != null) {
                                      // On Android this property is "\n".
                                      String separator = System.getProperty("line.separator");
                                      // With a song title, the title becomes "<title>", two line
                                      // separators, then "<song title>", giving a blank line
                                      // between them.
                                      if (metadata.getSongTitle().length() > 0) {
                                          trackInfoTitle = item.getTitle() + 
                                                           separator + separator + 
                                                           metadata.getSongTitle(); 
                                      }
                                      else {
                                          trackInfoTitle = item.getTitle();
                                      }
                                      String onlineStatus = getString(R.string.metadata_status_offline);
                                      // A status of 0 means offline; any other value means online.
                                      if(metadata.getStatus()!=0) {
                                          onlineStatus = 
                                              getString(R.string.metadata_status_online);
                                      }
                                      // Builds five lines: online status, current and unique
                                      // listeners, peak listeners, maximum listeners, and bitrate.
                                      trackInfoShoutcast = onlineStatus + separator +
                                                      getString(R.string.metadata_current_listeners, 
                                                              metadata.getCurrentListeners(),
                                                              metadata.getUniqueListeners()) +
                                                      separator +
                                                      getString(R.string.metadata_peak_listeners,
                                                              metadata.getPeakListeners()) +
                                                      separator +
                                                      getString(R.string.metadata_max_listeners,
                                                              metadata.getMaxListeners()) +
                                                      separator +
                                                      getString(R.string.metadata_bitrate,
                                                              metadata.getBitrate());
                                  }
                                  else {
                                      trackInfoTitle = item.getTitle();
                                      trackInfoShoutcast = "";
                                  }
                                  // Streams have no tags, so these sections stay hidden in the
                                  // info dialog.
                                  trackInfoArtist = "";
                                  trackInfoAlbum = "";
                                  trackInfoYear = "";
                                  trackInfoDescription = item.getDescription();
                                  trackInfoScrollY = 0;
                                  showingTrackInfo = true;
                                  trackInfoTask = null;
                                  showDialog(TRACK_INFO_DIALOG);
                               }                              
                            };
                    
                            // Executed with the stream's URI; the callback runs when the task
                            // finishes.
                            trackInfoTask = new ShoutcastMetadataTask(callback);
                            ((ShoutcastMetadataTask)trackInfoTask).execute(item.getUri());
                      }
                      else {
                          pendingTrack = item;
                          TagsCallback callback = new TagsCallback() {
                              @Override
                              public void onTagsLoaded(TrackTags tags) {
                                  removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                  pendingTrack = null;
                                  trackInfoTitle = item.getTitle();
                                  // With null tags the three fields become empty strings, which
                                  // hides their sections.
                                  if (tags != null) {
                                      trackInfoArtist = tags.getArtist();
                                      trackInfoAlbum = tags.getAlbum();
                                      trackInfoYear = tags.getYear();
                                  }
                                  else {
                                      trackInfoArtist = "";
                                      trackInfoAlbum = "";
                                      trackInfoYear = "";                                
                                  }
                                  trackInfoShoutcast = "";
                                  trackInfoDescription = item.getDescription();
                                  trackInfoScrollY = 0;
                                  showingTrackInfo = true;
                                  trackInfoTask = null;
                                  showDialog(TRACK_INFO_DIALOG);
                              }
                          };
                          // Assets are opened through an AssetFileDescriptor; any other non-stream
                          // item is fetched by URI.
                          if (item.isAsset()) {
                              trackInfoTask = new AssetTrackInfoTask(callback);
                              try {
                                  String path = item.getUri();
                                  // The playlist folder is prepended when it is non-empty; for
                                  // example folder "music" and URI "a.mp3" give "music/a.mp3".
                                  String folder = (playlist != null) ? playlist.getFolder() : null;
                                  if (folder != null && !"".equals(folder)) {
                                      path = folder + "/" + path;
                                  }
                                  ((AssetTrackInfoTask)trackInfoTask).execute(
                                      getAssets().openFd(path)
                                  );
                              }
                              catch(IOException e) {
                                  // A failed openFd still shows the dialog with the item's own
                                  // title and description. The switch is posted, so removeDialog
                                  // and showDialog run after onPrepareDialog has returned.
                                  e.printStackTrace();
                                  trackInfoTask = null;
                                  pendingTrack = null;
                                  if (handler != null) {
                                      handler.post(
                                          new Runnable() {
                                              @Override
                                              public void run() {
                                                  removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                                  pendingTrack = null;
                                                  trackInfoTask = null;
                                                  trackInfoTitle = item.getTitle();
                                                  trackInfoArtist = "";
                                                  trackInfoAlbum = "";
                                                  trackInfoYear = "";
                                                  trackInfoShoutcast = "";
                                                  trackInfoDescription = item.getDescription();
                                                  trackInfoScrollY = 0;
                                                  showingTrackInfo = true;
                                                  showDialog(TRACK_INFO_DIALOG);
                                              }
                                          }
                                      );
                                  }
                              }
                          }
                          else {
                              trackInfoTask = new RemoteTrackInfoTask(callback);
                              ((RemoteTrackInfoTask)trackInfoTask).execute(item.getUri());
                          }
                      }
                  }
                  else {
                      // With no pending track, for example after recreation without one, the
                      // progress dialog is removed on the next loop pass and a toast reports that
                      // no info could be fetched.
                      if (handler != null) {
                          handler.post(
                              new Runnable() {
                                  @Override
                                  public void run() {
                                      removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                      Toast.makeText(Radio46022.this, 
                                                     R.string.unable_to_get_track_info, 
                                                     Toast.LENGTH_LONG).show();
                                  }
                              }
                          );
                       }
                  }
                  break;
              }
          }
      }
  
      @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          // Only passes the result on; no request codes are handled here.
          super.onActivityResult(requestCode, resultCode, data);
      }
      
      /**
       * Returns true when no TelephonyManager is returned, and false only when the reported phone
       * type is PHONE_TYPE_NONE.
       */
      private boolean hasPhoneService() {
          TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
          return (telMgr == null || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
      }
      
      /**
       * Checks in turn that external storage is mounted, that a playlist exists, that the index is
       * valid and that the item is not a stream; for the ringtone type it also needs telephony.
       * Only then does it start SetRingtoneService with the item, the playlist folder and the
       * type. Each failed check shows a toast.
       */
      private void setAsRingtone(int index, int type) {
          boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
          
          if (isMounted) {
              if (playlist != null) {                      
                  AudioItem item = null;
                  if (playlist.isValidIndex(index)) {
                      item = playlist.getItem(index);
                  }
                  if (item != null) {
                      if (item.getSourceType().isStream()) {
                          Toast.makeText(this, 
                              getString(R.string.unable_to_set_live_stream, 
                                        getRingtoneTypeName(type)), 
                              Toast.LENGTH_LONG).show();
                      }
                      else {
                          if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                              // No ringtone on devices without phone service.
                              Toast.makeText(this,
                                             R.string.unable_to_set_ringtone_on_wifi,
                                             Toast.LENGTH_LONG).show();
                          }
                          else {
                              Intent intent = new Intent(this, SetRingtoneService.class);
                              intent.putExtra("com.mivorio.dev245803.app307233.SetRingtoneService.AUDIO_ITEM", item);
                              intent.putExtra("com.mivorio.dev245803.app307233.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                              intent.putExtra("com.mivorio.dev245803.app307233.SetRingtoneService.RINGTONE_TYPE", type);
                              startService(intent);
                          }
                      }
                  }
                  else {
                      Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                 Toast.LENGTH_LONG).show();
                  }
              }
              else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
          }
          else {
              Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
                Toast.LENGTH_LONG).show();
          }
      }
      
      /**
       * Maps a RingtoneManager type to its display string, used inside the error toasts. Other
       * values throw; callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
       */
      private String getRingtoneTypeName(int type) {
          String typeName = "";
          
          switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
                    
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
                      
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
          }

          return typeName;
      }
      
      /**
       * Share text comes from the service's current track first, skipping the no_track placeholder
       * and adding the URL when the item allows it. It falls back to the playlist's current item,
       * then to the app name. The returned intent is never null.
       */
      private Intent createShareIntent() {
          Intent shareIntent = null;
          String shareText = "";
          AudioService svc = audioService;
          if (svc != null && svc.hasCurrentTrack()) {
              String title = svc.getNowPlayingText();
              // The no_track placeholder is not shared as a title; the URI can still be added
              // below.
              if (title != null && title.length() > 0 && 
                  !title.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, title);
              }
              AudioItem item = svc.getCurrentItem();
              if (item != null && item.isUriShared()) {
                  if (shareText.length() > 0) {
                      shareText += " ";                      
                  }
                  // The URI is separated by a space only when text already exists, so a share with
                  // no title is just the URI.
                  shareText += item.getUri();
              }                      
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1) {
              // buildNowPlayingText already wraps its result in listening_to, so it is not wrapped
              // a second time here.
              shareText = buildNowPlayingText(playlist.getCurrentItem());
          }
          if (shareText.length() == 0) {
               shareText = getString(R.string.listening_to,
                                     UiHelper.getAppName(this, sherlockTheme));
          }
          shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          return shareIntent;
      }
      
      /**
       * Builds the "listening to" text for a track, adding artist, album
       * and year when available.
       */
      private String buildNowPlayingText(AudioItem item) {
          // For example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
          // Title "Song" with only album "B" gives "Song (B)". When isUriShared is set, " " and
          // the URI are appended, and a non-empty result is wrapped in listening_to.
          String shareText = "";
          if (item != null) {
              shareText = item.getTitle();
              if (shareText != null && shareText.length() > 0) {
                  String artist = item.getArtist();
                  String album = item.getAlbum();
                  String year = item.getYear();
                  boolean hasArtist = false;
                  boolean hasAlbum = false;
                  boolean hasYear = false;
                  
                  if (artist != null) {
                      if (artist.length() > 0) {
                          hasArtist = true;
                      }
                  }                          
                  if (album != null) {
                      if (album.length() > 0) {
                          hasAlbum = true;
                      }
                  }                          
                  if (year != null) {
                      if (year.length() > 0) {
                          hasYear = true;
                      }
                  }                          
                  
                  // The parentheses are added only when at least one of artist, album or year is
                  // non-empty.
                  if (hasArtist || hasAlbum || hasYear) {
                      shareText += " (";
                      if (hasArtist) {
                          shareText += artist;
                          if (hasAlbum) {
                              shareText += ", " + album;
                          }
                          if (hasYear) {
                              shareText += ", " + year;
                          }
                      }
                      else if (hasAlbum) {
                          shareText += album;
                          if (hasYear) {
                              shareText += ", " + year;
                          }
                      }
                      else if (hasYear) {
                          shareText += year;
                      }
                      shareText += ")";
                  }
                  
                  if (item.isUriShared()) {
                      if (shareText.length() > 0) {
                          shareText += " ";
                      }
                      shareText += item.getUri();
                  }                      
              }
              else {
                  // Use URL if no title
                  String url = item.getUri();
                  // With no title, the URL is used whether or not isUriShared is set.
                  if (url != null && url.length() > 0) {
                      shareText = item.getUri();
                  }
                  else {
                      shareText = "";
                  }
              }
          }
          else {
              shareText = "";
          }

          // An empty result is returned unwrapped, so callers can test its length and fall back to
          // the app name.
          return (shareText.length() > 0) ? getString(R.string.listening_to, shareText) : shareText;
      }
      
      /**
       * Carries the service's current track and state over to a newly
       * loaded playlist and hands that playlist to the service.
       */
      private void syncWithServicePlaylist(Playlist newPlaylist) {
          // Hands newPlaylist to the service, carrying over the current track when the service is
          // playing an equivalent list. If the service's list is identical to the current
          // playlist, only the player state is copied. If the service is playing an unrelated
          // list, it returns early and the service keeps that list.
          if (audioService != null && newPlaylist != null) {
              Playlist svcList = audioService.getPlaylist();
              if (svcList != null) {
                  Playlist.prepare();
                  if (!svcList.isIdentical(playlist)) {
                      if (!svcList.isSame(newPlaylist)) {
                          return;
                      }
                      // The service list's own index is trusted only when its item matches the
                      // service's current item. Otherwise the current item is searched in the new
                      // list, first as an item and then by file URI.
                      int index = svcList.getCurrentIndex();
                      if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
                          AudioItem current = audioService.getCurrentItem();
                          if (current != null) {
                              index = newPlaylist.indexOf(current);
                              if (index == -1) {
                                  index = newPlaylist.indexOfFile(current.getUri());
                              }
                          }
                          else {
                              index = -1;
                          }
                      }
                      // isValidIndex keeps -1, or an index past the end of the new list, from being set
                      // as the current track.
                      if (newPlaylist.isValidIndex(index)) {
                          newPlaylist.setCurrentIndex(index);
                      }
                  }
                  // Copies the service's player state onto the new list, so it shows the same
                  // playing or paused state.
                  newPlaylist.setPlayerState(audioService.getPlayerState());
              }
              audioService.setPlaylist(newPlaylist);
              audioService.applyPlaylist();
          }
      }
      
      /**
       * On connect, caches the service, refreshes the controls and resumes blinking when this
       * playlist is paused. It then hands over an empty service a playlist, or adopts the
       * service's list when it is equivalent. Otherwise the service keeps its list while the
       * activity shows its own.
       */
      private ServiceConnection playerConnection = new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder service) {
              audioService = (AudioService)((ServiceBinder)service).getService();
              serviceBound = true;
              refreshPlaybackUi();  // Make sure we load the current track.
              if (audioService != null && isPlaylistActive() && 
                  audioService.getPlayerState() == PlayerState.Paused) {
                  startBlinking();
              }
              if (playlist != null && audioService != null) {
                  Playlist svcList = audioService.getPlaylist();
                  if (svcList == null || svcList.getCount() == 0) {
                      audioService.setPlaylist(playlist);
                      audioService.applyPlaylist();
                      // Autoplay is turned off every time a playlist is handed over, here and in
                      // playTrackAt.
                      audioService.setAutoPlay(false);
                  }
                  else {
                      if (playlist.isEquivalent(svcList)) {
                          // From here the field and the service share one Playlist object, so a
                          // cursor or mode change made through either is seen by both; the adapter
                          // is moved to the same object.
                          playlist = svcList;
                          audioService.applyPlaylist();
                          audioService.setAutoPlay(false);
                          PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                          if (adapter != null) {
                              adapter.setPlaylist(svcList);
                          }                          
                      }                      
                  }
                  // Plays track 0 when an auto-play request arrived before the service connected.
                  if (pendingAutoPlay) {
                      playTrackAt(0);
                      pendingAutoPlay = false;                      
                  }
              }
          }
    
          @Override
          public void onServiceDisconnected(ComponentName name) {
              // Only the flag changes; audioService keeps its reference.
              serviceBound = false;
          }
      };
      
      private ServiceConnection cacheConnection = new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder service) {
              cacheService = (AudioCacheService)((ServiceBinder)service).getService();
              cacheBound = true;
              // Asks the cache service to load its saved state from this file as soon as it is
              // bound.
              cacheService.requestLoad("Radio46022_cache.dat");
          }
          
          @Override
          public void onServiceDisconnected(ComponentName name) {
              cacheBound = false;
              cacheStore = null;
          }
      };
      
      /**
       * Updates the player controls from AudioService broadcasts, but only while the service is
       * playing this activity's playlist; broadcasts about other playlists are ignored.
       */
      public class AudioServiceReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();

              // Only care about these messages if playing the playlist
              // we are showing.
              if (isPlaylistActive()) {
                  if ("com.mivorio.dev245803.app307233.broadcast.STATE_CHANGED".equals(action)) {
                      String stateValue = intent.getStringExtra("com.mivorio.dev245803.app307233.extra.STATE");
                      intent.getIntExtra("com.mivorio.dev245803.app307233.extra.PLAYER_TYPE", 0);
                      // valueOf needs the extra to name a PlayerState constant; a null or unknown
                      // name throws.
                      PlayerState state = PlayerState.valueOf(stateValue);
                      switch(state) {
                          case Stopped: {
                              if (seekBar == null) {
                                  seekBar = (SeekBar)findViewById(R.id.seekbar);
                              }
                              if (seekBar != null) {
                                  seekBar.setProgress(0);
                              }
                              setTimeText("0:00");
                              updatePlayPauseButtons(false);
                              stopBlinking();
                              // A stopped player clears the title unless it already shows the
                              // no_track placeholder.
                              if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                                  setTrackTitle("");
                              }
                              break;
                          }
                          case Playing: {
                              // refreshPlaybackUi restarts the one-second progress polling for the
                              // playing track.
                              refreshPlaybackUi();
                              updatePlayPauseButtons(true);
                              stopBlinking();
                              break;
                          }
                          case Paused: {
                              updatePlayPauseButtons(false);
                              startBlinking();
                              break;
                          }
                          case Preparing: {
                              if (audioService != null) {
                                  // While preparing, the title shows the service's now-playing
                                  // text, and the time and seek bar start from zero.
                                  setTrackTitle(audioService.getNowPlayingText());
                              }
                              updatePlayPauseButtons(true);
                              stopBlinking();
                              if (seekBar != null) {
                                  seekBar.setProgress(0);
                              }
                              setTimeText("0:00");
                              break;
                          }
                          default:
                              break;
                      }
                      BaseAdapter adapter = (BaseAdapter)getListAdapter();
                      if (adapter != null) {
                          adapter.notifyDataSetChanged();  // Update overlays (current track/selected)
                      }
                  }
                  else if ("com.mivorio.dev245803.app307233.broadcast.POSITION_CHANGED".equals(action)) {
                      if (seekBar != null) {
                          int pos = intent.getIntExtra("com.mivorio.dev245803.app307233.extra.SEEK_POSITION", 0);
                          seekBar.setProgress(pos);
                          setTimeText(TimeFormatter.format(pos));
                      }
                      else {
                          int pos = intent.getIntExtra("com.mivorio.dev245803.app307233.extra.SEEK_POSITION", 0);
                          setTimeText(TimeFormatter.format(pos));
                      }
                  }
                  else if ("com.mivorio.dev245803.app307233.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                      String txt = intent.getStringExtra("com.mivorio.dev245803.app307233.extra.NOW_PLAYING_TEXT");
                      // Empty text becomes the no_track placeholder. When the player is stopped
                      // and the title shows anything other than the placeholder, the title is
                      // blanked instead, matching the Stopped case above.
                      if (txt == null || txt.length() == 0) {
                          txt = getString(R.string.no_track); 
                      }
                      else {
                          if (audioService != null &&
                              audioService.getPlayerState() == PlayerState.Stopped) {
                              if (statusText != null &&
                                  !statusText.equals(getString(R.string.no_track))) {
                                  txt = "";
                              }
                          }
                      }
                      setTrackTitle(txt);
                  }
                  else if ("com.mivorio.dev245803.app307233.broadcast.TRACK_CHANGED".equals(action)) {
                      // Nothing to do.
                  }
                  else if ("com.mivorio.dev245803.app307233.broadcast.ERROR".equals(action)) {
                      String displayText = 
                        intent.getStringExtra("com.mivorio.dev245803.app307233.extra.ERROR_MESSAGE");
                      // Errors replace the title text; a missing message leaves the title as it
                      // is.
                      if (displayText != null) {
                          setTrackTitle(displayText);
                      }
                  }
              }
          }
      }
      
      public class SetRingtoneReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();
              if ("com.mivorio.dev245803.app307233.SetRingtoneService.RINGTONE_SET".equals(action)) {
              }
              else if ("com.mivorio.dev245803.app307233.SetRingtoneService.ERROR".equals(action)) {
              }
          }
      }
      
      /**
       * Adopts playlists finished by the manager: LOADED and EXPANDED replace the shown list,
       * NOT_LOADED falls back to expanding, and ERROR_EXPANDING stops the spinner.
       */
      public class PlaylistManagerReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();
              if ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                  // Hand the new playlist to the service only if it has none
                  // or is playing this one.
                  boolean updateService = audioService != null &&
                      (audioService.getPlaylist() == null ||
                       audioService.getPlaylist().isSame(playlist));
                  RepeatMode currRepeat = RepeatMode.OFF;
                  // Also read before the swap, so the old list's shuffle mode carries over while
                  // repeat always resets to OFF.
                  ShuffleMode currShuffle = getShuffleMode();
                  Playlist currPlaylist = Radio46022_PlaylistManager.getCurrentPlaylist();
                  if (currPlaylist != null) {
                      playlist = currPlaylist;
                      playlist.setRepeatMode(currRepeat);
                      playlist.setShuffleMode(currShuffle);
                      syncWithServicePlaylist(playlist);
                      bindListAdapter(getListView());
                      // Saves the loaded list again through the manager, which also publishes it
                      // as the manager's current playlist.
                      savePlaylist();
                      if (updateService) {
                          audioService.setPlaylist(playlist);
                          audioService.applyPlaylist();
                      }
                      refreshPlaybackUi();

                      // Blinking resumes when the service is paused on the newly adopted list.
                      if (audioService != null && isPlaylistActive() && 
                              audioService.getPlayerState() == PlayerState.Paused) {
                          startBlinking();
                      }
                  }
              }
              else if ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                  // When no usable saved list was loaded, the list is built again from the
                  // resources.
                  expandPlaylist();
              }
              else if ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                  boolean updateService = audioService != null &&
                      (audioService.getPlaylist() == null ||
                       audioService.getPlaylist().isSame(playlist));
                  RepeatMode currRepeat = RepeatMode.OFF;
                  ShuffleMode currShuffle = getShuffleMode();
                  Playlist currPlaylist = Radio46022_PlaylistManager.getCurrentPlaylist();
                  if (currPlaylist != null) {
                      playlist = currPlaylist;
                      playlist.setRepeatMode(currRepeat);
                      playlist.setShuffleMode(currShuffle);
                      syncWithServicePlaylist(playlist);
                      bindListAdapter(getListView());
                      if (updateService) {
                          audioService.setPlaylist(playlist);
                          audioService.applyPlaylist();
                      }
                  }
                  // This call should ALWAYS be made in Expanded case.
                  hideRefreshProgress();
              }
              else if ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                  // Nothing to do.
              }
              else if ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.ERROR".equals(action)) {
                  String statusStr = 
                    intent.getStringExtra("com.mivorio.dev245803.app307233.PlaylistManager.extra.STATUS");
                  if (statusStr != null) {
                      // valueOf throws on a status string that names no PlaylistManagerStatus
                      // constant.
                      PlaylistManagerStatus status = 
                          PlaylistManagerStatus.valueOf(statusStr);
                      switch (status) {
                          case ERROR_EXPANDING: {
                              hideRefreshProgress();
                              break;
                          }
                          default:
                              break;
                      }
                  }
              }
          }
      }
      
      public class AudioCacheServiceReceiver extends BroadcastReceiver {
          Radio46022 owner;
          
          @Override
          public void onReceive(Context context, Intent intent) {
          }
      }

      /**
       * Syncs cache service state data with the list UI.
       */
      final class CacheSyncTask extends AsyncTask <Void, Void, Boolean> {
          Radio46022 owner;
          
          @Override
          protected Boolean doInBackground(Void... params) {
              boolean changed = false;
              
              if (owner.playlist != null && owner.cacheService != null) {
                  // The network state is read once per pass and used for every item.
                  boolean isWifi = NetworkState.isWifi();
                  boolean isOnline = NetworkState.isAvailable();
                  
                  if (owner.audioService != null) {
                      boolean isPlayingPlaylist = 
                          owner.playlist.isSame(owner.audioService.getPlaylist());
                      // When another playlist is playing, the current item is AudioItem.empty(),
                      // and isCurrent matters below only together with isPlayingPlaylist.
                      AudioItem currItem = isPlayingPlaylist ?
                          owner.audioService.getCurrentItem() : AudioItem.empty();
                      int count = owner.playlist.getCount();
                      // The loop also stops when the task is cancelled, for example by onStop.
                      for (int i = 0; i < count && !isCancelled(); i++) {
                          AudioItem item = owner.playlist.getItem(i);
                          if (item != null) {
                              String url = item.getUri();
                              boolean isCurrent = item.isSameAs(currItem);
                              if (owner.cacheService.hasItem(url)) {
                                  CacheItem c = owner.cacheService.getItem(url);
                                  
                                  if (c.isCached()) {
                                      boolean fileExists = false;
                                      // The file is checked only on Wi-Fi; elsewhere fileExists
                                      // stays false, so every cached item is marked as not saved
                                      // and the pass reports a change.
                                      if (isWifi &&
                                          owner.cacheService != null && 
                                          url != null && url.length() > 0) {
                                          File f = new File(owner.cacheService.getPath(url));
                                          fileExists = f.exists();
                                      }
                                      if (!fileExists) {
                                          owner.cacheService.setFileSaved(url, false);
                                          changed = true;
                                      }
                                  }
                              
                                  CacheState state = c.getState();
                                  // A queued item is downloaded only while online, and only if it
                                  // is cacheable and not a stream, with autoplay off.
                                  if (isOnline && state == CacheState.QUEUED) {
                                      if (item.isCacheable() && !item.getSourceType().isStream()) {
                                          owner.cacheService.download(item.getUri(), false, false);
                                      }
                                  }
                                  else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                      // A PLAYING or STREAMING status on anything but the
                                      // service's current item of this playlist is reset to
                                      // STOPPED.
                                      if (!isPlayingPlaylist || !isCurrent) {
                                          owner.cacheService.setStatus(url, CacheState.STOPPED);
                                          changed = true;
                                      }
                                  }
                              }
                              // The current item takes STREAMING, PLAYING or PAUSED from the
                              // player; a stopped player leaves its status unchanged.
                              if (isPlayingPlaylist && isCurrent) {
                                  if (owner.audioService.isPlaying()) {
                                      if (owner.audioService.isStreaming()) {
                                          owner.cacheService.setStatus(url, CacheState.STREAMING);
                                          changed = true;
                                      }
                                      else {
                                          owner.cacheService.setStatus(url, CacheState.PLAYING);    
                                          changed = true;
                                      }
                                  }
                                  else {
                                      if (owner.audioService.isPaused()) {
                                          owner.cacheService.setStatus(url, CacheState.PAUSED);    
                                          changed = true;
                                      }
                                  }
                              }
                          }
                      }
                  }
                  else {
                      // Without a player only the saved files are checked.
                      int count = owner.playlist.getCount();
                      for (int i = 0; i < count && !isCancelled(); i++) {
                          AudioItem item = owner.playlist.getItem(i);
                          if (item != null) {
                              String url = item.getUri();
                              if (owner.cacheService.hasItem(url)) {
                                  CacheItem c = owner.cacheService.getItem(url);
                                  if (c.isCached()) {
                                      boolean fileExists = false;
                                      if (isWifi &&
                                          owner.cacheService != null && 
                                          url != null && url.length() > 0) {
                                          File f = new File(owner.cacheService.getPath(url));
                                          fileExists = f.exists();
                                      }
                                      if (!fileExists) {
                                          owner.cacheService.setFileSaved(url, false);
                                          changed = true;
                                      }
                                  }
                              }
                          }
                      }
                  }
              }

              // The change flag is boxed into the task's Boolean result type.
              return new Boolean(changed);
          }
          
          @Override
          protected void onPostExecute (Boolean changed) {
              // A cancelled task never touches the adapter; otherwise the list is redrawn only
              // when the pass changed something.
              if (!isCancelled()) {
                  if (changed) {
                      BaseAdapter adapter = (BaseAdapter)owner.getListAdapter();
                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                  }
              }
          }
          
          @Override
          protected void onCancelled () {
          }
      }
      
      /**
       * Play hands this playlist to the service and plays its current index, or 0 without a
       * playlist; pause and stop send the service's actions. Previous and next go through the
       * service when it is playing this playlist, and otherwise only move the playlist cursor and
       * redraw. Shuffle toggles and repeat cycles, each with a toast.
       */
      @Override
      public void onClick(View v) {
          if (v != null) {
              int id = v.getId();
              if (id == R.id.play) {
                  if (audioService != null) {
                      // The playlist is handed over on every play, so play always targets the list
                      // this activity shows.
                      audioService.setPlaylist(playlist);
                      audioService.applyPlaylist();
                      Intent intent = new Intent(audioService.getPlayAction(),
                                                 null, 
                                                 this, 
                                                 audioService.getClass()
                      );
                      intent.putExtra("com.mivorio.dev245803.app307233.extra.TRACK_INDEX", 
                          playlist != null ? playlist.getCurrentIndex() : 0);
                      intent.putExtra("com.mivorio.dev245803.app307233.extra.PLAYER_TYPE", 3);
                      startService(intent);
                  }
              }
              else if (id == R.id.pause) {
                  if (audioService != null) {
                      startService(new Intent(audioService.getPauseAction(), 
                                              null, 
                                              this, 
                                              audioService.getClass()));
                  }
              }
              else if (id == R.id.stop) {
                  if (audioService != null) {
                      startService(new Intent(audioService.getStopAction(), 
                                              null, 
                                              this, 
                                              audioService.getClass()));
                  }
              }
              else if (id == R.id.prev) {
                  if (isPlaylistActive()) {
                      startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                  }
                  else {
                      if (playlist != null) {
                          // With nothing of ours playing, only the cursor moves; the adapter
                          // redraw shows the new current row.
                          playlist.previous();
                          BaseAdapter adapter = (BaseAdapter)getListAdapter();
                          if (adapter != null) {
                              adapter.notifyDataSetChanged();  // Update overlays (current track/selected)
                          }
                      }
                      else {
                          Toast.makeText(this, R.string.error_no_playlist, 
                                         Toast.LENGTH_LONG).show();
                      }
                  }
              }
              else if (id == R.id.next) {
                  if (isPlaylistActive()) {
                      startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                  }
                  else {
                      if (playlist != null) {
                          playlist.advance(Playlist.AdvanceType.MANUAL);
                          BaseAdapter adapter = (BaseAdapter)getListAdapter();
                          if (adapter != null) {
                              adapter.notifyDataSetChanged();  // Update overlays (current track/selected)
                          }
                      }
                      else {
                          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                      }
                  }
              }
              else if (id == R.id.indicator_shuffle_box) {
                  // Toggles between the two modes. Any mode other than SEQUENTIAL counts as on and
                  // switches to SEQUENTIAL.
                  if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                      setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                  }
                  else {
                      setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                  }
              }
              else if (id == R.id.indicator_repeat_box) {
                  // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; without a playlist the cycle starts
                  // from OFF, giving ONE_TRACK.
                  switch ((playlist != null) ? playlist.getRepeat() : RepeatMode.OFF) {
                      case OFF:
                          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                          break;
                      case ONE_TRACK:
                          setRepeatMode(RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                          break;
                      case ALL_TRACKS:
                          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                          break;
                      default:
                          break;
                  }
              }
          }
      }
    
      /**
       * refreshPending means "show the spinner once the menu exists". It is true only while the
       * menu item is missing.
       */
      private void showRefreshProgress() {
          // Once the item exists, its icon is replaced by the indeterminate progress layout and
          // the pending flag is cleared.
          if (refreshMenuItem != null) {
              refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
              refreshPending = false;
          }
          else {
              refreshPending = true;
          }
      }
      
      /**
       * Always clears refreshPending, so a spinner requested before the menu existed is dropped as
       * well.
       */
      private void hideRefreshProgress() {
          if (refreshMenuItem != null) {
              refreshMenuItem.setActionView(null);
          }
          refreshPending = false;
      }
      
      /**
       * Updates the title, time and buttons only while the service plays this playlist. The title
       * is set only when titleView is null, as after onStop or playTrackAt. While playing,
       * progress polling is restarted.
       */
      private void refreshPlaybackUi() {
          AudioService svc = audioService;

          // Only needed if we're playing the playlist we're showing.
          boolean isPlayingList = isPlaylistActive();
          if (svc != null && isPlayingList) {
              if (svc.hasCurrentTrack()) {
                  // Set the title only if we don't already have it. The
                  // play/pause buttons still need to be set, however.
                  if (titleView == null) {
                      setTrackTitle(svc.getNowPlayingText());
                  }
                  int pos = svc.getPosition();
                  // A position of -1 means the service has nothing to report, and the time shows
                  // 0:00.
                  if (pos != -1) {
                      setTimeText(TimeFormatter.format(pos));
                  }
                  else {
                      setTimeText("0:00");  // Nothing playing
                  }
                  if (svc.isPlaying() && currentTimeView != null) {
                      // Removing before posting keeps at most one polling chain for this runnable
                      // in that view's queue.
                      currentTimeView.removeCallbacks(progressUpdater);
                      currentTimeView.postDelayed(progressUpdater, 1000);
                  }
              }
              else {
                  setTimeText("0:00");  // Nothing playing
              }
              // Runs whether or not there is a current track, so the buttons always reflect
              // isPlaying.
              updatePlayPauseButtons(svc.isPlaying());
            }
        }
      
      /**
       * The maximum age is in milliseconds. onCreate and onRestart pass one day.
       */
      private void loadPlaylist(long maxAge) {
          // Asks the manager to load Radio46022_playlist.json with the given maximum age in
          // milliseconds. PlaylistManagerReceiver adopts the list on LOADED and expands from
          // resources on NOT_LOADED.
          Intent intent = new Intent("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.action.LOAD", null, this,
              Radio46022_PlaylistManager.class);
          intent.putExtra("com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME",
              "Radio46022_playlist.json");
          intent.putExtra("com.mivorio.dev245803.app307233.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
          startService(intent);
      }
      
      /**
       * Publishes this playlist through the manager's static setter before starting it, since the
       * SAVE intent carries only the file name.
       */
      private void savePlaylist() {
          Intent intent = new Intent("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.action.SAVE", null, this,
              Radio46022_PlaylistManager.class);
          intent.putExtra("com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME",
            "Radio46022_playlist.json");
          Radio46022_PlaylistManager.setCurrentPlaylist(playlist);
          startService(intent);
      }

      /** Blinks the time display while playback is paused. */
      private BlinkTimer blinker = new BlinkTimer(new Runnable() {
          @Override
          public void run() { 
              // Ticks that arrive before the time view has been looked up change nothing,
              // including blinkVisible.
              if (currentTimeView != null) {
                  if (blinkVisible) {
                      currentTimeView.setVisibility(View.VISIBLE);
                  }
                  else {
                      currentTimeView.setVisibility(View.INVISIBLE);
                  }              
                  blinkVisible = !blinkVisible;
              }
          }
      });
      
      /**
       * Forces the time view visible when stopping, so it is not left hidden halfway through a
       * blink.
       */
      private void stopBlinking() {
          if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
          }
      }
      
      private void startBlinking() {
          if (blinker != null) {
              blinker.start();
          }
      }
      
      /**
       * Polls the service's position and reposts itself 1000 ms later while the service is
       * playing; the chain ends on the first run that finds it not playing. It posts through the
       * seek bar when one is cached, otherwise through the time view.
       */
      private Runnable progressUpdater = new Runnable() {
          @Override
          public void run() {
              if (audioService != null) {
                  if (seekBar != null) {
                      int pos = audioService.getPosition();
                      if (pos != -1) {
                          seekBar.setProgress(pos);  // Automatically shown as time
                          setTimeText(TimeFormatter.format(pos));
                      }
                      else {
                            // A position of -1 is passed on as is; ProgressBar clamps progress
                            // into its range, so the bar shows 0.
                            seekBar.setProgress(pos);  // Automatically shown as time
                            setTimeText("0:00");  // Nothing playing
                      }
                      if (audioService.isPlaying()) {
                          seekBar.postDelayed(progressUpdater, 1000);
                      }
                  }
                  else {
                      int pos = audioService.getPosition();
                      if (pos != -1) {
                          setTimeText(TimeFormatter.format(pos));
                      }
                      else {
                          setTimeText("0:00");  // Nothing playing
                      }
                      if (audioService.isPlaying()) {
                          currentTimeView.postDelayed(progressUpdater, 1000);
                      }
                  }
              }
          }
      };
      
      /**
       * The pause button is shown only when playing is true and this playlist is the one playing;
       * in every other case the play button is shown. For example, the service playing another
       * list gives play visible and pause gone.
       */
      private void updatePlayPauseButtons(boolean playing) {
          // Only change visibility if actually playing the playlist 
          // we are showing.
          boolean isPlayingPlaylist = playing && isPlaylistActive();
          if (playButton == null) {
              playButton = (ImageButton)findViewById(R.id.play);
          }
          if (playButton != null) {
              if (isPlayingPlaylist) {
                  playButton.setVisibility(View.GONE);                    
              }
              else {
                  playButton.setVisibility(View.VISIBLE);
              }
          }
          if (pauseButton == null) {
              pauseButton = (ImageButton)findViewById(R.id.pause);
          }
          if (pauseButton != null) {
              if (isPlayingPlaylist) {
                  pauseButton.setVisibility(View.VISIBLE);                    
              }
              else {
                  pauseButton.setVisibility(View.GONE);
              }
          }
      }
      
      /**
       * Empty or null messages are ignored. The one toast is created lazily, and later messages
       * reuse it through setText and show.
       */
      private void showToast(String message) {
          if (message != null && message.length() > 0) {
              if (statusToast == null) {
                  statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
              }
              if (statusToast != null) {
                  statusToast.setText(message);
                  statusToast.show();
              }
          }
      }

  /**
   * The view is looked up only on first use and cached; a layout without the time view leaves the
   * text unset.
   */
  private void setTimeText(String text) {
      if (currentTimeView == null) {
          currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
          currentTimeView.setText(text);
      }
  }
  
  /**
   * Sets the status/track title text. The view is looked up only
   * if the member field has not been set yet.
   * 
   * @param title    Title to set.
   */
  private void setTrackTitle(String title) {
      // statusText is kept before the lookup, so the text survives a missing view and is saved in
      // the bundle.
      statusText = title;
      
      if (titleView == null) {
          titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null) {
          titleView.setText(title);
      }      
  }
  
}
