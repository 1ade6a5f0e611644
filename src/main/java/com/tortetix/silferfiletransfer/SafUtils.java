/*
 * Helpers for Storage Access Framework documents. They convert tree URIs to readable storage
 * paths, walk or build folder paths under a DocumentFile root, open write streams, and match files
 * to tree URIs saved in preferences. Almost every method catches all exceptions and returns null,
 * false or an empty string, so callers must check for those values. toFilePath and
 * resolveVolumePath rely on FileBrowserFragment's storage roots, and the roots' order matters for
 * "primary".
 */
package com.tortetix.silferfiletransfer;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.KITKAT)
final class SafUtils {

    /**
     * Filled by init from the application instance; the other methods here use
     * MyApplication.instance directly.
     */
    static Context appContext = null;
    static ContentResolver contentResolver = null;

    /**
     * Converts a writable tree URI into the storage root's display name followed by the rest of
     * the path, or returns null when no storage root prefixes it.
     */
    static String toFilePath(String uriPath) {
        try {
            android.support.v4.provider.DocumentFile docfile = fromUriString(uriPath);
            if (docfile != null) {
                // The last segment has the form "volume:relative/path", which resolveVolumePath
                // turns into an absolute path.
                String lastSegment = docfile.getUri().getLastPathSegment();
                String disk = resolveVolumePath(lastSegment);
                if (disk != null)
                    uriPath = disk;
            }
            // The first root whose path prefixes the result wins, so the order of getStorageRoots
            // decides which root matches.
            for (FileEntry storage : FileBrowserFragment.getStorageRoots(false, 0L, null)) {
                if (uriPath.startsWith(storage.path)) {
                    return storage.name + uriPath.replace(storage.path, "");
                }
            }
        } catch (Exception E) {

        }
        return null;
    }

    /**
     * Maps "volume:rest" to an absolute path. "primary" resolves to the second storage root. Any
     * other volume matches the first root whose path ends with that id. For example
     * "primary:Download/a" becomes roots[1].path + "/Download/a".
     */
    static String resolveVolumePath(String segment) {
        String path = null;
        try {
            ArrayList<FileEntry> storageVolumes = FileBrowserFragment.getStorageRoots(false, 0L, null);
            // A segment with no colon makes indexOf return -1, substring throws, and the method
            // returns null.
            String volume = segment.substring(0, segment.indexOf(":"));
            // With only one storage root, "primary" finds no path and the result is null.
            if (volume.toLowerCase().equals("primary")) {
                if (storageVolumes.size() > 1)
                    path = storageVolumes.get(1).path;
            } else {

                for (FileEntry storage : storageVolumes) {
                    if (storage.path.endsWith(volume)) {
                        path = storage.path;
                        break;
                    }
                }
            }
            if (path != null)
                return path + File.separator + segment.substring(segment.indexOf(":") + 1);
        } catch (Exception E) {

        }

        return null;
    }

    /**
     * Must run before appContext or contentResolver are read, and leaves both null if the
     * application instance is unavailable.
     */
    static void init() {
        try {
            appContext = MyApplication.instance;
            contentResolver = MyApplication.instance.getContentResolver();
        } catch (Exception E) {

        }
    }

    static android.support.v4.provider.DocumentFile createFile(android.support.v4.provider.DocumentFile folder, String relPath) {

        String[] path;
        try {

            // Splitting on File.separator assumes the separator is "/", since split takes a
            // regular expression.
            if (relPath.startsWith(File.separator))
                path = relPath.substring(1).split(File.separator);
            else
                path = relPath.split(File.separator);


            android.support.v4.provider.DocumentFile wr = folder;
            // The loop stops early when findFile returns null or a folder reports it does not
            // exist, which leads to the null return.
            for (int i = 0; i < path.length && wr != null && wr.exists(); i++) {

                if (i == path.length - 1) {
                    return wr.createFile("*/*", path[i]);
                } else {
                    wr = wr.findFile(path[i]);
                }
            }
        } catch (Exception E) {
            E.printStackTrace();
        }
        return null;
    }


    /**
     * Follows each element of path by name from root and returns the final document, or null when
     * any step is missing.
     */
    static android.support.v4.provider.DocumentFile findPath(android.support.v4.provider.DocumentFile root, String path) {

        try {
            //ignoramos el slash inicial.
            if (path.startsWith(File.separator))
                path = path.substring(1);

            String[] pathElements = path.split(File.separator);
            int len = pathElements.length;
            android.support.v4.provider.DocumentFile folder = root;
            // Only intermediate folders are checked for existence; the final findFile result is
            // returned as found, null if absent.
            for (int i = 0; i < len; i++) {
                String element = pathElements[i];
                if (folder != null && folder.exists())
                    folder = folder.findFile(element);
                else
                    return null;
            }
            return folder;
        } catch (Exception E) {

        }
        return null;
    }

    /**
     * Returns the named child only if it exists and can be written, and null otherwise, including
     * when folder itself is null.
     */
    static android.support.v4.provider.DocumentFile findChild(android.support.v4.provider.DocumentFile folder, String name) {
        try {
            android.support.v4.provider.DocumentFile tmp = folder.findFile(name);
            if (tmp != null && tmp.exists() && tmp.canWrite())
                return tmp;
        } catch (Exception E) {

        }
        return null;
    }

    /**
     * Makes sure each folder in path exists under root, creating missing ones in order, and
     * returns false only when an exception is thrown.
     */
    static boolean ensurePath(android.support.v4.provider.DocumentFile root, String[] path) {

        try {
            android.support.v4.provider.DocumentFile wr = root;
            // If createDirectory returns null, the next findFile throws and the method returns
            // false.
            for (String element : path) {
                android.support.v4.provider.DocumentFile documFile = wr.findFile(element);
                if (documFile != null) {
                    if (documFile.exists())
                        wr = documFile;
                } else {
                    wr = wr.createDirectory(element);
                }
            }
            return true;
        } catch (Exception E) {
            E.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the document read-write through the content resolver. It returns null on failure, and
     * the caller owns the stream.
     */
    static FileOutputStream openOutputStream(android.support.v4.provider.DocumentFile file) {

        try {
            ParcelFileDescriptor pfd = MyApplication.instance.getContentResolver().openFileDescriptor(file.getUri(), "rw");
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            return fileOutputStream;
        } catch (Exception E) {
            return null;
        }
    }


    /**
     * Builds a DocumentFile for a tree URI string, returning it only when it exists and is
     * writable.
     */
    static android.support.v4.provider.DocumentFile fromUriString(String uriPath) {
        try {
            Uri uriTree = Uri.parse(uriPath);
            //se construye el documento de árbol por reflexión
            Class c = Class.forName("android.support.v4.provider.TreeDocumentFile");
            // TreeDocumentFile's constructor is not public, so it is made accessible and called
            // with a null parent.
            Constructor constructor = c.getDeclaredConstructor(new Class[]{android.support.v4.provider.DocumentFile.class, Context.class, Uri.class});
            constructor.setAccessible(true);
            android.support.v4.provider.DocumentFile folder = (android.support.v4.provider.DocumentFile) constructor.newInstance(null, MyApplication.instance, uriTree);

            // If the reflective build fails to produce an existing document, fromTreeUri is tried
            // instead; a reflection exception skips this and returns null.
            if (folder == null || !folder.exists()) {
                folder = android.support.v4.provider.DocumentFile.fromTreeUri(MyApplication.instance, uriTree);
            }
            if (folder != null && folder.exists() && folder.canWrite())
                return folder;


        } catch (Exception E) {

        }
        return null;
    }

    /**
     * Returns the file name's suffix from its last dot, including the dot, so "dir/a.tar.gz" gives
     * ".gz".
     */
    static String getFileExtension(String fullPath) {

        try {
            String fileName = "";
            String rutaSplit = fullPath;
            int pos = rutaSplit.lastIndexOf(File.separator);
            if (pos != -1)
                fileName = rutaSplit.substring(pos + 1);
            else
                fileName = rutaSplit;
            // A name without a dot gives pos -1, substring throws, and the method returns "".
            pos = fileName.lastIndexOf(".");
            return fileName.substring(pos);
        } catch (Exception E) {
            return "";
        }
    }

    /**
     * Finds the first saved tree URI whose writable root matches the given file by length, or
     * null.
     */
    static String findPersistedUri(File file) {
        try {
            SharedPreferences prefs = MyApplication.instance.getSharedPreferences("user_preference", Context.MODE_PRIVATE);

            String uriPath;
            int index= 0;
            //se recorren las uri guardadas como uri0, uri1, ...
            while (true) {
                // Keys are read as uri0, uri1 and so on; the scan stops at the first missing
                // index, so a gap hides every later entry.
                uriPath = prefs.getString("uri" + index, null);

                if (uriPath == null)
                    return null;

                try {
                    Uri uri = Uri.parse(uriPath);
                    android.support.v4.provider.DocumentFile root = android.support.v4.provider.DocumentFile.fromTreeUri(MyApplication.instance, uri);
                    android.support.v4.provider.DocumentFile fileDoc = android.support.v4.provider.DocumentFile.fromFile(file);
                    // The match rests only on equal length() values of the file and the tree root,
                    // and URIs that fail to parse or open are skipped.
                    if (root != null && root.exists() && root.canWrite()) {
                        if (fileDoc.length() == root.length())
                            return uriPath;
                    }
                } catch (Exception e) {

                }
                index+=1;
            }

        } catch (Exception E) {

        }
        return null;
    }

    /**
     * Turns a path into a Uri: a file Uri for an existing local file, or the parsed string when it
     * names a writable tree document, else null.
     */
    static Uri toFileUri(String path) {
        try {
            File file = new File(path);
            // Local files are checked first, so a string that is both an existing path and a tree
            // URI gets a file Uri.
            if (file.exists()) return Uri.fromFile(file);
            else {
                if (SafUtils.fromUriString(path)!=null)
                    return Uri.parse(path);
            }
        } catch (Exception e) {

        }
        return null;
    }



}
