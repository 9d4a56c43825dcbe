/*
 * Shows the error text received in the "Corps" intent extra and lets the user mail a report built
 * from the default profile name, account address, fixed version fields, device details, an
 * optional note typed into txtComplement and that same error text. The send button starts a
 * SendMail task through envoyer and closes the screen at once, without waiting for the task. The
 * task's delegate hides the progress bar when SendMail reports its result.
 */
package com.brivazo.wear.activities;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.services.SendMail;

import org.json.JSONObject;

public class ActivityError extends AppCompatActivity {

    /**
     * Left empty so Back does nothing, and the screen can only be left through the send button.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("EVT Visuel - onCreate ", "---> nouvelle entrée");

        setContentView(R.layout.activity_erreur);

        TextView txtErreur = (TextView) findViewById(R.id.txtErreur);

        // The "Corps" extra is shown here and also appended as the last part of the mail body in
        // envoyer.
        txtErreur.setText(getIntent().getStringExtra("Corps"));
        Button cmdEnvoyer = (Button) findViewById(R.id.cmdEnvoyer);
        final ProgressBar progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
        final EditText txtComplement = (EditText) findViewById(R.id.txtComplement);
        // This button sends the mail, then closes the screen.
        cmdEnvoyer.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            public void onClick(View v) {
                envoyer(progressBar2, txtComplement);
                // Runs right after envoyer returns, so the screen closes while the mail task may
                // still be running.
                finish();
            }
        }));
    }

    /**
     * Shows the progress bar, builds the body from profile, account, build and device data, then
     * starts SendMail with the "Courriel" and "Objet" extras as the first two arguments.
     */
    private void envoyer(final ProgressBar progressBar2, final EditText txtComplement) {

        progressBar2.setVisibility(View.VISIBLE);
        // Stays empty when there is no default profile, so the body then reads "Profil     :" with
        // nothing after it.
        String Nomprofil = "";
        try {
            if (MobileApplicationContext.getInstance().profilParDefault() != null)
                Nomprofil = MobileApplicationContext.getInstance().profilParDefault().getNom();

            // txtComplement is read here when cmdEnvoyer is pressed, so text typed into it is
            // part of the body.
            SendMail env = new SendMail(getIntent().getStringExtra("Courriel"),
                    getIntent().getStringExtra("Objet"),
                    "Profil     :" + Nomprofil + "\n" +
                            "Adresse    : " +
                            MobileApplicationContext.getInstance().getAppInfo().getAdresseDuCompte() +
                            "\nNom Version : " +
                            "2.6.0" +
                            "\nCode Version : " +
                            "255" +
                            "\nBuild : " +
                            "demo" +
                            "\nPériphérique : " +
                            Build.DEVICE +
                            "\nModèle : " +
                            android.os.Build.MODEL +
                            "\nProduit : " +
                            Build.PRODUCT +
                            "\nCode Android  : " +
                            android.os.Build.VERSION.RELEASE +
                            "\n" + txtComplement.getText().toString() +
                            "\n" + getIntent().getStringExtra("Corps"), "");


            // Called by SendMail with its JSON result, and only hides the progress bar.
            env.delegate = new SendMail.IApiAccessResponse() {
                @Override
                public void postResult(JSONObject result) {
                    progressBar2.setVisibility(View.GONE);
                }
            };
            // On API 11 and later the task runs on the shared thread pool, so it can run alongside
            // other AsyncTasks instead of queuing behind them.
            if (Build.VERSION.SDK_INT >= 11)
                env.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{});
            else // API < 11
                env.execute();

        } catch (Exception e) {
            // Any exception while building or starting the mail is only printed, and the progress
            // bar stays visible.
            e.printStackTrace();
        }
    }

}
