/*
 * Holds, in one volatile static field, the last playlist that PlaylistManager loaded or expanded,
 * so any thread reads the latest one.
 */
package com.music.nehakakkarsongs;

/**
 * The playback side is not in this code. This keeps the playlist that playback will use, as the
 * playlist manager hands it on; there is no player.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
