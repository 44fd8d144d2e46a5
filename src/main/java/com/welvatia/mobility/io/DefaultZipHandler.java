/*
 * Extracts a zip stream into a folder under the app's private files directory, copying each file
 * entry through a 2 KB buffer. Every entry name goes through resolveEntryFile, which compares
 * canonical paths and throws IOException for names that land outside the target folder. Directory
 * entries become folders, and file entries get their parent folders created, so archives without
 * separate directory entries still extract. The zip stream is closed in a finally block on success
 * or failure, which also closes the caller's input stream.
 */
package com.welvatia.mobility.io;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DefaultZipHandler implements ZipHandler {
    @Override
    public void unzip(InputStream inputStream, String unzipDestPath, Context context) throws IOException {
        ZipInputStream zipIn = null;
        byte[] buffer = new byte[2048];
        try {
            File wwwRootFile = new File(context.getFilesDir(), unzipDestPath);

            zipIn = new ZipInputStream(new BufferedInputStream(inputStream));

            // The root folder is created before any entry is written; mkdir's result is ignored,
            // so a folder that already exists is simply reused.
            wwwRootFile.mkdir();

            ZipEntry currentZipFileEntry = zipIn.getNextEntry();
            while (currentZipFileEntry != null) {
                if (currentZipFileEntry.isDirectory()) {
                    File directory = resolveEntryFile(wwwRootFile, currentZipFileEntry.getName());
                    directory.mkdirs();
                } else {
                    // Unzip contents of zip file
                    BufferedOutputStream bufferedOutputStream = null;
                    try {
                        // Get the destination path and create an output
                        // stream to that destination; its folders need no entries of their own
                        File outputFile = resolveEntryFile(wwwRootFile, currentZipFileEntry.getName());
                        // Parent folders are created on demand because an entry such as
                        // "css/app.css" may arrive with no "css/" entry before it.
                        outputFile.getParentFile().mkdirs();
                        bufferedOutputStream = new BufferedOutputStream(
                                new FileOutputStream(outputFile),
                                buffer.length);

                        // Read bytes from stream and send them to destination
                        int numBytes = -1;
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive, so this loop copies exactly one file.
                        while ((numBytes = zipIn.read(buffer, 0, buffer.length)) != -1) {
                            bufferedOutputStream.write(buffer, 0, numBytes);
                        }

                        bufferedOutputStream.flush();
                    } finally {
                        if (bufferedOutputStream != null) {
                            bufferedOutputStream.close();
                        }

                        // Runs even when writing fails, so the stream is positioned for the next
                        // getNextEntry call.
                        zipIn.closeEntry();
                    }
                }

                currentZipFileEntry = zipIn.getNextEntry();
            }
        } finally {
            if (zipIn != null) {
                zipIn.close();
            }
        }
    }

    // Resolves an entry name against the root folder, rejecting entries that would land outside of it
    private File resolveEntryFile(File rootFolder, String entryName) throws IOException {
        File entryFile = new File(rootFolder, entryName);
        String rootPath = rootFolder.getCanonicalPath();
        String entryPath = entryFile.getCanonicalPath();
        // Example: root /files/www with entry "../x" resolves to /files/x and is rejected; the
        // added separator keeps a sibling such as /files/www2 from passing the prefix test.
        if (!entryPath.equals(rootPath) && !entryPath.startsWith(rootPath + File.separator)) {
            throw new IOException("Zip entry is outside of the target folder: " + entryName);
        }
        return entryFile;
    }
}
