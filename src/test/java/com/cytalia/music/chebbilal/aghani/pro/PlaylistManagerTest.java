/*
 * Robolectric tests of PlaylistManager's SAVE, LOAD, EXPAND and CANCEL actions. setUp subscribes
 * to the manager's result broadcasts and installs a one-track playlist. run then starts the
 * service, runs every started service and returns the action suffixes that were broadcast, while
 * status reads the STATUS extra of the latest broadcast. Tests check the files written, the
 * current playlist, the AudioService.playlist handed over and the stored status. cancelDuring
 * pauses the IntentService's worker looper so a CANCEL can be queued behind pending work.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import static com.cytalia.music.chebbilal.aghani.pro.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

   /**
    * PREFIX is taken from the class, so the action names follow it; EXTRA is assembled by hand
    * from APP and must match the manager's extra keys.
    */
   private static final String PREFIX = PlaylistManager.getActionPrefix();
   private static final String EXTRA = APP + "PlaylistManager.extra.";

   /**
    * The listener registered in setUp fills this list; run clears it first, so each assertion sees
    * only the broadcasts of that run.
    */
   private List<Intent> received;

   @Before
   public void setUp() throws Exception {
      reset();
      received = listen(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED");
      // A playlist with id "mix" whose only track has the description "First" lets the load test
      // check that SAVE then LOAD returns the same content.
      PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("mix", "Mix")
            .expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"}).build());
   }

   /**
    * Targets PlaylistManager explicitly; for example "SAVE" becomes PREFIX + "action.SAVE".
    */
   private static Intent intent(String action) {
      return new Intent(PREFIX + "action." + action, null, app(), PlaylistManager.class);
   }

   private List<String> run(Intent intent) throws Exception {
      received.clear();
      app().startService(intent);
      runStartedServices();
      return actions(received);
   }

   private String status() {
      // Takes the last element because status reflects the final outcome of a run, such as the
      // ERROR that follows a failed save.
      return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
   }

   /**
    * EXPAND is given four parallel array resource ids; the expand test compares the resulting
    * track count and titles against these same arrays.
    */
   private static Intent expandIntent() {
      return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
   }

   @Test
   public void saveWritesThePlaylistFile() throws Exception {
      assertEquals(List.of("PLAYLIST_SAVED"), run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list")));
      assertTrue(app().getFileStreamPath("list").exists());
      assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app()));
   }

   @Test
   public void loadMakesTheSavedPlaylistCurrentAndHandsItToTheAudioService() throws Exception {
      run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"));
      PlaylistManager.setCurrentPlaylist(null);

      assertEquals(List.of("PLAYLIST_LOADED"), run(PlaylistManager.createLoadIntent(app(), "list")));
      assertEquals("mix", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
      Playlist loaded = PlaylistManager.getCurrentPlaylist();
      assertEquals("First", loaded.tracks.get(0).description);
      assertSame(loaded, AudioService.playlist);
   }

   @Test
   public void loadAndSaveErrors() throws Exception {
      run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"));
      // The 5 ms sleep makes the saved file older than the 1 ms MAX_AGE_MILLISECS passed next,
      // which must be reported as STALE.
      Thread.sleep(5);
      assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(intent("LOAD").putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
      assertEquals("STALE", status());
      run(PlaylistManager.createLoadIntent(app(), "missing"));
      assertEquals("NOT_FOUND", status());
      // Two arbitrary bytes that are not a saved playlist, which must end in ERROR_LOADING rather
      // than NOT_FOUND.
      try (OutputStream out = app().openFileOutput("bad", Context.MODE_PRIVATE)) {
         out.write(new byte[] {1, 2});
      }
      run(PlaylistManager.createLoadIntent(app(), "bad"));
      assertEquals("ERROR_LOADING", status());

      // With no current playlist, SAVE must broadcast ERROR with status ERROR_SAVING instead of
      // PLAYLIST_SAVED.
      PlaylistManager.setCurrentPlaylist(null);
      assertEquals(List.of("ERROR"), run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list")));
      assertEquals("ERROR_SAVING", status());
   }

   @Test
   public void expandReplacesThePlaylistFromTheArraysAndSavesIt() throws Exception {
      // The order is part of the check: the expansion is broadcast before the save that
      // SAVE_AFTER_EXPANDING requests.
      assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
            run(expandIntent().putExtra(EXTRA + "FILENAME", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
      Playlist expanded = PlaylistManager.getCurrentPlaylist();
      assertEquals("mix", expanded.id);
      assertEquals(app().getResources().getStringArray(R.array.playlist_files).length, expanded.tracks.size());
      assertEquals(app().getResources().getStringArray(R.array.playlist_titles)[2], expanded.tracks.get(2).title);
      assertSame(expanded, AudioService.playlist);
      assertTrue(app().getFileStreamPath("expanded").exists());
   }

   @Test
   public void cancelStopsAQueuedLoadOrExpansion() throws Exception {
      // Each call must end in a cancellation status rather than the work's own result, for loading
      // and for expanding alike.
      assertEquals("CANCELLED_LOADING", cancelDuring(PlaylistManager.createLoadIntent(app(), "list")));
      assertEquals("CANCELLED_EXPANDING", cancelDuring(expandIntent()));
   }

   private String cancelDuring(Intent work) throws Exception {
      received.clear();
      ServiceController<PlaylistManager> controller =
            Robolectric.buildService(PlaylistManager.class).create();
      // IntentService keeps its worker looper in the private field mServiceLooper, so reflection
      // is the only way to reach it and pause it.
      Field field = IntentService.class.getDeclaredField("mServiceLooper");
      field.setAccessible(true);
      Looper worker = (Looper) field.get(controller.get());
      // While the looper is paused, both start commands are queued before either is handled, so
      // the CANCEL is already waiting when the work begins.
      shadowOf(worker).pause();
      controller.withIntent(work).startCommand(0, 1);
      controller.withIntent(intent("CANCEL")).startCommand(0, 2);
      shadowOf(worker).unPause();
      // Waits for the first broadcast before destroying the service, so destroy cannot cut the
      // queued work short.
      until(() -> !received.isEmpty());
      controller.destroy();
      // Exactly one broadcast is expected: a single ERROR and no success action.
      assertEquals(List.of("ERROR"), actions(received));
      return status();
   }

   @Test
   public void statusIsReadFromPreferences() {
      // With nothing stored, the status reads as UNKNOWN.
      assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app()));
      // commit writes synchronously, so the value is in place before readStatus runs; EXPANDING is
      // expected to count as loading, saving and expanding at once.
      app().getSharedPreferences(PlaylistManager.PREF_FILENAME, Context.MODE_PRIVATE)
            .edit().putString("STATUS", "EXPANDING").commit();
      assertTrue(PlaylistManager.isLoading(app()));
      assertTrue(PlaylistManager.isSaving(app()));
      assertTrue(PlaylistManager.isExpanding(app()));
   }
}
