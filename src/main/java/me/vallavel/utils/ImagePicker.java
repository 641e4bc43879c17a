/*
 * Lets an activity get an image from a camera app or the gallery, with an optional crop step.
 * performPick opens a chooser with request code 0 and remembers the camera output Uri and crop
 * options; the activity must pass its results to handleOnActivityResult, which either starts a
 * crop with request code 1 or hands the image Uri to the listener. The pending Uris and crop
 * options live in fields, so the activity should call handleOnSaveInstanceState and
 * handleOnRestoreInstanceState to keep them across recreation.
 */
package me.vallavel.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.vallavel.R;

public class ImagePicker {
    /**
     * Request codes 0 and 1; a result from any other request in the activity that uses these codes
     * would also be consumed here.
     */
    private static final int REQUEST_PICK = 0;
    private static final int REQUEST_CROP = 1;
    private static final String DATA_TYPE = "image/jpeg";
    /**
     * Crop action used with the extras below; performCrop returns false when no installed activity
     * handles it.
     */
    private static final String ACTION_CROP = "com.android.camera.action.CROP";

    private static final String PARAM_CROP = "crop";
    private static final String PARAM_ASPECT_X = "aspectX";
    private static final String PARAM_ASPECT_Y = "aspectY";
    private static final String PARAM_OUTPUT_X = "outputX";
    private static final String PARAM_OUTPUT_Y = "outputY";

    private static final String KEY_CAMERA_URI = "camera_uri";
    private static final String KEY_CROP_URI = "crop_uri";
    private static final String KEY_CROP_OPTIONS = "crop_options";

    private Activity mActivity;

    private Uri mCameraOutputUri;

    private Uri mCropOutputUri;
    private CropOptions mCropOptions;

    private OnImagePickListener mPickCallback = null;

    public ImagePicker(Activity activity) {
        mActivity = activity;
    }

    public void setImagePickListener(OnImagePickListener listener) {
        mPickCallback = listener;
    }

    /**
     * Returns true only when it consumed a result, meaning RESULT_OK with code 0 or 1; any other
     * result returns false and leaves the pending state unchanged.
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode != -1) {
            if (requestCode == REQUEST_PICK) {

                // A null data intent, or one whose action is ACTION_IMAGE_CAPTURE, means a camera
                // wrote to mCameraOutputUri; any other intent carries the gallery Uri in getData.
                boolean isCamera = true;
                if (data != null) {
                    final String action = data.getAction();
                    if (action == null || !action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                        isCamera = false;
                    }
                }

                final Uri imgUri = isCamera ? mCameraOutputUri : data.getData();

                if (imgUri != null) {
                    boolean isCropping = false;
                    // With crop options set, the listener waits for the crop result instead; if no
                    // crop activity exists, the picked Uri goes straight to the listener.
                    if (mCropOptions != null) {
                        isCropping = performCrop(imgUri, mCropOptions);
                    }

                    if (!isCropping && mPickCallback != null)
                        mPickCallback.onImagePick(imgUri);
                } else {
                    Toast.makeText(mActivity, R.string.error_invalid_path, Toast.LENGTH_SHORT).show();
                }

                // Cleared once the pick result is handled, so a later result can't reuse this
                // camera file.
                mCameraOutputUri = null;

                return true;
            } else if (requestCode == REQUEST_CROP) {
                // Set by performCrop before launch, or by restore after the activity was
                // recreated.
                if (mPickCallback != null)
                    mPickCallback.onImagePick(mCropOutputUri);

                mCropOptions = null;
                mCropOutputUri = null;

                return true;
            }
        }

        return false;
    }

    /**
     * Null fields are saved as null and come back as null on restore.
     */
    public void handleOnSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_CAMERA_URI, mCameraOutputUri);
        outState.putParcelable(KEY_CROP_URI, mCropOutputUri);
        outState.putParcelable(KEY_CROP_OPTIONS, mCropOptions);
    }

    public void handleOnRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        mCameraOutputUri = savedInstanceState.getParcelable(KEY_CAMERA_URI);
        mCropOutputUri = savedInstanceState.getParcelable(KEY_CROP_URI);
        mCropOptions = savedInstanceState.getParcelable(KEY_CROP_OPTIONS);
    }

    public void performPick() {
        performPick(null);
    }

    /**
     * Prepares a timestamped file in the public Pictures directory for camera output, adds one
     * explicit capture intent for each resolving camera activity as an initial chooser entry, and
     * offers a JPEG gallery pick as the main choice.
     */
    public void performPick(CropOptions cropOptions) {
        final File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), createFileName());
        final Uri outputImageFileUri = Uri.fromFile(outputFile);

        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = mActivity.getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputImageFileUri);
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent();
        galleryIntent.setType(DATA_TYPE);
        galleryIntent.setAction(Intent.ACTION_PICK);
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        // Stored before launching so the result handler can find the camera file and the crop
        // options.
        mCropOptions = cropOptions;
        mCameraOutputUri = outputImageFileUri;

        mActivity.startActivityForResult(chooserIntent, REQUEST_PICK);
    }

    /**
     * Returns false if no activity handles the crop action, so the caller delivers the uncropped
     * image; the cropped output goes to an images folder under the app's external directory.
     */
    public boolean performCrop(Uri uri, CropOptions options) {
        try {
            final Intent intent = new Intent(ACTION_CROP);
            intent.setDataAndType(uri, DATA_TYPE);
            intent.putExtra(PARAM_CROP, "true");
            intent.putExtra(PARAM_ASPECT_X, options.aspectX);
            intent.putExtra(PARAM_ASPECT_Y, options.aspectY);
            intent.putExtra(PARAM_OUTPUT_X, options.outputX);
            intent.putExtra(PARAM_OUTPUT_Y, options.outputY);

            final String path = FileUtils.getAppExternalDirectory(mActivity) + "/images/";
            final File file = FileUtils.createNewFile(path, createFileName());

            // Kept in a field so the REQUEST_CROP result knows where the cropped image was
            // written.
            mCropOutputUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCropOutputUri);

            mActivity.startActivityForResult(intent, REQUEST_CROP);
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Name built from current milliseconds, e.g. img_<millis>.jpg; two calls in the same
     * millisecond give the same name.
     */
    private String createFileName() {
        return "img_" + System.currentTimeMillis() + ".jpg";
    }

    public interface OnImagePickListener {
        void onImagePick(Uri imageUri);
    }

    /**
     * Parcelable so it can travel in saved instance state; writeToParcel and the Parcel
     * constructor use the same order, aspectX, aspectY, outputX, outputY, and must stay matched.
     */
    public static class CropOptions implements Parcelable {

        private final int aspectX;
        private final int aspectY;
        private final int outputX;
        private final int outputY;

        public CropOptions(int aspectX, int aspectY, int outputX, int outputY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            this.outputX = outputX;
            this.outputY = outputY;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.aspectX);
            dest.writeInt(this.aspectY);
            dest.writeInt(this.outputX);
            dest.writeInt(this.outputY);
        }

        private CropOptions(Parcel in) {
            this.aspectX = in.readInt();
            this.aspectY = in.readInt();
            this.outputX = in.readInt();
            this.outputY = in.readInt();
        }

        public static final Creator<CropOptions> CREATOR = new Creator<CropOptions>() {
            public CropOptions createFromParcel(Parcel source) {
                return new CropOptions(source);
            }

            public CropOptions[] newArray(int size) {
                return new CropOptions[size];
            }
        };
    }
}
