/*
 * Runs a music-player screen: a RecyclerView of tracks, a control bar with play, pause, previous,
 * next, shuffle, repeat and a seek bar, and per-row context menus for track info, sharing,
 * downloading and setting a track as a ringtone, notification or alarm sound. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * undoes all of that. Playlists are either built at once from resource arrays or loaded and
 * expanded by Audio626509_PlaylistManager, whose broadcasts swap the result into the activity and
 * the service. Most control updates first ask isPlayingCurrentPlaylist, so the bar reflects the
 * service only while it plays this activity's list. Once both services are bound, CacheSyncTask
 * reconciles each item's cache state with files on disk and the player.
 */
package com.obbevik.marshmello;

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
import android.text.format.DateUtils;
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

public class Audio626509 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnRowClickListener, AudioListAdapter.ContextMenuListener {
   private static boolean firstLaunch = true;
   private Audio626509.CacheSyncTask cacheSyncTask; // background task to sync cache item states with the player
   private boolean serviceBinding = false; // true if trying to bind service, false if not
   private LocalBroadcastManager localBroadcastManager;
   private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker(); // For isParentReachable()
   private boolean startProgressWhenReady; // 'true' to start showing the refresh progress when able
   private PendingRequest pendingRequest;
   private boolean retainingInstance; // 'true' if onRetainCustomNonConfigurationInstance() has been called
   private PlaylistManagerReceiver playlistManagerReceiver;
   private boolean needRefreshAction; // 'true' if the refresh menu action should be shown, 'false' if not
   private AudioServiceReceiver audioServiceReceiver; // Receives state change updates from the AudioService
   private SetRingtoneReceiver setRingtoneReceiver;
   private boolean cacheServiceBound; // true if we have bound to the AudioCacheService, false if not
   private boolean cacheServiceBinding; // true once a bind of the AudioCacheService is requested, until onStop
   private String statusText; // current track title displayed in the music controls, or message explaining why no track is playing
   private AudioCacheService audioCacheService;
   private int autoPlayTrack = -1; // Track index to play once the service is connected, or -1 if none
   boolean showingTrackInfo; // true if showing track info in a dialog, false if not
   private MenuItem refreshMenuItem;
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription; // For track info dialog
   /**
    * Compared by isNewBadHtml: a live stream whose URL equals this value skips the HTML status
    * query and gets the basic info dialog. It is saved and restored under the bundle key
    * LastBad7Html; volatile makes a write on one thread visible to reads on others.
    */
   volatile String lastBadHtml;
   private AudioService audioService;
   private boolean playlistExpandable; // 'true' if the playlist contains items that need to be expanded in the background service
   private boolean autoPlayOnLoad; // 'true' if some intent is asking us to start the playlist after it loads or expands, 'false' if not
   int trackInfoScrollY; // For the track info dialog
   AudioItem gettingTrackInfo; // AudioItem we're retrieving information about, or null if not
   private TextView titleView;
   TrackInfoLoader trackInfoTask; // AsyncTask that is loading track info, or null if not
   private TextView totalTimeView;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private View trackInfoView;
   private Playlist playlist;
   private ImageButton playButton;
   private ImageButton pauseButton;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Stays -1 until onCreate resolves the app name resource id; the share paths use it for the
    * fallback text when no track text can be built.
    */
   int appNameId = -1;
   private int pendingRequestCode = -1; // 1+ if waiting for permissions to set a ringtone, etc.
   private int pendingTrackIndex = -1; // Index of track to become a ringtone, etc., or -1 if not
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Created lazily by showToast and reused, so a new message replaces the text of the one toast
    * instead of queueing another.
    */
   private Toast toast = null;
   /**
    * Both start as 0xDFFFFFFF and are replaced by applyThemeColors. primaryColor tints the play,
    * pause, previous and next icons, the title and time texts and the active shuffle or repeat
    * indicator; secondaryColor tints the inactive indicators.
    */
   private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF; // Colors for various widgets
   /**
    * Set in onServiceConnected and cleared by onServiceDisconnected and onStop. startCacheSync
    * needs it together with cacheServiceBound, and playTrack binds again when it is false.
    */
   private boolean serviceBound = false;

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Registered in onStart for the AudioService's state, position, now-playing text, track and
    * error broadcasts. Nothing is applied unless the service's playlist is the same playlist as
    * this activity's, so another screen's playback never moves these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Ignore the broadcast unless this activity's playlist is the one being played
         String action = intent.getAction();
         if (!isPlayingCurrentPlaylist()) return;
         
         if ("com.obbevik.marshmello.broadcast.STATE_CHANGED".equals(action)) {
            String stateText = intent.getStringExtra("com.obbevik.marshmello.extra.STATE");
            intent.getIntExtra("com.obbevik.marshmello.extra.PLAYER_TYPE", 0);
            // The STATE extra carries a PlaybackState constant name; Enum.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is absent.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
            
            switch (playbackState) {
               // A new track is loading: its now-playing text goes into the title, the pause
               // button shows, any blinking stops and the position resets to 0:00.
               case Preparing:
                  if (audioService != null) setTitleText(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopBlinkTimer();
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  // onStop clears seekBar, so it is looked up again here. The title is blanked
                  // only when it holds something other than the no-track text, so that message
                  // stays but a track title or error text is cleared.
                  if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinkTimer();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTitleText("");
                  }
                  break;
               case Playing:
                  // refreshPlaybackUi rereads the duration and position and schedules
                  // progressUpdater, which then keeps the seek bar moving every second.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinkTimer();
                  break;
               case Paused:
                  // While paused the current time blinks; every other state calls stopBlinkTimer,
                  // which leaves the text visible again.
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null) blinkTimer.start();
                  break;
               default:
                  break;
            }
            // Rows are redrawn so the adapter can pick up the new state, then the cache states are
            // resynced; startCacheSync does nothing unless both services are bound.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            startCacheSync();

         } else if ("com.obbevik.marshmello.broadcast.POSITION_CHANGED".equals(action)) {
            // Position broadcasts move the seek bar in the same units that refreshPlaybackUi
            // passes to setMax from getDuration; with no seek bar the broadcast is dropped.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.obbevik.marshmello.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if ("com.obbevik.marshmello.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Set the title, unless there is no track... then say "no track" instead
            String message = intent.getStringExtra("com.obbevik.marshmello.extra.NOW_PLAYING_TEXT");
            if (message == null || message.length() == 0) {
               message = getString(R.string.no_track); // no track
            } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
               // Playback is stopped and a status message is showing, so don't replace it with the track text
               message = "";
            }
            setTitleText(message);
         } else if ("com.obbevik.marshmello.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.obbevik.marshmello.broadcast.ERROR".equals(action)) {
            // The error text becomes statusText, so a later Stopped broadcast blanks it because it
            // differs from the no-track string.
            String message = intent.getStringExtra("com.obbevik.marshmello.extra.ERROR_MESSAGE");
            if (message != null) setTitleText(message);
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.obbevik.marshmello.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.obbevik.marshmello.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles Audio626509_PlaylistManager results: a loaded or expanded playlist replaces
    * this.playlist and is handed to the service, a failed load falls back to expanding from
    * resources, and an expansion error stops the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         
         if ("com.obbevik.marshmello.Audio626509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before playlist is replaced: the service is refreshed only when it has no
            // playlist or holds one that isSamePlaylist matches with the old list, so a service
            // playing an unrelated playlist keeps it.
            boolean refreshService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // Repeat and shuffle come from the stored preferences first and override whatever
            // modes the loaded playlist carried.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager passes its result through a static current playlist; null leaves the
            // activity's playlist and views unchanged.
            Playlist savedPlaylist = Audio626509_PlaylistManager.getCurrentPlaylist();
            if (savedPlaylist != null) {
               playlist = savedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // syncPlaylistWithService carries the service's current track and playback state
               // onto the new list before the adapter is rebound to it and the indicators redrawn.
               syncPlaylistWithService(playlist);
               updatePlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // Make sure the playlist is saved
               savePlaylist();
               // Update audio service if the playlist didn't change
               if (refreshService) {
                  // Every hand-off of a playlist to the service in this class is followed by
                  // resetting startIndex to 0.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               refreshPlaybackUi();
               // refreshPlaybackUi never starts the blink, so a paused service that is playing
               // this playlist gets it started here.
               if (audioService != null && isPlayingCurrentPlaylist()) {
                  AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                  if (playbackState == AudioService.PlaybackState.Paused) {
                     if (blinkTimer != null) blinkTimer.start();
                  }
               }
            }

         } else if ("com.obbevik.marshmello.Audio626509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Loading found nothing usable, so the playlist is rebuilt from the resource arrays
            // through expansion, which reports back as PLAYLIST_EXPANDED or ERROR.
            expandPlaylist();
            
         } else if ("com.obbevik.marshmello.Audio626509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same hand-off as PLAYLIST_LOADED, without calling savePlaylist here because
            // expandPlaylist already sends SAVE_AFTER_EXPANDING as true; the refresh progress is
            // hidden whether or not a playlist arrived.
            boolean refreshService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist savedPlaylist = Audio626509_PlaylistManager.getCurrentPlaylist();
            if (savedPlaylist != null) {
               playlist = savedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               updatePlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // Update audio service if the playlist didn't change
               if (refreshService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            hideRefreshAction();

         } else if ("com.obbevik.marshmello.Audio626509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            
         } else if ("com.obbevik.marshmello.Audio626509.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING is acted on,
            // collapsing the refresh action, and any other status is ignored.
            String status = intent.getStringExtra("com.obbevik.marshmello.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_EXPANDING: hideRefreshAction(); break;
                  default: break;
               }
            }            
         }
      }
   }

   /**
    * Binding callbacks for AudioService. onServiceConnected is where the activity and service
    * agree on one playlist and where a pending auto-play from the launching intent finally runs.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // We've bound to the AudioService, cast the IBinder and get the service instance
         LocalBinder binder = (LocalBinder)service;
         audioService = (AudioService)binder.serviceRef.get();
         // From here on isPlayingCurrentPlaylist can be true, so refreshPlaybackUi shows real
         // duration, position and title instead of the no-track state.
         serviceBound = true;
         refreshPlaybackUi();
         if (audioService != null && isPlayingCurrentPlaylist()) {
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Paused) {
               if (blinkTimer != null) blinkTimer.start();
            }
         }
         // If the currently playing playlist is the same as this one,
         // just hook up the current playlist to this activity's playlist
         if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            
            // An idle service with no or an empty playlist adopts this one without auto-play. If
            // it already holds the same playlist, the activity adopts the service's instance
            // instead, so both share one Playlist object and its current index, and the adapter is
            // pointed at it.
            if (serviceList == null || serviceList.size() == 0) {
               // Give the service this playlist
               audioService.setPlaylist(playlist);
               
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(serviceList)) {
               // Sync up this activity's playlist with the service's previously loaded playlist
               playlist = serviceList;
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               
               // Update the view so the changes in playlist instance are noticed
               AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
               if (adapter != null) adapter.setPlaylist(playlist);
            }

            // autoPlayTrack, from the AutoPlayTrack intent extra, takes priority over
            // autoPlayOnLoad; both are cleared once used so each starts playback only once.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayOnLoad = false;
            } else if (autoPlayOnLoad) {
               playTrack(0);
               autoPlayOnLoad = false;
            }
         }
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
         // Whichever of the two service connections completes second is the one whose
         // startCacheSync call actually runs the task.
         startCacheSync();
      }
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
         // to null.
         serviceBound = false;
      }
   };
   /**
    * Binding callbacks for AudioCacheService; the cache sync can start only after this and the
    * AudioService connection have both completed.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // We've bound to the AudioCacheService, cast the IBinder and get the service instance
         LocalBinder binder = (LocalBinder)service;
         audioCacheService = (AudioCacheService)binder.serviceRef.get();
         cacheServiceBound = true;
         // Selects audio_cache.dat and then calls mergeAndDelete with Audio626509_cache.dat, in
         // that order, before the first cache sync starts.
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio626509_cache.dat");
         startCacheSync();
      }
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         pendingRequest = null;
      }
   };

   public Audio626509() {
   }

   /**
    * Runs the cache sync once both services are bound; passes queue one after another.
    */
   private void startCacheSync() {
      // Each call creates a fresh CacheSyncTask and stores only the newest in cacheSyncTask, which
      // is the one onStop cancels; activity is set before execute because doInBackground reads the
      // activity's fields through it.
      if (serviceBound && cacheServiceBound) {
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = this;
         cacheSyncTask.execute();
      }
   }

   /**
    * Builds share text from an item: the title followed by a parenthesised, comma-separated list
    * of whichever of artist, album and year are non-empty, then the URL when hasShareableUrl is
    * true. With title T, artist A, no album and year Y this gives "T (A, Y)". An item with no
    * title falls back to its URL; a null item or one with neither passes an empty message through
    * the listening_to string.
    */
   private String buildNowPlayingText(AudioItem item) {
      String message = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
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
            // Append the URL for items whose URL is shared
            if (item.hasShareableUrl()) {
               if (title.length() > 0) message = title + " ";
               message += item.url;
            } else {
               message = title;
            }
         } else {
            String url = item.url;
            if (url != null && url.length() > 0) {
               message = item.url;
            }
         }
      }
      message = getString(R.string.listening_to, message);
      return message;
   }

   /**
    * Ask for permission to save the file first, then it will
    * actually try setting it afterwards once permission is granted
    * @param what 1 for ringtone, 2 for notification sound, 3 for alarm sound
    */
   private void requestStoragePermissionThenSet(int what, int index) {
      // The code and index are stored first because the grant arrives later in
      // onRequestPermissionsResult, which reads pendingTrackIndex; the request code sent is what,
      // so its cases 1, 2 and 3 map back to ringtone, notification and alarm.
      pendingRequestCode = what;
      pendingTrackIndex = index;
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When the user has refused before, a confirm dialog explains the need first: OK sends
         // the request, while Cancel or dismissing clears the pending code and index.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain why we need the permission
            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio626509.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
         } else {
            // Request permissions immediately
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, what);
         }
      } else {
         // Just try saving now
         switch (what) {
            // Permission is already held, so the sound is set at once; any what outside 1 to 3
            // does nothing. The pending pair is cleared here because no permission callback will
            // follow.
            case 1: setItemAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setItemAsSound(index, RingtoneManager.TYPE_ALARM); break;
            default: break;
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }
   
   /**
    * Asks Audio626509_PlaylistManager to load the saved Audio626509_playlist.json, passing
    * maxAgeMillis through; onCreate sends one day normally and 0 when track info is being
    * restored, and onRestart sends one day. The outcome returns as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.obbevik.marshmello.Audio626509.PlaylistManager.action.LOAD", null, this, Audio626509_PlaylistManager.class);
      intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.FILENAME", "Audio626509_playlist.json");
      intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Applies a shuffle mode to this activity's playlist and to the service's playlist, redraws the
    * indicator, stores the mode under PLAYLIST_MODE and shows the optional toast. Turning shuffle
    * on reshuffles this list; the service list is shuffled separately only when hasSameTracks says
    * it differs from this one.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
      if (playlist != null) {
         playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist playingList = (audioService != null ? audioService.getPlaylist() : null);
      if (playingList != null) {
         playingList.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playingList.hasSameTracks(playlist))) {
            playingList.shuffle();
         }
      }
      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }

   /**
    * SEQUENTIAL tints the indicator with secondaryColor and SHUFFLE with primaryColor, so the
    * active mode stands out; any other value gets the sequential look and returns early.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      int filterColor;
      if (shuffleButton != null) {
         switch (mode) {
            case SEQUENTIAL: {
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               filterColor = secondaryColor;
            } break;
            case SHUFFLE: {
               filterColor = primaryColor;
            } break;
            default: {
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
    * repeat icon, both in primaryColor. The SRC_IN filter applied last decides the final tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
      int filterColor;
      if (repeatButton != null) {
         switch (mode) {
            case OFF: {
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               filterColor = secondaryColor;
            } break;
            case ONE_TRACK: {
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               filterColor = primaryColor;
            } break;
            case ALL_TRACKS: {
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
               filterColor = primaryColor;
            } break;
            default: {
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         repeatButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Unlike shuffle, repeat reaches the service through its setRepeatMode call rather than by
    * editing the service's playlist. The mode is stored under REPEAT_MODE, which getRepeatMode
    * reads back before any other source.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
      if (audioService != null) audioService.setRepeatMode(mode);
      if (playlist != null) playlist.repeatMode = mode;
      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }

   /**
    * OK and Cancel share one click listener, which tells them apart by the which argument
    * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or a touch outside reaches the cancel listener
    * instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      // A playing state counts only when the service plays this activity's playlist; otherwise the
      // play button shows and pause hides. Both buttons are looked up once and cached.
      isPlaying = isPlaying && isPlayingCurrentPlaylist();
      if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Collapses the refresh action view and clears startProgressWhenReady, so a later
    * onCreateOptionsMenu does not expand it again.
    */
   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * True for a non-null URL that differs from lastBadHtml; onPrepareDialog uses it to choose
    * between querying a live stream's status page and showing basic track info straight away.
    */
   private boolean isNewBadHtml(String url) {
      if (url == null || url.equals(lastBadHtml)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * OK opens the system write-settings screen for this package with request code 50;
    * onActivityResult then rechecks canWriteSettings and continues to the storage step with the
    * stored code and index. Cancel or dismissal clears them.
    */
   private void requestWriteSettingsPermission(int what, int index) {
      pendingRequestCode = what;
      pendingTrackIndex = index;
      
      // Explain why we need the permission
      String message = getString(R.string.write_settings_permission_request);
      showConfirmDialog(message, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI naming the app whose
                  // permission the screen should show.
                  intent.setData(Uri.parse("package:com.obbevik.marshmello"));
                  startActivityForResult(intent, 50);
               } break;
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Null or empty text shows nothing; otherwise the single cached toast gets the text and is
    * shown again.
    */
   private void showToast(String s) {
      if (s != null && s.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(s);
            toast.show();
         }
      }
   }

   /**
    * A value of -1 asks for the toolbar theme's text colour; if that theme cannot be resolved,
    * primaryColor keeps its previous value, 0xDFFFFFFF at first. Since -1 is also opaque white
    * (0xFFFFFFFF), passing that colour selects the theme path. secondaryColor starts equal to
    * primary and becomes the theme's secondary text colour when the theme resolves.
    */
   private void applyThemeColors(int primaryColor) {
      if (primaryColor == -1) {
         // Use theme colors
         int theThemeId = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
         if (theThemeId != 0) {
            primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeColors(this, theThemeId));
            this.primaryColor = primaryColor;
         }
      } else {
         this.primaryColor = primaryColor;
      }

      this.secondaryColor = this.primaryColor;
      int theThemeId = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
      if (theThemeId != 0) {
         this.secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemeColors(this, theThemeId), this.primaryColor);
      }
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null) imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null) imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      
      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) textView.setTextColor(this.primaryColor);

      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) textView.setTextColor(this.primaryColor);

      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null) imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null) imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null) imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null) imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) textView.setTextColor(this.primaryColor);
   }

   /**
    * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      switch (type) {
         case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
         case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
         default: throw new IllegalArgumentException("Invalid type: " + type);
      }
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    * item is not a live stream and, for ringtones, that the device has telephony, toasting the
    * first failure. An invalid index yields a null item and the could-not-get-item toast.
    * SetRingtoneService then gets the item, the playlist folder and the type.
    */
   private void setItemAsSound(int index, int type) {
      if (hasExternalStorage()) {
         // Get this item
         AudioItem item = null;

         if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
         }
         
         if (item != null) {
            // Make sure it isn't a live stream
            if (item.trackType.isLiveStream()) {
               Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
               return;
            }
            // Ringtones need a device with telephony
            if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }
            // Create and start a service to perform the task off the UI thread
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.obbevik.marshmello.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.obbevik.marshmello.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.obbevik.marshmello.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
         } else {
            // Error: could not get the selected item
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(String s) {
      // The view is looked up on first use and cached; nothing clears this cache.
      if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null) totalTimeView.setText(s);
   }

   /**
    * Marks index as current in this playlist, hands the whole playlist to the service without
    * auto-play, then starts the service's play action with TRACK_INDEX. Nothing happens unless the
    * adapter has an item at index and audioService is set.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) item = adapter.getItem(index);
      if (item != null) {
         if (audioService != null) {
            // Give the audio service our playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Play the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obbevik.marshmello.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Clear the cached title view so it is looked up again
            titleView = null;

            // The same play intent is reused for binding; serviceBinding stops onStart from
            // binding a second time while this bind is pending.
            if (!serviceBound) {
               // Start listening to state changes if we haven't yet
               serviceBinding = true;
               bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
               refreshPlaybackUi();
            }
         }
      }
   }

   private void setCurrentTimeText(String s) {
      if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null) {
         currentTimeView.setText(s);
      }
   }
   
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   private static boolean hasExternalStorage() {
      // True only when primary external storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY and
      // every other state give false.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   private boolean hasTelephony() {
      // A missing TelephonyManager counts as having telephony; only a device reporting
      // PHONE_TYPE_NONE returns false.
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
         return true;
      } else {
         return false;
      }
   }

   private boolean isPlayingCurrentPlaylist() {
      // Needs both a service and this playlist; whether they match is decided by
      // playlist.isSamePlaylist against the service's queued list, which may be null.
      Playlist currentlyQueued = (audioService != null ? audioService.getPlaylist() : null);
      boolean closeEnough = (audioService != null && (playlist != null && playlist.isSamePlaylist(currentlyQueued)));
      return closeEnough;
   }

   private boolean canWriteSettings() {
      // Before API 23 (M) WRITE_SETTINGS is granted at install time, so true is returned; from M
      // on Settings.System.canWrite decides.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   private void showRefreshAction() {
      // When the options menu has not been created yet, the request is remembered in
      // startProgressWhenReady and onCreateOptionsMenu expands the action later.
      boolean needsProgressStarted = true;
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         needsProgressStarted = false;
      }
      startProgressWhenReady = needsProgressStarted;
   }

   private void saveScrollPosition() {
      // Save current scroll position
      if (layoutManager != null) {
         // Stores the first fully visible row (0 when none is) together with the playlist's
         // playerState name and current index in this activity's private preferences;
         // restoreScrollPosition reads back only listIndex.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) index = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);

               // Save playing state and position in the list
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  int track = playlist.getCurrentIndex();
                  editor.putInt("currentTrack", track);
               }
               
               editor.commit();
            }
         }
      }
   }

   private void restoreScrollPosition() {
      // Restore current scroll position
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // Defaults to the top row when nothing was saved; nothing happens before onCreate has
         // created layoutManager.
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null) layoutManager.scrollToPosition(index);
      }
   }

   private Playlist.ShuffleMode readSavedShuffleMode() {
      Playlist.ShuffleMode result = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         // Unset preferences give SEQUENTIAL; valueOf throws if the stored text is not a
         // ShuffleMode name. null is returned only when getPrefs gives no preferences.
         String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         result = Playlist.ShuffleMode.valueOf(name);
      }
      return result;
   }

   private Playlist.RepeatMode readSavedRepeatMode() {
      Playlist.RepeatMode result = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         // Unset preferences give OFF; valueOf throws if the stored text is not a RepeatMode name.
         String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         result = Playlist.RepeatMode.valueOf(name);
      }
      return result;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      // Stored preferences take priority; the playlist, then the service, then SEQUENTIAL are used
      // only when readSavedShuffleMode returns null.
      Playlist.ShuffleMode result = readSavedShuffleMode();
      if (result == null) {
         if (playlist != null) {
            result = playlist.shuffleMode;
         } else if (audioService != null) {
            result = audioService.getShuffleMode();
         } else {
            result = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return result;
   }

   private Playlist.RepeatMode getRepeatMode() {
      // Same order as getShuffleMode: stored preference, then playlist, then service, then OFF.
      Playlist.RepeatMode result = readSavedRepeatMode();
      if (result == null) {
         if (playlist != null) {
            result = playlist.repeatMode;
         } else if (audioService != null) {
            result = audioService.getRepeatMode();
         } else {
            result = Playlist.RepeatMode.OFF;
         }
      }
      return result;
   }

   private SharedPreferences getPrefs() {
      // This named file holds PLAYLIST_MODE and REPEAT_MODE; the scroll and player state written
      // by saveScrollPosition go to getPreferences instead.
      return getSharedPreferences("com.obbevik.marshmello.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Builds a bare playlist with this screen's name, source, modes and id, stores it as the
    * manager's current playlist, and sends the four resource array ids so the manager can expand
    * them, asking it to save the result afterwards. The refresh progress is shown until the
    * receiver gets PLAYLIST_EXPANDED or an ERROR.
    */
   private void expandPlaylist() {
      // Start expanding the playlist ASAP!
      Intent intent = new Intent("com.obbevik.marshmello.Audio626509.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626509_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistName = "Audio626509/playlist_2";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.playlistId = this.getClass().getName();
      // The playlist travels through the manager's static setCurrentPlaylist, not the intent, and
      // is stored before startService is called.
      Audio626509_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626509_track_files);
      intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626509_track_titles);
      intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626509_track_descriptions);
      intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626509_track_types);
      intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.FILENAME", "Audio626509_playlist.json");
      intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }

   private void setTitleText(String titleText) {
      // Get the title view if we haven't already (it is cleared in onStop() and when playing a track)
      statusText = titleText;
      if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
      if (titleView != null) titleView.setText(titleText);
   }

   /**
    * Asks the manager to write Audio626509_playlist.json; the playlist itself is passed through
    * the static setCurrentPlaylist, not in the intent.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.obbevik.marshmello.Audio626509.PlaylistManager.action.SAVE", null, this, Audio626509_PlaylistManager.class);
      intent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.FILENAME", "Audio626509_playlist.json");
      Audio626509_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Brings the controls in line with the service. If the service is not playing this playlist,
    * everything resets to 0:00, disabled and no-track. Otherwise the seek bar's max becomes the
    * duration, the position and total text come from the service (-1 shows 0:00), the title is
    * replaced only when unset or showing no-track, and progressUpdater is scheduled while playing.
    */
   private void refreshPlaybackUi() {
      // Set up the seek bar
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinkTimer();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
               // Update the seek bar and text based on the current track
               int duration = audioService.getDuration();
               seekBar.setMax(duration);
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  // Set title text appropriately
                  setTitleText(audioService.getNowPlayingText());
               }
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int trackDuration = audioService.getDuration();
               String totalText = "0:00";
               if (trackDuration != -1) {
                  totalText = TimeFormatter.format(trackDuration);
               }
               setTotalTimeText(totalText);
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000); // Update every second
               }
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek, and only while this playlist is playing, so the
                  // programmatic setProgress calls from broadcasts and progressUpdater never
                  // trigger a seek; the time text follows the drag either way.
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }
               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            // Update the buttons too
            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * Creates the adapter on first use and later just swaps its playlist, restores the saved scroll
    * row, then handles any pending auto-play. Because && binds tighter than ||, a stopped service
    * always starts playing, while a paused one starts only when it holds a different playlist.
    * autoPlayTrack is cleared even when nothing was played.
    */
   private void updatePlaylistView() {
      if (recyclerView == null) return;
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626509));
      } else {
         AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
         if (adapter != null) adapter.setPlaylist(playlist);
      }
      restoreScrollPosition();
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSame) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else {
            if (!autoPlayOnLoad) return;
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSame) {
               playTrack(0);
            }
         }
         autoPlayOnLoad = false;
      }
   }

   /**
    * Hands newPlaylist to the service while keeping the track it is on. The identity check is
    * against the playlist field, which the callers set to newPlaylist first; when it passes, only
    * the playback state is copied. A service list that is not the same playlist makes the method
    * return with the service untouched. Otherwise the service's current index is used, or, when
    * that slot no longer holds the current item, the item is looked up in newPlaylist by item and
    * then by URL; an invalid index is ignored.
    */
   private void syncPlaylistWithService(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isIdenticalTo(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
               // Carry the service's current track over to the new playlist
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) index = newPlaylist.indexOf(currentItem.url);
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Row tap from the adapter; negative positions are ignored, and each play is recorded as an
    * analytics Play event.
    */
   @Override
   public final void onTrackSelected(int index) {
      if (index < 0) return;
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.track("Audio", "Play", "Audio626509");
   }

   /**
    * The menu group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
    * and the item id carries the row position; onContextItemSelected decodes both. An invalid
    * position adds nothing, a null item drops the info entry, and the ringtone entry needs
    * telephony.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if (playlist == null || !playlist.isValidIndex(position)) return;
      AudioItem item = playlist.getItem(position);
      if (item != null) {
         // Set the item title as the menu header
         menu.setHeaderTitle(item.title);
         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Set ringtone
      if (ringtoneMenuEnabled && hasTelephony()) {
         menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      // Set notification sound
      if (notificationMenuEnabled) {
         menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      // Set alarm sound
      if (alarmMenuEnabled) {
         menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      // Share
      if (shareMenuEnabled) {
         menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Leaves the time text visible after stopping, so a blink halted on its hidden phase does not
    * leave it hidden. Nothing happens if currentTimeView was never looked up.
    */
   private void stopBlinkTimer() {
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private boolean blinkVisible = false; // Toggled visibility of the blinking current-time text
   /**
    * Each run shows or hides the current time text and flips blinkVisible; the Paused state starts
    * it and stopBlinkTimer halts it.
    */
   private BlinkController blinkTimer = new BlinkController(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   
   /**
    * Feature switches, all true here; they gate the context menu entries, their actions and the
    * share item in the options menu.
    */
   private boolean shareMenuEnabled = true;
   private boolean shareOptionEnabled = true;
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private int toolbarColor;

   /**
    * Created on the thread that constructs the activity, the main thread, so posted runnables
    * touch views safely from showTrackInfo and onPrepareDialog.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Polls the service position once a second. A -1 position passes -1 to setProgress, which
    * ProgressBar clamps to 0, and the text shows 0:00. It stops rescheduling once the service is
    * not playing or seekBar is null.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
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
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000); // Update every second
            }
         }
      }
   };

   /**
    * Clears the loading state, then on the handler removes progress dialog 3, fills the trackInfo
    * fields and shows dialog 2, which onPrepareDialog builds from them. With real metadata the
    * stream title is added under the item title after a blank line, and a status block lists
    * online state, current and unique listeners, peak, maximum and bitrate. Artist, album and year
    * are always blank here, so those sections stay hidden.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata info) {
      trackInfoTask = null;
      gettingTrackInfo = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(3);
               String title, album, artist, year, shoutcast;
               // TrackMetadata.empty() is compared by reference. Only real metadata adds the
               // description and the listener and bitrate block.
               if (info != null && info != TrackMetadata.empty()) {
                  // We have shoutcast data
                  String moreDescription = info.getStreamTitle();
                  String nl = System.getProperty("line.separator");
                  title = item.title;
                  if (moreDescription.length() > 0) {
                     title += nl + nl + moreDescription;
                  }
                  shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                              getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                              getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                              getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  // No shoutcast info
                  title = item.title;
                  shoutcast = "";
               }
               artist = album = year = "";

               trackInfoTitle = title;
               trackInfoShoutcast = shoutcast;
               trackInfoArtist = artist;
               trackInfoAlbum = album;
               trackInfoYear = year;
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;

               showDialog(2);
               
               isNewBadHtml(item.url);
            }
         });
      }
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio626509_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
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
   protected boolean isParentReachable() {
      return activityChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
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
      if (view == null) return;
      int id = view.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obbevik.marshmello.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.obbevik.marshmello.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.track("Audio", "Play", "Audio626509");
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      } else if (id == R.id.prev) {
         if (isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         } else if (playlist != null) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
         // step.
         switch (getRepeatMode()) {
            case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
            case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
            case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
            default: break;
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      // itemId is the row position set in onCreateTrackContextMenu.
      if (itemId == -1) return super.onContextItemSelected(item);
      int groupId = item.getGroupId();
      // Track info stores the item, then shows progress dialog 3; onPrepareDialog for dialog 3
      // starts the fetch for gettingTrackInfo.
      if (groupId == 6) {
         // Track info
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
               gettingTrackInfo = audioItem;
               showDialog(3);
            }
         }
         return true;
      }
      // Each sound entry first needs WRITE_SETTINGS (API 23 and up), then storage permission;
      // every step resumes through pendingRequestCode and pendingTrackIndex.
      switch (groupId) {
         case 1:
            if (ringtoneMenuEnabled) {
               if (canWriteSettings()) requestStoragePermissionThenSet(1, itemId);
               else requestWriteSettingsPermission(1, itemId);
            }
            break;
         case 2:
            if (notificationMenuEnabled) {
               if (canWriteSettings()) requestStoragePermissionThenSet(2, itemId);
               else requestWriteSettingsPermission(2, itemId);
            }
            break;
         case 3:
            if (alarmMenuEnabled) {
               if (canWriteSettings()) requestStoragePermissionThenSet(3, itemId);
               else requestWriteSettingsPermission(3, itemId);
            }
            break;
         case 4: {
            if (shareMenuEnabled) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     String text = buildNowPlayingText(audioItem);
                     // The share text is built from the row's item; an empty result falls back to
                     // the listening_to string with the app name.
                     if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) startActivity(intent);
            }
         } break;
         // Downloads the track with a PendingIntent that plays it by index, carrying the playlist
         // id, the manager prefix, the title and a second PendingIntent that reloads
         // Audio626509_playlist.json. Each PendingIntent gets its own RequestCodes.next() code so
         // the two stay distinct. The bound cache service is used when present, otherwise
         // AudioCacheService is started with a DOWNLOAD intent.
         case 11: {
            // Download, then play
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                  int requestCode = RequestCodes.next();
                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.obbevik.marshmello.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.obbevik.marshmello.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.obbevik.marshmello.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.obbevik.marshmello.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.obbevik.marshmello.extra.PLAYLIST_MANAGER_PREFIX", Audio626509_PlaylistManager.getPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.obbevik.marshmello.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio626509_PlaylistManager.createLoadIntent(this, "Audio626509_playlist.json");
                  playIntent.putExtra("com.obbevik.marshmello.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (autoPlayIntent != null) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
                     } else {
                        Intent downloadIntent = new Intent("com.obbevik.marshmello.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.obbevik.marshmello.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.obbevik.marshmello.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.obbevik.marshmello.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                     Analytics.track("Audio", "Play", "Audio626509");
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
         } break;
         // Plain download without auto-play, through the bound cache service when available or a
         // DOWNLOAD intent otherwise; live streams and items that are not downloadable are
         // skipped.
         case 12: {
            // Download
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                  if (audioCacheService == null) {
                     Intent downloadIntent = new Intent("com.obbevik.marshmello.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.obbevik.marshmello.extra.FROM_URI", audioItem.url);
                     downloadIntent.putExtra("com.obbevik.marshmello.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  } else {
                     audioCacheService.downloadUrl(audioItem.url);
                  }
               }
            }
         } break;
         case 13: {
            // Cancelling needs a bound cache service; without one nothing happens.
            if (playlist != null && audioCacheService != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null) audioCacheService.cancelDownload(audioItem.url);
            }
         } break;
         case 14:
         case 15:
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.track("Audio", "Play", "Audio626509");
            break;
         case 16:
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
         case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         // Resets a track's progress: the current playing track is also sought to 0, and the cache
         // service's stored progress for the URL is zeroed; rows redraw only if one of these
         // happened.
         case 18: {
            if (audioService != null && playlist != null) {
               boolean changed = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                  }
                  changed = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               }
            }
         } break;
         case 19: {
            // Delete the cached file
            if (playlist != null) {
               // Deletes the cached file through the bound cache service, or through a DELETE
               // intent to AudioCacheService when not bound.
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null) {
                  if (audioCacheService == null) {
                     Intent deleteIntent = new Intent("com.obbevik.marshmello.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.obbevik.marshmello.extra.FROM_URI", audioItem.url);
                     startService(deleteIntent);
                  } else {
                     audioCacheService.deleteCached(audioItem.url);
                  }
               }
            }
         } break;
         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Sets up the controls and list, restores saved state, reads the auto-play request, then either
    * builds the playlist now or starts loading it, and finally applies theme colours.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio626509_activity_title);
      // The control bar is inflated into the stub before any of its buttons are looked up, so this
      // must come before the listener setup that follows.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated view keeps the id from its own layout.
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) stub.setVisibility(View.GONE);
      }
      if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null) playButton.setOnClickListener(this);
      if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null) pauseButton.setOnClickListener(this);
      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null) button.setOnClickListener(this);
      button = (ImageButton)findViewById(R.id.next);
      if (button != null) button.setOnClickListener(this);
      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) button.setOnClickListener(this);
      button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null) button.setOnClickListener(this);
      // Later code calls recyclerView.getAdapter() without null checks, so the audio_main layout
      // is required to contain R.id.recycler.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (appNameId == -1) appNameId = AppInfo.getAppNameResId(this);
      boolean restoringTrackInfo;
      // ShowingTrackInfo, or a saved GettingTrackInfo item, marks track info as being restored;
      // that makes the playlist load below use a max age of 0.
      if (bundle != null) {
         restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = bundle.getString("LastBad7Html");
         gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
         if (gettingTrackInfo != null) restoringTrackInfo = true;
         trackInfoTitle = bundle.getString("TrackInfoTitle");
         trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         trackInfoArtist = bundle.getString("TrackInfoArtist");
         trackInfoYear = bundle.getString("TrackInfoYear");
         trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         trackInfoDescription = bundle.getString("TrackInfoDescription");
         trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         statusText = bundle.getString("StatusText");
         if (statusText != null) setTitleText(statusText);
         startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }
      Intent intent = getIntent();
      if (intent != null) {
         // The AutoPlayTrack extra, default -1, is the row to play once playlist and service are
         // both ready; onServiceConnected or updatePlaylistView consumes it.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayOnLoad = false;
      // When the manager is not already loading, expandable playlists are loaded asynchronously
      // and need the refresh action, while others are built at once from the four resource arrays
      // and shown. When it is loading, the flags are recomputed only on a fresh start and the
      // progress shows if it is expanding.
      if (!Audio626509_PlaylistManager.isBusyLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio626509_track_types, R.array.Audio626509_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.playlistName = "Audio626509/playlist_2";
            Playlist.PlaylistExpander loaded = expander.loadResources(this, R.array.Audio626509_track_files, R.array.Audio626509_track_titles, R.array.Audio626509_track_descriptions, R.array.Audio626509_track_types);
            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
            loaded.shuffleMode = getShuffleMode();
            loaded.repeatMode = getRepeatMode();
            loaded.playlistId = getClass().getName();
            playlist = loaded.build();
            updatePlaylistView();
         }
      } else {
         if (bundle == null) {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio626509_track_types, R.array.Audio626509_track_files);
         }
         if (Audio626509_PlaylistManager.isExpanding(this)) showRefreshAction();
      }
      // Hardware volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) displayRotation = display.getRotation();
      // Theme colours apply until onToolbarSwatchReady supplies swatch colours.
      applyThemeColors(-1);
   }

   /**
    * Dialog 2 is the track-info view whose contents onPrepareDialog refills each time; closing it
    * clears showingTrackInfo so it is not restored. Dialog 3 is an indeterminate progress dialog;
    * cancelling it aborts trackInfoTask and removes the dialog only when a task exists.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackInfo = null;
                     removeDialog(3);
                  }
               }
            });
         } break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * The share item is forced into the action bar; the refresh item is kept only when
    * needRefreshAction is set and is stored in refreshMenuItem for showRefreshAction and
    * hideRefreshAction, starting any progress requested before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareOptionEnabled) {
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
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) showRefreshAction();
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * cancel(true) may interrupt the task's background thread; the task reference and
    * gettingTrackInfo are cleared and audioService is dropped.
    */
   @Override
   public void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      gettingTrackInfo = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Refresh saves the scroll row first so updatePlaylistView can return to it after re-expansion.
    * Share prefers the service's now-playing text plus a shareable URL, otherwise builds text from
    * this playlist's current item, and falls back to the app name. The shuffle items leave handled
    * false, so super.onOptionsItemSelected also runs for them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.track("Audio", "Refresh", "Audio626509");
            handled = true;
            break;
         case R.id.repeat_mode_all:
            handled = playlist != null;
            if (handled) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            break;
         case R.id.repeat_mode_off:
            handled = playlist != null;
            if (handled) setRepeatMode(Playlist.RepeatMode.OFF, null);
            break;
         case R.id.repeat_mode_single:
            handled = playlist != null;
            if (handled) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            break;
         case R.id.share: {
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                  message = getString(R.string.listening_to, trackTitle);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasShareableUrl()) {
                  if (message.length() > 0) message = message + " ";
                  message = message + currentItem.url;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               message = buildNowPlayingText(playlist.getCurrentItem());
            }
            String text = message.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : message;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
         } break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
         default:
            handled = false;
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * The scroll row and player state are written on every pause, so they survive the activity
    * being killed in the background.
    */
   @Override
   public void onPause() {
      super.onPause();
      saveScrollPosition();
      retainingInstance = false;
   }

   /**
    * For dialog 2, each section (artist, album, year, status and description) shows its heading,
    * divider and text only when its field is non-empty; the description also restores the saved
    * scroll offset after layout. For dialog 3, the fetch is chosen: live streams use
    * HtmlTrackInfoTask unless their URL equals lastBadHtml, assets use AssetInfoTask on an opened
    * descriptor, and everything else uses ItemInfoTask; with no item the progress dialog is
    * removed.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) artistHeading.setVisibility(View.GONE);
               if (artistLine != null) artistLine.setVisibility(View.GONE);
               if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) albumHeading.setVisibility(View.GONE);
               if (albumLine != null) albumLine.setVisibility(View.GONE);
               if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) yearHeading.setVisibility(View.GONE);
               if (yearLine != null) yearLine.setVisibility(View.GONE);
               if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
               if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // Restore the scroll position once the dialog has been laid out
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
               if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
         }
      } else if (id == 3) {
         final AudioItem item = gettingTrackInfo;
         if (item != null) {
            if (item.trackType.isLiveStream()) {
               // Streams are queried with HtmlTrackInfoTask unless their URL equals lastBadHtml. In
               // that case the dialog opens at once without metadata.
               if (isNewBadHtml(item.url)) {
                  gettingTrackInfo = item;
                  HtmlTrackInfoTask task = new HtmlTrackInfoTask(new Audio626509_StatusPageListener(this, item));
                  trackInfoTask = task;
                  task.execute(new String[]{item.url});
                  return;
               }
               handler.post(new Audio626509_ShowBasicTrackInfo(this, item));
               return;
            }
            gettingTrackInfo = item;
            if (item.isAsset()) {
               AssetInfoTask task = new AssetInfoTask(new Audio626509_TrackTagsCallback(this, item));
               trackInfoTask = task;
               try {
                  String url = item.url;
                  String folder = playlist != null ? playlist.folder : null;
                  // Assets sit under the playlist folder when one is set: folder "music" and url
                  // "a.mp3" open "music/a.mp3"; a null or empty folder uses the url as it is.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  // A failed openFd closes the loading dialog and shows a toast instead.
                  e.printStackTrace();
                  trackInfoTask = null;
                  gettingTrackInfo = null;
                  if (handler != null) {
                     handler.post(new Audio626509_TrackInfoFailure(this));
                  }
                  return;
               }
            }
            ItemInfoTask task = new ItemInfoTask(new Audio626509_TrackTagsCallback(this, item));
            trackInfoTask = task;
            task.execute(new String[]{item.url});
            return;
         }
         if (handler != null) {
            handler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(3);
               }
            });
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the shuffle and repeat submenu entries that match the current modes each time the
      // menu is about to show.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) checkedItem.setChecked(true);
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            int checkedId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
               case ONE_TRACK: checkedId = R.id.repeat_mode_single; break;
               case ALL_TRACKS: checkedId = R.id.repeat_mode_all; break;
               default: break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) checkedItem.setChecked(true);
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio626509_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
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
   public void onSaveInstanceState(Bundle bundle) {
      // The dialog scroll offset is read live from its ScrollView here; otherwise trackInfoScrollY
      // holds only the value set by showTrackInfo or a restore.
      super.onSaveInstanceState(bundle);
      if (gettingTrackInfo != null) {
         bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
      }
      bundle.putString("LastBad7Html", lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", trackInfoTitle);
      bundle.putString("TrackInfoAlbum", trackInfoAlbum);
      bundle.putString("TrackInfoArtist", trackInfoArtist);
      bundle.putString("TrackInfoYear", trackInfoYear);
      bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      bundle.putBoolean("NeedRefreshAction", needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
      bundle.putString("StatusText", statusText);
   }

   @Override
   public void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      // serviceBinding prevents a second bindService while the first is still pending. Both flags
      // are cleared together in onStop.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.obbevik.marshmello.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.obbevik.marshmello.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheServiceBound) {
         cacheServiceBinding = true;
         bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.obbevik.marshmello.broadcast.STATE_CHANGED");
         filter.addAction("com.obbevik.marshmello.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.obbevik.marshmello.broadcast.POSITION_CHANGED");
         filter.addAction("com.obbevik.marshmello.broadcast.TRACK_CHANGED");
         filter.addAction("com.obbevik.marshmello.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.obbevik.marshmello.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.obbevik.marshmello.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.obbevik.marshmello.Audio626509.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.obbevik.marshmello.Audio626509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.obbevik.marshmello.Audio626509.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.obbevik.marshmello.Audio626509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.obbevik.marshmello.Audio626509.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
      refreshPlaybackUi();
   }

   @Override
   public void onStop() {
      super.onStop();
      if (playlistExpandable && !Audio626509_PlaylistManager.isBusySaving(this)) {
         savePlaylist();
      }
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (serviceBound || serviceBinding) {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheServiceBound || cacheServiceBinding) {
         unbindService(cacheServiceConnection);
         cacheServiceBound = false;
         cacheServiceBinding = false;
      }
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      titleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   @Override
   protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
      if (titleColor != -1) {
         // Set the background color for the music controls
         this.toolbarColor = titleColor;
         LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
         if (layout != null) layout.setBackgroundColor(this.toolbarColor);
      }
      
      // Set icon and text colors to be readable
      this.applyThemeColors(bodyColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Raw AsyncTask whose result is a Boolean saying whether any cache state changed. activity must
    * be set before execute, and the loop reads the activity's playlist and services from the
    * background thread.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio626509 activity;

      // Brings the cache state of each playlist item in line with the files on disk and the player's state
      @Override
      protected final Object doInBackground(Object[] params) {
         boolean keepDownloaded, autoDownload;
         boolean playing;
         boolean hasCacheItem;
         boolean changed = false;
         
         // Per item, a pinned entry whose file is gone is unpinned; a DOWNLOADED entry is pinned
         // when its file exists, else reset to NONE; QUEUED entries start downloading when
         // auto-download is on; and PLAYING or STREAMING entries that are not the current track
         // become STOPPED. The current track then takes PLAYING, STREAMING or PAUSED from the
         // service.
         if (activity.playlist != null && activity.audioCacheService != null) {
            keepDownloaded = CacheSettings.keepCachedFiles();
            autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
               // Get the player's current state
               AudioItem currentItem;
               // The current item is fetched only when the service plays this playlist. Otherwise
               // AudioItem.empty() is compared against, and playing is false, so the current-track
               // branch below is skipped.
               playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               if (playing) {
                  currentItem = activity.audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.empty();
               }
      
               // For each item in the playlist
               int itemCount = activity.playlist.size();
               for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null) continue;
      
                  String url = item.url;
                  boolean isTheCurrentTrack = item.isSameAs(currentItem);
                  hasCacheItem = activity.audioCacheService.hasItem(url);

                  if (hasCacheItem) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                     if (cacheItem.pinned) {
                        // fileExists also requires keepDownloaded, so turning that setting off
                        // unpins every pinned item on the next sync.
                        boolean fileExists = keepDownloaded && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                        if (!fileExists) {
                           // File was deleted, stop pinning it
                           activity.audioCacheService.setItemDownloaded(url, false);
                           changed = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean fileExists = keepDownloaded && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                        if (fileExists) {
                           // Pin this item, since the file physically exists and "keep downloaded" is enabled
                           activity.audioCacheService.setItemDownloaded(url, true);
                        } else {
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                     CacheItem.CacheState state = cacheItem.state;
                     if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                           activity.audioCacheService.downloadUrl(item.url);
                        }
                     } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                        // If we're not playing or this is not the current track, stop it
                        if (!playing || !isTheCurrentTrack) {
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                  }
                  if (playing && isTheCurrentTrack) {
                     CacheItem.CacheState newStatus;
                     if (activity.audioService.isPlaying()) {
                        // Currently playing or streaming
                        if (activity.audioService.isStreaming()) {
                           newStatus = CacheItem.CacheState.STREAMING;
                        } else {
                           newStatus = CacheItem.CacheState.PLAYING;
                        }
                     } else {
                        // The current track that is neither playing nor paused, such as while
                        // preparing or stopped, keeps its cache state.
                        if (!activity.audioService.isPaused()) continue;
                        newStatus = CacheItem.CacheState.PAUSED;
                     }
                     activity.audioCacheService.setItemStatus(url, newStatus);
                     changed = true;
                  }
               }
            } else {
               // For each item in the playlist
               int itemCount = activity.playlist.size();
               for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null) continue;
      
                  String url = item.url;
                  hasCacheItem = activity.audioCacheService.hasItem(url);
      
                  if (hasCacheItem) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                     if (cacheItem.pinned) {
                        boolean fileExists = keepDownloaded && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                        if (!fileExists) {
                           // File was deleted, stop pinning it
                           activity.audioCacheService.setItemDownloaded(url, false);
                           changed = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean fileExists = keepDownloaded && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                        if (fileExists) {
                           // Pin this item, since the file physically exists and "keep downloaded" is enabled
                           activity.audioCacheService.setItemDownloaded(url, true);
                        } else {
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         return changed;
      }
      @Override
      protected final void onCancelled() {
      }
      @Override
      protected final void onPostExecute(Object result) {
         // The list redraws only when something changed and the task was not cancelled.
         Boolean changed = (Boolean)result;
         if (!isCancelled() && changed && activity.recyclerView != null) {
            // Update the contained activity's list view
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
      }
   }
}
