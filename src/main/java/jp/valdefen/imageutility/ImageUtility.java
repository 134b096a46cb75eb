/*
 * Static helpers for image storage. They return shared and app-specific picture directories, check
 * that a URI points at an image, and map a file extension to a MIME type. They also register an
 * image file in the media library in one of two ways. saveToPhotoLibrary copies the file into a
 * directory and asks the media scanner to index it. saveToMediaStore inserts a MediaStore row and
 * streams the file's bytes into it. Both report through OnImageRegisterListener with a success
 * flag and a URI string.
 */
package jp.valdefen.imageutility;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class ImageUtility {
    public interface OnImageRegisterListener {
        /**
         * The URI is null for saveToPhotoLibrary's directory, same-file and copy failures, and an
         * empty string for the other failures.
         */
        void onRegistered(boolean isSuccess, String uri);
    }

    public static String getPictureDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
    }

    public static String getDCIMDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    }

    public static String getAppPictureDirectory(Activity activity) {
        // App-specific external storage, unlike the shared public directories returned by the two
        // methods above.
        return activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
    }

    public static String getAppDCIMDirectory(Activity activity) {
        return activity.getExternalFilesDir(Environment.DIRECTORY_DCIM).toString();
    }

    /**
     * Returns true only when the query yields a first row whose MIME_TYPE begins with "image/". A
     * missing row, a null cursor or a null type all give false.
     */
    public static boolean existsUri(Activity activity, String uriStr) {
        Uri uri = Uri.parse(uriStr);
        Cursor cursor = activity
            .getApplicationContext()
            .getContentResolver()
            .query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                final String mimeType = cursor.getString(0);
                return mimeType != null && mimeType.startsWith("image/");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public static String getMimeType(String path) {
        final String extension;
        // The last dot in the whole path is used, and index > 0 treats a path starting with its
        // only dot as having no extension. Example: "dir/img.jpg" gives "jpg" and "image/jpeg",
        // while "/a.b/file" gives "b/file", which maps to null.
        final int index = path.lastIndexOf(".");
        if (index > 0) {
            extension = path.substring(index + 1);
        } else {
            extension = null;
        }

        final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        return extension != null ? mimeTypeMap.getMimeTypeFromExtension(extension) : null;
    }

    public static void mediaScan(
        @NonNull final Activity activity,
        @NonNull final String path,
        final OnImageRegisterListener listener
    ) {
        mediaScan(activity, new String[]{path}, listener);
    }

    /**
     * ファイルを保存ディレクトリにコピーし、メディアスキャンで登録する
     *
     * @param saveDir 　　　 　保存ディレクトリ
     */
    public static void saveToPhotoLibrary(
        @NonNull final Activity activity,
        @NonNull final String filePath,
        @NonNull final String saveDir,
        final OnImageRegisterListener listener
    ) {
        // mkdir creates only the last path level, so a missing parent leads to a false report.
        final File directory = new File(saveDir);

        if (!directory.exists()) {
            if (!directory.mkdir()) {
                if (listener != null) {
                    listener.onRegistered(false, null);
                }
                return;
            }
        }

        File file = new File(filePath);
        File newFile = new File(directory, file.getName());

        // Copying a file onto itself is refused, because opening the FileOutputStream would
        // truncate the source before it was read.
        if (file.equals(newFile)) {
            if (listener != null) {
                listener.onRegistered(false, null);
            }
            return;
        }

        FileInputStream    iStream = null;
        FileOutputStream   oStream = null;
        FileChannel        iChannel = null;
        FileChannel        oChannel = null;
        try {
            iStream = new FileInputStream(file);
            iChannel = iStream.getChannel();

            oStream = new FileOutputStream(newFile);
            oChannel = oStream.getChannel();

            iChannel.transferTo(0, iChannel.size(), oChannel);
        } catch (IOException io) {
            if (listener != null) {
                listener.onRegistered(false, null);
            }
            return;

        } finally {
            // Closing each stream also closes its channel, so the channel closes that follow have
            // nothing left to release.
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException io) {}
            }
            if (oStream != null) {
                try {
                    oStream.close();
                } catch (IOException io) {}
            }
            if (iChannel != null) {
                try {
                    iChannel.close();
                } catch (IOException io) {}
            }
            if (oChannel != null) {
                try {
                    oChannel.close();
                } catch (IOException io) {}
            }
        }

        // The listener is called later, from the scan callback, rather than here.
        mediaScan(activity, new String[]{newFile.getPath()}, listener);
    }

    public static void saveToMediaStore(
            @NonNull final Activity activity,
            @NonNull final String filePath,
            @NonNull final String relativePath,
            final OnImageRegisterListener listener
    ) {
        File file = new File(filePath);
        // Seconds are used because the MediaStore date columns are in seconds.
        long time = System.currentTimeMillis() / 1000;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(filePath));
        values.put(MediaStore.MediaColumns.DATE_ADDED, time);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // On Q and later, RELATIVE_PATH (for example "Pictures/Sub") places the file, and
        // IS_PENDING hides the row until its bytes are written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }

        ContentResolver resolver = activity.getContentResolver();

        Uri contentUri;
        String collection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = MediaStore.VOLUME_EXTERNAL_PRIMARY;
        } else {
            collection = "external";
        }
        contentUri = MediaStore.Images.Media.getContentUri(collection);

        // Stays true unless the copy completes; while true, the listener reports false with an
        // empty string.
        boolean errored = true;
        // The row exists before any bytes are copied, so a failure below must delete it.
        Uri uri = resolver.insert(contentUri, values);
        FileInputStream iStream = null;
        FileOutputStream oStream = null;
        FileChannel iChannel = null;
        FileChannel oChannel = null;
        try {
            iStream = new FileInputStream(file);
            iChannel = iStream.getChannel();

            // Mode "w" opens the row's file for writing; AutoCloseOutputStream closes the
            // descriptor when the stream is closed.
            ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "w", null);
            oStream = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
            oChannel = oStream.getChannel();

            iChannel.transferTo(0, iChannel.size(), oChannel);
            errored = false;
        } catch (IOException io) {
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                }
            }
            if (oStream != null) {
                try {
                    oStream.close();
                } catch (IOException e) {
                }
            }
            if (iChannel != null) {
                try {
                    iChannel.close();
                } catch (IOException e) {
                }
            }
            if (oChannel != null) {
                try {
                    oChannel.close();
                } catch (IOException e) {
                }
            }
        }

        // A failed copy's row is removed; a copied row's pending flag is cleared.
        if (errored) {
            resolver.delete(uri, null, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }

        if (listener != null) {
            // On success, the content URI of the new row is reported.
            listener.onRegistered(!errored, errored ? "" : uri.toString());
        }
    }

    public static void mediaScan(
        @NonNull final Activity activity,
        @NonNull final String[] paths,
        final OnImageRegisterListener listener
    ) {
        // Entries are null for paths whose extension maps to no known MIME type.
        String[] mimeTypes = new String[paths.length];
        for (int i = 0; i < paths.length; ++i) {
            mimeTypes[i] = getMimeType(paths[i]);
        }

        MediaScannerConnection.scanFile(
            activity,
            paths,
            mimeTypes,
            new MediaScannerConnection.OnScanCompletedListener() {
                // The scanner calls this once for each path, so the listener can fire several
                // times; a null URI means the path was not indexed.
                public void onScanCompleted(String path, Uri uri) {
                    if (listener != null) {
                        listener.onRegistered(uri != null, uri != null ? uri.toString() : "");
                    }
                }
            }
        );
    }
}
