/*
 * Shows a list of radio tracks and drives playback through a bound AudioService, sending play,
 * pause, stop and track-change requests as service intents. The service reports back through
 * broadcasts, as do the ringtone service and the playlist manager service. The playlist comes from
 * one of two places: it is built directly from resource arrays, or, when those resources are
 * expandable, it is requested from the playlist manager, which answers with load and expand
 * broadcasts. The `playlist` field is shared by the list adapter and, once reconciled on connect,
 * by the service. The lifecycle follows a fixed order: onCreate builds or requests the list;
 * onStart binds the service and registers the receivers; onStop saves the playlist, unbinds and
 * unregisters. Track info runs in two steps: progress dialog 3 starts a background fetch, and when
 * the fetch finishes it opens info dialog 2.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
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
import com.mivorio.dev245803.app307233.Playlist.AdvanceType;
import com.mivorio.dev245803.app307233.Playlist.Builder;
import com.mivorio.dev245803.app307233.Playlist.RepeatMode;
import com.mivorio.dev245803.app307233.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the play, pause, stop, previous, next, shuffle and
 * repeat controls. Most fields below carry state from one lifecycle callback to the next and are
 * reset or rebuilt in onStart and onStop.
 */
public class Radio46024 extends SherlockListActivity implements
	View.OnClickListener {

	private static boolean debugEnabled = true;

	// Custom theme settings
	private static UiHelper.ListThemeHelper listThemeHelper = new UiHelper.ListThemeHelper();
	// UI theme ID
	int themeId = -1;

	// Player type used when playing tracks
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set only by the cacheConnection callbacks: true on connect, false on disconnect.
	 */
	private boolean cacheBound;
	/**
	 * True when the track resources must be expanded by the playlist manager. It decides the load
	 * or expand path in onCreate, onRestart and onStop, and it is kept across recreation in the
	 * saved bundle.
	 */
	private boolean playlistExpandable;
	private boolean shareActionEnabled = false;

	/**
	 * The list currently shown by the adapter. It is replaced by playlist manager broadcasts, or
	 * by the service's own equivalent playlist when the service connects.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheStore;
	/**
	 * List scroll state restored from the bundle in onRestoreInstanceState. onResume applies it
	 * once and then clears it.
	 */
	private Parcelable listState;
	/**
	 * Added to every list position to form a playlist index, in item clicks and in context menu
	 * handling.
	 */
	private int listOffset;

	private AudioService audioService;
	/**
	 * serviceBound means the connection callback has fired; serviceBinding means bindService has
	 * been called. onStart checks both so it never binds twice, and onStop unbinds if either is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;

	/**
	 * Per-action switches for the context menu. A disabled action is neither added to the menu nor
	 * acted on if selected.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state and
	 * compared against the no_track string when playback stops.
	 */
	private String statusText;
	private ImageView backgroundImage;

	/**
	 * Flipped on each blink tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu has run. refreshPending records a
	 * request to show progress that arrived before the item existed. needRefreshAction decides
	 * whether the refresh item is kept in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean needRefreshAction;

	// Track info
	private View trackInfoView;
	/**
	 * showingTrackInfo is true while dialog 2 is meant to be shown. pendingTrackInfoItem is the
	 * track whose info is being fetched. trackInfoTask is the running fetch, kept so it can be
	 * cancelled.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Values shown in dialog 2. They are saved in the bundle so the dialog can be refilled after
	 * recreation without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, captured on save and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	// Cache management
	private CacheRefreshTask cacheTask;

	/**
	 * Request to play track 0 once both the playlist and the service are available. refreshList
	 * and onServiceConnected check it and clear it after acting.
	 */
	private boolean pendingStart;
	private boolean retainedConfig;

	/**
	 * Created on the UI thread, so runnables posted to it run on the main thread after the current
	 * callback returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Inflates the controls, wires the buttons and the action bar, restores the saved track-info
	 * and refresh state, then picks the playlist path. If the manager is busy, it waits for its
	 * broadcast. If the list is expandable, it asks the manager to load the saved copy. Otherwise
	 * it builds the list directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Inflate controls view
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// A stub may be missing from the layout, so every step of the controls setup is guarded.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// No id, so the inflated layout keeps its own id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();

			if (view == null) {
				// Nothing was inflated
				stub.setVisibility(View.GONE);
			} else {
				// Apply the text color to the track title
				TextView title = view
						.findViewById(R.id.track_title);

				if (title != null) {
					try {
						// If ColorParser throws IllegalArgumentException, the catch leaves the
						// title with its layout colour.
						int themeForegroundColor = ColorParser.parseColor("#bebebe");
						title.setTextColor(themeForegroundColor);
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		// Each lookup runs only when the field is still null. A missing id leaves the field null;
		// updatePlayPauseButtons retries the lookup later.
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

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Get theme ID
		if (themeId == -1) {
			// -1 marks the theme as not yet resolved, so a value that is already set is reused.
			themeId = UiHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false,
					listThemeHelper.getDisplayOptions(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}

		// Enable the context menu on the list
		final ListView listView = getListView();
		// Without this registration, long presses on rows would never reach onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.radio46024_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// A fixed ARGB colour laid over the background image.
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		// Restore state, if any
		boolean showingOrGettingTrackInfo = false;
		// Every key read here must match the one written in onSaveInstanceState. A missing boolean
		// reads as false and a missing string as null.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");

			// True if the info dialog was open or an info fetch was still running when the old
			// instance was saved.
			showingOrGettingTrackInfo = showingTrackInfo
					|| (pendingTrackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the last status text back in the title view so it survives a rotation.
				setTrackTitle(statusText);
			}

			// The refresh spinner request is restored because the options menu, and so
			// refreshMenuItem, does not exist yet at this point.
			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Load the playlist
		pendingStart = false;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist. The expandable flag is recomputed only on a fresh start,
		// because a restored bundle already holds it.
		if (Radio46024_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist
						.isExpandable(
								this,
								R.array.Radio46024_track_types,
								R.array.Radio46024_track_files);
			}

			// If the menu does not exist yet, showRefreshProgress only sets refreshPending, and
			// onCreateOptionsMenu shows the spinner later.
			if (Radio46024_PlaylistManager.isExpanding(this)) {
				// Show refresh indicator
				showRefreshProgress();
			}
		} else {
			// Chooses between the manager's saved copy and a playlist built in place from the
			// resource arrays.
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Radio46024_track_types,
							R.array.Radio46024_track_files);

			// The max age is 1000*60*60*24 = 86,400,000 ms when no track info was open or pending.
			// It is 0 when the activity is being restored with info showing or in progress.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist, accepting one up to a day old
				loadPlaylist(!showingTrackInfo && !showingOrGettingTrackInfo ? 1000 * 60 * 60 * 24
						: 0);
			} else {
				// Load playlist now
				playlist = new Builder(this)
						.setFilebase("Radio46024/radio_playlist_307233_245803_46024")
						.setTracks(this, R.array.Radio46024_track_files,
								R.array.Radio46024_track_titles,
								R.array.Radio46024_track_descriptions,
								R.array.Radio46024_track_types)
						.setAdvanceMode(AdvanceMode.AUTOMATIC)
						.setShuffleMode(currentShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwnerName(getClass().getName()).build();

				// Creates the adapter for the new playlist and restores the saved scroll position.
				refreshList(listView);

			}
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);
		SessionTracker.start(this);

		// Get orientation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The display rotation is read once here and stored in the rotation field.
			rotation = display.getRotation();
		}

	}

	/**
	 * Binds the audio service with an explicit START action and a player-type extra, then
	 * registers the three receivers. Each is registered only when its field is null, and onStop
	 * nulls it again, so registrations and unregistrations stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		// Set up the theme
		UiHelper.updateActionBar(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// Set before bindService, so a second onStart before the connection arrives does not
			// bind again.
			serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev245803.app307233.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.mivorio.dev245803.app307233.extra.PLAYER_TYPE",
					3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Register the receiver for timed updates and UI refresh
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app307233.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			// Register receiver for detecting when ringtone has been set
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app307233.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app307233.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Register receiver for playlist manager events
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app307233.Radio46024.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app307233.Radio46024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app307233.Radio46024.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app307233.Radio46024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app307233.Radio46024.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing on a first start, because audioService is set only when the connection
		// callback runs.
		updateNowPlaying();
	}

	/**
	 * Runs only for expandable playlists. It acts on manager results that arrived while the
	 * activity was stopped: EXPANDED starts a new expansion, and SAVED reloads the saved copy with
	 * the one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityTracker.onRestart();

			// Was the playlist loaded or expanded while we were away?
			PlaylistManagerStatus status = Radio46024_PlaylistManager
					.getStatus(this);

			if (status == PlaylistManagerStatus.EXPANDED) {
				// Get latest playlist
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restore list state
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);

		// Call super method; this might force the activity to finish
		super.onBackPressed();
	}

	/**
	 * savePlayerState writes the scroll position and the playlist state to preferences;
	 * refreshList reads the scroll values back.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);

		super.onPause();

		// Save list scroll position
		savePlayerState();

		// Not retaining config
		retainedConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, so two save
		// requests are never in flight together.
		if (playlistExpandable && !Radio46024_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist for next time
			savePlaylist();
		}

		// cancel(true) also interrupts the background thread if the task is running.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the audio service
		if (serviceBound || serviceBinding) {
			// Unbinding also covers a bind that has started but not yet connected.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the audio service receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the ringtone receiver
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the playlist receiver
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Release UI resources
		titleView = null;
		seekBar = null;
		if (currentTimeView != null) {
			// Removes any pending progress tick so the one-second loop stops while stopped.
			currentTimeView.removeCallbacks(progressUpdater);
		}

		hideRefreshProgress();

		ActivityTracker.onStop(this);
	}

	/**
	 * Display rotation captured in onCreate; it stays -1 if no display was returned.
	 */
	private int rotation = -1;

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);

		// Call super
		super.onDestroy();

		// A fetch still running would otherwise call back into a destroyed activity and try to
		// show dialogs.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		if (backgroundImage != null) {
			// Dropping the drawables releases the background bitmap along with the destroyed
			// activity.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that this instance is going through a configuration change; onPause sets the flag
		// back to false.
		retainedConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save base state
		super.onSaveInstanceState(outState);

		// Save list scroll position
		listState = getListView().onSaveInstanceState();
		// Kept in the field as well as the bundle, so onResume can reapply it.
		outState.putParcelable("listState", listState);

		// Stored only when a fetch is pending; otherwise onCreate reads back null and starts no
		// fetch.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read only while the info dialog is meant to be showing;
				// otherwise the earlier value is saved.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Keeps a spinner request that arrived before the menu existed, so it survives recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Call super
		super.onRestoreInstanceState(savedInstanceState);

		// Get list scroll position
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Hands the manager a playlist built without tracks as its current list, together with the
	 * resource ids and the file name, and asks it to save after expanding. The result arrives as a
	 * PLAYLIST_EXPANDED or ERROR broadcast. If the builder returns null, a toast is shown and the
	 * existing list is refreshed instead.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev245803.app307233.Radio46024.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio46024_PlaylistManager.class);

		Playlist newPlaylist = new Builder(this)
				.setFilebase("Radio46024/radio_playlist_307233_245803_46024")
				.setAdvanceMode(AdvanceMode.AUTOMATIC)
				.setShuffleMode(currentShuffleMode())
				.setRepeatMode(RepeatMode.OFF).setOwnerName(getClass().getName())
				.build();
		if (newPlaylist != null) {
			// Set the current playlist
			Radio46024_PlaylistManager.setCurrentPlaylist(newPlaylist);

			intent.putExtra(
					"com.mivorio.dev245803.app307233.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio46024_track_files);
			intent.putExtra(
					"com.mivorio.dev245803.app307233.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio46024_track_titles);
			intent.putExtra(
					"com.mivorio.dev245803.app307233.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio46024_track_descriptions);
			intent.putExtra(
					"com.mivorio.dev245803.app307233.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio46024_track_types);
			intent.putExtra(
					"com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME",
					"Radio46024_playlist.json");
			intent.putExtra(
					"com.mivorio.dev245803.app307233.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			// Start the loader service
			startService(intent);

			// Show refresh indicator
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();

			refreshList(getListView());
		}
	}

	/**
	 * Creates the adapter on first use and only swaps its playlist afterwards. It then restores
	 * the saved scroll position, defaulting to item 0 at offset 0, and honours pendingStart: track
	 * 0 is played if the service is preparing, or is paused on a different queue. pendingStart is
	 * cleared only when both the playlist and the service exist.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio46024));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Set scroll position
				int pos = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);

				// For example, saved values 5 and -20 put item 5 at the top, shifted 20 pixels up.
				getListView().setSelectionFromTop(pos, top);
			}

			if (pendingStart) {
				if (playlist != null && audioService != null) {
					boolean sameQueue = playlist.isSame(audioService
							.getPlaylist());

					if (audioService.isPreparing()
							|| (audioService.isPaused() && !sameQueue)) {
						// Tell the service to play this track
						playTrack(0);
					}

					pendingStart = false;
				}
			}

		}
	}

	/**
	 * Marks the index as current, hands the whole playlist to the service, and sends a play intent
	 * carrying the index. If the service is not bound yet, the same intent is used to bind it, and
	 * the connection callback updates the UI. The track is read through the adapter, so the
	 * adapter must already be set.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem track = (AudioItem) getListAdapter().getItem(trackIndex);
		if (track != null) {
			if (audioService != null) {
				// Set the playlist and play the selected track
				audioService.setPlaylist(playlist);
				audioService.applyPlaylist();
				audioService.setAutoPlay(false);

				// Tell the service to play this track
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra(
						"com.mivorio.dev245803.app307233.extra.TRACK_INDEX",
						trackIndex);
				startService(intent);

				// Clearing titleView lets updateNowPlaying rewrite the title for the new track.
				titleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Compute the index within the entire list
		int trackIndex = listOffset + position;

		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		// Call super
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the mode to both the service and the local playlist, and stores the mode name under
	 * REPEAT_MODE in a shared preferences file. A null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev245803.app307233.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the local playlist and the service's queue, which may be the same object, and stores
	 * the mode name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
		}

		Playlist queue = null;

		if (audioService != null) {
			queue = audioService.getPlaylist();
		}

		if (queue != null) {
			queue.setShuffleMode(shuffleMode);
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev245803.app307233.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private ShuffleMode currentShuffleMode() {
		ShuffleMode current = null;

		if (current == null) {
			if (playlist != null) {
				current = playlist.getShuffleMode();
			} else if (audioService != null) {
				current = audioService.getShuffleMode();
			} else {
				current = ShuffleMode.SEQUENTIAL;
			}
		}

		return current;
	}

	/**
	 * Records the first visible position and the pixel top of the first child, so refreshList can
	 * restore the exact offset. It also stores the playlist's player state name and current index.
	 * An empty list gives a top of 0.
	 */
	private void savePlayerState() {
		// Save list scroll position
		int index = getListView().getFirstVisiblePosition();

		// Need state of first list item, too
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
				edit.putInt("listTop", top);

				if (playlist != null) {
					edit.putString("playerState", playlist.getPlayerState()
							.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}

	// Create options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu
					.findItem(com.mivorio.dev245803.app307233.R.id.share);
			if (shareMenuItem != null) {
				// Set up the share provider with a share intent
				ShareActionProvider provider = (ShareActionProvider) shareMenuItem
						.getActionProvider();

				if (provider != null) {
					provider.setHistoryFileName("share_history.xml");
					provider.recordIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev245803.app307233.R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu
					.findItem(com.mivorio.dev245803.app307233.R.id.refresh);

			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev245803.app307233.R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = false;

		return (handled | super.onPrepareOptionsMenu(menu));
	}

	// Handle options menu selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// The repeat items are marked handled only when a playlist exists; otherwise they fall
		// through to UiHelper and super.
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
		// The shuffle items leave handled false, so the item is also offered to UiHelper and to
		// super.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}

			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			// Launch a share chooser
			startActivity(createShareIntent());
			handled = true;
			break;
		// Saves the scroll position first, so the list can return to it once the expanded playlist
		// arrives.
		case R.id.refresh:
			savePlayerState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}

		// ActionBar may have handled this; otherwise, call super
		return (handled || UiHelper.handleOptionsItem(this, item))
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is bound and its queue is the same playlist as this activity's,
	 * as judged by isSame.
	 */
	private boolean isPlaylistActive() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			Playlist queue = audioService.getPlaylist();
			result = playlist.isSame(queue);
		}

		return result;
	}

	/**
	 * Each item's id is the list row and its group id is the action; onContextItemSelected adds
	 * listOffset back to form the track index. The ringtone entry also requires telephony, and
	 * nothing is added for an invalid index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Call super
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int trackIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem track = playlist.getItem(trackIndex);

			if (track != null) {
				menu.setHeaderTitle(track.getTitle());

				// Group 6: track info
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Groups 1-4: ringtone, notification sound, alarm sound, share
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Maps a group to an action on listOffset plus the item id. Unknown groups return super's
	 * result directly. Every known group reports handled even when its guards skip the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;

		int index = item.getItemId();
		if (index != -1) {
			int trackIndex = listOffset + index;

			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					setAsRingtone(trackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;

					// Create send intent
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							// Get share text
							String shareText = getShareText(track);
							// An empty share text falls back to listening_to with the app name.
							if (shareText.length() == 0) {
								shareText = getString(
										R.string.listening_to,
										UiHelper.getAppName(this, themeId));
							}

							// Create send intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(
									this,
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
					}
				}
				break;
			case 6:
				// Show track info
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						track.getSourceType().isStream();
						this.pendingTrackInfoItem = track;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch
						// for pendingTrackInfoItem.
						this.showDialog(3);
					}
				}
				break;
			case 11:
			case 12:
				// Download the track into the cache, autoplaying for group 11
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isCacheable()
							&& !track.getSourceType().isStream()) {
						// Group 11 downloads and autoplays; group 12 only downloads. A bound cache
						// service is called directly; otherwise the request goes out as a DOWNLOAD
						// intent.
						boolean autoplay = item.getGroupId() == 11;
						if (cacheService != null) {
							cacheService.download(track.getUri(), false,
									autoplay);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev245803.app307233.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev245803.app307233.extra.FROM_URI",
									track.getUri());
							intent.putExtra(
									"com.mivorio.dev245803.app307233.extra.AUTOPLAY",
									autoplay);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						// Cancel the download of this track
						cacheService.cancelDownload(track.getUri());
					}
				}
				break;
			case 14:
				playTrack(trackIndex);
				break;
			case 15:
				playTrack(trackIndex);
				break;
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						// Pause applies only when the selected row is the service's current track
						// in the same playlist; for any other row nothing is sent.
						boolean matches = playlist.isSame(audioService
								.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex);

						if (matches) {
							audioService.applyPlaylist();
							audioService.setAutoPlay(false);

							// Tell the service to pause this file
							Intent intent = new Intent(
									audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						boolean matches = playlist.isSame(audioService
								.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex);

						if (matches) {
							audioService.applyPlaylist();
							audioService.setAutoPlay(false);

							// Tell the service to stop this file
							Intent intent = new Intent(
									audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 18:
				// Reset the track's progress
				if (audioService != null && playlist != null) {
					// For the service's current track, the player is reset as well as the stored
					// cache progress; for any other track only the cache progress goes to 0. The
					// list is redrawn only if something changed.
					boolean changed = false;
					boolean matches = playlist.isSame(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);

					if (matches) {
						audioService.applyPlaylist();
						audioService.setAutoPlay(false);
						audioService.reset();

						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackFile(trackIndex), 0);
						}

						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackFile(trackIndex), 0);
						changed = true;
					}

					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						// A bound cache service deletes at once; otherwise the DELETE intent is
						// handled whenever that service runs it.
						if (cacheService != null) {
							// Delete cached file and remove from cache
							cacheService.deleteDownload(track.getUri());
						} else {
							// Tell the service to delete this file; this might
							// not happen immediately
							Intent intent = new Intent(
									"com.mivorio.dev245803.app307233.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev245803.app307233.extra.FROM_URI",
									track.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds dialog 0 (about), dialog 2 (track info, whose inflated view is kept so
	 * onPrepareDialog can fill it) and dialog 3 (indeterminate progress). Closing dialog 2 by OK
	 * or cancel clears showingTrackInfo, so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			dialog = DialogFactory.createAboutDialog(this);
			break;
		case 2:
			// Track info dialog
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			break;
		case 3:
			// Progress dialog while getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog stops the fetch. removeDialog
							// discards it, so the next showDialog(3) builds a fresh one.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								Radio46024.this.removeDialog(3);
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
	 * Dialog 2 is filled only while showingTrackInfo is set. Each section, with its heading and
	 * line, is shown only when its text is non-empty, and a missing title uses track_has_no_title.
	 * Preparing dialog 3 starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(
								R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView
						.findViewById(R.id.artist_text);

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

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView
						.findViewById(R.id.album_text);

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
				TextView yearText = trackInfoView
						.findViewById(R.id.year_text);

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

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView
						.findViewById(R.id.description_text);

				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posting defers the scroll until after layout; scrolling before the
							// text is measured would have no effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
		} else if (id == 3) {
			// Get the track to use
			final AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				// Start the info task
				if (item.getSourceType().isStream()) {
					pendingTrackInfoItem = item;

					final ShoutcastMetadataTask task = new ShoutcastMetadataTask(
							new ShoutcastMetadataTask.MetadataCallback() {
								@Override
								public void onMetadataLoaded(
										ShoutcastMetadata metadata) {
									// Remove the progress dialog
									Radio46024.this.removeDialog(3);

									// No longer pending
									pendingTrackInfoItem = null;

									if (metadata != null
											&& metadata != ShoutcastMetadata
													.empty()) {
										// Lines are joined with the platform separator. The title
										// gets a blank line before the status page's song title.
										String newLine = System
												.getProperty("line.separator");

										// For example, an item title "A" and a song title "B" give
										// "A", a blank line, then "B".
										if (metadata.getSongTitle().length() > 0) {
											trackInfoTitle = item.getTitle()
													+ newLine + newLine
													+ metadata.getSongTitle();
										} else {
											trackInfoTitle = item.getTitle();
										}

										StringBuilder sb = new StringBuilder();
										int status = metadata.getStatus();
										// Any nonzero status is reported as online; 0 is offline.
										if (status != 0) {
											sb.append(getString(
													R.string.metadata_status_online));
										} else {
											sb.append(getString(
													R.string.metadata_status_offline));
										}
										sb.append(newLine);

										sb.append(getString(
												R.string.metadata_current_listeners,
												metadata.getCurrentListeners(),
												metadata.getUniqueListeners()));
										sb.append(newLine);

										sb.append(getString(
												R.string.metadata_peak_listeners,
												metadata.getPeakListeners()));
										sb.append(newLine);

										sb.append(getString(
												R.string.metadata_max_listeners,
												metadata.getMaxListeners()));
										sb.append(newLine);

										sb.append(getString(
												R.string.metadata_bitrate,
												metadata.getBitrate()));

										// Five lines joined by the line separator, with no
										// trailing separator: status, current and unique
										// listeners, peak listeners, maximum listeners, bitrate.
										trackInfoShoutcast = sb.toString();
									} else {
										trackInfoTitle = item.getTitle();
										trackInfoShoutcast = "";
									}

									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoDescription = item.getDescription();

									trackInfoScrollY = 0;
									showingTrackInfo = true;

									// Clear the task
									trackInfoTask = null;

									// Show info
									Radio46024.this.showDialog(2);
								}
							});

					trackInfoTask = task;

					task.execute(new String[] { item.getUri() });
				} else {
					pendingTrackInfoItem = item;

					TagsCallback callback = new TagsCallback() {
						@Override
						public void onTagsLoaded(TrackTags tags) {
							// Remove the progress dialog
							Radio46024.this.removeDialog(3);

							// No longer pending
							pendingTrackInfoItem = null;

							// Update properties
							trackInfoTitle = item.getTitle();

							if (tags != null) {
								trackInfoArtist = tags.getArtist();
								trackInfoAlbum = tags.getAlbum();
								trackInfoYear = tags.getYear();
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}

							trackInfoShoutcast = "";
							trackInfoDescription = item.getDescription();

							trackInfoScrollY = 0;
							showingTrackInfo = true;

							// Clear the task
							trackInfoTask = null;

							// Show info
							Radio46024.this.showDialog(2);
						}
					};

					if (item.isAsset()) {
						// The track is an asset

						final AssetTrackInfoTask task = new AssetTrackInfoTask(
								callback);
						trackInfoTask = task;

						try {
							String assetName = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							// For example, a folder "audio" and a URI "x.mp3" open the asset
							// "audio/x.mp3"; a null or empty folder uses the URI alone.
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}

							AssetFileDescriptor assetFd = getAssets().openFd(
									assetName);

							task.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// If the asset cannot be opened, the runnable shows the basic title
							// and description. Posting runs it after this prepare call and the
							// dialog's show have returned, so removeDialog(3) then acts on a
							// dialog that is already up.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Remove the progress dialog
										Radio46024.this.removeDialog(3);

										// No longer pending
										pendingTrackInfoItem = null;

										// Clear the task
										trackInfoTask = null;

										// Update properties
										trackInfoTitle = item.getTitle();

										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item
												.getDescription();

										trackInfoScrollY = 0;
										showingTrackInfo = true;

										// Show info
										Radio46024.this.showDialog(2);
									}
								});
							}
						}

					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(
								callback);
						trackInfoTask = task;

						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending item, the progress dialog is removed after it has shown, and an
				// error toast appears.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Remove the progress dialog
							Radio46024.this.removeDialog(3);

							// Show an error message
							Toast.makeText(
									Radio46024.this,
									R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On connect, the service instance is stored and the UI refreshed, and the timer blinks if
	 * this playlist is paused. The playlists are then reconciled. A service with no or an empty
	 * queue receives this playlist. An equivalent queue is adopted, so the activity, the adapter
	 * and the service share one object. Any other queue is left alone. A pending start then plays
	 * track 0.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname,
									   final IBinder binder) {
			// Cast the service binder and get the service instance
			audioService = (AudioService) ((ServiceBinder) binder).getService();
			serviceBound = true;

			updateNowPlaying();

			if (audioService != null) {
				if (isPlaylistActive()) {
					if (audioService.getPlayerState() == PlayerState.Paused) {
						startBlink();
					}
				}

				// See if the playlist has changed
				if (playlist != null && audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();

					// Does the service have a playlist?
					if (currentPlaylist == null
							|| currentPlaylist.getCount() == 0) {
						audioService.setPlaylist(playlist);
						audioService.applyPlaylist();
						audioService.setAutoPlay(false);
					} else {
						// Compare the playlists
						if (playlist.isEquivalent(currentPlaylist)) {
							playlist = currentPlaylist;
							audioService.applyPlaylist();
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
							if (adapter != null) {
								adapter.setPlaylist(currentPlaylist);
							}
						}
					}

					if (pendingStart) {
						// Tell the service to play the first track
						playTrack(0);

						pendingStart = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname,
									   final IBinder binder) {

			// Cast the service binder and get the service instance
			cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			cacheBound = true;

			// Asks the cache service to load its state from this activity's cache file.
			cacheService.requestLoad("Radio46024_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Receives cache broadcasts and does nothing with them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio46024 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Each run flips the current-time view between visible and invisible; startBlink and stopBlink
	 * start and stop the timer.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Brings each playlist item's cache state into line with files on disk and with the service's
	 * player state. It returns a Boolean telling whether anything changed, and onPostExecute
	 * redraws the list only in that case and only if the task was not cancelled. All reads go
	 * through its activity field.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Radio46024 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// fileExists becomes true only when wifi is reported and the cache path exists. In
				// every other case a cached entry is passed to setFileSaved(url, false).
				boolean wifi = NetworkState.isWifi();
				boolean connected = NetworkState.isAvailable();

				// Bring the cache state of every playlist item up to date
				if (activity.audioService != null) {
					boolean sameQueue = activity.playlist
							.isSame(activity.audioService.getPlaylist());

					AudioItem currentItem;
					if (sameQueue) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// The comparison item used when the service is playing a different
						// playlist.
						currentItem = AudioItem.empty();
					}

					int playlistSize = activity.playlist.getCount();
					for (int i = 0; i < playlistSize; ++i) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.getUri();
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(url);

								// Does the cached entry match the local file
								// state?
								if (cacheItem.isCached()) {
									boolean fileExists = false;

									if (wifi) {
										if (activity.cacheService != null
												&& url != null
												&& url.length() > 0) {
											File file = new File(
													activity.cacheService
															.getPath(url));
											if (file.exists()) {
												fileExists = true;
											}
										}
									}

									if (!fileExists) {
										activity.cacheService.setFileSaved(url,
												false);
										changed = true;
									}
								}

								// Adjust the state of the item
								CacheState state = cacheItem.getState();
								// With a connection, queued cacheable non-stream items are handed
								// back to the downloader.
								if (connected && state == CacheState.QUEUED) {
									if (item.isCacheable()
											&& !item.getSourceType().isStream()) {
										activity.cacheService.download(
												item.getUri(), false, false);
									}
								} else if (state == CacheState.PLAYING
										|| state == CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any item that is not the
									// service's current track of this playlist is reset to
									// STOPPED.
									if (!sameQueue || !isCurrentItem) {
										// Shouldn't be playing
										activity.cacheService.setStatus(url,
												CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's mark follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (sameQueue) {
								if (isCurrentItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService
												.isStreaming()) {
											activity.cacheService.setStatus(
													url, CacheState.STREAMING);
											changed = true;
										} else {
											activity.cacheService.setStatus(
													url, CacheState.PLAYING);
											changed = true;
										}
									} else if (activity.audioService
											.isPaused()) {
										activity.cacheService.setStatus(url,
												CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// No audio service
					int playlistSize = activity.playlist.getCount();
					for (int i = 0; i < playlistSize; ++i) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.getUri();

							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(url);

								// Does the cached entry match the local file
								// state?
								if (cacheItem.isCached()) {
									boolean fileExists = false;

									if (wifi) {
										if (activity.cacheService != null
												&& url != null
												&& url.length() > 0) {
											File file = new File(
													activity.cacheService
															.getPath(url));
											if (file.exists()) {
												fileExists = true;
											}
										}
									}

									if (!fileExists) {
										activity.cacheService.setFileSaved(url,
												false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// A cancelled task does not touch the adapter, even if it finished its loop.
			if (!isCancelled()) {
				if (changed) {
					// Update UI
					BaseAdapter adapter = (BaseAdapter) activity
							.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private Toast toast = null;

	/**
	 * Assumes telephony when no TelephonyManager is returned; otherwise a phone type of
	 * PHONE_TYPE_NONE means no telephony.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, a non-stream track,
	 * and telephony when the type is a ringtone. It then starts SetRingtoneService with the item,
	 * the folder and the type. Each failed check shows its own toast instead.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;

				if (track != null) {
					if (track.getSourceType().isStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!(hasTelephony()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// Start the set ringtone service
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.mivorio.dev245803.app307233.SetRingtoneService.AUDIO_ITEM",
									track);
							intent.putExtra(
									"com.mivorio.dev245803.app307233.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.mivorio.dev245803.app307233.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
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
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this file are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String result = null;

		switch (type) {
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

	/**
	 * Prefers the service's now-playing text, skipping empty text and the no_track string, then
	 * adds the URI if it is shared. Without a current service track it uses the playlist's current
	 * item. For example, now-playing "X" with shared URI "u" gives listening_to("X") followed by "
	 * u". An empty result falls back to listening_to with the app name.
	 */
	private Intent createShareIntent() {
		String shareText = "";

		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlayingText = audioService.getNowPlayingText();

			String listening = "";
			if (nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals(Radio46024.this
							.getString(R.string.no_track))) {
				listening = getString(R.string.listening_to, nowPlayingText);
			}

			shareText = listening;

			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null) {
				if (currentItem.isUriShared()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.getUri();
				}
			}
		} else if (playlist != null) {
			if (playlist.getCurrentIndex() != -1) {
				AudioItem track = playlist.getCurrentItem();
				shareText = getShareText(track);
			}
		}

		if (shareText.length() == 0) {
			shareText = getString(com.mivorio.dev245803.app307233.R.string.listening_to,
					UiHelper.getAppName(this, themeId));
		}

		Intent result = new Intent(Intent.ACTION_SEND);
		result.setType("text/plain");
		result.putExtra(Intent.EXTRA_TEXT, shareText);

		return result;
	}

	private String getShareText(AudioItem track) {
		String shareText = "";

		if (track != null) {
			String title = track.getTitle();

			if (title != null && title.length() > 0) {
				String album = track.getAlbum();
				String artist = track.getArtist();
				String year = track.getYear();

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The text is the title, then album, artist and year in that order inside
				// parentheses, separated by ", ", then the URI if shown. Example: title "T",
				// artist "A", year "1999" gives "T (A, 1999)". A non-empty result is wrapped in the
				// listening_to string.
				shareText = title;
				if (hasAlbum || hasArtist || hasYear) {
					shareText += " (";

					if (hasAlbum) {
						shareText += album;
						if (hasArtist) {
							shareText += ", " + artist;
						}
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasArtist) {
						shareText += artist;
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasYear) {
						shareText += year;
					}

					shareText += ")";
				}

				if (track.isUriShared()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += track.getUri();
				}
			} else {
				// An untitled track shares its URI alone; a null or empty URI leaves the text
				// empty, so nothing is wrapped and callers use their fallback.
				String uri = track.getUri();
				if (uri == null || uri.length() <= 0) {
					uri = "";
				} else {
					uri = track.getUri();
				}

				shareText = uri;
			}
		}

		if (shareText.length() > 0) {
			shareText = getString(com.mivorio.dev245803.app307233.R.string.listening_to,
					shareText);
		}

		return shareText;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Nothing is done for either result
			if ("com.mivorio.dev245803.app307233.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev245803.app307233.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Previous and next go
	 * through the service when it plays this playlist; otherwise they move the local playlist and
	 * redraw the list. Shuffle toggles between the two modes, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.applyPlaylist();

					// Tell the service to play this track
					Intent intent = new Intent(audioService.getPlayAction(),
							null, Radio46024.this, audioService.getClass());
					intent.putExtra(
							"com.mivorio.dev245803.app307233.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.mivorio.dev245803.app307233.extra.PLAYER_TYPE",
							3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Tell the service to pause this file
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Radio46024.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Tell the service to stop this file
					Intent intent = new Intent(audioService.getStopAction(),
							null, Radio46024.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					// Tell the service to go back to the previous track
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, Radio46024.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio46024.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					// Tell the service to advance to the next track
					Intent intent = new Intent(audioService.getNextAction(),
							null, Radio46024.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceType.MANUAL);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio46024.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode shuffleMode = currentShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = (playlist != null) ? playlist.getRepeat() : RepeatMode.OFF;

				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Reacts to playlist manager results. Load and expand results install the manager's current
	 * playlist, keeping the old shuffle mode and forcing repeat OFF. A failed load falls back to
	 * expansion, and an expansion error only hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app307233.Radio46024.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// The playlist has been loaded
				boolean updateService = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist()
						.isSame(playlist)));

				// updateService was computed above against the old playlist, before it is replaced here.
				// It is true only when the service has no queue or is already on that old queue,
				// so the direct setPlaylist below runs only in those two cases.
				RepeatMode repeatMode = RepeatMode.OFF;
				// Read before the playlist field is replaced, so the old playlist's shuffle mode
				// carries over to the new one.
				ShuffleMode shuffleMode = currentShuffleMode();

				// Set shuffle and repeat modes
				Playlist newPlaylist = Radio46024_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Apply the loaded playlist object
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					applyPlaylist(playlist);
					refreshList(getListView());

					// The freshly loaded list is handed back to the manager and saved again.
					savePlaylist();

					if (updateService) {
						// Set the audio service playlist
						audioService.setPlaylist(playlist);
						audioService.applyPlaylist();
					}

					updateNowPlaying();

					if (audioService != null) {
						if (isPlaylistActive()) {
							if (audioService.getPlayerState() == PlayerState.Paused) {
								startBlink();
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app307233.Radio46024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app307233.Radio46024.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.mivorio.dev245803.app307233.Radio46024.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Playlist has been expanded
				boolean updateService = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist()
						.isSame(playlist)));

				// As in the loaded branch, updateService was computed against the playlist that was
				// current before this replacement.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = currentShuffleMode();

				// Set shuffle and repeat modes
				Playlist newPlaylist = Radio46024_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Apply the expanded playlist object
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					applyPlaylist(playlist);
					refreshList(getListView());

					if (updateService) {
						// Set the audio service playlist
						audioService.setPlaylist(playlist);
						audioService.applyPlaylist();
					}
				}

				// Clear the refresh indicator
				hideRefreshProgress();
			} else if ("com.mivorio.dev245803.app307233.Radio46024.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra(
						"com.mivorio.dev245803.app307233.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// contain.
					PlaylistManagerStatus error = PlaylistManagerStatus.valueOf(status);
					switch (error) {
					case ERROR_EXPANDING:
						// Hide the progress spinner
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * If the refresh item does not exist yet, the request is kept in refreshPending and honoured
	 * when the menu is created.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}

	/**
	 * Acts only when the service is playing this playlist. The title is set only while titleView
	 * is null, and a position of -1 shows "0:00". While playing, the progress tick is rescheduled
	 * for one second later; pending ticks are removed first, so only one is ever queued.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Update the progress indicator
				int position = audioService.getPosition();

				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Refreshes the seek bar if present and the time text, then reposts itself every 1000 ms while
	 * the service is playing. The loop stops on the first tick after playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Update the seekbar
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Update the time marker
					int position = audioService.getPosition();

					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED, or with
	 * PLAYLIST_NOT_LOADED, which makes the receiver start an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev245803.app307233.Radio46024.PlaylistManager.action.LOAD",
				null,
				this,
				Radio46024_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME",
				"Radio46024_playlist.json");
		intent.putExtra(
				"com.mivorio.dev245803.app307233.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev245803.app307233.Radio46024.PlaylistManager.action.SAVE",
				null,
				this,
				Radio46024_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME",
				"Radio46024_playlist.json");

		// The playlist is passed through the manager's static current-playlist slot before the
		// service starts, so the slot must be set first.
		Radio46024_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Playing counts only if this playlist is the service's queue. Exactly one of play and pause
	 * is visible, and a missing button is looked up again on each call.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlaylistActive();

		// Update play/pause buttons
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
	 * A single Toast is reused, so a new message replaces the text on screen instead of queueing
	 * another toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Ignores every broadcast unless the service is playing this playlist. State changes update
	 * the buttons, the blink and the seek bar, then redraw the list. Position broadcasts update
	 * the time display, and error broadcasts show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (isPlaylistActive()) {
				if ("com.mivorio.dev245803.app307233.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent
							.getStringExtra("com.mivorio.dev245803.app307233.extra.STATE");
					intent.getIntExtra(
							"com.mivorio.dev245803.app307233.extra.PLAYER_TYPE", 0);

					// valueOf throws if the state extra is missing or names no PlayerState.
					PlayerState newState = PlayerState.valueOf(stateName);
					switch (newState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();

						// Reset position
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// Stop playing
						resetSeekBar();

						updatePlayPauseButtons(false);
						stopBlink();

						// After a stop, the title is cleared unless it already shows no_track.
						if (statusText != null) {
							if (!statusText
									.equals(Radio46024.this
											.getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);

						startBlink();
						break;
					default:
						break;
					}

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app307233.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Update the seek bar progress
						int position = intent.getIntExtra(
								"com.mivorio.dev245803.app307233.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);

						// Display current time
						setCurrentTime(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra(
								"com.mivorio.dev245803.app307233.extra.SEEK_POSITION", 0);

						// Display current time
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev245803.app307233.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					// Refresh current title

					String nowPlayingText = intent
							.getStringExtra("com.mivorio.dev245803.app307233.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. A real text is blanked when the service is
					// stopped and the title already holds something other than no_track.
					if (nowPlayingText == null
							|| nowPlayingText.length() == 0) {
						nowPlayingText = Radio46024.this
								.getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getPlayerState() == PlayerState.Stopped) {
							if (statusText != null) {
								if (!statusText
										.equals(Radio46024.this
												.getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev245803.app307233.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if ("com.mivorio.dev245803.app307233.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev245803.app307233.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the text is still saved with the
	 * instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void startBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * After the blink stops, the time view is left visible whatever phase it was in.
	 */
	private void stopBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		// Reset position
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The parameter shadows the playlist field. If the service's queue is not identical to the
	 * field, the new playlist is accepted only when isSame holds. The current index is kept if it
	 * still points at the service's current item; otherwise the item is looked up in the new list
	 * by identity and then by URI. For example, a service current item found at index 4 makes 4
	 * the new index. An incompatible queue returns without handing anything over.
	 */
	private void applyPlaylist(Playlist playlist) {
		// Hand the playlist to the service, keeping its current track
		if (audioService != null && playlist != null) {
			Playlist queue = audioService.getPlaylist();

			if (queue != null) {
				Playlist.prepare();

				if (!queue.isIdentical(this.playlist)) {
					// See if the current track in the service can be found in
					// the loaded playlist
					if (queue.isSame(playlist)) {
						int trackIndex = queue.getCurrentIndex();
						if (trackIndex == -1
								|| !AudioItem.areSame(queue.getItem(trackIndex),
										audioService.getCurrentItem())) {
							AudioItem track = audioService.getCurrentItem();

							if (track != null) {
								// See if it can be found in the new queue
								trackIndex = playlist.indexOf(track);
								if (trackIndex == -1) {
									// See if it can be found by matching
									// URI
									trackIndex = playlist.indexOfFile(track
											.getUri());
								}
							} else {
								trackIndex = -1;
							}
						}

						if (playlist.isValidIndex(trackIndex)) {
							playlist.setCurrentIndex(trackIndex);
						}
					} else {
						// The queue wasn't compatible
						return;
					}
				}

				// Keep the service's player state
				playlist.setPlayerState(audioService.getPlayerState());
			}

			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
		}
	}
}
