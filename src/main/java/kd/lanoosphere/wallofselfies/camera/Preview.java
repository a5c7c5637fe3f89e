package kd.lanoosphere.wallofselfies.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

import kd.lanoosphere.wallofselfies.R;

/**
 * Surface that shows the live picture of an opened camera. The preview starts as soon as the
 * surface exists, then the activity's camera_placeholder is hidden. The activity stops the
 * preview and releases the camera itself.
 */
@SuppressWarnings("deprecation")
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

    private Context context;
    private Camera mCamera;
    private int cameraId;
    private SurfaceHolder mHolder;

    public Preview(Context context, Camera camera, int cameraId) {
        super(context);
        this.context = context;
        this.mCamera = camera;
        this.cameraId = cameraId;
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Needed before Android 3.0, ignored after.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    /**
     * A new surface size restarts the preview on it.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null)
            return;
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // the preview was not running
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * A camera already released by the activity throws; that is only logged.
     */
    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            Log.d("Preview", "preview started on camera " + cameraId);
            View placeholder = ((Activity) context).findViewById(R.id.camera_placeholder);
            if (placeholder != null)
                placeholder.setVisibility(View.GONE);
        } catch (IOException e) {
            Log.d("Preview", "setPreviewDisplay failed: " + e.getMessage());
        } catch (RuntimeException e) {
            Log.d("Preview", "startPreview failed: " + e.getMessage());
        }
    }
}
