package com.amazon.alexa.datastore.configuration;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
  private static final String TAG = FileUtils.class.getSimpleName();
  /**
   * 86,400,000 ms, which still fits in an int.
   */
  private static final int DAY_IN_MS = 1000 * 60 * 60 * 24;

  private static final int MIN_DAYS_DIFFERENCE = 2;
  /**
   * find() is used with this pattern, so the marker may appear anywhere in the name, for example
   * "cache_TEMP_42_x".
   */
  private static final Pattern TEMP_KEYWORD_PATTERN = Pattern.compile("_TEMP_\\d+");

  private FileUtils() { }

  /**
   * Reads the JSON file from the assets and creates a JSON object from the file.
   *
   * @param assetManager the asset manager to be used from the application context.
   *                     This should not be null
   * @param fileName the name of the JSON file
   * @return the JSONObject created from the file, or an empty JSONObject on failure
   */
  public static JSONObject readJsonFile(AssetManager assetManager, String fileName) {
    try (BufferedReader inputReader = new BufferedReader(
              new InputStreamReader(assetManager.open(fileName), StandardCharsets.UTF_8))) {
      StringBuilder stringBuilder = new StringBuilder();
      String line;
      while ((line = inputReader.readLine()) != null) {
        stringBuilder.append(line);
      }
      // Lines are joined without separators, which is harmless for JSON since newlines are only
      // whitespace there.
      return new JSONObject(stringBuilder.toString());
    } catch (IOException | JSONException e) {
      Log.e(TAG, "Exception occurred while reading file:", e);
    }
    // Any read or parse failure yields an empty object rather than null, so callers never need a
    // null check.
    return new JSONObject();
  }

  /**
   * Clean up the temporary directories created in DataStore rootDir.
   * Directories whose name contains _TEMP_ followed by digits are removed
   * when their last modification is more than two whole days old.
   * Other entries are searched recursively.
   *
   * @param dataStoreDirectory the root directory of the DataStore.
   */
  public static void removeTempDirectories(File dataStoreDirectory) {
    // Reference time for the entries of this directory
    long currentTimeMs = System.currentTimeMillis();

    // listFiles() returns null for a plain file, and for a directory on an I/O error; both are
    // skipped.
    final File[] entries = dataStoreDirectory.listFiles();
    if (entries != null) {
      for (File entry : entries) {
        final String name = entry.getName();
        final Matcher matcher = TEMP_KEYWORD_PATTERN.matcher(name);
        if (matcher.find() && entry.isDirectory()) {
          long lastModifiedDiffMs = currentTimeMs - entry.lastModified();
          // Integer division truncates, so with MIN_DAYS_DIFFERENCE of 2 a directory must be at
          // least 3 whole days old; 2.9 days gives daysDiff 2 and it is kept.
          final long daysDiff = lastModifiedDiffMs / DAY_IN_MS;
          if (daysDiff > MIN_DAYS_DIFFERENCE) { // 2 days difference
            Log.i(TAG, String.format("Removing temp directory: %s", name));
            deleteDirectory(entry);
          }
        } else { // Check that this directory contains _TEMP_ directories that must be deleted
          // Plain files also land here; for them listFiles() gives null and the call returns
          // immediately.
          removeTempDirectories(entry);
        }
      }
    }
  }

  /**
   * Delete a directory and all of its subdirectories.
   *
   * @param directory the directory and the subdirectories that will be removed
   * @return whether the removal has finished successfully for this directory
   */
  public static boolean deleteDirectory(File directory) {
    File[] allContents = directory.listFiles();
    if (allContents != null) {
      for (File file : allContents) {
        deleteDirectory(file);
      }
    }
    // Children are deleted first because File.delete() fails on a non-empty directory; the return
    // value reflects only this directory.
    return directory.delete();
  }
}
