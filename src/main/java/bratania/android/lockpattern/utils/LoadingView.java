package bratania.android.lockpattern.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import bratania.android.underdogs.CallSuper;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Task that shows a view only if it runs longer than the delay and hides it once it ends or is
 * cancelled.
 */
public abstract class LoadingView<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    private static final String CLASSNAME = LoadingView.class.getName();

    private final View view;
    private long mDelayTime = 500;
    private Throwable mLastException;
    private boolean mFinished = false;

    /**
     * Constructor.
     *
     * @param context the context.
     * @param view the view that you want to display during executing.
     */
    public LoadingView(@NonNull Context context, @NonNull View view)
    {
        this.view = view;
    }

    @Override
    @CallSuper
    protected void onPreExecute()
    {
        // The Handler is created in onPreExecute, on the UI thread, so the runnable may change the
        // view.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // If the task has already finished before the delay ran out, the view is never
                // shown.
                if (!mFinished) LoadingView.this.view.setVisibility(View.VISIBLE);
            }
        }, getDelayTime());
    }

    @Override
    @CallSuper
    protected void onPostExecute(Result result)
    {
        doFinish();
    }

    @Override
    @CallSuper
    protected void onCancelled()
    {
        // Sets the flag before the delayed runnable can show the view, then lets AsyncTask finish
        // cancelling.
        doFinish();
        super.onCancelled();
    }

    private void doFinish()
    {
        // Set before hiding so a pending delayed show does nothing.
        mFinished = true;
        view.setVisibility(View.GONE);
    }

    /**
     * Gets delay time before the loading view is shown up. Useful for case made execution faster, time to show is not elapsed, and don't
     * need to show up the loading view. {@code 0} means no delay.
     *
     * @return time in milliseconds.
     */
    public long getDelayTime()
    {
        return mDelayTime;
    }

    /**
     * Sets delay time before the loading view is shown up.
     *
     * @param seconds time in milliseconds. {@code 0} means no delay.
     * @return this instance so you can chain methods.
     */
    @NonNull
    public LoadingView<Params, Progress, Result> setDelayTime(int seconds)
    {
        // Negative values are clamped to 0, meaning the view is shown as soon as the runnable
        // runs.
        mDelayTime = seconds >= 0 ? seconds : 0;
        return this;
    }

    protected void setLastException(@Nullable Throwable exception)
    {
        mLastException = exception;
    }

    /**
     * Gets the last thrown exception in {@linkplain #doInBackground(Object[])} for debug purpose.
     *
     * <p>
     * <b>NOTE:</b>If your doInBackground throws exception(s), you should call
     * {@linkplain LoadingView#setLastException(Throwable)}. This method will return the throwable that you set after execution.
     * </p>
     *
     * @return the last exception that was thrown in {@linkplain #doInBackground(Object[])}, or {@code null}, in case no exception is
     *         thrown.
     */
    @Nullable
    public Throwable getLastException()
    {
        return mLastException;
    }
}
