/*
 * Drives CameraPreviewActivity under Robolectric with a shadowed Camera. The first test covers
 * starting the preview, the flash cycle and the grid toggle. It then takes and retakes a picture,
 * goes on to SelfieCategoryList in selfie mode, returns a result in account mode, and turns the
 * camera on a one-camera device. The second test picks a gallery picture and sends it through
 * CropperActivity back to the result page. JpegCamera replaces takePicture so that the JPEG
 * callback gets real image bytes. device() runs before each test to grant CAMERA and register a
 * back and a front camera with flash modes. The helpers open the activity with a CameraState
 * extra, start the preview by hand, and shoot and wait for the result page of the ViewFlipper.
 */
package kd.lanoosphere.wallofselfies.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.selfie.SelfieCategoryList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import static kd.lanoosphere.wallofselfies.StandInServer.waitUntil;

/**
 * Installs JpegCamera in place of Robolectric's default camera shadow for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraPreviewActivityTest.JpegCamera.class)
public class CameraPreviewActivityTest {

    /** Robolectric's camera, whose takePicture hands the JPEG callback a 640x480 JPEG as a device does (not 0 bytes). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The shadowed Camera instance, handed back to the callback as a device camera would be.
         */
        @RealObject
        Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            try {
                // Delivers a 640x480 picture, so the activity decodes a real image.
                jpeg.onPictureTaken(jpeg(640, 480), camera);
            } catch (Exception e) {
                // takePicture declares no checked exceptions, so a failure while encoding is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device: a back (0) and a front (1) camera; the front one, which the app opens, has a flash. */
    @Before
    public void device() {
        // Grants CAMERA to the application, so a runtime permission check finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing takes the id itself: 0 is CAMERA_FACING_BACK and 1 is CAMERA_FACING_FRONT.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Opens the front camera to declare off, on and auto as supported flash modes with "off"
        // current, then releases it so the activity can open it.
        Camera front = Camera.open(1);
        Camera.Parameters p = front.getParameters();
        shadowOf(p).setSupportedFlashModes("off", "on", "auto");
        p.setFlashMode("off");
        front.setParameters(p);
        front.release();
    }

    private static byte[] jpeg(int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The pixels are never set, so the JPEG is an all-black picture of the requested size.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static CameraPreviewActivity open(String state) {
        // The CameraState extra picks the mode: "CameraSelfie" goes on to the next screen, and
        // "CameraAccount" returns a result.
        return Robolectric.buildActivity(CameraPreviewActivity.class,
                new Intent().putExtra("CameraState", state)).setup().get();
    }

    private static void shoot(final CameraPreviewActivity a) throws Exception {
        a.findViewById(R.id.iv_camera_submit).performClick();
        // Page 1 of the ViewFlipper is the result view, and the wait lets posted work on the main
        // looper run.
        waitUntil(() -> page(a) == 1);
    }

    private static int page(Activity a) {
        return ((ViewFlipper) a.findViewById(R.id.vf_camera)).getDisplayedChild();
    }

    private static void startPreview(Activity a) throws Exception {
        // Robolectric creates no real surface, so the test calls surfaceCreated on the Preview
        // itself and waits until the view has been laid out with a width.
        final Preview preview = (Preview) ((FrameLayout) a.findViewById(R.id.fl_camera_preview)).getChildAt(0);
        preview.surfaceCreated(preview.getHolder());
        waitUntil(() -> preview.getWidth() > 0);
    }

    @Test
    public void cameraFlashGridRetakeAndNextInBothStates() throws Exception {
        CameraPreviewActivity a = open("CameraSelfie");
        startPreview(a);
        assertEquals(View.GONE, a.findViewById(R.id.camera_placeholder).getVisibility());
        // mCamera is read directly to check through its shadow that preview has started.
        assertTrue(shadowOf(a.mCamera).isPreviewing());

        ImageView flash = (ImageView) a.findViewById(R.id.iv_camera_flash);
        String[] modes = {"on", "auto", "off"};
        int[] pictures = {R.drawable.camera_flash, R.drawable.camera_flash_auto, R.drawable.camera_flash_off};
        // Starting from "off", each click moves to the next mode (on, then auto, then off) and
        // shows the matching drawable.
        for (int i = 0; i < 3; i++) {
            flash.performClick();
            assertEquals(modes[i], a.mCamera.getParameters().getFlashMode());
            assertEquals(pictures[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
        }

        View grid = a.findViewById(R.id.iv_preview_grid);
        // The grid toggles between VISIBLE and INVISIBLE, not GONE.
        a.findViewById(R.id.iv_camera_grid).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        a.findViewById(R.id.iv_camera_grid).performClick();
        assertEquals(View.INVISIBLE, grid.getVisibility());

        shoot(a);
        assertNotNull(((ImageView) a.findViewById(R.id.iv_camera_result)).getDrawable());
        // Retake goes back to page 0; the preview has to be started by hand again because no
        // surface callback comes.
        a.findViewById(R.id.tv_camera_result_retake).performClick();
        assertEquals(0, page(a));
        startPreview(a);
        assertTrue(shadowOf(a.mCamera).isPreviewing());

        shoot(a);
        a.findViewById(R.id.tv_camera_result_next).performClick();
        IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        // Request code 22 starts SelfieCategoryList, and the picturePath extra must name a
        // non-empty file.
        assertEquals(22, next.requestCode);
        assertEquals(SelfieCategoryList.class.getName(), next.intent.getComponent().getClassName());
        assertTrue(new File(((Uri) next.intent.getParcelableExtra("picturePath")).getPath()).length() > 0);

        // In account mode, Next does not start an activity; it sets RESULT_OK with picturePath and
        // finishes.
        CameraPreviewActivity account = open("CameraAccount");
        shoot(account);
        account.findViewById(R.id.tv_camera_result_next).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        Uri picture = shadowOf(account).getResultIntent().getParcelableExtra("picturePath");
        assertTrue(new File(picture.getPath()).length() > 0);
        assertTrue(account.isFinishing());

        // turning a device's only camera keeps it open and previewing
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraPreviewActivity one = open("CameraSelfie");
        startPreview(one);
        one.findViewById(R.id.iv_camera_turn).performClick();
        assertTrue(shadowOf(one.mCamera).isPreviewing());
    }

    @Test
    public void galleryPickThroughTheCropper() throws Exception {
        final CameraPreviewActivity a = open("CameraSelfie");
        a.findViewById(R.id.iv_camera_gallery).performClick();
        IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CameraPreviewActivity.PICK_IMAGE, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A 300x200 JPEG is written in the app's files directory, and its file URI is returned as
        // the picked item.
        File picked = new File(a.getFilesDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg(300, 200));
        }
        // receiveResult answers the chooser intent as if the user picked the file, which must
        // start the cropper with CROP_IMAGE.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CameraPreviewActivity.CROP_IMAGE, crop.requestCode);
        // The picked URI goes to CropperActivity under the "cropperURI" extra.
        assertEquals(Uri.fromFile(picked), crop.intent.getParcelableExtra("cropperURI"));

        final CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class, crop.intent).setup().get();
        // a picture without an orientation tag is shown upright
        assertEquals(0f, cropper.findViewById(R.id.iv_crop).getRotation(), 0f);
        // Choosing may finish asynchronously, so the test polls isFinishing while running the main
        // looper.
        cropper.findViewById(R.id.tv_cropper_choose).performClick();
        waitUntil(cropper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent cropped = shadowOf(cropper).getResultIntent();
        File file = new File(cropped.getData().getPath());
        // The cropped picture is written to the cropper's cache directory and must not be empty.
        assertEquals(cropper.getCacheDir(), file.getParentFile());
        assertTrue(file.length() > 0);

        // Feeding the crop result back must bring the activity to the result page with the picture
        // shown.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        waitUntil(() -> page(a) == 1);
        assertNotNull(((ImageView) a.findViewById(R.id.iv_camera_result)).getDrawable());
    }
}
