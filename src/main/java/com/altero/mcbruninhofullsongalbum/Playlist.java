/*
 * Holds a playlist's fields and its AudioItem tracks, plus two helpers meant for a worker thread
 * that another thread can cancel. PlaylistStore turns one playlist into a JSON object with a
 * timestamp and writes it to a private file, or reads such a file back into a new Playlist. Each
 * store does one read or one write, moving from PENDING to RUNNING and ending DONE, FAILED or
 * CANCELLED. PlaylistBuilder collects fields and parallel arrays of track data and copies them
 * into a new Playlist. Both check for CANCELLED inside their per-track loops.
 */
package com.altero.mcbruninhofullsongalbum;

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
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist and its tracks, one AudioItem per track. PlaylistStore keeps one in a file of the
 * app's private files as JSON text; PlaylistBuilder makes one from arrays of track data.
 */
public class Playlist {
	public String id;
	public String title;
	public String description;
	public String album;
	public String author;
	public String artwork;
	public String source;
	public String extra;
	public long dateCreated;
	/**
	 * Final and never null, so read and build fill it with add rather than replacing it.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Reads or writes one playlist file on the calling (worker) thread. Setting state to CANCELLED
	 * from another thread stops it at its next step.
	 */
	public static class PlaylistStore {
		public enum State {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Lets each step move state only from an expected value, so a CANCELLED set by another
		 * thread between steps is not overwritten by DONE or FAILED.
		 */
		private static final AtomicReferenceFieldUpdater<PlaylistStore, State> STATE = AtomicReferenceFieldUpdater
				.newUpdater(PlaylistStore.class, State.class, "state");
		/**
		 * Public and volatile: another thread cancels by assigning CANCELLED, and the worker sees
		 * it at its next check.
		 */
		public volatile State state = State.PENDING;
		/**
		 * When the playlist was written, in milliseconds since the epoch.
		 */
		public long timestamp;
		/**
		 * Null for a store made without arguments until a read succeeds; write needs it set.
		 */
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException for a missing file and IOException when reading fails.
		 * Content that is not a stored playlist leaves the store failed.
		 */
		public void read(Context context, String fileName) throws IOException {
			// Only a PENDING store starts. A store that is already used, running or cancelled
			// returns at once and reads nothing, so each store does at most one read or write.
			if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
				return;
			}
			String text;
			try {
				InputStream in = context.openFileInput(fileName);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
					// The whole file is buffered in memory, then decoded as UTF-8, the same
					// encoding write uses.
					text = bytes.toString("UTF-8");
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// An I/O failure marks the store FAILED and is rethrown to the caller, unlike bad
				// JSON.
				STATE.compareAndSet(this, State.RUNNING, State.FAILED);
				throw e;
			}
			try {
				JSONObject json = new JSONObject(text);
				Playlist result = new Playlist();
				// Fields that write left out because they were null come back as null through the
				// null fallback.
				result.id = json.optString("id", null);
				result.title = json.optString("title", null);
				result.description = json.optString("description", null);
				result.album = json.optString("album", null);
				result.author = json.optString("author", null);
				result.artwork = json.optString("artwork", null);
				result.source = json.optString("source", null);
				result.extra = json.optString("extra", null);
				// dateCreated, tracks and timestamp are required. If one is missing, JSONException
				// leaves the store FAILED with playlist unchanged.
				result.dateCreated = json.getLong("dateCreated");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					// A cancel during the read returns without assigning playlist, so toPlaylist
					// still gives the earlier value.
					if (isCancelled()) {
						return;
					}
					JSONObject track = tracks.getJSONObject(i);
					result.tracks.add(new AudioItem(track.optString("file", null),
							track.optString("title", null),
							track.optString("description", null),
							track.optString("trackType", null)));
				}
				timestamp = json.getLong("timestamp");
				// Assigned only after every field has parsed, so a failed or cancelled read never
				// exposes a partial playlist.
				playlist = result;
				STATE.compareAndSet(this, State.RUNNING, State.DONE);
			} catch (JSONException e) {
				STATE.compareAndSet(this, State.RUNNING, State.FAILED);
			}
		}

		/**
		 * The playlist that read found, or the one this store was made with.
		 */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public void write(Context context, String fileName) throws IOException {
			if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
				return;
			}
			byte[] bytes;
			try {
				// One clock reading serves both the stored "timestamp" and this store's timestamp
				// field, so the two match.
				long now = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", now);
				// org.json's put with a null value removes the key, so null fields are absent from
				// the file rather than written as null.
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("album", playlist.album);
				json.put("author", playlist.author);
				json.put("artwork", playlist.artwork);
				json.put("source", playlist.source);
				json.put("extra", playlist.extra);
				json.put("dateCreated", playlist.dateCreated);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					// A cancel while the JSON is built returns before anything is written, so the
					// old file is left as it was.
					if (isCancelled()) {
						return;
					}
					JSONObject track = new JSONObject();
					track.put("file", item.file);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("trackType", item.trackType);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				bytes = json.toString().getBytes("UTF-8");
				timestamp = now;
			} catch (JSONException e) {
				STATE.compareAndSet(this, State.RUNNING, State.FAILED);
				// A JSON failure is wrapped as IOException so callers handle one exception type,
				// and the store is marked FAILED first.
				throw new IOException(e);
			}
			// Last cancel check before openFileOutput, which replaces the existing file's content.
			if (isCancelled()) {
				return;
			}
			try {
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				STATE.compareAndSet(this, State.RUNNING, State.FAILED);
				throw e;
			}
			// DONE only if still RUNNING, so a cancel that arrived during the write stays
			// CANCELLED.
			STATE.compareAndSet(this, State.RUNNING, State.DONE);
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}
	}

	/**
	 * Makes a playlist from the fields set on it and the tracks added. cancel() from another
	 * thread stops it at its next step, and build() then returns null.
	 */
	public static class PlaylistBuilder {
		private static final AtomicReferenceFieldUpdater<PlaylistBuilder, PlaylistStore.State> STATE = AtomicReferenceFieldUpdater
				.newUpdater(PlaylistBuilder.class, PlaylistStore.State.class, "state");
		/**
		 * Uses PlaylistStore's State values; the builder never sets FAILED.
		 */
		private volatile PlaylistStore.State state = PlaylistStore.State.PENDING;
		private final String id;
		private final String title;
		public String description;
		public String album;
		public String author;
		public String artwork;
		public String source;
		public long dateCreated;
		public String extra;
		private final List<AudioItem> tracks = new ArrayList<>();

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * One track for each entry of files, with the title, description and type at the same
		 * index.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles,
				String[] descriptions, String[] trackTypes) {
			STATE.compareAndSet(this, PlaylistStore.State.PENDING, PlaylistStore.State.RUNNING);
			// titles, descriptions and trackTypes are read at the same index as files, so each
			// must be at least as long as files, or it throws ArrayIndexOutOfBoundsException; an
			// empty files adds nothing.
			for (int i = 0; i < files.length; i++) {
				// When cancelled part-way, the tracks added so far stay, but build will return
				// null.
				if (isCancelled()) {
					return this;
				}
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		public Playlist build() {
			// Moves to RUNNING even if addTracks was never called. A builder already DONE builds
			// again, since only CANCELLED stops it.
			STATE.compareAndSet(this, PlaylistStore.State.PENDING, PlaylistStore.State.RUNNING);
			if (isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.album = album;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.source = source;
			playlist.dateCreated = dateCreated;
			playlist.extra = extra;
			// Copies the references into the playlist's own list, so later addTracks calls do not
			// change this playlist.
			playlist.tracks.addAll(tracks);
			STATE.compareAndSet(this, PlaylistStore.State.RUNNING, PlaylistStore.State.DONE);
			return playlist;
		}

		public void cancel() {
			// Plain assignment, not compareAndSet, so cancel overrides any state, even DONE.
			state = PlaylistStore.State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistStore.State.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistStore.State.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistStore.State.RUNNING;
		}
	}
}
