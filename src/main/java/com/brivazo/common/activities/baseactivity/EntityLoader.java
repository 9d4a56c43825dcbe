/*
 * Loader that fetches one entity by id through the subclass's onAsyncLoad and delivers the outcome
 * as an OptionalValue.
 */
package com.brivazo.common.activities.baseactivity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.brivazo.common.optional.OptionalValue;

public abstract class  EntityLoader<T> extends Loader<OptionalValue<T>> {

    private final String id ;
    private final Bundle args ;


    public EntityLoader(Context context, String id,Bundle args) {
        super(context);
        this.id = id ;
        this.args = args ;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        try {
            // onAsyncLoad runs right here, on the thread that starts loading, and an exception is
            // delivered wrapped instead of thrown.
            deliverResult(onAsyncLoad(id,args));
        }catch (Exception  e) {
            deliverResult(OptionalValue.noValueWithException(e));
        }
    }

    protected abstract OptionalValue<T> onAsyncLoad(String entityId, Bundle args) throws Exception;
}
