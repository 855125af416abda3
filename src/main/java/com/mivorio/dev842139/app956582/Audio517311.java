/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * drives a bound AudioService and AudioCacheService through start intents and direct calls.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes all
 * of it, so the service fields can be null at any time and most actions check them first. Loading
 * and expanding go through Audio517311_PlaylistManager, which receives and returns lists through a
 * static slot and reports back with broadcasts that PlaylistManagerReceiver turns into view
 * refreshes and service syncs. Track info, ringtone setting and permission prompts are multi-step
 * flows that keep their progress in fields, several of which are saved across recreation.
 */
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
 * Implements the button, row-click and row context-menu callbacks itself, so refreshPlaylistView
 * passes the activity three times to the AudioListAdapter constructor.
 */
public class Audio517311 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

	//region Constants

	private static final int RINGTONE_PENDING_ACTION_REQUEST = 1;
	/**
	 * Permission request codes 1 to 3 equal MENU_RINGTONE, MENU_NOTIFICATION_SOUND and
	 * MENU_ALARM_SOUND. requestStorageThenSet passes the menu group id as the request code, and
	 * onRequestPermissionsResult switches on these names, so changing one set of values alone
	 * breaks the ringtone flow.
	 */
	private static final int NOTIFICATION_PENDING_ACTION_REQUEST = 2;
	private static final int ALARM_PENDING_ACTION_REQUEST = 3;

	/**
	 * Request code for the system write-settings screen, returned through onActivityResult. Its
	 * value stays outside 1 to 3 so it cannot collide with a storage permission result.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Ids for the managed dialog API. The progress dialog starts the metadata fetch in
	 * onPrepareDialog, and showTrackInfo later replaces it with the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Context menu group ids. onCreateItemContextMenu stores the action as the group and the row
	 * position as the item id, and onContextItemSelected reads both back from the chosen MenuItem.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
    /**
     * onContextItemSelected dispatches on these group values as well. An item added under any
     * other group falls through to the superclass.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_STREAM = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;
	//endregion Constants

	//region Properties (and Instance Variables)

	int appLabelResId = -1;

	/**
	 * The menu action of a ringtone request that is waiting for a permission. -1 means no request
	 * is pending. The grant handlers read this value, and the cancel, negative-button and denial
	 * paths reset it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds a playlist index (the contentId passed to
	 * requestStorageThenSet), not a RingtoneManager type. The type is picked again from the
	 * request code when the request resumes.
	 */
	private int pendingTrackType = -1;

    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so quick taps on shuffle or repeat update one toast and do not
	 * queue several.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Foreground tint for active controls. applyToolbarTint replaces this starting value with the
	 * palette or theme text color, and inactiveTint is derived from it.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
    /**
     * Set by audioConnection and cleared in onDestroy. It stays null until the bind completes, so
     * playback actions check it before use.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
	/**
	 * Guards onStart from sending a second bindService while one is already pending. onStop clears
	 * it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Feature switches that the context menu builder and its handler both check before offering or
	 * running an action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Background reconciliation of cache records with the playlist. onStop cancels it.
	 */
	private CacheSyncTask trackInfoTask;
	/**
	 * Inflated content of the track info dialog, kept so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog text. It is saved on recreation and applied again by a
	 * posted scrollTo once the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the info dialog, written by showTrackInfo and saved in the instance state so a
	 * recreated dialog shows the same values. A null or empty field hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. A non-null value means a fetch is in flight, and it is
	 * parceled on save so a recreated activity can start the fetch again.
	 */
	AudioItem pendingTrack;
	/**
	 * The running fetch task. The progress dialog's cancel listener and onDestroy both cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * True when the playlist manager builds the playlist from the resource arrays, which makes it
	 * saved, loaded and refreshable. When false, onCreate builds the playlist directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshPlaylistView or the service connection to start track 0 once both a playlist and
	 * the service exist. onCreate sets it to false.
	 */
	private boolean playFirstPending;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Decides whether the refresh action stays in the options menu. It follows playlistExpandable.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	/**
	 * Records a spinner start that was requested before refreshItem existed. onCreateOptionsMenu
	 * replays it.
	 */
	private boolean refreshSpinning;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private Playlist playlist;
	private ActiveTask cacheSession;
    /**
     * The last text put on the title view. It is saved in the instance state and compared with the
     * no_track string to tell whether a real title is showing.
     */
    private String statusText;
    private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * The visibility the blink timer applies next to the current time view. It flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler. It is used to post dialog changes out of task callbacks and out of
     * dialog preparation.
     */
    private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * The stream url whose metadata fetch failed last, so the progress dialog skips fetching it
	 * again. It is restored from the instance state.
	 */
	volatile String lastFailedUrl;
	/**
	 * Whether the info dialog is open. It is saved so that onCreate can tell an info dialog is
	 * being restored.
	 */
	boolean showingTrackInfo;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra. It is played once the playlist and
	 * the service are both ready, and reset to -1, meaning none, after use.
	 */
	private int autoPlayTrack = -1;


	//endregion Properties (and Instance Variables)

	//region Static Fields

	private static boolean initialized = true;
	/**
	 * Shared by all instances; it answers isParentReachable with the key material.
	 */
	private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

	//endregion Static Fields

	//region Static Methods

    private static String getEventName() {
        // Lower-cases the prefix, so the result is audio_event.
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * True only for MEDIA_MOUNTED. A read-only mount or a missing card returns false, which
	 * setAsRingtone reports with a toast.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	//endregion Static Methods

	//region Instance Methods

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen is handled here. On return the grant is checked again
		// instead of relying on resultCode, and a granted return resumes the stored request at the
		// storage step.
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST:
				if (canWriteSettings()) {
					// Both fields must still be set, because a dialog cancel may already have
					// cleared them.
					if ((pendingRequestCode != -1) && (pendingTrackType != -1)) {
						requestStorageThenSet(pendingRequestCode, pendingTrackType);
					}
				}
				else {
					// Denied: the pending request is dropped, so a later permission result cannot
					// act on it.
					pendingRequestCode = -1;
					pendingTrackType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * A swatchTint of -1 means there is no palette color. The tint then falls back to the text
     * color of the toolbar theme, and if that attribute is missing the previous activeTint stays.
     * Play, pause, skip buttons, title and times get activeTint. Shuffle and repeat start with
     * inactiveTint, and the icon updaters switch them by mode later.
     */
    private void applyToolbarTint(int swatchTint) {
		if (swatchTint == -1) {
			int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (baseTheme != 0) {
				swatchTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, baseTheme));
				activeTint = swatchTint;
			}
		}
		else {
			activeTint = swatchTint;
		}
        // Starts equal to activeTint, so it still has a value when the toolbar theme attribute is
        // absent.
        inactiveTint = activeTint;

		// Derive the inactive tint from the toolbar color
		int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		// The inactive shade is computed in a context themed like the toolbar, so it is derived
		// against the toolbar's own colors.
		if (baseTheme != 0) {
			Context baseToolbarColor = ThemeUtils.createThemedContext(this, baseTheme);
			inactiveTint = ThemeUtils.getInactiveColor(baseToolbarColor, activeTint);
		}

		// Tint playback buttons
		final ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			// Apply tinting
			playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			// Apply tinting
			pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			// Apply tinting
			trackTitle.setTextColor(activeTint);
		}
		final TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			// Apply tinting
			currentTime.setTextColor(activeTint);
		}

        // Tint buttons
		final ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			// Apply tinting
			prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			// Apply tinting
			nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// Apply tinting
			shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// Apply tinting
			repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null) {
			// Apply tinting
			totalTimeText.setTextColor(activeTint);
		}
    }

	/**
	 * contentId is a playlist index. Checks run in this order: mounted storage, a loaded playlist,
	 * a valid index, a non-live track, and, for TYPE_RINGTONE only, a phone radio. Each failure
	 * shows a long toast and stops. The actual work runs in SetRingtoneService, which reports back
	 * with RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsRingtone(int contentId, int ringtoneType) {
		if (isStorageMounted()) {
			// Setting ringtones requires mounted external storage
			Playlist playlist = this.playlist;
			if (playlist != null) {
				// An out-of-range index gives null here, so getItem is never called with a bad
				// index.
				AudioItem selectedTrack =
						playlist.isValidIndex(contentId) ? playlist.getItem(contentId) : null;
				if (selectedTrack != null) {
					if (selectedTrack.type.isLive()) {
						// Can't set streams as ringtones
						Toast.makeText(
								this,
								getString(
								R.string.unable_to_set_live_stream,
									getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG
								).show();
						return;
					}
					// Notification and alarm sounds are allowed without telephony. Only the
					// ringtone type needs a phone radio.
					if (!hasPhoneService() &&
							(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						// Can't set media sound ringtones on telephony-less devices
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
						return;
					}

					// Launch the RingtoneService to actually set the ringtone
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					// The service receives the item, the playlist folder and the RingtoneManager
					// type as extras.
					ringtoneIntent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_ITEM", selectedTrack);
					ringtoneIntent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
				else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			}
			else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		}
		else {
			// Tell user that external storage isn't available to set the ringtone
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getTypeLabel(ringtoneType)
					),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Assumes a phone when no TelephonyManager is available. Only a device that reports
	 * PHONE_TYPE_NONE loses the ringtone option.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasPhone;
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
	 * so callers may pass only the three types used in this class.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * WRITE_SETTINGS became a runtime grant on API 23. Earlier releases grant it at install, so
	 * true is returned there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop need the bound service and
	 * do nothing without it. Prev and next go to the service when it holds this playlist;
	 * otherwise they move the local current index and repaint the list. Shuffle toggles between
	 * SEQUENTIAL and SHUFFLE, and repeat cycles through its three modes.
	 */
	@Override
	public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
					// Continue playing the list that is loaded into the audio service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Set the current track to the current track (or the default if not set)
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

					// Start audio service
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Example: with current index 3 the service is asked to play track 3. A null
					// playlist sends 0.
					audioIntent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
					startService(audioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
                }
            }
            else {
                if (id == R.id.prev) {
                    // isCurrentPlaylistPlaying only checks that the service holds this playlist,
                    // so prev still goes to the service while paused or stopped.
                    if (isCurrentPlaylistPlaying()) {
						// Go back a few seconds, or to the previous track
						Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(audioIntent);
                    }
					else if (playlist != null) {
						// Select the previous track in the playlist
						playlist.previous();

						// Update the track list view
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    }
					else {
						// Notify the user that we can't change the track without a playlist
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					}
                    return;
                }
                if (id == R.id.next) {
                    if (isCurrentPlaylistPlaying()) {
						// Advance to the next track in the playlist
						Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(audioIntent);
                    }
					else if (playlist != null) {
						// Skip to the next track in the playlist
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						// Update the track list view
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    }
					else {
						// Notify the user that we can't advance the track without a playlist
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					}
                    return;
                }
                if (id == R.id.indicator_shuffle) {
					// Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
					if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
						setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (id == R.id.indicator_repeat) {
					// Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
					// to OFF, each with its own toast.
					Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
                }
            }
        }
    }

	/**
	 * Wires the controls, restores saved state, then decides how to get a playlist. If the manager
	 * is already loading, it waits for the manager's broadcast. Otherwise an expandable playlist
	 * is requested from file, and a plain one is built from the resource arrays right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Establish broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio517311_activity_title);

		// The controls come from a ViewStub. setInflatedId(NO_ID) keeps the inflated layout's own
		// id, so findViewById(R.id.music_controls) in onToolbarSwatchReady finds the inflated
		// layout. A failed inflation hides the stub.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayButtons toggles them. The lookup
		// uses the same lazy null check as there.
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

		// Set-up the track list recycler control
		this.trackList = findViewById(R.id.recycler);
		// The list's own size does not depend on its items, so RecyclerView can skip a relayout
		// when rows change.
		trackList.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// The label id is looked up once and reused by the share actions.
		if (appLabelResId == -1) {
			appLabelResId = AppLabels.getLabelResId(this);
		}

		// hadTrackInfo is true when the info dialog was open or a fetch was in flight. In either
		// case loadPlaylistFile below receives a max age of 0 instead of one day.
		boolean hadTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hadTrackInfo = showingTrackInfo;
			// Reads the same keys that onSaveInstanceState writes, so renaming a key means
			// changing both places.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack =
					savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				hadTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back on screen before the service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			// A spinner start remembered from before recreation. onCreateOptionsMenu replays it
			// once refreshItem exists.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Only a fresh launch reads the extras, so a rotation does not trigger the auto play track
		// again.
		if (intent != null && savedInstanceState == null) {
			// Allow the track to play to be set from the intent
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;
		// When the manager is already loading, no second request is sent; the answer arrives
		// through PlaylistManagerReceiver.
		if (!Audio517311_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio517311_track_types, R.array.Audio517311_track_files);
			if (playlistExpandable) {
				// Mark that we can load the playlist from file if needed (rather than always expanding)
				needRefresh = true;
				// Only accept a fresh saved copy unless an info dialog is being restored
				loadPlaylistFile((!showingTrackInfo && !hadTrackInfo) ? 86400000L : 0L);
			}
			else {
				// Just build and display the playlist right now
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// Uses the same id as expandPlaylist, so both routes produce a playlist with one
				// identity.
				playlistExpander.id = "Audio517311/playlist_2";
				Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(
						this,
						R.array.Audio517311_track_files,
						R.array.Audio517311_track_titles,
						R.array.Audio517311_track_descriptions,
						R.array.Audio517311_track_types
				);
				trackExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				// Shuffle and repeat come from the saved preferences, so the new list starts in
				// the user's modes.
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				// refreshPlaylistView installs the adapter with this list and handles any pending
				// auto play.
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// After a recreation, playlistExpandable came from the bundle. On a fresh start it is
			// computed here, and needRefresh follows it so the refresh action appears.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio517311_track_types,
						R.array.Audio517311_track_files
				);
			}
            // A running expansion shows the spinner. It stops on PLAYLIST_EXPANDED or on an
            // ERROR_EXPANDING status.
            if (Audio517311_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
		}
		// The hardware volume keys adjust the music stream on this screen instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
			displayRotation = display.getRotation();
        }

		// -1 selects the theme color until onToolbarSwatchReady supplies a palette color.
		applyToolbarTint(-1);
	}

	/**
	 * The legacy dialog API creates each id once and then reuses it. Content changes belong in
	 * onPrepareDialog, and removeDialog forces a fresh instance next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_PROGRESS: {
				// Progress spinner while getting metadata for item
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the spinner stops the fetch and forgets the track, so
				// onSaveInstanceState will not save it for a restart.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return progress;
			}
			case DIALOG_TRACK_INFO: {
				// Dialog used to show track title, album, artist, etc.
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Both OK and cancel clear showingTrackInfo, so a later recreation does not treat
				// the dialog as open.
				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}
				).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
				).create();
			}
		}
		return super.onCreateDialog(id);
	}

    /**
     * Disabled actions are removed rather than hidden, so later findItem calls can return null and
     * callers check for that.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				// Always show share as icon, not overflow menu item
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					// Always show share as icon, not overflow menu item
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept only when the refresh action exists. The spinner methods treat a
		// null item as a request to remember the state for later.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// Start the spinner if it was requested before the menu existed
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the metadata fetch so its callback does not show a dialog on a destroyed activity.
	 * The service reference is also dropped here.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;
        audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for handled items and sends everything else to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The scroll position is saved first so refreshPlaylistView can restore it when the
			// expanded list arrives.
			case R.id.refresh: {
				// Store the list position before expanding
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
            case R.id.stop: {
                if (audioService != null) {
					Intent audioIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
                }
                handled = true;
                break;
            }
			case R.id.share: {
				// Share text priority: what the service is playing, then this playlist's current
				// track, then the app label.
				String message = "";
				// See if there is an audio player music currently in progress
				if ((audioService != null) && audioService.isPrepared()) {
					// Example: a prepared remote item titled Song gives listening_to applied to
					// Song, then a space, then the item's uri.
					String nowPlayingText = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						// Get the "Listening to NOW_PLAYING_TEXT" string
						message = getString(R.string.listening_to, nowPlayingText);
					}
					// Add the url for the audio item if it is a stream
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if ((nowPlayingItem != null) && nowPlayingItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += nowPlayingItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Get the playlist "current" track (next track to play)
					AudioItem currentItem = playlist.getCurrentItem();
					// buildTrackLabel already wraps its result in listening_to.
					message = buildTrackLabel(currentItem);
				}
				// Use app title as message if no current track or playlist in progress
				if (message.length() == 0) {
					message = getString(
							R.string.listening_to,
							AppLabels.getLabel(this, appLabelResId));
				}
				// Start it as a share operation
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and current track on every pause. retainingInstance is cleared
	 * here; during a configuration change, onRetainCustomNonConfigurationInstance runs later and
	 * sets it again.
	 */
	@Override
	public void onPause() {

		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Runs before each display of a managed dialog. For the info dialog it fills the view from the
	 * trackInfo fields. For the progress dialog it starts the fetch that fits the pending track;
	 * the fetch's callbacks later remove this dialog and open the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText =
							trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A missing or empty title shows track_has_no_title instead of a blank
						// line.
						titleText.setText(
								(trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
										trackInfoTitle :
										getString(R.string.track_has_no_title)
						);
					}
					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					// An empty field hides its heading, divider and text together, so no bare
					// label shows. The album, year, stream and description rows below follow the
					// same rule.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeader != null) {
							artistHeader.setVisibility(View.VISIBLE);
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
						if (artistHeader != null) {
							artistHeader.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeader != null) {
							albumHeader.setVisibility(View.VISIBLE);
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
						if (albumHeader != null) {
							albumHeader.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeader != null) {
							yearHeader.setVisibility(View.VISIBLE);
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
						if (yearHeader != null) {
							yearHeader.setVisibility(View.GONE);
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
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
					TextView descriptionText =
							trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved offset is applied in a posted runnable, after the new text
							// has been laid out. Scrolling immediately would be limited by the old
							// content height.
							final ScrollView scrollView =
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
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
			}
			case DIALOG_PROGRESS: {
				// pendingTrack is read into a local. Each fetch branch sets pendingTrack and
				// metadataTask again before it starts.
				final AudioItem track = pendingTrack;
				if (track != null) {
					// Live streams get station status through ItemPicker. A url equal to
					// lastFailedUrl skips the network and opens the dialog with empty stream info.
					// Example: if url U failed last, asking again for U goes straight to
					// showTrackInfo.
					if (track.type.isLive()) {
						// Fetch the stream metadata unless this url failed last time
						if (isNewFailedUrl(track.uri)) {
							pendingTrack = track;
							ItemPicker task = new ItemPicker(
									new Audio517311ItemCallback(this, track));
							metadataTask = task;
							task.execute(new String[]{track.uri});
							return;
						}
						showTrackInfo(track, ShoutcastInfo.empty());
						return;
					}
					pendingTrack = track;
					DialogCallback listener = new Audio517311InfoCallback(this, track);
					// Bundled tracks are read from assets under the playlist folder. For example,
					// folder "audio" and uri "a.mp3" open "audio/a.mp3", and a null or empty
					// folder opens the uri as is. Before the playlist has loaded (a restored fetch), the
					// info dialog opens without the tags.
					if (track.isAsset()) {
						// Read the metadata from the bundled asset
						AssetMetadataTask task = new AssetMetadataTask(listener);
						metadataTask = task;
						try {
							String uri = track.uri;
							if (playlist == null) {
								// Throwing here joins the IOException path, so a missing playlist
								// and a missing asset end the same way.
								throw new IOException("Playlist not loaded");
							}
							String folder = playlist.folder;
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						}
						catch (IOException error) {
							error.printStackTrace();
							metadataTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Audio517311InfoFallback(this, track));
							}
							return;
						}
					}
					// Read the metadata from the remote file
					MetadataFetchTask task = new MetadataFetchTask(listener);
					// Any other track is treated as a remote file, and MetadataFetchTask reads its
					// tags from the uri.
					metadataTask = task;
					task.execute(new String[]{track.uri});
					return;
				}
				// No track to fetch, so the progress dialog is removed with an error toast. This is
				// deferred because it is being prepared for display right now.
				if (handler != null) {
					handler.post(new Audio517311ErrorToast(this));
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens, so the entries follow changes made with the control buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the shuffle selection state in shuffle menu
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the on entry.
				int selectedShuffleId = (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem shuffleOption = shuffleSubmenu.findItem(selectedShuffleId);
				if (shuffleOption != null) {
					shuffleOption.setChecked(true);
				}
			}
		}

		// Set the repeat selection state in repeat menu
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				int selectedRepeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						selectedRepeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedRepeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedRepeatId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatOption = repeatSubmenu.findItem(selectedRepeatId);
				if (repeatOption != null) {
					repeatOption.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 resume the matching ringtone type with the stored track index when storage was
	 * granted. An empty grantResults array, which is what an interrupted request gives, counts as
	 * denied. The pending state is cleared afterwards in every case, including unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PENDING_ACTION_REQUEST:
				if ((grantResults.length > 0) 
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PENDING_ACTION_REQUEST:
				if ((grantResults.length > 0) 
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PENDING_ACTION_REQUEST:
				if ((grantResults.length > 0) 
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackType = -1;
	}

	/**
	 * When the activity returns from stopped, an expandable playlist is refreshed by the manager's
	 * status: EXPANDED expands again, and SAVED loads the file with a one-day limit. Other
	 * statuses keep the in-memory list.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		// If this activity allows playlist expansion then check the manager state to decide
		// whether to expand or to load the saved version
		if (this.playlistExpandable) {
			AdHelper.resetAdState();

			PlaylistStatus playlistStatus = Audio517311_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				// Load playlist from file
				loadPlaylistFile(86400000L);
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

	/**
	 * Marks that the activity is being recreated for a configuration change. onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. Keys that are not written restore as null, false
	 * or 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Written only while a fetch is in flight, so a missing key restores as null and no fetch
		// restarts.
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the dialog shows. Otherwise the key is absent
		// and restores as 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText",statusText );
	}

	/**
	 * Binds both services and registers the three receivers. Each step is guarded by its own
	 * field, so a repeated onStart adds no duplicates, and onStop undoes all of it. Binding
	 * completes asynchronously, so the refreshPlaybackUi at the end first shows the unbound state
	 * until audioConnection refreshes again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			// BIND_AUTO_CREATE creates the service if it is not running. The START action and
			// PLAYER_TYPE extra travel with the bind intent.
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev842139.app956582.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Bind to the offline cache service: cacheConnection hands it the cache files.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

        // Set up a listener for music state change events from the service
        if (audioReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app956582.broadcast.ERROR");
            // The filters include CATEGORY_DEFAULT. Intents carrying any other category will not
            // match these receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

		if (setRingtoneReceiver == null) {
			final IntentFilter filter =
					new IntentFilter("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter =
					new IntentFilter("com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
        refreshPlaybackUi();
    }

	/**
	 * Undoes onStart. It saves the playlist file unless an expansion is running, cancels the cache
	 * task, unbinds both services and unregisters the receivers. It also drops the cached title
	 * and seek bar views, which are looked up again after a restart.
	 */
	@Override
	public void onStop() {

		super.onStop();

		// If the playlist can be expanded and playlist expansion isn't underway at the moment
		if (playlistExpandable && !Audio517311_PlaylistManager.isExpanding(this)) {
			// Save the playlist to file
			savePlaylist();
		}

        // Cancel the cache sync task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Unbind from the audio service
		if (serviceBound) {
			unbindService(audioConnection);
            serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

        // Get rid of receivers
        if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        // setTrackTitle and refreshPlaybackUi find these views again lazily.
        titleView = null;
        seekBar = null;
        blinkTimer.stop();
		stopRefreshSpinner();
	}

	/**
	 * A background of -1 means no palette color, and the controls keep their layout background.
	 * The foreground still goes to applyToolbarTint, where -1 also means the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		// Set the toolbar color but only if it is valid
		if (background != -1) {
			toolbarColor = background;
			LinearLayout containerLayout = findViewById(R.id.music_controls);
			if (containerLayout != null) {
				containerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTint(foreground);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	// Return whether the current activity is a detail activity
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Return the activity title for analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio517311_activity_title);
	}

	// Return the activity type for analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
     * Pulls state from the service instead of waiting for a broadcast. When the service holds this
     * playlist it enables the seek bar, copies duration and position if prepared, attaches the
     * user-seek listener, and starts the once-a-second progress loop while playing. Otherwise the
     * controls reset to a frozen no_track state and the list is repainted.
     */
    private void refreshPlaybackUi() {
		// Looked up on every call, because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            final AudioService service = audioService;
            if ((service != null) && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (service.isPrepared()) {
					seekBar.setMax(service.getDuration());
					// The service's text is used only when no real title is showing, so an error
					// message set by the receiver is not overwritten.
					if ((titleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle(service.getNowPlayingText());
					}
					int currentTime = service.getPosition();
					String timeText;
					// A position of -1 means unknown; the bar and the text then show 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						timeText = TimeFormatter.format(currentTime);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int totalTime = service.getDuration();
					timeText = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
					setTotalTimeText(timeText);

					// Starts the loop in updateTimeUi, which posts itself again every 1000 ms
					// while the service reports playing.
					if (service.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int value, boolean b) {
						// b is true only for user drags, so the programmatic setProgress calls
						// from the loop and the receiver never seek. The time text follows a drag
						// even when the service holds another playlist.
						if (b && (audioService != null)) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(value);
							}
							setCurrentTimeText(TimeFormatter.format(value));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});
				updatePlayButtons(audioService.isPlaying());
            }
			else {
				// Disable the seek bar so that it looks frozen
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

				// Stop blinking
				stopBlinking();

                // Tell track list to unhighlight the playing track
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored. A tap plays the row
	 * through playTrackAt.
	 */
	@Override
	public void onItemClick(int position) {
		// See if the item is in range
		if (position < 0) {
			return;
		}

		// Play the item
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the row position as its item id and the action as its group, which
	 * onContextItemSelected decodes. Example: long-pressing row 5 and picking the alarm sound
	 * gives group 3 (MENU_ALARM_SOUND) and id 5. The ringtone entry needs a phone radio, because
	 * setAsRingtone refuses it otherwise.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Determine which file was clicked on and show context menu
		Playlist playlist = this.playlist;
        // Only build menus if we have a valid playlist and the clicked on item is valid
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(
						MENU_TRACK_INFO,
						position,
                    	0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Checking the radio here keeps the menu from offering an action that setAsRingtone
			// would reject.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(
						MENU_RINGTONE,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
            {
                menu.add(
						MENU_NOTIFICATION_SOUND,
                        position,
                        0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(
						MENU_ALARM_SOUND,
						position,
				    	0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(
						MENU_SHARE,
						position,
                    	0,
						R.string.audio_context_menu_share);
			}
			// Groups 11-19: the download and playback entries, each only where its handler acts.
			AudioListAdapter.addTrackActions(menu, position, audioItem, playlist, audioService, audioCacheService);
		}
	}

	/**
	 * The item id is the track index set by the menu builder. Each recognized group returns true
	 * even when its guards end up doing nothing, so only unknown groups reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Get the item being targeted
		int targetTrackIndex = item.getItemId();
		if (targetTrackIndex != -1) {
			switch (item.getGroupId()) {
				case MENU_RINGTONE: {
					// Without the write-settings grant, the user is first sent to the system
					// screen, and onActivityResult resumes at the storage step. Notification and
					// alarm follow the same two-step order.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							// We have permission to write settings, so continue with storage
							requestStorageThenSet(MENU_RINGTONE, targetTrackIndex);
						}
						else {
							// There is no write settings permission, so ask user permission
							requestWriteSettingsThenSet(MENU_RINGTONE, targetTrackIndex);
						}
					}
					break;
				}
				case MENU_NOTIFICATION_SOUND: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							// We have permission to write settings, so continue with storage
							requestStorageThenSet(MENU_NOTIFICATION_SOUND, targetTrackIndex);
						}
						else {
							// There is no write settings permission, so ask user permission
							requestWriteSettingsThenSet(MENU_NOTIFICATION_SOUND, targetTrackIndex);
						}
					}
					break;
				}
				case MENU_ALARM_SOUND: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							// We have permission to write settings, so continue with storage
							requestStorageThenSet(MENU_ALARM_SOUND, targetTrackIndex);
						}
						else {
							// There is no write settings permission, so ask user permission
							requestWriteSettingsThenSet(MENU_ALARM_SOUND, targetTrackIndex);
						}
					}
					break;
				}
				case MENU_SHARE: {
					if (shareEnabled) {
						Playlist playlist = this.playlist;
						Intent shareIntent = null;
						if (playlist != null) {
							// Get the audio item that the menu refers to
							AudioItem audioItem = playlist.getItem(targetTrackIndex);
							if (audioItem != null) {
								String shareText = buildTrackLabel(audioItem);
								// Use app title as message if the label is empty
								if (shareText.length() == 0) {
									shareText =
											getString(
													R.string.listening_to,
													AppLabels.getLabel(this, appLabelResId)
											);
								}
								// Start it as a share operation
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case MENU_TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(targetTrackIndex);
						if (audioItem != null) {
							// Get track info and show popup
							pendingTrack = audioItem;
							// onPrepareDialog starts the fetch for pendingTrack, so the field must
							// be set before showDialog.
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				} case MENU_DOWNLOAD_AND_PLAY: {
					// Download the track to cache and start playing
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(targetTrackIndex);
						// Only downloadable, non-live items are cached; the others do nothing.
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							// Fresh request codes from IdGenerator keep each PendingIntent
							// distinct. Android matches PendingIntents by request code and intent
							// without comparing extras, so a reused code would return an earlier
							// one with its old extras.
							int nextIntentId = IdGenerator.nextId();
							final Playlist playlist = this.playlist;
							final String title = audioItem.title;
							Intent audioIntent = new Intent(
									"com.mivorio.dev842139.app956582.audio.action.PLAY",
									null,
									this,
									AudioService.class
							);
							audioIntent.putExtra(
									"com.mivorio.dev842139.app956582.extra.TRACK_INDEX",
									targetTrackIndex
							);
							audioIntent.putExtra(
									"com.mivorio.dev842139.app956582.extra.PLAYER_TYPE",
									0
							);
							if (playlist != null) {
								audioIntent.putExtra(
										"com.mivorio.dev842139.app956582.extra.PLAYLIST_ID",
										playlist.id
								);
							}
							audioIntent.putExtra(
									"com.mivorio.dev842139.app956582.extra.PLAYLIST_MANAGER_PREFIX",
									Audio517311_PlaylistManager.getActionPrefix()
							);
							if ((title != null) && !title.isEmpty()) {
								audioIntent.putExtra("com.mivorio.dev842139.app956582.extra.TITLE", title);
							}
							// A second PendingIntent wraps a manager load of the saved playlist
							// file and travels inside the play intent.
							Intent loadIntent =
									Audio517311_PlaylistManager.createLoadIntent(
											this, "Audio517311_playlist.json"
									);
							audioIntent.putExtra(
									"com.mivorio.dev842139.app956582.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this,
											IdGenerator.nextId(),
											loadIntent,
											0
									)
							);
							PendingIntent nextServiceIntent = PendingIntent.getService(
									this,
									nextIntentId,
									audioIntent,
									0
							);
							// With the cache service bound, the download is requested directly.
							// Otherwise the same request goes out as a DOWNLOAD start intent with
							// AUTOPLAY true and the play PendingIntent as extras.
							if (nextServiceIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(
											audioItem.uri,
											false,
											true,
											nextServiceIntent
									);
								}
								else {
									// Start caching by using the
									// AudioCache.action.DOWNLOAD Intent
									Intent downloadIntent = new Intent(
											"com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
									downloadIntent.putExtra(
											"com.mivorio.dev842139.app956582.extra.FROM_URI",
											audioItem.uri
									);
									downloadIntent.putExtra(
											"com.mivorio.dev842139.app956582.extra.AUTOPLAY",
											true
									);
									downloadIntent.putExtra(
											"com.mivorio.dev842139.app956582.extra.AUTOPLAY_INTENT",
											nextServiceIntent
									);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG
								).show();
							}
						}
					}
					break;
				} case MENU_DOWNLOAD: {
					// Download the track to cache
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(targetTrackIndex);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							final AudioCacheService cacheService = audioCacheService;
							if (cacheService == null) {
								// Start caching by using the
								// AudioCache.action.DOWNLOAD Intent
								Intent downloadIntent = new Intent(
										"com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								downloadIntent.putExtra(
										"com.mivorio.dev842139.app956582.extra.FROM_URI",
										audioItem.uri
								);
								downloadIntent.putExtra(
										"com.mivorio.dev842139.app956582.extra.AUTOPLAY",
										false
										);
								startService(downloadIntent);
							}
							else {
								cacheService.download(audioItem.uri);
							}
						}
					}
					break;
				} case MENU_CANCEL_DOWNLOAD: {
					// Cancelling needs the bound cache service; there is no intent route for it.
					if ((playlist != null) && (audioCacheService != null)) {
						final AudioItem audioItem = playlist.getItem(targetTrackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case MENU_PLAY:
				case MENU_STREAM: {
					// Start the play of the indicated track
					playTrackAt(targetTrackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the row is the service's current track in this
				// playlist. For any other row they do nothing.
				case MENU_PAUSE: {
					// Pause the indicated track if it is the current one
					if ((audioService != null) && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(targetTrackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent audioIntent =
								new Intent(
										audioService.getPauseAction(),
										null,
										this,
										audioService.getClass()
								);
						startService(audioIntent);
					}
					break;
				}
				case MENU_STOP: {
					// Stop the indicated track if it is the current one
					if ((audioService != null) && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(targetTrackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent audioIntent =
								new Intent(
										audioService.getStopAction(),
										null,
										this,
										audioService.getClass()
								);
						startService(audioIntent);
					}
					break;
				}
				// Rewind resets the saved cache progress of the row to 0. If the row is the
				// service's current track, it also seeks the player to 0.
				case MENU_REWIND: {
					// Move the indicated track back to its start
					if ((audioService != null) && (playlist != null)) {
						// The list is repainted only when one of the branches below changed
						// something.
						boolean playlistChanged = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(targetTrackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getTrackUri(targetTrackIndex), 0);
							}
							playlistChanged = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(targetTrackIndex), 0);
							playlistChanged = true;
						}
						if (playlistChanged) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				} case MENU_DELETE: {
					// Delete the cached copy of the indicated track
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(targetTrackIndex);
						if (audioItem != null) {
							final AudioCacheService cacheService = audioCacheService;
							if (cacheService == null) {
								// Delete by using the
								// AudioCache.action.DELETE Intent
								Intent deleteIntent = new Intent(
										"com.mivorio.dev842139.app956582.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
										);
								deleteIntent.putExtra(
										"com.mivorio.dev842139.app956582.extra.FROM_URI",
										audioItem.uri
										);
								startService(deleteIntent);
							}
							else {
								cacheService.deleteDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Play and pause swap visibility. Playing counts only when the service holds this playlist.
	 */
	private void updatePlayButtons(boolean playing) {

		// Example: playing is true but the service holds another list, so the play button shows
		// and pause is gone.
		boolean clampPlaying = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(clampPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(clampPlaying ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * SHUFFLE keeps the current drawable and only switches to activeTint. The other modes reset
     * the drawable and use inactiveTint.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode shuffleMode) {
        final ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
					);
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
					);
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
        }
    }

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. The other modes use the plain repeat drawable,
	 * with inactiveTint for OFF.
	 */
	private void updateRepeatIcon(Playlist.PlaylistRepeatMode repeatMode) {
		final ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
					);
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					// The second setColorFilter call replaces this one, so ALL_TRACKS ends up in
					// activeTint.
					indicator.setColorFilter(ThemeUtils.getAttrColor(this,R.attr.colorPrimary));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Records the text in statusText even when the view is absent, so it is saved and later
	 * compared with no_track.
	 */
	private void setTrackTitle(String titleText) {
	    statusText = titleText;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. Without the item yet,
	 * refreshSpinning records the request for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else {
			// Remember the pending state for later
			refreshSpinning = true;
		}
	}

	/**
	 * Also clears a remembered start, so a menu created later does not spin.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Forget any pending start animation, if there was one
		refreshSpinning = false;
	}

	/**
	 * Null or empty messages are dropped.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * A named preferences file for shuffle and repeat modes. The list position uses getPreferences
	 * instead, which is scoped to this activity class.
	 */
	private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev842139.app956582.AudioActivity",
                Context.MODE_PRIVATE
		);
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, and reshuffles each one for
     * SHUFFLE. The mode is then shown on the icon and stored with commit, which writes
     * synchronously, so getShuffleMode reads it immediately.
     */
    private void setShuffleMode(
            Playlist.PlaylistShuffleMode shuffleMode,
            String toastMessage) {
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		AudioService service = audioService;
		Playlist playlistFromService =
				(service != null) ? service.getPlaylist() : null;
		if (playlistFromService != null) {
			playlistFromService.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when there is no local list, or when
				// hasSameOrder says its order differs from the freshly shuffled local one.
				if ((playlist == null) || !playlistFromService.hasSameOrder(playlist)) {
					playlistFromService.shuffle();
				}
			}
		}
        updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name()
				);
                edit.commit();
            }
        }
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
    }

    private void updatePlaylistModeDependentUi() {
        updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
    }

    /**
     * The stored preference wins. loadShuffleMode returns null only when no preferences object
     * exists, since the stored default is SEQUENTIAL; the playlist, service and SEQUENTIAL
     * fallbacks cover that case.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
		Playlist.PlaylistShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			}
		}
        return shuffleMode;
    }

    /**
     * A missing key yields SEQUENTIAL. An unrecognized stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.PlaylistShuffleMode loadShuffleMode() {
		Playlist.PlaylistShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
			String shuffleModeString =
					prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.PlaylistShuffleMode.SEQUENTIAL.name()
					);
			shuffleMode =
					Playlist.PlaylistShuffleMode.valueOf(
						shuffleModeString
					);
        }
        return shuffleMode;
    }

	/**
	 * Unlike shuffle, the service gets repeat through its own setter, not through its playlist.
	 * Like shuffle, the mode is committed synchronously so getRepeatMode sees it at once.
	 */
	private void setRepeatMode(
			Playlist.PlaylistRepeatMode repeatMode,
			String toastMessage) {

		AudioService service = audioService;
		if (service != null) {
			service.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(
						"REPEAT_MODE",
						repeatMode.name()
				);
				edit.commit();
			}
		}

		// Show toast message (if not blank or null)
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same order as getShuffleMode: stored preference, then the playlist, then the service, then
	 * OFF.
	 */
	private Playlist.PlaylistRepeatMode getRepeatMode() {
		Playlist.PlaylistRepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.PlaylistRepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * A missing key yields OFF. An unrecognized stored name makes valueOf throw.
	 */
	private Playlist.PlaylistRepeatMode loadRepeatMode() {
		Playlist.PlaylistRepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String repeatModeString =
					prefs.getString(
							"REPEAT_MODE",
							Playlist.PlaylistRepeatMode.OFF.name()
					);
			repeatMode =
					Playlist.PlaylistRepeatMode.valueOf(
							repeatModeString
					);
		}
		return repeatMode;
	}

    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restore the list position
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

	/**
	 * Stores the first completely visible row, or 0 when no row is fully visible, plus the
	 * playlist's playback state and current index. Example: with row 3 half visible and rows 4 to
	 * 9 on screen, the value stored is 4.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Only the file name travels in the intent. The manager receives the list through the static
	 * slot.
	 */
	private void savePlaylist() {
		// Tell the playlist manager to save the playlist to file
		Intent saveIntent =
				new Intent(
						"com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.action.SAVE",
						null,
						this,
						Audio517311_PlaylistManager.class
				);
		saveIntent.putExtra(
				"com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME",
				"Audio517311_playlist.json"
		);
		// The slot must be filled before startService, so the manager finds this list when it
		// handles SAVE.
		Audio517311_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * maxAge limits how old an acceptable saved file may be. Callers pass 86400000 ms, which is 24
	 * hours, or 0. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * leads to expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAge) {
		// Ask the playlist manager to load the saved playlist
		Intent loadIntent =
				new Intent(
						"com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.action.LOAD",
						null,
						this,
						Audio517311_PlaylistManager.class
				);
		loadIntent.putExtra(
				"com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME",
				"Audio517311_playlist.json"
		);
		loadIntent.putExtra(
				"com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge
		);
		startService(loadIntent);
	}

	/**
	 * Installs a new adapter the first time and otherwise swaps the playlist into the existing
	 * one, then restores the scroll. With the service bound it consumes a pending auto play:
	 * autoPlayTrack first, else track 0 when playFirstPending is set.
	 */
	private void refreshPlaylistView() {

		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			AudioListAdapter audioAdapter =
					new AudioListAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio517311
					);
			trackList.setAdapter(audioAdapter);

		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// Load saved list position
		restoreListPosition();

        // Playback starts only if the service is stopped, or paused on another playlist. A service
        // paused on this playlist stays paused, and the request is still consumed.
        if ((playlist != null) && (audioService != null)) {
            // Start a pending auto play track, if any
            if (autoPlayTrack >= 0) {
                boolean isPendingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPendingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // This has been handled in UI
                autoPlayTrack = -1;
            }
            else {
				// With no pending request nothing happens, and playFirstPending stays false.
				if (!playFirstPending) {
					return;
				}
				boolean isPendingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPendingPlaylist)) {
                    playTrackAt(0);
                }
            }
			// Handled
			playFirstPending = false;
		}
	}

    /**
     * True when the service holds this same playlist, whatever its playback state, so paused and
     * stopped also count.
     */
    private boolean isCurrentPlaylistPlaying() {
        return
                (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Fills the manager's static slot with an expander carrying the id, origin, modes and owner,
	 * and passes the four resource array ids, the file name and SAVE_AFTER_EXPANDING. The answer
	 * arrives as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
				new Intent(
						"com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio517311_PlaylistManager.class
				);
		Playlist.PlaylistExpander playlistExpander =
				new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio517311/playlist_2";
		playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		// This expander is built without withResources, unlike the one in onCreate; the arrays
		// travel as ids in the intent instead.
		Audio517311_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		expandIntent.putExtra(
				"com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio517311_track_files
		);
		expandIntent.putExtra(
				"com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio517311_track_titles
		);
		expandIntent.putExtra(
				"com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio517311_track_descriptions
		);
		expandIntent.putExtra(
				"com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio517311_track_types
		);
		expandIntent.putExtra(
				"com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME",
				"Audio517311_playlist.json"
		);
		expandIntent.putExtra(
				"com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);
		startService(expandIntent);

		// Show the refresh spinner while expanding
		startRefreshSpinner();
	}

	/**
	 * True for a non-null url that differs from lastFailedUrl. Example: with lastFailedUrl null,
	 * url U gives true; after U has failed, U gives false.
	 */
	private boolean isNewFailedUrl(String htmlString) {
		return ((htmlString != null) && !htmlString.equals(lastFailedUrl));
	}

	/**
	 * Checks the file inside the cache service's folder. It is false when the service is unbound
	 * or the name is null or empty.
	 */
	private boolean cacheFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCacheFolder(), fileName).exists();
	}

	/**
	 * Zeroes the bar and the current time, but leaves the total time as it was.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track current. If the
	 * service holds a different playlist that does not content-match the local one, nothing is
	 * handed over. A null service list skips the index carry-over but still receives the new list.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist playlistFromService = audioService.getPlaylist();
			if (playlistFromService != null) {
				Playlist.checkConsistency();
				// The index carry-over is skipped when the service list content-matches the local
				// playlist.
				if (!playlistFromService.contentEquals((Object) playlist)) {
					if (!playlistFromService.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the service's current track current in the new list
					int trackIndex = playlistFromService.getCurrentIndex();
					// The service list's index is trusted only if its item matches what the
					// service is actually playing. Otherwise the playing item is looked up in the
					// new list, first by item and then by uri. Example: index 4 holds X and the
					// service plays X, so 4 is kept; if it plays Y at new index 7, then 7 is used.
					if ((trackIndex == -1) ||
							!playlistFromService.getItem(trackIndex).matches(audioService.getCurrentItem())) {
						AudioItem activeTrack = audioService.getCurrentItem();
						if (activeTrack != null) {
							trackIndex = newPlaylist.indexOf(activeTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(activeTrack.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied into the new list whenever the service
				// holds any list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/** Stream status fetched for item by ItemPicker (an empty info after a failed fetch). */
	void onShoutcastInfoLoaded(AudioItem item, ShoutcastInfo info) {
		showTrackInfo(item, info);
	}

	/** The info dialog opens scrolled to its top. */
	void scrollMainTextViewToTop() {
		trackInfoScrollY = 0;
	}

	/** A track without a description shows none. */
	void ensureDescription() {
		if (trackInfoDescription == null) {
			trackInfoDescription = "";
		}
	}

	/** The fetch is over once its dialog shows, so Back and a recreation leave it alone. */
	void endTrackInfoFetch() {
		metadataTask = null;
		pendingTrack = null;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog change to the handler, because callers
	 * run inside task callbacks or while a dialog is being prepared. The posted code removes the
	 * progress dialog so the next fetch gets a fresh one, fills the trackInfo fields, and opens
	 * the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clear the pending track
		this.metadataTask = null;
        this.pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					// Update the description display
					if ((info == null) || (info == ShoutcastInfo.empty())) {
						// Empty or null stream info, from a skipped or failed fetch, shows only
						// the item title.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						// Example: station Radio with song Tune gives Radio, two line separators,
						// then Tune. An empty song title keeps just Radio.
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0) ?
								item.title + newLine + newLine + info.getSongTitle() :
								item.title;
						// One line each: online or offline from status, then current and unique
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast =
								getString(
										(info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, info.bitrate);
					}
					// No tags are read on this path, so the artist, album and year rows hide.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Show the track info dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewFailedUrl(item.uri);
				}
			});
		}
	}

    /**
     * Handles service broadcasts only while the service holds this playlist, so playback of
     * another playlist leaves these controls alone.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
				return;
			}
            // Music state is changing
            if ("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev842139.app956582.extra.PLAYER_TYPE",
						0
				);
                // valueOf throws if the STATE extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
						stateText
				);
                switch (state) {
					// A new track is loading: the title comes from the service, the pause button
					// shows, blinking stops and the position is zeroed.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Update controls to current state
						updatePlayButtons(true);

						// Stop blinking
						stopBlinking();

						// Zero seek position for the new track
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
                    // Blanks a title that is showing, but keeps the no_track placeholder as it is.
                    case Stopped: {
						resetSeekBar();
                        // Update controls to current state
						updatePlayButtons(false);

						// Stop blinking
						stopBlinking();

                        // Clear the title of a stopped track
						if ((statusText != null) &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
                        break;
                    }
                    // refreshPlaybackUi reads duration and position again and restarts the
                    // progress loop.
                    case Playing: {
						refreshPlaybackUi();
                        // Update controls to current state
						updatePlayButtons(true);

						// Stop blinking
						stopBlinking();
                        break;
                    }
                    // The current time blinks while paused. Every other state stops the blinking.
                    case Paused: {
                        // Update controls to current state
						updatePlayButtons(false);

						// Blink the current time while paused
						startBlinking();
                        break;
                    }
					default:
						break;
                }
                // Every state change repaints the list, so the row highlight follows the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
			}
            // Moves the bar and the time text as the service reports positions.
            if ("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED".equals(action)) {
                // Move the seek bar as the track plays
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
							"com.mivorio.dev842139.app956582.extra.SEEK_POSITION",
							0
					);
                    seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
            }
            if ("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show whatever the player is now doing
                String nowPlaying = null;
                nowPlaying = intent.getStringExtra(
						"com.mivorio.dev842139.app956582.extra.NOW_PLAYING_TEXT"
				);
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped blanks a shown title, matching the Stopped case.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				}
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
                setTrackTitle(nowPlaying);
                return;
			}
            if ("com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
            // An error message replaces the title and stays there, because refreshPlaybackUi only
            // overwrites a missing or no_track title.
            if ("com.mivorio.dev842139.app956582.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
						"com.mivorio.dev842139.app956582.extra.ERROR_MESSAGE"
				);
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone has been set
            }
			else if ("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

	/**
	 * Turns manager results into UI changes. LOADED and EXPANDED take the list from the static
	 * slot, override its modes with the user's saved modes, sync it to the service and repaint.
	 * NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// alreadySynchronized is computed against the old list before playlist is replaced.
			// When it is true, the service is given the new list outright after the sync.
			if ("com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist was loaded from file
				boolean alreadySynchronized =
						(audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Record current repeat mode as it should override loaded value
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				// Record current shuffle mode as it should override loaded value
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				// Get the list that was loaded
				Playlist activePlaylist = Audio517311_PlaylistManager.getLoadedPlaylist();
				// A null slot leaves the current list and UI as they are.
				if (activePlaylist != null) {
					playlist = activePlaylist;
					// Override the loaded repeat mode with the preset mode
					playlist.repeatMode = repeatMode;
					// Override the loaded shuffle mode with the preset mode
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					// Update the UI
					refreshPlaylistView();
					updatePlaylistModeDependentUi();

                    // Save the loaded playlist
                    savePlaylist();

					// A service with no list, or one holding this playlist, receives the new list
					// directly, regardless of whether syncPlaylistWithService handed it over.
					if (alreadySynchronized) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// Restores the paused blink, since the refresh above stops it for non-matching
					// lists.
					if ((audioService != null) && isCurrentPlaylistPlaying()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						// Show that audio service state is paused
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so expand it
				expandPlaylist();
			}
			else if ("com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED, without saving the file again, and the spinner stops even
				// when the slot is empty.
				boolean alreadySynchronized =
						(audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Record current repeat mode as it should override expanded value
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				// Record current shuffle mode as it should override expanded value
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				// Get the list that was expanded
				Playlist activePlaylist = Audio517311_PlaylistManager.getLoadedPlaylist();
				if (activePlaylist != null) {
					playlist = activePlaylist;
					// Override the expanded repeat mode with the preset mode
					playlist.repeatMode = repeatMode;
					// Override the expanded shuffle mode with the preset mode
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					// Update the UI
					refreshPlaylistView();
					updatePlaylistModeDependentUi();

					if (alreadySynchronized) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Expanding is over
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			}
			else if ("com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect. A status name that PlaylistStatus does not
				// know makes valueOf throw.
				String resultExtra =
						intent.getStringExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS");
				if (resultExtra != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(resultExtra);
					switch (status) {
						case ERROR_EXPANDING:
							// Expansion failed, so stop the refresh spinner
							stopRefreshSpinner();
							break;
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with what the
	 * service is playing, off the main thread, and returns whether any record changed.
	 * onPostExecute then repaints the list. The loops check isCancelled before each item, so the
	 * cancel in onStop ends them early.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist and services are read from the background thread.
		 */
		Audio517311 activity;

		@Override
		protected final void onCancelled() {

			// Nothing further to do
		}

		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist playlist = activity.playlist;
			boolean changedItem = false;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				// Both settings are read once per run, so a settings change takes effect on the
				// next run.
				boolean cacheEnabledSetting = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null) {
					// isCurrentSet tells whether the service holds this list. When it does not,
					// the current item is AudioItem.empty().
					boolean isCurrentSet = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem =
							isCurrentSet ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					// Go though the list and update the statuses appropriately
					int itemCount = activity.playlist.size();
					// Checks isCancelled before each item.
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String trackKey = item.uri;
							boolean itemIsCurrent = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(trackKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackKey);
								// A record marked cached loses that mark when caching is off in
								// settings or its file is gone.
								if (cacheItem.cached) {
									boolean cacheEnabled =
											cacheEnabledSetting && activity.cacheFileExists(cacheItem.fileName);
									if (!cacheEnabled) {
										activity.audioCacheService.setDownloaded(trackKey, false);
										changedItem = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record that is not yet marked cached gets the
									// mark if its file exists; otherwise it falls back to READY.
									boolean cacheEnabled =
											cacheEnabledSetting && activity.cacheFileExists(cacheItem.fileName);
									if (cacheEnabled) {
										activity.audioCacheService.setDownloaded(trackKey, true);
									}
									else {
										activity.audioCacheService.setStatus(trackKey, CacheItem.CacheState.READY);
									}
									changedItem = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, QUEUED items that are downloadable and
								// not live are started. PLAYING or STREAMING on any row that is
								// not the service's current one becomes STOPPED.
								if (autoDownload &&
										(cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if(((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING)) &&
										(!isCurrentSet || !itemIsCurrent)) {
									// Change to STOPPED as it is no longer the playing item
									activity.audioCacheService.setStatus(trackKey, CacheItem.CacheState.STOPPED);
									changedItem = true;
								}
							}
							// The service's current row gets STREAMING or PLAYING while playing,
							// and PAUSED while paused. A stopped service leaves the row as set
							// above.
							if (isCurrentSet && itemIsCurrent) {
								// Update state of current item
								if (activity.audioService.isPlaying()) {
									boolean isStreaming = activity.audioService.isStreaming();
									CacheItem.CacheState newState =
											isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setStatus(trackKey, newState);
									changedItem = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(trackKey, CacheItem.CacheState.PAUSED);
									changedItem = true;
								}
							}
						}
					}
				}
				else {
					// Go though the list and update the statuses appropriately
					int itemCount = activity.playlist.size();
					// Without the service, only the file checks run; there are no playback states
					// to assign.
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String trackKey = item.uri;
							if (activity.audioCacheService.hasItem(trackKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackKey);
								if (cacheItem.cached) {
									boolean cacheEnabled =
											cacheEnabledSetting && activity.cacheFileExists(cacheItem.fileName);
									// A cached record whose file is present and with caching
									// enabled is left untouched.
									if (cacheEnabled) {
										continue;
									}
									activity.audioCacheService.setDownloaded(trackKey, false);
									changedItem = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheEnabled =
											cacheEnabledSetting && activity.cacheFileExists(cacheItem.fileName);
									if (cacheEnabled) {
										activity.audioCacheService.setDownloaded(trackKey, true);
									}
									else {
										activity.audioCacheService.setStatus(trackKey, CacheItem.CacheState.READY);
									}
									changedItem = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService activityCacheService = activity.audioCacheService;
			}
			return changedItem;
		}

		@Override
		protected final void onPostExecute(Object result) {

			Boolean changedResult = (Boolean) result;

			// The Boolean result is unboxed, and the repaint is skipped after cancellation.
			if (!isCancelled() && changedResult) {
				if (activity.trackList != null) {
					// Update view if it changed it
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds the title with the non-empty album, artist and year in parentheses, adds the uri for
	 * remote items, and wraps the result in listening_to. Example: title Song with artist Band and
	 * no album or year gives Song (Band); a remote item adds a space and its uri. With no title,
	 * the uri alone is used.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String message = "";
		if ((audioItem != null)) {
			String itemTitle = audioItem.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Parentheses are added only if at least one tag is present, and commas go only
				// between present tags.
				if (hasAlbum || hasArtist || hasYear) {
					// Append the album (if any), artist (if any) and year (if any) enclosed in parentheses
					itemTitle += " (";
					if (hasAlbum) {
						itemTitle += album;
						if (hasArtist) {
							itemTitle += ", " + artist;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					}
					else if (hasArtist) {
						itemTitle += artist;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					}
					else if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}
				message = itemTitle;
				// The uri is appended only for remote items; bundled or local ones show just the
				// label.
				if (audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			}
			else {
				// Use url of item as message if no title
				String itemUrl = audioItem.uri;
				if ((itemUrl != null) && (itemUrl.length() > 0)) {
					message = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * The storage step of the ringtone flow. The request is stored first, so
	 * onRequestPermissionsResult can resume it. If storage is already granted, the action runs now
	 * and the stored request is cleared.
	 */
	private void requestStorageThenSet(int actionId, int contentId) {
		// Store pending state information
		pendingRequestCode = actionId;
		pendingTrackType = contentId;

		// Without the grant, a rationale dialog comes first when Android asks for one; otherwise
		// the permission is requested directly. Both routes use the menu action as the request
		// code.
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				showChoiceDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackType = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Ask for the permission
										ActivityCompat.requestPermissions(
												Audio517311.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode
										);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackType = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						actionId
				);
			}
		}
		else {
			// Permission already granted, so do action now
			switch (actionId) {
				// Maps each menu action to its RingtoneManager type. Any other action id does
				// nothing, but the pending state is still cleared.
				case MENU_RINGTONE:
					setAsRingtone(contentId, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_NOTIFICATION_SOUND:
					setAsRingtone(contentId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ALARM_SOUND:
					setAsRingtone(contentId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackType = -1;
		}
	}

	/**
	 * The first step of the ringtone flow when the write-settings grant is missing. It explains
	 * the need, and OK opens the system screen for this package; onActivityResult checks the grant
	 * on return and continues with requestStorageThenSet. Cancel, back or any other button drops
	 * the stored request.
	 */
	private void requestWriteSettingsThenSet(int actionId, int contentId) {
		// Store pending state information
		pendingRequestCode = actionId;
		pendingTrackType = contentId;

		showChoiceDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The package uri opens the setting for this app only, not the
								// full app list.
								Intent intent =
										new Intent(
												Settings.ACTION_MANAGE_WRITE_SETTINGS,
												Uri.parse(
														"package:com.mivorio.dev842139.app956582"
												)
										);
								startActivityForResult(
										intent,
										WRITE_SETTINGS_PERMISSION_REQUEST
								);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackType = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons and tells them apart by which. Dismissing with back or an
	 * outside touch goes to the separate cancel listener.
	 */
	private void showChoiceDialog(
			String message,
			DialogInterface.OnClickListener buttonClick,
			DialogInterface.OnCancelListener cancelClick) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClick)
				.setNegativeButton(android.R.string.cancel, buttonClick)
				.setOnCancelListener(cancelClick)
				.create()
				.show();
	}

	/**
	 * Guards against a null timer.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Forces the time back to visible, so stopping during the hidden phase does not leave it
	 * blank. When the view was never looked up, the timer keeps running.
	 */
	private void stopBlinking() {
		// Stop blinking
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current time view between visible and invisible. blinkVisible holds the
	 * next state, so the first tick after it is false hides the text.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Selects the row, then starts it only if the adapter has an item there and the service is
	 * bound; otherwise only the selection moves. The playlist is handed to the service before the
	 * play intent, so TRACK_INDEX refers to it.
	 */
	private void playTrackAt(int trackNumber) {
		final Playlist playlist = this.playlist;
		if (playlist != null) {
			// Set the current track to the indicated track
			playlist.setCurrentIndex(trackNumber);
		}

		// Get the item at the indicated track in the play list
		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(trackNumber) : null;
		// With the service null, nothing is sent and the row stays selected for a later play.
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// Start audio service
			Intent audioIntent = new Intent(
					audioService.getPlayAction(),
					null,
					Audio517311.this,
					audioService.getClass()
			);
			audioIntent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", trackNumber);
			startService(audioIntent);

			// Force re-acquisition of the view (in case it was changed)
			titleView = null;

			// Now that audio service is started, also attempt to bind (if needed)
			if (!serviceBound) {
				// If the bind was lost, the play intent itself is used to bind again, and
				// audioConnection refreshes the UI when it completes.
				serviceBinding = true;
				bindService(
						audioIntent,
						audioConnection,
						BIND_AUTO_CREATE
				);
			}
			else {
				// Pump the state into the UI
				refreshPlaybackUi();
			}
		}
	}

    /**
     * One tick of the progress loop. It copies the service position into the bar and the time
     * text, and posts progressUpdater again in 1000 ms while playing, so the loop ends by itself
     * once playback pauses or stops.
     */
    private void updateTimeUi() {

    	AudioService service = audioService;
    	if (service != null) {

    		if (seekBar != null) {

			    // A -1 position shows 0:00 in the text.
			    int currentTime = service.getPosition();
			    if (currentTime != -1) {
				    seekBar.setProgress(currentTime);
				    setCurrentTimeText(TimeFormatter.format(currentTime));
			    }
			    else {
				    seekBar.setProgress(currentTime);
				    setCurrentTimeText("0:00");
			    }

			    if (service.isPlaying()) {
				    seekBar.postDelayed(progressUpdater, 1000);
			    }
		    }
	    }
    }

	/**
	 * Posted on the seek bar, so it runs on the main thread.
	 */
	private Runnable progressUpdater = new Runnable() {
	    @Override
	    public void run() {

		    updateTimeUi();
	    }
    };

	//endregion Instance Methods

	//region Service Connection Objects

	//
	// Defines callbacks for service binding, passed to bindService()
	//
	private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on the main thread after bindService. Stores the service, refreshes the controls,
        // and blinks if paused on this list. It then reconciles the playlists: a non-empty service
        // list with this playlist's identity replaces the local one, an empty or missing one
        // receives the local list, and a different non-empty one is left alone. Pending auto play
        // runs last.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the audio service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance is taken from the binder's serviceReference.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

			// Update the time / seek values if possible
			refreshPlaybackUi();

            // Show that the player is paused
			if ((audioService != null) && isCurrentPlaylistPlaying()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // Adopting the service's list keeps its current index and state, so the screen
                // shows what is already playing.
                if ((serviceList != null) && (serviceList.size() != 0)) {
					// Adopt the service's list if it is the same playlist
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					// Give the service our playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// autoPlayTrack takes priority over playFirstPending, and both are consumed here.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending) {
					playTrackAt(0);
					playFirstPending = false;
				}
            }

			// Refresh the shuffle and repeat indicators
			updatePlaylistModeDependentUi();
        }

        // Only the flag is cleared. audioService keeps its old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    }; // audioConnection

	//
	// Defines callbacks for cache service binding, passed to bindService()
	//
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// The bind can finish after a context menu is already open, which is why the menu handlers
		// fall back to start intents while audioCacheService is null.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get the cache service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The cache service receives the current file name first, then the merge request for
			// this screen's file.
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.requestMerge("Audio517311_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	}; // cacheConnection

	//endregion Service Connection Objects

}
