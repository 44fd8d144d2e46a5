package com.welvatia.mobility;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * The `NativeDataCacheManager` manages a cache for data that need a priori knowledge of the back-end,
 * such as access keys or client-side ESF databases.  The cache is very light-weight and will not
 * be of use for large data such as App-Code Bundles, Images, etc.
 *
 */
public class NativeDataCacheManager {
    /**
     * Created lazily on the first getCacheManager call and then reused.
     */
    static private NativeDataCacheManager cacheManager = null;
    private static final String LOG_TAG = "NativeDataCacheManager";

    /**
     * The relative name within app data of the cache directory on disk.
     *
     */
    private static final String CACHE_DIR = "datacache";

    /**
     * The relative name within app data to house the cache file on disk.
     *
     */
    private static final String CACHE_FILE_NAME = "datacache.json";

    private JSONObject _cache = new JSONObject();
    /**
     * Set by putDataForIdentifier and cleared by saveCache. clearCache leaves it unchanged.
     */
    private boolean _dirty;

    /**
     * Convenience method to retrieve this singleton.
     *
     * @return
     */
    public static NativeDataCacheManager getCacheManager()
    {
        if (cacheManager == null) {
            cacheManager = new NativeDataCacheManager();
        }
        return cacheManager;
    }

    /**
     * Queues up the specified data with the specified identifier for persistence to disk.
     *
     * *NOTE* The actual write file operation will be deferred until an opportune time to perform the write.
     * @param value to persist
     * @param identifier denoting which value this is
     * @throws JSONException if the identifier is null.
     */
    public synchronized void putDataForIdentifier(JSONArray value, String identifier) throws JSONException
    {
        // An existing entry with the same identifier is replaced. Under org.json, a null value
        // removes the key instead.
        _cache.put(identifier, value);
        // We defer actual write to later for performance.
        // This leaves potential for data loss in case of a failure. We will take it.
        _dirty = true;
    }

    /**
     * Gets data for the specified identifier.
     *
     * @param identifier denoting of which value is requested
     * @return value
     * @throws JSONException if it does not exist.
     */
    public synchronized JSONArray getDataForIdentifier(String identifier) throws JSONException
    {
        // Throws when the identifier is absent or its value is not a JSON array.
        return _cache.getJSONArray(identifier);
    }

    /**
     * Loads a persisted cache from disk.  Replaces the in-memory `_cache`.  Should not be called from
     * UI thread as it is an IO operation.
     *
     */
    public synchronized void loadCache(Context context) {
        File cacheFile = this.getCacheFile(context);
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(cacheFile));

            String line;
            StringBuilder stringBuilder = new StringBuilder();
            // readLine strips line breaks. That is harmless for JSON, where newlines outside
            // strings are only whitespace.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            // The cache is replaced only after the whole file parses. On any failure, the earlier
            // in-memory contents stay.
            _cache = new JSONObject(stringBuilder.toString());
        } catch (FileNotFoundException fnfe) {
            // No cache file.
            Log.i(LOG_TAG, "No Cache contents available yet.");
        } catch (IOException ioe) {
            // Something went wrong; the in-memory cache is kept as is.
            Log.w(LOG_TAG, "Failed to read Cache contents from disk: " + ioe.getMessage());
        } catch (JSONException je) {
            // Something went wrong; the in-memory cache is kept as is.
            Log.w(LOG_TAG, "Failed to parse Cache contents: " + je.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Log.wtf(LOG_TAG, "Failed to close reading stream: " + ioe.getMessage());
                }
            }
        }
    }

    /**
     * Saves the current cache to disk if `dirty`.
     *
     */
    public synchronized void saveCache(Context context) {
        if (!_dirty) {
            // Clean cache does not need to be saved.
            return;
        }
        // The flag is cleared before writing, so a failed write is not retried until another put
        // marks the cache dirty again.
        _dirty = false;

        File cacheDir = this.getCacheDir(context);
        File cacheFile = this.getCacheFile(context);
        FileOutputStream writer = null;

        try {
            if (!cacheDir.exists()) {
                boolean success = cacheDir.mkdirs();

                // Failure here is only logged. The FileOutputStream below then fails and is logged
                // as an IOException.
                if (!success) {
                    Log.w(LOG_TAG, "Failed to create Cache dir.");
                }
            }

            // Opening the stream truncates any previous cache file.
            writer = new FileOutputStream(cacheFile);
            String cacheContents = _cache.toString();
            // getBytes and loadCache's FileReader both use the platform default charset, so a save
            // reads back the same way.
            writer.write(cacheContents.getBytes());

            Log.d(LOG_TAG, "Wrote cache contents to disk");

        } catch (IOException ioe) {
            Log.w(LOG_TAG, "Failed to write Cache contents to disk: " + ioe.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioe) {
                    Log.wtf(LOG_TAG, "Failed to close writing stream: " + ioe.getMessage());
                }
            }
        }
    }

    /**
     * Removes the cache entirely, both the file on disk and the in-memory contents.
     *
     */
    public synchronized void clearCache(Context context) {
        File cacheFile = getCacheFile(context);
        if (cacheFile.exists()) {
            boolean success = cacheFile.delete();
            if (!success) {
                Log.w(LOG_TAG, "An error occured while deleting the cache file.");
            } else {
                Log.d(LOG_TAG, "Cache file cleared");
            }
        }
        // Memory is reset even if the delete failed. If the cache was dirty, the next saveCache
        // writes an empty object "{}".
        _cache = new JSONObject();
        Log.d(LOG_TAG, "Running cache cleared");
    }

    /**
     * Builds the File handle for the current cache directory.
     *
     * @param context
     * @return
     */
    public File getCacheDir(Context context) {
        File filesDir = context.getFilesDir();
        // With files dir "/data/app/files", this yields "/data/app/files/datacache".
        String cacheDirPath = String.format("%s%c%s", filesDir.getAbsolutePath(),
                File.separatorChar, CACHE_DIR);
        return new File(cacheDirPath);
    }

    /**
     * Builds the File handle for the current cache file.
     *
     * @param context
     * @return
     */
    public File getCacheFile(Context context) {
        File filesDir = context.getFilesDir();
        // For the same files dir, this yields "/data/app/files/datacache/datacache.json".
        String cacheFilePath = String.format("%s%c%s%c%s",
                filesDir.getAbsolutePath(), File.separatorChar,
                CACHE_DIR, File.separatorChar, CACHE_FILE_NAME);
        return new File(cacheFilePath);
    }
}
