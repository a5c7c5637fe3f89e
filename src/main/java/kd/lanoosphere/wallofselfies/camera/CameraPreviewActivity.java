/*
 * Shows a full-screen camera preview and lets the user toggle the flash and grid, switch cameras,
 * pick a gallery image or take a picture. A captured JPEG goes through BitmapWorkerTask, which
 * rotates, mirrors and crops it to the grid area. A gallery image goes through CropperActivity and
 * then BitmapResolverTask, which applies its EXIF rotation. Either path stores the bitmap in
 * result, shows it in ivResult and flips the ViewFlipper to the result page. From that page "next"
 * writes result to a cache JPEG and either returns its Uri or hands it to SelfieCategoryList,
 * depending on the "CameraState" extra. mCamera is released in onPause and after a capture, and
 * reopened in onResume or on retake, and each reopen replaces the Preview at index 0 of the
 * preview frame.
 */
package kd.lanoosphere.wallofselfies.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.data.WoSDatas;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.selfie.SelfieCategoryList;

public class CameraPreviewActivity extends Activity implements View.OnClickListener, Camera.PictureCallback {
    /**
     * These are the request codes for the gallery chooser and for CropperActivity, and
     * onActivityResult dispatches on them.
     */
    public static final int PICK_IMAGE = 12;
    public static final int CROP_IMAGE = 13;
    /**
     * This is the base name passed to WoShHelper.formatFileName for the temporary JPEG that
     * BitmapWorkerTask writes in order to read its EXIF orientation.
     */
    private String TMP_FILE = "tmp_picture";

    /**
     * mCamera is null after onPause or after a capture, and onResume and the retake button reopen
     * it from currentCameraId.
     */
    Camera mCamera;
    private Preview mPreview;

    private ImageView ivFlash;
    private ImageView ivGrid;
    private ImageView ivResult;

    private ViewFlipper viewFlipper;

    /**
     * result holds the processed picture that is on screen. Both tasks replace it, "next"
     * compresses it to a file, and onDestroy recycles it.
     */
    private Bitmap result;

    /**
     * state comes from the "CameraState" intent extra, and "next" compares it with "CameraAccount"
     * and "CameraSelfie".
     */
    private String state;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera_preview);

        state = getIntent().getStringExtra("CameraState");

        findViewById(R.id.iv_camera_flash).setOnClickListener(this);
        findViewById(R.id.iv_camera_grid).setOnClickListener(this);
        findViewById(R.id.iv_camera_turn).setOnClickListener(this);
        findViewById(R.id.iv_camera_gallery).setOnClickListener(this);
        findViewById(R.id.iv_camera_submit).setOnClickListener(this);
        findViewById(R.id.iv_camera_cancel).setOnClickListener(this);

        findViewById(R.id.tv_camera_result_cancel).setOnClickListener(this);
        findViewById(R.id.tv_camera_result_next).setOnClickListener(this);
        findViewById(R.id.tv_camera_result_retake).setOnClickListener(this);

        viewFlipper = (ViewFlipper) findViewById(R.id.vf_camera);
        ivGrid = (ImageView) findViewById(R.id.iv_preview_grid);
        ivFlash = (ImageView) findViewById(R.id.iv_camera_flash);
        ivResult = (ImageView) findViewById(R.id.iv_camera_result);

        // The camera must be open before the Preview is built, because the Preview takes both the
        // camera and currentCameraId, which openFrontFacingCamera sets.
        mCamera = openFrontFacingCamera();

        mPreview = new Preview(this, mCamera, currentCameraId);
        FrameLayout preview = (FrameLayout) findViewById(R.id.fl_camera_preview);
        // Index 0 draws the preview beneath the frame's other children. Every later rebuild
        // removes index 0 and adds the new Preview at the same place.
        preview.addView(mPreview, 0);

        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }

    int numberOfCameras;
    int cameraCurrentlyLocked;
    /**
     * This is the id of the open camera: 1 when more than one camera exists at start, otherwise 0.
     * turnCamera toggles it, and BitmapWorkerTask treats id 1 as the camera whose picture is
     * mirrored.
     */
    int currentCameraId;
    /**
     * This holds the flash button's cycle state. setFlash resets it to off whenever the open
     * camera has no usable flash.
     */
    private String currentFlashMode;

    /**
     * Opens camera 1 when more than one camera exists, otherwise camera 0, then applies the
     * portrait parameters. In onCreate, mCamera is still null while this runs, so hasFlash returns
     * false and setFlash starts with the button dimmed and currentFlashMode set to off.
     */
    private Camera openFrontFacingCamera() {
        Log.d("permission", "Perm : " + ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA));

        Camera cam;

        if (Camera.getNumberOfCameras() > 1) {
            cam = Camera.open(1);
            currentCameraId = 1;
        } else {
            cam = Camera.open(0);
            currentCameraId = 0;
        }

        setParams(cam);
        setFlash();
        return cam;
    }

    private void setParams(Camera cam) {
        Camera.Parameters params = cam.getParameters();

        // setRotation(270) asks the camera to turn saved JPEGs by 270 degrees, while
        // setDisplayOrientation(90) turns only the on-screen preview.
        params.set("orientation", "portrait");
        params.setRotation(270);
        cam.setDisplayOrientation(90);

        cam.setParameters(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_camera_flash:
                if (hasFlash()) {
                    Camera.Parameters params = mCamera.getParameters();

                    // The mode cycles from off to on to auto and back to off. Any current mode
                    // other than off or on is treated like auto and goes to off, and the icon is
                    // changed to match.
                    if (currentFlashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                        currentFlashMode = Camera.Parameters.FLASH_MODE_ON;
                        ivFlash.setImageResource(R.drawable.camera_flash);
                    } else if (currentFlashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                        currentFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
                        ivFlash.setImageResource(R.drawable.camera_flash_auto);
                    } else {
                        currentFlashMode = Camera.Parameters.FLASH_MODE_OFF;
                        ivFlash.setImageResource(R.drawable.camera_flash_off);
                    }

                    params.setFlashMode(currentFlashMode);
                    mCamera.setParameters(params);
                }
                break;

            case R.id.iv_camera_grid:
                // The grid is hidden with INVISIBLE rather than GONE, so it keeps its laid-out
                // size. BitmapWorkerTask crops to ivGrid's width and height.
                ivGrid.setVisibility(ivGrid.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                break;

            case R.id.iv_camera_turn:
                turnCamera();
                break;

            case R.id.iv_camera_gallery:
                Intent pickGallery = new Intent();
                pickGallery.setType("image/*");
                pickGallery.setAction(Intent.ACTION_GET_CONTENT);

                // The picked image's Uri comes back to onActivityResult under PICK_IMAGE, which
                // passes it on to CropperActivity.
                startActivityForResult(Intent.createChooser(pickGallery, "Select Photo"), PICK_IMAGE);
                break;

            case R.id.iv_camera_submit:
                try {
                    // The JPEG arrives in onPictureTaken on this activity. A RuntimeException from
                    // the camera is only printed, and the screen stays on the preview page.
                    mCamera.takePicture(null, null, this);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.iv_camera_cancel:
                finish();
                overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                break;

            case R.id.tv_camera_result_retake:
                // After a capture, mCamera has been released, so retake reopens the same camera
                // id, reapplies the parameters and swaps in a new Preview before flipping back to
                // the preview page.
                if (mCamera == null) {

                    findViewById(R.id.camera_placeholder).setVisibility(View.VISIBLE);
                    mCamera = Camera.open(currentCameraId);
                    setParams(mCamera);

                    FrameLayout preview = (FrameLayout) findViewById(R.id.fl_camera_preview);
                    preview.removeViewAt(0);
                    mPreview = new Preview(this, mCamera, currentCameraId);
                    preview.addView(mPreview, 0);
                }

                viewFlipper.showPrevious();
                break;

            case R.id.tv_camera_result_cancel:
                finish();
                overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                break;

            case R.id.tv_camera_result_next:
                try {
                    // The picture is always written to the same cache file at JPEG quality 100,
                    // overwriting any earlier one. Its file Uri is passed on in the "picturePath"
                    // extra.
                    File outputFile = new File(getCacheDir().getAbsolutePath() + "/cameraResultFile.jpg");
                    FileOutputStream out = new FileOutputStream(outputFile);
                    result.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();

                    Uri uri = Uri.fromFile(outputFile);
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("picturePath", uri);

                    // With "CameraAccount", the Uri is returned to the caller and this screen
                    // closes. With "CameraSelfie", it stays open under the category list. Any
                    // other state saves the file and does nothing more.
                    if (state.equals("CameraAccount")) {
                        setResult(RESULT_OK, resultIntent);
                        finish();
                        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                    } else if (state.equals("CameraSelfie")) {
                        Intent catList = new Intent(this, SelfieCategoryList.class);
                        catList.putExtra("picturePath", uri);
                        // closeAllRequestCode is matched in onActivityResult, which also closes this
                        // screen when the category list returns OK.
                        startActivityForResult(catList, WoSDatas.closeAllRequestCode);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, when the camera is already open. This branch
        // therefore only reopens a camera that was released by onPause or by a capture, and it
        // keeps the same currentCameraId.
        if (mCamera == null) {

            findViewById(R.id.camera_placeholder).setVisibility(View.VISIBLE);
            mCamera = Camera.open(currentCameraId);
            setParams(mCamera);

            FrameLayout preview = (FrameLayout) findViewById(R.id.fl_camera_preview);
            preview.removeViewAt(0);
            mPreview = new Preview(this, mCamera, currentCameraId);
            preview.addView(mPreview, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("onPause", "in");

        // The camera is released while the activity is paused. Exceptions are ignored, and mCamera
        // becomes null only if stopPreview, setPreviewCallback and release all succeed.
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the final picture is recycled here. The task bitmaps it was built from have already
        // been recycled.
        if (result != null)
            result.recycle();
    }

    /**
     * Returns true only when a camera is open, it reports a current flash mode, and it supports at
     * least one mode other than off. A supported list holding only "off" counts as having no
     * flash.
     */
    private boolean hasFlash() {
        if (mCamera == null)
            return false;

        Camera.Parameters params = mCamera.getParameters();

        if (params.getFlashMode() == null)
            return false;

        List<String> supportedFlashModes = params.getSupportedFlashModes();

        if (supportedFlashModes == null ||
                supportedFlashModes.isEmpty() ||
                supportedFlashModes.size() == 1 &&
                        supportedFlashModes.get(0)
                                .equals(Camera.Parameters.FLASH_MODE_OFF))
            return false;

        return true;
    }

    /**
     * With two or more cameras, toggles between ids 0 and 1 and rebuilds the preview. setFlash
     * then re-checks flash support for the new camera. With one camera it keeps that one open.
     */
    private void turnCamera() {
        if (Camera.getNumberOfCameras() < 2)
            return;

        findViewById(R.id.camera_placeholder).setVisibility(View.VISIBLE);

        // The old camera must be released before Camera.open is called on the other id. Failures
        // are printed and the switch goes on.
        try {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Camera.getNumberOfCameras() > 1) {
            if (currentCameraId == 0)
                currentCameraId = 1;
            else
                currentCameraId = 0;

            mCamera = Camera.open(currentCameraId);
            setParams(mCamera);

            FrameLayout preview = (FrameLayout) findViewById(R.id.fl_camera_preview);
            preview.removeViewAt(0);
            mPreview = new Preview(this, mCamera, currentCameraId);
            preview.addView(mPreview, 0);

            setFlash();
        }
    }

    /**
     * When the open camera has a flash, the button is shown at full opacity. Otherwise it is
     * dimmed to 0.3, shows the off icon, and currentFlashMode is reset to off so the click cycle
     * starts from a known mode.
     */
    private void setFlash() {
        if (hasFlash()) {
            ivFlash.setAlpha(1.0f);
        } else {
            ivFlash.setAlpha(0.3f);
            ivFlash.setImageResource(R.drawable.camera_flash_off);
            currentFlashMode = Camera.Parameters.FLASH_MODE_OFF;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Decoding, rotating and cropping the picture run off the UI thread, in BitmapWorkerTask.
        new BitmapWorkerTask().execute(data);
    }

    /**
     * Turns the captured JPEG bytes into the final bitmap. It reads the EXIF orientation, sets a
     * rotation (negated on camera 0) plus a left-right mirror on camera 1, scales the raw image to
     * the preview size when it is smaller, and cuts out a grid-sized area offset by the mask
     * height plus 50 dp.
     */
    private class BitmapWorkerTask extends AsyncTask<byte[], Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(byte[]... params) {
            byte[] data = params[0];
            int rotate = 0;

            // The JPEG is written to a temporary file only to read its EXIF orientation
            File f = new File(getCacheDir(), WoShHelper.formatFileName(TMP_FILE));
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                fos.write(data);

                ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                Log.d("size", "orientation : " + String.valueOf(orientation));

                // Camera 1 uses the EXIF angle as it is, and camera 0 uses its negative, so
                // ROTATE_90 gives 90 on camera 1 and -90 on camera 0. UNDEFINED gives 0 on camera
                // 1 and 180 on camera 0, and NORMAL or any other value leaves rotate at 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        if (currentCameraId == 1)
                            rotate = 90;
                        else
                            rotate = -90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        if (currentCameraId == 1)
                            rotate = 180;
                        else
                            rotate = -180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        if (currentCameraId == 1)
                            rotate = 270;
                        else
                            rotate = -270;
                        break;

                    case ExifInterface.ORIENTATION_UNDEFINED:
                        if (currentCameraId == 1)
                            rotate = 0;
                        else
                            rotate = 180;
                        break;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is flushed and closed before the temporary file is deleted. An
                // IOException from flush or close is ignored and skips the delete.
                try {
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }

                    if (f != null)
                        f.delete();
                } catch (IOException ex) {

                }
            }

            Bitmap raw = BitmapFactory.decodeByteArray(data, 0, data.length);
            Bitmap result;

            Matrix mtx = new Matrix();
            Log.d("size", "Rotate : " + String.valueOf(rotate));
            // The rotation is set first and the mirror is applied after it, so a camera 1 picture
            // is rotated and then flipped left to right.
            mtx.setRotate(rotate);

            if (currentCameraId == 1)
                mtx.postScale(-1f, 1f);

            View mask = findViewById(R.id.v_camera_mask);

            Log.d("size", "raw : " + String.valueOf(raw.getWidth()) + " " + String.valueOf(raw.getHeight()));
            Log.d("size", "grid : " + String.valueOf(ivGrid.getWidth()) + " " + String.valueOf(ivGrid.getHeight()));
            Log.d("size", "Preview : " + String.valueOf(mPreview.getWidth()) + " " + String.valueOf(mPreview.getHeight()));

            Bitmap scaled = null;
            // This converts 50 dp to pixels, so at a density of 3.0 it is 150 px. Added to the
            // mask's height, it gives the start of the cropped area.
            int topHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

            // For a quarter turn, width and height swap on screen, so the raw height is compared
            // with the preview width. For example, a raw 480x640 image against a 1080x1920 preview
            // is scaled because 640 < 1080. In every case the scale target is the preview's width
            // by height.
            if (rotate == 90 || rotate == 270 || rotate == -90 || rotate == -270) {
                if (raw.getHeight() < mPreview.getWidth() ||
                        raw.getWidth() < mPreview.getHeight()) {
                    scaled = Bitmap.createScaledBitmap(raw,
                            mPreview.getWidth(),
                            mPreview.getHeight(),
                            true);
                }
            } else {
                if (raw.getHeight() < mPreview.getHeight() ||
                        raw.getWidth() < mPreview.getWidth()) {
                    scaled = Bitmap.createScaledBitmap(raw,
                            mPreview.getWidth(),
                            mPreview.getHeight(),
                            true);
                }
            }

            // When a scaled copy exists, the crop is taken from it. Otherwise a raw image wider
            // than it is tall is offset along x, and a taller one along y. Passing the matrix
            // rotates and mirrors the cut area in the same call.
            if (scaled != null)
                result = Bitmap.createBitmap(
                        scaled,
                        0,
                        mask.getHeight() + topHeight,
                        ivGrid.getWidth(),
                        ivGrid.getHeight(),
                        mtx,
                        true

                );
            else if (raw.getWidth() > raw.getHeight())
                result = Bitmap.createBitmap(
                        raw,
                        mask.getHeight() + topHeight,
                        0,
                        ivGrid.getWidth(),
                        ivGrid.getHeight(),
                        mtx,
                        true

                );
            else
                result = Bitmap.createBitmap(
                        raw,
                        0,
                        mask.getHeight() + topHeight,
                        ivGrid.getWidth(),
                        ivGrid.getHeight(),
                        mtx,
                        true

                );

            // Only result is kept. raw and any scaled copy are recycled here to free their pixel
            // memory.
            raw.recycle();
            if (scaled != null)
                scaled.recycle();

            return result;
        }

        /**
         * Runs on the UI thread. It stores and shows the picture, releases the camera (onResume or
         * retake reopens it), and sets the result page's mask height to the preview page's mask
         * height before flipping to the result page.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            CameraPreviewActivity.this.result = result;
            Log.d("size", "result : " + String.valueOf(result.getWidth()) + " " + String.valueOf(result.getHeight()));

            ivResult.setImageBitmap(result);

            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
            }

            mCamera = null;

            View maskResult = findViewById(R.id.v_camera_mask_result);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) maskResult.getLayoutParams();
            params.height = findViewById(R.id.v_camera_mask).getHeight();
            maskResult.setLayoutParams(params);

            CameraPreviewActivity.this.viewFlipper.showNext();
        }
    }

    /**
     * Loads the cropped image whose Uri CropperActivity returns and reads its angle through
     * getCameraPhotoOrientation. It then deletes the file at the Uri's path and returns the bitmap
     * rotated only for a positive angle. Any exception gives null.
     */
    private class BitmapResolverTask extends AsyncTask<Uri, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Uri... params) {
            Bitmap bitmap = null;
            try {
                Uri imageUri = params[0];
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                int rotation = getCameraPhotoOrientation(CameraPreviewActivity.this, imageUri);

                File f = new File(imageUri.getPath());

                f.delete();

                Bitmap temp = null;

                // An angle of zero or below leaves the bitmap as loaded. An angle of 90, for
                // example, produces a rotated copy that replaces the loaded bitmap, which is then
                // recycled.
                if (rotation != -1 && rotation > 0) {
                    Matrix mtx = new Matrix();
                    mtx.setRotate(rotation);
                    temp = Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            mtx,
                            true);
                }

                if (temp != null) {
                    bitmap.recycle();
                    bitmap = temp;
                }

            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }

            return bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if (result != null) {
                // The earlier picture is recycled only once the new one has replaced it on screen.
                Bitmap old = CameraPreviewActivity.this.result;
                CameraPreviewActivity.this.result = result;
                ivResult.setImageBitmap(result);
                if (old != null)
                    old.recycle();
            }

            // This is the same mask sizing and page flip as after a capture, and it runs even when
            // loading returned null and the earlier picture is kept.
            View maskResult = findViewById(R.id.v_camera_mask_result);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) maskResult.getLayoutParams();
            params.height = findViewById(R.id.v_camera_mask).getHeight();
            maskResult.setLayoutParams(params);

            CameraPreviewActivity.this.viewFlipper.showNext();
        }
    }

    /**
     * Returns the clockwise angle from the EXIF tag of the file at the Uri's path: 90, 180 or 270
     * for those tags, and 0 for normal, missing or other values. For UNDEFINED it falls back to
     * the media store's orientation column, returning -1 when there is no row. Any exception is
     * printed and gives 0.
     */
    public static int getCameraPhotoOrientation(Context context, Uri imageUri) {
        int rotate = 0;
        int orientation = -1;

        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imageUri.getPath());

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;

                case ExifInterface.ORIENTATION_UNDEFINED:
                    String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                    Cursor cur = context.getContentResolver().query(imageUri, orientationColumn, null, null, null);
                    orientation = -1;

                    if (cur != null && cur.moveToFirst()) {
                        orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                    }
                    if (cur != null)
                        cur.close();

                    rotate = orientation;
                    break;
            }
            Log.d("rotation", String.valueOf(rotate) + " orientation : " + String.valueOf(orientation));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotate;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // An OK from the category list closes this screen too. An OK from the gallery sends the
        // picked Uri to CropperActivity, and an OK from the cropper loads its Uri in
        // BitmapResolverTask. Results that are not OK do nothing here.
        if (requestCode == WoSDatas.closeAllRequestCode && resultCode == RESULT_OK) {
            finish();
            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);

        } else if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            Intent i = new Intent(this, CropperActivity.class);
            i.putExtra("cropperURI", data.getData());
            startActivityForResult(i, CROP_IMAGE);

        } else if (requestCode == CROP_IMAGE && resultCode == RESULT_OK) {
            new BitmapResolverTask().execute(data.getData());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
