/*
 * Shows a camera preview in a dialog, takes one JPEG and hands it on through result receivers that
 * the nested builder packs into the fragment arguments. On each layout pass with no camera held,
 * the layout listener picks a front or back camera and opens it. It then sets the display rotation
 * in setupCamera and starts the preview on the CameraView. A click takes a picture, and
 * publishJpegPhoto writes it to a cache file, notifies the photo receiver or starts bitmap
 * processing with the rotation added, then dismisses. Errors go through publishError, and each
 * lifecycle exit calls cleanUp to release the camera.
 */
package com.brivazo.common.dialogs.camera;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.taf.wear.commun.R;
import com.brivazo.common.dialogs.message.MessageFragmentDialog;
import com.brivazo.common.service.bitmapprocessing.BitmapProcessBuilder;
import com.brivazo.common.service.bitmapprocessing.BitmapProcessingOptions;
import com.brivazo.common.service.bitmapprocessing.BitmapProcessingResultReceiver;
import com.brivazo.common.utils.OneTimeClickEventFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class CameraDialogFragment extends DialogFragment {

    private static final String KEY_CAMERA_ID = "cameraId";
    private static final String KEY_OPTIONS = "options";
    private static final String KEY_PHOTO_RESULT_RECEIVER = "photoResultReceiver";
    private static final String KEY_BITMAP_PROCESS_RESULT_RECEIVER = "bitampProcessResultReceiver";
    private static final String KEY_BITMAP_PROCESS_OPTIONS = "bitmapProcessOptions";

    /**
     * Blocks a second takePicture while one is pending. It is set on click and cleared in the
     * picture callback or on pause.
     */
    private volatile boolean captureInProgress = false;
    /**
     * Rotation in degrees, 0 to 359, computed by setupCamera for the open camera and added to the
     * bitmap processing rotation when a JPEG arrives.
     */
    private int cameraDegrees = 0;
    private View cameraGlassPane;

    private final View.OnClickListener takePhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click during a pending capture is ignored, so takePicture is not called again on
            // the same camera before its callback.
            if(CameraDialogFragment.this.captureInProgress){
                return;
            }
            if (CameraDialogFragment.this.currentCamera != null) {
                // While a capture runs, the dialog cannot be cancelled, which would release the
                // camera mid-capture. publishJpegPhoto, publishError or onPause turns it back on.
                setCancelable(false);
                CameraDialogFragment.this.captureInProgress = true;
                CameraDialogFragment.this.currentCamera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // Cleared first, so the flag is already off by the time publishJpegPhoto
                        // dismisses the dialog.
                        CameraDialogFragment.this.captureInProgress = false;
                        CameraDialogFragment.this.publishJpegPhoto(data, CameraDialogFragment.this.cameraDegrees);
                    }
                });
            } else {
                // Reached only when cleanUp has already nulled the camera; the error also closes
                // the dialog.
                publishError(new Exception("No camera"));
            }
        }
    };

    /**
     * Non-null from Camera.open until cleanUp; the layout listener reads it as the sign that no
     * new camera must be opened.
     */
    private Camera currentCamera;
    private CameraView cameraView;
    /**
     * -1 means no camera chosen. It is saved in onSaveInstanceState so a recreated dialog reopens
     * the same camera.
     */
    private int cameraId = -1;

    public CameraDialogFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialogfragment_camera, container, false);
        ImageView cameraHeaderIcon = (ImageView) layout.findViewById(R.id.dialogHeaderIcon);
        cameraHeaderIcon.setImageResource(R.drawable.ic_photo_camera_black_24dp);
        TextView cameraHeaderTitleTextView = (TextView) layout.findViewById(R.id.dialogHeaderTitleTextView);
        cameraHeaderTitleTextView.setText(R.string.photo);
        TextView cameraHeaderInfoTextView = (TextView) layout.findViewById(R.id.dialogHeaderInfoTextView);
        cameraHeaderInfoTextView.setVisibility(View.GONE);

        // Final because the layout listener captures it to attach the click handler once the
        // preview runs.
        final ImageButton takePhotoButton = (ImageButton) layout.findViewById(R.id.takePhotoButton);
        this.cameraView = (CameraView) layout.findViewById(R.id.cameraView);
        this.cameraGlassPane = layout.findViewById(R.id.cameraGlassPane);


        // This runs on every layout pass, not once. A pass with no camera held clears the view
        // and opens the camera.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Log.d("CameraDialogFragment", "onGlobalLayout");
                // A camera is already open, so this layout pass has nothing to do; after cleanUp
                // the next pass opens one again.
                if (CameraDialogFragment.this.currentCamera != null) {
                    return;
                }


                CameraDialogFragment.this.cameraView.clear();
                int frontCameraId = -1;
                int backCameraId = -1;
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                // With several cameras facing the same way, the highest index wins, e.g. back
                // cameras 0 and 2 leave backCameraId at 2.
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        frontCameraId = i;
                    } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        backCameraId = i;
                    }
                }

                // When no camera reports front or back facing, the pass ends here without an error
                // and the dialog stays open.
                if (frontCameraId != -1 || backCameraId != -1) {
                    // A fresh dialog takes the direction from the builder's options; a recreated
                    // one reuses the saved index, which may be -1.
                    if (savedInstanceState == null) {
                        CameraOptions cameraOptions = getArguments().getParcelable(KEY_OPTIONS);
                        if (cameraOptions != null) {
                            if (cameraOptions.isFront()) {
                                cameraId = frontCameraId;
                            } else {
                                cameraId = backCameraId;
                            }
                        }
                    } else {
                        cameraId = savedInstanceState.getInt(KEY_CAMERA_ID);
                    }

                    // Rejects an index that no longer matches the detected cameras, e.g. a saved 2
                    // when only 0 and 1 exist becomes -1.
                    if (cameraId != frontCameraId && cameraId != backCameraId) {
                        cameraId = -1;
                    }
                    // Fallback order is front camera first, then back.
                    if (cameraId == -1) {
                        cameraId = frontCameraId;
                        if (cameraId == -1) {
                            cameraId = backCameraId;
                        }
                    }
                    if (cameraId != -1) {
                        try {
                            if(CameraDialogFragment.this.currentCamera != null){
                                CameraDialogFragment.this.cleanUp();
                            }
                            // Camera.open throws a RuntimeException when the camera is busy or
                            // unavailable; the catch reports it through publishError, which
                            // dismisses the dialog.
                            CameraDialogFragment.this.currentCamera = Camera.open(cameraId);

                            CameraDialogFragment.this.setupCamera(CameraDialogFragment.this.currentCamera, cameraId);
                            CameraDialogFragment.this.cameraView.startPreview(CameraDialogFragment.this.currentCamera);
                            if (takePhotoButton != null) {
                                // The click handler is attached only after the preview starts, so
                                // the button does nothing before a camera is open.
                                takePhotoButton.setOnClickListener(OneTimeClickEventFilter.with(takePhoto));
                            }
                        } catch (Exception e) {
                            publishError(e);
                        }
                    } else {
                        publishError(new Exception(String.format("No camera [count=%d, frontCameraId=%d, backCameraId=%d]", Camera.getNumberOfCameras(), frontCameraId, backCameraId)));
                    }
                }
            }
        });

        return layout;
    }

    /**
     * Sets the preview rotation and keeps it for rotating the captured JPEG. Front: orientation
     * 270, display 0 gives 270, mirrored to 90. Back: orientation 90, display 90 gives 0.
     */
    private void setupCamera(Camera camera, int cameraId) {
        int degrees = 0;
        // Needs an attached activity; the display rotation constant is mapped to degrees below.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // compute the rotation required to be applied on the mother image catpured by the camera
        this.cameraDegrees = 0;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            this.cameraDegrees = (cameraInfo.orientation + degrees) % 360;
            this.cameraDegrees = (360 - this.cameraDegrees) % 360;  // compensate the mirror
        } else {  // back-facing
            this.cameraDegrees = (cameraInfo.orientation - degrees + 360) % 360;
        }
        // This rotates only the preview, not the JPEG that takePicture returns, which is why the
        // value is kept in cameraDegrees.
        camera.setDisplayOrientation(this.cameraDegrees);
    }

    /**
     * Called from several lifecycle callbacks, so it must tolerate repeats: the null check makes
     * later calls no-ops. The view forgets the camera, then the preview is stopped before the
     * camera is released.
     */
    private synchronized void cleanUp(){
        if (this.cameraView != null) this.cameraView.clear();
        if (this.currentCamera != null) {
            this.currentCamera.stopPreview();
            this.currentCamera.release();
            this.currentCamera = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is followed by a dismiss, so cleanUp runs again in onDismiss and finds no
        // camera left.
        cleanUp();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        cleanUp();
        super.onDismiss(dialog);
    }

    @Override
    public void onDetach() {
        cleanUp();
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Releases the camera whenever the dialog leaves the foreground, and resets the flag and
        // cancelability that a pending click had set.
        cleanUp();
        if (this.captureInProgress) {
            this.captureInProgress = false;
            setCancelable(true);
        }
        super.onPause();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after super so the chosen index survives recreation and is read back in the
        // layout listener.
        outState.putInt(KEY_CAMERA_ID, cameraId);
    }

    /**
     * Called from the picture callback with the raw JPEG bytes. The file goes to the activity's
     * cache directory under a random UUID name, so captures do not overwrite each other. Either
     * receiver may be absent, and each present one is told the result.
     */
    private void publishJpegPhoto(byte[] bytes, int cameraDegrees) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            CameraResultReceiver photoResultReceiver = bundle.getParcelable(KEY_PHOTO_RESULT_RECEIVER);
            BitmapProcessingResultReceiver bitampProcessResultReceiver = bundle.getParcelable(KEY_BITMAP_PROCESS_RESULT_RECEIVER);

            File jpegFile = new File(getActivity().getCacheDir(), UUID.randomUUID().toString() + ".jpeg");
            try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(jpegFile))) {
                bufferedOutputStream.write(bytes);
                bufferedOutputStream.flush();
                bufferedOutputStream.close();

                if (photoResultReceiver != null) {
                    // On success the file is kept; the receiver gets its path and nothing here
                    // deletes it.
                    CameraResultReceiver.sendSucces(photoResultReceiver, jpegFile);
                }
                if (bitampProcessResultReceiver != null) {
                    BitmapProcessingOptions bitmapProcessingOptions = bundle.getParcelable(KEY_BITMAP_PROCESS_OPTIONS);
                    // Adds the camera rotation to any rotation already requested, e.g. 90
                    // requested plus 270 from a front camera gives (90 + 270) % 360 = 0.
                    bitmapProcessingOptions.setRotationDegree((bitmapProcessingOptions.getRotationDegree() + cameraDegrees) % 360);
                    BitmapProcessBuilder.with(getActivity(), bitmapProcessingOptions, jpegFile, bitampProcessResultReceiver).start();
                }
            } catch (Exception e) {
                // Any failure while writing or dispatching removes the file, or marks it for
                // deletion at exit if delete fails, and reports the exception to both receivers.
                if (jpegFile != null && jpegFile.exists()) {
                    if (!jpegFile.delete()) {
                        jpegFile.deleteOnExit();
                    }
                }
                if (photoResultReceiver != null) {
                    CameraResultReceiver.sendException(photoResultReceiver, e);
                }
                if (bitampProcessResultReceiver != null) {
                    BitmapProcessingResultReceiver.sendException(bitampProcessResultReceiver, e);
                }
            }
        }

        // Runs on success, failure or missing arguments alike, undoing the non-cancelable state
        // set on click and closing the dialog.
        setCancelable(true);
        dismiss();
    }

    /**
     * Sends the same exception to whichever receivers the arguments hold, then restores
     * cancelability and dismisses, so reaching it always ends the dialog.
     */
    private void publishError(Exception e) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            CameraResultReceiver photoResultReceiver = bundle.getParcelable(KEY_PHOTO_RESULT_RECEIVER);
            if (photoResultReceiver != null) {
                CameraResultReceiver.sendException(photoResultReceiver, e);
            }
            BitmapProcessingResultReceiver bitampProcessResultReceiver = bundle.getParcelable(KEY_BITMAP_PROCESS_RESULT_RECEIVER);
            if (bitampProcessResultReceiver != null) {
                BitmapProcessingResultReceiver.sendException(bitampProcessResultReceiver, e);
            }

        }
        setCancelable(true);
        dismiss();
    }

    /**
     * Collects receivers and options and turns them into fragment arguments. Each factory fills
     * one path: a photo receiver, or bitmap processing options with their receiver. The other pair
     * stays null and is stored as null in the Bundle, and both paths start with the back camera.
     */
    public static class CameraDialogBuilder {

        private final Context context;
        private CameraResultReceiver resultReceiver;
        private CameraOptions options;
        private BitmapProcessingOptions bitmapProcessingOptions;
        private BitmapProcessingResultReceiver bitmapProcessingResultReceiver;

        private CameraDialogBuilder(Context context, CameraResultReceiver cameraResultReceiver) {
            this.context = context;
            this.options = new CameraOptions();
            this.resultReceiver = cameraResultReceiver;
        }

        private CameraDialogBuilder(Context context, BitmapProcessingOptions bitmapProcessingOptions, BitmapProcessingResultReceiver bitmapProcessingResultReceiver) {
            this.context = context;
            this.options = new CameraOptions();
            this.bitmapProcessingOptions = bitmapProcessingOptions;
            this.bitmapProcessingResultReceiver = bitmapProcessingResultReceiver;
        }

        public static CameraDialogBuilder with(Context context, CameraResultReceiver cameraResultReceiver) {
            return new CameraDialogBuilder(context, cameraResultReceiver);
        }

        public static CameraDialogBuilder with(Context context, BitmapProcessingOptions bitmapProcessingOptions, BitmapProcessingResultReceiver bitmapProcessingResultReceiver) {
            return new CameraDialogBuilder(context, bitmapProcessingOptions, bitmapProcessingResultReceiver);
        }

        /**
         * Runtime permission exists only from Android M; older versions grant camera access at
         * install time, so this returns true there.
         */
        private boolean hasCameraPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
                return false;
            }
            return true;
        }

        /**
         * Choices are chainable, and the last call to front or back wins.
         */
        public CameraDialogBuilder front() {
            options.setFront(true);
            return this;
        }

        public CameraDialogBuilder back() {
            options.setFront(false);
            return this;
        }

        /**
         * Does nothing unless the context is an Activity. Without camera permission, or with no
         * camera on the device, it shows a message dialog instead and no receiver is called.
         */
        public void show() {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (hasCameraPermission()) {
                    if (Camera.getNumberOfCameras() > 0) {
                        CameraDialogFragment cameraDialogFragment = new CameraDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(KEY_OPTIONS, options);
                        bundle.putParcelable(KEY_PHOTO_RESULT_RECEIVER, resultReceiver);
                        bundle.putParcelable(KEY_BITMAP_PROCESS_RESULT_RECEIVER, bitmapProcessingResultReceiver);
                        bundle.putParcelable(KEY_BITMAP_PROCESS_OPTIONS, bitmapProcessingOptions);
                        cameraDialogFragment.setArguments(bundle);
                        cameraDialogFragment.show(activity.getFragmentManager(), "CameraDialogFragment");
                    } else {
                        MessageFragmentDialog messageFragmentDialog = MessageFragmentDialog.newInstance("Indisponible", "Aucune caméra de disponible sur votre équipement");
                        messageFragmentDialog.show(activity.getFragmentManager(), "MessageDialogFragemnt");
                    }
                } else {
                    MessageFragmentDialog messageFragmentDialog = MessageFragmentDialog.newInstance("Autorisation", "L'application n'a pas la permission d'utiliser la camera");
                    messageFragmentDialog.show(activity.getFragmentManager(), "MessageDialogFragemnt");
                }

            }
        }

    }
}
