/*
 * Wraps the request code, result code and data Intent of an activity result so callers can test
 * them against IntentActivityResultBuilder's SUCCESS and FAILURE codes and read its SNACK_MESSAGE
 * and SELECTED_ID extras. The static from factory is the only way to build one, and it always
 * stores a non-null Intent, so each getter can query extras directly. Extras come back wrapped in
 * OptionalValue, with noValue when the key was not set.
 */
package com.brivazo.common.activities.baseactivity.result;

import android.content.Intent;

import com.brivazo.common.optional.OptionalValue;

public class ActivityResult
{
    private final int     requestCode;
    private final int     resultCode;
    private final Intent  data;

    private ActivityResult(int requestCode, int resultCode, Intent data)
    {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public static ActivityResult from(int requestCode, int resultCode, Intent data)
    {
        // A null data Intent is replaced with an empty one, so hasExtra below never meets null and
        // both extra getters return noValue.
        Intent d = data;
        if(data==null)
        {
            d = new Intent();
        }
        return new ActivityResult(requestCode, resultCode, d);
    }

    public boolean forRequest(int request)
    {
        return this.requestCode == request;
    }

    public boolean forSucessRequest(int request)
    {
        return this.requestCode == request && resultCode == IntentActivityResultBuilder.SUCCESS;
    }

    public boolean forFailureRequest(int request)
    {
        // Any code other than SUCCESS counts here, e.g. 0 from a cancelled activity, whereas
        // isFailure matches only FAILURE.
        return this.requestCode == request && resultCode != IntentActivityResultBuilder.SUCCESS;
    }

    public boolean isSuccess()
    {
        return resultCode == IntentActivityResultBuilder.SUCCESS;
    }

    public boolean isFailure()
    {
        return resultCode == IntentActivityResultBuilder.FAILURE;
    }

    public OptionalValue<String> getSnackMessage()
    {
        OptionalValue<String> result = OptionalValue.noValue();
        if(data.hasExtra(IntentActivityResultBuilder.SNACK_MESSAGE))
        {
            result = OptionalValue.withValue(data.getStringExtra(IntentActivityResultBuilder.SNACK_MESSAGE));
        }
        return result;
    }

    public OptionalValue<String> getSelectedId()
    {
        OptionalValue<String> result = OptionalValue.noValue();
        if(data.hasExtra(IntentActivityResultBuilder.SELECTED_ID))
        {
            result = OptionalValue.withValue(data.getStringExtra(IntentActivityResultBuilder.SELECTED_ID));
        }

        return result;
    }

    public Intent getData()
    {
        return data;
    }
}
