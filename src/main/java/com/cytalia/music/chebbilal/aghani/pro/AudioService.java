/*
 * Holds the playlist to play. PlaylistManager's worker thread replaces it after a load or an
 * expansion, and volatile makes that write visible to other threads.
 */
package com.cytalia.music.chebbilal.aghani.pro;

/**
 * The player's side of the playlist manager: it keeps the playlist it is handed as the one to
 * play.
 */
public final class AudioService {

   static volatile Playlist playlist;

   private AudioService() {
   }

   static void onPlaylistLoaded(Playlist loaded) {
      playlist = loaded;
   }

   static void onPlaylistExpanded(Playlist expanded) {
      playlist = expanded;
   }
}
