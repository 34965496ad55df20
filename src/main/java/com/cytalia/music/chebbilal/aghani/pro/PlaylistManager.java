/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * keeping the result in the static currentPlaylist and passing it to AudioService. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so other components
 * can poll progress without binding, and each outcome is announced by local broadcast. CANCEL
 * skips the queue: onStartCommand sets flags and stops the PlaylistStorage or PlaylistExpander in
 * flight, and the worker checks those flags after each step. onDestroy stops unfinished work the
 * same way, except during a save.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
   /**
    * Actions are matched with equals() in onHandleIntent and onStartCommand, so intents must use
    * these exact strings.
    */
   private static final String ACTION_PREFIX = "com.cytalia.music.chebbilal.aghani.pro.Audioplayer_1578449197_b5aa80acdd_274243a867.PlaylistManager.";
   /**
    * Only these four actions do anything. An intent with another action, or none, passes through
    * onHandleIntent with no effect and no broadcast.
    */
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   /**
    * Extras use a prefix different from ACTION_PREFIX, so callers must build them from these
    * constants, not from the action strings.
    */
   private static final String EXTRA_PREFIX = "com.cytalia.music.chebbilal.aghani.pro.PlaylistManager.";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   /**
    * Read with getLongExtra, so it must be put as a long. An int extra of the same name is
    * ignored, and the one-day default applies.
    */
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   /**
    * These are ids of string-array resources. The four arrays are matched index by index, so entry
    * 2 of each describes the third track.
    */
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   /**
    * Read only when FILENAME is not an empty string. The default is not to save.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   /**
    * Carries a PlaylistStatus name on PLAYLIST_NOT_LOADED and ERROR broadcasts. Receivers can turn
    * it back into a constant with valueOf.
    */
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

   private static final String BROADCAST_PREFIX = "com.cytalia.music.chebbilal.aghani.pro.Audioplayer_1578449197_b5aa80acdd_274243a867.PlaylistManager.broadcast.";
   /**
    * ERROR covers every failed or cancelled request, and its STATUS extra tells which step ended
    * it.
    */
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   /**
    * Sent instead of ERROR when a load ends as STALE, NOT_FOUND or ERROR_LOADING.
    */
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

   /**
    * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is the maximum age a LOAD intent gets when it
    * carries no age extra.
    */
   private static final long DAY_MILLISECS = 24 * 60 * 60 * 1000;

   public static String getActionPrefix() {return ACTION_PREFIX;}

   /**
    * This is the action prefix without its trailing dot, and it names the shared-preferences file
    * that holds the status.
    */
   static final String PREF_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
   /**
    * The single preferences key, written by setStatus and read by readStatus.
    */
   private static final String PREF_STATUS_KEY = "STATUS";

   /**
    * This field is static, so the playlist outlives any single service instance and is shared with
    * every caller of the static accessors.
    */
   private static Playlist currentPlaylist;

   /**
    * These fields are volatile because onStartCommand and onDestroy run on the main thread while
    * onHandleIntent runs on the IntentService worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistStorage playlistStorage;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Checked by LOAD after reading and by EXPAND before building. SAVE ignores it.
    */
   private volatile boolean cancelled;

   /**
    * Assigned in onCreate, which runs before any intent is handled, so the worker never sees it
    * null.
    */
   private LocalBroadcastManager broadcastManager;

   public PlaylistManager() {
      super("PlaylistManager");
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * LOAD the given file, regardless of its age.
    */
   static Intent createLoadIntent(Context context, String filename) {
      // Naming the component class makes this an explicit intent, so it reaches this service
      // whatever else handles the action.
      Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
      // accepted.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      // The next EXPAND or SAVE works on the playlist set here.
      currentPlaylist = playlist;
   }

   /**
    * The status is read from preferences rather than from an instance, so this works even when no
    * service is running. EXPANDING counts as loading.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      // EXPANDING counts as saving whether or not the request asked to save afterwards.
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      // UNKNOWN is returned when no status has been stored yet, such as before the first request.
      PlaylistStatus ret = PlaylistStatus.UNKNOWN;
      // Any component can call this with its own context, because the file name and key are fixed
      // constants.
      SharedPreferences prefs = wrapper.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
      if(prefs != null) {
         if(prefs.contains(PREF_STATUS_KEY)) {
            // The stored string must be a PlaylistStatus constant name, because valueOf throws
            // IllegalArgumentException otherwise.
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
         }
      }

      return ret;
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // Local broadcasts reach only receivers registered in this app's process.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      //Unless a save is in progress, mark a pending or running PlaylistStorage as FINISHED.
      if(status != PlaylistStatus.SAVING) {
         if(playlistStorage != null) {
            if(playlistStorage.state == Playlist.PlaylistStorage.StorageState.PENDING || playlistStorage.state == Playlist.PlaylistStorage.StorageState.RUNNING) {
               // A load in progress sees FINISHED at its next track check and reports itself
               // cancelled. A storage already FINISHED or FAILED is left alone.
               playlistStorage.state = Playlist.PlaylistStorage.StorageState.FINISHED;
            }
         }
      }

      // Only a pending or running expander is cancelled. A finished one is left as it is.
      if(playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
         // The expander loop sees the flag before its next track.
         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         // A null action matches none of the constants below, so nothing happens.
         final String action = intent.getAction();

         /* ******************
          * LOAD, SAVE, or Expand the Playlist
          * ********************
          */
         if(ACTION_LOAD.equals(action)) {//LOAD
            // The status is set first so that isLoading reports true while the file is being read.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, a file older than one day is treated as stale.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);

            // A null filename is reported without a FILENAME extra, since broadcastError leaves
            // null values out.
            if(filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked only after the load returns. By then loadPlaylist may
            // already have passed the playlist to AudioService.onPlaylistLoaded.
            if(cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
               // Also reached when an earlier request in this instance was cancelled, because both
               // the flag and the last expander keep their cancelled state.
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that is the name
            // this broadcast carries.
            if(playlist == null) {
               final Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
               notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

               broadcastManager.sendBroadcast(notLoadedIntent);
               return;
            }

            if(playlist != null) {
               final Intent loadedIntent = new Intent();
               loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
               loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

               // The current playlist is replaced before the broadcast, so receivers that call
               // getCurrentPlaylist see the new one.
               currentPlaylist = playlist;
               loadedIntent.putExtra(EXTRA_FILENAME, filename);
               // Receivers get only the id and read the playlist itself through
               // getCurrentPlaylist.
               loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

               broadcastManager.sendBroadcast(loadedIntent);
            }
         } else if(ACTION_EXPAND.equals(action)) {//ACTION_EXPAND
            // Until this status changes, isLoading and isSaving both report true.
            setStatus(PlaylistStatus.EXPANDING);

            // The static field is read once so that a concurrent setCurrentPlaylist cannot change
            // the source partway through.
            final Playlist sourcePlaylist = currentPlaylist;
            if(sourcePlaylist != null) {
               // The id is kept for the error broadcasts below, which do not carry the filename.
               final String currentPlaylistId = sourcePlaylist.id;
               Playlist expandedPlaylist = null;

               //Resource IDs for the following Lists of resource attributes:
               //  -files
               //  -titles
               //  -descriptions
               //  -track_types
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               // A missing id becomes 0, which Resources.getStringArray rejects with
               // NotFoundException. All four extras must therefore be supplied.
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               // FILENAME is used here only for an optional save after expanding.
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               boolean saveAfterExpanding = false;
               // An empty filename turns off saving. A null filename passes this check, and
               // savePlaylist then rejects it with ERROR_SAVING.
               if(!"".equals(filename)) {
                  saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }

               // A CANCEL received earlier in this instance stops the expansion before any
               // resource is read.
               if(cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourcePlaylist.id);
                  return;
               } else {
                  Resources res;
                  if(sourcePlaylist != null && (res = getResources()) != null) {
                     // Stored in the field so that a CANCEL on the main thread, or onDestroy, can
                     // reach it while expand runs.
                     playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                     if(playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descrs = res.getStringArray(descrsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Playback state is carried over so the expanded playlist keeps the
                        // current track, mode, order and position.
                        playlistExpander.currentIndex = sourcePlaylist.currentIndex;
                        playlistExpander.playMode = sourcePlaylist.playMode;
                        playlistExpander.sortOrder = sourcePlaylist.sortOrder;
                        playlistExpander.position = sourcePlaylist.position;

                        // expand blocks this thread until every track is added or a cancel is
                        // seen. build runs either way, and the check below throws away a cancelled
                        // result.
                        expandedPlaylist = playlistExpander.expand(files, titles, descrs, trackTypes).build();
                     }
                  }
               }

               // A cancelled expansion is discarded, and currentPlaylist keeps the source
               // playlist.
               if(playlistExpander != null && playlistExpander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylistId);
                  return;
               }

               // Stays null only when no expander was built, which is reported as an expansion
               // error.
               if(expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist, before currentPlaylist is replaced.
                  AudioService.onPlaylistExpanded(expandedPlaylist);

                  if(expandedPlaylist != null) {
                     final Intent loadedIntent = new Intent();
                     loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // The source playlist leaves currentPlaylist here. AudioService already holds
                     // the expanded one.
                     currentPlaylist = expandedPlaylist;
                     loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                     broadcastManager.sendBroadcast(loadedIntent);
                  }

                  // The save runs on this worker thread and overwrites EXPANDED with SAVING, then
                  // with SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     // A failed save is reported as ERROR with ERROR_SAVING even though
                     // PLAYLIST_EXPANDED was already sent, so receivers may get both for one
                     // request.
                     savePlaylist(expandedPlaylist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, currentPlaylistId);
               }
            } else {
               // With no current playlist there is nothing to expand. The ERROR broadcast then
               // carries neither a filename nor an id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if(ACTION_SAVE.equals(action)) {//ACTION_SAVE
            // No current playlist, or a null or empty FILENAME, ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever playlist is current when the intent is handled.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         } else if(ACTION_CANCEL.equals(action)) {
            //Cancellation is handled in onStartCommand().
         }
      }
   }

   /**
    * LOAD a {@link Playlist} from disk using a {@link Playlist.PlaylistStorage} object. Does not 'expand' or recalculate
    * any attributes. Passes the loaded {@code Playlist} to {@link AudioService#onPlaylistLoaded(Playlist)}.
    *
    * @return The {@link Playlist} built from the data in the given {@link Playlist.PlaylistStorage}, or null if it wasn't loaded.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      // null is returned for stale, missing, unreadable and cancelled loads alike. The caller
      // tells them apart by status and isCancelled.
      Playlist playlist = null;

      // The new storage replaces the previous one before load starts, so any CANCEL from now on
      // reaches this load.
      playlistStorage = new Playlist.PlaylistStorage();

      if(playlistStorage != null) {
         try {
            // The start time is taken before the read, so the age is measured from when the
            // request began.
            long start = System.currentTimeMillis();
            playlistStorage.load(this, filename);
            // A cancelled load leaves the status at LOADING here. onHandleIntent then sets
            // CANCELLED_LOADING.
            if(!playlistStorage.isCancelled() && playlistStorage.state != Playlist.PlaylistStorage.StorageState.FAILED) {
               // For example, start 10,000,000 minus timestamp 9,000,000 gives an age of 1,000,000
               // ms. A negative age means the stored timestamp lies in the future.
               long storageAge = start - playlistStorage.timestamp;

               // A maximum age of 0 or less accepts any timestamp.
               if(maxAge > 0 && (storageAge < 0 || storageAge > maxAge)) {
                  // With the one-day default, a file saved 90,000,000 ms before the request is
                  // STALE, because 90,000,000 exceeds 86,400,000.
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }

               // load has finished and set the storage's playlist, whose fields and tracks this
               // constructor copies.
               playlist = new Playlist(playlistStorage, this);

               setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            } else if(playlistStorage.state == Playlist.PlaylistStorage.StorageState.FAILED) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch(FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught first to be reported
            // as NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Saves the given {@link Playlist} to the given file through a {@link Playlist.PlaylistStorage}.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      // An invalid request never creates a storage or touches the file.
      if(playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      // SAVING is set again because the expand path arrives here with EXPANDED. While SAVING,
      // onDestroy leaves the storage state untouched.
      setStatus(PlaylistStatus.SAVING);

      // Kept in the field so that onDestroy sees it. save never reads its state, so a CANCEL
      // arriving now does not stop the write.
      playlistStorage = new Playlist.PlaylistStorage(playlist);
      if(playlistStorage == null) {
         return;
      }

      try {
         playlistStorage.save(this, filename);

         // SAVED is stored before the broadcast, so a receiver that calls readStatus sees it.
         setStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(filename);
      } catch(IOException ex) {
         ex.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   private void broadcastPlaylistSaved(String filePath) {
      final Intent saveIntent = new Intent();
      saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The FILENAME extra carries the bare app file name that was passed to save.
      saveIntent.putExtra(EXTRA_FILENAME, filePath);
      broadcastManager.sendBroadcast(saveIntent);
   }

   /**
    * The status included is the field's value at call time, so callers set the status before
    * broadcasting.
    */
   private void broadcastError(String filename, String playlistId) {
      final Intent errorIntent = new Intent();
      errorIntent.setAction(BROADCAST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      // Missing values are left out rather than sent as null extras.
      if(filename != null) {
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if(playlistId != null) {
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(errorIntent);
   }

   private void setStatus(PlaylistStatus status) {
      // The field feeds this instance's broadcasts. The preference serves readers in other
      // components, which may outlive this instance.
      this.status = status;
      putStatus(PREF_STATUS_KEY, status);
   }

   private void putStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            // Stored by name, which readStatus turns back into a constant with valueOf.
            editor.putString(key, status.name());
            // commit() writes synchronously, so readStatus in another component sees the new
            // status as soon as setStatus returns.
            editor.commit();
         }
      }
   }

   /**
    * Cancel is handled here, on the main thread, because onHandleIntent processes queued intents
    * one at a time. A queued CANCEL would only arrive after the work it should stop.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         if(ACTION_CANCEL.equals(intent.getAction())) {
            // The flag stays set for the life of this service instance.
            cancelled = true;

            if(playlistStorage != null) {
               // A load in progress stops at its next track check. A save in progress does not
               // read this state and carries on.
               playlistStorage.state = Playlist.PlaylistStorage.StorageState.FINISHED;
            }

            if(playlistExpander != null) {
               playlistExpander.cancel();
            }

            // With no start id, stopSelf stops the service even if other requests are still
            // queued.
            stopSelf();
         }
      }
      // The cancel intent is still queued, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }

}
