/*
 * Delivers the outcome of a capture across a ResultReceiver. The static helpers pack either the
 * JPEG File or the Exception into a Bundle and send it with code 0 or -1. The final
 * onReceiveResult unpacks by the sign of the code and calls onReceivePhoto with the file and a
 * null error, or with a null file and the error. Subclasses implement only onReceivePhoto, which
 * runs on the given Handler's thread.
 */
package com.brivazo.common.dialogs.camera;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.io.File;

public abstract class CameraResultReceiver  extends ResultReceiver{

    private static final String KEY_JPEG_IMAGE_FILE = "jpegImageFile";
    private static final String KEY_EXCEPTION = "exception";

    public CameraResultReceiver(Handler handler) {
        super(handler);
    }

    public static void sendSucces(ResultReceiver resultReceiver, File jpegFile){
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_JPEG_IMAGE_FILE, jpegFile);
        resultReceiver.send(0, bundle);
    }

    public static void sendException(ResultReceiver resultReceiver, Exception error){
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_EXCEPTION, error);
        resultReceiver.send(-1, bundle);
    }

    @Override
    protected final void onReceiveResult(int resultCode, final Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (resultCode >= 0) {
            File jpegFile = (File) resultData.getSerializable(KEY_JPEG_IMAGE_FILE);
            onReceivePhoto(jpegFile, null);
        } else {
            onReceivePhoto(null, (Exception) resultData.getSerializable(KEY_EXCEPTION));
        }
    }

    abstract public void onReceivePhoto(File jpegFile, Exception e);
}
