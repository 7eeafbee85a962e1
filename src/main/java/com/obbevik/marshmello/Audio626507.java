/*
 * Shows one playlist of audio tracks in a RecyclerView with a control bar, and drives playback
 * through a bound AudioService and cached copies through a bound AudioCacheService. onStart binds
 * both services and registers local broadcast receivers; onStop saves the playlist, cancels the
 * cache sync, unbinds and unregisters them. The playlist is either built directly from array
 * resources or loaded and expanded by Audio626507_PlaylistManager, which replies with broadcasts
 * that replace the playlist and push it to the service. Once both services are connected,
 * CacheSyncTask brings each row's cache state in line with the files on disk and the player. Row
 * context menus open track info dialogs, set a track as ringtone, notification or alarm sound
 * after permission steps, share, and manage downloads, while shuffle and repeat modes persist in
 * shared preferences.
 */
package com.obbevik.marshmello;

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

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listeners so the same instance receives control-bar clicks, row taps
 * through onTrackSelected and row context menus through onCreateTrackContextMenu; refreshList
 * passes this activity to the adapter for all three roles.
 */
public class Audio626507 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.OnRowClickListener,
		AudioListAdapter.ContextMenuListener {
	/**
	 * Set in onCreate; many methods read its adapter, which refreshList creates on its first call
	 * and afterwards only repoints at a new playlist.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * When true, onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists
	 * and saved across recreation so the menu matches after rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it. It
	 * is saved so the restored dialog is refilled in onPrepareDialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings feed the sections of the info dialog; fillTrackInfo writes them, and
	 * onPrepareDialog hides any section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched. The context menu sets it before showing the progress
	 * dialog; completion, failure, cancel and onDestroy clear it.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running info task, kept so the progress dialog's cancel handler and onDestroy can cancel it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * URL that hasNewLastBadHtml compares against; when a live stream's URL equals it, the HTML
	 * status fetch is skipped. Being volatile, a write from any thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Visibility the blinker applies on its next tick; it flips after every tick so the time label
	 * alternates.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text given to setTrackTitle. Several branches compare it with the no_track string to
	 * decide whether a real title is already showing before overwriting it.
	 */
	private String statusText;
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * When true and no specific track was requested, the first track is played once both the
	 * playlist and the service are available.
	 */
	private boolean autoPlayPending;
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set before bindService returns a connection, so onStop still unbinds a bind that was
	 * requested but has not connected yet.
	 */
	private boolean bindRequested = false;
	/**
	 * Created with the activity, so its runnables run on the main thread; dialog changes from the
	 * info callbacks are posted through it.
	 */
	private final Handler handler = new Handler();
	// Toggles the current time label while playback is paused
	private final BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// The view is looked up lazily by setCurrentTimeText, so ticks before the first lookup
			// do nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private TextView currentTimeView;

	/**
	 * Looks the view up once and caches it; onStop does not clear this cache, unlike the title and
	 * seek bar.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Ringtone request kept across the permission rationale dialog, the system request and the
	 * write-settings screen; -1 in either field means nothing is pending, and every exit path
	 * resets both.
	 */
	private int pendingTrackIndex = -1;
	private int pendingRequestCode = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none; consumed once by the
	 * service connection or by refreshList and then reset.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so each new mode message replaces the text of the
	 * previous one.
	 */
	private Toast toast = null;
	/**
	 * Tint for active controls and for indicators in their on state; applyThemeColors replaces
	 * both values from the toolbar theme.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the file name and an age
	 * limit in milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.obbevik.marshmello.Audio626507.PlaylistManager.action.LOAD", null,
				this, Audio626507_PlaylistManager.class);
		intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is read from the binder's reference and may come back null, which is why
			// the steps below check audioService again.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null && isCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// If the service already holds the same playlist, the activity adopts the service's
			// instance so both share the current index and state. A different non-empty service
			// playlist is left alone, so other playback continues; an empty or missing one is
			// replaced with this playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launch intent wins over the play-first-track flag;
				// both are cleared so the auto-play happens only once per bind.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Runs a CacheSyncTask once both services are bound; passes queue one after another.
	 */
	private void startCacheSync() {
		// Called from both connections and after state broadcasts, so whichever connection
		// finishes second starts the first sync. Each call makes a new task; the field keeps only
		// the most recent one, which onStop cancels.
		if (serviceBound && cacheServiceBound) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private PendingRequest pendingRequest;
	/**
	 * Chooses the cache file and merges the entries of the file named after this activity before
	 * the first sync reads item states; a disconnect clears the bound flag and any pending
	 * request.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			LocalBinder b = (LocalBinder) binder;
			cacheService = (AudioCacheService) b.serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio626507_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingRequest = null;
		}
	};

	// Brings the cache state of every playlist item in line with the files and the player
	final class CacheSyncTask
			extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; the background work reads the activity's playlist
		 * and service fields through it.
		 */
		Audio626507 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = CacheSettings.keepCachedFiles();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistInService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, a placeholder item stands in; every
					// use of current below is also guarded by playlistInService.
					AudioItem currentItem = playlistInService
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					// The loop stops early once the task is cancelled, which onStop does.
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean current = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// State comes from the cacheItem fetched above. With auto-download
								// on, QUEUED downloadable non-live items start downloading; a
								// PLAYING or STREAMING mark on any row that is not the service's
								// current track is turned into STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.downloadUrl(item.url);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) &&
										(!playlistInService || !current)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The row the service is on gets STREAMING or PLAYING while playing,
							// or PAUSED while paused; a stopped service leaves its mark unchanged.
							if (playlistInService && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, so playback marks are
					// left as they are.
					int itemCount = activity.playlist.size();
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = (Boolean) result;
			// Rows are redrawn only when at least one state was written.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * True only for a non-empty file name whose resolved cache path exists; false whenever the
	 * cache service is not bound.
	 */
	private boolean isCachedFile(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound. The code and row
	 * are stored first so the permission callbacks can finish the job. Without storage permission,
	 * a rationale dialog or the system request follows, and onRequestPermissionsResult replays the
	 * action; with permission, the action runs now and the pending values are cleared.
	 */
	private void setSoundWithPermission(int requestCode, int targetItem) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = targetItem;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener dialogListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK starts the system request with the stored code; the negative
								// button drops the pending request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio626507.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
									}
									break;
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
									}
									break;
								}
							}
						};
				// Dismissing the rationale with back or an outside touch drops the pending request
				// too.
				final DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};
				showPermissionDialog(getString(R.string.file_save_permission_request),
						dialogListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio626507.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is already granted
			switch (requestCode) {
				case 1:
					setRingtoneFromTrack(targetItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(targetItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(targetItem, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, and for TYPE_RINGTONE a telephony radio. For example, on a device without
	 * telephony a ringtone request stops with a toast, while a notification or alarm request goes
	 * on. The work itself is handed to SetRingtoneService with the item, playlist folder and type.
	 */
	private void setRingtoneFromTrack(int targetItem, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String type = getSoundTypeName(ringtoneType);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							type),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(targetItem)) {
				audioItem = playlist.getItem(targetItem);
			}
			if (audioItem != null) {
				// Can't set a streamed item as a ringtone
				if (audioItem.trackType.isLiveStream()) {
					String type = getSoundTypeName(ringtoneType);
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									type),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.obbevik.marshmello.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.obbevik.marshmello.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.obbevik.marshmello.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
				return;
			}
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(final String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Writing system settings cannot be granted through the runtime permission dialog, so after an
	 * explanation the user is sent to the system screen for this package; onActivityResult picks
	 * the request up again.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int targetItem) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = targetItem;

		final DialogInterface.OnClickListener clickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obbevik.marshmello"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							}
							break;
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				};
		final DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
		showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener,
				cancelListener);
	}

	/**
	 * Request code marking the return from the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Registered in onStart for the two actions SetRingtoneService broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.obbevik.marshmello.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.obbevik.marshmello.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles replies from the playlist manager: a loaded or expanded playlist replaces the
	 * current one, a missing saved playlist triggers a fresh expansion, and an expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or holds the old one. It is only true while audioService is non-null,
				// which the setPlaylist call below depends on.
				boolean wasCurrentPlaylist = false;
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					wasCurrentPlaylist = oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist);
				}
				// Get user preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the loaded playlist over through a static holder; the modes
				// stored in preferences override whatever was saved with it.
				Playlist loadedPlaylist = Audio626507_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshList();
					updateModeIndicators();
					// A loaded playlist is saved again here; the expanded branch below does not
					// save, because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (wasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateNowPlayingUi();
					if (audioService != null && isCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the playlist is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasCurrentPlaylist = false;
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					wasCurrentPlaylist = oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist);
				}
				// Get user preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio626507_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshList();
					updateModeIndicators();
					if (wasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs whether or not a playlist came back, so the spinner always stops after an
				// expansion reply.
				collapseRefreshAction();
			} else if ("com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra(
						"com.obbevik.marshmello.PlaylistManager.extra.STATUS");
				if (s != null) {
					// The status extra must name a PlaylistStatus constant, otherwise valueOf
					// throws.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_EXPANDING: {
							collapseRefreshAction();
						}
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
		}
	}

	/**
	 * Gives newPlaylist to the service and, when the service holds another instance of the same
	 * playlist, carries its current track across. A service playlist for a different list returns
	 * early and leaves the service untouched. Both callers assign the playlist field before
	 * calling, so playlist and newPlaylist are the same object here.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track the service is on current in the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the item being
					// played; otherwise the item is searched in the new list, first as an item and
					// then by URL. For example, a track at index 3 in the old list and index 5 in
					// the new one ends with index 5 current.
					if ((currentIndex == -1) ||
							!AudioItem.sameTrack(servicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentIndex = newPlaylist.indexOf(current);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(current.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state so the rows show playing or paused
				// correctly.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The playlist is placed in the manager's static holder before the SAVE request starts,
	 * because the manager saves what that holder contains.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obbevik.marshmello.Audio626507.PlaylistManager.action.SAVE",
				null, this, Audio626507_PlaylistManager.class);
		intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio626507_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Ignores every broadcast while the service is on another playlist. State changes update
	 * controls, title and blinking, then redraw rows and re-sync cache marks; position changes
	 * move the seek bar; text changes update the title; errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylist()) {
				return;
			}
			if ("com.obbevik.marshmello.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.obbevik.marshmello.extra.STATE");
				intent.getIntExtra("com.obbevik.marshmello.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, otherwise valueOf throws.
				switch (AudioService.PlaybackState.valueOf(s)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
					case Playing: {
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
					}
					break;
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
					}
					break;
					case Stopped: {
						// onStop clears the seek bar reference, so it is looked up again before
						// being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// A stop clears a real title but leaves the no_track placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.obbevik.marshmello.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.obbevik.marshmello.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.obbevik.marshmello.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.obbevik.marshmello.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; non-empty text is blanked while the service is
				// stopped and a real title is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if ((audioService.getPlaybackState() ==
								AudioService.PlaybackState.Stopped) &&
								((statusText != null) && !statusText.equals(
										getString(R.string.no_track)))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.obbevik.marshmello.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.obbevik.marshmello.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.obbevik.marshmello.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private SeekBar seekBar;
	/**
	 * Polls the service once a second while playing: each run moves the seek bar and time label,
	 * then reposts itself only if playback continues. A position of -1 means unknown and shows
	 * 0:00.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks the label up once and caches it for later calls and for the blinker.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Maps a RingtoneManager type to the label used in error toasts; any other type throws, and
	 * the callers here pass only the three supported types.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringId = R.string.ringtone;
			}
			break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringId = R.string.notification_sound;
			}
			break;
			case RingtoneManager.TYPE_ALARM: {
				stringId = R.string.alarm_sound;
			}
			break;
			default: {
				throw new IllegalArgumentException("Invalid type: " +
						String.valueOf(ringtoneType));
			}
		}
		return getString(stringId);
	}

	/**
	 * Play hands this playlist to the service and starts at its current index, or 0 without a
	 * playlist. Prev and next go through the service when it plays this playlist; otherwise they
	 * only move the local current row. The mode indicators toggle shuffle and cycle repeat.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.obbevik.marshmello.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obbevik.marshmello.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.track(ANALYTICS_TYPE, "Play", "Audio626507");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
					}
					break;
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
					}
					break;
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	private final static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio626507_activity_title);
	}

	/**
	 * Returns "audio_event": "Audio" lowercased plus the suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * File the playlist manager loads and saves, also used for the load intent attached to
	 * download-then-play requests.
	 */
	private static final String PLAYLIST_FILENAME = "Audio626507_playlist.json";
	private static final String ANALYTICS_TYPE = "Audio";

	/**
	 * A color of -1 means no toolbar color is available, so the control bar background is tinted
	 * only for a real color; the text color is always passed on, where -1 means derive it from the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * controlColor tints active controls and labels; indicatorColor is the toolbar theme's
	 * secondary text color, falling back to controlColor. With textColor -1 and no toolbar theme,
	 * controlColor keeps its previous value.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeColors(this, toolbarTheme));
				controlColor = textColor;
			}
		} else {
			controlColor = textColor;
		}
		indicatorColor = controlColor;
		int toolbarTheme = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemeColors(this, toolbarTheme),
					controlColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio626507_activity_title);
		// The control bar is inflated before the buttons are looked up, since they live in that
		// layout. Setting NO_ID keeps the inflated root's own id from its layout file.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// Couldn't inflate, hide it
				stub.setVisibility(View.GONE);
			}
		}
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
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton)
				findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton)
				findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean haveTrackInfo = false;
		// Restores dialog and title state; an unfinished info fetch also counts as track info
		// being present.
		if (savedInstanceState != null) {
			haveTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = haveTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				haveTrackInfo = true;
			}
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is not already busy, an expandable playlist is loaded with an age limit
		// of 0 when track info state was restored, and otherwise 24 * 60 * 60 * 1000 = 86,400,000
		// ms; a fixed playlist is built here from the resource arrays and shown at once.
		if (!Audio626507_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio626507_track_types, R.array.Audio626507_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxTimeMillis = 0;
				if (!showingTrackInfo && !haveTrackInfo) {
					maxTimeMillis = 24 * 60 * 60 * 1000;
				}
				loadPlaylistIfStale(maxTimeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistName = "Audio626507/playlist_1";
				expander = expander.loadResources(this, R.array.Audio626507_track_files,
						R.array.Audio626507_track_titles, R.array.Audio626507_track_descriptions,
						R.array.Audio626507_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// The manager is busy, so only menu state is set up; its result arrives by broadcast
			// once onStart registers the receiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio626507_track_types, R.array.Audio626507_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio626507_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		final WindowManager windowManager =
				(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (optionsShareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeps the refresh item only when needed; an expansion started before the menu existed
		// sets startProgressWhenReady, so the spinner is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * True only when the service is bound and holds a playlist that isSamePlaylist matches with
	 * this one; controls, progress and broadcasts are gated on it.
	 */
	private boolean isCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle and repeat choices act here but return false, so the base class also sees them;
		// the repeat items do so only when no playlist is loaded.
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.track(ANALYTICS_TYPE, "Refresh", "Audio626507");
			}
			break;
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
			}
			break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case R.id.share: {
				// Share text uses the service's now-playing text and its shareable URL when the
				// service has a track, otherwise the local current item, and as a last resort the
				// app name.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			}
			break;
			default: {
				handled = false;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Formats title (artist, album, year), listing only the parts present, then appends a
	 * shareable URL, and wraps the result in the listening_to string. For example, title Song,
	 * artist A, year 1999 and no album give "Song (A, 1999)". Without a title only the URL is
	 * used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			text = item.title;
			boolean hasArtistInfo = item.artist != null && item.artist.length() > 0;
			boolean hasAlbumInfo = item.album != null && item.album.length() > 0;
			boolean hasYearInfo = item.year != null && item.year.length() > 0;
			if (hasArtistInfo || hasAlbumInfo || hasYearInfo) {
				text += " (";
				if (hasArtistInfo) {
					text += item.artist;
					if (hasAlbumInfo) {
						text += ", " + item.album;
						if (hasYearInfo) {
							text += ", " + item.year;
						}
					} else if (hasYearInfo) {
						text += ", " + item.year;
					}
				} else if (hasAlbumInfo) {
					text += item.album;
					if (hasYearInfo) {
						text += ", " + item.year;
					}
				} else if (hasYearInfo) {
					text += item.year;
				}
				text += ")";
			}
			if (item.hasShareableUrl()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.url;
			}
		} else {
			if (item != null && item.url != null && item.url.length() > 0) {
				text = item.url;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * For an expandable playlist, an EXPANDED status makes the manager expand again, while SAVED
	 * reloads with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio626507_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxTimeMillis = 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(maxTimeMillis);
			}
		}
	}

	/**
	 * An empty playlist carrying name, id and modes goes into the manager's holder before EXPAND
	 * starts with the resource ids. The manager is asked to save afterwards, and the refresh
	 * spinner starts.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent("com.obbevik.marshmello.Audio626507.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Audio626507_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistName = "Audio626507/playlist_1";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio626507_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio626507_track_files);
		intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio626507_track_titles);
		intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio626507_track_descriptions);
		intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio626507_track_types);
		intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		expandRefreshAction();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// saved bundle holds no offset and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Creates the adapter on the first call, with this activity as all three listeners, and
	 * afterwards only swaps its playlist. Auto-play runs only when the service is stopped, or
	 * paused on a different playlist, so this playlist's paused track is not restarted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter =
					new AudioListAdapter(this, this, this,
							playlist, R.layout.audio_list_row_audio626507);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter =
					(AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean wasCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean autoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !wasCurrentPlaylist);
				if (autoPlay) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean wasCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean autoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !wasCurrentPlaylist);
				if (autoPlay) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Marks the target as current, hands the playlist to the service and starts playback at that
	 * index. The cached title view is dropped so it is looked up again; if the service is not
	 * bound yet, the same play intent is used to bind it.
	 */
	private void playTrack(int target) {
		if (playlist != null) {
			playlist.setCurrentIndex(target);
		}
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(target);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.obbevik.marshmello.extra.TRACK_INDEX", target);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean retainingConfig;

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Scrolls to the row saved in the activity's private preferences, row 0 when nothing was
	 * saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
	 * player state and current index; commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Stops the refresh spinner and clears the deferred-start flag so a later menu rebuild does
	 * not restart it.
	 */
	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Starts the spinner now if the menu item exists; otherwise the flag makes onCreateOptionsMenu
	 * start it.
	 */
	private void expandRefreshAction() {
		boolean startProgress = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			// The menu isn't ready yet; start once it is created
			startProgress = true;
		}
		startProgressWhenReady = startProgress;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds each service that is bound or has a bind pending, unregisters the receivers, and
	 * drops cached views that onStart and updateNowPlayingUi look up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio626507_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
		if (audioServiceReceiver != null) {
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
		trackTitleView = null;
		seekBar = null;
		collapseRefreshAction();
	}

	/**
	 * Binds the audio service with a START intent unless already bound or pending, binds the cache
	 * service, and registers the three receivers only if they are not registered yet. The UI is
	 * then updated from whatever service state is present.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.obbevik.marshmello.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.obbevik.marshmello.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheBindRequested = true;
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.obbevik.marshmello.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.obbevik.marshmello.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.obbevik.marshmello.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.obbevik.marshmello.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.obbevik.marshmello.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.obbevik.marshmello.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.obbevik.marshmello.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateNowPlayingUi();
	}

	/**
	 * The seek bar is looked up on every call because onStop clears it. When the service plays
	 * this playlist, duration, position, total time and title are filled, and polling starts while
	 * playing; otherwise the bar is disabled and everything resets to the placeholder.
	 */
	private void updateNowPlayingUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only if no real title is showing, so an error or
					// status message set earlier is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only user drags seek, and only on this playlist; the time label follows
						// the drag either way.
						if (fromUser && (audioService != null)) {
							if (isCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private boolean startProgressWhenReady;

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Preference first, defaulting to OFF when nothing was saved; the playlist, the service and
	 * OFF are consulted in turn only if no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode =
				readSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode =
				readSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The stored text must name a RepeatMode constant, otherwise valueOf throws.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		final SharedPreferences prefs = getAppPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		final SharedPreferences prefs = getAppPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Named preferences file for the modes, separate from the per-activity file that holds the
	 * list position.
	 */
	private SharedPreferences getAppPrefs() {
		return this.getSharedPreferences("com.obbevik.marshmello.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Shuffling this playlist applies at once; the service's playlist is shuffled only when
	 * hasSameTracks finds it differs from this one. The mode is then stored and a toast shown when
	 * successText is non-empty; menu choices pass null and show none.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = true;
				if (playlist != null) {
					shouldShuffle = !servicePlaylist.hasSameTracks(playlist);
				}
				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}
		if ((successText != null) && (successText.length() > 0)) {
			showToast(successText);
		}
	}

	/**
	 * Sets the mode on the service and the playlist, updates the indicator and persists it under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String successText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if ((successText != null) && (successText.length() > 0)) {
			showToast(successText);
		}
	}

	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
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
	 * SHUFFLE keeps the current drawable and tints it with the active color; every other mode
	 * resets the icon and uses the indicator color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case SHUFFLE: {
					imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. In ALL_TRACKS the second setColorFilter call
	 * replaces the first, so the icon ends up in controlColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	private View trackInfoView;

	/**
	 * Stops the blinker and makes sure the label is left visible rather than stuck in its hidden
	 * phase.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.track(ANALYTICS_TYPE, "Play", "Audio626507");
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills each section of the info dialog from the trackInfo fields; a section's heading,
		// divider and text are hidden together when its string is empty.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title =
							(trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
									trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) &&
						(trackInfoShoutcast.length() > 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position once the dialog has been laid out
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem infoItem = pendingInfoItem;
			if (infoItem != null) {
				if (infoItem.trackType.isLiveStream()) {
					if (hasNewLastBadHtml(infoItem.url)) {
						pendingInfoItem = infoItem;
						HtmlTrackInfoTask task = new HtmlTrackInfoTask(new Audio626507_StatusPageListener(this, infoItem));
						trackInfoTask = task;
						task.execute(infoItem.url);
						return;
					}
					handler.post(new Audio626507_ShowBasicTrackInfo(this, infoItem));
					return;
				}
				pendingInfoItem = infoItem;
				if (infoItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(new Audio626507_TrackTagsCallback(this, infoItem));
					trackInfoTask = task;
					try {
						String infoUrl = infoItem.url;
						String folder = playlist != null ? playlist.folder : null;
						// For example, folder audio and url a.mp3 open the asset audio/a.mp3.
						if ((folder != null) && !"".equals(folder)) {
							infoUrl = folder + "/" + infoUrl;
						}
						AssetFileDescriptor afd = this.getAssets().openFd(infoUrl);
						task.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingInfoItem = null;
						if (handler != null) {
							handler.post(new Audio626507_TrackInfoFailure(this));
						}
					}
					return;
				}
				ItemInfoTask task = new ItemInfoTask(new Audio626507_TrackTagsCallback(this, infoItem));
				trackInfoTask = task;
				task.execute(infoItem.url);
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio626507.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Metadata counts only when it is not the shared empty instance. The stream title is appended
	 * to the item title after a blank line, and the status text lists online state, listeners,
	 * peak, maximum and bitrate. Artist, album and year are always cleared; the description comes
	 * from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String info;
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String br = System.getProperty("line.separator");
			trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
					(item.title + br + br + metadata.getStreamTitle()) :
					item.title;
			info = getString(metadata.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ br +
					getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) + br +
					getString(R.string.metadata_peak_listeners,
							metadata.peakListeners) + br +
					getString(R.string.metadata_max_listeners,
							metadata.maxListeners) + br +
					getString(R.string.metadata_bitrate,
							metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			info = "";
		}
		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the info callbacks. Fetch state is cleared first, and the dialog swap runs through
	 * the main-thread handler with the scroll offset reset to 0.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingInfoItem = null;
		Handler mainHandler = handler;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio626507.this.showDialog(DIALOG_TRACK_INFO);
					hasNewLastBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml; a null URL gives false.
	 */
	private boolean hasNewLastBadHtml(String url) {
		boolean hasNew = false;
		if (url != null) {
			hasNew = !url.equals(lastBadHtml);
		}
		return hasNew;
	}

	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo.
	 */
	int appNameResId = -1;
	final static int DIALOG_GETTING_TRACK_INFO = 3;
	final static int DIALOG_TRACK_INFO = 2;

	/**
	 * Managed dialogs are created once per id; removeDialog forces recreation. The info dialog
	 * clears showingTrackInfo on OK or cancel, and cancelling the progress dialog cancels a
	 * running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int id) {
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
			}
			break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				String message = this.getString(R.string.getting_track_info);
				pd.setMessage(message);
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled and the service reference dropped before the base class
		// tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * statusText is recorded even when the view is missing, so saved state and later comparisons
	 * see it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Switches for the context menu entries; each one is checked again when its entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean optionsShareEnabled = true;

	/**
	 * The group id encodes the action and the item id carries the row position: 6 info, 1 ringtone
	 * (only with telephony), 2 notification, 3 alarm, 4 share.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && this.hasPhoneService()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the row from the item id, where -1 goes to the base class. Groups 1 to 3 go through
	 * the write-settings step only when needed, and 11 to 19 manage downloads and playback of that
	 * row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					pendingInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		boolean logPlay = false;
		switch (groupId) {
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsThenSet(1, position);
					}
				}
			}
			break;
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsThenSet(2, position);
					}
				}
			}
			break;
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsThenSet(3, position);
					}
				}
			}
			break;
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			break;
			// Builds a play intent carrying row, playlist id and a pending load intent, then asks
			// the cache to download with auto-play; each PendingIntent gets its own request code
			// from RequestCodes.
			case 11: {
				// Download the track, then play it once it is cached
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.obbevik.marshmello.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.obbevik.marshmello.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.obbevik.marshmello.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.obbevik.marshmello.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.obbevik.marshmello.extra.PLAYLIST_MANAGER_PREFIX",
								Audio626507_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.obbevik.marshmello.extra.TITLE", title);
						}
						Intent loadIntent = Audio626507_PlaylistManager.createLoadIntent(this,
								PLAYLIST_FILENAME);
						playIntent.putExtra("com.obbevik.marshmello.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts it with the same extras.
							if (cacheService != null) {
								cacheService.download(item.url, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.obbevik.marshmello.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obbevik.marshmello.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.obbevik.marshmello.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.obbevik.marshmello.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							logPlay = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
						if (cacheService == null) {
							Intent intent =
									new Intent("com.obbevik.marshmello.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra("com.obbevik.marshmello.extra.FROM_URI", item.url);
							intent.putExtra("com.obbevik.marshmello.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.downloadUrl(item.url);
						}
					}
				}
			}
			break;
			case 13: {
				if ((playlist != null) && (cacheService != null)) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.url);
					}
				}
			}
			break;
			case 14:
			case 15: {
				playTrack(position);
				logPlay = true;
			}
			break;
			// Pause and stop apply only when the row is the current track of the service's
			// playlist.
			case 16: {
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case 17: {
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case 18: {
				// Rewind the track to the start
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUrl(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService == null) {
							Intent intent =
									new Intent("com.obbevik.marshmello.AudioCache.action.DELETE", null,
											getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra("com.obbevik.marshmello.extra.FROM_URI", item.url);
							startService(intent);
						} else {
							cacheService.deleteCached(item.url);
						}
					}
				}
			}
			break;
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		if (logPlay) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.track(ANALYTICS_TYPE, "Play", "Audio626507");
		}
		return true;
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >=
				Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Any phone type other than NONE counts as telephony; without a TelephonyManager, true is
	 * assumed.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = false;
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			hasPhone = true;
		}
		return hasPhone;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle and Repeat
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final int shuffleMenuItemId = (shuffleMode ==
						Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem chosenMenuItem = shuffleSubmenu.findItem(shuffleMenuItemId);
				if (chosenMenuItem != null) {
					chosenMenuItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						repeatMenuItemId = R.id.repeat_mode_single;
					}
					break;
					case ALL_TRACKS: {
						repeatMenuItemId = R.id.repeat_mode_all;
					}
					break;
					default:
						break;
				}
				MenuItem chosenMenuItem = repeatSubmenu.findItem(repeatMenuItemId);
				if (chosenMenuItem != null) {
					chosenMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
