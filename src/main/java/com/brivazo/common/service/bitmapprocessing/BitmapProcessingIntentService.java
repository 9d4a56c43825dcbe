/*
 * Decodes an image file, optionally scales and rotates it, writes the result as a new JPEG under
 * the options' storage path and reports the outcome through the caller's ResultReceiver.
 * IntentService hands each request to onHandleIntent on a worker thread, one at a time. Success
 * sends the output file and failures send the exception, except when the intent or its extras are
 * missing, where nothing is reported.
 */
package com.brivazo.common.service.bitmapprocessing;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class BitmapProcessingIntentService extends IntentService {

    protected static final String KEY_IMAGE_FILE = "imageFile";
    protected static final String KEY_RESULT_RECEIVER = "resultReceiver";
    protected static final String KEY_OPTIONS = "options";

    public BitmapProcessingIntentService(String name) {
        super(name);
    }

    public BitmapProcessingIntentService() {
        super(BitmapProcessingIntentService.class.getCanonicalName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        if (intent == null) {
            return;
        }

        File outputFile = null;
        Bitmap bitmap = null;
        Bitmap newBitmap = null;
        // Declared before the try so the outer catch can still report to it.
        ResultReceiver resultReceiver = null;

        try {
            Bundle extras = intent.getExtras();

            if (extras == null) {
                return;
            }

            File imageFile = (File) extras.getSerializable(KEY_IMAGE_FILE);

            resultReceiver = extras.getParcelable(KEY_RESULT_RECEIVER);

            BitmapProcessingOptions options = intent.getParcelableExtra(KEY_OPTIONS);

            // For now always jpeg
            final File storagePath = options.getStoragePath();
            // A random name keeps each run from overwriting an earlier output in the same folder.
            final String outputImageFileName = UUID.randomUUID().toString() + ".jpeg";

            outputFile = new File(storagePath, outputImageFileName);

            // decodeFile returns null for a file it cannot decode; getWidth below then throws, and
            // the outer catch reports that exception.
            bitmap = BitmapFactory.decodeFile(imageFile.toString());

            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();

            if (width == 0 || height == 0) {
                BitmapProcessingResultReceiver.sendException(resultReceiver, new Exception(String.format("Invalid Image dimension [with=%d, height=%d", width, height)));
                return;
            }

            Matrix matrix = new Matrix();

            // Resize the bitmap
            if (options.doResize()) {

                // Example: a 2000x1000 image resized to 500x500 gives scales 0.25 and 0.5.
                final float scaleWidth = ((float) options.getResizeWidth()) / width;
                final float scaleHeight = ((float) options.getResizeHeight()) / height;

                matrix.setScale(scaleWidth, scaleHeight);
            } else {
                matrix.setScale(1f, 1f);
            }

            // Rotate the bitmap
            matrix.postRotate(options.getRotationDegree());

            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

            try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                // Quality 90; try-with-resources closes the stream whether or not writing
                // succeeds.
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                output.flush();
            } catch (Exception e) {
                BitmapProcessingResultReceiver.sendException(resultReceiver, e);
                // Remove the partially written output file
                try {
                    // If the delete fails, the file is marked for removal when the VM exits
                    // instead.
                    if (outputFile.exists() && !outputFile.delete()) {
                        outputFile.deleteOnExit();
                    }
                } catch (Exception e2) {
                    Log.d("BitmapProcessService", "Exception during process", e2);
                }
                return;
            }

            // Frees both bitmaps' pixel memory once the output is on disk.
            bitmap.recycle();
            newBitmap.recycle();

            BitmapProcessingResultReceiver.sendSucces(resultReceiver, outputFile);
        } catch (Exception e) {
            Log.d("BitmapProcessService", "Exception during process", e);
            if (resultReceiver != null) {
                BitmapProcessingResultReceiver.sendException(resultReceiver, e);
            }
            return;
        }
    }
}
