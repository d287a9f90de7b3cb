/*
 * Shows the radio screen: a list of tracks with play, pause and stop controls that drive a bound
 * AudioService. onCreate builds the playlist directly from resource arrays, or for an expandable
 * playlist asks Radio46021_PlaylistManager to load or expand it; that service reports back through
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and registers
 * three receivers, and onStop unbinds, unregisters them and saves the playlist, so the two calls
 * must stay paired. The shared fields playlist and audioService link the list adapter, the player
 * buttons and the service, and the trackInfo fields carry the track info dialogs across
 * recreation.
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

import java.io.File;
import java.io.IOException;

/**
 * Extends a list activity whose ListView shows the playlist, and handles the player button clicks
 * itself through onClick.
 */
public class Radio46021 extends SherlockListActivity
		implements View.OnClickListener {
    private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance of this screen shares one helper; onCreate asks it for the action
	 * bar display options under the key "list".
	 */
	private static UiHelper.ListThemeHelper listThemeHelper = new UiHelper.ListThemeHelper();

    /**
     * -1 means no theme has been chosen yet; onCreate fills it in from UiHelper on the first call
     * and reuses it for the action bar and the share text.
     */
    int themeId = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * serviceBinding is set as soon as bindService is requested and serviceBound once the
	 * connection arrives; onStart checks both so a pending bind is not requested twice, and onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set and cleared only by cacheServiceConnection.
	 */
	private boolean cacheServiceBound;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in every onPause.
	 */
	private boolean configRetained;
	
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * These flags decide which entries onCreateContextMenu adds and which ones
	 * onContextItemSelected acts on; ringtone, notification and alarm start out false, so those
	 * groups are not offered.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	/**
	 * Decides whether the refresh item is kept in the options menu; it is true whenever the
	 * playlist is expandable.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Records a request to show the refresh spinner that arrived before refreshMenuItem existed;
	 * onCreateOptionsMenu uses it and it is saved across recreation.
	 */
	private boolean progressWhenReady;

	/**
	 * Both the context menu builder and onContextItemSelected check these flags, so an entry can
	 * only act if it was offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	private Playlist playlist;
	private boolean playlistExpandable;

	/**
	 * onCreate clears it; bindListAdapter and onServiceConnected each start track 0 when it is set
	 * and then clear it, whichever of the two runs with a playlist and a service first.
	 */
	private boolean startPlaybackPending;

	private TextView timeCurrentView;
    /**
     * Toggled by blinkTask to alternate the elapsed time view between visible and invisible.
     */
    private boolean blinkVisible = false;

    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, stored even when no title view exists so that
     * onSaveInstanceState can keep it under "StatusText".
     */
    private String statusText;
	
	/**
	 * trackInfoShowing and the trackInfo strings feed dialog 2, and a non-null trackInfoItem means
	 * dialog 3 is still fetching data; all of them are saved in onSaveInstanceState and restored
	 * in onCreate.
	 */
	boolean trackInfoShowing;
	AudioItem trackInfoItem;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The running metadata or tag task; the cancel listener of dialog 3 and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * A single Toast is reused by showToast, so repeated mode changes replace the visible text
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Used by onPrepareDialog to post dialog changes so they run after the current preparation
	 * returns.
	 */
	private final Handler handler = new Handler();

	private ImageView backgroundImage;

	private AudioCacheStore cacheStore;
	
    /**
     * Added to ListView positions in the click and context menu handlers to turn them into
     * playlist indices.
     */
    private int playlistOffset;

    /**
     * Captured in onSaveInstanceState and onRestoreInstanceState, then applied once in onResume
     * and cleared so it is not applied again.
     */
    private Parcelable listScrollState;
    private CacheSyncTask cacheSyncTask;

    private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	 
	private ImageButton playButton;
	private ImageButton pauseButton; 
	private ImageButton stopButton;
	/**
	 * Stays -1 when the default display is unavailable.
	 */
	private int rotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, including the ViewStub
        // lookup.
        setContentView(R.layout.audio_list);
		
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from radio_controls instead of replacing
			// it with the stub's inflated id.
			viewStub.setInflatedId(View.NO_ID);
			View radioControls = viewStub.inflate();
			// The stub is hidden when inflation gives nothing; otherwise only the track title
			// color is adjusted.
			if (radioControls == null) {
				// If no viewStub inflated, make sure the viewStub is not visible
				viewStub.setVisibility(View.GONE);
			} else {
                // Set the track title text color.
                TextView trackTitle = radioControls.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // ColorParser may throw IllegalArgumentException; the exception is
                        // swallowed, so the title keeps the color from its layout.
                        trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // If color not valid, do not set.
                    }
                }
            }
		}
		
        // Watch for touches on the player buttons.
       	if (playButton == null) {
       		// Each button is looked up only once and may be missing from the layout; the
       		// activity's onClick handles clicks from all three.
       		playButton = (ImageButton) findViewById(R.id.play);
       	}
        if (playButton != null)
        	playButton.setOnClickListener(this);

        if (pauseButton == null) {
       		pauseButton = (ImageButton) findViewById(R.id.pause);
       	}
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);

        if (stopButton == null) {
        	stopButton = (ImageButton) findViewById(R.id.stop);
       	}
        if (stopButton != null)
        	stopButton.setOnClickListener(this);
 
        // The theme is resolved only when it is still unset, so an already chosen theme is kept.
        if (themeId == -1) {
        	themeId = UiHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	// The display options come from the shared list theme helper before the theme is
        	// applied to the same action bar.
        	UiHelper.setupActionBar(
        			actionBar,
        			false,
        			listThemeHelper.getDisplayOptions(this, "list"));
        	
        	UiHelper.applyTheme(this, actionBar, themeId);
        }
        
        // Register context menu for list view.
        ListView lv = getListView();
        // A long press on a row then goes through onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(lv);

        // Load and set background image.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio46021_background_image);
        }
        
        // Add frosting to the background.
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
        	int frostingColor = 2134061875;
        	frosting.setBackgroundColor(frostingColor);
        }
        
        // Restore state variables.
       	boolean gettingTrackInfo = false;
		// The keys read here must match the ones written in onSaveInstanceState; a restored
		// trackInfoItem means a track info fetch was in progress when the old instance went away.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Get current track title.
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, because the service broadcasts that would
			// normally set it may not arrive until later.
			if (statusText != null) 
				setTrackTitle(statusText);
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");			
		}
        // Always cleared after restoring, so a recreated screen never starts playback by itself.
        startPlaybackPending = false;
		
		// Create playlist.
		if (! Radio46021_PlaylistManager.isLoadingOrExpanding(this)) { 
			// Runs only while the playlist manager is neither loading nor expanding, so the screen
			// does not start a second load on top of a running one.
			playlistExpandable = 
					Playlist.isExpandable(this, R.array.Radio46021_track_types, R.array.Radio46021_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// The maximum age passed is 0 while the track info dialog is open or being
				// fetched, and one day (86,400,000 ms) otherwise.
				loadPlaylist(
						((trackInfoShowing) || (gettingTrackInfo)) ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// A playlist that cannot be expanded is built directly from the four resource
				// arrays with automatic advance and repeat off; on a fresh instance playlist and
				// audioService are both null, so getShuffleMode returns SEQUENTIAL.
				Playlist.Builder builder = new Playlist.Builder(this)
					.setFilebase("Radio46021/radio_playlist_307233_245803_46021")
					.setTracks(this, R.array.Radio46021_track_files, R.array.Radio46021_track_titles, R.array.Radio46021_track_descriptions, R.array.Radio46021_track_types)
					.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(Playlist.RepeatMode.OFF)
					.setOwnerName(getClass().getName());
							
				playlist = builder.build();
				bindListAdapter(lv);
			}
		} else {
			// While the manager is busy, a fresh start works out expandability again, but a
			// recreated instance keeps the value restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio46021_track_types, R.array.Radio46021_track_files);				
				refreshActionNeeded = playlistExpandable;
			}
			// If the refresh item does not exist yet, this only sets progressWhenReady, and
			// onCreateOptionsMenu shows the spinner later.
			if (Radio46021_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
        // Hardware volume keys then adjust the music stream even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);
       	SessionTracker.start(this);
        
       	// Get the screen rotation.
       	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
       	// The rotation is read only when a default display is available; otherwise the field keeps
       	// -1.
       	Display display = wm.getDefaultDisplay();
       	if (display != null) {
       		rotation = display.getRotation();
       	}
	}

	@Override
    protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);
		
		UiHelper.updateActionBar(getSupportActionBar(), themeId);

		// Read on every start, so a change made in preferences takes effect when the screen
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);
		
        // Attach to audio service...
        if ((! serviceBound) && (! serviceBinding)) {
            // The binding flag is set before bindService returns, so a second onStart before the
            // connection arrives will not bind again.
            serviceBinding = true;
            Intent intent = new Intent(
        			"com.mivorio.dev245803.app307233.audio.action.START",
                    null, 
                    this, 
                    AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app307233.extra.PLAYER_TYPE", 3);
        	// BIND_AUTO_CREATE creates the audio service if it is not running; the START action
        	// and the player type extra travel with the binding intent.
        	bindService(
        			intent, 
        			audioServiceConnection, 
        			Context.BIND_AUTO_CREATE);
        }

        // Attach audio service receiver.
       	if (audioServiceReceiver == null) {
			// The five actions cover state, now playing text, position, track changes and errors,
			// and AudioServiceReceiver handles them only while this screen's playlist is the
			// active one.
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev245803.app307233.broadcast.STATE_CHANGED");
			iFilter.addAction("com.mivorio.dev245803.app307233.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.mivorio.dev245803.app307233.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.mivorio.dev245803.app307233.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.mivorio.dev245803.app307233.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, iFilter);
		}
       	
       	// Register ringtone receiver.
     	if (ringtoneReceiver == null) {
     		// Receives the result broadcasts of SetRingtoneService, which setTrackAsSound starts.
     		IntentFilter iFilter = new IntentFilter("com.mivorio.dev245803.app307233.SetRingtoneService.RINGTONE_SET");
     		iFilter.addAction("com.mivorio.dev245803.app307233.SetRingtoneService.ERROR");
     		iFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, iFilter);
    		}
     	}
     	
    	// Register playlist receiver.
        if (playlistReceiver == null) {
        	// Receives the load, not loaded, save, expand and error broadcasts that follow
        	// loadPlaylist, savePlaylist and expandPlaylist.
        	IntentFilter iFilter = new IntentFilter("com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	iFilter.addAction("com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	iFilter.addAction("com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	iFilter.addAction("com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	iFilter.addAction("com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.ERROR");
        	iFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	playlistReceiver = new PlaylistManagerReceiver();
    		if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, iFilter);
    		}
        }
        
        // On the first start audioService is still null and this does nothing; after a restart the
        // old service reference is still held, since only onDestroy clears it.
        updateNowPlaying();
    }

    @Override
	protected void onRestart() {
    	super.onRestart();

    	// Only expandable playlists look at the manager status: EXPANDED expands again, SAVED
    	// reloads with a one day limit, and any other status changes nothing.
    	if (playlistExpandable) {
    		ActivityTracker.onRestart();
        	// Continue according to the playlist manager status.
			PlaylistManagerStatus expandStatus = Radio46021_PlaylistManager.readStatus(this);
			if (expandStatus == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (expandStatus == PlaylistManagerStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
    	}
	}
    
    @Override
	protected void onResume() {
    	super.onResume();
    	
  		// Restores the list scroll position saved by the instance state callbacks, then drops it
  		// so a later resume does not jump back.
  		if (listScrollState != null) {
    		getListView().onRestoreInstanceState(listScrollState);
    		listScrollState = null;
    	}

    	ActivityTracker.onResume(this);
	}

    @Override
	public void onBackPressed() {
    	ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
    protected void onPause() {
		ActivityTracker.onPause(this);
        super.onPause();
       
        // Save state when pausing the activity.
		savePlaybackState();
        
		// Runs after savePlaybackState, so the next onCreate or bindListAdapter sees the list
		// position and player state of this pause.
		configRetained = false;
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
		}
	}
	
	@Override
    protected void onStop() {
		super.onStop();
		
        if (playlistExpandable) {
	        // No save is started while the manager is already saving or expanding, so two writes
	        // of the playlist file never run at once.
	        if (! Radio46021_PlaylistManager.isSavingOrExpanding(this)) {
	        	savePlaylist();
	        }
        }

       	// A running cache sync is cancelled because its results would no longer be shown.
       	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
       	}
       	
        // Unbind from audio service.
        if (serviceBound || serviceBinding) {
        	// unbindService is called whether the connection has arrived or is still pending; both
        	// flags are cleared so the next onStart binds again.
        	unbindService(audioServiceConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }
        
        // Release audio service receiver.
        if (audioServiceReceiver != null) {
        	// Each receiver registered in onStart is unregistered here and its field set to null,
        	// so the next onStart registers a fresh one.
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        // Release ringtone receiver.
        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        // Release playlist receiver.
        if (playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
    	// The cached views are dropped so they are looked up again after a restart; the pending
    	// progressUpdater is removed so it stops polling the service while the screen is hidden.
    	trackTitleView = null; 
    	seekBar = null;
    	if (timeCurrentView != null)
    		timeCurrentView.removeCallbacks(progressUpdater);
        
    	// Clears both the spinner and any deferred spinner request.
    	hideRefreshProgress();
        
    	ActivityTracker.onStop(this);
    }

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);

		super.onDestroy();
		
        // A track info task still running is cancelled so its callback cannot try to show a dialog
        // on a destroyed activity.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
		}

        trackInfoItem = null;

		audioService = null;

	   	// The background drawables are detached so the image can be released together with the
	   	// activity.
	   	if (backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
	}
	
	/**
	 * Capture that the non-configuration object is being 
	 * retained and will be passed to the new activity
	 */
	@Override
    public Object onRetainNonConfigurationInstance() {
		// The next onPause clears this flag again.
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save state of track list.
		listScrollState = getListView().onSaveInstanceState();
		// The state is also kept in listScrollState, so onResume reapplies it when the activity
		// comes back without being recreated.
		outState.putParcelable("listState", listScrollState);

		// Save state of track info. 
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset of the open track info dialog is read from its ScrollView and is only
		// written while the dialog is showing.
		if (trackInfoShowing) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		// The trackInfo strings are saved even when no dialog is open, so a fetch that finishes
		// after recreation still has the fields it fills.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// The deferred spinner request, the refresh flag and expandability are saved so onCreate
		// and onCreateOptionsMenu can rebuild the action bar the same way.
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Save player status.
		outState.putString("StatusText", statusText); 
	}
	
	/** 
	 * Called after onCreate() if saved state has been saved.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate and before onResume, which then applies listScrollState.
		super.onRestoreInstanceState(savedInstanceState);
		
		// Get state of track list.
		listScrollState = savedInstanceState.getParcelable("listState");
	}

	private void expandPlaylist() {	        	
		// Expand the playlist.
		Intent intent = new Intent(
				"com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
				Radio46021_PlaylistManager.class);

		// The playlist built here has the same file base and modes but no tracks; the manager
		// fills it from the resource arrays named in the intent.
		Playlist.Builder builder = new Playlist.Builder(this)
			.setFilebase("Radio46021/radio_playlist_307233_245803_46021")
			.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(Playlist.RepeatMode.OFF)
			.setOwnerName(getClass().getName());
		
		Playlist p = builder.build();
		if (p != null) {
			// The playlist is handed over through a static field before the service starts, so the
			// manager can pick it up when it handles EXPAND.
			Radio46021_PlaylistManager.setCurrentPlaylist(p);

			// The extras carry the track arrays by resource id, the JSON file name, and a flag
			// asking the manager to save the result once expansion ends.
			intent.putExtra(
					"com.mivorio.dev245803.app307233.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Radio46021_track_files);
			intent.putExtra(
					"com.mivorio.dev245803.app307233.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Radio46021_track_titles);
			intent.putExtra(
					"com.mivorio.dev245803.app307233.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Radio46021_track_descriptions);
			intent.putExtra(
					"com.mivorio.dev245803.app307233.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Radio46021_track_types);
			intent.putExtra(
					"com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME", 
					"Radio46021_playlist.json");
			intent.putExtra(
					"com.mivorio.dev245803.app307233.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
					true);

			// The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and
			// PlaylistManagerReceiver hides the spinner shown next.
			startService(intent);
			
			showRefreshProgress();
		} else {
			// If no playlist could be built, the user is told and the list is bound to whatever
			// playlist is already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        	bindListAdapter(getListView());
		}
	}
	
	private void bindListAdapter(ListView lv) {
		if (lv == null) return;
		
		// The adapter is created once; later calls only give it the new playlist so the ListView
		// keeps its adapter.
		if (getListAdapter() == null) {
			setListAdapter(
					new PlaylistAdapter(
							this, 
							playlist,
							R.layout.audio_list_row_radio46021));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the ListView scroll position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Reads the position written by savePlaybackState; with nothing saved the list starts
			// at row 0 with offset 0.
			int listIndex = prefs.getInt("listIndex", 0);
			int listTop = prefs.getInt("listTop", 0);
			getListView().setSelectionFromTop(listIndex, listTop);
		}
		
		// Handle pending playback.
		if (startPlaybackPending && (playlist != null) && (audioService != null)) {
			// Track 0 starts only when the service is stopped, or paused on another playlist; a
			// pause on this same playlist is left alone, and the pending flag is cleared in every
			// case.
			boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
			if ((audioService.isStopped()) || 
				((audioService.isPaused()) && (isSamePlaylist == false))) {
				playTrack(0);
			}
			startPlaybackPending = false;
		}
	}
	
	/**
	 * The item comes from the adapter, so trackIndex is a list adapter position. The playlist index is
	 * set before the null check, so it changes even when nothing plays.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem trackItem = (AudioItem) getListAdapter().getItem(trackIndex);
		if (trackItem == null) {
			return;
		}

		// Nothing is sent without a service; with one, the service first takes this playlist and
		// only then gets the play intent carrying the track index.
		if (audioService != null) {			
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(), 
					null, 
					this, 
					audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app307233.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
       		// Clearing the cached view makes updateNowPlaying fetch the new now playing text
       		// instead of keeping the old title.
       		trackTitleView = null;
		
			// Without a binding, the play intent is also used to bind, and onServiceConnected
			// updates the display; when already bound the display is updated now.
			if (! serviceBound) {
				serviceBinding = true;
				bindService(
						intent, 
						audioServiceConnection, 
						Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// With an offset of 0, a tap on row 3 plays playlist index 3; negative results are
		// ignored.
		int pos = playlistOffset + position;
		if (pos >= 0) 
			playTrack(pos);

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Sets the mode on the service and on this playlist, stores its name under REPEAT_MODE in the
	 * shared AudioActivity preferences, and shows a toast only for non-empty text: menu items pass
	 * null, the repeat button passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		// Record repeat mode in preferences.
		SharedPreferences prefs = getSharedPreferences(
        		"com.mivorio.dev245803.app307233.AudioActivity", 
        		Context.MODE_PRIVATE);
		// commit writes synchronously, so the saved mode is in place before the method returns.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * Works like setRepeatMode but stores PLAYLIST_MODE, and sets the mode separately on this
	 * playlist and on the service's playlist, which may be a different object.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
		}
    	
		// The service's playlist is changed too, so an already running sequence follows the new
		// mode at once.
		Playlist p = null;
		if (audioService != null)
    		p = audioService.getPlaylist();
		if (p != null)
			p.setShuffleMode(shuffleMode);
		
		// Record shuffle mode in preferences.
		SharedPreferences prefs = getSharedPreferences(
        		"com.mivorio.dev245803.app307233.AudioActivity", 
        		Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * Precedence is this playlist's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.getShuffleMode();
			else {
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode(); 
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaybackState() {
		// Find the index of the first visible view
        int index = getListView().getFirstVisiblePosition();

        // Get the top of the first visible view
        View v = getListView().getChildAt(0);
        // For example, row 5 scrolled up by 20 pixels saves index 5 and top -20, which
        // bindListAdapter passes back to setSelectionFromTop; an empty list saves top 0.
        int top = (v == null) ? 0 : v.getTop();
		
        // Save the list view state (item position).
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// These are activity private preferences, separate from the shared file used for
				// the repeat and shuffle modes.
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
			
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

    ///////////////////////////////////////////////////////////////////////////
    // Options menu methods
    ///////////////////////////////////////////////////////////////////////////    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The radio menu is inflated first and the default menu is appended after it, so the radio
        // items come first.
        MenuInflater inflater = getSupportMenuInflater(); 
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // Add menu items.        
        if (shareMenuEnabled) {
        	// The share provider gets a history file and an intent built when the menu is created,
        	// so the shared text is the one current at that moment.
        	MenuItem shareMenuItem = menu.findItem(R.id.share);
        	if (shareMenuItem != null) {
		        ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (provider != null) {
					provider.setHistoryFileName("share_history.xml");
					provider.recordIntent(createShareIntent());
				}
        	}
        } else {
	        menu.removeItem(R.id.share);
        }
	    
        inflater.inflate(R.menu.default_options_menu, menu);
        
        // The refresh item is kept and remembered only for expandable playlists; if a spinner was
        // requested before the menu existed, it is shown now.
        if (refreshActionNeeded) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (progressWhenReady) {
        		showRefreshProgress();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handle a menu option selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        // Only cases that set handled stop the fallback below; the shuffle items leave it false,
        // so UiHelper and the superclass are still asked after the mode changes.
        switch (item.getItemId()) {
        case R.id.stop:
    		if (audioService != null) {
    			Intent intent = new Intent(
    					audioService.getStopAction(), 
    					null, 
    					this, 
    					audioService.getClass());
    			startService(intent);
    		}
          	handled = true;
        	break;
        	
        case R.id.refresh:
 			// The list position is saved before expanding, so bindListAdapter can restore it when
 			// the expanded playlist arrives.
 			savePlaybackState();
        	expandPlaylist();
          	handled = true;
        	break;
        	
        case R.id.share:
        	// Create a sharing intent with a text message.
        	startActivity(createShareIntent());
          	handled = true;
        	break;
         	
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	break;

        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        	
        // The repeat items count as handled only when a playlist exists; otherwise they fall
        // through to the fallback below.
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
              	handled = true;
        	}
        	break;

        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
              	handled = true;
        	}
        	break;

        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
              	handled = true;
        	}
        	break;

        case R.id.goto_current_track:
        	Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
          	handled = true;
        	break;

        default:
        	break;
        }
        
        // UiHelper is asked first and the superclass only if UiHelper does not handle the item.
        if (! handled) {
        	handled = UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }
       
        return handled;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Context menu methods
    ///////////////////////////////////////////////////////////////////////////    

	/**
	 * Checks if this activity's playlist is the audio service's playlist.
	 * @return true if the audio service uses this playlist.
	 */
    private boolean isPlaylistActive() {
 		// True only when both objects exist and isSame matches this playlist with the service's;
 		// the receiver, buttons and now playing display all depend on it.
 		return ((audioService != null) && 
    			(playlist != null) && 
    			(playlist.isSame(audioService.getPlaylist())));
    }
    
    /**
     * Handle creation of list view item-specific context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Get the item info.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        // Menu item ids are ListView positions; onContextItemSelected adds playlistOffset back to
        // get the playlist index.
        int p = playlistOffset + info.position;
        // No entries are added for an invalid index; otherwise only groups 6, 1, 2, 3 and 4 are
        // added, each under its own flag, and a ringtone entry also needs telephony.
        if ((playlist != null) && (playlist.isValidIndex(p))) {
	        AudioItem item = playlist.getItem(p);
	        if (item != null) {
	        	// The title of the pressed track becomes the menu header; a missing item falls
	        	// back to the generic context menu title.
	        	menu.setHeaderTitle(item.getTitle());
	        	// Group 6: track info.
	        	menu.add(6, 
        				info.position, 
        				android.view.Menu.NONE, 
        				R.string.audio_context_menu_track_info);
	        } else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }        

	        // Group 1: ringtone.
	        if ((ringtoneEnabled) && (hasTelephony()))
	        	menu.add(1, 
        				info.position, 
        				android.view.Menu.NONE, 
        				R.string.audio_context_menu_ringtone);
            
	        // Group 2: notification sound.
	        if (notificationEnabled)
	        	menu.add(2, 
        				info.position, 
        				android.view.Menu.NONE, 
        				R.string.audio_context_menu_notification_sound);
            
	        // Group 3: alarm sound.
	        if (alarmEnabled)
	        	menu.add(3, 
        				info.position, 
        				android.view.Menu.NONE, 
        				R.string.audio_context_menu_alarm_sound);
            
	        // Group 4: share.
	        if (shareEnabled)
	        	menu.add(4, 
        				info.position, 
        				android.view.Menu.NONE, 
        				R.string.audio_context_menu_share);
        }
    }

    /**
     * Handle selection of a list view item-specific context menu option.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled;
        int itemId = menuItem.getItemId();
        // An id of -1 carries no list position and goes straight to the superclass.
        if (itemId != -1) {
    		// Get the selected list item index.
    		itemId += playlistOffset;
    		
    		// Handle the item by its group.
	        switch (menuItem.getGroupId()) {
				// Groups 1 to 3 recheck their flags, so a group that was not offered in the menu
				// does nothing here.
				case 1: // Ringtone
		        	if (ringtoneEnabled) {
	    				setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
		        	}
	        		break;
	        		
				case 2: // Notification sound
		        	if (notificationEnabled) {
	    				setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
		        	}
	        		break;
	        		
				case 3: // Alarm sound
		        	if (alarmEnabled) {
	    				setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
		        	}
	        		break;
	        		
	        	case 4: // Share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemId);
							if (item != null) {
								String desc = getTrackDescription(item);
								// getTrackDescription returns an empty string when the item has
								// neither title nor URI, and the share then falls back to the
								// listening_to text with the app name.
								if (desc.length() == 0) 
									desc = getString(R.string.listening_to, UiHelper.getAppName(this, themeId));
						    	
						    	intent = new Intent(Intent.ACTION_SEND); 
						    	intent.setType("text/plain");
						    	intent.putExtra(Intent.EXTRA_TEXT, desc);
							} else {						
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
					
	        	case 6: // Track info
	        		if (playlist != null) {
	        			AudioItem item = playlist.getItem(itemId);
	        			if (item != null) {
	        				item.getSourceType().isStream();

		        			// The item is stored before dialog 3 is shown, because onPrepareDialog
		        			// for dialog 3 reads trackInfoItem to start the fetch.
		        			trackInfoItem = item;
		        			showDialog(3);
	        			}
	        		}
	        		break;
	        		
	        	// Only cacheable, non-stream items are downloaded: through the bound cache service
	        	// if there is one, or else by a DOWNLOAD intent whose AUTOPLAY extra is true here
	        	// and false for group 12.
	        	case 11: // Cache the track and play it
	        		if (playlist != null) {
	        			AudioItem item = playlist.getItem(itemId);
	        			if ((item != null) && 
	        					(item.isCacheable()) &&
	        					(! item.getSourceType().isStream())) {
	        				if (cacheService != null) {
	        					cacheService.download(item.getUri(), false, true);
	        				} else {
	        					Intent cacheIntent = new Intent(
	    		        				"com.mivorio.dev245803.app307233.AudioCache.action.DOWNLOAD", 
	    		        				null, 
	    		        				getApplicationContext(), 
	    		        				AudioCacheService.class);
			        			cacheIntent.putExtra("com.mivorio.dev245803.app307233.extra.FROM_URI", item.getUri());
			        			cacheIntent.putExtra("com.mivorio.dev245803.app307233.extra.AUTOPLAY", true);
			        			startService(cacheIntent);
	        				}
	        			}
	        		}
	        		break;
	        		
	        	case 12: // Queue the track for caching
	        		if (playlist != null) {
	        			AudioItem item = playlist.getItem(itemId);
	        			if ((item != null) && 
	        					(item.isCacheable()) &&
	        					(! item.getSourceType().isStream())) {
	        				if (cacheService != null) {
	        					cacheService.download(item.getUri(), false, false);
	        				} else {
	        					Intent cacheIntent = new Intent(
	    		        				"com.mivorio.dev245803.app307233.AudioCache.action.DOWNLOAD", 
	    		        				null, 
	    		        				getApplicationContext(), 
	    		        				AudioCacheService.class);
			        			cacheIntent.putExtra("com.mivorio.dev245803.app307233.extra.FROM_URI", item.getUri());
			        			cacheIntent.putExtra("com.mivorio.dev245803.app307233.extra.AUTOPLAY", false);
			        			startService(cacheIntent);	        					
	        				}
	        			}
	        		}
	        		break;

	        	case 13: // Cancel caching the track
	        		// Cancelling needs a bound cache service; without one, nothing is sent.
	        		if ((playlist != null) && (cacheService != null)) {
	        			AudioItem item = playlist.getItem(itemId);
	        			if (item != null) {
	                		cacheService.cancelDownload(item.getUri());
	        			}
	        		}
	        		break;

	        	// Groups 14 and 15 both play the selected track.
	        	case 14: // Play
	        		playTrack(itemId);
	        		break;
	        		
	        	case 15:
	        		playTrack(itemId);
	        		break;
	        		
	        	case 16: // Pause
	        		// Pause and stop act only when this playlist is the service's and the selected
	        		// index is its current track, so another track's entry cannot stop what is
	        		// playing.
	        		if ((audioService != null) && (playlist != null)
	        				&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
	                	audioService.applyPlaylist();
	                	audioService.setAutoPlay(false);
	    				startService(new Intent(audioService.getPauseAction(), 
	    						null, 
	    						this, 
	    						audioService.getClass()));
	        		}
	        		break;
	        		
	        	case 17: // Stop
	        		if ((audioService != null) && (playlist != null)
	        				&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
	                	audioService.applyPlaylist();
	                	audioService.setAutoPlay(false);
	    				startService(new Intent(audioService.getStopAction(), 
	    						null, 
	    						this, 
	    						audioService.getClass()));
	        		}
	        		break;
	        		
	        	case 18: // Reset
	        		if ((audioService != null) && (playlist != null)) {
	        			boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
	        			boolean trackReset = false;
	        			// The current track of the active playlist resets the player and its cache
	        			// progress; any other track only has its cache progress set to 0, which
	        			// needs a bound cache service.
	        			if ((isSamePlaylist && playlist.isCurrentIndex(itemId))) {
	                		audioService.applyPlaylist();
	                		audioService.setAutoPlay(false);
	                		audioService.reset();
	                		if (cacheService != null)
	                			cacheService.setProgress(playlist.getTrackFile(itemId), 0);
	                		trackReset = true;
	        			} else {
	        				if (cacheService != null) {
	        					cacheService.setProgress(playlist.getTrackFile(itemId), 0);
	        					trackReset = true;
	        				}
	        			}
	        			// The list is redrawn only when something was reset, so its progress
	        			// display matches.
	        			if (trackReset) {
	        				BaseAdapter adapter = (BaseAdapter) getListAdapter();
	        				if (adapter != null) 
	        					adapter.notifyDataSetChanged();
	        			}
	        		}
	        		break;

	        	// Deleting goes through the bound cache service, or through a DELETE intent when
	        	// none is bound.
	        	case 19: // Delete the cached track
	        		if (playlist != null) {
	        			AudioItem item = playlist.getItem(itemId);
	        			if (item != null) {
	        				if (cacheService != null) {
	        					cacheService.deleteDownload(item.getUri());
	        				} else {
			        			Intent cacheIntent = new Intent(
			        				"com.mivorio.dev245803.app307233.AudioCache.action.DELETE", 
			        				null, 
			        				getApplicationContext(), 
			        				AudioCacheService.class);
	        					cacheIntent.putExtra(
	        							"com.mivorio.dev245803.app307233.extra.FROM_URI", 
	        							item.getUri());
	        					startService(cacheIntent);
	        				}
	        			}
	        		}
	        		break;
	        		
	            default:
	            	// An unknown group returns the superclass result directly and skips the
	            	// handled flag below.
	            	return super.onContextItemSelected(menuItem);
	        }
	        handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }         
        return handled;
    }
    
	// Dialogs: 0 = about, 2 = track info, 3 = getting track info.
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
        case 0:
        	dialog = DialogFactory.createAboutDialog(this);
			break;
			
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(
					android.R.string.ok, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
		                    // OK and cancel both clear the flag, so a closed dialog is not
		                    // reopened after recreation.
		                    trackInfoShowing = false;
						}
					} 
			)
			.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
		                    trackInfoShowing = false;
						}
					})
			.create();
		break;
			
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running task and removes dialog 3, so the next showDialog(3)
			// creates it again and starts a new fetch in onPrepareDialog.
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
					        if (trackInfoTask != null) {
					        	trackInfoTask.cancel(true);
					        	trackInfoTask = null;
					        	trackInfoItem = null;
								removeDialog(3);
							}
						}
					});

			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
        }
        
        return dialog;
    }
    
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case 2:
			// Dialog 2 is filled only while trackInfoShowing is true, using the strings set by the
			// fetch callbacks or restored in onCreate.
			if (trackInfoShowing) {
		    	if (trackInfoView != null) {
		    		TextView tv;
		    		
		    		tv = trackInfoView.findViewById(R.id.title_text);
		    		if (tv != null) {
		    			// An empty or null title shows the track_has_no_title text instead of a
		    			// blank line.
		    			if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
		    				tv.setText(trackInfoTitle);
		    			} else { 
		    				tv.setText(getString(R.string.track_has_no_title));
		    			}
		    		}

		    		View heading = trackInfoView.findViewById(R.id.artist_heading);
		    		View line = trackInfoView.findViewById(R.id.artist_line);
		    		tv = trackInfoView.findViewById(R.id.artist_text);
		    		// Each optional section (artist, album, year, stream data and description)
		    		// shows its heading, divider and text only when its string is non-empty, and
		    		// hides all three otherwise.
		    		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
		    			if (heading != null) heading.setVisibility(View.VISIBLE);
		    			if (line != null) line.setVisibility(View.VISIBLE);
			    		if (tv != null) {
			    			tv.setText(trackInfoArtist);
			    			tv.setVisibility(View.VISIBLE);
			    		}
		    		} else { 
		    			if (heading != null) heading.setVisibility(View.GONE);
		    			if (line != null) line.setVisibility(View.GONE);
		    			if (tv != null) {
		    				tv.setVisibility(View.GONE);
		    			}
		    		}

		    		heading = trackInfoView.findViewById(R.id.album_heading);
		    		line = trackInfoView.findViewById(R.id.album_line);
		    		tv = trackInfoView.findViewById(R.id.album_text);
		    		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
		    			if (heading != null) heading.setVisibility(View.VISIBLE);
		    			if (line != null) line.setVisibility(View.VISIBLE);
			    		if (tv != null) {
			    			tv.setText(trackInfoAlbum);
			    			tv.setVisibility(View.VISIBLE);
			    		}
		    		} else {
		    			if (heading != null) heading.setVisibility(View.GONE);
		    			if (line != null) line.setVisibility(View.GONE);
		    			if (tv != null) {
		    				tv.setVisibility(View.GONE);
		    			}
		    		}
		    		
		    		heading = trackInfoView.findViewById(R.id.year_heading);
		    		line = trackInfoView.findViewById(R.id.year_line);
		    		tv = trackInfoView.findViewById(R.id.year_text);
		    		if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
		    			if (heading != null) heading.setVisibility(View.VISIBLE);
		    			if (line != null) line.setVisibility(View.VISIBLE);
			    		if (tv != null) {
			    			tv.setText(trackInfoYear);
			    			tv.setVisibility(View.VISIBLE);
			    		}
		    		} else {
		    			if (heading != null) heading.setVisibility(View.GONE);
		    			if (line != null) line.setVisibility(View.GONE);
			    		if (tv != null) {
			    			tv.setVisibility(View.GONE);
			    		}
		    		}
		    		
		    		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    		line = trackInfoView.findViewById(R.id.shoutcast_line);
		    		tv = trackInfoView.findViewById(R.id.shoutcast_text);
		    		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
		    			if (heading != null) heading.setVisibility(View.VISIBLE);
		    			if (line != null) line.setVisibility(View.VISIBLE);
			    		if (tv != null) {
			    			tv.setText(trackInfoShoutcast);
		    				tv.setVisibility(View.VISIBLE);
			    		}
		    		} else {
		    			if (heading != null) heading.setVisibility(View.GONE);
		    			if (line != null) line.setVisibility(View.GONE);
			    		if (tv != null) {
		    				tv.setVisibility(View.GONE);
			    		}
		    		}
		    		
		    		heading = trackInfoView.findViewById(R.id.description_heading);
		    		line = trackInfoView.findViewById(R.id.description_line);
		    		tv = trackInfoView.findViewById(R.id.description_text);
		    		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
		    			if (heading != null) heading.setVisibility(View.VISIBLE);
		    			if (line != null) line.setVisibility(View.VISIBLE);
			    		if (tv != null) {
			    			tv.setText(trackInfoDescription);
			    			tv.setVisibility(View.VISIBLE);

			    			// The saved scroll offset is applied in a posted Runnable so it runs
			    			// after the dialog is laid out; it is restored only when a description
			    			// is shown.
			    			final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
			    			if (scrollview != null) {
			    				scrollview.post(new Runnable() {
			    					@Override
			    					public void run() {
			    						scrollview.scrollTo(0, trackInfoScrollY);
			    					}
			    				});
			    			}
			    		}
		    		} else {
		    			if (heading != null) heading.setVisibility(View.GONE);
		    			if (line != null) line.setVisibility(View.GONE);
		    			if (tv != null) {
		    				tv.setVisibility(View.GONE);
		    			}
		    		}
		    	}
			}
			break;

		case 3:
	    	// The item is captured in a final local because the callbacks clear trackInfoItem but
	    	// still need the item's title and description.
	    	final AudioItem item = trackInfoItem;
			if (item != null) {
				// Stream items get server metadata from ShoutcastMetadataTask; other items get
				// tags from a task chosen below.
				if (item.getSourceType().isStream()) {
					trackInfoItem = item;
					ShoutcastMetadataTask task = new ShoutcastMetadataTask(
							new ShoutcastMetadataTask.MetadataCallback() {
								@Override
								public void onMetadataLoaded(ShoutcastMetadata metadata) {
									removeDialog(3);
									trackInfoItem = null;
									// A null or empty metadata result leaves only the track title
									// and clears the stream section.
									if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
										trackInfoTitle = item.getTitle();
										trackInfoShoutcast = "";
									} else {
								    	String newLine = System.getProperty("line.separator");
							    		String title = metadata.getSongTitle();
							    		// A non-empty song title is added after two line
							    		// separators; for example "Jazz" and "Blue" give "Jazz", a
							    		// blank line, then "Blue".
							    		if (title.length() > 0) {
							    			trackInfoTitle = item.getTitle() + newLine + newLine + title;
							    		} else {
							    			trackInfoTitle = item.getTitle();
										}
						    		    
							    		String status;
							    		// A non-zero status shows the online text and zero shows
							    		// offline; the listener counts and the bitrate follow, one
							    		// per line.
							    		if (metadata.getStatus() != 0)
							    			status = getString(R.string.metadata_status_online);
							    		else
							    			status = getString(R.string.metadata_status_offline);
							    		trackInfoShoutcast = 
							    				status +
							    				newLine + 
							    				getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + 
							    				newLine +
							    				getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) +
							    				newLine +
							    				getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) +
							    				newLine +
							    				getString(R.string.metadata_bitrate, metadata.getBitrate());
									}
									// Stream results carry no tag data, so artist, album and year
									// are cleared before dialog 2 is shown.
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoDescription = item.getDescription();
									trackInfoScrollY = 0;
									trackInfoShowing = true;
									trackInfoTask = null;
									showDialog(2);
								}
							});
					// The task is stored before it starts, so the cancel listener of dialog 3 can
					// cancel it.
					trackInfoTask = task;
					task.execute(item.getUri());
				
				} else {
					trackInfoItem = item;
					// One callback is shared by the asset and remote tasks; null tags clear
					// artist, album and year while the title and description still come from the
					// item.
					TagsCallback callback = new TagsCallback() {
						@Override
						public void onTagsLoaded(TrackTags tags) {
							removeDialog(3);
							trackInfoItem = null;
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
							trackInfoShowing = true;
							trackInfoTask = null;
							showDialog(2);
						}
					};

					// Assets are opened locally through a file descriptor; any other item is
					// fetched by RemoteTrackInfoTask from its URI.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						
						try {
							String assetFileName = item.getUri();
							// A non-empty playlist folder is put in front of the asset name; for
							// example folder "music" and URI "a.mp3" give "music/a.mp3".
							String assetFolder = (playlist != null) ? playlist.getFolder() : null;
							if ((assetFolder != null) && (!"".equals(assetFolder)))
								assetFileName = assetFolder + "/" + assetFileName; 
							// openFd throws IOException when the asset cannot be opened, which
							// leads to the fallback below.
							AssetFileDescriptor assetFd = getAssets().openFd(assetFileName);
							task.execute(assetFd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							// On failure the dialog change is posted instead of done here inside
							// onPrepareDialog; it shows dialog 2 with only the title and
							// description.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoItem = null;
										trackInfoTask = null;
										trackInfoTitle = item.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.getDescription();
										trackInfoScrollY = 0;
										trackInfoShowing = true;
										showDialog(2);
									}
								});
							}			
						}

					} else {
						// A remote item's tags are fetched from its URI on a background task, and
						// the shared callback then shows dialog 2.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
				
			} else {
				// With no item to describe, dialog 3 is removed on a posted Runnable and an error
				// toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio46021.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}			
			}
			break;
			
		default:
			break;
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	///////////////////////////////////////////////////////////////////////////
	// Helper methods.
	///////////////////////////////////////////////////////////////////////////
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports
	    // false.
	    return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Checks if the cache service has a cached file for the track.
	 */
	private boolean hasCachedFile(String filename) {
		// A cached file counts only when a cache service is bound, the name is non-empty and a
		// file exists at the path the service gives for it.
		return (cacheService != null) && (filename != null) && (filename.length() > 0)
				&& new File(cacheService.getPath(filename)).exists();
	}

	/**
	 * Sets the playlist on the audio service, keeping the service's current track and player state.
	 */
	private void syncServicePlaylist(Playlist p) {
		// Callers assign the new playlist to the field before calling, so p and playlist are the
		// same object here.
		if ((audioService != null) && (p != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already uses a playlist that is neither identical to this one
				// nor the same as p, the method returns and leaves the service untouched.
				Playlist.prepare();
				
				// Is the audio service using our playlist?
				if (! servicePlaylist.isIdentical(playlist)) {
					// Is the new playlist the same as the audio service playlist?
					if (! servicePlaylist.isSame(p)) {
						return;
					}
					
					// Get the current playing track.
					int pos = servicePlaylist.getCurrentIndex();
					// The service's index is used only if its item still matches the service's
					// current item; otherwise the current item is looked up in p by item and then
					// by URI.
					if ((pos == -1) || (AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem()) == false)) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							pos = p.indexOf(item);
							// For example, a current item no longer found as an object but found
							// by its URI at index 2 moves p's current index to 2; a result of -1
							// leaves p's index as it was.
							if (pos == -1)
								pos = p.indexOfFile(item.getUri());
						} else {
							pos = -1;
						}
					}
					
					// Set the current track at the found position.
					if (p.isValidIndex(pos)) {
						p.setCurrentIndex(pos);
					}
				}
				
				// Set the player state for the new playlist.
				p.setPlayerState(audioService.getPlayerState());
			}
			
			// Set the audio service playlist.
			audioService.setPlaylist(p);
			// Before the service gets p, p takes over the service's player state, so the display
			// keeps the state of what is playing.
			audioService.applyPlaylist();
		}
	}

    /**
     * Set or modify a track as a ringtone, notification sound or alarm.
     */
    private void setTrackAsSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		// Setting a sound requires mounted external storage, a playlist, a valid index, a
		// non-stream item, and telephony for a ringtone; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
        	if (playlist != null) {
	        	AudioItem item = null;
	        	if (playlist.isValidIndex(trackIndex))
	        		item = playlist.getItem(trackIndex);
	        	if (item != null) {
	        		// Live streams cannot be used as sounds; the toast names the sound type
	        		// through getSoundTypeLabel.
	        		if (item.getSourceType().isStream()) {
	    	      		Toast.makeText(
	    	      				this, 
	    						getString(R.string.unable_to_set_live_stream, 
	    								getSoundTypeLabel(type)), 
	    						Toast.LENGTH_LONG).show();
	        		} else if ((hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
	        	        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        		} else {
	                    // SetRingtoneService gets the item, the playlist folder and the
	                    // RingtoneManager type; its result comes back to SetRingtoneReceiver.
	                    Intent intent = new Intent(this, SetRingtoneService.class);
	                    intent.putExtra("com.mivorio.dev245803.app307233.SetRingtoneService.AUDIO_ITEM", item);
	                    intent.putExtra("com.mivorio.dev245803.app307233.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	                    intent.putExtra("com.mivorio.dev245803.app307233.SetRingtoneService.RINGTONE_TYPE", type);
	                    startService(intent);
	        		}

	        	} else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	        	
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        	
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getSoundTypeLabel(type)), 
					Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Get a sound type label.
     * @param type Ringer type (Ringtone, Notification Sound, Alarm Sound).
     * @return The display label.
     */
    private String getSoundTypeLabel(int type) {
		String typeLabel;
		// Only the three RingtoneManager types map to labels, and any other value throws
		// IllegalArgumentException; setTrackAsSound is only called with those three types.
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
    }
    
	/**
	 * Create an Intent object to share the current playing track.
	 * @return The share intent.
	 */
	private Intent createShareIntent() {
		String desc = "";
		// The service's now playing text takes priority, except when it is empty or equals the
		// no_track text.
		if ((audioService != null) && (audioService.hasCurrentTrack())) {
			String songName = audioService.getNowPlayingText();
			if ((songName != null) && (songName.length() > 0) && !(songName.equals(getString(R.string.no_track)))) {
				desc = getString(R.string.listening_to, songName);
			}
			
			AudioItem item = audioService.getCurrentItem();
			// A shared URI is added after a space; for example now playing "Song" gives the
			// listening_to text for "Song", a space, then the URI.
			if ((item != null) && (item.isUriShared())) {
				if (desc.length() > 0)
					desc += " ";
				desc += item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			// With no service track, the description of the playlist's current item is used, which
			// getTrackDescription already wraps in listening_to.
			desc = getTrackDescription(playlist.getCurrentItem());
		}

		// Falls back to the listening_to text with the app name when nothing else gave text.
		if (desc.length() == 0) 
			desc = getString(R.string.listening_to, UiHelper.getAppName(this, themeId));
    	Intent intent = new Intent(Intent.ACTION_SEND); 
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, desc);
		return intent;
	}
	
	/**
	 * Get a track description to use for sharing. 
	 * @param item The track item.
	 * @return The description.
	 */
	private String getTrackDescription(AudioItem item) {
		String desc = "";
		if (item != null) {
			desc = item.getTitle();
			// Without a title the URI alone is used and no artist, album or year is added.
			if ((desc == null) || (desc.length() == 0)) {
				desc = item.getUri();
				if ((desc != null) && (desc.length() > 0)) {
					desc = item.getUri();
				} else {
					desc = "";
				}
				
			} else {
				String artist = item.getArtist();
	    		boolean hasArtist = ((artist != null) && (artist.length() > 0));
	    		String album = item.getAlbum();
	    		boolean hasAlbum = ((album != null) && (album.length() > 0));
	    		String year = item.getYear();
	    		boolean hasYear = ((year != null) && (year.length() > 0));
	    		// Only non-empty parts are joined with commas inside parentheses; for example
	    		// title "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)".
	    		if (hasArtist || hasAlbum || hasYear) {
					desc = desc + " (";
					if (hasArtist) { 
						desc += artist;
						if (hasAlbum) desc += (", " + album);
						if (hasYear) desc += (", " + year);
					} else if (hasAlbum) {
						desc += album;
						if (hasYear) desc += (", " + year);
					} else if (hasYear) {
						desc += year;
					}
					desc += ")";
				}
				
				if (item.isUriShared()) {
					if (desc.length() > 0)
						desc += " ";
					desc += item.getUri();
				}
			}
		}
		// Non-empty text is wrapped in listening_to, while an empty result is returned unchanged
		// so callers can choose their own fallback.
		return (desc.length() > 0) ? getString(R.string.listening_to, desc) : desc;
	}
	
	/**
	 * Handle a player state button click.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play always gives the service this playlist and starts at its current index, or at 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.applyPlaylist();
					
					Intent intent = new Intent(
							audioService.getPlayAction(), 
							null, 
							this, 
							audioService.getClass());
					intent.putExtra(
							"com.mivorio.dev245803.app307233.extra.TRACK_INDEX", 
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app307233.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
				
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(), 
							null, 
							this, 
							audioService.getClass()));
				}
				
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), 
							null, 
							this, 
							audioService.getClass()));
				}
				
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service;
				// otherwise only this playlist's current track moves and the list is redrawn.
				if (isPlaylistActive()) {
					startService(new Intent(
							audioService.getPreviousAction(), 
							null, 
							this, 
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) 
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(
							audioService.getNextAction(), 
							null, 
							this, 
							audioService.getClass()));
				} else if (playlist != null) {
					// Moves the local cursor as a manual advance, with the same rules the playlist
					// applies to a user request for the next track.
					playlist.advance(Playlist.AdvanceType.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) 
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE, based on the mode getShuffleMode
				// reports.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// mode counts as OFF, so the first press gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeat() : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	private void showRefreshProgress() {
		// Until the menu is created the request is only remembered, and onCreateOptionsMenu shows
		// the spinner later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true; 
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Cleared in both cases, so a deferred request does not bring the spinner back when the
		// menu is rebuilt.
		progressWhenReady = false;
	}

	/**
	 * Update the view and labels with current playing track info. 
	 */
	private void updateNowPlaying() {
		// Nothing changes unless the service is bound and plays this screen's playlist.
		if ((audioService != null) && (isPlaylistActive())) {
			if (audioService.hasCurrentTrack()) {
		    	// The title is fetched only when no title view is cached; playTrack and onStop
		    	// clear the cache to force a new fetch.
		    	if (trackTitleView == null) {
		    		setTrackTitle(audioService.getNowPlayingText());
		    	}
		    	
				int milliSeconds = audioService.getPosition();
				// A position of -1 means none is known and shows "0:00".
				if (milliSeconds != -1) {
					setElapsedText(TimeFormatter.format(milliSeconds));
				} else {
					setElapsedText("0:00");
				}
	
				// Start tracking progress.
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing the updater before posting it keeps a single copy running,
						// which then reposts itself every second while playing.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}

			} else {
				setElapsedText("0:00");
			}
			
			// The buttons follow the playing state even when no track is current.
			updatePlayerButtons(audioService.isPlaying());
		}
	}

	/**
	 * Start loading the playlist.
	 */
	private void loadPlaylist(long maxAge) {
		// maxAge is the maximum age, in milliseconds, of the saved playlist file. The result
		// arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED triggers
		// an expand.
		Intent intent = new Intent(
				"com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.action.LOAD",
				null, 
				this, 
				Radio46021_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME", 
				"Radio46021_playlist.json");
		intent.putExtra(
				"com.mivorio.dev245803.app307233.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAge);
		startService(intent);
	}
	
	/**
	 * Start saving the playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.action.SAVE",
				null, 
				this, 
				Radio46021_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME", 
				"Radio46021_playlist.json");
		
		// The manager reads the playlist from this static field, so it must be set before the SAVE
		// intent is sent.
		Radio46021_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Update the player buttons. 
	 * @param playing True if the audio service is playing.
	 */
	private void updatePlayerButtons(boolean playing) {
		// Pause shows only while the service is playing this screen's playlist; in all other cases
		// play is shown instead.
		boolean isPlayingPlaylist = ((playing) && isPlaylistActive());

		if (playButton == null) {
       		playButton = (ImageButton) findViewById(R.id.play);
       	}
		if (playButton != null) {
			if (isPlayingPlaylist) 
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) {
       		pauseButton = (ImageButton) findViewById(R.id.pause);
       	}
		if (pauseButton != null) {
			if (isPlayingPlaylist) 
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			// The Toast is created once with empty text and reused afterwards; empty or null
			// messages are ignored.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * Updates the elapsed text.
	 */
	private void setElapsedText(String elapsedText) {
    	// The view is looked up lazily and is skipped when the layout has none.
    	if (timeCurrentView == null) {
	        timeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(elapsedText);
		}
	}
	
	/**
	 * Set the track title.
	 */
	private void setTrackTitle(String title) {
    	// Recorded before the view check so the text survives in the saved state even without a
    	// title view.
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
	}
    
	/**
	 * Each broadcast is ignored unless this screen's playlist is the one the audio service is
	 * using.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlaylistActive()) {
				if ("com.mivorio.dev245803.app307233.broadcast.STATE_CHANGED".equals(action)) {
					String stateValue = intent.getStringExtra("com.mivorio.dev245803.app307233.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app307233.extra.PLAYER_TYPE", 0);
					
		    		// The STATE extra must hold the name of a PlayerState constant, since valueOf
		    		// accepts nothing else.
		    		switch (AudioService.PlayerState.valueOf(stateValue)) {
		    		case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

			    		// Preparing shows the pause button, stops any blinking and resets the seek
			    		// bar and elapsed time to zero.
			    		updatePlayerButtons(true);
		    			if (timeCurrentView != null) {
                    		if (blinkTask != null) {
    		    				blinkTask.stop();
    	                		timeCurrentView.setVisibility(View.VISIBLE);
		    				}
		    			}    			
		                
		                if (seekBar != null) seekBar.setProgress(0);
		                setElapsedText("0:00");
		                break;
		    			
		    		case Playing:
						// updateNowPlaying restarts the progress updater, and any blinking from a
						// pause stops with the time left visible.
						updateNowPlaying();
		                updatePlayerButtons(true);
                    	if (blinkTask != null) {
    		    			if (timeCurrentView != null) {
    		    				blinkTask.stop();
    	                		timeCurrentView.setVisibility(View.VISIBLE);
		    				}
		    			}    			
						break;
	
		    		case Paused:
			    		// A paused player shows play and starts blinking the elapsed time.
			    		updatePlayerButtons(false);
                    	if (blinkTask != null)
                    		blinkTask.start();
						break;
	
		    		case Stopped:
		    			if (seekBar == null)
		    				seekBar = (SeekBar) findViewById(R.id.seekbar);
		            	if (seekBar != null) seekBar.setProgress(0);
		            	setElapsedText("0:00");
		            	updatePlayerButtons(false);
                    	if ((blinkTask != null) && (timeCurrentView != null)) {
    	    				blinkTask.stop();
                    		timeCurrentView.setVisibility(View.VISIBLE);
    	    			}
		    			// On stop the title is cleared unless it already shows the no_track text,
		    			// which is kept.
		    			if ((statusText != null) && 
    						(statusText.equals(getString(R.string.no_track)) == false)) {
			    			setTrackTitle("");
		    			}
						break;

		    		default:
		    			break;
		    		}
					
					// The adapter is redrawn after every state change, so row indicators follow
					// the player.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					
				} else if ("com.mivorio.dev245803.app307233.broadcast.POSITION_CHANGED".equals(action)) {
					// The SEEK_POSITION extra defaults to 0 and is formatted as elapsed time; the
					// seek bar moves too when one exists.
					if (seekBar != null) {
						int value = intent.getIntExtra("com.mivorio.dev245803.app307233.extra.SEEK_POSITION", 0);
						seekBar.setProgress(value);
						setElapsedText(TimeFormatter.format(value));
					} else {
						int value = intent.getIntExtra("com.mivorio.dev245803.app307233.extra.SEEK_POSITION", 0);
						setElapsedText(TimeFormatter.format(value));
					}
					
				} else if ("com.mivorio.dev245803.app307233.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String value = intent.getStringExtra("com.mivorio.dev245803.app307233.extra.NOW_PLAYING_TEXT");
					// Empty text is shown as the no_track message; while stopped, any other text
					// is replaced by an empty title unless no_track is already showing.
					if ((value == null) || (value.length() == 0)) {
						value = getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
						if ((statusText != null) && 
		    					(statusText.equals(getString(R.string.no_track)) == false))
							value = "";
					}
					setTrackTitle(value);

				} else if ("com.mivorio.dev245803.app307233.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev245803.app307233.broadcast.ERROR".equals(action)) {
					// An error message takes the title's place; a null message leaves the title
					// unchanged.
					String msg = intent.getStringExtra("com.mivorio.dev245803.app307233.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}
	
    /**
     * Runs in the background to bring the cache service's per-track states in line with the files
     * on disk and with what the audio service is playing; each loop stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    	Radio46021 activity;
    	
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isUpdated = false;
			
			// Nothing is checked unless both a playlist and a cache service are present.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
	    		boolean networkAvailable = NetworkState.isAvailable();
	    		boolean autoDownload = NetworkState.isAutoDownloadEnabled();
    			if (activity.audioService != null) {
    				boolean isSamePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
    				// When the service plays another playlist, an empty item is used, so no item
    				// in this playlist counts as the one playing.
    				AudioItem playingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

	    			int i, n = activity.playlist.getCount();
					for (i = 0; (i < n) && (isCancelled() == false); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.getUri();
							boolean isSameItem = item.isSameAs(playingItem);
							boolean cacheHasFile = activity.cacheService.hasItem(filename);
			    			
							if (cacheHasFile) {
								CacheItem cItem = activity.cacheService.getItem(filename);
				    			if (cItem.isCached()) {
				    				// A cached entry is marked not saved when the network is
				    				// unavailable or its file is missing.
				    				if (! (networkAvailable && activity.hasCachedFile(filename))) {
						    			activity.cacheService.setFileSaved(filename, false);
						    			isUpdated = true;
				    				}
				    			}
				    			
			    				CacheItem.CacheState cacheState = cItem.getState();
			    				// Queued entries start downloading only when auto download is
			    				// enabled and the item is cacheable and not a stream.
			    				if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
			    		        	if ((item.isCacheable()) && (item.getSourceType().isStream() == false)) {
			            	        	activity.cacheService.download(item.getUri(), false, false);
			    	        		}

			    				} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
			    					// Entries left PLAYING or STREAMING are set to STOPPED unless
			    					// they are the track the service is playing from this
			    					// playlist.
			    					if ((isSamePlaylist == false) || (isSameItem == false)) {
			    						activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
						    			isUpdated = true;
			    					}
			    				}
				    		}
							
			    			// The playing track is marked STREAMING or PLAYING depending on how
			    			// the service plays it, or PAUSED when paused.
			    			if ((isSamePlaylist) && (isSameItem)) {
			    				if (activity.audioService.isPlaying()) {
				    				if (activity.audioService.isStreaming()) {
					    				activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
						    			isUpdated = true;
				    	        	} else {
				    	        		activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
						    			isUpdated = true;
				    	        	}
			    				} else if (activity.audioService.isPaused()) {
			    	        		activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
					    			isUpdated = true;
			    				}
			    			}
						}
					}
    			} else {
	    			// Without an audio service only the saved-file check runs, with no changes to
	    			// play states.
	    			int i, n = activity.playlist.getCount();
					for (i = 0; (i < n) && (isCancelled() == false); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.getUri();
							if (activity.cacheService.hasItem(filename)
									&& activity.cacheService.getItem(filename).isCached()
									&& ! (networkAvailable && activity.hasCachedFile(filename))) {
				    			activity.cacheService.setFileSaved(filename, false);
				    			isUpdated = true;
							}
						}
					}
    			}
			}
			
			// The result tells onPostExecute whether any state changed.
			return new Boolean(isUpdated);
		}
		
		@Override
		protected void onCancelled() {}

		@Override 
		protected void onPostExecute(Boolean isUpdated) {
			// The list is redrawn only when the task was not cancelled and at least one entry
			// changed.
			if ((isCancelled() == false) && (isUpdated.booleanValue())) {
				// Update the list view.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
   }
   
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio46021 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
    /**
     * Handles the playlist manager's broadcasts that follow loadPlaylist, savePlaylist and
     * expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Is our playlist synched with current playlist in the audio service?
            	boolean isSamePlaylist = (audioService != null);
            	// Checked before the playlist field is replaced, so it compares the service's
            	// playlist with the old one; a service with no playlist also counts as a match.
            	if (isSamePlaylist) {
            		isSamePlaylist = (audioService.getPlaylist() == null) || 
            							(audioService.getPlaylist().isSame(playlist));
            	}
            	
            	// Get the current repeat and shuffle modes. 
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	// Read before the field is replaced, so the new playlist keeps the old shuffle
            	// mode while repeat is reset to OFF.
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	
            	// Get the newly loaded playlist.
            	Playlist p = Radio46021_PlaylistManager.getCurrentPlaylist();
            	if (p != null) {
	            	// Each load replaces the playlist object, then syncs the service, rebinds the
	            	// list and saves the result.
	            	playlist = p;
	            	playlist.setRepeatMode(repeatMode);
	            	playlist.setShuffleMode(shuffleMode);
	            	
	            	// Copies the service's current track and player state into the loaded playlist
	            	// when the two match.
	            	syncServicePlaylist(playlist);
					
					// Bind to the listview adapter.
		        	bindListAdapter(getListView());

		        	// Save the modified playlist.
		        	savePlaylist();

		        	// Does the audio service need to changed to the 
		        	// modified playlist as well?
		        	if (isSamePlaylist) {
		            	// A service that was following the old playlist, or had none, is switched
		            	// to the loaded one.
		            	audioService.setPlaylist(playlist);
		            	audioService.applyPlaylist();
		        	}
		        	
		           	// The display is refreshed, and the elapsed time blinks when the newly active
		           	// playlist is paused.
		           	updateNowPlaying();

		            // Blink the elapsed time if paused.
					if ((audioService != null) && (isPlaylistActive())) {
		           		if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
			               	if (blinkTask != null)
		    	        		blinkTask.start();
		            	}
            		}
            	}

            } else if ("com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start the service to expand and create the playlist.
            	expandPlaylist();
            	
             } else if ("com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Is our playlist synched with current playlist in the audio service?
            	boolean isSamePlaylist = (audioService != null);
            	if (isSamePlaylist) {
            		isSamePlaylist = (audioService.getPlaylist() == null) || 
            							(audioService.getPlaylist().isSame(playlist));
            	}
            	
            	// Get the current repeat and shuffle modes. 
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	
            	// Get the newly loaded playlist.
            	Playlist p = Radio46021_PlaylistManager.getCurrentPlaylist();
            	if (p != null) {
	            	// Same steps as a load except the playlist is not saved here, because the
	            	// expand request already asks the manager to save.
	            	playlist = p;
	            	playlist.setRepeatMode(repeatMode);
	            	playlist.setShuffleMode(shuffleMode);
	            	
	            	syncServicePlaylist(playlist);
					
					// Bind to the listview adapter.
		        	bindListAdapter(getListView());

	            	// Does the audio service need to changed to the 
	            	// modified playlist as well?
	            	if (isSamePlaylist) {
		            	audioService.setPlaylist(playlist);
		            	audioService.applyPlaylist();
	            	}
            	}

            	// Runs whether or not a playlist came back, so a finished expansion never leaves
            	// the spinner running.
            	hideRefreshProgress();

            } else if ("com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	
            } else if ("com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String errorValue = 
            			intent.getStringExtra("com.mivorio.dev245803.app307233.PlaylistManager.extra.STATUS");
            	if (errorValue != null) {
            		// The STATUS extra must be the name of a PlaylistManagerStatus constant; only
            		// ERROR_EXPANDING changes anything, by hiding the spinner.
            		PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(errorValue);
            		switch (status) {
            		case ERROR_EXPANDING:
            			hideRefreshProgress();
            			break;
            			
            		default:
            			break;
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
			} else if ("com.mivorio.dev245803.app307233.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
    
	///////////////////////////////////////////////////////////////////////////
	// Service handlers
	///////////////////////////////////////////////////////////////////////////
     
	private ServiceConnection cacheServiceConnection = new ServiceConnection() { 
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
        	// The binder must be a ServiceBinder that returns an AudioCacheService.
        	cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
 			cacheServiceBound = true;
 			// The screen's cache file is loaded as soon as the cache service connects.
 			cacheService.requestLoad("Radio46021_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
		 	cacheServiceBound = false;
			// Only the bound flag and the cache store are cleared; the cacheService reference is
			// kept.
			cacheStore = null;
		}
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The service reference is stored before updateNowPlaying, which does nothing while
        	// audioService is null.
        	audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;
           	updateNowPlaying();

            // Blink the elapsed time if paused.
			if ((audioService != null) && (isPlaylistActive())) {
           		// A player that is already paused makes the elapsed time start blinking when the
           		// screen connects.
           		if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
	           		if (blinkTask != null)
    	        		blinkTask.start();
            	}
    		}
           
			// Check if the playlist is set up.
			if ((playlist != null) && (audioService != null)) {
				Playlist p = audioService.getPlaylist();
				// A non-empty service playlist equivalent to this one replaces this screen's
				// object, so both share one current index, and the adapter is pointed at it.
				if ((p != null) && (p.getCount() != 0)) {
					// Use the audio service playlist if it matches ours.
					if (playlist.isEquivalent(p)) {
						playlist = p;

						audioService.applyPlaylist();
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null) 
							adapter.setPlaylist(p);
					}
				} else {
               		// A service with no playlist, or an empty one, is given this screen's
               		// playlist; a non-empty one that is not equivalent is left unchanged.
               		audioService.setPlaylist(playlist);
               		audioService.applyPlaylist();
               		audioService.setAutoPlay(false);
				}

	        	// A pending playback starts track 0 only once the service and a playlist are both
	        	// present, then the flag is cleared.
	        	if (startPlaybackPending) {
	        		playTrack(0);
					startPlaybackPending = false;
	        	}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Only the flag is cleared; audioService keeps the old reference until onDestroy.
        	serviceBound = false;
        }
    };
    	        
	/**
	 * Each tick flips the elapsed time view between visible and invisible; the first tick after a
	 * start hides it because blinkVisible starts out false.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself after 1000 ms only while the service is
	 * playing, on the seek bar if there is one and on the time view otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int pos = 0;
				if (seekBar != null) {
					pos = audioService.getPosition();
					// A position of -1 shows "0:00" instead of a formatted time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setElapsedText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setElapsedText("0:00");
					}
					// After the service stops playing the updater is not posted again, so polling
					// ends until updateNowPlaying posts it anew.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					pos = audioService.getPosition();
					if (pos != -1) {
						setElapsedText(TimeFormatter.format(pos));
					} else {
						setElapsedText("0:00");
					}
					if (audioService.isPlaying())
        				timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

}
