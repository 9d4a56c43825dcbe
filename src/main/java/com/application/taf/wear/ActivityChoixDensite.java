/*
 * Lets the user pick a screen density from a radio group and apply it. Pressing next reads the
 * checked button's label as the number and runs Grant.ChangeDensity with it off the UI thread.
 * Only after that call returns is the same value recorded in ContextApplicationWear and the screen
 * closed. Cancel closes without changing anything.
 */
package com.application.taf.wear;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brivazo.common.systeme.Grant;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.wear.ui.ActivityTools;

public class ActivityChoixDensite extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityTools.InitWindow(this, getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choix_densite);

        final RadioGroup rbgroup = (RadioGroup) findViewById(R.id.rbgroup);
        ImageButton cmdAnnuler = (ImageButton) findViewById(R.id.cmdAnnuler);
        ImageButton cmdSuivant = (ImageButton) findViewById(R.id.cmdSuivant);

        cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        }));

        cmdSuivant.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checked id is mapped back to its position in the group and then to the child
                // view, so the density comes from the label text of whichever button is checked; a
                // button labelled "320" yields 320.
                int radioButtonId = rbgroup.getCheckedRadioButtonId();
                View radioButton = rbgroup.findViewById(radioButtonId);
                int idx = rbgroup.indexOfChild(radioButton);
                RadioButton r = (RadioButton)  rbgroup.getChildAt(idx);
                final String density = r.getText().toString();

                // onPreExecute shows the wait toast on the UI thread and doInBackground makes the
                // system change. onPostExecute then runs on the UI thread, so the stored density
                // and the finish happen only once ChangeDensity has returned without throwing.
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        // The label is parsed here and again in onPostExecute, so a label that is
                        // not a plain integer throws in the background step.
                        Grant.ChangeDensity(Integer.parseInt(density));
                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        Toast.makeText(ContextApplicationWear.getInstance(), ContextApplicationWear.getInstance().getText(R.string.Patientez), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        ContextApplicationWear.getInstance().setDensity(Integer.parseInt(density));
                        finish();
                    }

                }.execute();
            }
        }));

    }
}
