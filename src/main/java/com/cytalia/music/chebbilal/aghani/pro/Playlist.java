/*
 * Holds one playlist in memory, with two helpers that build it off the main thread:
 * PlaylistStorage reads or writes it in a private app file, and PlaylistExpander assembles tracks
 * from string arrays. Each helper has a volatile state that PlaylistManager changes from the main
 * thread to stop work, and each reports a stop through isCancelled. Outside this class, a playlist
 * can only be made from a PlaylistStorage.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, the playback state and its tracks.
 */
public class Playlist {

   public static class Track {
      public final String file;
      public final String title;
      public final String description;
      public final String trackType;

      public Track(String file, String title, String description, String trackType) {
         this.file = file;
         this.title = title;
         this.description = description;
         this.trackType = trackType;
      }
   }

   public String id;
   public String title;
   public int currentIndex;
   public int playMode;
   public int sortOrder;
   public long position;
   /**
    * The constructor copies the given tracks into this list, so later changes to the source list
    * do not reach it.
    */
   public final List<Track> tracks = new ArrayList<>();

   private Playlist(String id, String title, int currentIndex, int playMode, int sortOrder, long position, List<Track> tracks) {
      this.id = id;
      this.title = title;
      this.currentIndex = currentIndex;
      this.playMode = playMode;
      this.sortOrder = sortOrder;
      this.position = position;
      this.tracks.addAll(tracks);
   }

   /**
    * The playlist that a finished load read.
    */
   public Playlist(PlaylistStorage storage, Context context) {
      // storage.playlist is null until a load completes or a playlist is passed in, so this throws
      // NullPointerException before then. The context is unused.
      this(storage.playlist.id, storage.playlist.title, storage.playlist.currentIndex, storage.playlist.playMode,
            storage.playlist.sortOrder, storage.playlist.position, storage.playlist.tracks);
   }

   /**
    * Reads and writes a playlist in an app file. The manager cancels a load by setting state to
    * FINISHED from another thread.
    */
   public static class PlaylistStorage {

      public enum StorageState {PENDING, RUNNING, FINISHED, FAILED}

      /**
       * Volatile so that a FINISHED written on the main thread is seen by the load loop.
       */
      public volatile StorageState state = StorageState.PENDING;
      /** When the playlist was saved. */
      public long timestamp;
      private Playlist playlist;
      private volatile boolean cancelled;

      public PlaylistStorage() {
      }

      public PlaylistStorage(Playlist playlist) {
         this.playlist = playlist;
      }

      public boolean isCancelled() {
         return cancelled;
      }

      public void load(Context context, String filename) throws IOException {
         // A storage already marked FINISHED before load starts reads nothing and counts as
         // cancelled.
         if(state == StorageState.FINISHED) {
            cancelled = true;
            return;
         }
         state = StorageState.RUNNING;
         // The read order must match save field for field: timestamp, id, title, index, mode,
         // order, position, count, then four strings per track.
         try(DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            timestamp = in.readLong();
            Playlist read = new Playlist(in.readUTF(), in.readUTF(), in.readInt(), in.readInt(), in.readInt(), in.readLong(), new ArrayList<Track>());
            int count = in.readInt();
            for(int i = 0; i < count; i++) {
               // A stop is noticed before the next track is read. The partial list is then
               // dropped, and playlist keeps its old value.
               if(state != StorageState.RUNNING) {
                  cancelled = true;
                  return;
               }
               read.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
            }
            playlist = read;
         } catch(IOException e) {
            state = StorageState.FAILED;
            throw e;
         }
         // A stop that arrives after the last track still marks the load cancelled, even though
         // playlist was already set.
         if(state != StorageState.RUNNING) {
            cancelled = true;
         }
         state = StorageState.FINISHED;
      }

      public void save(Context context, String filename) throws IOException {
         state = StorageState.RUNNING;
         // PlaylistManager later compares this timestamp with the time a load began, to judge the
         // file's age.
         timestamp = System.currentTimeMillis();
         // writeUTF throws NullPointerException on a null string, so the id, the title and every
         // track field must be non-null.
         try(DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeLong(timestamp);
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.title);
            out.writeInt(playlist.currentIndex);
            out.writeInt(playlist.playMode);
            out.writeInt(playlist.sortOrder);
            out.writeLong(playlist.position);
            out.writeInt(playlist.tracks.size());
            for(Track track : playlist.tracks) {
               out.writeUTF(track.file);
               out.writeUTF(track.title);
               out.writeUTF(track.description);
               out.writeUTF(track.trackType);
            }
         } catch(IOException e) {
            state = StorageState.FAILED;
            throw e;
         }
         state = StorageState.FINISHED;
      }
   }

   /**
    * Builds a playlist from the parallel arrays of files, titles, descriptions and track types.
    */
   public static class PlaylistExpander {

      public enum ExpanderState {PENDING, RUNNING, FINISHED, CANCELLED}

      public volatile ExpanderState state = ExpanderState.PENDING;
      public int currentIndex;
      public int playMode;
      public int sortOrder;
      public long position;
      private final String id;
      private final String title;
      /**
       * expand never clears this list, so a second call appends another copy of the tracks.
       */
      private final List<Track> tracks = new ArrayList<>();
      private volatile boolean cancelled;

      public PlaylistExpander(String id, String title) {
         this.id = id;
         this.title = title;
      }

      public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
         state = ExpanderState.RUNNING;
         // All four arrays are indexed up to files.length, so each must be at least that long.
         for(int i = 0; i < files.length && !cancelled; i++) {
            tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
         }
         // After a cancel, the state stays CANCELLED, yet build still returns the tracks added so
         // far.
         if(!cancelled) {
            state = ExpanderState.FINISHED;
         }
         return this;
      }

      public Playlist build() {
         return new Playlist(id, title, currentIndex, playMode, sortOrder, position, tracks);
      }

      public void cancel() {
         // The flag is written before the state, so a thread that sees CANCELLED also sees
         // isCancelled return true.
         cancelled = true;
         state = ExpanderState.CANCELLED;
      }

      public boolean isCancelled() {
         return cancelled;
      }
   }
}
