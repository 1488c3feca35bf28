/*
 * Implements SharedPreferences over one file holding a single serialized HashMap, which the
 * constructor reads into memory and each editor commit rewrites in full. Reads, loads and commits
 * all lock the shared PrefsData object, so edits from several editors apply one at a time. Saving
 * first turns the current file into a backup whose name adds .bak, writes the new file, then
 * deletes the backup. Loading finds a leftover backup, puts it in place of the file and reads
 * that, so an interrupted save falls back to the prior contents. Change listeners are not
 * supported.
 */
package com.draratro.snei.np.android.sso.share.prefs;

import android.content.SharedPreferences;

import com.draratro.snei.np.android.sso.share.util.IOUtils;
import com.draratro.snei.np.android.sso.share.util.NpLog;
import com.draratro.snei.np.android.sso.share.util.SerializationUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class FilePreferences implements SharedPreferences {
	static public final String TAG = "a";
	/**
	 * Holds the in-memory map, and its instance is the lock for reads, loading and commits.
	 */
	public final PrefsData data = new PrefsData();
	public final File file;
	public final File backupFile;

	/**
	 * Loads under the data lock; a failure caught in load is only logged and leaves the map empty
	 * rather than throwing.
	 */
	public FilePreferences(final File file) {
		this.file = file;
		backupFile = backupFileFor(file);
		synchronized (data) {
			load();
			onLoaded();
		}
	}

	/**
	 * Hook run after loading and after each commit or apply; it does nothing here.
	 */
	public final void onLoaded() {
	}

	/**
	 * Unchecked cast: the real type check happens where the caller assigns the result, so getInt
	 * on a key stored with putString throws ClassCastException there.
	 */
	@SuppressWarnings("unchecked")
	static public <T> T cast(final Object input) throws ClassCastException {
		return (T) input;
	}

	public boolean isEmpty() {
		synchronized (data) {
			return data.map.isEmpty();
		}
	}

	@Override
	public Map<String, ?> getAll() {
		// Returns a shallow copy taken under the lock, so callers can iterate it while other
		// threads commit.
		final HashMap<String, Object> out = new HashMap<String, Object>();
		synchronized (data) {
			out.putAll(data.map);
		}
		return out;
	}

	@Override
	public String getString(final String key, final String defValue) {
		synchronized (data) {
			// An absent key and a key stored with a null value both yield defValue.
			final String value = cast(data.map.get(key));
			return ((value != null) ? value : defValue);
		}
	}

	@Override
	public Set<String> getStringSet(final String key, final Set<String> defValues) {
		synchronized (data) {
			final Set<String> value = cast(data.map.get(key));
			return ((value != null) ? value : defValues);
		}
	}

	@Override
	public int getInt(final String key, final int defValue) {
		synchronized (data) {
			final Integer value = cast(data.map.get(key));
			// Unboxing happens only on a non-null Integer, so a null entry falls back to defValue
			// instead of throwing.
			return ((value != null) ? value : defValue);
		}
	}

	@Override
	public long getLong(final String key, final long defValue) {
		synchronized (data) {
			final Long value = cast(data.map.get(key));
			return ((value != null) ? value : defValue);
		}
	}

	@Override
	public float getFloat(final String key, final float defValue) {
		synchronized (data) {
			final Float value = cast(data.map.get(key));
			return ((value != null) ? value : defValue);
		}
	}

	@Override
	public boolean getBoolean(final String key, final boolean defValue) {
		synchronized (data) {
			final Boolean value = cast(data.map.get(key));
			return ((value != null) ? value : defValue);
		}
	}

	@Override
	public boolean contains(final String key) {
		synchronized (data) {
			return data.map.containsKey(key);
		}
	}

	@Override
	public Editor edit() {
		// Each call returns a fresh editor with its own pending changes; nothing reaches the map
		// until commit or apply.
		return new PrefsEditor();
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
		// There is no listener list, so registration is rejected.
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
		throw new UnsupportedOperationException();
	}

	static public File backupFileFor(final File file) {
		// Example: prefs.dat gives prefs.dat.bak in the same directory.
		return new File(file.getPath() + ".bak");
	}

	public final boolean load() {
		// A backup left behind by an unfinished save replaces the file before reading.
		if (backupFile.exists()) {
			if (file.exists() && !file.delete()) {
				NpLog.error(TAG, "Failed to delete. file=%s", file);
			}
			// Rename failure is only logged; reading then goes on with whatever file is present.
			if (!backupFile.renameTo(file)) {
				NpLog.error(TAG, "Failed to rename. from=%s, to=%s", backupFile, file);
			}
			NpLog.debug(TAG, "Recover backup file. file=%s", file);
		}
		// No file yet counts as success with an empty map.
		if (!file.exists()) {
			return true;
		}
		if (!file.canRead()) {
			NpLog.error(TAG, "Permission denied. file=%s", file);
			return false;
		}
		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(file));
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			IOUtils.copyLarge(input, buffer);
			// Deserializing comes before putAll, so on any caught failure below nothing is merged
			// and false is returned.
			data.map.putAll(deserialize(buffer.toByteArray()));
			NpLog.trace(TAG, "Succeeded to load. file=%s", file);
			return true;
		} catch (final IOException e) {
			NpLog.error(TAG, "Failed to load. file=%s, e=%s, msg=%s", file, e.getClass().getSimpleName(), e.getMessage());
			return false;
		} catch (final ClassNotFoundException e) {
			NpLog.error(TAG, "Failed to load. file=%s, e=%s, msg=%s", file, e.getClass().getSimpleName(), e.getMessage());
			return false;
		} catch (final ClassCastException e) {
			NpLog.error(TAG, "Failed to load. file=%s, e=%s, msg=%s", file, e.getClass().getSimpleName(), e.getMessage());
			return false;
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	public final boolean save() {
		// Keeps the last good copy: with no backup the file becomes the backup, but if one remains
		// from an earlier failed save, that older copy is kept and the current file is deleted.
		if (file.exists()) {
			if (!backupFile.exists()) {
				// On rename failure nothing is written and the file is left as it was.
				if (!file.renameTo(backupFile)) {
					NpLog.error(TAG, "Failed to create backup file. file=%s", backupFile);
					return false;
				} else {
					NpLog.trace(TAG, "Succeeded to create backup file. file=%s", backupFile);
				}
			} else {
				NpLog.trace(TAG, "Deleted to file. file=%s", file);
				if (!file.delete()) {
					NpLog.error(TAG, "Failed to delete. file=%s", file);
				}
			}
		}
		// Opening creates or truncates the file; null means neither the file nor its directory
		// could be opened.
		final FileOutputStream outputStream = openOutputStream(file);
		if (outputStream == null) {
			return false;
		}
		final BufferedOutputStream output = new BufferedOutputStream(outputStream);
		boolean failed = false;
		try {
			output.write(serialize(data.map));
			output.flush();
			NpLog.trace(TAG, "Succeeded to save. file=%s", file);
			// The backup is dropped only after the new contents are written and flushed.
			if (backupFile.exists() && !backupFile.delete()) {
				NpLog.error(TAG, "Failed to delete. file=%s", backupFile);
			}
		} catch (final IOException e) {
			NpLog.error(TAG, "Failed to save. file=%s, e=%s, msg=%s", file, e.getClass().getSimpleName(), e.getMessage());
			failed = true;
		} finally {
			IOUtils.closeQuietly(output);
		}
		// On failure the partial file is removed while the backup stays, so the next load restores
		// the previous contents.
		if (failed) {
			// the stream is closed before the partial file is removed
			if (file.exists() && !file.delete()) {
				NpLog.error(TAG, "Failed to clean up partially-written file. file=%s", file);
			}
			return false;
		}
		return true;
	}

	/**
	 * Writes the whole map as one serialized object, so every save rewrites every entry.
	 */
	static public byte[] serialize(final HashMap<String, Object> map)
			throws IOException {
		return SerializationUtils.serialize(map);
	}

	@SuppressWarnings("unchecked")
	static public HashMap<String, Object> deserialize(final byte[] bytes)
			throws IOException, ClassNotFoundException {
		// The cast throws ClassCastException if the file holds some other kind of object, which
		// load catches.
		return (HashMap<String, Object>) SerializationUtils.deserialize(bytes);
	}

	/**
	 * Opens the file for writing, creating missing parent directories once and retrying; returns
	 * null instead of throwing.
	 */
	static public FileOutputStream openOutputStream(final File file) {
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(file);
		} catch (final FileNotFoundException e) {
			// mkdirs returns false when the directory already exists as well as when it cannot be
			// made, and either case gives null with no retry.
			if (!file.getParentFile().mkdirs()) {
				NpLog.error(TAG, "Failed to create directory for SharedPreferences. file=%s", file);
				return null;
			}
			try {
				outputStream = new FileOutputStream(file);
			} catch (final FileNotFoundException e2) {
				NpLog.error(TAG, "Failed to create SharedPreferences. file=%s, e=%s, msg=%s",
						file, e2.getClass().getSimpleName(), e2.getMessage());
				outputStream = null;
			}
		}
		return outputStream;
	}

	/**
	 * Holder for the map whose instance is the lock shared by reads and commits.
	 */
	static private class PrefsData {
		public HashMap<String, Object> map = new HashMap<String, Object>();
	}

	private final class PrefsEditor implements Editor {
		/**
		 * Pending puts and removals by key; a later call for the same key replaces the earlier
		 * one, so the last call wins.
		 */
		public final Map<String, Object> changes = new HashMap<String, Object>();
		/**
		 * Set by clear and applied before the pending changes, so clear().putInt("a", 1) leaves
		 * only a.
		 */
		public boolean cleared = false;

		@Override
		public Editor putString(final String key, final String value) {
			synchronized (this) {
				changes.put(key, value);
				return this;
			}
		}

		@Override
		public Editor putStringSet(final String key, final Set<String> values) {
			synchronized (this) {
				// Copies the set so changing the caller's set afterwards does not change what is
				// saved; null is stored as a null value.
				changes.put(key, (values == null) ? null : new HashSet<String>(values));
				return this;
			}
		}

		@Override
		public Editor putInt(final String key, final int value) {
			synchronized (this) {
				changes.put(key, value);
				return this;
			}
		}

		@Override
		public Editor putLong(final String key, final long value) {
			synchronized (this) {
				changes.put(key, value);
				return this;
			}
		}

		@Override
		public Editor putFloat(final String key, final float value) {
			synchronized (this) {
				changes.put(key, value);
				return this;
			}
		}

		@Override
		public Editor putBoolean(final String key, final boolean value) {
			synchronized (this) {
				changes.put(key, value);
				return this;
			}
		}

		@Override
		public Editor remove(final String key) {
			synchronized (this) {
				// the editor itself marks a key to be removed
				changes.put(key, this);
				return this;
			}
		}

		@Override
		public Editor clear() {
			synchronized (this) {
				cleared = true;
				return this;
			}
		}

		@Override
		public boolean commit() {
			// Lock order is data first, then the editor inside applyChanges; the file write
			// happens under the data lock, so readers wait for it.
			synchronized (getData(FilePreferences.this)) {
				applyChanges();
				notifyLoaded(FilePreferences.this);
				// Returns save's result; the in-memory change stays applied even when the write
				// fails.
				return persist(FilePreferences.this);
			}
		}

		@Override
		public void apply() {
			synchronized (getData(FilePreferences.this)) {
				applyChanges();
				notifyLoaded(FilePreferences.this);
				// Same steps as commit, including the file write on the calling thread; the save
				// result is ignored.
				persist(FilePreferences.this);
			}
		}

		public final void applyChanges() {
			synchronized (this) {
				if (cleared) {
					getData(FilePreferences.this).map.clear();
					cleared = false;
				}
				final Iterator<Map.Entry<String, Object>> iterator = changes.entrySet().iterator();
				while (iterator.hasNext()) {
					final Map.Entry<String, Object> e = iterator.next();
					final String key = e.getKey();
					final Object value = e.getValue();
					// Identity check against the removal marker, so no stored value can be
					// mistaken for it.
					if (value == this) {
						if (!getData(FilePreferences.this).map.containsKey(key)) {
							continue;
						}
						getData(FilePreferences.this).map.remove(key);
					} else {
						if (getData(FilePreferences.this).map.containsKey(key)) {
							final Object v = getData(FilePreferences.this).map.get(key);
							// An equal non-null value leaves the map untouched.
							if ((v != null) && v.equals(value)) {
								continue;
							}
						}
						getData(FilePreferences.this).map.put(key, value);
					}
				}
				// Emptying the pending changes lets the same editor be reused for a later batch.
				changes.clear();
			}
		}
	}

	// ---- static accessors used by the editor ----

	static public PrefsData getData(final FilePreferences prefs) {
		return prefs.data;
	}

	static public void notifyLoaded(final FilePreferences prefs) {
		prefs.onLoaded();
	}

	/**
	 * Called by commit and apply while the data lock is held.
	 */
	static public boolean persist(final FilePreferences prefs) {
		return prefs.save();
	}
}
