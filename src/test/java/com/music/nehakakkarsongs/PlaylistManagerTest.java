/*
 * Drives PlaylistManager as an IntentService under Robolectric, checking the reply each request
 * broadcasts, the playlist it leaves current and the status it keeps in preferences. setUp clears
 * the static current playlist so no test sees another's, registers a receiver for the manager's
 * replies and writes a one-track p1.json to private storage. handle runs one intent to completion
 * and requires exactly one reply; tests that expect more replies, or need to cancel first, build
 * the service themselves.
 */
package com.music.nehakakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions are this prefix plus action.NAME, and replies are this prefix plus broadcast.NAME.
	 */
	private static final String PREFIX = PlaylistManager.getIntentPrefix();
	/**
	 * Prefix of the extras that have no public constant.
	 */
	private static final String EXTRA = "com.music.nehakakkarsongs.PlaylistManager.extra.";
	/**
	 * One track, whose id, title and file name the load tests check after reading it back.
	 */
	private static final String PLAYLIST =
			"{\"id\":\"p1\",\"title\":\"Songs\",\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\"}]}";

	private Application app;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
				"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Rewritten for each test, so its modification time is now and a load finds it fresh
		// unless a test backdates it.
		try (OutputStream out = app.openFileOutput("p1.json", Context.MODE_PRIVATE)) {
			out.write(PLAYLIST.getBytes("UTF-8"));
		}
	}

	/** Runs the intent on the manager, as Android does with a started IntentService. */
	private Intent handle(Intent intent) {
		// Clears earlier replies, runs the intent synchronously, then idles the main looper so
		// LocalBroadcastManager delivers the reply before it is counted.
		broadcasts.clear();
		Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}

	/**
	 * Built by hand rather than with createLoadIntent so any name can be passed, missing or empty
	 * ones included.
	 */
	private Intent load(String filename) {
		return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", filename);
	}

	@Test
	public void loadReadsSavedPlaylist() {
		Intent reply = handle(PlaylistManager.createLoadIntent(app, "p1.json"));

		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", reply.getAction());
		assertEquals("p1", reply.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		assertEquals("Songs", playlist.title);
		assertEquals("a.mp3", playlist.tracks.get(0).file);
		// Loading also hands the very same object to AudioService.
		assertSame(playlist, AudioService.playlist);
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
	}

	@Test
	public void loadReportsStaleMissingAndEmptyNames() {
		// Two days is 2 × 86400000 ms; a file that old is answered with PLAYLIST_NOT_LOADED and
		// STALE rather than loaded.
		app.getFileStreamPath("p1.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		Intent stale = handle(load("p1.json"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		assertEquals("NOT_FOUND", handle(load("missing.json")).getStringExtra(EXTRA + "STATUS"));

		// An empty name is an error, not a missing file, and leaves no current playlist.
		Intent empty = handle(load(""));
		assertEquals(PREFIX + "broadcast.ERROR", empty.getAction());
		assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA + "STATUS"));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandAddsTracksAndSaves() {
		handle(PlaylistManager.createLoadIntent(app, "p1.json"));
		// Resource arrays supply the new tracks; with SAVE_AFTER_EXPANDING the result is also
		// written to expanded.json.
		Intent expand = new Intent(PREFIX + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "FILENAME", "expanded.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// handle cannot be used here: expanding with saving sends PLAYLIST_EXPANDED and then
		// PLAYLIST_SAVED.
		broadcasts.clear();
		Robolectric.buildIntentService(PlaylistManager.class, expand).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		// p1.json's single track plus those added from the arrays make three.
		assertEquals(3, expanded.tracks.size());
		assertEquals("Track 2", expanded.tracks.get(2).title);
		assertSame(expanded, AudioService.playlist);
		// Dropping the current playlist makes the reload prove that all three tracks reached
		// expanded.json.
		PlaylistManager.setCurrentPlaylist(null);
		handle(PlaylistManager.createLoadIntent(app, "expanded.json"));
		assertEquals(3, PlaylistManager.getCurrentPlaylist().tracks.size());
	}

	@Test
	public void expanderFailsOnArraysThatDoNotLineUp() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", new ArrayList<Playlist.Track>());
		String[] two = {"a", "b"};
		// The second array holds one entry where the others hold two, so build returns null
		// instead of a playlist.
		assertNull(expander.addTracks(two, new String[] {"A"}, two, two).build());
	}

	@Test
	public void saveWritesCurrentPlaylist() {
		handle(PlaylistManager.createLoadIntent(app, "p1.json"));
		// SAVE writes whatever playlist is current to the named file; reloading the copy gives
		// back the same id and track.
		Intent saved = handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());

		assertEquals("p1", handle(PlaylistManager.createLoadIntent(app, "copy.json"))
				.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("a.mp3", PlaylistManager.getCurrentPlaylist().tracks.get(0).file);
	}

	@Test
	public void cancelStopsTheLoad() {
		Intent load = PlaylistManager.createLoadIntent(app, "p1.json");
		// Created but not handled, so the cancel can be delivered first.
		PlaylistManager manager =
				Robolectric.buildIntentService(PlaylistManager.class, load).create().get();
		// CANCEL arrives through onStartCommand before the load runs, so onHandleIntent finds it
		// cancelled and replies ERROR with CANCELLED_LOADING.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
		assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void statusIsKeptInPreferences() {
		// SAVE without a file name fails, and the failure is both broadcast and kept as the stored
		// status.
		Intent error = handle(new Intent(PREFIX + "action.SAVE"));
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStatus(app));
		// An error state counts as neither saving nor expanding.
		assertFalse(PlaylistManager.isSavingOrExpanding(app));

		// An expansion that a dead process left behind.
		app.getSharedPreferences("com.music.nehakakkarsongs.Audio480529.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(PlaylistManager.isExpanding(app));
		assertTrue(PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(PlaylistManager.isSavingOrExpanding(app));
	}
}
