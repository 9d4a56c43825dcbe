/*
 * Shows a dialog that loads an image file into an ImageView, lets the user turn it in quarter
 * turns and, on confirm, starts bitmap processing with the chosen rotation before dismissing.
 * Builder.show packs the file, the result receiver and the options into the fragment's arguments.
 * onActivityCreated starts a Loader that decodes the file, and onLoadFinished fits the bitmap to
 * the view once layout has given the view a size. The fit's scale and translation are saved in
 * matrixBuffer, which the rotate handlers reuse to rebuild the image matrix for the new angle.
 * imageLoaded keeps the rotate buttons inert until a bitmap is shown.
 */
package com.brivazo.common.dialogs.imageEditor;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.taf.wear.commun.R;
import com.brivazo.common.service.bitmapprocessing.BitmapProcessBuilder;
import com.brivazo.common.service.bitmapprocessing.BitmapProcessingOptions;
import com.brivazo.common.service.bitmapprocessing.BitmapProcessingResultReceiver;
import com.brivazo.common.utils.OneTimeClickEventFilter;

import java.io.File;

public class ImageEditorDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Bitmap> {

    /**
     * Argument keys shared by Builder.show, which writes them, and by the loader and done handler,
     * which read the file and receiver back.
     */
    private static final String KEY_OPTIONS = "options";
    private static final String KEY_BITMAP_PROCESS_RESULT_RECEIVER = "bitampProcessResultReceiver";
    private static final String KEY_IMAGE = "imageFile";

    /**
     * Matrix last applied to imageView, rebuilt as rotation followed by fit on every rotate click
     * and on each load.
     */
    private final Matrix transformMatrix = new Matrix();
    private final Matrix viewMatrix = new Matrix();
    private final float[] matrixBuffer = new float[9];
    /**
     * Accumulated rotation in degrees: always a multiple of 90 from -270 to 270, and the value the
     * done handler sends for processing.
     */
    private int rotationTotalAmount = 0;
    private ImageButton clockwiseRotateImageButton;
    private ImageButton counterClockwiseRotateImageButton;
    private ImageButton doneImageButton;
    private ImageView imageView;
    /**
     * Set by the layout listener once the hierarchy is measured, so onLoadFinished can read
     * imageView's real width and height.
     */
    private boolean layoutFinish = false;
    /**
     * Set after a bitmap is fitted and shown; the rotate handlers read the drawable's size and
     * return early while this is false.
     */
    private boolean imageLoaded = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialogfragment_imageeditor, container, false);

        ImageView headerTitleImageView = view.findViewById(R.id.dialogHeaderIcon);
        headerTitleImageView.setImageResource(R.drawable.ic_crop_rotate_black_24dp);
        TextView headerTitleTextView = view.findViewById(R.id.dialogHeaderTitleTextView);
        headerTitleTextView.setText(R.string.updatePicture);
        TextView headerInfoTextView = view.findViewById(R.id.dialogHeaderInfoTextView);
        headerInfoTextView.setVisibility(View.GONE);

        clockwiseRotateImageButton = view.findViewById(R.id.clockwiseRotateImageButton);
        counterClockwiseRotateImageButton = view.findViewById(R.id.counterclockwiseRotateImageButton);
        doneImageButton = view.findViewById(R.id.doneImageButton);

        imageView = view.findViewById(R.id.imageView);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        // The listener stays registered, so this runs after every layout pass and installs the
        // same three click handlers each time; a click before the first pass does nothing.
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                layoutFinish = true;

                clockwiseRotateImageButton.setOnClickListener(OneTimeClickEventFilter.with(v ->{

                    // Before a load, matrixBuffer still holds zeros and the drawable may be
                    // absent.
                    if(! imageLoaded) {
                        return;
                    }

                    rotationTotalAmount += 90;
                    // Java's remainder keeps the sign, so clockwise turns cycle 0, 90, 180, 270,
                    // 0; from -90 a clockwise turn gives 0.
                    rotationTotalAmount = rotationTotalAmount % 360;
                    transformMatrix.reset();
                    // Rotates about the bitmap's centre first, then applies the saved fit scale
                    // and translation. Rotating after fitting would rotate the view placement as
                    // well.
                    transformMatrix.setRotate(ImageEditorDialogFragment.this.rotationTotalAmount, imageView.getDrawable().getIntrinsicWidth() / 2f, imageView.getDrawable().getIntrinsicHeight() / 2f);
                    // Reuses the fit from onLoadFinished unchanged at every angle, e.g. a 400x200
                    // bitmap in a 200x200 view keeps scale 0.5 and a vertical offset of 50.
                    transformMatrix.postScale(matrixBuffer[Matrix.MSCALE_X], matrixBuffer[Matrix.MSCALE_Y]);
                    transformMatrix.postTranslate(matrixBuffer[Matrix.MTRANS_X], matrixBuffer[Matrix.MTRANS_Y]);
                    imageView.setImageMatrix(transformMatrix);
                    imageView.invalidate();

                }));

                counterClockwiseRotateImageButton.setOnClickListener(OneTimeClickEventFilter.with(v ->{

                    if(! imageLoaded) {
                        return;
                    }

                    rotationTotalAmount -= 90;
                    // Counter-clockwise steps go negative: 0 becomes -90, and -270 minus 90 is
                    // -360, which the remainder turns back to 0.
                    rotationTotalAmount = rotationTotalAmount % 360;
                    transformMatrix.reset();
                    transformMatrix.setRotate(ImageEditorDialogFragment.this.rotationTotalAmount, imageView.getDrawable().getIntrinsicWidth() / 2f, imageView.getDrawable().getIntrinsicHeight() / 2f);
                    transformMatrix.postScale(matrixBuffer[Matrix.MSCALE_X], matrixBuffer[Matrix.MSCALE_Y]);
                    transformMatrix.postTranslate(matrixBuffer[Matrix.MTRANS_X], matrixBuffer[Matrix.MTRANS_Y]);
                    imageView.setImageMatrix(transformMatrix);
                    imageView.invalidate();
                }));

                doneImageButton.setOnClickListener(OneTimeClickEventFilter.with(v -> {

                    Bundle args = getArguments();

                    if(args != null) {
                        BitmapProcessingResultReceiver bitmapProcessingResultReceiver =
                                args.getParcelable(KEY_BITMAP_PROCESS_RESULT_RECEIVER);

                        // Must be the File that Builder.show stored; the loader reads the same
                        // entry to decode the preview.
                        File imageFile = (File) args.getSerializable(KEY_IMAGE);

                        // The processing options are built from the image's parent directory and
                        // get the accumulated rotation; the bitmap shown here is not passed on, so
                        // processing starts from the file again.
                        BitmapProcessingOptions options = new BitmapProcessingOptions(imageFile.getParentFile());
                        options.setRotationDegree(rotationTotalAmount);

                        BitmapProcessBuilder.with(getActivity(), options, imageFile, bitmapProcessingResultReceiver)
                                .start();
                    }

                    // Runs right after the start call, whether or not processing was started, so
                    // the fragment does not wait for any result.
                    dismiss();
                }));
            }

        });

        return view;

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is dropped here, before the fragment puts its view into the dialog,
        // because window features are fixed once content is set.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On first creation this starts the load. A recreated fragment gets the loader kept
        // across the change, and its result, through the same call.
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    private void handleLoading() {

        if (getView() != null) {
            getUserVisibleHint();
        }
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {

        // Decodes on the thread that starts the loading and delivers on every start. A file that
        // does not decode delivers null.
        Loader<Bitmap> loader = new Loader<Bitmap>(getActivity()) {
            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                deliverResult(BitmapFactory.decodeFile(((File) args.getSerializable(KEY_IMAGE)).toString()));
            }
        };

        return loader;

    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {

        // Nothing to show: the rotate buttons stay gated.
        if (bitmap == null) {
            return;
        }
        // The view's size is known only after layout; fitting against a width and height of 0
        // would scale the bitmap to nothing.
        if(layoutFinish) {
            RectF sourceRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF targetRect = new RectF(0, 0, imageView.getWidth(), imageView.getHeight());
            viewMatrix.reset();
            // CENTER keeps the aspect ratio by using the smaller of the two ratios and centring on
            // the other axis: 400x200 into 200x200 gives scale 0.5 and translate (0, 50).
            viewMatrix.setRectToRect(sourceRect, targetRect, Matrix.ScaleToFit.CENTER);
            Log.d("ImageEditorDlgFragment", "View Matrix " + viewMatrix.toShortString());

            // Stores the fit's scale and translation where the rotate handlers can read them
            // without recomputing against the view size.
            viewMatrix.getValues(matrixBuffer);

            // A delivery on a later start keeps the rotation already chosen.
            transformMatrix.setRotate(rotationTotalAmount, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            transformMatrix.postConcat(viewMatrix);
            imageView.setImageMatrix(transformMatrix);
            imageView.setImageBitmap(bitmap);
            imageView.invalidate();

            imageLoaded = true;
        } else {
            // layout not done yet: retry on the next message loop pass
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onLoadFinished(loader, bitmap);
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
    }




    /**
     * Collects the host context, the image file and the processing result receiver; show turns
     * them into fragment arguments so they survive recreation of the fragment.
     */
    public static class Builder {
        private final Context context;
        private final EditorOptions options;
        private final BitmapProcessingResultReceiver bitmapProcessingResultReceiver;
        private File imageFile;

        private Builder(Context context, File imageFile, BitmapProcessingResultReceiver bitmapProcessingResultReceiver) {
            this.options = new EditorOptions();
            this.context = context;
            this.bitmapProcessingResultReceiver = bitmapProcessingResultReceiver;
            this.imageFile = imageFile;
        }

        public static Builder with(Context context, File imageFile, BitmapProcessingResultReceiver bitmapProcessingResultReceiver) {
            return new Builder(context, imageFile, bitmapProcessingResultReceiver);
        }

        public void show(){
            ImageEditorDialogFragment imageEditorDialogFragment = new ImageEditorDialogFragment();
            final Bundle args = new Bundle();
            args.putParcelable(KEY_OPTIONS, options);
            args.putParcelable(KEY_BITMAP_PROCESS_RESULT_RECEIVER, bitmapProcessingResultReceiver);
            args.putSerializable(KEY_IMAGE, imageFile);
            imageEditorDialogFragment.setArguments(args);

            // The fragment is shown only through an Activity's FragmentManager; with any other
            // Context nothing is displayed and no error is raised.
            if(context instanceof Activity) {
                imageEditorDialogFragment.show(((Activity)context).getFragmentManager(), "ImageEditorDialogFragment");
            }

        }
    }
}
