/*
 * Collects the input image, processing options and result receiver, then starts
 * BitmapProcessingIntentService with them packed into the intent extras. resize writes into the
 * options object the caller supplied, so such changes must happen before start, when the intent is
 * built and sent.
 */
package com.brivazo.common.service.bitmapprocessing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

public class BitmapProcessBuilder {

    private final Context context;
    private final BitmapProcessingOptions options;
    private final File imageFile;
    private final BitmapProcessingResultReceiver resultReceiver;

    private BitmapProcessBuilder(Context context, BitmapProcessingOptions options, File imageFile, BitmapProcessingResultReceiver resultReceiver) {
        this.context = context;
        this.options = options;
        this.imageFile = imageFile;
        this.resultReceiver = resultReceiver;
    }

    public static BitmapProcessBuilder with(Context context, BitmapProcessingOptions options, File imageFile, BitmapProcessingResultReceiver resultReceiver) {
        return new BitmapProcessBuilder(context, options, imageFile, resultReceiver);
    }

    /**
     * Setting both sizes turns resizing on, since the service resizes only when neither is -1; the
     * image is scaled to width by height without keeping its aspect ratio.
     */
    public BitmapProcessBuilder resize(int width, int height) {
        options.setResizeWidth(width);
        options.setResizeHeight(height);
        return this;
    }

    public void start() {
        Intent intent = new Intent(context, BitmapProcessingIntentService.class);

        Bundle extras = new Bundle();
        extras.putSerializable(BitmapProcessingIntentService.KEY_IMAGE_FILE, imageFile);
        extras.putParcelable(BitmapProcessingIntentService.KEY_OPTIONS, options);
        extras.putParcelable(BitmapProcessingIntentService.KEY_RESULT_RECEIVER, resultReceiver);

        intent.putExtras(extras);

        context.startService(intent);
    }
}
