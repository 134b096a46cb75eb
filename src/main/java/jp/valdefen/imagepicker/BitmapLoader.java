/*
 * Turns an image behind a content URI into a Base64 PNG string on an AsyncTask background thread,
 * then hands it to a listener. When a positive size is given, the task first reads only the image
 * bounds to choose a power-of-two inSampleSize. It then decodes the pixels and scales the longest
 * side down to size with a Matrix. EXIF orientation is added to the same matrix, so one
 * createBitmap call resizes and reorients together. The URI is opened three times: for bounds,
 * pixels and EXIF. Any failure is delivered to the listener as an empty string.
 */
package jp.valdefen.imagepicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapLoader {
    public interface BitmapLoaderListener {
        void onFinished(String base64);
    }

    public static class BitmapLoadTask extends AsyncTask<String, Void, String> {
        public Uri uri;
        public ContentResolver resolver;
        /**
         * Target length of the longest side in pixels; zero or negative skips both the bounds pass
         * and the scaling.
         */
        public int sampleSize = -1;
        public BitmapLoaderListener listener;
        /**
         * Bound to the Looper of the thread that constructs the task, so the listener runs on that
         * thread.
         */
        public Handler handler = new Handler();

        public BitmapLoadTask(ContentResolver resolver, Uri uri, int size, BitmapLoaderListener listener) {
            this.uri = uri;
            this.resolver = resolver;
            this.sampleSize = size;
            this.listener = listener;
        }

        /**
         * A fresh stream is opened because the bounds pass has already consumed the previous one;
         * null options decode at full resolution.
         */
        public final Bitmap decodeBitmap(BitmapFactory.Options options) throws Exception {
            Bitmap bitmap = null;
            InputStream in = resolver.openInputStream(uri);
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            return bitmap;
        }

        /**
         * Only outWidth and outHeight are filled, and no pixels are allocated; the flag is reset
         * afterwards so the same options object can then decode pixels.
         */
        public final void decodeBounds(BitmapFactory.Options options) throws Exception {
            options.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            options.inJustDecodeBounds = false;
        }

        // EXIFの向きを行列に反映する。変換が必要なければfalse
        public final boolean applyExifOrientation(Matrix matrix) throws Exception {
            // EXIF is read from its own stream because both decode passes have consumed theirs.
            InputStream in = resolver.openInputStream(uri);
            ExifInterface exif;
            try {
                exif = new ExifInterface(in);
            } finally {
                in.close();
            }

            // Undefined and normal orientations need no transform. Returning false lets the caller
            // skip re-creating the bitmap when no resize is needed either.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                    return false;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1f, 1f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180f);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postScale(1f, -1f);
                    break;
                // Post-operations append after any resize scale already in the matrix, so the
                // order is scale, then rotate, then mirror.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90f);
                    matrix.postScale(-1f, 1f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90f);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(-90f);
                    matrix.postScale(-1f, 1f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(-90f);
                    break;
                // Unrecognised values fall through to return true with no transform added, so the
                // bitmap is still re-created.
                default:
                    break;
            }
            return true;
        }

        @Override
        public String doInBackground(String... strings) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options options = null;
                if (sampleSize > 0) {
                    options = new BitmapFactory.Options();
                    decodeBounds(options);
                    // Example: a 4000x3000 source with size 1000 gives inSampleSize 2, so the
                    // decode yields 2000x1500.
                    options.inSampleSize = calculateInSampleSize(options, sampleSize);
                }

                bitmap = decodeBitmap(options);

                // These are the decoded dimensions, after subsampling. A stream that BitmapFactory
                // cannot decode gives null here, and the resulting exception is caught below.
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                boolean resize = false;
                Matrix mat = new Matrix();

                if (sampleSize > 0 && (w > sampleSize || h > sampleSize)) {
                    // The scale comes from the longer side: 1000 / 2000 = 0.5 turns 2000x1500 into
                    // 1000x750.
                    float s = (w > h) ? (float) sampleSize / (float) w : (float) sampleSize / (float) h;
                    mat.postScale(s, s);
                    resize = true;
                }

                // A non-short-circuit OR, so the EXIF orientation is always applied to the matrix
                // even when a resize was already needed.
                resize |= applyExifOrientation(mat);

                if (resize) {
                    // The full source rectangle is mapped through the matrix, which sets the
                    // output size and rotation; true enables filtering while scaling.
                    bitmap = Bitmap.createBitmap(
                        bitmap,
                        0, 0,
                        w, h,
                        mat,
                        true
                    );
                }
            } catch (Exception e) {
                // Any failure, including a null bitmap, yields null, which onPostExecute turns
                // into an empty string.
                return null;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect. NO_WRAP keeps the Base64
            // output on a single line.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }

        @Override
        public void onPostExecute(final String result) {
            // onPostExecute already runs on the main thread. Posting defers the callback to a
            // later turn of the handler's message queue.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFinished(result == null ? "" : result);
                    }
                }
            });
        }
    }

    /**
     * The ratio comes from the shorter side, and the result is the largest power of two strictly
     * below that ratio, or 1 when the ratio is 2 or less. Example: 4000x3000 with size 1000 gives
     * ratio 3, so the result is 2. A ratio of 5 gives 4, and a ratio of 8 also gives 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int size) {
        int height = options.outHeight;
        int width = options.outWidth;
        int ratio = 1;
        if (height > size || width > size) {
            if (width > height) {
                ratio = Math.max(1, (int) Math.floor((float)height / (float)size));
            } else {
                ratio = Math.max(1, (int) Math.floor((float)width / (float)size));
            }
        }

        int inSampleSize = 1;
        while (inSampleSize * 2 < ratio) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Must be called on a thread with a Looper, since the task creates its Handler in its
     * constructor.
     */
    public static void load(Activity activity, String uriStr, int size, BitmapLoaderListener listener) {
        Uri uri = Uri.parse(uriStr);
        new BitmapLoadTask(activity.getContentResolver(), uri, size, listener).execute();
    }
}
