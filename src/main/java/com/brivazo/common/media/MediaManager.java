/*
 * Resolves media files under one base directory and loads them into bitmaps or ImageViews through
 * Picasso, optionally cropped to a circle. The bitmap getters build a request, add the effect,
 * hand it to the static into with a latch-backed target and wait on that latch for the result.
 * getOrCreate uses this as a disk cache: it reuses an existing target file or resizes the source
 * and saves it there. Two cleanup methods delete cached images whose names start with the fixed
 * name roots.
 */
package com.brivazo.common.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.application.taf.wear.commun.Metier.Singleton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class MediaManager
{

    public final static String RACINE_IMAGE_PETITE_H24_4 = "SmallFaceH24x4";
    public final static String RACINE_IMAGE_GRANDE_H24_4 = "HighFaceH24x4";
    public final static String RACINE_IMAGE_PETITE_PT_4 = "SmallFacePTx4";
    public final static String RACINE_IMAGE_GRANDE_PT_4 = "HighFacePTx4";

    public final static String RACINE_IMAGE_PETITE_H24 = "SmallFaceH24";
    public final static String RACINE_IMAGE_GRANDE_H24 = "HighFaceH24";
    public final static String RACINE_IMAGE_PETITE_PT = "SmallFacePT";
    public final static String RACINE_IMAGE_GRANDE_PT = "HighFacePT";

    public final static String RACINE_IMAGE_PETITE = "SmallFace";
    public final static String RACINE_IMAGE_GRANDE = "HighFace";

    /**
     * The ten name roots of cached face images. Cleanup methods match file names against every
     * entry.
     */
    private static final ArrayList<String> RACINE_IMAGES = new ArrayList<String>(Arrays.asList(RACINE_IMAGE_GRANDE_H24, RACINE_IMAGE_PETITE_H24, RACINE_IMAGE_GRANDE_H24_4, RACINE_IMAGE_PETITE_H24_4, RACINE_IMAGE_GRANDE_PT, RACINE_IMAGE_PETITE_PT, RACINE_IMAGE_GRANDE_PT_4, RACINE_IMAGE_PETITE_PT_4, RACINE_IMAGE_PETITE, RACINE_IMAGE_GRANDE));

    private final Context context;
    private final File baseDir;

    public MediaManager(Context context, File baseDir)
    {
        this.context = context;
        this.baseDir = baseDir;
    }

    public File getAbsoluteMediaFile(@NonNull File relativeFile)
    {
        // Uses only the last name component, so a File "sub/a.png" resolves to baseDir/a.png.
        return new File(baseDir, relativeFile.getName());
    }

    public File getAbsoluteMediaFile(@NonNull String relativePath)
    {
        return new File(baseDir, relativePath);
    }

    /**
     * Draws random UUIDs until one names no existing file. Despite the variable name, the result
     * is an absolute path inside baseDir.
     */
    public File generateFileNameWithUUID()
    {
        UUID uuid;
        File relativeFile;
        do
        {
            uuid = UUID.randomUUID();
            relativeFile = new File(baseDir, uuid.toString());
        }
        while (relativeFile.exists());
        return relativeFile;
    }

    public Bitmap getBitmap(@NonNull File relativeFile, ImageEffect effect) throws Exception
    {
        Bitmap bitmap = null;

        File file = relativeFile;

        // Relative files are resolved through getAbsoluteMediaFile, which keeps only the file
        // name.
        if (!file.isAbsolute())
        {
            file = getAbsoluteMediaFile(relativeFile);
        }

        PicassoTarget runnable = new PicassoTarget();
        RequestCreator picassoCreator = Picasso.get().load(file).noFade().noPlaceholder();

        createEffect(picassoCreator, effect);

        // The static into below delivers the result to the target and releases its latch. await
        // blocks this thread until one callback has fired.
        into(picassoCreator, null, null, runnable);
        runnable.latch.await();
        bitmap = runnable.loaded;

        return bitmap;
    }


    public void LoadImage(File image, ImageView destination) throws InterruptedException
    {
        RequestCreator requestCreator = Picasso.get().load(image).fit().noFade();

        into(requestCreator, destination, null);

    }

    public void LoadImage(@DrawableRes Integer image, ImageView destination) throws InterruptedException
    {
        RequestCreator requestCreator = Picasso.get().load(image).fit().noFade();

        into(requestCreator, destination, null);
    }

    /**
     * Picasso loads asynchronously into the view. From another thread the load is handed to the
     * main thread: only it may touch the view, and a fit() request cannot use the blocking get().
     */
    public void into(RequestCreator requestCreator, ImageView target, Callback callback)
    {
        // Decides between Picasso's asynchronous into and posting that call to the main looper.
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (isMainThread)
        {
            requestCreator.into(target, callback);
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(() -> requestCreator.into(target, callback));
        }
    }

    public Bitmap getBitmap(@DrawableRes int resTarget, ImageEffect effect) throws Exception
    {
        Bitmap bitmap = null;

        PicassoTarget runnable = new PicassoTarget();
        RequestCreator picassoCreator = Picasso.get().load(resTarget).noFade().noPlaceholder();

        createEffect(picassoCreator, effect);

        into(picassoCreator, null, null, runnable);
        runnable.latch.await();
        bitmap = runnable.loaded;

        return bitmap;
    }

    /**
     * On the main thread Picasso loads asynchronously and calls the target later. On other threads
     * the request runs synchronously through get(). The target first receives onBitmapFailed with
     * the placeholder, then onBitmapLoaded with the result. An IOException from get() is reported
     * through onBitmapFailed with the error drawable instead.
     */
    public static void into(RequestCreator requestCreator, Drawable placeHolderDrawable, Drawable errorDrawable, Target target)
    {
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (isMainThread)
        {
            requestCreator.into(target);
        }
        else
        {
            try
            {
                target.onBitmapFailed(null, placeHolderDrawable);
                target.onBitmapLoaded(requestCreator.get(), Picasso.LoadedFrom.MEMORY);
            }
            catch (IOException e)
            {
                target.onBitmapFailed(e, errorDrawable);
            }
        }
    }

    public Bitmap getResizedBitmap(@NonNull File relativeFile, int maxWidth, int maxHeight, ImageEffect effect) throws Exception
    {
        Bitmap bitmap = null;

        File file = relativeFile;

        if (!file.isAbsolute())
        {
            file = getAbsoluteMediaFile(relativeFile);
        }


        PicassoTarget runnable = new PicassoTarget();
        RequestCreator picassoCreator = Picasso.get().load(file).noFade().noPlaceholder();

        // maxWidth and maxHeight are passed to Picasso's resize as the target size.
        picassoCreator.resize(maxWidth, maxHeight);

        createEffect(picassoCreator, effect);

        into(picassoCreator, null, null, runnable);
        runnable.latch.await();
        bitmap = runnable.loaded;
        return bitmap;
    }

    public Bitmap getResizedBitmap(@DrawableRes int resId, int maxWidth, int maxHeight, ImageEffect effect) throws Exception
    {
        Bitmap bitmap = null;

        PicassoTarget runnable = new PicassoTarget();

        RequestCreator picassoCreator = Picasso.get().load(resId).noFade();

        picassoCreator.resize(maxWidth, maxHeight);

        createEffect(picassoCreator, effect);

        into(picassoCreator, null, null, runnable);
        runnable.latch.await();
        bitmap = runnable.loaded;
        return bitmap;
    }

    public void saveBitmapInto(@NonNull File relativeFile, @NonNull Bitmap sourceBitmap) throws Exception
    {
        File file = relativeFile;
        if (!file.isAbsolute())
        {
            file = getAbsoluteMediaFile(relativeFile);
        }

        Exception exception = null;
        // Try-with-resources closes the stream even on failure. The exception is kept and rethrown
        // afterwards, so callers see the original error.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // The format follows the extension: a name ending in .png in any letter case is
            // written as PNG, anything else as JPEG. Both use quality 100.
            if (file.getName().toUpperCase().endsWith(".PNG"))
            {
                sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            else
            {
                sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            out.flush();
        }
        catch (Exception e)
        {
            exception = e;
        }

        if (exception != null)
        {
            throw exception;
        }
    }

    /**
     * Reduces a path or URL to its last segment and maps that name into baseDir. For example,
     * "a/b/c.png" gives baseDir/c.png. Null, empty input and a trailing slash such as "dir/" all
     * give null.
     */
    public File cleanUp(String Source)
    {
        if (Source == null)
        {
            return null;
        }
        if (Source.isEmpty())
        {
            return null;
        }

        String ImageName = Source;
        int lastIndexOf = Source.lastIndexOf('/');
        if (lastIndexOf >= 0)
        {
            ImageName = Source.substring(lastIndexOf + 1);
        }

        if (ImageName == null)
        {
            return null;
        }
        if (ImageName.isEmpty())
        {
            return null;
        }

        return getAbsoluteMediaFile(ImageName);
    }

    /**
     * Disk cache step. If CibleImage exists it is loaded with the effect applied. Otherwise Source
     * is resized, given the effect, and saved to CibleImage for the next call. A null bitmap is
     * returned without saving anything.
     */
    public Bitmap getOrCreate(File CibleImage, File Source, int maxWidth, int maxHeight, ImageEffect effect) throws Exception
    {
        Bitmap bitmap = null;

        if (!CibleImage.exists())
        {
            bitmap = getResizedBitmap(Source, maxWidth, maxHeight, effect);
            if (bitmap != null)
            {
                saveBitmapInto(CibleImage, bitmap);
            }
        }
        else
        {
            bitmap = getBitmap(CibleImage, effect);
        }
        return bitmap;
    }

    public Bitmap getOrCreate(File CibleImage, @DrawableRes int ResSource, int maxWidth, int maxHeight, ImageEffect effect) throws Exception
    {
        Bitmap bitmap = null;

        if (!CibleImage.exists())
        {
            bitmap = getResizedBitmap(ResSource, maxWidth, maxHeight, effect);
            if (bitmap != null)
            {
                saveBitmapInto(CibleImage, bitmap);
            }
        }
        else
        {
            bitmap = getBitmap(CibleImage, effect);
        }
        return bitmap;
    }

    public enum ImageEffect
    {
        NONE,
        ROUND
    }


    /**
     * Null and NONE add nothing. ROUND appends a CircleTransform, so the circle crop runs after
     * any resize already set on the request.
     */
    private void createEffect(RequestCreator picassoCreator, ImageEffect effect)
    {
        if (effect == null)
        {
            return;
        }
        switch (effect)
        {

            case ROUND:
                picassoCreator.transform(new CircleTransform());
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////  PICASSO TARGET  /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////

    private class PicassoTarget implements Target
    {
        /**
         * One count: whichever callback fires first releases the thread waiting in getBitmap or
         * getResizedBitmap.
         */
        public final CountDownLatch latch = new CountDownLatch(1);
        private Bitmap loaded;

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            loaded = bitmap;
            latch.countDown();
        }

        @Override
        public void onBitmapFailed(Exception exception, Drawable drawable)
        {
            loaded = null;
            latch.countDown();
        }

        /**
         * Keeps the placeholder's bitmap when it is a BitmapDrawable and releases the latch as
         * well, so a waiter may resume with that bitmap or null.
         */
        @Override
        public void onPrepareLoad(Drawable drawable)
        {
            loaded = null;
            if (drawable instanceof BitmapDrawable)
                loaded = ((BitmapDrawable) drawable).getBitmap();
            latch.countDown();
        }
    }

    public class CircleTransform implements Transformation
    {
        @Override
        public Bitmap transform(Bitmap source)
        {
            // Center-crops to the shorter side. For 300x200 the size is 200, x = (300-200)/2 = 50
            // and y = 0.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            if (squaredBitmap != source)
            {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // For size 200 the radius is 100. A circle centered at (100,100) fills the square, and
            // the clamp shader paints the cropped image inside it.
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key()
        {
            // Picasso uses this key to tell transformed results apart in its cache.
            return "circle";
        }
    }

    /**
     * Deletes every regular file directly in baseDir whose name contains any of the name roots.
     * Subdirectories and other files are left in place.
     */
    public void ViderCacheVisualWatch()
    {


        File[] files = baseDir.listFiles();
        // listFiles returns null when baseDir is missing or unreadable, so there is then nothing
        // to delete.
        if (files == null)
            return;



        for (File file : files) {
            if (file.isFile() == false)
            {
                continue;
            }

            for (String racine :
                    RACINE_IMAGES) {

                if (file.getName().contains(racine))
                {
                    file.delete();
                }

            }
        }
    }

    /**
     * Works under the application path from Singleton, not baseDir. For each name root it deletes
     * root + sequence name + ".png" if present, for example HighFaceH24Matin.png for the sequence
     * "Matin".
     */
    public void SupprimerImagesPourUneSequence(String nomSequence)
    {
        for (String str :
                RACINE_IMAGES) {
            File file = new File(Singleton.GetApplicationPathSvg() + "/" + str + nomSequence + ".png");

            if (file.exists())
            {
                file.delete();
            }
        }



    }
}
