/*
 * Builds an Intent for a target activity, lets callers add a title, an id or an extra long value
 * as extras, and then starts it. The constructor used decides how start works. From a Context it
 * starts the activity plainly, and from an Activity it starts it for a result with the stored
 * request code.
 */
package com.brivazo.common.activities.baseactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

public class  AbstractBaseIntent {

    /**
     * TITLE and ID are read back by EntityActivity, which sets the title from TITLE and switches
     * to edit mode when ID is present.
     */
    public static final String ID = "INTENT_ID";
    public static final String TITLE = "INTENT_TITLE";
    public static final String REQUEST_SPEC1 = "INTENT_REQUEST_SPEC1";


    protected final int requestCode;
    protected final Context fromContext;
    protected final Activity fromActivity;
    protected final Intent intent;

    protected AbstractBaseIntent(@NonNull Context from, @NonNull Class clazz) {
        this.fromContext = from;
        this.fromActivity = null;
        this.requestCode = 0;
        this.intent = new Intent(fromContext, clazz);
    }

    protected AbstractBaseIntent(@NonNull Activity from,int requestCode, @NonNull Class clazz) {
        this.fromContext = null;
        this.fromActivity = from;
        this.requestCode = requestCode;
        this.intent = new Intent(fromActivity, clazz);

    }

    public AbstractBaseIntent title(String title) {
        this.intent.putExtra(TITLE,title);
        return this;
    }
    public AbstractBaseIntent idAsString(String id) {
        this.intent.putExtra(ID,id);
        return this;
    }

    /**
     * Stores a long under the same ID key as idAsString; EntityActivity turns either form into a
     * String.
     */
    public AbstractBaseIntent idAsLong(long id) {
        this.intent.putExtra(ID,id);
        return this;
    }

    public AbstractBaseIntent requestSpec1(long requestSpec1) {
        this.intent.putExtra(REQUEST_SPEC1,requestSpec1);
        return this;
    }



    public void start(){
        // Each constructor sets exactly one of fromContext and fromActivity, so this test picks
        // the start mode.
        if(fromContext != null) {
            this.fromContext.startActivity(intent);
        }
        else {
            this.fromActivity.startActivityForResult(intent,requestCode);
        }
    }
}
