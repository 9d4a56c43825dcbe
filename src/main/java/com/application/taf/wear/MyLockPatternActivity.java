/*
 * Extends the lock-pattern screen with a cancel control that returns the user to Home. Back
 * presses are swallowed, so the cancel control is the exit this class provides. Cancel brings Home
 * to the front, sets RESULT_CANCELED and finishes. MyIntentBuilder builds the compare-pattern
 * intent aimed at this subclass rather than at the library's own activity, so callers that use it
 * get this behaviour.
 */
package com.application.taf.wear;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.wear.launcher.Home;
import com.brivazo.wear.ui.ActivityTools;

import bratania.android.lockpattern.LockPatternActivity;

public class MyLockPatternActivity extends LockPatternActivity {
    final String TAG="MyLockPatternActivity";
    //............................................................................................
    //Ajout de l'intentBuilder logiciel
    public static class MyIntentBuilder {

        /**
         * Starts pattern comparison on this subclass; the given pattern, possibly null, is handed
         * to setPattern as is.
         */
        @NonNull
        public static IntentBuilder newPatternComparator(@NonNull final Context context,
                                                         @Nullable final char[] pattern) {
            return new IntentBuilder(context, MyLockPatternActivity.class, ACTION_COMPARE_PATTERN).setPattern(pattern);
        }

    }
    //............................................................................................



    //............................................................................................
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back is only logged and the pattern screen stays
        // open.
        Log.d(TAG, "onBackPressed: ...");
    }
    //............................................................................................
    @Override
    protected void onCreate(Bundle state) {
        ActivityTools.InitWindow(this,getWindow());
        super.onCreate(state);
        Log.d(TAG, "onCreate: ");
           // Round and square layouts offer different cancel views: a LinearLayout cmdAnnulerll on
           // round watches and an ImageButton cmdAnnuler otherwise. Both run the same cancel
           // steps.
           if (ContextApplicationWear.getInstance().isRound()) {
               LinearLayout cmd = findViewById(R.id.cmdAnnulerll);
               cmd.setOnClickListener(OneTimeClickEventFilter.with(v -> {
                   try {
                       Intent returnIntent = new Intent(ContextApplicationWear.getInstance(), Home.class);
                       // NEW_TASK is needed because the start goes through the application context
                       // rather than an activity; REORDER_TO_FRONT brings an existing Home forward
                       // instead of creating another.
                       returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                       ContextApplicationWear.getInstance().startActivity(returnIntent);
                       // The result is set before finish so the caller of this activity receives
                       // RESULT_CANCELED.
                       setResult(LockPatternActivity.RESULT_CANCELED);
                       finish();
                   } catch (Exception ex) {
                       // If launching Home fails, the error is shown as a long toast and the
                       // activity stays open, because finish is skipped.
                       Toast.makeText(ContextApplicationWear.getInstance(), ex.toString(), Toast.LENGTH_LONG).show();
                   }
               }));
           }else
           {
               final ImageButton cmdAnnuler = findViewById(R.id.cmdAnnuler);
               cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with(v -> {
                   try {

                       Intent returnIntent = new Intent(ContextApplicationWear.getInstance(), Home.class);
                       returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                       ContextApplicationWear.getInstance().startActivity(returnIntent);
                       setResult(LockPatternActivity.RESULT_CANCELED);
                       finish();
                   }
                   catch (Exception ex)
                   {
                       Toast.makeText(ContextApplicationWear.getInstance(),ex.toString(),Toast.LENGTH_LONG).show();
                   }
               }));
           }
    }
    //............................................................................................
    @Override
    protected void onDestroy() {
        // Runtime.gc only requests a collection before the activity is torn down.
        Runtime.getRuntime().gc();
        super.onDestroy();
    }
}
