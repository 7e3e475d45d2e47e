package com.amazon.alexa.datastore.packagemanager.storage;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Misc handler class for taking care of basic I/O operations with local file system.
 */
public class FileSystemAccessor {

    private static final String TAG = FileSystemAccessor.class.getName();

    public static final String UTF_8 = "UTF-8";

    public FileSystemAccessor() {
    }

    /**
     * Write the given content to the file.
     *
     * @param parentDirectory Parent directory of the file to be persisted to.
     * @param fileName Name of the file in which content needs to be persisted
     * @param content Content of the file.
     * @throws IOException when file not persisted
     */
    public void write(final String parentDirectory,
                      final String fileName,
                      final String content) throws IOException {

        // The path is built by plain concatenation, so fileName may hold subdirectories;
        // parentFile is its real parent.
        final File resourceFile = new File(parentDirectory + File.separator + fileName);
        File parentFile = resourceFile.getParentFile();

        if (parentFile.exists()) {
            if (!parentFile.isDirectory()) {
                String msg = "Provided storage path is not a directory: " + parentDirectory;
                Log.e(TAG, msg);
                throw new IOException(msg);
            }
            Log.d(TAG, "Parent data directory directory already exists " + parentDirectory);
        } else {
            // mkdirs also creates missing ancestors; it returns false if the directory could not
            // be created.
            if (parentFile.mkdirs()) {
                Log.d(TAG, "New directory created: " + parentDirectory);
            } else {
                String msg = "Error while create new directory : " + parentDirectory;
                Log.e(TAG, msg);
                throw new IOException(msg);
            }
        }

        Log.d(TAG, "Persisting data in the file: " + resourceFile.getPath());
        // Opening the stream truncates any existing file, so a failure mid-write leaves partial
        // content.
        try (OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(resourceFile),
                StandardCharsets.UTF_8)) {
            fileWriter.write(content);
            fileWriter.flush();
        }
        Log.d(TAG, "File content persisted successfully : " + resourceFile.getPath());
    }


    /**
     * Read the content of the file, with the line breaks removed.
     *
     * @param parentDirectory Parent directory of the file to be read from.
     * @param fileName Name of the file in which content needs to read from.
     * @return Contents of given file read as string.
     * @throws IOException when file not read
     */
    public String read(final String parentDirectory,
                       final String fileName) throws IOException {

        final File resourceFile = new File(parentDirectory + File.separator + fileName);
        Log.d(TAG, "Reading file: " + resourceFile.getPath());
        final StringBuilder contentBuilder = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(resourceFile),
                                                            StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined with no separator, so "a\nb" reads back as "ab".
                contentBuilder.append(line);
            }
        }
        Log.d(TAG, "File read successfully : " + resourceFile.getPath());
        return contentBuilder.toString();
    }

    public ObjectNode readJsonFile(String parentDirectory, String fileName) throws IOException {
        final ObjectMapper mapper = new ObjectMapper();

        final File resourceFile = new File(parentDirectory + File.separator + fileName);

        // Returns null rather than throwing when the file is missing or is a directory.
        if (resourceFile.exists() && resourceFile.isFile()) {
            return mapper.readValue(resourceFile, ObjectNode.class);
        } else {
            Log.e(TAG, "File resource does not exist for " + resourceFile.getAbsolutePath());
        }

        return null;
    }

    /**
     * Method to remove a given directory and all its files
     *
     * @param directory directory path
     *
     */
    public void removeDirectory(final String directory) throws IOException {
        try {
            File fileToBeDeleted = new File(directory);
            // A missing or non-directory path is logged and ignored, not treated as an error.
            if (!fileToBeDeleted.exists() || !fileToBeDeleted.isDirectory()) {
                String msg = "Provided invalid storage path to be deleted: " + directory;
                Log.e(TAG, msg);
                return;
            }
            if (deleteDirectory(fileToBeDeleted)) {
                Log.d(TAG, String.format("Successfully removed directory: %s.", directory));
            } else {
                Log.e(TAG, String.format("Could not remove directory: %s.", directory));
            }
        } catch (IOException e) {
            final String msg = "Exception in deleting directory on path : " + directory;
            Log.e(TAG, msg, e);
            throw new IOException(e);
        }
    }

    /**
     * Renames the root with the temp directory avoiding window of no read of the root folder.
     */
    public boolean replaceDirectory(String tmp, String root, String toBeDeletedDir) {

        File rootFile = new File(root);
        File tmpFile = new File(tmp);
        File toBeDeleted = new File(toBeDeletedDir);

        Log.d(TAG, "Starting renaming of directory: " + tmp);
        // If root is absent the first rename is skipped and tmp simply becomes root.
        if (rootFile.exists()) {
            // Root is moved aside first because renameTo onto an existing directory generally
            // fails; the caller deletes to_be_deleted afterwards.
            if (!rootFile.renameTo(toBeDeleted)) {
                Log.e(TAG, "Unable to rename root directory : " + rootFile.getAbsolutePath() +
                        " " + toBeDeleted.getAbsolutePath());
                return false;
            }
        }
        Log.d(TAG, "Renamed root to to_be_deleted: " + toBeDeleted.getAbsolutePath());
        // If this rename fails, root is already moved to to_be_deleted and is not restored.
        if (tmpFile.renameTo(rootFile)) {
            Log.d(TAG, "Renamed temp to root : " + tmpFile.getAbsolutePath() + "&&& " + root);
        } else {
            Log.e(TAG, "Unable to rename temp directory : " + tmpFile.getAbsolutePath() +
                    " " + rootFile.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * Reads the whole file, joining its lines with a newline.
     *
     * @param path path prefix, directly concatenated with the file name
     * @param filename name of the file
     *
     * @return file content
     */
    public String readFile(final String path, final String filename) throws IOException {

        // No separator is inserted, so path must end with one, e.g. "/data/" + "a.json".
        try (FileInputStream fis = new FileInputStream(path + filename);
             InputStreamReader isr = new InputStreamReader(fis, UTF_8);
             BufferedReader bufferedReader = new BufferedReader(isr)) {
            final List<String> lines = new ArrayList<>();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                lines.add(line);
            }
            // Lines are joined with "\n" and no trailing newline, unlike read, which drops line
            // breaks.
            return StringUtils.join(lines.iterator(), "\n");
        }
    }

    private boolean deleteDirectory(File directoryToBeDeleted) throws IOException {
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                // Children are deleted before their directory, because File.delete fails on a
                // non-empty directory; child failures are ignored and show up only through the
                // final delete.
                deleteDirectory(file);
            }
        }
        return directoryToBeDeleted.delete();
    }
}
