/*
 * Shows a splash screen and gates entry into MyActivity. Outside development builds it first runs
 * a license check. An allow result, or a not-market-managed error, schedules the launchActivity
 * runnable no sooner than SPLASH_DURATION after onCreate. That runnable loads the application
 * context, then handles each missing prerequisite in turn: runtime permissions, battery
 * optimization exemption, an account e-mail address and an admin pattern. Each step that waits on
 * the user ends by running launchActivity again, through onRequestPermissionsResult,
 * onActivityResult or the pattern callbacks, so one prerequisite is settled per pass. Refusing a
 * prerequisite finishes the activity, and the shared handler carries every posted or delayed step.
 */
package com.brivazo.wear.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.application.taf.wear.BuildConfig;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.brivazo.common.deployment.DeployVersion;
import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.common.lockPattern.PatternView;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.fragments.Pattern.SetPatternFragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SplashActivity extends AppCompatActivity {

    /**
     * Reason codes understood only by displayLicenseDialog; their values only need to differ from
     * each other.
     */
    private static final int LICENSE_GO_MARKET = 20;
    private static final int LICENSE_RETRY = 10;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread. Runnables posted from the license callback therefore touch views on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare it, so any
     * permission result is handled the same way.
     */
    private static final int PERMISSION_REQUEST_CODE = 12345;

    private TextView licenseMessageTextView;

    /**
     * Minimum time, in milliseconds, the splash stays on screen, counted from launchTime.
     */
    private static final long SPLASH_DURATION = 2000;

    /**
     * Set in onCreate; launchActivityNotBeforeSplashDuration subtracts it from the current time.
     */
    private long launchTime = 0;

    private static final int ADMIN_PATTERN = 255;
    private static final int CREATION_PROFIL = 888;
    private static final int REQUEST_CODE = 17;
    // Pour la gestion du Doze Mode
    private static final int MY_IGNORE_OPTIMIZATION_REQUEST = 2873;

    private static String TAG = SplashActivity.class.getSimpleName();

    /**
     * Runtime permissions that checkAndRequestPermissions asks for. launchActivity does not get
     * past its permission step until every entry is granted.
     */
    String PERMISSIONS[] = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Construction de l'activité.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On alloue l'écran + splash.
        setContentView(R.layout.activity_splash);
        // Stays hidden until the license callback reports a refusal or an error.
        this.licenseMessageTextView = (TextView) findViewById(R.id.licenseMessageTextView);
        this.licenseMessageTextView.setVisibility(View.GONE);

        // Permet d'avoir un minimun de temps de lancement et ainsi avoir le splash en permanence
        launchTime = System.currentTimeMillis();

        // Non-development builds post the license check so it runs after onCreate returns.
        // Development builds skip licensing and go straight to the timed launch.
        if (BuildConfig.DEPLOY_VERSION != DeployVersion.DEVELOPMENT) {
            handler.post(() -> doCheck());
        } else {
            launchActivityNotBeforeSplashDuration();
        }
    }

    /**
     * Résultat de la demande des permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        // Keeps only the denied permissions, reading grantResults in step with permissions. For
        // example, permissions [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED] leaves only
        // RECORD_AUDIO in perms.
        Map<String, Integer> perms = new HashMap<String, Integer>();

        // On ne garde que les permissions refusées
        int i = 0;
        for (String permission : permissions) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                perms.put(permission, grantResults[i]);
            i++;
        }

        if (perms.size() > 0) {
            // Becomes true if at least one denied permission can still show a rationale. If none
            // can, as after the user chose not to be asked again, the second dialog sends the user
            // to the app's system settings instead of asking again.
            boolean r = false;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> entry : perms.entrySet()) {
                sb.append("- ");
                // Adds one line per denied permission with its label. HashMap iteration order
                // decides the order of the lines.
                sb.append(getPermissionInfo(this, entry.getKey()));
                sb.append("\n");
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        entry.getKey()))
                    r = true;
            }
            if (r) {
                this.ShowDialog(MobileApplicationContext.getInstance().getText(R.string.PermissionsObligatoiresTitre).toString(), MobileApplicationContext.getInstance().getText(R.string.PermissionsObligatoires).toString() + "\n" + sb.toString(), MobileApplicationContext.getInstance().getText(R.string.DemandeAcquisitionDroits).toString(),
                        (dialog, which) -> {

                            dialog.dismiss();
                            // Asks again for only the permissions still missing, which brings the
                            // flow back into this method.
                            checkAndRequestPermissions();
                        },
                        MobileApplicationContext.getInstance().getText(R.string.AnnulationAcquisitionDroits).toString(), (dialog, which) -> {

                            dialog.dismiss();
                            // Cancel ends the splash without launching anything.
                            finish();
                        }, false);
            } else {
                this.ShowDialog(MobileApplicationContext.getInstance().getText(R.string.PermissionsObligatoiresTitre).toString(), MobileApplicationContext.getInstance().getText(R.string.InfoPbAcquisitionDroits).toString(), MobileApplicationContext.getInstance().getText(R.string.AllerParamSytemes).toString(),
                        (dialog, which) -> {
                            if (dialog != null) {
                                dialog.dismiss();
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", SplashActivity.this.getPackageName(), null));
                                // Opens this package's settings screen and then finishes the
                                // splash. The flow restarts only when the app is launched again.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                SplashActivity.this.startActivity(intent);
                                SplashActivity.this.finish();
                            }
                        }
                        , MobileApplicationContext.getInstance().getText(R.string.AnnulationAcquisitionDroits).toString(), (dialog, which) -> {
                            if (dialog != null) {
                                dialog.dismiss();
                                SplashActivity.this.finish();
                            }
                        }, false);
            }
        } else {
            // All requested permissions were granted. launchActivity resumes after 1.5 seconds,
            // checks permissions again and moves on to the next prerequisite.
            handler.postDelayed(launchActivity, 1500);
        }
    }

    /**
     * Vérification de la license.
     */
    private void doCheck() {
        // The retry button in displayLicenseDialog also calls this method, so the
        // development-build guard is repeated here.
        if (BuildConfig.DEPLOY_VERSION == DeployVersion.DEVELOPMENT) {
            return;
        }

        try {
            final byte[] SALT = new String("SALT_PLACEHOLDER").getBytes("utf-8");
            // ANDROID_ID ties the stored license data to this device.
            final String symbols = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            AESObfuscator obfuscator =
                    new AESObfuscator(SALT, getApplicationContext().getPackageName(), symbols);
            ServerManagedPolicy serverPolicy = new ServerManagedPolicy(getApplicationContext(), obfuscator);
            LicenseChecker checker =
                    new LicenseChecker(getApplicationContext(), serverPolicy, "BASE64_PUBLIC_KEY_PLACEHOLDER");
            // checkAccess returns at once. The outcome arrives later in MyLicenseCheckerCallback
            // on a background thread, which is why the callback posts its UI work to handler.
            checker.checkAccess(new MyLicenseCheckerCallback());
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Show a dialog asking user what he wants to do.
     *
     * @param reason One of LICENSE_XXX
     */
    protected void displayLicenseDialog(int reason) {
        // Both dialogs are non-cancelable, so the user must press a button. Any other reason value
        // shows nothing.
        switch (reason) {
            case LICENSE_RETRY: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setMessage(getString(R.string.ErreurConnexionRecommencer));
                alert.setCancelable(false);

                alert.setPositiveButton(this.getText(R.string.retry_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry runs the whole license check again; the callback then
                                // decides what to show next.
                                doCheck();
                            }
                        });
                alert.setNegativeButton(this.getText(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SplashActivity.this.finish();
                            }
                        });
                alert.create().show();
                break;
            }

            case LICENSE_GO_MARKET: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(getString(R.string.demandeAchat));
                alert.setCancelable(false);
                alert.setPositiveButton(R.string.txt_Oui, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        // Opens this package's store listing. The splash stays open behind it, and
                        // no new license check starts when the user returns.
                        marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                        startActivity(marketIntent);
                    }
                });
                alert.setNegativeButton(R.string.txt_Non, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SplashActivity.this.finish();
                    }
                });
                alert.create().show();
                break;
            }
        }

    }

    /**
     * Back is ignored, so the splash can only be left through a dialog button or by leaving the
     * app.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Without the call to super, no view or fragment state is saved, so a recreated splash starts
     * the whole flow again from onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Ne rien faire
    }

    /**
     * Receives the license result. Allow and a not-market-managed error lead to the launch; a
     * refusal shows a dialog; any other error only shows the refusal text.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int policyReason) {
            // Launches only once the minimum splash time has passed.
            launchActivityNotBeforeSplashDuration();
        }

        @Override
        public void dontAllow(int reason) {
            if (isFinishing()) {
                return; // Don't show dialogs if Activity is finishing.
            }
            final int rea = reason;
            // Posted to handler because this callback does not run on the UI thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    licenseMessageTextView.setVisibility(View.VISIBLE);
                    licenseMessageTextView.setText(R.string.dont_allow);

                    if (rea == Policy.RETRY) {
                        displayLicenseDialog(LICENSE_RETRY);
                    } else {
                        displayLicenseDialog(LICENSE_GO_MARKET);
                    }

                }
            });
            // If the reason for the lack of license is that the service is
            // unavailable, we display a retry dialog; otherwise we show a
            // dialog that takes the user to Market.
        }

        @Override
        public void applicationError(int errorCode) {
            if (isFinishing()) {
                return; // Don't show dialogs if Activity is finishing.
            }
            // An application not managed by the Market is let through;
            // any other error only shows the message.
            if (errorCode != LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED) {
                // Any error other than not-market-managed shows the refusal text without a dialog.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        licenseMessageTextView.setVisibility(View.VISIBLE);
                        licenseMessageTextView.setText(R.string.dont_allow);
                    }
                });
            } else {
                launchActivityNotBeforeSplashDuration();
            }
        }
    }

    /**
     * Lance l'activité uniquement après L'affichage du splash.
     */
    private void launchActivityNotBeforeSplashDuration() {
        // Waits out what remains of the minimum duration. If the license result arrives 500 ms
        // after onCreate, diff is 500 and the launch is posted 1500 ms later. At 2500 ms it is
        // posted at once.
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - launchTime;
        if (diff < SPLASH_DURATION)
            handler.postDelayed(launchActivity, SPLASH_DURATION - diff);
        else
            handler.post(launchActivity);
    }

    /**
     * ShowDialog.
     *
     * @param title                       String
     * @param textMessage                 String
     * @param captionOK                   String
     * @param positiveButtonClickListener DialogInterface.OnClickListener
     * @param captionCancel               String
     * @param cancelButtonClickListener   DialogInterface.OnClickListener
     * @param pCancelable                 boolean
     * @return AlertDialog
     */
    AlertDialog ShowDialog(String title, String textMessage, String captionOK, DialogInterface.OnClickListener positiveButtonClickListener, String captionCancel, DialogInterface.OnClickListener cancelButtonClickListener, boolean pCancelable) {

        // Builds and shows a two-button dialog and returns it. The callers here ignore the
        // returned dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setCancelable(pCancelable);
        dialog.setMessage(textMessage);
        dialog.setPositiveButton(captionOK, positiveButtonClickListener);
        dialog.setNegativeButton(captionCancel, cancelButtonClickListener);
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();

        return alertDialog;

    }

    /**
     * verifie et demande les permissions manquantes
     *
     * @return boolean
     */
    boolean checkAndRequestPermissions() {
        // Returns true only when every PERMISSIONS entry is already granted. Otherwise it requests
        // only the missing ones and returns false, and the flow continues in
        // onRequestPermissionsResult.
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String stPermissions : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, stPermissions) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(stPermissions);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    /**
     * Récupère le libellé d'une permission
     *
     * @param context    Context
     * @param permission String
     * @return String
     */
    @Nullable
    private static String getPermissionInfo(@NonNull Context context, @NonNull String permission) {
        // Returns the permission's label from the package manager, falling back to
        // nonLocalizedLabel. Returns null when the permission name is unknown.
        final PackageManager packageManager = context.getApplicationContext().getPackageManager();
        final PermissionInfo permissionInfo;
        try {
            permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
            return null;
        }
        if (permissionInfo != null) {
            final CharSequence charSequence = permissionInfo.loadLabel(packageManager);
            return charSequence != null ? charSequence.toString() : permissionInfo.nonLocalizedLabel.toString();
        }
        return null;
    }

    /**
     * Indique si l'application est exemptée des optimisations de batterie (Marshmallow et supérieur)
     */
    @TargetApi(23)
    boolean isIgnoringBatteryOptimizations() {
        // Below API 23 there is no battery optimization whitelist, so the app counts as exempt and
        // launchActivity skips that step.
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            String name = getPackageName();
            // L'application notifie si elle est sur la liste des application qui ne seront jamais mise en attente
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(name);
        } else
            isIgnoring = true;
        return isIgnoring;
    }

    /**
     * on a récupéré le résultat de la demande d'exemption des optimisations de batterie.
     *
     * @param requestCode int
     * @param resultCode  int
     * @param data        Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the battery exemption request resumes the flow. resultCode is ignored because
        // launchActivity checks the exemption itself and asks again if it is still missing.
        switch (requestCode) {
            case MY_IGNORE_OPTIMIZATION_REQUEST:
                launchActivity.run();
                break;
        }
    }

    /**
     * Runs once for each prerequisite. Every branch that waits on the user ends by calling run
     * again, and the last branch opens MyActivity.
     */
    private Runnable launchActivity = new Runnable() {

        @Override
        public void run() {
            // Called on every pass, including the repeated ones.
            MobileApplicationContext.getInstance().Charger();

            // False means a permission request is in progress, and nothing more happens until its
            // result arrives.
            if (checkAndRequestPermissions()) {
                if (!isIgnoringBatteryOptimizations()) {
                    // The positive button opens the system prompt for the exemption, and its
                    // result comes back to onActivityResult. Cancel finishes the splash.
                    ShowDialog(MobileApplicationContext.getInstance().getText(R.string.ServicesArrierePlan).toString(), MobileApplicationContext.getInstance().getText(R.string.InfoServicesArrierePlan).toString(), MobileApplicationContext.getInstance().getText(R.string.ValideServiceArrierePlan).toString(), (dialog, which) -> {

                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + SplashActivity.this.getPackageName()));
                        startActivityForResult(intent, MY_IGNORE_OPTIMIZATION_REQUEST);
                    }, MobileApplicationContext.getInstance().getText(R.string.AnnulationAcquisitionDroits).toString(), (dialog, which) -> {
                        dialog.dismiss();
                        SplashActivity.this.finish();
                    }, false);
                } else {
                    if (MobileApplicationContext.getInstance().getAppInfo() != null && MobileApplicationContext.getInstance().getAppInfo().getAdresseDuCompte() == null) {
                        Toast.makeText(SplashActivity.this, "Adresse", Toast.LENGTH_LONG).show();
                        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
                        Account[] accountsInfo = AccountManager.get(MobileApplicationContext.getInstance()).getAccounts();
                        for (Account account : accountsInfo) {
                            if (emailPattern.matcher(account.name).matches()) {
                                MobileApplicationContext.getInstance().getAppInfo().setAdresseDuCompte(account.name);
                            }
                        }

                        // If no account matched, a fixed default address is stored. On the next
                        // pass the address is non-null, so this branch does not repeat.
                        if (MobileApplicationContext.getInstance().getAppInfo() == null
                                || (MobileApplicationContext.getInstance().getAppInfo().getAdresseDuCompte() == null
                                || (MobileApplicationContext.getInstance().getAppInfo().getAdresseDuCompte().length() == 0))) {
                            MobileApplicationContext.getInstance().getAppInfo().setAdresseDuCompte("inconnu@inconnu.com");
                        }

                        launchActivity.run();
                    } else if (MobileApplicationContext.getInstance().getAppInfo() != null && MobileApplicationContext.getInstance().getAppInfo().getMotDePasseAdmin() == null) {
                        Toast.makeText(SplashActivity.this, "Motif", Toast.LENGTH_LONG).show();
                        SetPatternFragment fragment = new SetPatternFragment();
                        fragment.setOnDialogResultListener(new com.brivazo.common.lockPattern.SetPatternFragment.SetPatternDialogListener() {

                            @Override
                            public void onConfirmed(List<PatternView.Cell> pattern) {
                                // Only the hash of the confirmed pattern is stored, never the
                                // cells themselves.
                                MobileApplicationContext.getInstance().getAppInfo().setMotDePasseAdmin(PatternUtils.hashPattern(pattern, 3));
                                launchActivity.run();
                            }

                            @Override
                            public void onCancel() {
                                launchActivity.run();
                            }
                        });
                        fragment.show(getFragmentManager(), "LOCK_PATTERN_SET");
                    } else {
                        // All prerequisites are met. The splash calls
                        // CreerNotificationPresenceBrivaZo with true, opens MyActivity and
                        // finishes itself, so it is not on the back stack.
                        MobileApplicationContext.getInstance().CreerNotificationPresenceBrivaZo(true);
                        Intent nxt = new Intent(SplashActivity.this, MyActivity.class);
                        startActivity(nxt);
                        SplashActivity.this.finish();
                    }
                }
            }
        }
    };
}
