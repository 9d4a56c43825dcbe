/*
 * When the screen starts, checks which permissions the application declares but has not been
 * granted, asks for them, then marks first boot as done. onStart launches VerificationPermission,
 * which reads the requested permissions from the package manager off the UI thread. It returns the
 * missing ones as a list, or null when none are missing or the activity is already going away.
 * Back the UI thread, a non-null result drives a single permission request, after which the
 * activity finishes. Back is ignored, so the task is the only way the screen closes.
 */
package com.application.taf.wear;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivazo.wear.ui.ActivityTools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActivitySetGrant extends Activity {
    /**
     * Request code sent with the permission request.
     */
    private static final int PERMISSION_ALL = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityTools.InitWindow(this, getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // The wait text stays visible for the whole time the check runs.
        TextView txtWait = (TextView) this.findViewById(R.id.txtWait);
        txtWait.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onStart() {
        // onStart runs each time the activity becomes visible, so each return to it starts a new
        // check. On API 11 and later the thread pool executor lets the check run alongside other
        // tasks rather than on the serial executor.
        VerificationPermission verificationPermission = new VerificationPermission(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            verificationPermission.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            verificationPermission.execute();
        }
        super.onStart();
    }

    private static class VerificationPermission extends AsyncTask {
        /**
         * Holding the activity weakly lets it be collected if it is destroyed while the check is
         * still running.
         */
        private WeakReference<ActivitySetGrant> activityReference;

        VerificationPermission(ActivitySetGrant context) {
            activityReference = new WeakReference<ActivitySetGrant>(context);
        }
        @Nullable
        @Override
        protected Object doInBackground(Object[] objects) {
            // requestedPermissions is null when the manifest requests nothing, and permissions
            // also stays null if the package lookup fails; both lead to a null result.
            String[] permissions = null;
            try {
                PackageInfo packageInfo = ContextApplicationWear.getInstance().getPackageManager().getPackageInfo(ContextApplicationWear.getInstance().getPackageName(), PackageManager.GET_PERMISSIONS);
                permissions = packageInfo.requestedPermissions;
            }
             catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            }
            if (permissions != null)
            {
                List<String> _listePermissionOK = new ArrayList<String>();
                for(String permission : permissions)
                {
                    // Each declared permission is checked on its own, and only those not granted
                    // are collected and logged; two missing out of five gives a two-element list.
                    if( ContextApplicationWear.getInstance().getPackageManager().checkPermission(
                            permission,ContextApplicationWear.getInstance().getPackageName()) != PackageManager.PERMISSION_GRANTED)
                        {
                            _listePermissionOK.add(permission);
                            Log.d("Grant","permission manquante : " + permission);
                        }
                }
                if (_listePermissionOK.size() > 0)
                {
                    // le onDestroy à pu être appelé
                    ActivitySetGrant activity = activityReference.get();
                    // A live activity is needed to make the request, so an empty list and a
                    // finishing activity both end in null.
                    if (activity != null && !activity.isFinishing()) {
                        return _listePermissionOK;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(ContextApplicationWear.getInstance(), "Attributions des permissions...", Toast.LENGTH_SHORT).show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {
            ActivitySetGrant activity = activityReference.get();
            if (o != null)
            {
                try {
                    // The raw list is copied into a String[] because requestPermissions takes an
                    // array. Exceptions from the copy or the request are printed, and the flow
                    // still reaches the finish.
                    String[] _strPermissions = new String[((List) o).size()];
                    for(int i =0;i<_strPermissions.length;i++)
                    {
                        _strPermissions[i]= (String) ((List) o).get(i);
                    }
                    ActivityCompat.requestPermissions(activity,
                            _strPermissions,
                            PERMISSION_ALL);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The activity finishes right after the request is sent, without waiting for the
                // user's answer.
                if (activity != null && !activity.isFinishing()) {
                    // on se barre ..
                    activity.finish();
                }
            }
            else {
                // on se barre ..
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
            // First boot is cleared on every path, whether or not anything was requested.
            ContextApplicationWear.getInstance().setFirstBoot(false);
            Toast.makeText(ContextApplicationWear.getInstance(), "Attributions terminées", Toast.LENGTH_SHORT).show();
            super.onPostExecute(o);
        }
    }

    /**
     * Empty override, so the back key cannot close the screen before the check completes.
     */
    @Override
    public void onBackPressed() {
    }


}
