/*
 * Plays an animated Movie inside a View, scaled to fit and centred. setMovie installs the movie
 * and starts or stops a Runnable that reposts itself. Each run call advances the movie clock by
 * FRAME_DELAY milliseconds, wraps it at the movie's duration and invalidates, so onDraw paints the
 * current frame. The attach, detach and visibility callbacks all go through activateHandler, whose
 * handlerSet flag stops a repeated activation from posting a second callback.
 */
package com.application.taf.wear.commun;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Class for showing GIF images
 */
public class GIFView extends View implements Runnable
{
    private static int FRAME_DELAY = 30;
    private Movie movie = null;
    private int movieTime;
    private volatile boolean handlerSet = false;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the view, and run executes on that thread.
     */
    private Handler handler = new Handler();

    public GIFView(Context context)
    {
        super(context);
        init();
    }

    public GIFView(Context context, AttributeSet attr)
    {
        super(context, attr);
        init();
    }

    public GIFView(Context context, AttributeSet attr, int defaultStyle)
    {
        super(context, attr, defaultStyle);
        init();
    }

    private void init() {
        // Draws through a software layer, so Movie.draw renders onto a software canvas rather than
        // a hardware-accelerated one.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovie(Movie movie) {
        // Passing the movie already shown does nothing, so the playback position is kept.
        if (movie != this.movie) {
            Log.d("GIFView", "Movie different");

            this.movie = movie;
            movieTime = 0;

            if (movie != null) {

                int movieWidth = movie.width();
                int movieHeight = this.movie.height();
                int viewWidth = getWidth();
                int viewHeight = getHeight();

                // A movie reporting a zero or negative size is dropped and playback stops, since
                // onDraw divides the view size by these values.
                if ((movie.width() <= 0) || (movie.height() <= 0)) {
                    this.movie = null;
                    activateHandler(false);
                } else {
                    // If a movie was already playing, handlerSet is true and this call does
                    // nothing; the running loop picks up the new movie from the field.
                    activateHandler(true);
                    movie.setTime(0);
                }
            } else {
                activateHandler(false);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie != null) {
            int movieWidth = movie.width();
            int movieHeight = this.movie.height();
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            float scale = 1.0F;
            float widthScale = (float)viewWidth / movieWidth;
            float heightScale = (float)viewHeight / movieHeight;
            // Uniform fit where the smaller ratio wins: a 200x100 view and a 100x100 movie give
            // ratios 2 and 1, so scale is 1. The floor on the next line keeps scale positive when
            // the view has zero size.
            scale = Math.min(widthScale, heightScale);
            scale = Math.max(scale, 0.0001F);
            canvas.scale(scale, scale);
            int scaledWidth  = Math.min(viewWidth,  (int)Math.ceil(movieWidth  * scale));
            int scaledHeight = Math.min(viewHeight, (int)Math.ceil(movieHeight * scale));
            // Center the scaled movie inside the view
            int paddingLeft  = Math.max(0, viewWidth  - scaledWidth  >> 1);
            int paddingTop = Math.max(0, viewHeight - scaledHeight >> 1);
            // The canvas is already scaled, so the offsets are divided by scale to land in movie
            // coordinates; in the example paddingLeft is (200-100)>>1 = 50 and paddingTop is 0.
            movie.draw(canvas, (int)(paddingLeft / scale), (int)(paddingTop / scale));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        activateHandler(true);
    }

    @Override
    protected void onDetachedFromWindow()  {
        super.onDetachedFromWindow();
        activateHandler(false);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            activateHandler(true);
        } else {
            activateHandler(false);
        }
    }

    @Override
    public void run()
    {
        invalidate();
        if (movie != null) {
            // Movie time advances by the same 30 ms used as the post delay; with a 100 ms duration
            // the times run 30, 60, 90, then 120 wraps to 0.
            movieTime += FRAME_DELAY;
            if (movieTime > movie.duration()) {
                movieTime = 0;
            }
            movie.setTime(movieTime);
            handler.postDelayed(this, FRAME_DELAY);
        } else {
            // With no movie the loop ends here instead of reposting.
            activateHandler(false);
        }
    }

    private void activateHandler(boolean doActivate) {
        if (doActivate != handlerSet)
        {
            if (handlerSet && !doActivate) {
                handler.removeCallbacks(this);
            }
            if (!handlerSet && doActivate && movie != null) {
                handler.postDelayed(this, FRAME_DELAY);
            }
            // The flag only becomes true when a movie exists, so activating without a movie leaves
            // it false and a later call can still post.
            handlerSet = (doActivate && (movie != null));
        }
    }
}
