package com.mivorio.dev842139.app956582;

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

import com.mivorio.dev842139.app956582.AudioService.PlaybackState;
import com.mivorio.dev842139.app956582.Playlist.PlaylistOrigin;
import com.mivorio.dev842139.app956582.Playlist.PlaylistRepeatMode;
import com.mivorio.dev842139.app956582.Playlist.PlaylistShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button and its own item-click and
 * context-menu listener for the list adapter, so adapter callbacks land in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio517326 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent screen can be reached.
	 */
	private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();

	/**
	 * Lower-cases the literal "Audio" and appends "_event", which gives "audio_event".
	 */
	private static String getEventName() {
		StringBuilder builder = new StringBuilder();
		builder.append("Audio".toLowerCase()).append("_event");
		return builder.toString();
	}

	/**
	 * -1 means not yet resolved; onCreate fills it from AppLabels, and both share paths use it to
	 * name the app when no track text is available.
	 */
	int appLabelResId = -1;

	private int toolbarColor;
	private View trackInfoView;
	/**
	 * The track whose info is being fetched for the progress dialog. It is saved as a Parcelable,
	 * so a recreated activity finds it again and onPrepareDialog restarts the fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live stream's URI by isNewHtml; while the two are equal, the stream's
	 * metadata is not fetched and an empty ShoutcastInfo is shown. Marked volatile so a write from
	 * another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The last text passed to setTrackTitle; it survives recreation through the saved state and
	 * lets refreshPlayerUi tell a real title from the no_track placeholder.
	 */
	private String statusText;
	/**
	 * True while the track-info dialog is meant to be shown; the dialog's OK and cancel handlers
	 * reset it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the service and the playlist are ready; both
	 * consumers set it back to false so that playback starts at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Records that a refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu then expands the refresh item once it has been created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes the item and
	 * refreshItem stays null.
	 */
	private boolean needRefresh;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ActiveTask pendingRequest;
	/**
	 * Together with pendingTrackIndex, holds a ringtone, notification or alarm request while the
	 * write-settings screen or a permission dialog is open; -1 in either field means nothing is
	 * pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Vertical scroll offset of the track-info dialog; captured in onSaveInstanceState and
	 * re-applied after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int scrollY;
	/**
	 * Created once and reused by showToast, so a new message replaces the text of the shown toast
	 * instead of queueing a second one.
	 */
	private Toast toast = null;
	/**
	 * ARGB white with alpha 0xdf (223 of 255, about 87% opaque) until applyThemeColors replaces
	 * them; the inactive color tints shuffle and repeat when they are off.
	 */
	private int activeColor = 0xdfffffff, inactiveColor=0xdfffffff;
	private boolean serviceBound = false;
	/**
	 * Set before bindService and cleared in onStop, so onStart does not issue a second bind while
	 * the first is still pending.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Flipped on each run of the blink runnable, so the current time alternates between shown and
	 * hidden.
	 */
	private boolean progressVisible = false;
	/**
	 * Created with the activity on the UI thread; dialog work from task callbacks is posted
	 * through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" extra on a fresh launch. Whichever of
	 * onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayIndex = -1;
	private boolean resumed;

	/**
	 * Connection to AudioService; once bound, it reconciles the activity's playlist with the
	 * service's list and runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established; keep the service instance the binder refers to.
			audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// The UI is refreshed before the playlist hand-over, so the seek bar and title show
			// whatever the service is already doing.
			refreshPlayerUi();

			// If the service is paused on this playlist, the current time starts blinking at once
			// rather than waiting for the next Paused broadcast.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) { // Paused
					if (blinkTimer != null) {
						blinkTimer.start(); // start blinking
					}
				}
			}

			// When the service holds a non-empty list that isSamePlaylist matches, the activity
			// adopts the service's instance and hands it to the adapter, so both share one current
			// index and order. When the service list is null or empty, the service takes the
			// activity's list instead. A different non-empty list is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// startIndex 0 and auto-play off make the hand-over itself start nothing;
						// playback begins only through an explicit play request.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service holds no usable list, so it receives the activity's list, again
					// with auto-play disabled.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending auto-play index wins over the plain auto-play flag, and both are
				// cleared so that refreshPlaylistAdapter cannot start the same track a second
				// time.
				if (autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn after the playlist is settled, because getShuffleMode and
			// getRepeatMode fall back to the playlist or service when no preference is readable.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is given its current cache file name and asked to merge in
	 * this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established; keep the service instance the binder refers to.
			audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.requestMerge("Audio517326_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			cacheBound = false;
			// Any pending cache request is dropped along with the lost connection.
			pendingRequest = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each run flips the current-time view between visible and invisible; progressVisible
		// holds the state used on the next run.
		public void run() {
			if (currentTimeView != null) {
				if (progressVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressVisible = !progressVisible;
			}
		}
	});

	public Audio517326(){
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString (R.string.Audio517326_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent-class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is pinned to the action bar with its own icon when shareMenuEnabled is set, and
		// removed otherwise.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		// refreshItem is kept so that showRefreshItem can expand its action view; removing the
		// item leaves refreshItem null, which showRefreshItem and hideRefreshItem both tolerate.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			// A refresh started before the menu existed is shown now that the item is available.
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode in its sub-menu.
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		// SEQUENTIAL checks the "off" entry and any other mode checks the "on" entry; the sub-menu
		// items are assumed to form a checkable group, so checking one unchecks the other.
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem(getShuffleMode() == PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Check the current repeat mode in its sub-menu.
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				PlaylistRepeatMode repeatMode = getRepeatMode();
				// Starts at the "off" entry, so any mode other than ONE_TRACK or ALL_TRACKS checks
				// "off".
				int repeatModeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(repeatModeItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case sets handled when it consumes the item; items left unhandled fall through to
		// the superclass at the end.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					// Stop goes through startService with the service's stop action rather than a
					// direct call, so it follows the same command path as notification and widget
					// requests.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// Refresh first saves the list position and then requests a fresh expansion; the
				// expanded list arrives later through PLAYLIST_EXPANDED.
				saveListState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				// Builds the share text. With a prepared service the now-playing text is used,
				// e.g. "Song" becomes listening_to with "Song", plus a space and the URI for a
				// remote item. Without one, the selected playlist item is used, and the app label
				// is the last fallback.
				String shareText = "";
				// If we're playing, use that info.
				if (audioService != null && audioService.isPrepared()) {
					// Use the now-playing text for sharing.
					String sharedText = audioService.getNowPlayingText();
					if (sharedText != null && sharedText.length() > 0 && !sharedText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, sharedText);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else {
					// Use the last selected track item.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						// Only reached when a current index exists, so getCurrentItem refers to an
						// actual selection.
						AudioItem nowPlayingItem = playlist.getCurrentItem();
						shareText = formatNowPlaying(nowPlayingItem);
					}
				}
				// An empty result, such as a service whose now-playing text is the no_track
				// placeholder with a local item, falls back to naming the app.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;

			// The shuffle cases leave handled false, so the superclass also receives these items
			// after the mode has changed.
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaylistShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(PlaylistShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one, handled stays false and the
				// superclass gets the item.
				if (playlist != null) {
					setRepeatMode(PlaylistRepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(PlaylistRepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(PlaylistRepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		if (!handled) {
			// Not handled. Give the superclass a shot.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag again.
		this.resumed = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means the swatch gave no background color, so the music controls keep their current
		// background.
		if (backgroundColor != -1) {
			// Change the background color of the playback controls.
			toolbarColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	private void applyThemeColors(int textColor) {
		// A text color of -1 means "derive from the toolbar theme"; when there is no toolbar theme
		// either, activeColor keeps its previous value.
		if (textColor == -1) {
			// Try the toolbar's text color, if there is a toolbar.
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else {
			activeColor = textColor;
		}
		// Inactive starts equal to active and is dimmed only when a toolbar theme exists to derive
		// it from.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView playImage = this.findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = this.findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleText = this.findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(activeColor);
		}

		TextView currentPositionText = this.findViewById(R.id.time_current);
		if (currentPositionText != null) {
			currentPositionText.setTextColor(activeColor);
		}

		ImageView prevImage = this.findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = this.findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = this.findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
			// updateRepeatIndicator switch them to the active color when their mode is on.
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = this.findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = this.findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			broadcastManager = LocalBroadcastManager.getInstance(this);

			setToolbarTitle(R.string.Audio517326_activity_title);

			// The controls layout is inflated into the stub; View.NO_ID keeps whatever id the
			// inflated layout's root declares, and that id is what onToolbarSwatchReady looks up
			// later.
			ViewStub musicControlsStub = findViewById(R.id.music_controls);
			if (musicControlsStub != null) {
				musicControlsStub.setLayoutResource(R.layout.music_controls);
				musicControlsStub.setInflatedId(View.NO_ID);
				View controlsView = musicControlsStub.inflate();
				if (controlsView == null) {
					musicControlsStub.setVisibility(View.GONE);
				}
			}

			// Buttons are cached in fields and reused by updatePlayPauseButtons, which looks them
			// up again only if the cache is still null.
			if (playButton == null) {
				playButton = findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setOnClickListener(this);
			}
			if (pauseButton == null) {
				pauseButton = findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setOnClickListener(this);
			}

			ImageButton prevButton = findViewById(R.id.prev);
			if (prevButton != null) {
				prevButton.setOnClickListener(this);
			}

			ImageButton nextButton = findViewById(R.id.next);
			if (nextButton != null) {
				nextButton.setOnClickListener(this);
			}

			ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
			if (shuffleButton != null) {
				shuffleButton.setOnClickListener(this);
			}

			ImageButton repeatButton = findViewById(R.id.indicator_repeat);
			if (repeatButton != null) {
				repeatButton.setOnClickListener(this);
			}

			recyclerView = findViewById(R.id.recycler);
			// Tells the RecyclerView that item changes do not alter its own size, so adapter
			// updates skip a full re-layout of the view.
			recyclerView.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);

			Intent thisIntent = getIntent(); // the intent that started this activity
			if (appLabelResId == -1) {
				appLabelResId = AppLabels.getLabelResId(this);
			}

			// The hardware volume keys adjust the music stream while this screen is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// Each key read here must match a key written in onSaveInstanceState; a missing key
			// yields null, false or the given default.
			if (savedInstanceState != null) {
				showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
				lastBadHtml = savedInstanceState.getString("LastBad7Html");
				pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
				trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
				trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
				trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
				trackInfoYear = savedInstanceState.getString("TrackInfoYear");
				trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
				trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
				scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
				statusText = savedInstanceState.getString("StatusText");
				if (statusText != null) {
					setTrackTitle(statusText);
				}
				startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
				needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
				playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

			autoPlayIndex = -1;
			// Auto-play is read only on a fresh launch; a recreated activity has saved state, so a
			// rotation does not restart the requested track.
			if (thisIntent != null && savedInstanceState == null) {
				autoPlayIndex = thisIntent.getIntExtra("AutoPlayTrack", -1);

				thisIntent.getBooleanExtra("fromNotification", false);
			}
			autoPlayPending = false;

			// When the manager is idle, the playlist source is chosen now: an expandable list is
			// loaded from its cache file, and a fixed list is built straight from the resource
			// arrays.
			if (!Audio517326_PlaylistManager.isLoadingOrExpanding(this)) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio517326_track_types, R.array.Audio517326_track_files);
				if (playlistExpandable) {
					needRefresh = true;

					// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
					long maxAgeMillis = 24 * 60 * 60 * 1000;
					if (showingTrackInfo || pendingTrackItem != null) {
						maxAgeMillis = 0; // Don't try to refresh the list now.
					}

					loadPlaylist(maxAgeMillis);
				}
				else {
					// Use the static content from the track resources.
					Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
					// The same id is used by expandPlaylist, so lists built either way compare as
					// the same playlist.
					expander.id = "Audio517326/playlist_11";
					Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Audio517326_track_files,
							R.array.Audio517326_track_titles, R.array.Audio517326_track_descriptions,
							R.array.Audio517326_track_types);
					// Shuffle / repeat modes come from the preferences.
					loadedExpander.origin = PlaylistOrigin.AUTOMATIC;
					// The modes come from preferences, falling back to the defaults, so a fixed
					// list opens with the user's last shuffle and repeat choices.
					loadedExpander.shuffleMode = getShuffleMode();
					loadedExpander.repeatMode = getRepeatMode();
					loadedExpander.ownerClassName = getClass().getName();
					playlist = loadedExpander.build();
					refreshPlaylistAdapter();
				}
			}
			else {
				// The manager is busy, so no new request is sent. Expandability is recomputed only
				// on a fresh start, because the saved state already carries it otherwise.
				if (savedInstanceState == null) {
					playlistExpandable = Playlist.isExpandable(this, R.array.Audio517326_track_types, R.array.Audio517326_track_files);
					needRefresh = playlistExpandable;
				}

				// An expansion in progress keeps the refresh spinner running; its result arrives
				// through PlaylistManagerReceiver.
				if (Audio517326_PlaylistManager.isExpanding(this)) {
					showRefreshItem();
				}
			}

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation at creation time is stored in lastRotation.
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Colors first come from the theme; onToolbarSwatchReady may repaint them later with a
		// swatch color.
		applyThemeColors(-1);
	}

	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id the action, matching the groups
		// added in onCreateItemContextMenu and AudioListAdapter.addTrackActions; an id of -1 goes
		// to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Groups 1 to 3 set a ringtone, notification or alarm sound. Write-settings access
			// comes first, then the storage permission; the request code also names which kind of
			// sound is set.
			case 1:
				if (ringtoneEnabled) {
					// Before API 23, canWriteSettings is always true, so only the storage step
					// remains.
					if (canWriteSettings()) {
						requestRingtonePermission(RINGTONE_REQUEST_CODE, position);
					}
					else {
						// Tell the user what we want to do.
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(NOTIFICATION_REQUEST_CODE, position);
					}
					else {
						requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(ALARM_REQUEST_CODE, position);
					}
					else {
						requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					// Shares one track's formatted text; a missing playlist or item shows a toast,
					// and sendIntent stays null, so no chooser is started.
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String fileToSend = formatNowPlaying(audioItem);
							if (fileToSend.length() == 0) {
								fileToSend = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, fileToSend);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				// Track info only stores the item and shows the progress dialog; the fetch itself
				// starts in onPrepareDialog.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						// Stored in a field rather than passed along, because onPrepareDialog
						// receives only the dialog id.
						pendingTrackItem = trackItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			case 11:
				// Download-then-play, offered only for downloadable items that are not live. A
				// play intent for the track is wrapped in a PendingIntent and passed to the cache
				// service, which fires it once the file is ready.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.type.isLive()) {
							// A fresh request code per PendingIntent keeps separate requests
							// apart, since Android treats PendingIntents with equal intents and
							// codes as one and ignores their extras.
							int actionRequestCode = IdGenerator.nextId();
							Playlist trackList = playlist;
							String trackTitle = audioItem.title;
							// Create an intent to play the item.
							Intent playIntent = new Intent("com.mivorio.dev842139.app956582.audio.action.PLAY", null, Audio517326.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
							if (trackList != null) {
								playIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_ID", trackList.id);
							}
							// The manager's action prefix and a PendingIntent to reload the
							// playlist file travel with the play request, so the service can
							// reload the list itself if needed.
							String actionPrefix = Audio517326_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev842139.app956582.extra.TITLE", trackTitle);
							}

							// Create an intent to load the playlist.
							Intent loadPlaylistIntent = Audio517326_PlaylistManager.createLoadIntent(Audio517326.this, "Audio517326_playlist.json");

							// With flags 0, a matching PendingIntent that already exists is
							// reused; the unique request code avoids that match.
							PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this,
									IdGenerator.nextId(), loadPlaylistIntent, 0);
							playIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);

							// Null here shows the "unable to start" toast instead of queuing a
							// download.
							PendingIntent pendingPlayIntent = PendingIntent.getService(this,
									actionRequestCode, playIntent, 0);
							if (pendingPlayIntent != null) {
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent with AUTOPLAY true and the pending play intent starts the
								// cache service, so the result is the same either way.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
								}
								else {
									// Download the item.
									Intent downloadIntent = new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY", true);                  // Auto-play the item once downloaded.
									downloadIntent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				// Download only: the same checks as download-and-play, but AUTOPLAY is false and
				// no play intent is attached.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.type.isLive()) {
							// When unbound, the cache service is started with a DOWNLOAD intent
							// instead of being called directly.
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY", false); // Do not auto-play the item once downloaded.
								startService(downloadIntent);
							}
							else {
								audioCacheService.download(audioItem.uri);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; when it is unbound, the choice does
				// nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both play the chosen track.
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();

				break;
			case 16:
				// Pause acts only when the service holds this playlist and the chosen row is its
				// current track; a pause for any other row is ignored.
				if (audioService != null && playlist != null) {
					// isSamePlaylist together with isCurrentIndex ensures the command targets the
					// track the service is actually on.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Send the pause request.
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					// Resetting progress seeks the service to 0 for the current track and stores
					// progress 0 in the cache for any track; the list is then redrawn to show the
					// cleared progress.
					boolean refreshAdapter = false;
					// Only the currently playing track is also rewound in the player; other tracks
					// need a bound cache service to reset anything.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (audioCacheService != null) {
							// Delete the item.
							audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						}
						refreshAdapter = true;
					}
					else {
						// Without a bound cache service there is nothing to reset for a track that
						// is not playing, so no redraw is requested.
						if (audioCacheService != null) {
							// Delete the item.
							audioCacheService.setProgress(playlist.getTrackUri(position), 0);
							refreshAdapter = true;
						}
					}
					// Cached progress changes only show after the adapter is told to redraw every
					// row.
					if (refreshAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						// Deleting works bound or unbound: an unbound cache service receives a
						// DELETE intent with the item's URI instead.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteDownload(trackItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every matched group reports the item as handled, even when a null check skipped the
		// action.
		return true;
	}

	public void onStart() {

		super.onStart();

		// The player type is read on each start, so a change made in preferences takes effect
		// after returning to this screen.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the service.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true; // Don't request another bind until we know if the bind has failed.
			Intent intent = new Intent("com.mivorio.dev842139.app956582.audio.action.START", null, Audio517326.this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the offline cache service: cacheConnection hands it the cache files.
		if (!cacheBound) {
			// The cache service is bound whenever it is not yet connected; cacheConnection then
			// names the cache files on connect.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create a new receiver. The BroadcastReceiver instance will handle broadcasts.
		if (audioServiceReceiver == null) {
			// Register for different broadcasts at once.
			IntentFilter audioStateChanged = new IntentFilter("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED");
			// One receiver covers state, now-playing text, position, track and error broadcasts
			// from the audio service.
			audioStateChanged.addAction("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioStateChanged.addAction("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED");
			audioStateChanged.addAction("com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED");
			audioStateChanged.addAction("com.mivorio.dev842139.app956582.broadcast.ERROR");
			audioStateChanged.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioStateChanged);
			}
		}

		// Each receiver is created only when its field is null; onStop unregisters it and sets the
		// field back to null, so a restart registers it exactly once.
		if (setRingtoneReceiver == null) {
			// Create a new receiver and register for different broadcasts at once.
			IntentFilter ringtoneSet = new IntentFilter("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET");
			ringtoneSet.addAction("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR");
			ringtoneSet.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneSet);
			}
		}

		// Playlist manager results (loaded, not loaded, saved, expanded, error) arrive through
		// this receiver.
		if (playlistManagerReceiver == null) {
			// Create a new receiver and register for different broadcasts at once.
			IntentFilter playlistLoaded = new IntentFilter("com.mivorio.dev842139.app956582.Audio517326.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistLoaded.addAction("com.mivorio.dev842139.app956582.Audio517326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistLoaded.addAction("com.mivorio.dev842139.app956582.Audio517326.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistLoaded.addAction("com.mivorio.dev842139.app956582.Audio517326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistLoaded.addAction("com.mivorio.dev842139.app956582.Audio517326.PlaylistManager.broadcast.ERROR");
			playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistLoaded);
			}
		}

		// The UI is refreshed even before the service connects; with no service it shows the
		// stopped state.
		refreshPlayerUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position and playback state are saved on every pause, so restoreListPosition
		// finds them after the activity returns.
		saveListState();
		resumed = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a pending item is saved; onCreate reads null back when the key is absent.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog, so a rotation keeps the reader's place
		// in long descriptions.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDestroy() {
		// Cancelling the fetch keeps it from posting a dialog onto a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Clearing these drops references to the pending item and the bound service as the
		// activity is destroyed.
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	private SharedPreferences getPrefs() {
		// One private preferences file holds the shuffle and repeat modes.
		return getSharedPreferences("com.mivorio.dev842139.app956582.AudioActivity", MODE_PRIVATE);
	}

	private PlaylistRepeatMode getRepeatMode() {
		// loadRepeatMode defaults to OFF whenever preferences exist, so the playlist and service
		// fallbacks below are reached only if getPrefs returns null.
		PlaylistRepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = PlaylistRepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private PlaylistShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: stored preference, then playlist, then service, then
		// SEQUENTIAL.
		PlaylistShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private PlaylistRepeatMode loadRepeatMode() {
		PlaylistRepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", PlaylistRepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name matches no constant, for
			// example after a mode is renamed.
			repeatMode = PlaylistRepeatMode.valueOf(name);
		}
		return repeatMode;
	}

	private PlaylistShuffleMode loadShuffleMode() {
		PlaylistShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The key "PLAYLIST_MODE" stores the shuffle mode, and setShuffleMode writes the same
			// key.
			String name = prefs.getString("PLAYLIST_MODE", PlaylistShuffleMode.SEQUENTIAL.name());
			shuffleMode = PlaylistShuffleMode.valueOf(name);
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		// Get the last saved position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Uses the activity's own preferences from getPreferences, not the shared mode file; a
		// missing index scrolls to row 0.
		if (prefs != null) {
			int lastListIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastListIndex);
			}
		}
	}

	private void saveListState() {
		// Without a layout manager nothing is saved, so restoreListPosition keeps the previous
		// index.
		if (layoutManager != null) {
			// Save the last shown position.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Did we get a valid index? If not, start at the beginning of the list.
			if (index == RecyclerView.NO_POSITION) {
				// NO_POSITION occurs for an empty list or when no row fits fully on screen; saving
				// 0 restores to the top instead.
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// Playback state and current track are saved only when a playlist exists; the
					// list index is always saved.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// "Current playlist" means the service holds a list that isSamePlaylist matches, whether
		// it is playing, paused or stopped.
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlaying;
	}

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The selection moves even if nothing ends up playing, so the list highlights the
			// chosen row.
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = null;
		// The item is taken from the adapter; with no adapter yet, or no item at that index, no
		// play request is sent.
		AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
		if (listAdapter != null) {
			audioItem = listAdapter.getItem(index);
		}

		// The service needs both the item and a connection; the playlist is handed over first so
		// the index refers to this list.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Create an intent to play the item.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio517326.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", index);

			// Playback goes through startService, which keeps the service running on its own
			// beyond this activity's binding.
			startService(playIntent);

			// Clearing the cached title view makes refreshPlayerUi look the view up again and set
			// the now-playing title.
			titleView = null;

			// Binding with the play intent reconnects a service whose binding was lost;
			// serviceBinding stops onStart from binding again meanwhile.
			if (!serviceBound) {
				serviceBinding = true; // Don't request another bind until the current one is done - or failed.
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

	private boolean canWriteSettings() {
		// Below API 23, the write-settings permission is granted at install, so the answer is
		// true.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isPhoneAvailable() {
		// A missing telephony service counts as a phone; only PHONE_TYPE_NONE, as on a device
		// without telephony, reports false.
		boolean phoneAvailable = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			phoneAvailable = false;
		}
		return phoneAvailable;
	}

	private void refreshPlayerUi() {
		// Find and show details of the current item (no way of doing this when playback has stopped).
		seekBar = findViewById(R.id.seekbar);
		// The seek bar is found again on every call because onStop sets the field to null.
		if (seekBar != null) {
			// Controls are live only when the service holds this playlist; otherwise the else
			// branch resets everything to the stopped state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// The seek bar's range is the track duration, so progress values are positions
					// in the same unit the service reports.
					int max = audioService.getDuration();
					seekBar.setMax(max);

					// The title is replaced only when no view is cached, no text is set, or the
					// placeholder is shown, so a title set by a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentText = "0:00";
					int progress = audioService.getPosition();
					// -1 means the service has no position; the bar stays at 0 and the time shows
					// "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						currentText = TimeFormatter.format(progress);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentText);
					String totalText = "0:00";
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						totalText = TimeFormatter.format(totalTime);
					}
					setTotalTime(totalText);

					// While playing, progressUpdater starts after one second and keeps reposting
					// itself.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Always reset the listener.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Only user drags seek, and only while the service holds this playlist; the
					// time label follows the thumb either way.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Alert the service that the user has moved the seek bar.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing here.
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing here.
					}
				});

				// The buttons reflect the service's actual playing state rather than the request
				// just made.
				boolean isPlaying = false;
				if (audioService != null) {
					isPlaying = audioService.isPlaying();
				}
				updatePlayPauseButtons(isPlaying);
			}
			else {
				// Service absent or on another playlist: the bar is disabled and zeroed, times
				// reset, placeholder title shown, and blinking stopped.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideNowPlayingTitle();

				// Update the play list display, if any.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				// The list is redrawn so that no row keeps a playing indicator.
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the service once a second to move the seek bar and the current time while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Fields are copied to locals because onStop and onDestroy set them to null; the
			// copies cannot change between the null check and their use.
			AudioService serviceClone = audioService;
			if (serviceClone != null) {
				SeekBar seekBarClone = seekBar;
				if (seekBarClone != null) {
					int progress = serviceClone.getPosition();
					// A position of -1 is passed to setProgress, which clamps it to 0, and the
					// time shows "0:00".
					if (progress != -1) {
						seekBarClone.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBarClone.setProgress(progress);
						setCurrentTime("0:00");
					}
					// Keep updating while the track is playing.
					if (serviceClone.isPlaying()) {
						// Reposting stops once the service is not playing, and also once seekBar
						// is null, so the loop ends after onStop.
						seekBarClone.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTrackTitle(String title) {
		// statusText is kept even when no title view exists yet, so the text still reaches the
		// saved state.
		statusText = title;

		// The view is looked up lazily and cached until playTrackAt or onStop clears it.
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String toast) {
		// The mode goes to the service, the local playlist, the indicator and preferences, so
		// every later reader sees one value.
		Playlist.PlaylistRepeatMode playlistRepeatMode = mode;

		if (audioService != null) {
			audioService.setRepeatMode(playlistRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = playlistRepeatMode;
		}
		updateRepeatIndicator(playlistRepeatMode);

		// Saved under "REPEAT_MODE", the key loadRepeatMode reads.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", playlistRepeatMode.name());
				editor.commit();
			}
		}

		// The menu passes null and gets no toast; the repeat button passes text and shows it.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String toast) {
		// Switching to SEQUENTIAL only records the mode; no reordering is done here.
		Playlist.PlaylistShuffleMode playlistShuffleMode =  mode;

		// The local list is reshuffled every time SHUFFLE is chosen, even when it was already on.
		if (playlist != null) {
			playlist.shuffleMode = playlistShuffleMode;
			if (playlistShuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				playlist.shuffle(); // Shuffle the list.
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		// The service list is shuffled only when hasSameOrder reports it differs from the local
		// list, e.g. not when the service holds the very instance just shuffled.
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = playlistShuffleMode;
			boolean shuffleList = audioPlaylist.shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE;
			if (shuffleList && playlist != null) {
				shuffleList = !audioPlaylist.hasSameOrder(playlist);
			}
			if (shuffleList) {
				audioPlaylist.shuffle(); // Shuffle the list.
			}
		}

		// The indicator and preference are updated even when there is no playlist or service.
		updateShuffleIndicator(playlistShuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistShuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void updateRepeatIndicator(PlaylistRepeatMode pdf) {
		// Starts inactive; only ONE_TRACK and ALL_TRACKS switch to the active color.
		int repeatColor = inactiveColor;
		ImageView repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (pdf) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = inactiveColor;
					break;
				// ONE_TRACK gets its own icon; OFF and ALL_TRACKS share the plain repeat icon and
				// differ only in color.
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = activeColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatColor = activeColor;
					break;
				// Any other mode resets icon and tint and returns before the common tint below.
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			// One tint call covers the three cases above.
			repeatImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(PlaylistShuffleMode psm) {
		// SHUFFLE keeps the current drawable and only changes its tint; SEQUENTIAL resets the
		// drawable as well.
		int shuffleColor = inactiveColor;
		ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (psm) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = inactiveColor;
					break;
				case SHUFFLE:
					shuffleColor = activeColor;
					break;
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	public void onClick(View src) {
		// A null view is ignored.
		if (src == null) {
			return;
		}

		int id = src.getId();
		// Play hands the playlist to the service and starts the selected track, or track 0 without
		// a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				// startIndex is reset here, but auto-play is not changed, unlike the other
				// hand-overs.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio517326.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				// Send the pause request.
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio517326.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				// Send the stop request.
				Intent intent = new Intent(audioService.getStopAction(), null, Audio517326.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// isPlayingCurrentPlaylist is true only with a non-null service, so audioService can
			// be dereferenced inside this branch.
			if (isPlayingCurrentPlaylist()) {
				// Send the previous request.
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, Audio517326.this, audioService.getClass());
				startService(previousIntent);
			}
			else {
				// With the service on another list, previous only moves the local selection and
				// redraws; nothing is played.
				if (playlist != null) {
					// Move back in the playlist and refresh the list.
					playlist.previous();
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			// Next mirrors previous: the service advances only when it holds this playlist;
			// otherwise the local list advances with MANUAL as the reason.
			if (isPlayingCurrentPlaylist()) {
				// Send the next request.
				Intent intent = new Intent(audioService.getNextAction(), null, Audio517326.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					// Advance the playlist item and refresh the list.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as shuffle, so one tap always toggles between
			// exactly those two.
			Playlist.PlaylistShuffleMode currentShuffleMode = getShuffleMode();
			if (currentShuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
				// Currently sequential playback. We're turning on shuffle mode.
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(
						R.string.audio_shuffle_is_on));
			}
			else {
				// Currently in shuffle mode (assume there are only two). We're turning on sequential playback.
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(
						R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Increase the repeat mode once, roll over if already max.
			Playlist.PlaylistRepeatMode currentRepeatMode = getRepeatMode();
			// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
			// with a toast naming the new mode.
			switch (currentRepeatMode) {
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
				default:
					break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the service is playing this playlist; in every other case play
		// is shown, and exactly one of the two buttons is visible.
		boolean isActive = false;
		if (isPlaying) {
			if (isPlayingCurrentPlaylist()) {
				isActive = true;
			}
		}

		// The cached buttons are reused; the lookup repeats only while a field is still null.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			// The toast is created with empty text once, and later calls change its text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private String formatNowPlaying(AudioItem audioItem) {
		// Example: title "Blue", album "Tide", artist "Sea", no year gives "Blue (Tide, Sea)"; a
		// remote item then gets a space and its URI appended.
		String message = "";

		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				message = audioItem.title;

				boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
				boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
				// Only the present parts go inside the parentheses, joined by ", " in album,
				// artist, year order.
				if (hasAlbum || hasArtist || hasYear) {
					message += " (";
					if (hasAlbum) {
						message += audioItem.album;
						if (hasArtist) {
							message += ", " + audioItem.artist;
						}
						if (hasYear) {
							message += ", " + audioItem.year;
						}
					}
					else {
						if (hasArtist) {
							message += audioItem.artist;
							if (hasYear) {
								message += ", " + audioItem.year;
							}
						}
						else {
							if (hasYear) {
								message += audioItem.year;
							}
						}
					}
					message += ")";
				}

				// The URI is added only for remote items, so local file paths stay out of shared
				// text.
				if (audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			}
			else {
				// With no title, the bare URI stands in for the whole description.
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					message = audioItem.uri;
				}
			}
		}

		// The result is always wrapped in listening_to, even when message is still empty because
		// the item was null.
		message = getString(R.string.listening_to, message);

		return message;
	}

	@Override
	public void onItemClick(int index) {
		// The adapter may report a negative index, for example for a row no longer bound; such
		// clicks are ignored.
		if (index < 0) {
			// Must have a valid index.
			return;
		}

		// Start playing this track.
		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// No entries are added for an invalid index or a missing playlist, so no empty menu is
		// built.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				// Each entry's group id selects the action in onContextItemSelected and its item
				// id carries the track index.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with telephony; setAsRingtone checks the
			// same condition again.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// Groups 11-19: the download and playback entries, each only where its handler acts.
			AudioListAdapter.addTrackActions(menu, index, item, playlist, audioService, audioCacheService);
		}
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent is reachable, passing the string "material".
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists consult the manager; a fixed list built from resources needs no
		// reload.
		if (playlistExpandable) {
			AdHelper.refresh();
			// The manager's stored status decides what happens: EXPANDED expands again, SAVED
			// reloads from the cache file with a one-day age limit, and any other status does
			// nothing.
			PlaylistStatus status = Audio517326_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	public void onStop() {
		super.onStop();

		// -- Save the playlist
		// If the activity is stopping, make sure that an expanded playlist has been saved
		// to allow shared changes (e.g. current track index could have changed).
		if (playlistExpandable) {
			// The playlist is saved only while the manager is not saving or expanding, so two
			// writes to the same file do not overlap.
			if (!Audio517326_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// -- Cancel the sync. task -- //
		if (cacheSyncTask != null) {
			// Cancelling lets doInBackground stop at its next isCancelled check, and onPostExecute
			// skips the redraw.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// -- Unbind from the service. -- //
		if (serviceBound) {
			// The binding is released first; serviceBinding is cleared too so the next onStart can
			// bind again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false; // Ensure that, even if we were in the middle of a bind request, we're no longer waiting.
		}

		// The cache connection is released in the same way.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// -- Unregister the receivers. -- //
		if (audioServiceReceiver != null) {
			// Each receiver is unregistered and its field cleared, which lets onStart register a
			// fresh one.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are cleared, so they are looked up again after restart; a null seekBar
		// also ends the progressUpdater loop.
		titleView = null;
		seekBar = null;
		// Blinking stops while the screen is not visible; the Paused broadcast or a reconnect
		// starts it again.
		blinkTimer.stop();

		// Any refresh spinner is collapsed and startProgressWhenReady cleared, so no stale spinner
		// reappears.
		hideRefreshItem();
	}

	private void showRefreshItem() {
		// Without a menu item yet, the request is remembered for onCreateOptionsMenu; with one,
		// its action view is expanded now.
		startProgressWhenReady = refreshItem == null;
		if (refreshItem != null) {
			// MenuItemCompat expands the action view on the support-library menu item.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Also cancels any remembered request, so a later onCreateOptionsMenu does not show the
		// spinner.
		startProgressWhenReady = false;
	}

	private void expandPlaylist() {
		// Asks the playlist manager service to build the list from the resource arrays, save it to
		// the cache file and report back with PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517326.PlaylistManager.action.EXPAND", null,
				Audio517326.this.getApplicationContext(), Audio517326_PlaylistManager.class);

		// The template carries the same id, modes and owner class as the fixed list built in
		// onCreate.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio517326.this);
		expander.id = "Audio517326/playlist_11";
		expander.origin = PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The template reaches the manager through a static setter, so it must be set before
		// startService delivers the intent.
		Audio517326_PlaylistManager.setLoadedPlaylist(expander.build());

		// The manager receives resource ids, not contents, and reads the four arrays itself.
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID", R.array.Audio517326_track_files);
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio517326_track_titles);
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio517326_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio517326_track_types);

		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517326_playlist.json"); // Playlist cache file name.
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // Save the playlist to a file.

		// The intent names the application context, so the request does not depend on this
		// activity's lifetime.
		startService(intent);

		// The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// hideRefreshItem.
		showRefreshItem();
	}

	private void refreshPlaylistAdapter() {
		// Before onCreate has found the RecyclerView, nothing can be shown, and any pending
		// auto-play waits.
		if (recyclerView == null) {
			return;
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// The adapter is created once with this activity as all three listeners; later calls only
		// swap its playlist.
		if (adapter == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio517326));
		}
		else {
			adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls back to the last saved position once rows exist.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// Auto-play runs only if the service is stopped, or paused on a different playlist, so
			// current playback is never interrupted.
			if (autoPlayIndex >= 0) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: the service paused on this same list leaves the request unplayed, while
				// the service stopped on any list plays it.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrackAt(autoPlayIndex);
				}
				// The request is consumed whether or not it played, so it cannot fire again on a
				// later refresh.
				autoPlayIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the list instead.
		Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517326.PlaylistManager.action.LOAD", null,
				this, Audio517326_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517326_playlist.json");
		// The age limit in milliseconds is passed with the request.
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517326.PlaylistManager.action.SAVE", null,
				this, Audio517326_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517326_playlist.json");

		// The list to save travels through the same static slot expandPlaylist uses, set before
		// the service starts.
		Audio517326_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Reconciles the cache service's records with files on disk and with the service's playback
	 * state, off the UI thread; onPostExecute redraws the list when a record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Boolean, Boolean> {
		/**
		 * Must be assigned before execute, since doInBackground reads the playlist and both
		 * services through it.
		 */
		Audio517326 activity;

		protected Boolean doInBackground(Void... param) {
			// Set whenever any cache record is changed, telling onPostExecute to redraw.
			boolean refreshList = false;

			Playlist plCopy = activity.playlist;
			// Nothing can be reconciled without both a playlist and a bound cache service.
			if (plCopy != null && activity.audioCacheService != null) {
				// With offline caching disabled, no file is ever reported as existing, so
				// pre-installed items are marked not downloaded.
				boolean enableOffline = CacheSettings.isCacheEnabled();
				boolean enableOfflineQueue = CacheSettings.isDownloadEnabled();

				// Make sure that the cache is synchronized with the file system.
				AudioItem playingItem = AudioItem.empty();

				// playingItem starts as AudioItem.empty(), so matches() always gets a non-null
				// item even when the service plays another list.
				boolean isPlaying = false;
				if (activity.audioService != null) {
					isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isPlaying) {
						playingItem = activity.audioService.getCurrentItem();
					}

					// The loop checks isCancelled before each item, so onStop can end it mid-way.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							// Marks the item the service is on, used below to correct stale
							// playing flags.
							boolean isCurrent = item.matches(playingItem);

							// Only items the cache already knows are checked; unknown items are
							// skipped.
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// Pre-installed items are kept only while their file exists in the
								// cache folder; a missing file marks them not downloaded.
								if (cacheItem.cached) {
									// Pre-installed item. Make sure that its file still exists.
									boolean exists = false;
									// Example: folder "/cache" and fileName "a.mp3" are checked as
									// "/cache/a.mp3"; a missing or empty fileName counts as not
									// existing.
									if (enableOffline) {
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullPath = new File(activity.audioCacheService.getCacheFolder(), cacheItem.fileName).getPath();
											File mediaFile = new File(fullPath);
											exists = mediaFile.exists();
										}
									}

									// The record changes only when the file is gone.
									if (!exists) {
										activity.audioCacheService.setDownloaded(url, false);
										refreshList = true;
									}
								}
								else { // Only update the state of stale files.
									CacheItem.CacheState newState = cacheItem.state;

									// Only DOWNLOADED records are revalidated: a file present
									// confirms the download, and a missing one drops the record
									// back to READY.
									if (newState == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = false;
										if (enableOffline) {
											if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String fullPath = new File(activity.audioCacheService.getCacheFolder(), cacheItem.fileName).getPath();
												File mediaFile = new File(fullPath);
												exists = mediaFile.exists();
											}
										}

										// Either outcome writes the record, so refreshList is set
										// in both cases.
										if (exists) {
											activity.audioCacheService.setDownloaded(url, true);
										}
										else {
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
										}
										refreshList = true;
									}
								}

								CacheItem.CacheState newState = cacheItem.state;
								// When queued downloads are enabled, queued items start
								// downloading, except non-downloadable or live ones; a PLAYING or
								// STREAMING flag on any item the service is not on is reset to
								// STOPPED.
								if (enableOfflineQueue && newState == CacheItem.CacheState.QUEUED) {
									// Initiate the transfer request to the queued item.
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState
										.STREAMING) {
									// The flag is stale when the service plays another list or
									// another item of this one.
									if (!isPlaying || !isCurrent) {
										// Our flag is out of date. Set it to stopped.
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										refreshList = true;
									}
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED to
							// match what the service reports.
							if (isPlaying && isCurrent) {
								AudioCacheService ccs = activity.audioCacheService;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										ccs.setStatus(url, CacheItem.CacheState.STREAMING);
										refreshList = true;
									} else {
										ccs.setStatus(url, CacheItem.CacheState.PLAYING);
										refreshList = true;
									}
								} else if (activity.audioService.isPaused()) {
									ccs.setStatus(url, CacheItem.CacheState.PAUSED);
									refreshList = true;
								}
							}
						}
					}
				} else {
					// No audio service. Only check the downloaded and pre-installed files.
					int count = activity.playlist.size();
					// Without an audio service only file checks run; playback flags are left
					// unchanged.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									// Pre-installed item. Make sure that its file still exists.
									boolean exists = false;
									if (enableOffline) {
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullPath = new File(activity.audioCacheService.getCacheFolder(), cacheItem.fileName).getPath();
											File mediaFile = new File(fullPath);
											exists = mediaFile.exists();
										}
									}

									if (!exists) {
										activity.audioCacheService.setDownloaded(url, false);
										refreshList = true;
									}
								} else { // Only update the state of stale files.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = false;
										if (enableOffline) {
											if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String fullPath = new File(activity.audioCacheService.getCacheFolder(), cacheItem.fileName).getPath();
												File mediaFile = new File(fullPath);
												exists = mediaFile.exists();
											}
										}

										if (exists) {
											activity.audioCacheService.setDownloaded(url, true);
										}
										else {
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
										}
										refreshList = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService ccs = activity.audioCacheService;
				}
			}
			// Boxed so onPostExecute can read the result.
			return Boolean.valueOf(refreshList);
		}


		protected void onCancelled() {
		}

		protected void onPostExecute(Boolean refreshList) {
			// Runs on the UI thread; nothing is redrawn after cancellation, when nothing changed,
			// or when the list view is gone.
			if (!isCancelled() && refreshList.booleanValue() && activity.recyclerView != null) {
				// Refresh the play list display, if any.
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reacts to audio service broadcasts, but only while the service holds this playlist;
	 * broadcasts about any other list are dropped before any work.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Make sure that a relevant broadcast is being processed.
			String action = intent.getAction();
			// Within the rest of this method, isPlayingCurrentPlaylist has already been true, so
			// audioService was non-null at this check.
			if (!isPlayingCurrentPlaylist()) {
				// Never do anything unless we're playing the current playlist.
				return;
			}

			// Handle the broadcast.
			if ("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state string.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {
					// Stopped zeroes the bar and time, shows play, stops blinking and blanks any
					// real title, keeping the placeholder.
					case Stopped:
						// Retrieve an instance of the progress bar if we didn't do so already.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						hideNowPlayingTitle();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(""); // No title here.
						}
						break;
					// Preparing already shows the pause button, so the user can cancel a slow
					// start.
					case Preparing: // Start was issued but the track is being prepared.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Passing true shows pause here, because this receiver only runs while the
						// service holds this playlist.
						updatePlayPauseButtons(true);
						hideNowPlayingTitle();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Playing rebuilds the whole player UI, which also restarts the progress
					// polling.
					case Playing:
						refreshPlayerUi(); // Recreate the progress bar.
						updatePlayPauseButtons(true);
						hideNowPlayingTitle();
						break;
					// Paused shows play and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start(); // start blinking
						}
						break;
					default:
						break;
				}

				// Update the play list display, if any.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				// Every state change redraws the list, so row indicators follow the service.
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while the seek bar is not found, e.g. between
				// onStop and the next refreshPlayerUi.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev842139.app956582.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no_track placeholder.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null) {
					// Ignore now-playing text when stopped.
					if (audioService.getState() == PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						// A stopped service blanks a real title instead of showing the new text.
						title = "";
					}
				}

				setTrackTitle(title);
			}
			else if ("com.mivorio.dev842139.app956582.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.ERROR_MESSAGE");
				// Errors replace the title text; a missing message leaves the title unchanged.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Stops blinking and leaves the current time visible, so it is never stuck hidden mid-blink.
	 */
	private void hideNowPlayingTitle() {
		if (blinkTimer != null) {
			// If the time view was never looked up, blinking is left as it is.
			if (currentTimeView != null) {
				blinkTimer.stop(); // stop blinking
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Neither result is acted on here.
			String action = intent.getAction();
			if (!"com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev842139.app956582.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = R.string.ringtone;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted; any other value throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Checks storage, the playlist, the index, stream type and telephony, showing a toast for the
	 * first failure; otherwise it hands the item to SetRingtoneService.
	 */
	private void setAsRingtone(int ringtoneType, int trackIndex) {
		// Without mounted external storage nothing is attempted, and the toast names the sound
		// kind.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				// An invalid index leaves audioItem null, which shows the "could not get item"
				// toast.
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					// Live streams cannot become a ringtone, notification or alarm sound.
					if (audioItem.type.isLive()) {
						Toast.makeText(Audio517326.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the phone ringtone needs telephony; notification and alarm sounds are
					// still allowed.
					if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio517326.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The service gets the item, the playlist folder and the RingtoneManager type;
					// its results come back as broadcasts to SetRingtoneReceiver.
					Intent setIntent = new Intent(this, SetRingtoneService.class);
					setIntent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_ITEM", audioItem);
					setIntent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setIntent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setIntent);
				}
				else {
					Toast.makeText(Audio517326.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio517326.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio517326.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * These codes serve both as the kind of sound and as the permission request code, so
	 * onRequestPermissionsResult can tell which sound was asked for.
	 */
	static final int RINGTONE_REQUEST_CODE = 1;
	static final int NOTIFICATION_REQUEST_CODE = 2;
	static final int ALARM_REQUEST_CODE = 3;
	/**
	 * The activity-result code for returning from the system write-settings screen.
	 */
	static final int MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for the managed dialogs in onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Records the request, then sets the sound at once if storage permission is granted; otherwise
	 * it asks, with a rationale dialog when Android suggests one.
	 */
	private void requestRingtonePermission(int ringtoneType, final int trackIndex) {
		pendingRequestType = ringtoneType;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Granted: the request code is mapped to its RingtoneManager type and acted on straight
		// away.
		boolean permitted = permissionCheck == PackageManager.PERMISSION_GRANTED;
		if (permitted) {
			switch (ringtoneType) {
				case RINGTONE_REQUEST_CODE:
					setAsRingtone(RingtoneManager.TYPE_RINGTONE, trackIndex);
					break;
				case NOTIFICATION_REQUEST_CODE:
					setAsRingtone(RingtoneManager.TYPE_NOTIFICATION, trackIndex);
					break;
				case ALARM_REQUEST_CODE:
					setAsRingtone(RingtoneManager.TYPE_ALARM, trackIndex);
					break;
				default:
					break;
			}

			// The request is complete, so the pending fields are cleared.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
		else {
			// Validate the access by looking for user confirmation.
			boolean allowed = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Android suggests a rationale after an earlier denial; the explanation is shown first
			// and the system request follows only after OK.
			if (allowed) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from pendingRequestType when OK is
								// tapped, so it still names the sound kind recorded above.
								ActivityCompat.requestPermissions(Audio517326.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any other button, drops the pending request.
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No rationale is needed, so the system dialog is shown directly and its answer
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
	}

	/**
	 * Explains why write-settings access is needed, then opens the system screen for this package;
	 * the answer returns through onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		pendingRequestType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The system screen is opened for this app's own package URI, and the code
						// MANAGE_WRITE_SETTINGS routes its result back.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev842139.app956582"));
						// The pending fields stay set, so onActivityResult can resume the request.
						startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or an
	 * outside tap calls the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code selects the kind of sound, and pendingTrackIndex supplies the track
		// saved before asking.
		switch (requestCode) {
			case ALARM_REQUEST_CODE:
				// An empty result array, as when the request is interrupted, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(RingtoneManager.TYPE_ALARM, pendingTrackIndex);
				}
				break;
			case NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(RingtoneManager.TYPE_NOTIFICATION, pendingTrackIndex);
				}
				break;
			case RINGTONE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(RingtoneManager.TYPE_RINGTONE, pendingTrackIndex);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending fields are cleared for every code, granted or not.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system screen, access is checked again instead of trusting
		// resultCode.
		switch (requestCode) {
			case MANAGE_WRITE_SETTINGS:
				boolean permitted = canWriteSettings();
				if (permitted) {
					// If access was granted and a request is still pending, it continues to the
					// storage permission step.
					if (pendingRequestType != -1 && pendingTrackIndex != -1) {
						requestRingtonePermission(pendingRequestType, pendingTrackIndex);
					}
				}
				else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		// The superclass receives every result, including MANAGE_WRITE_SETTINGS.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the managed track-info and progress dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Always re-inflate to make sure that no text remains in the views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// A fresh view is inflated each time, and trackInfoView points at it for
				// onPrepareDialog and onSaveInstanceState.
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so a recreated activity does
								// not reopen the dialog.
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
			case TRACK_INFO_PROGRESS_DIALOG:
				// An indeterminate progress dialog stays up while the metadata is fetched.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and forgets the item, so nothing is fetched
						// again after recreation.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							// removeDialog drops the managed instance, so the next showDialog
							// builds a new one.
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
	 * These fields are filled by showTrackInfo or the fetch callbacks, read by onPrepareDialog,
	 * and kept across recreation through the saved state.
	 */
	String trackInfoDescription;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so the fields are applied anew each time the dialog appears.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Display the dialog using the template.
				if (showingTrackInfo && trackInfoView != null) {
					// Fill in the label field.
					TextView dialogText = trackInfoView.findViewById(R.id.title_text);
					// An empty title is replaced by track_has_no_title.
					if (dialogText != null) {
						String title = trackInfoTitle;
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						dialogText.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, line and text are shown together when the value is
					// non-empty and hidden together otherwise; album, year, stream info and
					// description follow the same pattern.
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
					}
					else {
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
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
					}
					else {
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
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
					}
					else {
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

					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the
								// description's height is known and scrollY can be reached.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, scrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}

				}
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				// A pending item starts a fetch: live streams use ItemPicker, assets open their
				// file descriptor, and any other item goes to MetadataFetchTask with its URI.
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					// Live streams are fetched only while isNewHtml accepts their URI; otherwise
					// the dialog opens with an empty ShoutcastInfo.
					if (item.type.isLive()) {
						// Check the cache for this item.
						if (isNewHtml(item.uri)) {
							// Kept pending until the callback finishes, so a recreation before
							// then fetches again.
							pendingTrackItem = item;

							// Get the metadata for this track.
							ItemPicker showItemTask = new ItemPicker(new ItemPickerCallback(Audio517326.this, item));
							trackInfoTask = showItemTask;
							showItemTask.execute(item.uri);
						}
						else {
							// No fetch happens here; showTrackInfo posts the dialog with only the
							// item's own title and description.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						pendingTrackItem = item;

						// Show metadata from the track.
						TrackInfoCallback trackInfoCallback = new TrackInfoCallback(Audio517326.this,
								item);
						// Assets are read through an AssetFileDescriptor, and other URIs by the
						// fetch task.
						if (item.isAsset()) {
							// Create a new AsyncTask to load metadata.
							AssetMetadataTask task = new AssetMetadataTask(trackInfoCallback);
							trackInfoTask = task;

							// Get the metadata for this item.
							String filePath = item.uri;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens the bare URI.
							if (playlist != null && playlist.folder != null && !playlist.folder.equals("")) {
								filePath = playlist.folder + "/" + filePath;
							}

							try {
								// openFd throws IOException when the asset is missing, or when it
								// is stored compressed and cannot be opened as a descriptor.
								task.execute(getAssets().openFd(filePath));
							}
							catch (IOException e) {
								e.printStackTrace();

								// File not found.
								trackInfoTask = null;
								// On failure the task and pending item are cleared, and
								// TrackInfoRunnable is posted for the item.
								pendingTrackItem = null;
								if (handler != null) {
									// Posting defers the follow-up until onPrepareDialog has
									// returned.
									handler.post(new TrackInfoRunnable(Audio517326.this, item));
								}
							}
						}
						else {
							// Create an AsyncTask to load metadata.
							MetadataFetchTask task = new MetadataFetchTask(trackInfoCallback);
							// Kept in trackInfoTask so cancelling the dialog or destroying the
							// activity can stop it.
							trackInfoTask = task;

							// Get the metadata for this item.
							task.execute(item.uri);
						}
					}
				}
				else {
					// Should already be displayed but just to be safe:
					if (handler != null) {
						// With no pending item the info is already available, so the progress
						// dialog is swapped for the info dialog, posted to avoid showing a dialog
						// from inside onPrepareDialog.
						handler.post(new Runnable() {
							public void run() {
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								showingTrackInfo = true;
								showDialog(TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	/** The finished fetch's task is dropped, as showTrackInfo does. */
	static void clearTrackInfoTask(Audio517326 audio) {
		audio.trackInfoTask = null;
	}

	/** New track info starts at the top, as in showTrackInfo. */
	static void scrollMainTextViewToTop(Audio517326 audio) {
		audio.scrollY = 0;
	}

	/** The shown item is no longer pending, so a recreated screen does not fetch it again. */
	static void clearPendingItem(Audio517326 audio) {
		audio.pendingTrackItem = null;
	}

	private boolean isNewHtml(String url) {
		// A null URI is never new; one equal to lastBadHtml is not new either.
		return url != null && !url.equals(lastBadHtml);
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
		// Cleared at once, before the post runs, so a recreation meanwhile does not fetch again.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// The dialog work is posted to the UI handler, so this method can be called from a
			// background callback.
			handler.post(new Runnable() {
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					String scText = "";
					// The stream block is built only for a real result, compared by reference with
					// the object ShoutcastInfo.empty() returns.
					if (scInfo != null && scInfo != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						String status;
						// Any non-zero status counts as online, 0 as offline.
						if (scInfo.status != 0) {
							status = getString(R.string.metadata_status_online);
						}
						else {
							status = getString(R.string.metadata_status_offline);
						}

						String line1;
						line1 = status +
								lineSeparator +
								getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners);

						String line2 = getString(R.string.metadata_peak_listeners, scInfo.peakListeners);

						String line3 = getString(R.string.metadata_max_listeners, scInfo.maxListeners);

						String line4 = getString(R.string.metadata_bitrate, scInfo.bitrate);

						// Example: status, listeners, peak, maximum and bitrate end up on five
						// lines, because line1 already contains a separator.
						scText = line1 + lineSeparator + line2 + lineSeparator + line3 +
								lineSeparator + line4;

						trackInfoTitle = item.title;
						// A song title is appended after one blank line below the item title.
						if (scInfo.getSongTitle().length() > 0) {
							trackInfoTitle += lineSeparator + lineSeparator + scInfo.getSongTitle();
						}
					}
					else {
						trackInfoTitle = item.title;
					}

					// Artist, album and year are cleared, so no values from a previous track
					// remain visible.
					trackInfoShoutcast = scText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					// New info opens scrolled to the top.
					scrollY = 0;
					Audio517326.this.showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(item.uri);
				}
			});
		}
	}

	// Hands the given playlist to the audio service, keeping the current track in sync.
	private void syncServicePlaylist(Playlist currentPlaylist) {
		// Without a service or a list there is nothing to sync, and the service keeps its own
		// list.
		if (audioService != null && currentPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Make sure that we're not copying the service list to the current list.
				if (!servicePlaylist.contentEquals((Object) playlist)) {
					// Syncing is only possible if the current list matches the one playing.
					if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
						// A different playlist is not synced and is not handed over either; the
						// service keeps playing its own list.
						return;
					}
					// The current and playing lists are similar: sync.
					int trackIndex = servicePlaylist.getCurrentIndex(); // Current playing track index with the updated list.
					// Is that really the same track?
					boolean matches = trackIndex != -1 && servicePlaylist.getItem(trackIndex).matches(
							audioService.getCurrentItem());
					// When the service's index no longer points at its current item, the item is
					// looked up in the new list, first as an item and then by URI; -1 means not
					// found.
					if (!matches) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Try to resolve the matching track by item.
							trackIndex = currentPlaylist.indexOf(currentItem);
							// Falls back to the URI when the item itself is not found, e.g. after
							// the list was rebuilt with new objects.
							if (trackIndex == -1) {
								// That fails; try to resolve the matching track by URI.
								trackIndex = currentPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index that stays -1 or out of range leaves the current selection
					// unchanged.
					if (currentPlaylist.isValidIndex(trackIndex)) {
						// Just select the track.
						currentPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new list takes on the service's playback state before the hand-over.
				currentPlaylist.playbackState = audioService.getState();
			}
			// startIndex is reset, and auto-play is not changed here.
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Installs playlists produced by the manager and keeps the service, the adapter and the
	 * indicators in step with them.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app956582.Audio517326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// syncService is computed before playlist is replaced, so it compares the
				// service's list with the previous local list; a service with no list always gets
				// the new one.
				boolean syncService = false;
				if (audioService != null) {
					// syncService stays false without a service, so the later setPlaylist call
					// cannot reach a null service.
					syncService = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}

				PlaylistRepeatMode repeatMode = getRepeatMode();
				PlaylistShuffleMode shuffleMode = getShuffleMode();

				// The result comes from the static slot the manager fills; null leaves the current
				// list in place.
				Playlist loadedPlaylist = Audio517326_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Stored preferences override the modes saved in the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before the adapter refresh, so the restored current index is drawn at
					// once.
					syncServicePlaylist(playlist);

					// Update the UI & schedule for auto-play, if so desired.
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist after any retrievals or updates from the manager.
					savePlaylist();

					// Now sync the current service list with the manager list.
					if (syncService) {
						// The service switches to the new list only if it had none or was already
						// on the matching one, so playback of another list is not replaced.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) { // Paused
							if (blinkTimer != null) {
								blinkTimer.start(); // start blinking
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev842139.app956582.Audio517326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable cache file, so the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev842139.app956582.Audio517326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except no save is requested, because the
				// expand intent already asked the manager to save afterwards.
				boolean syncService = false;
				if (audioService != null) {
					syncService = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}

				PlaylistRepeatMode repeatMode = getRepeatMode();
				PlaylistShuffleMode shuffleMode = getShuffleMode();

				// A null result still reaches hideRefreshItem below, so the spinner never stays
				// up.
				Playlist loadedPlaylist = Audio517326_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update the UI & schedule for auto-play, if so desired.
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Now sync the current service list with the manager list.
					if (syncService) {
						// The hand-over follows the same rule as for a loaded list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops once the expansion is finished.
				hideRefreshItem();
			}
			else if ("com.mivorio.dev842139.app956582.Audio517326.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for an unknown status; only ERROR_EXPANDING stops the
					// spinner, and other errors leave it running.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
