/*
 * A view-less Fragment that starts the gallery picker or the camera and routes the activity result
 * back to a listener as a URI string. The intended sequence is create, setImagePickerListener,
 * open or openCamera, the callback, then dispose. create gives the fragment its ContentResolver
 * and Handler, and dispose removes the fragment and clears those fields. For the camera, a
 * MediaStore row is inserted first as the output target. That row is deleted on cancel and used as
 * the result when the returned intent has no URI. Both onPicked and onCancel are posted through
 * the handler rather than called directly.
 */
package jp.valdefen.imagepicker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

public class ImagePicker extends Fragment {

    public interface ImagePickerListener {
        void onPicked(String uri);
        void onCancel();
    }

    public static final String TAG = "ImagePicker";
    public static final int REQUEST_IMAGE_PICK = 1;
    public static final int REQUEST_CAMERA_PICK = 2;

    /**
     * The transaction is committed asynchronously, so the fragment may not be attached yet when
     * this returns. open and openCamera need it attached in order to start an activity.
     */
    public static ImagePicker create(Activity activity) {
        ImagePicker picker = new ImagePicker();
        picker.handler = new Handler();
        picker.contentResolver = activity.getContentResolver();

        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(picker, TAG);
        transaction.commit();

        return picker;
    }

    /**
     * getActivity() is used, so this must be called while the fragment is still attached.
     */
    public void dispose() {
        FragmentManager manager = getActivity().getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(this);
        transaction.commit();

        contentResolver = null;
        imagePickerListener = null;
        handler = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Both requests share this path; any other request code is ignored.
        case REQUEST_IMAGE_PICK:
        case REQUEST_CAMERA_PICK:
            if (resultCode != Activity.RESULT_OK) {
                // The row reserved for a capture that was not taken stays empty, so it is removed.
                if (requestCode == REQUEST_CAMERA_PICK && saveUri != null) {
                    contentResolver.delete(saveUri, null, null);
                }
                handler.post(new Runnable() {
                    public void run() {
                        if (imagePickerListener != null) {
                            imagePickerListener.onCancel();
                        }
                    }
                });
                return;
            }

            // If the camera result carries no URI, the row inserted by openCamera is reported
            // instead.
            Uri uri = data != null ? data.getData() : null;
            if (requestCode == REQUEST_CAMERA_PICK && uri == null) {
                uri = saveUri;
            }
            // A missing URI reaches the listener as an empty string, never as null.
            final String uriString = (uri == null) ? "" : uri.toString();
            handler.post(new Runnable() {
                public void run() {
                    if (imagePickerListener != null) {
                        imagePickerListener.onPicked(uriString);
                    }
                }
            });
        }
    }

    public void open() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, REQUEST_IMAGE_PICK); 
    }

    /**
     * Written by openCamera and read when the camera result arrives.
     */
    public Uri saveUri;
    public void openCamera() {
        // The millisecond timestamp gives each capture its own title.
        String name = System.currentTimeMillis() + ".jpg";
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.TITLE, name);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Pre-inserting the row gives the camera app a content URI to write into through
        // EXTRA_OUTPUT.
        saveUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        startActivityForResult(intent, REQUEST_CAMERA_PICK);
    }

    public ImagePickerListener imagePickerListener;
    public void setImagePickerListener(ImagePickerListener listener) {
        imagePickerListener = listener;
    }

    /**
     * Set in create and nulled in dispose, so results must arrive before dispose is called.
     */
    public ContentResolver contentResolver;
    public Handler handler;
}
