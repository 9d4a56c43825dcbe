package com.brivazo.common.dialogs.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String LOG_TAG = "CameraView";

    private SurfaceHolder surfaceHolder;
    private Camera camera;

    public CameraView(Context context) {
        super(context);
        init(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * PUSH_BUFFERS is required for camera preview on older platforms and is ignored on newer ones.
     * The screen stays on while the view is shown.
     */
    private final void init(Context context) {
        this.surfaceHolder = getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.surfaceHolder.setKeepScreenOn(true);
    }

    /**
     * Keeps the given camera and attaches it to this surface. An
     * IOException is swallowed, so the caller sees no error when the preview fails.
     */
    public void startPreview(Camera camera) {

        this.camera = camera;


        try {
            camera.setPreviewDisplay(this.surfaceHolder);
            camera.startPreview();
        } catch (IOException e) { /* Do Nothing */ }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if(this.camera != null) {
                this.camera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            Log.d(LOG_TAG, "surfaceCreated", exception);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // No surface yet, so there is nothing to restart.
        if (this.surfaceHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            if(this.camera != null) {
                Log.d(LOG_TAG, "surfaceChanged stop preview");
                this.camera.stopPreview();

                this.camera.getParameters();

                this.camera.startPreview();
            }
        } catch (Exception e){
            Log.d(LOG_TAG, "surfaceChanged", e);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(LOG_TAG, "surface destroyed");
        if (this.camera != null) {
            this.camera.stopPreview();
        }
    }

    /**
     * Forgets the camera. The fragment that opened it stops and releases it.
     */
    public void clear(){
        this.camera = null;
    }

    /**
     * Forgets the camera when the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {

        clear();

        super.onDetachedFromWindow();
    }
}
