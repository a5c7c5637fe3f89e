/*
 * Lets the user crop an image to a fixed square, then saves the crop as a JPEG in the app cache
 * and returns that file's Uri as the activity result. The image arrives as a Uri in the launching
 * intent. onCreate loads the bitmap and gets its rotation from getCameraPhotoOrientation, keeping
 * it in currentOrientation. The choose button starts a background task that crops, shrinks the
 * image to the screen width when it is wider, compresses it, and tags the file with the same
 * rotation through getExifTagForOrientation. isProcessing stops a second task from starting while
 * one runs, and cancel finishes without setting a result.
 */
package kd.lanoosphere.wallofselfies.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

public class CropperActivity extends Activity {

    private CropImageView cropIV;
    private ProgressDialog pDialog;
    /**
     * True from a tap on choose until onPostExecute, so taps in between are ignored and only one
     * task writes the cache file at a time.
     */
    private boolean isProcessing;
    /**
     * Rotation in degrees: 0, 90, 180 or 270, or the media store value, which is -1 when that
     * lookup finds no row. It drives both the view rotation and the EXIF tag written on output.
     */
    private int currentOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cropper);
        this.isProcessing = false;

        // The caller must put the source Uri under cropperUriIntentKey. A failure to load it is
        // caught below, which leaves the view empty.
        Uri img = this.getIntent().getParcelableExtra(WoSDatas.cropperUriIntentKey);

        this.cropIV = (CropImageView)this.findViewById(R.id.iv_crop);
        try {
            this.cropIV.setImageBitmap(MediaStore.Images.Media.getBitmap(this.getContentResolver(), img));
            // A 10:10 ratio with the ratio fixed forces a square crop frame, and the later scaling
            // keeps it square by using the screen width for both sides.
            this.cropIV.setAspectRatio(10,10);
            this.cropIV.setFixedAspectRatio(true);
            this.currentOrientation = getCameraPhotoOrientation(this,img);
            // Rotates only the view for display; the bitmap pixels are not turned, so the same
            // angle is written back as an EXIF tag on the output file.
            // -1 (no orientation found) keeps the view upright.
            if (this.currentOrientation > 0)
                this.cropIV.setRotation(this.currentOrientation);
        } catch(Exception e) {
            e.printStackTrace();
        }

        this.pDialog = new ProgressDialog(this,ProgressDialog.STYLE_SPINNER);
        this.pDialog.setTitle("Picture");
        this.pDialog.setMessage("Processing...");
        this.pDialog.setCanceledOnTouchOutside(false);
        findViewById(R.id.tv_cropper_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_cropper_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!CropperActivity.this.isProcessing) {
                    CropperActivity.this.pDialog.show();
                    CropperActivity.this.isProcessing = true;
                    new AsyncTask<Void, Void, File>() {

                        @Override
                        protected File doInBackground(Void... params) {

                            Bitmap bm = null;
                            try {
                                // A failing crop returns null. onPostExecute then only hides the
                                // dialog and resets the flag, so the user can try again.
                                bm = cropIV.getCroppedImage();
                            } catch(Exception e) {
                                Crashlytics.log(e.getMessage());
                                return null;
                            }
                            Display screen = getWindowManager().getDefaultDisplay();
                            Point screenSize = new Point();
                            screen.getSize(screenSize);

                            Bitmap scaled = null;
                            // Only crops wider than the screen are scaled, to screenSize.x on both
                            // sides. For example, a 1500-pixel crop on a 1080-wide screen becomes
                            // 1080×1080, while an 800-pixel crop keeps its size. The source is
                            // recycled and set to null at once, so the finally block does not
                            // recycle it again.
                            if(bm.getWidth() > screenSize.x) {
                                scaled = Bitmap.createScaledBitmap(bm, screenSize.x, screenSize.x, true);
                                bm.recycle();
                                bm = null;
                            }

                            // The name is fixed inside the cache dir, so each crop overwrites the
                            // previous one.
                            File f = new File(getCacheDir(), WoSDatas.cropperFile);
                            FileOutputStream fos = null;
                            boolean result = false;
                            try {
                                fos = new FileOutputStream(f);
                                if(scaled != null) {
                                    // result records whether compression succeeded, and only that
                                    // decides whether a file is returned.
                                    result = scaled.compress(Bitmap.CompressFormat.JPEG,50, fos);
                                } else {
                                    result = bm.compress(Bitmap.CompressFormat.JPEG,50, fos);
                                }

                                //Apply correct rotation
                                ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                                // This runs after compress so the tag goes into the JPEG already
                                // written. Degrees map back to EXIF codes, so an input read as 90
                                // is saved as ORIENTATION_ROTATE_90.
                                exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""+getExifTagForOrientation(currentOrientation));
                                exif.saveAttributes();
                            } catch(Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Flushing, closing and recycling run whether or not the write
                                // succeeded, and any error here is ignored.
                                try {
                                    if(fos != null) {
                                        fos.flush();
                                        fos.close();
                                    }
                                    if(bm != null) {
                                        bm.recycle();
                                    }
                                    if(scaled != null) {
                                        scaled.recycle();
                                    }
                                } catch(Exception e) {}
                            }
                            if(!result) f = null;
                            return f;
                        }

                        @Override
                        protected void onPostExecute(File result) {
                            // On success, the file Uri goes back as the result data with RESULT_OK
                            // and the activity closes.
                            if (result != null) {
                                Intent data = new Intent();
                                data.setData(Uri.fromFile(result));
                                CropperActivity.this.setResult(RESULT_OK, data);
                                CropperActivity.this.pDialog.dismiss();
                                CropperActivity.this.finish();
                            }
                            CropperActivity.this.isProcessing = false;
                            CropperActivity.this.pDialog.hide();
                        }
                    }.execute();
                }
            }
        });

    }

    /**
     * Only 0, 90, 180 and 270 are matched. Any other value, such as -1 from a failed media store
     * lookup, gives ORIENTATION_UNDEFINED.
     */
    private int getExifTagForOrientation(int orientation) {
        switch (orientation) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            case 0:
                return ExifInterface.ORIENTATION_NORMAL;
            default:
                return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }

    /**
     * Reads the EXIF tag from the file at the Uri's path. It falls back to the media store only
     * when the tag reads as ORIENTATION_UNDEFINED. It returns 0 for a missing tag (the -1 default
     * lands in the default case), for normal or flipped values, and when any step throws.
     */
    public static int getCameraPhotoOrientation(Context context, Uri imageUri){
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imageUri.getPath());

            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    -1);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                    {
                        // No EXIF orientation: fall back to the media store column
                        String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
                        Cursor cur = context.getContentResolver().query(imageUri, orientationColumn, null, null, null);
                        // Reset so that an empty cursor gives -1 instead of keeping the
                        // ORIENTATION_UNDEFINED code.
                        orientation = -1;
                        if (cur != null && cur.moveToFirst()) {
                            orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                        }
                        if (cur != null)
                            cur.close();
                        rotate = orientation;
                    }
                    break;
                default:
                    break;
            }
            Log.d("rotation", String.valueOf(rotate) + " orientation : " + String.valueOf(orientation));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }
}
