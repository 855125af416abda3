/*
 * Runs a playlist screen for one set of audio tracks: it builds the list from resource arrays, or
 * has Audio517313_PlaylistManager load, expand and save it as JSON, then shows it in a
 * RecyclerView through AudioListAdapter. The fields playlist, audioService and cacheService are
 * the shared state. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop undoes all of these. Playback commands go out as service
 * intents, and the seek bar, title, buttons and rows follow the service's broadcasts. Context and
 * option menus add track info, ringtone setting, sharing and download actions.
 */
package com.mivorio.dev842139.app956582;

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

/**
 * Serves as the click listener for the transport and indicator buttons, and as the row-click and
 * context-menu listener for AudioListAdapter. refreshList passes this activity as the adapter's
 * first three constructor arguments.
 */
public class Audio517313 extends MivorioActivity
    implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
	
	/**
	 * -1 means not looked up yet. onCreate resolves it once through AppLabels, and the share paths
	 * use it for the fallback text that names the app.
	 */
	int appLabelResId = -1;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds a ringtone request across the asynchronous permission dialog and the system
	 * write-settings screen. Codes 1, 2 and 3 mean ringtone, notification and alarm, and -1 means
	 * nothing is pending. Every path resets it to -1: grant, denial, cancel, or an immediate set.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so quick mode changes replace the text of the one
	 * visible toast instead of queuing a new toast each time.
	 */
	private Toast toast = null;
	
	private int toolbarColor;
	/**
	 * Default tints, replaced in applyToolbarColors by colors taken from the toolbar theme or from
	 * the swatch passed to onToolbarSwatchReady.
	 */
	private int iconColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;
	
	/**
	 * serviceBinding is set when bindService is issued and serviceBound when onServiceConnected
	 * arrives. Checking both in onStart stops a second bind while the first is still pending, and
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	
	/**
	 * Feature switches that decide which context-menu entries onCreateItemContextMenu adds and
	 * whether the share action is pinned to the action bar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = true;
	
	/**
	 * Flipped by the blinker runnable on each tick to alternate the current-time label between
	 * visible and invisible.
	 */
	private boolean blinkOn = false;
	
	/**
	 * Created with the activity, so it posts to the thread that built it. Track-info callbacks use
	 * it to reach dialogs from a fetch that may finish elsewhere.
	 */
	private final Handler handler = new Handler();
	
	@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Mirrors the text last set on the title view, even when the view is missing, so it can be
	 * saved in the bundle. It is compared against R.string.no_track to decide whether the service
	 * title may overwrite it.
	 */
	private String statusText;
	
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Cancelled and dropped in onStop so a background pass cannot outlive the bindings it reads.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Inflated for dialog 2 and kept so onPrepareDialog can fill its sections and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	/**
	 * The info strings fill the track-info dialog sections. They are saved and restored through
	 * the bundle, so a recreated activity reopens the dialog with the same text and scroll offset.
	 */
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info fetch is pending. When it is not null, onCreate treats the launch as a
	 * restore, and onPrepareDialog for dialog 3 starts the fetch for it.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewHtml against a live stream URI, and persisted under the "LastBad7Html" key.
	 * It is volatile so that a write made on another thread is seen here.
	 */
	volatile String lastHtml;
	boolean showingTrackInfo;
	
	/**
	 * When true, track 0 is started once both playlist and service are present. onCreate sets it
	 * false, and onServiceConnected and refreshList clear it after acting.
	 */
	private boolean startFromBeginning;
	/**
	 * Result of Playlist.isExpandable. When true, the playlist comes from the manager service
	 * (load, expand, save) instead of being built in place, and onStop saves it.
	 */
	private boolean playlistExpandable;
	private boolean retained;
	private Playlist playlist;
	/**
	 * Kept only when needRefresh leaves the refresh entry in the menu. progressWhenReady records a
	 * request to expand its action view that arrived before the menu existed, and
	 * onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshItem;
	private boolean progressWhenReady;
	private boolean needRefresh;
	private ActiveTask activeTask;
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
	 * reset to -1 after its single use.
	 */
	private int autoPlayTrack = -1;

	private static boolean firstRun = true;
	
	private static String getEventName() {
		// Lower-cases the literal before appending the suffix, so the name is always
		// "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private boolean canWriteSettings() {
		boolean canWrite = true;
		
		// Before API 23 the WRITE_SETTINGS permission is granted at install time, so only newer
		// releases need the runtime check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	private boolean hasPhoneService() {
    	TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	
    	// A missing TelephonyManager counts as having a phone; only a device that reports
    	// PHONE_TYPE_NONE counts as lacking one. This hides the ringtone entry and refuses the
    	// ringtone type on such devices.
    	return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON file. The reply arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on playlistReceiver. Callers pass 86400000 ms (24
	 * hours) normally and 0 when a track-info dialog or fetch is being restored.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.action.LOAD", null, 
				this, Audio517313_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517313_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}
	
	private void updateSeekBar() {
		// Looked up again on every call because onStop drops the cached seek bar reference.
		seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			// No service, or the service is on another playlist: every control shows the idle
			// state, and the rows are repainted so no row keeps a playing mark.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
				return;
			}						
			
			seekBar.setEnabled(true);
			
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				
				// The service title replaces the label only when nothing is shown or the label
				// says no track, so an error or stream text from a broadcast is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int pos = audioService.getPosition();
				
				// A position of -1 means the service has none, so it is shown as 0:00 rather than
				// formatted.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				pos = audioService.getDuration();
				
				String totalTime;
				
				if (pos != -1) {
					totalTime = TimeFormatter.format(pos);
				} else {
					totalTime = "0:00";
				}
				
				setTotalTime(totalTime);
				
				// progressUpdater posts itself again every 1000 ms only while the service reports
				// playing, so the chain ends on its own after a pause or stop.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				seekBar.setProgress(0);
			}
			
			// Replaced on each call. The listener only ever reads the current fields, so keeping
			// the newest one is enough.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, 
								boolean fromUser) {
							// fromUser filters out the setProgress calls made by progressUpdater
							// and broadcasts, so programmatic updates never become seeks. A drag
							// while another list plays only moves the label.
							if (fromUser && audioService != null) {
								if (Audio517313.this.isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
			);

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Toggles the current time label to make it blink while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				// blinkOn starts false, so the first tick hides the label and sets it true, and
				// the next tick shows it again, and so on.
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
						blinkOn = !blinkOn;
					}
				}
			}
	);
	
	private boolean isPlayingThisPlaylist() {
		// Both sides must exist, and isSamePlaylist decides the match. This gate is used by the
		// receivers, the controls and the button state.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private void stopBlinking() {
		// Forces the label visible so that stopping during the hidden phase does not leave the
		// time invisible.
		if (blinker == null || currentTimeView == null)
			return;
		
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
	
	private boolean isNewHtml(String html) {
		// A null URI never counts as new; otherwise any value different from lastHtml does.
		return (html != null && !html.equals(lastHtml));
	}
	
	private boolean cachedFileExists(String file) {
		// Resolves the name inside the bound cache service's folder. It is false for a null or
		// empty name, or when the cache service is not connected.
		return cacheService != null && file != null && file.length() > 0 &&
				new File(cacheService.getCacheFolder(), file).exists();
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		// Managed dialogs: id 2 is the track-info sheet and id 3 is the spinner shown while info
		// is fetched. Other ids go to the superclass.
		Dialog dialog;
		
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag on both OK and cancel stops onSaveInstanceState from
						// recording the sheet as open, so it is not reopened after recreation.
						showingTrackInfo = false;				
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;				
					}
				})
				.create();
			break;
		
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			
			dialog = progressDialog;
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
			        // Cancelling the spinner also cancels the fetch and forgets the pending item.
			        // removeDialog discards the managed dialog so it is not restored later.
			        if (infoTask != null) {
			        	infoTask.cancel(true);
			        	infoTask = null;
			        	gettingTrackItem = null;
			        	removeDialog(3);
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
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The pending item is saved only while a fetch is running; onCreate reads its presence as
		// a sign that a restore is in progress.
		if (gettingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read only while the sheet is open, because the view may be stale
		// otherwise.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();	                    
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only manager-backed lists are refreshed on return. The saved status EXPANDED triggers a
		// fresh expansion from resources, SAVED reloads the file with a 24-hour age, and any other
		// status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			
			PlaylistStatus status = Audio517313_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {				
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
    public void onResume() {
    	super.onResume();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Request codes 1 to 3 are the ones requestSoundPermission passes, and each maps to a
		// RingtoneManager type. An empty result array, as from an interrupted request, is treated
		// as a denial.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {					
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {					
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {					
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, 
					grantResults);
			break;
		}
		
		// Cleared for every request code, including codes this screen did not issue.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtained before onStart, which registers the three receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio517313_activity_title);
		
		ViewStub musicControls = findViewById(R.id.music_controls);
		
		if (musicControls != null) {
        	musicControls.setLayoutResource(R.layout.music_controls);
        	// With NO_ID the inflated root keeps the id from its own layout instead of taking the
        	// stub's id.
        	musicControls.setInflatedId(View.NO_ID);
        	View controlsView = musicControls.inflate();
	        	
        	if (controlsView == null)
        		musicControls.setVisibility(View.GONE);        			
        }
		
		// Lookups are null-checked because a layout variant may leave out any of these buttons.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton image = findViewById(R.id.prev);
		
		if (image != null)
			image.setOnClickListener(this);

		image = findViewById(R.id.next);
		
		if (image != null)
			image.setOnClickListener(this);

		image = findViewById(R.id.indicator_shuffle);
		
		if (image != null)
			image.setOnClickListener(this);

		image = findViewById(R.id.indicator_repeat);
		
		if (image != null)
			image.setOnClickListener(this);

		// The layout must contain the recycler; it is dereferenced here without a check, and
		// playTrack and the receivers depend on it too.
		recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		if (appLabelResId == -1) {
			appLabelResId = AppLabels.getLabelResId(this);
		}
        
        // restoring becomes true when the sheet was open or a fetch was pending at save time.
        // loadPlaylist then gets a max age of 0 instead of 24 hours.
        boolean restoring = false;
        
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");        	
        	restoring = showingTrackInfo;
        	lastHtml = savedInstanceState.getString("LastBad7Html");
        	
        	gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");			
        	
        	if (gettingTrackItem != null)
        		restoring = true;
        	
        	infoTitle = savedInstanceState.getString("TrackInfoTitle");
        	infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	infoArtist = savedInstanceState.getString("TrackInfoArtist");
        	infoYear = savedInstanceState.getString("TrackInfoYear");
        	infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	infoDescription = savedInstanceState.getString("TrackInfoDescription");
        	infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	
        	if (statusText != null) {
        		// Shows the saved title right away, before the service connects and can supply
        		// one.
        		setTrackTitle(statusText);
        	}

        	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent startingIntent = getIntent();
        
        // Extras are read only on a fresh launch, so a rotation does not replay the auto-play
        // request.
        if (startingIntent != null && savedInstanceState == null) {
        	autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
        	startingIntent.getBooleanExtra("fromNotification", false);
        }
        
        startFromBeginning = false;        
        
        // While the manager is idle, an expandable list is requested from it and arrives later by
        // broadcast, and any other list is built from the four resource arrays and shown at once.
        // While the manager is busy, the screen only waits, showing the refresh spinner if an
        // expansion is running.
        if (!Audio517313_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, 
    			R.array.Audio517313_track_types,
    			R.array.Audio517313_track_files);
        	
	        if (playlistExpandable) {
	        	needRefresh = true;
	        	loadPlaylist(!showingTrackInfo && !restoring ? 86400000L : 0L);
	        } else {
				Playlist.PlaylistExpander playlistExpander = 
					new Playlist.PlaylistExpander(this);
				
				// Uses the same id that expandPlaylist sets, so both ways of building the list
				// give it one identity.
				playlistExpander.id = "Audio517313/playlist_4";
				
				Playlist.PlaylistExpander resourceExpander = playlistExpander
					.withResources(this,
							R.array.Audio517313_track_files,
							R.array.Audio517313_track_titles,
							R.array.Audio517313_track_descriptions,
							R.array.Audio517313_track_types);
				
				resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				
				playlist = resourceExpander.build();
	
				refreshList();				
	        }
        } else {
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, 
        			R.array.Audio517313_track_types,
        			R.array.Audio517313_track_files);

        		needRefresh = playlistExpandable;
        	}
        	
        	if (Audio517313_PlaylistManager.isExpanding(this)) {
        		showRefreshAction();        		
        	}
        }
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null) {
        	lastRotation = display.getRotation();
        }			
       
        // -1 selects the theme-derived colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
	}
	
	private void setTrackTitle(String title) {
		// Stored first so the saved state stays correct even when the title view is absent.
		statusText = title;
		
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		
		if (titleView != null)
			titleView.setText(title);
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	private void updatePlayPauseButtons(boolean allowPause) {
		// Pause appears only when asked for and the service is on this list; otherwise play shows.
		// At most one of the two is visible.
		boolean showPause = allowPause && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Refreshed on every start, so a preference change made elsewhere is picked up.
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent;

			intent = new Intent("com.mivorio.dev842139.app956582.audio.action.START", 
					null, this, AudioService.class);
			// BIND_AUTO_CREATE creates the service if it is not running. The START action and the
			// player type 0 go in the bind intent.
			intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
			
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);			
		}
		
		// Bind to the offline cache service: cacheConnection hands it the cache files.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field. That keeps a start after a stop from registering twice.
		if (serviceReceiver == null) {
			IntentFilter intf = new IntentFilter("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED");
			
			intf.addAction("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intf.addAction("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED");
			intf.addAction("com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED");
			intf.addAction("com.mivorio.dev842139.app956582.broadcast.ERROR");
			intf.addCategory("android.intent.category.DEFAULT");
			
			serviceReceiver = new AudioServiceReceiver();
			
			if (serviceReceiver != null)
				broadcastManager.registerReceiver(serviceReceiver, intf);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intf = new IntentFilter("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET");
			
			intf.addAction("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR");
			intf.addCategory("android.intent.category.DEFAULT");
						
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intf);
		}
		
		if (playlistReceiver == null) {
			IntentFilter intf = new IntentFilter(
					"com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			intf.addAction("com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intf.addAction("com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intf.addAction("com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intf.addAction("com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.ERROR");						
			intf.addCategory("android.intent.category.DEFAULT");
						
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intf);
		}

		// Draws the idle state until onServiceConnected supplies the service and redraws.
		updateSeekBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Skipped while the manager is already saving or expanding, so two writes to the playlist
		// file do not overlap.
		if (playlistExpandable && !Audio517313_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropping cached view references makes the next updateSeekBar and setTrackTitle look them
		// up again. Stopping the blinker and collapsing the refresh action leaves no timers or
		// spinners running while the screen is stopped.
		titleView = null;
		seekBar = null;
		blinker.stop();
		
		hideRefreshAction();
	}
	
	/**
	 * The SAVE intent carries only the file name. The playlist itself goes through the manager's
	 * static setCurrentPlaylist, which must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.action.SAVE", 
				null, this, Audio517313_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517313_playlist.json");
		
		Audio517313_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	public void onDestroy() {		
		// Cancels any running fetch and drops the service reference, so late callbacks find
		// nothing to act on.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		gettingTrackItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    private ServiceConnection playerConnection = new ServiceConnection() {
    	
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service. get() may return null, which is why
			// later steps null-check audioService.
			ServiceBinder servBinder = (ServiceBinder) binder;
			
			audioService = (AudioService)(servBinder.serviceReference.get());
			serviceBound = true;
			
			updateSeekBar();
			
			// A service already paused on this list resumes the blink that onStop stopped.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with a non-empty list that is the same playlist: the screen adopts the
				// service's instance, keeping its current index and state, and gives it to the
				// adapter. A service with no list or an empty one is given this screen's list. A
				// service with a different non-empty list is left alone, so another screen's
				// playback continues.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						AudioListAdapter adapter = (AudioListAdapter)(recyclerView.getAdapter());
						
						if (adapter != null) {
				    		adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				// A pending auto-play track takes priority over start-from-beginning, and both are
				// cleared once acted on.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromBeginning = false;
				} else if (startFromBeginning) {
					playTrack(0);
					startFromBeginning = false;
				}
			}
			
			updateShuffleIndicator(Audio517313.this.getShuffleMode());
			updateRepeatIndicator(Audio517313.this.getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still points at the last instance until the
			// next connection or onDestroy.
			serviceBound = false;
		}
	};
	
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder servBinder = (ServiceBinder)binder;
			
			// Unlike playerConnection, the cache service is dereferenced at once, so this relies
			// on the binder's reference not being cleared. The shared cache file is named current,
			// and this screen's file is queued for merging into it.
			cacheService = (AudioCacheService)(servBinder.serviceReference.get());			
			cacheBound = true;
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.requestMerge("Audio517313_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// activeTask is cleared with the binding; nothing here outlives a lost cache
			// connection.
			activeTask = null;
		}
		
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		// Request code 50 comes from requestWriteSettings. If write access was granted and a
		// request is still pending, it continues to the storage permission step; otherwise the
		// pending request is dropped.
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
					requestSoundPermission(pendingPermissionCode, pendingTrackIndex);
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	private Runnable progressUpdater = 
		new Runnable() {
			@Override
			public void run() {
				// Stops the chain quietly once the service reference is gone, as after onDestroy.
				if (audioService == null) return;
				
				if (seekBar != null) {			    		
		    		int pos = audioService.getPosition();

		    		if (pos != -1) {
			    		seekBar.setProgress(pos);
			    		setCurrentTime(TimeFormatter.format(pos));
		    		} else {
		    			seekBar.setProgress(pos);
			    		setCurrentTime("0:00");		    			
		    		}
		    		
		    		if (audioService.isPlaying())
		    			seekBar.postDelayed(progressUpdater, 1000);
				}
			}	
	};
	
	@Override
	public void onItemClick(int pos) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (pos < 0) return;
		
		playTrack(pos);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	private void playTrack(int trackIndex) {
		// The index is set on this list first so the service receives the playlist already
		// pointing at the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		
		// Both the adapter row and a connected service are needed; otherwise nothing starts. The
		// playlist is handed over before the play intent so the index refers to this list.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
			
			intent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", trackIndex);
			
			// Started as well as bound, so playback does not depend on this screen's binding.
			// Nulling titleView forces the next title update to find the view again.
			startService(intent);
			titleView = null;
			
			// If the binding was lost, the same play intent is reused to bind again, and
			// onServiceConnected redraws. Otherwise the controls are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	private void fillStreamInfo(AudioItem gotItem, ShoutcastInfo shoutInfo) {
		String shoutcastText;
		
		// Any info other than null or the object returned by ShoutcastInfo.empty() fills the
		// stream section. A non-empty song title is added after a blank line, for example "Radio"
		// and "Song" give "Radio", an empty line, then "Song".
		if (shoutInfo != null && shoutInfo != ShoutcastInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			
			if (shoutInfo.getSongTitle().length() > 0)
				infoTitle = gotItem.title + newLine + newLine + shoutInfo.getSongTitle();
			else
				infoTitle = gotItem.title;
			
			// status != 0 reads as online. The block is five lines: status, current/unique
			// listeners, peak, max and bitrate.
			shoutcastText = getString(shoutInfo.status != 0 ?
						R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
					getString(R.string.metadata_current_listeners,
						shoutInfo.currentListeners, shoutInfo.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners,
						shoutInfo.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners,
						shoutInfo.maxListeners) + newLine +
					getString(R.string.metadata_bitrate,
						shoutInfo.bitrate);
		} else {
			infoTitle = gotItem.title;
			shoutcastText = "";
		}
		
		// Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
		infoShoutcast = shoutcastText;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = gotItem.description;
	}
	
	void showTrackInfo(final AudioItem gotItem, 
			final ShoutcastInfo shoutInfo) {
		// Clears the task state at once, then posts the dialog work to the handler, because
		// callers may run off the main thread.
		infoTask = null;
		gettingTrackItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Order matters: the spinner is removed, the fields are filled, the scroll is
					// reset, and the flag is set before showDialog(2), because onPrepareDialog
					// fills the sheet only while showingTrackInfo is true.
					removeDialog(3);
					
					fillStreamInfo(gotItem, shoutInfo);
					infoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(gotItem.uri);					
				}
			});
		}
	}
	
	/**
	 * The track-info callbacks (Audio517313InfoCallback, Audio517313InfoFallback) end the fetch
	 * in three steps, as showTrackInfo does: the task is done, the item is no longer being fetched, and the new
	 * content opens scrolled to the top.
	 */
	void clearTrackInfoTask() {
		infoTask = null;
	}
	
	void clearPendingItem() {
		gettingTrackItem = null;
	}
	
	void scrollMainTextViewToTop() {
		infoScrollY = 0;
	}
	
	/**
	 * Called by playlistReceiver after this.playlist has already been replaced by newPlaylist. A
	 * service list on a different playlist returns early and the service keeps it. Otherwise the
	 * current track is carried over and the new list is installed in the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				
				if (!servicePlaylist.contentEquals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					
					// If the service's own index still points at the playing item, that index
					// number is reused as is. Otherwise the playing item is looked up in
					// newPlaylist by equality, then by URI. An index that isValidIndex rejects
					// leaves newPlaylist's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					
					if (index == -1 || !servicePlaylist.getItem(index).matches(
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				
				// Copies the service's playback state so row drawing in the new list matches what
				// is playing.
				newPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
		
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos) {
		// The menu item id carries the row position and the group id picks the action, which is
		// how onContextItemSelected decodes both.
		if (playlist == null || !playlist.isValidIndex(pos))
			return;
		
		AudioItem item = playlist.getItem(pos);
		
		if (item != null) {
			menu.setHeaderTitle(item.title);			
			menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);					
		}
		
		// Groups 1 to 3 reuse the permission request codes, so the same number flows through the
		// menu, the permission request and onRequestPermissionsResult.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationEnabled) {
			menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmEnabled) {
			menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareEnabled) {
			menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
		// Groups 11-19: the download and playback entries, each only where its handler acts.
		AudioListAdapter.addTrackActions(menu, pos, item, playlist, audioService, cacheService);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio517313_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView label = trackInfoView.findViewById(R.id.title_text);
				
				if (label != null) {
					String text = infoTitle;
					
					// An empty or null title falls back to the track_has_no_title string, so the
					// sheet never shows a blank heading.
					if (text == null || text.length() == 0)
						text = getString(R.string.track_has_no_title);

					label.setText(text);
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				label = trackInfoView.findViewById(R.id.artist_text);
				
				// Each optional section is a heading, a divider line and a text view, shown
				// together when its string is non-empty and all set to GONE otherwise.
				if (infoArtist != null && infoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (label != null) {
						label.setText(infoArtist);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (label != null) label.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				label = trackInfoView.findViewById(R.id.album_text);
				
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (label != null) {
						label.setText(infoAlbum);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (label != null) label.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				label = trackInfoView.findViewById(R.id.year_text);
				
				if (infoYear != null && infoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (label != null) {
						label.setText(infoYear);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (label != null) label.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				label = trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (label != null) {
						label.setText(infoShoutcast);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (label != null) label.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				label = trackInfoView.findViewById(R.id.description_text);
				
				if (infoDescription != null && infoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (label != null) {
						label.setText(infoDescription);	
						label.setVisibility(View.VISIBLE);
					
						final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
						
						if (scroller != null) {
							// Posted so the scroll runs after the new text is laid out; scrolling
							// earlier would be clamped to the old content height.
							scroller.post(new Runnable() { 
								public void run() { 
								scroller.scrollTo(0, infoScrollY); 
								} 
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (label != null) label.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			if (gettingTrackItem != null) {
				final AudioItem trackItem = gettingTrackItem;
				
				if (trackItem.type.isLive()) {
					// A live stream is fetched only when its URI differs from lastHtml. After a
					// fetch that failed to connect or found no status the URI is remembered, so the
					// next request for the same stream skips the fetch and shows the dialog with
					// empty metadata.
					if (isNewHtml(trackItem.uri)) {		
						// The fetch task is kept in infoTask so cancelling the spinner or
						// onDestroy can cancel it.
						gettingTrackItem = trackItem;
						
						final ItemPicker itemPicker = new ItemPicker(
								new Audio517313ItemCallback(this, trackItem));
						
						infoTask = itemPicker;
						itemPicker.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				} else {		
					gettingTrackItem = trackItem;

					final DialogCallback callback =
							new Audio517313InfoCallback(this, trackItem);
					
					if (trackItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						
						infoTask = task;
						
						try {								
							String assetTitle = trackItem.uri;
							// Asset tracks are opened relative to the playlist folder when it is
							// set. For example folder "music" and URI "a.mp3" open "music/a.mp3".
							String playlistFolder = playlist != null ? playlist.folder : null;
							
							if (playlistFolder != null && !"".equals(playlistFolder))
								assetTitle = playlistFolder + "/" + assetTitle;
							
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetTitle) });						
						} catch (IOException e) {
							e.printStackTrace();							
							infoTask = null;
							gettingTrackItem = null;
							
							if (handler != null) {
								handler.post(new Audio517313InfoFallback(this, trackItem));
							}
						}						
					} else {
						MetadataFetchTask task = new MetadataFetchTask(callback);			
						infoTask = task;
						task.execute(new String[] { trackItem.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Audio517313ErrorToast(this));
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The id is the row position set in onCreateItemContextMenu; -1 means the item did not
		// come from a row and goes to the superclass.
		int position = item.getItemId();
		
		if (position == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId()) {
		case 1:
			// Setting a sound needs WRITE_SETTINGS first. Without it the system settings screen is
			// offered, and onActivityResult with code 50 resumes the storage-permission step.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSoundPermission(1, position);
				} else {
					requestWriteSettings(1, position);					
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSoundPermission(2, position);
				} else {
					requestWriteSettings(2, position);					
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSoundPermission(3, position);
				} else {
					requestWriteSettings(3, position);					
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				
				if (playlist != null) {
					AudioItem playlistItem = 
						playlist.getItem(position);
					
					if (playlistItem != null) {
						// Share text comes from getNowPlayingText. The app-label text replaces it
						// only if that result is empty.
						String text = getNowPlayingText(playlistItem);

						if (text.length() == 0)
							text = getString(R.string.listening_to, 
								AppLabels.getLabel(this, appLabelResId));
						
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				 
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(position);
				
				if (playlistItem != null) {
					// Only marks the item; showDialog(3) leads to onPrepareDialog, which starts
					// the fetch.
					gettingTrackItem = playlistItem;
					showDialog(3);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem queueItem = playlist.getItem(position);
				
				// Download-then-play. A PLAY intent for this track is wrapped in a PendingIntent
				// that the cache service fires once the file is ready. It carries a nested
				// PendingIntent that reloads this playlist, so the service can rebuild it if
				// needed.
				if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLive()) {
					// Each PendingIntent gets a fresh request code from IdGenerator.
					// PendingIntents whose intents differ only in extras are otherwise treated as
					// the same one, and one would replace another.
					int requestCode = IdGenerator.nextId();					
					Playlist currentPlaylist = playlist;					
					String trackTitle = queueItem.title;
					
					Intent playIntent = new Intent("com.mivorio.dev842139.app956582.audio.action.PLAY",
						null, this, AudioService.class);
						
					playIntent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
						
					if (currentPlaylist != null)
						playIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_ID", currentPlaylist.id);
						
					playIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_MANAGER_PREFIX", 
						Audio517313_PlaylistManager.getActionPrefix());
					
					if (trackTitle != null && !trackTitle.isEmpty())
						playIntent.putExtra("com.mivorio.dev842139.app956582.extra.TITLE", trackTitle);
						
					Intent playlistLoadIntent = Audio517313_PlaylistManager.buildLoadIntent(
						this, "Audio517313_playlist.json");
					
					playIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this,
						IdGenerator.nextId(), playlistLoadIntent, 0));									 
						
					PendingIntent playIntentPending = PendingIntent.getService(
						this, requestCode, playIntent, 0);									 
						
					if (playIntentPending != null) {
						// With a bound cache service the call is direct; otherwise the same
						// request goes as a DOWNLOAD intent to the application context, so it does
						// not depend on this activity.
						if (cacheService != null) {
							cacheService.download(queueItem.uri, false, true, playIntentPending);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							
							cacheIntent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", queueItem.uri);									
							cacheIntent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY_INTENT", 
								playIntentPending);									
							
							startService(cacheIntent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, 
							R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem queueItem = playlist.getItem(position);
				
				if (queueItem != null && queueItem.isDownloadable() && 
						!queueItem.type.isLive()) {
					if (cacheService != null) {
						cacheService.download(queueItem.uri);
					} else {
						Intent serviceIntent = new Intent(
								"com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD",
								 null, getApplicationContext(), 
								AudioCacheService.class);
						
						serviceIntent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", queueItem.uri);
						serviceIntent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs a bound cache service; with no binding the selection does nothing.
			if (playlist != null && cacheService != null) {
				AudioItem queueItem = playlist.getItem(position);
				
				if (queueItem != null) {
					cacheService.cancelDownload(queueItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop act only when the service is on this list and the row is valid, so a
			// selection cannot interrupt another screen's playback.
			if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isValidIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent pauseIntent = new Intent(audioService.getPauseAction(), 
						null, this, audioService.getClass());
				
				startService(pauseIntent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isValidIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent stopIntent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
				
				startService(stopIntent);
			}
			break;
		case 18:
			boolean moved = false;
			
			// Rewind: on this list the service seeks to 0 and the stored progress is reset. For
			// another list only the stored progress in the cache is reset. Rows are repainted only
			// if something changed.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
						playlist.isValidIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					
					if (cacheService != null)
						cacheService.setProgress(playlist.getTrackUri(position), 0);
					
					moved = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getTrackUri(position), 0);
					moved = true;
				}
				
				if (moved) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem queueItem = playlist.getItem(position);
				
				if (queueItem != null) {
					if (cacheService != null) {
						cacheService.deleteDownload(queueItem.uri);
					} else {
						Intent cacheIntent = 
							new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DELETE",
							null, getApplicationContext(), 
							AudioCacheService.class);
						
						cacheIntent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", 
							queueItem.uri);									
						
						startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		// Every group this method handles reports the selection as consumed, even when its guards
		// let nothing happen.
		return true;
	}
	
	@Override
	public void onClick(View button) {
		if (button == null)
			return;
		
		switch (button.getId()) {
		case R.id.play:
			// Hands this list to the service and plays from its current index, or from 0 when
			// there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				intent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
				
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), 
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.next:
			// With the service on this list, next and previous go to the service. Otherwise only
			// the local current index moves and the rows are repainted, so a later play starts
			// from there.
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), 
						null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();					
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();					
				}
			}
			break;
		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), 
						null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.indicator_shuffle:
			// Shuffle toggles between two modes; repeat cycles from OFF to ONE_TRACK to ALL_TRACKS
			// and back to OFF.
			if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			Playlist.PlaylistRepeatMode mode = getRepeatMode();
			
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, 
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.PlaylistRepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
			break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saved on every pause so restoreListPosition can scroll back after a reload or a new
		// launch.
		saveListPosition();
		
		retained = false;
	}

	private void requestSoundPermission(final int permissionCode,
			int trackIndex) {
		// Stored first because both the rationale dialog and the system permission prompt return
		// asynchronously and must find the request here.
		pendingPermissionCode = permissionCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending permission code, 1 to 3, which
								// onRequestPermissionsResult maps back to a sound type.
								ActivityCompat.requestPermissions(Audio517313.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 
									pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							}	
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 
						permissionCode);
			}
		} else {
			// Permission already held: the sound is set now and the pending request is cleared,
			// since no callback will follow.
			switch (permissionCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;			
		}
	}
	
	private void requestWriteSettings(final int permissionCode,
			int trackIndex) {
		pendingPermissionCode = permissionCode;
		pendingTrackIndex = trackIndex;
					
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system write-settings page for this package. The result
							// returns to onActivityResult with code 50.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							
							intent.setData(Uri.parse("package:com.mivorio.dev842139.app956582"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}	
					}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	
	private void setRingtone(int trackIndex, int type) {
		// Checks run in order: mounted external storage, a playlist, a valid item, not a live
		// stream, and a phone for the ringtone type. Each failure shows a toast and stops. The
		// work then goes to SetRingtoneService, which reports back by broadcast to
		// ringtoneReceiver.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			
			return;
		}
		
		if (playlist != null) {
			AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? 
				playlist.getItem(trackIndex) : null;
			
			if (selectedItem != null) {
				if (selectedItem.type.isLive()) {
					Toast.makeText(this, 
						getString(R.string.unable_to_set_live_stream, 
								getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
					
					return;
				}
				
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();					
					
					return;
				}
				
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				
				ringtoneIntent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_ITEM", 
						selectedItem);
				ringtoneIntent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				ringtoneIntent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_TYPE",
						type);
				startService(ringtoneIntent);
			} else {				
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {			
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private String getSoundTypeName(int type) {		
		String typeName;
		
		// Only the three RingtoneManager types used by setRingtone are mapped; any other type
		// throws.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}
	
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument; back
		// or outside taps go to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	@Override
	protected void onToolbarSwatchReady(int colorBkgrndvibrant, 
			int ucolorBkgrndMuted) {
		// -1 means no vibrant color was found, so the controls keep their background. The muted
		// color still goes to applyToolbarColors, where -1 selects the theme fallback.
		if (colorBkgrndvibrant != -1) {
			toolbarColor = colorBkgrndvibrant;
			
			LinearLayout controlsLayout = this.findViewById(R.id.music_controls);
			
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarColors(ucolorBkgrndMuted);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdHelper.loadAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	private void applyToolbarColors(int uiColor) {
		// With -1 the icon color is the text color of the toolbar theme when that attribute
		// resolves. indicatorColor is then derived as the theme's inactive variant of the icon
		// color, used for shuffle and repeat when they are off.
		if (uiColor == -1) {
			int themeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			
			if (themeID != 0) {
				iconColor = ThemeUtils.getTextColor(
						ThemeUtils.createThemedContext(this, themeID));
			}
		} else {
			iconColor = uiColor;
		}
		
		indicatorColor = iconColor;
		
		int toolbarThemeAttrID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarThemeAttrID != 0) {
			indicatorColor = ThemeUtils.getInactiveColor(
					ThemeUtils.createThemedContext(this, toolbarThemeAttrID), iconColor);
		}
			 			
		ImageView imageView =  findViewById(R.id.play);
		
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView =  findViewById(R.id.pause);
		
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView view = findViewById(R.id.track_title);
		
		if (view != null) {
			view.setTextColor(iconColor);
		}
		
		view = findViewById(R.id.time_current);
		
		if (view != null) {
			view.setTextColor(iconColor);
		}
		
		imageView =  findViewById(R.id.prev);
		
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView =  findViewById(R.id.next);
		
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView =  findViewById(R.id.indicator_shuffle);
		
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView =  findViewById(R.id.indicator_repeat);
	
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	
		view = findViewById(R.id.time_total);
		
		if (view != null) {
			view.setTextColor(iconColor);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share entry is either pinned to the action bar or removed. The refresh entry is kept
		// only when needRefresh is set, and a spinner request that arrived before the menu existed
		// is replayed now.
		if (shareOnActionBar) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			
	    	if (shareMenuItem != null) {
	    		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	}
	    	
	    	if (shareMenuItem != null) {
	    		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	    	}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			
			if (progressWhenReady)
				showRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
				
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so the rebuilt list scrolls back to
			// where the user was.
			saveListPosition();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			String shareText = "";
			
			// A prepared service supplies the text: "listening to" its title, with the URI added
			// for remote items. Otherwise this list's current item is used, and finally the app
			// label.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0)
						shareText += " ";
					
					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = getNowPlayingText(playlist.getCurrentItem());
			}
			
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, 
					AppLabels.getLabel(this, appLabelResId));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			// The shuffle entries set the mode but leave handled false, so the item is still
			// passed to the superclass.
			setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored mode, so the radio state is correct
		// each time the menu opens.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			
			if (shuffleMenu != null) {
				Playlist.PlaylistShuffleMode smc = getShuffleMode();
				
				MenuItem shuffleItem = shuffleMenu.findItem(
						smc == Playlist.PlaylistShuffleMode.SEQUENTIAL ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			
			if (repeatMenu != null) {
				Playlist.PlaylistRepeatMode rmc = getRepeatMode();
				int menuItemID = R.id.repeat_mode_off;
				
				switch (rmc) {
				case ONE_TRACK: menuItemID = R.id.repeat_mode_single; break;
				case ALL_TRACKS: menuItemID = R.id.repeat_mode_all; break;
				default: break;
				}
				
				MenuItem repeatItem = repeatMenu.findItem(menuItemID);
				
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void showRefreshAction() {
		// Without a menu item yet, the request is remembered in progressWhenReady for
		// onCreateOptionsMenu to replay.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		
		progressWhenReady = false;
	}

	private void expandPlaylist()
	{			
		// Seeds the manager, through its static current playlist, with a list carrying this
		// screen's id, modes and owner class. The EXPAND intent then carries the four resource
		// array ids and asks for a save afterwards. The result comes back as PLAYLIST_EXPANDED or
		// ERROR, and either one collapses the spinner.
		Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio517313_PlaylistManager.class);				

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		
		playlistExpander.id = "Audio517313/playlist_4";
		playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		Audio517313_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio517313_track_files);
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio517313_track_titles);
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio517313_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio517313_track_types);
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", 
				"Audio517313_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);

		startService(intent);		
		showRefreshAction();
	}
	
	private void refreshList() {
		if (recyclerView == null) return;
		
		// The first call creates the adapter, and later calls only swap its playlist, so the list
		// and scroll state are kept.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(
					this, this, this, playlist, 
					R.layout.audio_list_row_audio517313));
    	} else {
    		AudioListAdapter adapter = (AudioListAdapter)(recyclerView.getAdapter());
    		
    		if (adapter != null)
    			adapter.setPlaylist(playlist);
    	}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			// An auto-play or start-from-beginning request is acted on only when the service is
			// stopped or is paused on another list. Without a service, neither request is consumed,
			// and onServiceConnected handles it later.
			if (autoPlayTrack >= 0) {
				boolean matchesPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matchesPlaying)) {
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			} else {
				if (!startFromBeginning)
					return;
				
				boolean matchesPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matchesPlaying)) {
					playTrack(0);
				}
			}
			
			startFromBeginning = false;
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the instance is kept across a configuration change; onPause resets it.
		retained = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	private SharedPreferences getModePreferences() { 
		return getSharedPreferences("com.mivorio.dev842139.app956582.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.PlaylistRepeatMode getRepeatMode() {
		// readRepeatMode returns OFF when the key is missing, so the playlist, service and default
		// fallbacks apply only when getModePreferences returns null.
		Playlist.PlaylistRepeatMode repeatMode = readRepeatMode();
				
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.PlaylistRepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	private Playlist.PlaylistShuffleMode getShuffleMode() {
		Playlist.PlaylistShuffleMode shuffleMode = readShuffleMode();
		
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	private Playlist.PlaylistRepeatMode readRepeatMode() {
		Playlist.PlaylistRepeatMode repeatMode = null;
		SharedPreferences prefs = getModePreferences();
		
		if (prefs != null) {
			// The stored text must be a constant name: valueOf throws IllegalArgumentException for
			// any other string.
			String repeatModeStr = prefs.getString("REPEAT_MODE", 
					Playlist.PlaylistRepeatMode.OFF.name());
			
			repeatMode = Playlist.PlaylistRepeatMode.valueOf(repeatModeStr);
		}
		
		return repeatMode;
	}
	
	private Playlist.PlaylistShuffleMode readShuffleMode() {
		Playlist.PlaylistShuffleMode shuffleMode = null;
		SharedPreferences prefs = getModePreferences();
				
		if (prefs != null) {
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE", 
					Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
			
			shuffleMode = Playlist.PlaylistShuffleMode.valueOf(shuffleModeStr);
		}
		
		return shuffleMode;
	}
	
	/**
	 * Applies the mode to the service and the list, updates the indicator and persists it with a
	 * synchronous commit. The toast appears only for the button path; the menu passes null.
	 */
	private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String popupText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getModePreferences();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (popupText != null && popupText.length() > 0)
			showToast(popupText);
	}
	
	private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String popupText) {
		if (playlist != null) {
			// This screen's list is reshuffled every time SHUFFLE is chosen, even if it was
			// already shuffled.
			playlist.shuffleMode = mode;

			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				// The service list is shuffled only when hasSameOrder says it is not this screen's
				// list, which was already shuffled just above.
				boolean needShuffle = this.playlist != null ?
						!servicePlaylist.hasSameOrder(this.playlist) : true;	

				if (needShuffle)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getModePreferences();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (popupText != null && popupText.length() > 0)
			showToast(popupText);		
	}
			
	/**
	 * SHUFFLE keeps the current drawable tinted with the full icon color. SEQUENTIAL resets the
	 * drawable and dims it to indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode) {
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		
		if (indicator != null) {
			int indicatorTint;
			
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicatorTint = indicatorColor;
		    	break;
			case SHUFFLE:
				indicatorTint = iconColor;
		    	break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			indicator.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateRepeatIndicator(Playlist.PlaylistRepeatMode mode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		
		if (indicator != null) {
			int indicatorTint;			
						
			// ONE_TRACK switches to the repeat-one icon, and the two active modes use the full
			// icon color. OFF and anything else fall back to the plain icon in indicatorColor.
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorTint = indicatorColor;
		    	break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicatorTint = iconColor;
		    	break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicatorTint = iconColor;
				
		    	break;
            default:
            	indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
            	indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		    	return;
			}
			
			indicator.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
	    	if (toast == null)
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);    
	    	
	    	if (toast != null) {
	    		toast.setText(message);
	    		toast.show();
	    	}
		}
	}
	
    /**
     * Builds "title (album, artist, year)" from whichever parts are present. For example title
     * "Song", album "LP", no artist and year "1999" give "Song (LP, 1999)". Remote items get a
     * space and their URI added, and an item without a title uses its URI alone. The result is
     * wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
		String text = "";
		
		if (item != null) {
			String name = item.title;
			
			if (name != null && name.length() > 0) {
				String album = item.album;
			    String artist = item.artist;
			    String year = item.year;
			    
			    boolean hasAlbum = album != null && album.length() > 0;
			    boolean hasArtist = artist != null && artist.length() > 0;
			    boolean hasYear = year != null && year.length() > 0;
			    
			    if (hasAlbum || hasArtist || hasYear) {
			    	String metadata = name + " (";
			    	
			    	if (hasAlbum) {
			    		metadata += album;
			    		
			    		if (hasArtist)
			    			metadata += ", " + artist;
			    		
			    		if (hasYear)
			    			metadata += ", " + year;
			    	} else if (hasArtist) {
			    		metadata += artist;
			    		
			    		if (hasYear)
			    			metadata += ", " + year;
			    	} else if (hasYear) {
			    		metadata += year;
			    	}
			    	
		    		name = metadata + ")";
			    }
					
				if (item.isRemote()) {
					text = (name.length() > 0 ? name + " " : name) + item.uri;
				} else {
					text = name;
				}
			} else {
				String uri = item.uri;
				
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}
		
		return getString(R.string.listening_to, text);
    }
    
	private void restoreListPosition() {
		// Uses the activity's own preferences file, separate from the mode preferences. A missing
		// key scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when none is fully visible. Alongside it go
			// the list's playback state name and current index.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
				firstVisiblePosition = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
										
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if (!"com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET".equals(action)) {
    			"com.mivorio.dev842139.app956582.SetRingtoneService.ERROR".equals(action);
    		}    		
    	}    	
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }
    
    /**
     * Applies the manager's results. LOADED and EXPANDED replace the list, NOT_LOADED falls back
     * to an expansion, and an ERROR carrying ERROR_EXPANDING collapses the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if ("com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Computed against the old list before it is replaced: true when the service has
    			// no playlist or its playlist is the same as the old screen list.
    			boolean matchesPlaying = !(audioService == null ||
    				audioService.getPlaylist() != null && 
    				!audioService.getPlaylist().isSamePlaylist(Audio517313.this.playlist));
    			
    	    	// Modes come from preferences, so the user's shuffle and repeat choice overrides
    	    	// whatever the loaded file held.
    	    	Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
    	    	Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio517313_PlaylistManager.getCurrentPlaylist();
				
				if (currentPlaylist != null) {    				
    				playlist = currentPlaylist;
		    	
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;    		
			    	
    				syncServicePlaylist(playlist);
    	    		refreshList();
    	    		updateShuffleIndicator(getShuffleMode());
    	    		updateRepeatIndicator(getRepeatMode());
    	    		// A loaded list is saved again right away; the seek bar and blink state are
    	    		// then redrawn for the new list.
    	    		savePlaylist();

    	    		if (matchesPlaying) {
    	    			audioService.setPlaylist(Audio517313.this.playlist);
    	    			audioService.startIndex = 0;
    	    		}
    	    		
    	    		updateSeekBar();
    	    		
    	    		if (audioService != null && isPlayingThisPlaylist() &&
    	    					audioService.getState() == AudioService.PlaybackState.Paused) {
    	    				if (blinker != null)
    	    					blinker.start();
    	    		}
				}
			} else if ("com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			expandPlaylist();
    		} else if ("com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			boolean matchesPlaying = !(audioService == null ||
    				audioService.getPlaylist() != null && 
    				!audioService.getPlaylist().isSamePlaylist(Audio517313.this.playlist));
    			
    	    	Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
    	    	Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio517313_PlaylistManager.getCurrentPlaylist();
				
				if (currentPlaylist != null) {    				
    				playlist = currentPlaylist;    			
		    	
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;    		
			    	
    				syncServicePlaylist(playlist);
    	    		refreshList();
    	    		updateShuffleIndicator(getShuffleMode());
    	    		updateRepeatIndicator(getRepeatMode());
    	    		
    	    		if (matchesPlaying) {
    	    			audioService.setPlaylist(Audio517313.this.playlist);
    	    			audioService.startIndex = 0;
    	    		}
				}
				
				// Collapses the spinner whether or not the manager produced a playlist.
				hideRefreshAction();
			} else if (!"com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra(
						"com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS");
				
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					
	    			switch (status) {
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
	
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		// Every broadcast is ignored while the service is missing or on another list, so a
    		// different screen's playback never changes these controls.
    		if (!isPlayingThisPlaylist()) {
    			return;
    		}
    		
    		if ("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED".equals(action)) {
    			String playerState = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.STATE");    			
    			intent.getIntExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
    			
    			switch (AudioService.PlaybackState.valueOf(playerState)) {
    			// Preparing already shows pause, takes the title from the service and resets the
    			// time. Stopped clears the title unless it says no track. Playing redraws through
    			// updateSeekBar, which restarts the progress chain. Paused starts the blink.
    			case Preparing:
    				if (audioService != null)
    					setTrackTitle(audioService.getNowPlayingText());
    				
    				updatePlayPauseButtons(true);
    				stopBlinking();
    				
    				if (seekBar != null)
    					seekBar.setProgress(0);
    				
    				setCurrentTime("0:00");
    				break;
    			case Stopped:
    				resetSeekBar();
    				updatePlayPauseButtons(false);
    				stopBlinking();

    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    					setTrackTitle("");
    				}
    				break;
    			case Playing:
    				updateSeekBar();
    				updatePlayPauseButtons(true);
    				stopBlinking();
    				break;
    			case Paused:
    				updatePlayPauseButtons(false);
    				
    				if (blinker != null)
    					blinker.start();
    				break;
    			default:
    				break;
    			}
    			
    			// Rows are repainted on every state change so each row's playing mark follows the
    			// service.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		
        		if (adapter != null)
        			adapter.notifyDataSetChanged();
    		} else if ("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED".equals(action)) {
    			if (seekBar != null) {
    				// A missing extra defaults to 0, which moves the bar to the start.
    				int position = intent.getIntExtra("com.mivorio.dev842139.app956582.extra.SEEK_POSITION", 0);    				
    				seekBar.setProgress(position);
    				setCurrentTime(TimeFormatter.format(position));    				
    			}
    		} else if ("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			String text = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.NOW_PLAYING_TEXT");

    			// Empty text becomes the no-track string. While stopped, an already shown title is
    			// blanked rather than replaced with stale text.
    			if (text == null || text.length() == 0) {
    				text = getString(R.string.no_track);
    			} else if (audioService != null && audioService.getState() == 
    					AudioService.PlaybackState.Stopped) {
    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    					text = "";
    				}
    			}
    			
    			setTrackTitle(text);
    		} else if (!"com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED".equals(action)
    				&& "com.mivorio.dev842139.app956582.broadcast.ERROR".equals(action)) {
    			String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.ERROR_MESSAGE");
    			
    			if (errorMessage != null) {
    				setTrackTitle(errorMessage);
    			}
    		}    		
    	}
    }


    /**
     * Background pass that reconciles the cache service's entries with this playlist and the files
     * on disk. The activity field must be set before execute, since doInBackground dereferences
     * it. The Boolean result tells onPostExecute whether rows need repainting.
     */
    final class CacheSyncTask extends AsyncTask {
    	
    	Audio517313 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
    		Boolean reportPlaylistChange = false;
    		
			// Needs both a playlist and a bound cache service. The first branch also handles
			// queued downloads and playback marks, and the second, with no audio service, only
			// fixes download flags.
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean autoCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSamePlaylist(
						activity.audioService.getPlaylist());
					
					AudioItem currentItem = isPlaying ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();					
					
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item == null)
							continue;
						
						String uri = item.uri;
						boolean matchesCurrent = item.matches(currentItem);
						
						if (activity.cacheService.hasItem(uri)) {
							CacheItem entry = activity.cacheService.getItem(uri);
							
							// A cached entry whose file is gone, or any cached entry while caching
							// is off, is marked not downloaded. A DOWNLOADED entry not yet flagged
							// is marked cached when its file exists and caching is on, and set to
							// READY otherwise.
							if (entry.cached) {
								if (!(autoCache && activity.cachedFileExists(entry.fileName))) {
									activity.cacheService.setDownloaded(uri, false);
									reportPlaylistChange = true;
								}
							} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
								if (autoCache && activity.cachedFileExists(entry.fileName)) {
									activity.cacheService.setDownloaded(uri, true);									
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
								}
								
								reportPlaylistChange = true;
							}
							
							CacheItem.CacheState state = entry.state;
							
							// Queued items start downloading only when auto-download is on and the
							// item is downloadable and not live. A stale PLAYING or STREAMING mark
							// on any item other than the service's current one on this list is
							// reset to STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLive())
									activity.cacheService.download(item.uri);
							} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isPlaying || !matchesCurrent)) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								reportPlaylistChange = true;
							}
						}
						
						// The item the service is playing on this list gets STREAMING, PLAYING or
						// PAUSED. A current item in any other state is left unchanged and does not
						// count as a change.
						if (isPlaying && matchesCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused())
									continue;
								
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							}
							
							reportPlaylistChange = true;
						}
					}
				} else {
					int size = activity.playlist.size();
					
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item == null)
							continue;
						
						String uri = item.uri;
						
						if (activity.cacheService.hasItem(uri)) {
							CacheItem entry = 
									activity.cacheService.getItem(uri);
							
							if (entry.cached) {
								if (autoCache && activity.cachedFileExists(entry.fileName))
									continue;
								
								activity.cacheService.setDownloaded(uri, false);
							} else {
								if (entry.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								
								if (autoCache && activity.cachedFileExists(entry.fileName)) {
									activity.cacheService.setDownloaded(uri, true);									
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
								}
							}
							
							reportPlaylistChange = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			
			return reportPlaylistChange;
		}
    	
		@Override
		protected void onPostExecute(Object result) {
			Boolean reportPlaylistChange = (Boolean)result;
			
			// Rows are repainted only when the pass changed something, was not cancelled, and the
			// recycler still exists.
			if (!isCancelled() && reportPlaylistChange && activity.recyclerView != null) {
	    		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	    		
	    		if (adapter != null)
	    			adapter.notifyDataSetChanged();
			}
		}    	
    }
}
