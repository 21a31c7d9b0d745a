/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one after another on its worker
 * thread, while CANCEL is handled at once on the main thread. Each step records a PlaylistStatus
 * in a field and in shared preferences, and each outcome goes out as a local broadcast carrying
 * the filename or playlist ID. A successful load or expansion replaces the static currentPlaylist
 * and is handed to AudioService. EXPAND and SAVE use whatever currentPlaylist holds when they run,
 * so they depend on an earlier LOAD or a call to setCurrentPlaylist.
 */
package com.music.nehakakkarsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by all instances and kept after the service is destroyed, as long as
	 * the process lives.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Set by CANCEL and never cleared. Once set, every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so that onStartCommand and onDestroy on the main thread see the loader or expander
	 * the worker is using, and the worker sees the CANCELLED state they set.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last written to preferences. This instance uses it for the STATUS extra of
	 * its broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public PlaylistManager() {
		super("PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this class, so only this service receives it. The caller still has to
		// start the service with it.
		Intent intent = new Intent(getIntentPrefix() + "action.LOAD",
				null, context, PlaylistManager.class);
		intent.putExtra("com.music.nehakakkarsongs.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, the
		// LOAD handler defaults to one day (DateUtils.DAY_IN_MILLIS = 86,400,000 ms).
		intent.putExtra("com.music.nehakakkarsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Each call gets a new loader, stored in the field so a CANCEL on the main thread can
		// reach it during load.
		loader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before loading, so the age is measured from when the load
			// started.
			long now = System.currentTimeMillis();
			// A cancelled read returns normally with state CANCELLED and sets no status here. The
			// status stays LOADING until onHandleIntent reports the cancellation.
			loader.load(this, filename);
			if (!loader.isCancelled() &&
					loader.state != Playlist.PlaylistLoader.State.FAILED) {
				long age = now - loader.timestamp;
				// A max age of zero or less accepts any age. Otherwise a negative age
				// (timestamp in the future) or one over the limit is stale. For example, with
				// a limit of 86,400,000 and a file 25 h old (90,000,000), the result is STALE
				// and null.
				if (!(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))) {
					Playlist playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.state == Playlist.PlaylistLoader.State.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// the playlist file was not found
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Malformed JSON arrives here as an IOException wrapping the JSONException. Like a
			// missing file, it makes loadPlaylist return null, and the caller then broadcasts
			// PLAYLIST_NOT_LOADED with the status set here.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	/**
	 * The status is kept in preferences so other components can query it without a service
	 * instance. It outlives the process, so a status such as EXPANDING can remain after the
	 * process dies. valueOf throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.music.nehakakkarsongs.Audio480529.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			// A missing key reads as UNKNOWN. This is the same preferences file that putStatusPref
			// writes.
			String serializedStatus = sp.contains("STATUS") ?
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
					status = PlaylistStatus.valueOf(serializedStatus);
		}
		return status;
	}

	static public String getIntentPrefix() {
		// Action and broadcast names are this prefix followed by a suffix such as action.LOAD or
		// broadcast.ERROR. Extras use their own prefix.
		return "com.music.nehakakkarsongs.Audio480529.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Lets another component supply the playlist that EXPAND and SAVE work on without a LOAD.
		PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// PLAYLIST_SAVED is sent only after SAVED has been committed, so a receiver that
				// reads the stored status sees SAVED.
				this.broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// drop out and broadcast the error
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries the filename when one was given, and never a playlist ID.
		broadcastError(filename, null);
	}

	/**
	 * broadcastError and PLAYLIST_NOT_LOADED read this field, so the status must be set before
	 * either is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManager.getIntentPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.nehakakkarsongs.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences sp = this.getSharedPreferences(
				"com.music.nehakakkarsongs.Audio480529.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				// The enum name is stored and readStatus turns it back with valueOf. Renaming or
				// removing a constant makes values already stored unreadable.
				editor.putString(key, status.name());
				// commit() writes synchronously, so the static status checks see the new value
				// once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManager.getIntentPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.nehakakkarsongs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.music.nehakakkarsongs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.music.nehakakkarsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		// Null until a LOAD succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		// LOADING lasts from the start of a LOAD until its outcome is known: FRESH, STALE,
		// NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		// SAVING is set both by SAVE and by an EXPAND that saves afterwards. It ends as SAVED or
		// ERROR_SAVING.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled. All broadcasts are local, so only receivers in
		// this process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is never marked cancelled here. Only a pending or running load
		// is.
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
				(this.loader.state == Playlist.PlaylistLoader.State.PENDING ||
				this.loader.state == Playlist.PlaylistLoader.State.RUNNING)) {
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		// The expander is cancelled in the same way. super.onDestroy runs only after both flags
		// are set, so a worker still finishing its intent sees CANCELLED at its next check.
		if (this.expander != null &&
				(this.expander.state == Playlist.PlaylistExpander.State.PENDING ||
				this.expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one intent at a time, so a LOAD queued behind an EXPAND
	 * only starts after the expansion finishes.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getIntentPrefix() + "action.LOAD").equals(action)) {
				// LOADING is committed before the filename is checked, so even a request with no
				// filename briefly reads as LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String extraFilename = intent.getStringExtra(
						"com.music.nehakakkarsongs.PlaylistManager.extra.FILENAME");
				final long extraMaxAgeMillis = intent.getLongExtra(
						"com.music.nehakakkarsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (extraFilename != null && !"".equals(extraFilename)) {
					Playlist playlist = loadPlaylist(extraFilename, extraMaxAgeMillis);
					// Cancellation is checked before the result. A playlist loaded just before a
					// cancel is dropped here, even though loadPlaylist has already set FRESH and
					// notified AudioService.
					if (this.cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(extraFilename, null);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(getIntentPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so a receiver can read
						// the new playlist through getCurrentPlaylist.
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.music.nehakakkarsongs.PlaylistManager.extra.FILENAME",
								extraFilename);
						loadedIntent.putExtra("com.music.nehakakkarsongs.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						this.broadcastManager.sendBroadcast(loadedIntent);
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING, as set by loadPlaylist.
						notLoadedIntent.putExtra("com.music.nehakakkarsongs.PlaylistManager.extra.STATUS",
								status.name());
						notLoadedIntent.putExtra("com.music.nehakakkarsongs.PlaylistManager.extra.FILENAME",
								extraFilename);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					// A null or empty filename skips loading altogether.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(extraFilename, null);
				}
			} else if ((getIntentPrefix() + "action.EXPAND").equals(action)) {
				// The status is stored before any check, so even an EXPAND with no current
				// playlist briefly reads as EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so a later reassignment of the static field does not change this run.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each resource ID must be given. getStringArray throws
					// Resources.NotFoundException for 0 or an unknown ID.
					final int extraFilesResId = intent.getIntExtra(
							"com.music.nehakakkarsongs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int extraTitlesResId = intent.getIntExtra(
							"com.music.nehakakkarsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int extraDescriptionsResId = intent.getIntExtra(
							"com.music.nehakakkarsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int extraTrackTypesResId = intent.getIntExtra(
							"com.music.nehakakkarsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String extraFilename = intent.getStringExtra(
							"com.music.nehakakkarsongs.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving. A null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean extraSaveAfterExpanding = "".equals(extraFilename) ? false :
						intent.getBooleanExtra("com.music.nehakakkarsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// A CANCEL that has already arrived stops the expansion before any resource
					// arrays are read.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander copies the current playlist's tracks and details.
							// currentPlaylist itself is left unchanged and is replaced only on
							// success, below.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.tracks);
							String[] files = resources.getStringArray(extraFilesResId);
							String[] titles = resources.getStringArray(extraTitlesResId);
							String[] descriptions = resources.getStringArray(extraDescriptionsResId);
							String[] trackTypes = resources.getStringArray(extraTrackTypesResId);
							this.expander.title = playlist.title;
							this.expander.description = playlist.description;
							this.expander.subtitle = playlist.subtitle;
							this.expander.artwork = playlist.artwork;
							// build returns null when the arrays differ in length or a cancel
							// arrived. The checks below sort those cases into cancelled or error.
							expandedPlaylist = this.expander.addTracks(
									files, titles, descriptions, trackTypes).build();
						}
					}

					// Cancellation is checked before the result. A cancel that lands after build
					// reports CANCELLED_EXPANDING even though expandedPlaylist exists.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, as in LOAD.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.music.nehakakkarsongs.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
						// Saving runs after the EXPANDED broadcast, so the final stored status is
						// SAVED or ERROR_SAVING rather than EXPANDED, followed by a second
						// broadcast.
						if (extraSaveAfterExpanding) {
							savePlaylist(expandedPlaylist, extraFilename);
						}
					} else {
						// Reached when build returned null without a cancel, for example when the
						// four arrays differ in length, or when getResources gave null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getIntentPrefix() + "action.SAVE").equals(action)) {
				// SAVE writes currentPlaylist as it stands when this request runs, which includes
				// any EXPAND queued ahead of it.
				setStatus(PlaylistStatus.SAVING);
				final String extraFilename = intent.getStringExtra(
						"com.music.nehakakkarsongs.PlaylistManager.extra.FILENAME");
				// With no current playlist, or a null or empty filename, savePlaylist ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, extraFilename);
			} else if ((getIntentPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so CANCEL takes effect on the job
		// already running instead of waiting in the worker queue. The volatile fields carry the
		// flags to the worker thread.
		if (intent != null &&
				(PlaylistManager.getIntentPrefix() +
				"action.CANCEL").equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				// Unlike onDestroy, this marks the loader CANCELLED whatever it is doing, saving
				// included. A save still writes its file, because save never checks the state.
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf without a start ID stops the service even with intents still queued.
			// Requests sent before this CANCEL that have not started yet are dropped along with
			// the current one.
			this.stopSelf();
		}

		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
