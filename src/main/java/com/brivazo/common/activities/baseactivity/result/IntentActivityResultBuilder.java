/*
 * Builds the result Intent an activity hands back when it finishes. withSuccess or withFailure
 * fixes the result code and copies the launching Intent's INTENT_REQUEST_SPEC1 long into the
 * result. The chainable setters then add extras under the same keys ActivityResult reads.
 * sendResult records the code and Intent on the activity and finishes it.
 */
package com.brivazo.common.activities.baseactivity.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class IntentActivityResultBuilder
{
    public static int FAILURE = -1;
    public static int SUCCESS = 1;
    
    public static String SNACK_MESSAGE = "SNACK_MESSAGE";
    public static String SELECTED_ID = "SELECTED_ID";

    private final Intent intent;
    private final Activity activity;
    private int resultCode;

    private IntentActivityResultBuilder(Activity activity, int resultCode)
    {
        this.resultCode = resultCode;
        this.intent = new Intent();
        this.activity = activity;
    }

    public static IntentActivityResultBuilder withSuccess(@NonNull Activity activity)
    {
        IntentActivityResultBuilder builder = new IntentActivityResultBuilder(activity, SUCCESS);
        init(activity, builder);
        return builder;
    }

    public static IntentActivityResultBuilder withFailure(@NonNull Activity activity)
    {
        IntentActivityResultBuilder builder = new IntentActivityResultBuilder(activity, FAILURE);
        init(activity, builder);
        return builder;
    }

    private static void init(Activity activity, IntentActivityResultBuilder builder)
    {
        // The long is copied only when the launching Intent carries it; the 0L default is never
        // used, because hasExtra was checked first.
        Intent sentIntent = activity.getIntent();
        if(sentIntent!=null && sentIntent.hasExtra("INTENT_REQUEST_SPEC1"))
        {
            builder.requestSpec1(sentIntent.getLongExtra("INTENT_REQUEST_SPEC1", 0L));
        }
    }

    public IntentActivityResultBuilder selectedId(String objectId)
    {
        intent.putExtra(SELECTED_ID, objectId);
        return this;
    }

    public IntentActivityResultBuilder parcelable(String key, Parcelable data)
    {
        intent.putExtra(key, data);
        return this;
    }

    public IntentActivityResultBuilder snack(String message)
    {
        intent.putExtra(SNACK_MESSAGE, message);
        return this;
    }

    private IntentActivityResultBuilder requestSpec1(long requestSpec1)
    {
        intent.putExtra("INTENT_REQUEST_SPEC1", requestSpec1);
        return this;
    }

    /**
     * Returns the builder's own Intent, so setters called afterwards still change it; no result is
     * set on the activity.
     */
    public Intent build()
    {
        return intent;
    }

    public void sendResult()
    {
        // setResult comes before finish so that the recorded code and extras are what the caller
        // receives.
        activity.setResult(resultCode, intent);
        activity.finish();
    }
}
