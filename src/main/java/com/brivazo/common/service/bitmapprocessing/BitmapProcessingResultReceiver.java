/*
 * Carries the processing outcome from the service back to the caller: the static helpers put
 * either the output file or an exception into a Bundle, and onReceiveResult turns it into one
 * onProcess call delivered through the Handler given to the constructor.
 */
package com.brivazo.common.service.bitmapprocessing;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.io.File;

public abstract class BitmapProcessingResultReceiver extends ResultReceiver {

    public static final String KEY_IMAGE_FILE = "imageFile";
    public static final String KEY_EXCEPTION = "exception";

    public BitmapProcessingResultReceiver(Handler handler) {
        super(handler);
    }

    public static void sendSucces(ResultReceiver resultReceiver, File outputImageFile) {
        Bundle extra = new Bundle();
        extra.putSerializable(KEY_IMAGE_FILE, outputImageFile);
        resultReceiver.send(0, extra);
    }

    public static void sendException(ResultReceiver resultReceiver, Exception exception) {
        Bundle extra = new Bundle();
        extra.putSerializable(KEY_EXCEPTION, exception);
        resultReceiver.send(-1, extra);
    }

    @Override
    protected final void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // Success is decided by whether the image-file key is present, not by the result code 0 or
        // -1.
        boolean succes = resultData.containsKey(KEY_IMAGE_FILE);

        File resultImageFile = null;

        if (succes) {
            resultImageFile = (File) resultData.getSerializable(KEY_IMAGE_FILE);
            onProcess(resultImageFile, null);
        } else {
            Exception exception = (Exception) resultData.getSerializable(KEY_EXCEPTION);
            onProcess(null, exception);
        }
    }

    /**
     * Receives the output file with a null exception on success, or a null file with the exception
     * otherwise.
     */
    public abstract void onProcess(File resultImageFile, Exception exception);
}
