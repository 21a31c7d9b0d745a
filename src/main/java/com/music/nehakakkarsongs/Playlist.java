/*
 * Models a playlist that never changes once built, with two helpers that move it around.
 * PlaylistLoader reads raw JSON that the Playlist(loader, context) constructor turns into tracks,
 * and also writes a playlist back. PlaylistExpander copies a playlist's tracks, appends more and
 * builds a new Playlist. Both helpers keep a volatile state that another thread may set to
 * CANCELLED, and the worker thread checks it between steps.
 */
package com.music.nehakakkarsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as JSON in a private file of the
 * app; PlaylistExpander makes a copy of it with more tracks.
 */
public class Playlist {
	final String id;
	final String title;
	final String description;
	final String subtitle;
	final String artwork;
	/**
	 * The private constructor keeps the list it is given without copying it, so the list is shared
	 * with whoever built it.
	 */
	final List<Track> tracks;

	static class Track {
		final String file;
		final String title;
		final String description;
		final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	private Playlist(String id, String title, String description, String subtitle, String artwork,
			List<Track> tracks) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.subtitle = subtitle;
		this.artwork = artwork;
		this.tracks = tracks;
	}

	Playlist(PlaylistLoader loader, Context context) {
		// Missing fields become null instead of throwing, and the context is not used. The loader
		// must have finished a load, because json is null otherwise.
		this(loader.json.optString("id", null), loader.json.optString("title", null),
				loader.json.optString("description", null), loader.json.optString("subtitle", null),
				loader.json.optString("artwork", null), new ArrayList<Track>());
		JSONArray array = loader.json.optJSONArray("tracks");
		// A missing tracks array gives an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject track = array.optJSONObject(i);
			tracks.add(new Track(track.optString("file", null), track.optString("title", null),
					track.optString("description", null), track.optString("type", null)));
		}
	}

	private JSONObject toJson() throws JSONException {
		// JSONObject.put with a null value removes the key, so null fields are left out of the
		// file. Reading them back with optString(..., null) gives null again.
		JSONArray array = new JSONArray();
		for (Track track : tracks) {
			array.put(new JSONObject().put("file", track.file).put("title", track.title)
					.put("description", track.description).put("type", track.type));
		}
		return new JSONObject().put("id", id).put("title", title).put("description", description)
				.put("subtitle", subtitle).put("artwork", artwork).put("tracks", array);
	}

	static class PlaylistLoader {
		enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile because PlaylistManager sets CANCELLED from the main thread while load runs on
		 * the worker thread.
		 */
		volatile State state = State.PENDING;
		/** When the file was saved: its last-modified time. */
		long timestamp;
		/**
		 * Set only by a load that finishes. A loader made for saving leaves it null.
		 */
		private JSONObject json;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** A missing file throws FileNotFoundException; a file that is no playlist, IOException. */
		void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				// The time is read once the file is open, so it belongs to the file actually read.
				// PlaylistManager subtracts it from the clock to judge staleness.
				timestamp = context.getFileStreamPath(filename).lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Cancellation is checked before every 4096-byte read, so a cancel stops the loop
				// at the next chunk.
				for (int count; !isCancelled() && (count = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, count);
				}
				// A cancelled load leaves json null and the state CANCELLED. Only complete input
				// is parsed.
				if (!isCancelled()) {
					json = new JSONObject(bytes.toString("UTF-8"));
					state = State.FINISHED;
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				// Any exception leaves the state FAILED, including a JSONException that is
				// rethrown as IOException. Success and cancellation have already moved the state
				// away from RUNNING.
				if (state == State.RUNNING) {
					state = State.FAILED;
				}
			}
		}

		void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// playlist is set only by the one-argument constructor, so save needs a loader
				// made that way. The file is replaced whole.
				out.write(playlist.toJson().toString().getBytes("UTF-8"));
				state = State.FINISHED;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				if (state == State.RUNNING) {
					state = State.FAILED;
				}
			}
		}
	}

	static class PlaylistExpander {
		enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		volatile State state = State.PENDING;
		String title;
		String description;
		String subtitle;
		String artwork;
		private final String id;
		private final List<Track> tracks;

		PlaylistExpander(String id, List<Track> tracks) {
			this.id = id;
			// The copy means appending never touches the source playlist's track list.
			this.tracks = new ArrayList<>(tracks);
		}

		/** Appends a track for each file; arrays of another length than files fail the expansion. */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Once cancelled, later calls add nothing, and build then returns null.
			if (isCancelled()) {
				return this;
			}
			state = State.RUNNING;
			// Example: three files with only two titles sets FAILED, so the loop below never runs
			// and build returns null.
			if (titles.length != files.length || descriptions.length != files.length ||
					trackTypes.length != files.length) {
				state = State.FAILED;
			}
			// The state is rechecked on every pass, so a cancel from another thread stops adding
			// partway through.
			for (int i = 0; state == State.RUNNING && i < files.length; i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/** Returns null when the expansion failed or was cancelled. */
		Playlist build() {
			// Only RUNNING can build, so build needs a successful addTracks first. A fresh PENDING
			// expander returns null, and so does a second build after FINISHED.
			if (state != State.RUNNING) {
				return null;
			}
			state = State.FINISHED;
			// The new Playlist shares this expander's list, so a later addTracks call would append
			// to it.
			return new Playlist(id, title, description, subtitle, artwork, tracks);
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
