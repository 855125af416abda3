/*
 * Shows one fixed audio playlist with player controls and binds to AudioService for playback and
 * to AudioCacheService for offline copies. The playlist is either built at once from resource
 * arrays or requested from Audio517322_PlaylistManager, which loads, expands and saves a JSON file
 * and answers with local broadcasts that PlaylistManagerReceiver turns into the playlist field.
 * AudioServiceReceiver and progressUpdater keep the seek bar, times, title and play/pause buttons
 * in step with the service, and do so only while the service holds this activity's playlist.
 * Shuffle and repeat modes live in shared preferences and are copied into both the local and the
 * service playlist. Ringtone, notification and alarm actions pass through a write-settings step
 * and a storage-permission step before SetRingtoneService is started. onStart binds both services
 * and registers three receivers, and onStop unbinds and unregisters them.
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

import com.mivorio.dev842139.app956582.Playlist.AdvanceReason;
import com.mivorio.dev842139.app956582.Playlist.PlaylistExpander;
import com.mivorio.dev842139.app956582.Playlist.PlaylistOrigin;
import com.mivorio.dev842139.app956582.Playlist.PlaylistRepeatMode;
import com.mivorio.dev842139.app956582.Playlist.PlaylistShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio517322 extends MivorioActivity
		implements View.OnClickListener, 
			AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent is
	 * reachable under the "material" key.
	 */
	private static MivorioActivity.NavigationChecker navHelper = new MivorioActivity.NavigationChecker();
	
	/**
	 * -1 means the label resource has not been read yet; onCreate loads it.
	 */
	int appLabelResId = -1;
	/**
	 * Set only by onToolbarSwatchReady from a real swatch color and painted as the background of
	 * the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state, and several paths compare it with the no_track string to decide whether
	 * the title may be replaced.
	 */
	private String statusText;

	/**
	 * Every receiver of this activity is registered and unregistered through this manager, so only
	 * broadcasts sent inside the app reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Assigned in onCreate; many methods cast its adapter to AudioListAdapter and call
	 * notifyDataSetChanged to redraw playing and cache states.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog each time that dialog
	 * is shown.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog; onSaveInstanceState reads it from the open dialog
	 * and onPrepareDialog posts a scroll back to it.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo fields are the texts of dialog 2; they are saved in the instance state so the
	 * dialog can be filled again after the activity is recreated, and an empty or null value hides
	 * its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog(3), and
	 * saved as a parcelable so a recreated activity knows a fetch was in progress.
	 */
	AudioItem pendingItem;

	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared by isNewBadHtml: when a live item's uri equals this value, no fetch is started and
	 * the dialog opens with empty stream info. It is saved under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * Non-null only while the menu keeps the refresh entry; expanding its action view is how
	 * refresh progress is shown.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
	 * replay it once refreshItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh entry; true when the
	 * playlist comes from the playlist manager.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is open; its OK button and its cancel listener set it back to false.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist shown in the list; when the service already holds the same playlist,
	 * playerConnection replaces this with the service's instance so both share one object.
	 */
	private Playlist playlist;

	/**
	 * True when the playlist is built through the playlist manager; it gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service connects or the list is refreshed; onCreate
	 * sets it false.
	 */
	private boolean playFirstOnConnect;

	/**
	 * Set true by onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Read again in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused, its text changed before each show.
	 */
	private Toast toast = null;

	/**
	 * activeColor tints buttons, texts and indicators that are on; inactiveColor tints shuffle and
	 * repeat when off. applyToolbarColor recomputes both.
	 */
	private int activeColor = 0xDfffffff;
	private int inactiveColor = 0xDfffffff;

	/**
	 * The pending ringtone request (1 ringtone, 2 notification, 3 alarm) and its track index, kept
	 * across the permission dialog and the settings screen; -1 in either means nothing is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * These flags choose which context menu entries are added, and the matching handlers in
	 * onContextItemSelected act only when their flag is set.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;

	/**
	 * When false, onCreateOptionsMenu removes the share entry from the options menu.
	 */
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * bindRequested stops onStart and playTrackAt from binding again while a bind is pending;
	 * onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * True between cacheConnection's connect and disconnect callbacks, and set back to false when
	 * onStop unbinds.
	 */
	private boolean cacheBound;
	/**
	 * Visibility to apply on the next blink tick; the tick flips it after each use.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity, so runnables posted to it run on the main thread, where dialogs
	 * and views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and whichever of
	 * playerConnection or refreshPlaylistView handles it first resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Taken from the binder in playerConnection; it stays null until the first connect and is
	 * cleared only in onDestroy, not when onStop unbinds.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private ActiveTask cacheHandle;

	/**
	 * Each receiver is created and registered in onStart only when its field is null, and
	 * unregistered and nulled in onStop, so a start/stop pair never registers one twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The control views are found lazily and cached; onStop drops trackTitleView and seekBar so
	 * they are looked up again after a restart.
	 */
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	// Toggles the current time view on every tick while blinking
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					// Blinking needs the current time view; until setCurrentTimeText or onCreate
					// has found it, a tick does nothing and blinkVisible is not flipped.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Builds the share text for one item inside the listening_to string. Example: title "Song",
	 * artist "A", album empty, year "1999" gives "Song (A, 1999)"; a remote item then gets " " and
	 * its uri added. Without a title only the uri is used, and a null item gives an empty text
	 * inside the format.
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
				// The parentheses are added only when at least one of artist, album or year is
				// present, and the parts are joined with ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// For a remote item the uri follows the title and details, separated by one space.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;

			} else {
				// Without a title the uri is used alone, and no remote check is made.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request, then either saves at once when WRITE_EXTERNAL_STORAGE is granted or
	 * asks for it; onRequestPermissionsResult finishes the job for a request made here.
	 */
	private void requestStorageAndSave(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the values getSoundTypeName
			// names ringtone, notification sound and alarm sound; any other code saves nothing but
			// still clears the pending request.
			switch(requestCode) {
				case 1:
					setRingtoneForTrack(index, 1);
					break;
				case 2:
					setRingtoneForTrack(index, 2);
					break;
				case 3:
					setRingtoneForTrack(index, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;

		} else {
			// When Android asks for a rationale, a confirm dialog comes first: OK requests the
			// permission under the stored request code, while Cancel, any other button or a
			// dismissal drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio517322.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				// The request code is the ringtone request itself, so onRequestPermissionsResult
				// can tell which sound type to set.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the age limit on
	 * unchanged; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 * Callers pass 0 while the track-info dialog is involved and 86400000 ms, one day, otherwise.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.action.LOAD",
				null, this, Audio517322_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517322_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Clears the running task and the pending item at once, then posts the rest to the main
	 * thread: the progress dialog 3 is removed, the stream stats are formatted, and dialog 2 is
	 * shown, which makes onPrepareDialog fill its views from the fields set here.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							String trackInfo;
							String lineSeparator = System.getProperty("line.separator");
							String s;
							// With no stream info only the item title is shown; the empty stats
							// text makes onPrepareDialog hide the stream section.
							if (info == null || info == ShoutcastInfo.empty()) {
								trackInfo = "";
								trackInfoTitle = item.title;
							} else {
								// A non-empty song title from the stream is added below the item
								// title after one blank line.
								s = info.getSongTitle();
								if (s.length() > 0) {
									trackInfoTitle =
											item.title + lineSeparator + lineSeparator + info.getSongTitle();
								} else {
									trackInfoTitle = item.title;
								}

								// A status other than 0 reads as online; the stats follow one per
								// line: listeners (current and unique), peak, max, then bitrate
								// with no line break after it.
								int status = info.status;
								trackInfo = getString(
										status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
								trackInfo += lineSeparator;

								s = getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners);

								trackInfo += s + lineSeparator;

								s = getString(R.string.metadata_peak_listeners, info.peakListeners);
								trackInfo += s + lineSeparator;

								s = getString(R.string.metadata_max_listeners, info.maxListeners);
								trackInfo += s + lineSeparator;

								s = getString(R.string.metadata_bitrate, info.bitrate);
								trackInfo += s;
							}

							// Artist, album and year are blanked so their sections are hidden, and
							// the scroll offset is reset so the dialog opens at the top.
							trackInfoShoutcast = trackInfo;
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);

							isNewBadHtml(item.uri);
						}
					});
		}
	}

	/**
	 * Called by the track-info helpers once the fetch is over: the running task is cleared, as
	 * showTrackInfo does.
	 */
	void clearTrackInfoTask() {
		metadataTask = null;
	}

	/**
	 * Called by the track-info helpers once the fields are filled: the dialog opens scrolled to
	 * the top, as in showTrackInfo.
	 */
	void scrollMainTextViewToTop() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called by the track-info helpers before dialog 2 is shown: no item waits for its info any
	 * more, as in showTrackInfo, so a state save no longer restores the fetch.
	 */
	void clearPendingItem() {
		pendingItem = null;
	}

	/**
	 * SEQUENTIAL resets the icon and tints it inactive; SHUFFLE keeps the drawable and tints it
	 * active; any other mode shows the inactive icon and returns before the shared tint step.
	 */
	private void updateShuffleIndicator(PlaylistShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
	 * saved preference, then shows the message if one is given.
	 */
	private void setShuffleMode(PlaylistShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reorders the list at once; choosing SEQUENTIAL only changes the
			// mode field here.
			if (mode == PlaylistShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// The service's list is reshuffled only when there is no local list or its order differs
		// from the local one, so a list already in the local order is left alone.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == PlaylistShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved by enum name; loadSavedShuffleMode reads it back with valueOf. commit
				// writes synchronously before returning.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null, so only the indicator button shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the inactive tint; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both ending with the active tint; any other mode tints
	 * inactive and returns early.
	 */
	private void updateRepeatIndicator(PlaylistRepeatMode mode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first, then the local playlist, so both follow the new mode even when
	 * they hold different Playlist objects; the mode is saved under REPEAT_MODE by enum name.
	 */
	private void setRepeatMode(PlaylistRepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Builds the menu only for a valid index; every entry uses the track position as its item id,
	 * which onContextItemSelected reads back as the track index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Menu groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			// Without an item the header falls back to a generic title and no track-info entry is
			// added.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, as hasTelephony reports.
			if (showRingtoneOption && hasTelephony()) {
				menu.add(
						1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(
						2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(
						3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(
						4, position, 0,
						R.string.audio_context_menu_share);
			}
			// Groups 11-19: the download and playback entries, each only where its handler acts.
			AudioListAdapter.addTrackActions(menu, position, item, playlist, audioService, audioCacheService);
		}
	}

	/**
	 * True for a non-null url that differs from lastBadHtml; a null url always gives false.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by the which argument; a
	 * back press or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog confirm = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		confirm.show();
	}

	/**
	 * The argument only allows the pause button: it is shown when the argument is true and the
	 * service also holds this playlist. Example: argument true while the service plays another
	 * list shows the play button.
	 */
	private void updatePlayPauseButtons(boolean visible) {
		if (visible) {
			visible = isPlayingCurrentPlaylist();

		} else {
			visible = false;
		}

		// The buttons are found lazily, so the method works whether or not onCreate found them.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service on the track it is
	 * on. When the service's list differs in content from the old local list and is a different
	 * playlist from the new one, the method returns and the service keeps its own list.
	 */
	private void absorbPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Equal content means the new list keeps its own current index; only a differing
				// list needs the index mapped across.
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item still matches the current item;
					// otherwise the current item is looked up in the new list, first as an item
					// and then by uri. Example: the playing track moved from position 3 to 5, so
					// index 5 is set.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !servicePlaylist.getItem(index).matches(audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index in
					// place.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list reports the same playing, paused or
				// stopped state as the service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Stores the request, then asks whether to open the write-settings screen for this package;
	 * onActivityResult with code 50 continues to the storage step when writing is now allowed.
	 */
	private void requestWriteSettingsAndSave(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev842139.app956582"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Null or empty texts are ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A value of -1 means the active color is derived from the text color of the toolbar_theme;
	 * when that attribute is missing, the previous activeColor is kept. The inactive color is
	 * derived from the active one, or equals it without the theme.
	 */
	private void applyToolbarColor(int primaryColor) {
		if (primaryColor == -1) {
			int popupTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (popupTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, popupTheme));
				activeColor = primaryColor;
			}
		} else {
			activeColor = primaryColor;
		}

		inactiveColor = activeColor;
		int popupTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (popupTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, popupTheme), activeColor);
		}

		ImageView view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		view = findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator set the tint that matches the current mode.
		view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not live, and a ringtone (type 1) has a phone radio; each failure shows a
	 * long toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtoneForTrack(int index, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item =
					playlist.isValidIndex(index) ? playlist.getItem(index) : null;

			if (item != null) {
				if (item.type.isLive()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Only type 1 needs a phone radio; notification and alarm sounds are allowed
				// without one.
				if (!hasTelephony() && type == 1) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_ringtone_on_wifi),
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);

			} else {
				Toast.makeText(this,
						getString(R.string.error_could_not_get_selected_item),
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this,
					getString(R.string.error_no_playlist),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the local current index, gives the service this playlist, and sends PLAY with the
	 * index. The item lookup goes through the adapter, so nothing is sent when there is no adapter
	 * or it returns no item.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent =
					new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updatePlayerUi take the now-playing text from
			// the service, since it refreshes the title whenever this view is null.
			trackTitleView = null;
			// When not bound yet, the same intent is bound, and playerConnection refreshes the UI
			// once connected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

			} else {
				updatePlayerUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getAnalyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Callers pass only 1, 2 or 4; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int strResId;
		switch (type) {
			case 1:
				strResId = R.string.ringtone;
				break;
			case 2:
				strResId = R.string.notification_sound;
				break;
			case 4:
				strResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(strResId);
	}

	/**
	 * The text is recorded even when the title view cannot be found, so a later restore can show
	 * it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void expandPlaylist() {
		// Ask the playlist manager to expand the playlist from the track resources
		// and to save it once it has been expanded.
		final Intent intent =
				new Intent("com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Audio517322_PlaylistManager.class);
		
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio517322/playlist_9";
		expander.origin = PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
		// Before the request is sent, the manager's current playlist is replaced by a new one
		// built with this id, the saved shuffle and repeat modes, and this class as owner.
		Audio517322_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio517322_track_files);
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio517322_track_titles);
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio517322_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio517322_track_types);
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517322_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);

		// Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
		// hideRefreshAction.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
	 * the saved position and plays any requested track.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio517322);

			recyclerView.setAdapter(adapter);

		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position comes from the activity preferences written by saveListState.
		restoreListScroll();
		if (playlist != null && audioService != null) {
			// Auto-play starts only if the service is stopped, or paused on some other playlist,
			// so an existing session of this list is not restarted. The requested track is cleared
			// either way.
			if (autoPlayTrack >= 0) {
				boolean isPlayingPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						audioService.isPaused() && !isPlayingPlaylist) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;

			} else if (playFirstOnConnect) {
				boolean isPlayingPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						audioService.isPaused() && !isPlayingPlaylist) {
					playTrackAt(0);
				}
			} else {
				// With neither a requested track nor playFirstOnConnect the method returns here.
				return;
			}

			playFirstOnConnect = false;
		}
	}

	/**
	 * Holds the shuffle and repeat modes in a named file, separate from the activity preferences
	 * used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev842139.app956582.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; because loadSavedRepeatMode falls back to OFF when nothing was
	 * saved, the playlist and service fallbacks are reached only when getPrefs returns null.
	 */
	private PlaylistRepeatMode getRepeatMode() {
		PlaylistRepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = PlaylistRepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: saved preference, defaulting to SEQUENTIAL, and the playlist or
	 * service only without preferences.
	 */
	private PlaylistShuffleMode getShuffleMode() {
		PlaylistShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = PlaylistShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException when the stored text is not a name of the enum.
	 */
	private PlaylistRepeatMode loadSavedRepeatMode() {
		PlaylistRepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = PlaylistRepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", PlaylistRepeatMode.OFF.name()));
		}
		return mode;
	}

	private PlaylistShuffleMode loadSavedShuffleMode() {
		PlaylistShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = PlaylistShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", PlaylistShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Defaults to position 0 when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's playback state name and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * False when either the service or the playlist is missing; much of the UI updates only when
	 * this is true.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return !(audioService == null || playlist == null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M writing system settings needs no runtime grant, so the check always passes
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Reports a phone radio when there is no TelephonyManager or its phone type is not
	 * PHONE_TYPE_NONE; a Wi-Fi-only device reporting PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return !(telephonyManager != null &&
				telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Without a menu item yet, the request is remembered in progressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Rebuilds the player bar from the service: with no service or another playlist it resets
	 * everything to "0:00" and no_track; otherwise it sets the seek range, times and title, and
	 * starts progressUpdater when playing.
	 */
	private void updatePlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);
			int duration;
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no view is cached, nothing was set, or it shows
				// no_track, so a text set by a broadcast is not overwritten.
				if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String text;
				// A position of -1 is shown as 0:00 with the bar at the start.
				if (position != -1) {
					seekBar.setProgress(position);
					text = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);

				duration = audioService.getDuration();
				text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
				setTotalTimeText(text);
				if (audioService.isPlaying()) {
					// progressUpdater then reposts itself each second while playback continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}

			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
													  int progress, boolean fromUser) {
							// Only a drag by the user seeks, and only while the service plays this
							// playlist; the time label follows the drag either way.
							if (fromUser && audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(
										TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE request, so
	 * the service saves this object to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.action.SAVE",
				null, this, Audio517322_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517322_playlist.json");
		Audio517322_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio517322_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared helper for the "material" key.
		return navHelper.isReachable(this, "material");
	}

	/**
	 * Code 50 is the settings screen opened by requestWriteSettingsAndSave: when writing is now
	 * allowed and a request waits, it continues to the storage step; otherwise the waiting request
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSave(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play gives the service this playlist and starts the current track, or track 0 without a
		// playlist, with player type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent =
						new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent =
						new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent =
						new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this list it moves to the previous track; otherwise only the
			// local current index moves and the list is redrawn, with no playback started.
			if (isPlayingCurrentPlaylist()) {
				Intent intent =
						new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
				startService(intent);

			} else {
				if (playlist != null) {
					playlist.previous();
					AudioListAdapter adapter =
							(AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							getString(R.string.error_no_playlist),
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent =
						new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
				startService(intent);

			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					AudioListAdapter adapter =
							(AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							getString(R.string.error_no_playlist),
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
			PlaylistShuffleMode mode = getShuffleMode();
			if (mode == PlaylistShuffleMode.SEQUENTIAL) {
				setShuffleMode(PlaylistShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(PlaylistShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			PlaylistRepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(PlaylistRepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(PlaylistRepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(PlaylistRepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu on the item of the list was clicked; the item id is the track index
		int trackIndex = item.getItemId();
		// Items without an id are left to the base class.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		// Groups 11 to 19 are added in onCreateItemContextMenu by AudioListAdapter.addTrackActions. Every
		// handled group returns true, even when its guard lets nothing happen.
		switch (item.getGroupId()) {
			default:
				return super.onContextItemSelected(item);

			// share track info
			case 4: {
				// Shares the item's text as plain text, or the app label inside listening_to when
				// the built text is empty.
				if (showShareOption) {
					intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							String text = buildNowPlayingText(track);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppLabels.getLabel(this, appLabelResId));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);

						} else {
							Toast.makeText(this,
									getString(R.string.error_could_not_get_selected_item),
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.error_no_playlist),
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// set as ringtone
			case 1: {
				// Ringtone, notification and alarm requests first make sure system settings can be
				// written, then go to the storage-permission step.
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestStorageAndSave(1, trackIndex);
					} else {
						requestWriteSettingsAndSave(1, trackIndex);
					}
				}
				break;
			}
			// set as notification sound
			case 2: {
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStorageAndSave(2, trackIndex);
					} else {
						requestWriteSettingsAndSave(2, trackIndex);
					}
				}
				break;
			}
			// set as alarm sound
			case 3: {
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestStorageAndSave(3, trackIndex);
					} else {
						requestWriteSettingsAndSave(3, trackIndex);
					}
				}
				break;
			}
			// track info
			case 6:
				// The item is stored for onPrepareDialog, which starts the fetch when dialog 3 is
				// shown.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						pendingItem = trackItem;
						showDialog(3);
					}
				}
				break;

			// play track
			case 14:
			case 15:
				playTrackAt(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;

			// pause on track
			case 16:
				// Pause and stop act only when the service holds this playlist and the index is
				// valid; the intents carry no index, so they act on whatever track the service is
				// on.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isValidIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent actionIntent =
							new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
					startService(actionIntent);
				}
				break;

			// stop on track
			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isValidIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent actionIntent =
							new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
					startService(actionIntent);
				}
				break;

			// restart from the beginning
			case 18:
				// Restart: if this playlist is the one playing and the track is playable, playback
				// seeks to 0 and the track's cached progress goes back to 0. Otherwise only the cache
				// entry is touched, and only when the cache service is bound.
				if (audioService != null && playlist != null) {
					boolean restarted = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
						}
						restarted = true;

					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
							restarted = true;
						}
					}

					if (restarted) {
						AudioListAdapter adapter =
								(AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// cache for later
			case 12: {
				// Only downloadable, non-live items are cached; a bound cache service downloads
				// directly, otherwise a DOWNLOAD intent starts it with autoplay off.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null &&
							trackItem.isDownloadable() &&
							!trackItem.type.isLive()) {
						if (audioCacheService == null) {
							Intent localIntent =
									new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
							localIntent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", trackItem.uri);
							localIntent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY", false);
							startService(localIntent);
						} else {
							audioCacheService.download(trackItem.uri);
						}
					}
				}
				break;
			}
			// cache and play
			case 11: {
				// Cache and play builds a PLAY intent for AudioService with the track index,
				// player type 0, playlist id, manager key prefix, title and a pending load intent
				// for the playlist file, and gives it to the cache service with the download.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null &&
							trackItem.isDownloadable() &&
							!trackItem.type.isLive()) {
						final int requestId = IdGenerator.nextId();
						final Playlist currentPlaylist = playlist;
						final String title = trackItem.title;

						final Intent playIntent = new Intent(
								"com.mivorio.dev842139.app956582.audio.action.PLAY", null,
								Audio517322.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra(
									"com.mivorio.dev842139.app956582.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra(
								"com.mivorio.dev842139.app956582.extra.PLAYLIST_MANAGER_PREFIX",
								Audio517322_PlaylistManager.getKeyPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.mivorio.dev842139.app956582.extra.TITLE", title);
						}

						Intent loadIntent = Audio517322_PlaylistManager.buildLoadIntent(this, "Audio517322_playlist.json");
						playIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						// Each PendingIntent gets a fresh id from IdGenerator, so it does not
						// match an earlier one with the same intent and replace its extras.
						PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, 0);
						if (pendingPlay != null) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, true, pendingPlay);
							} else {
								Intent localIntent =
										new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);

								localIntent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", trackItem.uri);
								localIntent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY", true);
								localIntent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(localIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							
						} else {
							Toast.makeText(this,
									getString(R.string.error_unable_to_start_audio_service),
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// remove from cache
			case 19: {
				// Removal goes through the bound cache service or, when unbound, a DELETE intent.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(trackItem.uri);
						} else {
							Intent localIntent =
									new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
							localIntent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", trackItem.uri);
							startService(localIntent);
						}
					}
				}
				break;
			}

			// stop download
			case 13: {
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio517322_activity_title);

		// The music controls are inflated from a ViewStub; an inflated id of -1 (View.NO_ID) keeps
		// the id of the inflated layout's root, and a failed inflate hides the stub.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton action = findViewById(R.id.prev);
		if (action != null) {
			action.setOnClickListener(this);
		}

		action = findViewById(R.id.next);
		if (action != null) {
			action.setOnClickListener(this);
		}

		action = findViewById(R.id.indicator_shuffle);
		if (action != null) {
			action.setOnClickListener(this);
		}

		action = findViewById(R.id.indicator_repeat);
		if (action != null) {
			action.setOnClickListener(this);
		}
		
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The label resource is read once and used for share texts that have no track text.
		if (appLabelResId == -1) {
			appLabelResId = AppLabels.getLabelResId(this);
		}
		boolean gettingTrackInfo = false;
		// After recreation the track-info texts, title and refresh flags come back; a saved
		// pending item marks a fetch that was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = getIntent();
		// The launch extra is read only on a fresh start, so a recreated activity does not play
		// the same track again.
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;
		// When the manager is idle, an expandable playlist is loaded from its file, with age 0 if
		// the track-info dialog is involved and one day otherwise, and a fixed playlist is built
		// at once from the resource arrays and shown.
		if (!Audio517322_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio517322_track_types,
							R.array.Audio517322_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 86400000L);
			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio517322/playlist_9";
				PlaylistExpander playlistExpander =
						expander.withResources(this,
								R.array.Audio517322_track_files,
								R.array.Audio517322_track_titles,
								R.array.Audio517322_track_descriptions,
								R.array.Audio517322_track_types);
				playlistExpander.origin = PlaylistOrigin.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy its answer will arrive by broadcast; the flags are read
			// from resources only on a fresh start, since otherwise they were restored.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio517322_track_types,
								R.array.Audio517322_track_files);
			}
			if (Audio517322_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes colors from the theme until onToolbarSwatchReady supplies the accent color.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows progress while it is fetched; other ids go to
	 * the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// track info
			case 2:
				LayoutInflater inflater;
				inflater = LayoutInflater.from(this);

				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);
				dialog =
						new AlertDialog.Builder(this)
								.setCancelable(true)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												showingTrackInfo = false;
											}
										})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										showingTrackInfo = false;
									}
								})
								.create();
				break;

			// progress while getting the track info
			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch, drops the pending item and
				// removes the dialog so the next showDialog(3) builds it again; with no task
				// running the listener does nothing.
				dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (metadataTask != null) {
									metadataTask.cancel(true);
									metadataTask = null;
									pendingItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share entry is forced into the toolbar with its icon, or removed when
		// showShareAction is off.
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Refresh is kept only when the playlist can be refreshed, and a progress request made
		// before the menu existed is replayed here.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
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

	@Override
	public void onDestroy() {
		// Stops a running fetch so it does not report to a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		PlaylistShuffleMode shuffleMode;
		PlaylistRepeatMode repeatMode;
		int itemId = item.getItemId();
		// Going to the current track only shows a no_current_track toast.
		if (itemId == R.id.goto_current_track) {
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (itemId == R.id.stop) {
			handled = true;
			if (audioService != null) {
				Intent intent =
						new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
				startService(intent);
			}
		} else if (itemId == R.id.shuffle_mode_off) {
			// Shuffle entries leave handled false, so the base class also sees the item after the
			// mode is applied.
			handled = false;
			shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			handled = false;
			shuffleMode = PlaylistShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
		} else if (itemId == R.id.repeat_mode_off) {
			// Repeat entries are applied and handled only when a playlist exists; without one they
			// go to the base class.
			handled = false;
			if (playlist != null) {
				handled = true;
				repeatMode = PlaylistRepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
		} else if (itemId == R.id.repeat_mode_all) {
			handled = false;
			if (playlist != null) {
				handled = true;
				repeatMode = PlaylistRepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
		} else if (itemId == R.id.repeat_mode_single) {
			handled = false;
			if (playlist != null) {
				handled = true;
				repeatMode = PlaylistRepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
		} else if (itemId == R.id.refresh) {
			// Refresh saves the list position and asks the manager to expand the playlist again.
			handled = true;
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();

		} else if (itemId == R.id.share) {
			handled = true;
			String text = "";
			// A prepared service supplies the text, with the uri added for a remote item;
			// otherwise the local current item is used. The service's text is used even when it
			// plays another playlist.
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					text += getString(R.string.listening_to, trackTitle);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}

			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildNowPlayingText(currentItem);
				}
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppLabels.getLabel(this, appLabelResId));
			}

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			startActivity(intent);
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is saved on every pause, so restoreListScroll returns to it.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView titleText;
		// Each time dialog 2 is shown, every section is filled from its field or hidden when that
		// field is empty; a missing title is shown as track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(
							(trackInfoTitle == null || trackInfoTitle.length() <= 0)
									? getString(R.string.track_has_no_title) : trackInfoTitle);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistSubline = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistSubline != null) {
						artistSubline.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistSubline != null) {
						artistSubline.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumSubline = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumSubline != null) {
						albumSubline.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumSubline != null) {
						albumSubline.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearSubline = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearSubline != null) {
						yearSubline.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearSubline != null) {
						yearSubline.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSubline = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastSubline != null) {
						shoutcastSubline.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastSubline != null) {
						shoutcastSubline.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionSubline = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionSubline != null) {
						descriptionSubline.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
					// With no description the method returns here, so the saved scroll offset is
					// applied only when a description is shown.
					return;

				}

				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionSubline != null) {
					descriptionSubline.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog's layout has measured
						// the text.
						scrollView.post(
								new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
					}
				}
			}

		} else if (id == 3) {
			// For dialog 3 the fetch starts here: a live item runs ItemPicker on its uri unless
			// the uri equals lastBadHtml, which shows empty info at once; other items read asset
			// metadata or fetch from the uri.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						ItemPicker infoTask =
								new ItemPicker(
										new TrackInfoItemListener(this, item));
						metadataTask = infoTask;
						infoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					if (item.isAsset()) {
						AssetMetadataTask assetTask =
								new AssetMetadataTask(new TrackInfoDialogCallback(this, item));
						metadataTask = assetTask;

						try {
							String metadataFile = item.uri;
							// Asset paths are prefixed with the playlist folder when one is set;
							// example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								metadataFile = folder + "/" + metadataFile;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(metadataFile)});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(
										new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						MetadataFetchTask fetchTask =
								new MetadataFetchTask(
										new TrackInfoDialogCallback(this, item));
						metadataTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					}
				}

			} else if (handler != null) {
				// With no pending item, an error runnable is posted.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current shuffle mode; the same is then done
		// for repeat, where an unknown mode maps to the off entry.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null) {
				int itemId;
				PlaylistShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == PlaylistShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}

				shuffle = shuffleMenu.findItem(itemId);
				if (shuffle != null) {
					shuffle.setChecked(true);
				}
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null) {
				int itemId;
				PlaylistRepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				repeat = repeatMenu.findItem(itemId);
				if (repeat != null) {
					repeat.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 continue a requestStorageAndSave call with sound types 1, 2 and 4, but only
	 * when the first result is a grant; the pending request is cleared after any result, including
	 * codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed: a status of EXPANDED expands again, SAVED
		// reloads with a one-day age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus =
					Audio517322_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a fetch is running, so onCreate can tell a fetch
		// was interrupted.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the open dialog; when the dialog is closed the key is not
		// written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding once per start: bindRequested blocks a second bind while the first is pending,
		// and onStop clears it after unbinding.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent =
					new Intent("com.mivorio.dev842139.app956582.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the offline cache service: cacheConnection hands it the cache files.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Playback broadcasts drive the player bar through AudioServiceReceiver.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app956582.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Called before the service connects, this shows the reset state; playerConnection
		// refreshes it again on connect.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable &&
			!Audio517322_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Cached views are dropped so broadcasts that arrive before the next start do not touch
		// them.
		trackTitleView = null;
		seekBar = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
		// A real primary color paints the music controls bar; the accent color, which may be -1,
		// sets the control tints.
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout actionLayout =
					findViewById(R.id.music_controls);
			if (actionLayout != null) {
				actionLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(colorAccent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Ignores every broadcast while the service plays another playlist, so another list's state
	 * never shows here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			int position;
			AudioService.PlaybackState playbackState;
			if ("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
						intent.getStringExtra("com.mivorio.dev842139.app956582.extra.STATE");
				
				intent.getIntExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
				
				// The state extra is parsed with valueOf, which throws for a null or unknown name.
				playbackState =
						AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					// Preparing shows the service's now-playing text and the pause button and
					// rewinds the bar and time.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped rewinds the bar, shows the play button and clears the title unless
					// it already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar =
									findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing does a full refresh, which also restarts progressUpdater, and stops
					// any blink.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Paused shows the play button and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default:
						break;
				}

				// The list is redrawn after any state change so rows show the new state.
				AudioListAdapter adapter =
						(AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates need the cached seek bar; without it they are skipped.
				if (seekBar != null) {
					position =
							intent.getIntExtra(
									"com.mivorio.dev842139.app956582.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text =
						intent.getStringExtra("com.mivorio.dev842139.app956582.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while the service is stopped and a title is
				// shown, a new text blanks it instead.
				if (text != null && text.length() != 0) {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}

				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);

			} else if ("com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev842139.app956582.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.mivorio.dev842139.app956582.extra.ERROR_MESSAGE");
				// A service error message replaces the track title.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean autoPlay;
			PlaylistShuffleMode shuffleMode;
			PlaylistRepeatMode repeatMode;
			String action = intent.getAction();

			if ("com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// autoPlay is worked out before the local playlist is replaced: false without a
				// service, true when the service has no playlist, otherwise true only when it
				// holds this same playlist.
				autoPlay = !(audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// The loaded playlist is taken from the manager's static slot and gets the saved
				// modes before the service receives it.
				Playlist existingPlaylist = Audio517322_PlaylistManager.getCurrentPlaylist();
				if (existingPlaylist != null) {
					playlist = existingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					absorbPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right after a load writes the list back with the applied modes.
					savePlaylist();

					// autoPlay is true only when audioService is non-null.
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();

					// A paused session of this list restarts the time blink.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}

			} else if ("com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, the playlist is expanded from resources instead.
				expandPlaylist();

			} else if ("com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without the save and player refresh, and the refresh
				// progress is hidden afterwards.
				autoPlay = !(audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist existingPlaylist = Audio517322_PlaylistManager.getCurrentPlaylist();
				if (existingPlaylist != null) {
					playlist = existingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					absorbPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();

			} else if ("com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status hides the refresh progress; other error statuses
				// are ignored.
				String statusString =
						intent.getStringExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusString);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
				if ("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	/**
	 * Updates the bar and time from the service, then reposts itself each 1000 ms while playing;
	 * it stops once playback stops or onStop drops the seek bar.
	 */
	private Runnable progressUpdater =
		new Runnable() {
			@Override
			public void run() {
				if (audioService == null) {
					return;
				}

				if (seekBar != null) {
					String text;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						// A position of -1 is shown as 0:00.
						seekBar.setProgress(position);
						text = "0:00";
					}
					setCurrentTimeText(text);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	/**
	 * On connect: refresh the bar, blink if this list is paused, then share playlists with the
	 * service and handle any pending auto-play.
	 */
	private ServiceConnection playerConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceReference.get();
				serviceBound = true;
				updatePlayerUi();

				if (audioService != null && isPlayingCurrentPlaylist()) {
					AudioService.PlaybackState playbackState =
							audioService.getState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}

				if (playlist != null && audioService != null) {
					Playlist existingPlaylist = audioService.getPlaylist();
					// A service with no or an empty playlist gets this one; when it already holds
					// the same playlist, that instance replaces the local one and the adapter, so
					// both sides share one object.
					if (existingPlaylist == null || existingPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

					} else if (playlist.isSamePlaylist(existingPlaylist)) {
						playlist = existingPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existingPlaylist);
						}
					}

					// A requested track wins over playing the first one; both requests are
					// consumed here.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstOnConnect = false;
					} else if (playFirstOnConnect) {
						playTrackAt(0);
						playFirstOnConnect = false;
					}
				}

				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only serviceBound is cleared; audioService keeps its last reference.
				serviceBound = false;
			}
		};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// setCurrentFilename is called before requestMerge, with audio_cache.dat as the
			// current file and Audio517322_cache.dat as the merge request.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.requestMerge("Audio517322_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	// Starts blinking the current time, used while playback is paused
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	// Stops blinking and leaves the current time visible
	private void stopBlink() {
		// Does nothing until the current time view has been found, so the timer is neither stopped
		// nor the view shown before then.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Reconciles cache entries of the playlist with files on disk and with the player, then
	 * redraws the list when something changed. It reaches the activity through its context field.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio517322 context;

		@Override
		protected final Object doInBackground(Object[] args) {
			AudioItem currentItem;
			boolean playlistChanged = false;

			if (context.playlist != null && context.audioCacheService != null) {
				String url;
				AudioItem item;
				boolean sameItem;
				CacheItem cacheItem;
				boolean fileExists;
				CacheItem.CacheState cacheState;
				boolean isPlayingPlaylist;
				boolean mayDownload = CacheSettings.isCacheEnabled();
				boolean mayAutoDownload = CacheSettings.isDownloadEnabled();
				// With a bound player, each item is checked against its file, queued downloads may
				// start, and playing states follow the player; without one, only the file checks
				// run.
				if (context.audioService != null) {
					isPlayingPlaylist = context.playlist.isSamePlaylist(context.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used as the
					// current item, and isPlayingPlaylist also gates every current-item branch.
					if (!isPlayingPlaylist) {
						currentItem = AudioItem.empty();
					} else {
						currentItem = context.audioService.getCurrentItem();
					}

					int size = context.playlist.size();
					for (int j = 0; j < size; ++j) {
						// Cancellation is checked before each item, so a cancel stops the loop
						// between items and returns what changed so far.
						if (isCancelled()) {
							return playlistChanged;
						}

						item = context.playlist.getItem(j);
						if (item != null) {
							url = item.uri;
							sameItem = item.matches(currentItem);
							if (context.audioCacheService.hasItem(url)) {
								cacheItem = context.audioCacheService.getItem(url);

								// A cached entry whose file is gone is marked not downloaded;
								// since mayDownload is part of the test, every cached entry is
								// marked so while caching is disabled.
								if (cacheItem.cached) {
									fileExists =
											mayDownload &&
											context.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(context.audioCacheService.getCacheFolder(), cacheItem.fileName).exists();

									if (!fileExists) {
										context.audioCacheService.setDownloaded(url, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists =
											mayDownload &&
											context.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(context.audioCacheService.getCacheFolder(), cacheItem.fileName).exists();

									if (fileExists) {
										context.audioCacheService.setDownloaded(url, true);
										
									} else {
										context.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
									}

									playlistChanged = true;
								}

								cacheState = cacheItem.state;
								// Queued entries download only when auto-download is enabled and
								// the item is downloadable and not live.
								if (mayAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										context.audioCacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
									 	   cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry that is not the current item of
									// this list is set to STOPPED.
									if (!(isPlayingPlaylist && sameItem)) {
										context.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}

							// The current item takes STREAMING or PLAYING while the player plays
							// and PAUSED while it is paused; other player states leave the entry
							// unchanged.
							if (isPlayingPlaylist && sameItem) {
								if (context.audioService.isPlaying()) {
									if (context.audioService.isStreaming()) {
										context.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										context.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									playlistChanged = true;
								} else if (context.audioService.isPaused()) {
									context.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
					return playlistChanged;
				}

				// Without a player only the file checks are made.
				int size = context.playlist.size();
				int i = 0;
				while (i < size) {
					if (this.isCancelled()) {
						return playlistChanged;
					}

					item = context.playlist.getItem(i);
					if (item == null) {
						++i;
						continue;
					}

					url = item.uri;
					if (context.audioCacheService.hasItem(url)) {
						cacheItem = context.audioCacheService.getItem(url);
						if (cacheItem.cached) {
							fileExists =
									mayDownload &&
									context.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(context.audioCacheService.getCacheFolder(), cacheItem.fileName).exists();

							if (!fileExists) {
								context.audioCacheService.setDownloaded(url, false);
								playlistChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							fileExists =
									mayDownload &&
									context.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(context.audioCacheService.getCacheFolder(), cacheItem.fileName).exists();

							if (fileExists) {
								context.audioCacheService.setDownloaded(url, true);
							} else {
								context.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
							}
							playlistChanged = true;
						}
					}
					++i;
				}
				return playlistChanged;
			} else if (context.playlist != null) {
				AudioCacheService service = context.audioCacheService;
			}

			return playlistChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object taskResult) {
			Boolean playlistChanged = (Boolean) taskResult;
			// The list is redrawn only when the task was not cancelled and reported a change.
			if (!isCancelled() && playlistChanged) {
				if (context.recyclerView != null) {
					AudioListAdapter adapter =
							(AudioListAdapter) context.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
