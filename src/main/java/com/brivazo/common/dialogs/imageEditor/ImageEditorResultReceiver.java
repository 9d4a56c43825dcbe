/*
 * Carries an image-processing outcome back through a ResultReceiver. The static helpers put either
 * a file or an exception into a Bundle under a result code, and onReceiveResult unpacks it by that
 * code into the single abstract callback.
 */
package com.brivazo.common.dialogs.imageEditor;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.io.File;

public abstract class ImageEditorResultReceiver extends ResultReceiver {

    private static final String KEY_JPEG_IMAGE_FILE = "jpegImageFile";
    private static final String KEY_EXCEPTION = "exception";

    /**
     * When the handler is not null, callbacks are posted to its thread.
     */
    public ImageEditorResultReceiver(Handler handler) {
        super(handler);
    }

    public static void sendSucces(ResultReceiver resultReceiver, File jpegFile) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_JPEG_IMAGE_FILE, jpegFile);
        resultReceiver.send(0, bundle);
    }

    public static void sendException(ResultReceiver resultReceiver, Exception e) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_EXCEPTION, e);
        resultReceiver.send(-1, bundle);
    }

    @Override
    protected final void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // A code of 0 or above counts as success (sendSucces uses 0, sendException -1), and the
        // callback argument for the other outcome is passed as null.
        if (resultCode >= 0) {
            onReceivePhoto((File) resultData.getSerializable(KEY_JPEG_IMAGE_FILE), null);
        } else {
            onReceivePhoto(null, (Exception) resultData.getSerializable(KEY_EXCEPTION));
        }
    }

    public abstract void onReceivePhoto(File jpegFile, Exception e);
}
