/*
 * Runs the settings menu of the watch launcher: a RecyclerView whose rows come from AdapterParam,
 * where an integer page number picks the submenu. One surRetourListener, built in onCreateView,
 * handles row taps, right-icon taps and seek bar changes. These toggle profile flags saved to the
 * database, open system settings screens, switch the adapter to another page or reset the profile.
 * Receivers registered in onStart keep the airplane, Bluetooth and wifi rows and the host's wait
 * cursor in step with system state. The host activity must be a Home, because many paths cast
 * getActivity to it.
 */
package com.application.taf.wear.Menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.CurvedChildLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.application.taf.wear.ActivityNotificationSound;
import com.application.taf.wear.ActivitySetGrant;
import com.application.taf.wear.ActivitySyncWeb;
import com.application.taf.wear.AdapterParam;
import com.application.taf.wear.AssitantBluetooth;
import com.application.taf.wear.ContextApplicationWear;
import com.application.taf.wear.DividerItemDecoration;
import com.application.taf.wear.R;
import com.application.taf.wear.WpsDialog;
import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Param;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.common.synchronization.bluetooth2.BluetoothServiceClient;
import com.brivazo.common.synchronization.web.WebSynchronizationService;
import com.brivazo.common.views.circularScrollbar;
import com.brivazo.wear.Pattern.SetPatternActivity;
import com.brivazo.wear.launcher.FakeHome;
import com.brivazo.wear.launcher.Home;

import java.io.File;

/**
 * Refresh is the iCardRefresh hook and is also what both refresh receivers call. The list view,
 * the current adapter and the listener are fields because receivers and callbacks reach them long
 * after onCreateView returns.
 */
public class MenuParam extends Fragment implements iCardRefresh {
    private static final String TAG = "MenuParam";
    /**
     * Set in onCreateView and nulled in onDestroy. Every receiver and callback that touches it
     * assumes the view still exists.
     */
    RecyclerView wearable_list_view;
    /**
     * The adapter currently shown. It is replaced on each page change and each
     * InitialiserControles call. The Bluetooth and wifi receivers read their rows from it, so they
     * null-check it first.
     */
    private AdapterParam myAdaptater;
    /**
     * Registered with LocalBroadcastManager in onResume and removed in onPause, so
     * settings-changed broadcasts rebuild the list only while the fragment is resumed.
     */
    private MyBroadCast myBroadCast = new MyBroadCast();
    private BroadcastReceiver receiverAirePlaneMode;
    private BluetoothState bluetoothState;
    private WifiBroadcast wifiBroadcast;
    private BroadcastReceiver broadcastReceiverRefresh;
    /**
     * One listener object serves every AdapterParam this fragment creates, so a row tap on any
     * page reaches the same switch on detail.ID.
     */
    private AdapterParam.surRetourListener surRetourListener;
    /**
     * Chosen only in onCreateView from the round flag. Every adapter built later reuses it until
     * the view is created again.
     */
    private int layoutItemParam;
    /**
     * A single instance, so the removeItemDecoration call before addItemDecoration keeps repeated
     * InitialiserControles calls from stacking dividers.
     */
    private final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.menu_list_param, container, false);

        wearable_list_view = (RecyclerView) v.findViewById(R.id.wearable_list_view);
        // The receiver of an earlier view of this same fragment is unregistered first.
        if (broadcastReceiverRefresh != null) {
            ContextApplicationWear.getInstance().unregisterReceiver(broadcastReceiverRefresh);
        }
        // Rebuilds the list through Refresh whenever the app-wide refresh action arrives, whatever
        // page is shown.
        broadcastReceiverRefresh = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter registered below admits only this action, so the check mirrors it.
                if (intent.getAction().equals("com.brivazo.ui.refresh")) {
                    Refresh();
                }
            }
        };


        // Round screens get a row layout of their own; square screens use the plain one.
        if (ContextApplicationWear.getInstance().isRound())
            layoutItemParam = R.layout.list_item_param_round;
        else
            layoutItemParam = R.layout.list_item_param;

        // Dispatches on the row's detail.ID. IDs with no case here fall to default and do nothing.
        surRetourListener = new AdapterParam.surRetourListener() {
            @Override
            public void onClick(AdapterParam adapterParam, AdapterParam.ParamDetail detail) {
                // Read once per tap and may be null. Only cases 0 and 1, plus the reset dialog,
                // consult it.
                Profil profil = ContextApplicationWear.getInstance().profilParDefault();
                switch (detail.ID) {
                    case 0:
                        // Planning toggle. The flag is flipped in memory first, then the row icon
                        // and text and the PLANNINGACTIF value follow the new state. For example,
                        // if planning was on, it becomes off, the row shows bell128off and the
                        // value is set to "0".
                        if (profil != null) {
                            profil.setPlanningActif(!profil.isPlanningActif());
                            Param param = profil.getMesParams().getParams().get("PLANNINGACTIF");
                            if (profil.isPlanningActif()) {
                                detail.ImageGauche = R.drawable.bell128ok;
                                detail.text = ContextApplicationWear.getInstance().getText(R.string.AlertesActives).toString();
                                profil.getMesParams().getParams().get("PLANNINGACTIF").setValue("1");
                            } else {
                                detail.ImageGauche = R.drawable.bell128off;
                                detail.text = ContextApplicationWear.getInstance().getText(R.string.AlertesDesactives).toString();
                                profil.getMesParams().getParams().get("PLANNINGACTIF").setValue("0");
                            }
                            // The profile is saved before its parameter row. Both go to the
                            // application's database.
                            Profil.Enregistrer(ContextApplicationWear.getInstance().getBdd(), profil);
                            param.enregistrer(ContextApplicationWear.getInstance().getBdd(), profil.getID());

                            ((Home) getActivity()).Refresh();


                        } else
                            Toast.makeText(ContextApplicationWear.getInstance(), ContextApplicationWear.getInstance().getString(R.string.aucunProfil), Toast.LENGTH_LONG).show();
                        // The row's detail object was changed in place, so a full notify is needed
                        // to redraw it. This also runs when there is no profile and only the toast
                        // was shown.
                        adapterParam.notifyDataSetChanged();
                        break;
                    // Sound toggle, following the same pattern as case 0 with the SONACTIF
                    // parameter. The right-hand image is cleared in both states, and a missing
                    // profile only triggers the notify.
                    case 1:
                        if (profil != null) {
                            Param param = profil.getMesParams().getParams().get("SONACTIF");
                            profil.setSonActive(!profil.isSonActive());
                            if (profil.isSonActive()) {
                                detail.ImageGauche = R.drawable.volon;
                                detail.ImageDroit = null;
                                detail.text = null;
                                param.setValue("1");

                            } else {
                                detail.ImageGauche = R.drawable.voloff;
                                detail.ImageDroit = null;
                                detail.text = ContextApplicationWear.getInstance().getText(R.string.Desactive).toString();
                                param.setValue("0");
                            }
                            Profil.Enregistrer(ContextApplicationWear.getInstance().getBdd(), profil);
                            param.enregistrer(ContextApplicationWear.getInstance().getBdd(), profil.getID());
                        }
                        adapterParam.notifyDataSetChanged();
                        break;
                    case 3:
                        // Asks the system to make the device discoverable for 300 seconds. The
                        // system shows its own confirmation to the user.
                        Intent intentDiscoverable = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                        intentDiscoverable.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                        intentDiscoverable.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentDiscoverable);
                        break;
                    case 5:
                        try {


                            // Marshmallow and later open the general settings screen. Lollipop and
                            // Lollipop MR1 start the settings package's launch activity. Older
                            // releases do nothing.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Intent i = new Intent(Settings.ACTION_SETTINGS);
                                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivityForResult(i, 0);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // getLaunchIntentForPackage may return null. In that case addFlags
                                // throws, and the surrounding catch absorbs it so the tap has no
                                // effect.
                                Intent launchIntent = ContextApplicationWear.getInstance().getPackageManager().getLaunchIntentForPackage("com.android.settings");
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                getActivity().startActivity(launchIntent);
                            }
                        } catch (Exception ex) {
                        }


                        break;


                    case 6: {
                        // Briefly enable FakeHome so the system shows the launcher chooser
                        PackageManager packageManager = Singleton.context.getPackageManager();
                        ComponentName componentName = new ComponentName(getActivity(), FakeHome.class);
                        // DONT_KILL_APP keeps this process alive while the component state
                        // changes.
                        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                        Intent selector = new Intent(Intent.ACTION_MAIN);
                        selector.addCategory(Intent.CATEGORY_HOME);
                        selector.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(selector);

                        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                        // The icon shows whether this package resolves as the default home when
                        // the tap is handled: home2 if it does, home3 otherwise.
                        if (isMyLauncherDefault())
                            detail.ImageGauche = R.drawable.home2;
                        else
                            detail.ImageGauche = R.drawable.home3;

                        break;
                    }
                    case 7:
                        // Mode 0 is stored before ChangerMode so the host switches using the new
                        // value.
                        ContextApplicationWear.getInstance().setMode(0L);
                        ((Home) getActivity()).ChangerMode();
                        break;
                    case 8:
                        // Both API branches start the same data usage activity by explicit class
                        // name, so the result is identical from Lollipop upward. Below Lollipop
                        // the tap does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Intent intentData = new Intent(Intent.ACTION_MAIN);
                            intentData.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                            intentData.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intentData);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Intent intentData = new Intent(Intent.ACTION_MAIN);
                            intentData.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                            intentData.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intentData);
                        }
                        break;
                    case 11:
                        Intent intentLang = new Intent(Settings.ACTION_LOCALE_SETTINGS);
                        intentLang.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentLang);
                        break;
                    case 15: {
                        // The result comes back under request code 888, while onActivityResult
                        // acts only on 987.
                        Intent intent2 = new Intent(getContext(), SetPatternActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        if (ContextApplicationWear.getInstance().isRound()) {
                            // Round screens pass a round pattern layout through the EXTRA_LAYOUT
                            // extra. Square screens leave it out.
                            intent2.putExtra("EXTRA_LAYOUT", R.layout.round_pl_base_pattern_activity);
                        }
                        startActivityForResult(intent2, 888);
                        break;
                    }

                    case 16: {

                        // A full reset, run only after the user confirms. Choosing Non just closes
                        // the dialog.
                        AlertDialog.Builder alertConfirmation = new AlertDialog.Builder(getActivity());
                        alertConfirmation.setTitle(R.string.Reset);
                        alertConfirmation.setMessage(R.string.ConfirmReset)

                                .setNegativeButton(R.string.Non, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.Oui, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Profil profil = ContextApplicationWear.getInstance().profilParDefault();
                                        if (profil != null) {
                                            // For each sequence, its image and sound files and
                                            // those of each of its steps are deleted from disk.
                                            // Each sequence has its own try, so a failure in one
                                            // does not stop the rest.
                                            if (ContextApplicationWear.getInstance().Sequences() != null) {
                                                for (Sequence sequence : ContextApplicationWear.getInstance().Sequences()) {
                                                    try {
                                                        Log.e(TAG, String.valueOf(sequence.getFullCheminImage()));
                                                        // Image paths that are null, blank or contain
                                                        // "default.jpg" are skipped, so those files stay on
                                                        // disk. Sound paths are skipped only when null or
                                                        // blank.
                                                        if (sequence.getFullCheminImage() != null && sequence.getFullCheminImage().trim().length() > 0 && !sequence.getFullCheminImage().contains("default.jpg")) {
                                                            File f = new File(sequence.getFullCheminImage());
                                                            if (f.exists())
                                                                f.delete();
                                                        }

                                                        if (sequence.getFullCheminSon() != null && sequence.getFullCheminSon().trim().length() > 0) {

                                                            File f = new File(sequence.getFullCheminSon());
                                                            if (f.exists())
                                                                f.delete();
                                                        }
                                                        if (sequence.getEtapes() != null)
                                                            for (Etape etape : sequence.getEtapes()) {
                                                                if (etape.getFullCheminImage() != null && etape.getFullCheminImage().trim().length() > 0 && !etape.getFullCheminImage().contains("default.jpg")) {
                                                                    File f = new File(etape.getFullCheminImage());
                                                                    if (f.exists())
                                                                        f.delete();
                                                                }
                                                                if (etape.getFullCheminSon() != null && etape.getFullCheminSon().trim().length() > 0) {
                                                                    File f = new File(etape.getFullCheminSon());
                                                                    if (f.exists())
                                                                        f.delete();
                                                                }
                                                            }
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }


                                            // After the files are gone, the media cache is
                                            // emptied, the admin password cleared and the default
                                            // profile deleted from the database.
                                            ContextApplicationWear.getInstance().getMediaManager().ViderCacheVisualWatch();
                                            ContextApplicationWear.getInstance().getAppInfo().setMotDePasseAdmin(null);
                                            Profil.Supprimer(ContextApplicationWear.getInstance().getBdd(), ContextApplicationWear.getInstance().profilParDefault());


                                        }
                                        // This runs whether or not a profile existed. The
                                        // application data is reloaded, mode 2 is set and the host
                                        // switches mode.
                                        ContextApplicationWear.getInstance().getAppInfo().setMotDePasseAdmin(null);
                                        ContextApplicationWear.getInstance().Charger();
                                        ContextApplicationWear.getInstance().setMode(2L);

                                        // Page 0 is stored so the next InitialiserControles opens
                                        // the first menu page.
                                        ContextApplicationWear.getInstance().setLastMenu(0);
                                        ((Home) getActivity()).ChangerMode();


                                        dialog.dismiss();
                                    }
                                });
                        alertConfirmation.create().show();

                        break;
                    }
                    case 17: {
                        // Opens the input method settings screen by its action string.
                        Intent mWifiIntent = new Intent("android.settings.INPUT_METHOD_SETTINGS");
                        mWifiIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(mWifiIntent);
                        break;
                    }
                    case 18:
                        // The flag is set before the sync activity starts, so the activity can
                        // read it. NEW_TASK is needed because the start goes through the
                        // application context.
                        ContextApplicationWear.getInstance().lancementRechercheManuel = true;

                        Intent intent2 = new Intent(ContextApplicationWear.getInstance(), ActivitySyncWeb.class);
                        intent2.putExtra("SyncManuel", true);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ContextApplicationWear.getInstance().startActivity(intent2);


                        break;

                    case 19:
                    {
                        // If wifi is already on, the wait cursor is cleared and the WPS dialog
                        // opens at once. Otherwise a one-shot receiver waits for wifi to come on
                        // before opening it.
                        boolean connected = ContextApplicationWear.getInstance().getWifiStatus();
                        ((Home) getActivity()).setWaitCursor(true);
                        if (connected) {
                            ((Home) getActivity()).setWaitCursor(false);
                            LancerWps();
                            return;
                        }

                        // Wait for the wifi to be enabled before launching WPS
                        BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {

                            @Override
                            public void onReceive(Context context, Intent intent) {

                                String action = intent.getAction();


                                // Only the ENABLED state acts. Any other state leaves the receiver
                                // registered and waiting for the next change.
                                if (action.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                                    int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

                                    switch (extraWifiState) {
                                        case WifiManager.WIFI_STATE_ENABLED:
                                            // The receiver unregisters itself, so WPS is launched
                                            // only once per tap.
                                            ContextApplicationWear.getInstance().unregisterReceiver(this);
                                            ((Home) getActivity()).setWaitCursor(false);

                                            // The wait cursor is cleared again on the next pass of
                                            // the message loop, after the current broadcast
                                            // finishes.
                                            new Handler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((Home) getActivity()).setWaitCursor(false);

                                                }
                                            });
                                            // adapterParam is the adapter passed into this tap,
                                            // captured by the anonymous receiver.
                                            adapterParam.notifyDataSetChanged();
                                            LancerWps();

                                            break;
                                    }
                                }

                            }
                        };

                        // The receiver is registered before wifi is switched on, so the ENABLED
                        // broadcast cannot arrive before anyone is listening.
                        IntentFilter mIntentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
                        ContextApplicationWear.getInstance().registerReceiver(mWifiStateReceiver, mIntentFilter);
                        ContextApplicationWear.getInstance().setWifiStatus(true);

                        break;
                    }

                    case 20: {
                        // Started from the application context, which is why NEW_TASK is set.
                        Intent intent4 = new Intent(ContextApplicationWear.getInstance(), ActivityNotificationSound.class);
                        intent4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        ContextApplicationWear.getInstance().startActivity(intent4);
                    }
                    break;
                    case 21:
                        Intent intent3 = new Intent(ContextApplicationWear.getInstance(), ActivitySetGrant.class);
                        intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        startActivity(intent3);
                        break;
                    case 22:
                        // Asks for confirmation, then starts a fixed external package's launch
                        // intent. If that package is not installed, the intent is null and nothing
                        // is started.
                        AlertDialog.Builder frequenceRepetition = new AlertDialog.Builder(getActivity());
                        frequenceRepetition.setTitle(R.string.Parametres)
                                .setMessage(R.string.MessageParamSu)
                                .setNegativeButton(R.string.Non, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.dismiss();
                                    }
                                })

                                .setPositiveButton(R.string.Oui, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent launchIntent = ContextApplicationWear.getInstance().getPackageManager().getLaunchIntentForPackage("eu.chainfire.supersu");
                                        if (launchIntent != null) {
                                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            ContextApplicationWear.getInstance().startActivity(launchIntent);
                                        }
                                        dialog.dismiss();
                                    }
                                });
                        frequenceRepetition.create().show();

                        break;

                    case 25:
                        ((Home) getActivity()).setWaitCursor(true);
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        break;
                    case 26:
                        // Cases 26 to 32 swap in a new adapter for a page number: 26 opens page 1,
                        // 27 page 0, 28 page 2, 29 page 3, 31 page 5 and 32 page 6. Every case
                        // except 26 also stores the page with setLastMenu, so the next resume
                        // reopens it. After case 26, a resume shows the page stored before it.
                        myAdaptater = new AdapterParam(layoutItemParam, 1);
                        myAdaptater.setOnClick(surRetourListener);
                        wearable_list_view.setAdapter(myAdaptater);
                        break;
                    case 27:
                        myAdaptater = new AdapterParam(layoutItemParam, 0);
                        myAdaptater.setOnClick(surRetourListener);
                        wearable_list_view.setAdapter(myAdaptater);
                        ContextApplicationWear.getInstance().setLastMenu(0);
                        break;
                    case 28:
                        myAdaptater = new AdapterParam(layoutItemParam, 2);
                        myAdaptater.setOnClick(surRetourListener);
                        wearable_list_view.setAdapter(myAdaptater);
                        ContextApplicationWear.getInstance().setLastMenu(2);
                        break;
                    case 29:
                        myAdaptater = new AdapterParam(layoutItemParam, 3);
                        myAdaptater.setOnClick(surRetourListener);
                        wearable_list_view.setAdapter(myAdaptater);
                        ContextApplicationWear.getInstance().setLastMenu(3);
                        break;

                    case 31:
                        myAdaptater = new AdapterParam(layoutItemParam, 5);
                        // Here this is the anonymous listener itself, so it is the same object as
                        // surRetourListener.
                        myAdaptater.setOnClick(this);
                        wearable_list_view.setAdapter(myAdaptater);

                        ContextApplicationWear.getInstance().setLastMenu(5);
                        break;
                    case 32:
                        myAdaptater = new AdapterParam(layoutItemParam, 6);
                        myAdaptater.setOnClick(surRetourListener);
                        wearable_list_view.setAdapter(myAdaptater);

                        ContextApplicationWear.getInstance().setLastMenu(6);
                        break;
                    case 35:
                        // Started through the application context with NEW_TASK.
                        Intent intentInternet = new Intent(ContextApplicationWear.getInstance(), AssitantBluetooth.class);
                        intentInternet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ContextApplicationWear.getInstance().startActivity(intentInternet);
                        break;

                    case 42:
                        // Only the flag and the row text change here. layoutItemParam is
                        // recomputed only in onCreateView, so rows keep their old layout until the
                        // view is recreated.
                        ContextApplicationWear.getInstance().setRound(!ContextApplicationWear.getInstance().isRound());


                        if (ContextApplicationWear.getInstance().isRound())
                            detail.text = ContextApplicationWear.getInstance().getText(R.string.Rond).toString();
                        else
                            detail.text = ContextApplicationWear.getInstance().getText(R.string.Carre).toString();
                        adapterParam.notifyDataSetChanged();
                        ((Home) getActivity()).Refresh();
                        break;
                    default:
                }
            }

            // Right-icon taps: ID 1 raises music volume by one step and shows the system volume
            // UI. ID 8 opens data usage. ID 25 opens Bluetooth settings without setting the wait
            // cursor, unlike the row tap.
            @Override
            public void onClickonRight(AdapterParam.ParamDetail detail) {
                if (detail.ID == 1) {
                    AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                } else if (detail.ID == 8) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intentData = new Intent(Intent.ACTION_MAIN);
                        intentData.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                        intentData.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentData);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent intentData = new Intent(Intent.ACTION_MAIN);
                        intentData.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                        intentData.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentData);
                    }
                } else if (detail.ID == 25) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }

            // Seek bar moves. detail.iSeek is updated only when the new value was actually
            // applied, so the row keeps its old value when the write is refused.
            @Override
            public void onChangeSeekBar(AdapterParam.ParamDetail detail, Integer iSeek) {
                switch (detail.ID) {
                    case 1:
                        AudioManager audioManager = (AudioManager) ContextApplicationWear.getInstance().getSystemService(Context.AUDIO_SERVICE);
                        // iSeek is an absolute volume index on the music stream, and
                        // FLAG_PLAY_SOUND plays a sample at the new level.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iSeek, AudioManager.FLAG_PLAY_SOUND);
                        detail.iSeek = iSeek;

                        break;
                    case 4:
                        try {

                            // Writes screen brightness to the system setting, whose range is 0 to
                            // 255. For example, iSeek 128 stores 128. On Marshmallow and later
                            // this needs the write-settings grant; without it, the system grant
                            // screen opens for this package instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (Settings.System.canWrite(ContextApplicationWear.getInstance())) {
                                    Settings.System.putInt(ContextApplicationWear.getInstance().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, iSeek);
                                    detail.iSeek = iSeek;
                                } else {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:" + ContextApplicationWear.getInstance().getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                }
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Settings.System.putInt(ContextApplicationWear.getInstance().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, iSeek);
                                detail.iSeek = iSeek;
                            }


                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        break;

                    default:
                }
            }
        };


        IntentFilter filter = new IntentFilter("com.brivazo.ui.refresh");
        // Registered on the application context, so it outlives the view. It is removed in
        // onDestroy or by the next onCreateView.
        ContextApplicationWear.getInstance().registerReceiver(broadcastReceiverRefresh, filter);


        // On round Marshmallow-or-later screens the built-in scrollbar is replaced by a circular
        // one driven from scroll events.
        final circularScrollbar scrollBar1 = (circularScrollbar) v.findViewById(R.id.myScrollbar);
        if (ContextApplicationWear.getInstance().isRound()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                wearable_list_view.setVerticalScrollBarEnabled(false);
                scrollBar1.setVisibility(View.VISIBLE);

                wearable_list_view.setOnScrollChangeListener((view, SX, SY, OSX, OSY) -> {

                    // The maximum is the scroll range minus the visible height, floored at 0. For
                    // example, a range of 1200 and a height of 400 give a maximum of 800, and the
                    // offset then runs from 0 to 800.
                    scrollBar1.setMax(Math.max(0, wearable_list_view.computeVerticalScrollRange() - wearable_list_view.getHeight()));
                    scrollBar1.setPosition(wearable_list_view.computeVerticalScrollOffset());

                });
            }
        } else {
            // Null-checked because the square layout may not contain this view.
            if (scrollBar1 != null)
                scrollBar1.setVisibility(View.GONE);
        }


        return v;
    }

    @Override
    public void onStart() {
        // All three receivers are registered on the application context and are removed in
        // onStop. The Bluetooth and wifi state actions are sticky, so registering them delivers
        // the current state at once and sets the row icons.
        IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // The airplane broadcast carries the new state in its "state" extra, which is read as
        // false when missing.
        receiverAirePlaneMode = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                boolean isEnabled = intent.getBooleanExtra("state", false);
                Log.e(TAG, "Service state changed to " + Boolean.toString(isEnabled));
                ChangerMenuAvion(isEnabled);
            }
        };


        ContextApplicationWear.getInstance().registerReceiver(receiverAirePlaneMode, filter);


        // New receiver instances are created on each start, and the fields hold them so onStop can
        // unregister the same objects.
        bluetoothState = new BluetoothState();
        wifiBroadcast = new WifiBroadcast();
        // All four Bluetooth actions reach BluetoothState, but only ACTION_STATE_CHANGED makes it
        // update anything.
        IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter1.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter1.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter1.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        ContextApplicationWear.getInstance().registerReceiver(bluetoothState, filter1);


        IntentFilter filter3 = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        ContextApplicationWear.getInstance().registerReceiver(wifiBroadcast, filter3);


        super.onStart();
    }

    /**
     * Removes the three receivers onStart registers. Each unregister has its own try, because
     * unregisterReceiver throws for a receiver that is not registered and one failure must not
     * skip the others.
     */
    @Override
    public void onStop() {
        try {
            ContextApplicationWear.getInstance().unregisterReceiver(receiverAirePlaneMode);
        } catch (Exception ex) {

        }
        try {
            ContextApplicationWear.getInstance().unregisterReceiver(bluetoothState);
        } catch (Exception ex) {

        }
        try {
            ContextApplicationWear.getInstance().unregisterReceiver(wifiBroadcast);
        } catch (Exception ex) {

        }
        super.onStop();
    }

    /**
     * The refresh receiver has its own try, because unregisterReceiver throws for a receiver that
     * is not registered. The listener is cleared and the adapter detached first, so no row tap
     * reaches the listener during teardown.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");

        surRetourListener = null;
        wearable_list_view.setAdapter(null);

        try {
            ContextApplicationWear.getInstance().unregisterReceiver(broadcastReceiverRefresh);
        } catch (Exception ex) {

        }
        receiverAirePlaneMode = null;
        bluetoothState = null;
        wifiBroadcast = null;
        broadcastReceiverRefresh = null;
        wearable_list_view = null;
        myBroadCast = null;
        receiverAirePlaneMode = null;
        bluetoothState = null;
        wifiBroadcast = null;
        broadcastReceiverRefresh = null;
        myAdaptater = null;
        surRetourListener = null;
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pairs with the LocalBroadcastManager registration in onResume.
        Log.d(TAG, "onPause: ");
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).unregisterReceiver(receiverAirePlaneMode);
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).unregisterReceiver(myBroadCast);
        super.onPause();
    }

    @Override
    public void onResume() {

        // The settings-changed receiver is registered before the list is rebuilt. A failure while
        // rebuilding is logged and does not stop the resume.
        Log.d(TAG, "onResume: ");
        Runtime.getRuntime().gc();
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).registerReceiver(myBroadCast, new IntentFilter("com.brivazo.settings.changed"));
        try {
            InitialiserControles();
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
        super.onResume();
    }

    /**
     * Updates the airplane row for the given state. The work is posted to a Handler on the calling
     * thread, which is the main thread for broadcast delivery, so the adapter is touched after the
     * current dispatch ends.
     */
    private void ChangerMenuAvion(boolean state) {
        ((Home) getActivity()).setWaitCursor(true);
        Handler handlerPlane = new Handler();
        handlerPlane.post(() -> {
            try {
                // Reads the adapter from the view rather than trusting the field, so it uses
                // whichever page is actually shown. The cast throws if no adapter is set, and the
                // catch absorbs that.
                myAdaptater = (AdapterParam) wearable_list_view.getAdapter();


                AdapterParam.ParamDetail menuAvion = myAdaptater.getMenuAvion();
                if (menuAvion != null) {
                    if (state) {
                        menuAvion.ImageGauche = R.drawable.plane;
                        menuAvion.text = ContextApplicationWear.getInstance().getText(R.string.Actif).toString();

                    } else {
                        menuAvion.ImageGauche = R.drawable.noplane;
                        menuAvion.text = ContextApplicationWear.getInstance().getText(R.string.Desactive).toString();
                    }
                    myAdaptater.notifyDataSetChanged();
                }
                // The list jumps to position 3 whether or not the current page has an airplane
                // row.
                wearable_list_view.scrollToPosition(3);
                // The wait cursor stays up for 1000 ms after the update before it is cleared.
                handlerPlane.postDelayed(() -> ((Home) getActivity()).setWaitCursor(false), 1000);

            } catch (Exception ex) {
                ex.printStackTrace();

            }
        });

    }

    /**
     * Builds the layout manager, animator, divider and a fresh adapter for the page stored by
     * setLastMenu. Any exception is printed and leaves the list as it was.
     */
    private void InitialiserControles() {

        try {


            if (ContextApplicationWear.getInstance().isRound()) {
                LinearLayoutManager layoutManager1 = null;
                // Round Marshmallow-or-later screens use the curved wearable layout manager. Older
                // round screens use a linear list inset by 20 pixels on the left, top and right.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    layoutManager1 = new CurvedChildLayoutManager(ContextApplicationWear.getInstance());


                } else {
                    wearable_list_view.setPadding(20, 20, 20, 0);
                    layoutManager1 = new LinearLayoutManager(ContextApplicationWear.getInstance());
                }

                wearable_list_view.setLayoutManager(layoutManager1);
                wearable_list_view.setItemAnimator(new DefaultItemAnimator());
                wearable_list_view.removeItemDecoration(dividerItemDecoration);
                wearable_list_view.addItemDecoration(dividerItemDecoration);
            } else {
                // Square screens use no padding.
                wearable_list_view.setPadding(0, 0, 0, 0);
                LinearLayoutManager layoutManager1 = new LinearLayoutManager(ContextApplicationWear.getInstance());
                wearable_list_view.setLayoutManager(layoutManager1);
                wearable_list_view.setItemAnimator(new DefaultItemAnimator());
                wearable_list_view.removeItemDecoration(dividerItemDecoration);
                wearable_list_view.addItemDecoration(dividerItemDecoration);
            }

            myAdaptater = new AdapterParam(layoutItemParam, ContextApplicationWear.getInstance().getLastMenu());

            wearable_list_view.setAdapter(myAdaptater);
            // The listener is attached after setAdapter. No tap can arrive in between, because
            // both calls run on the main thread.
            myAdaptater.setOnClick(surRetourListener);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scrolls to row 5, but only on round Marshmallow-or-later screens. Any exception, such as a
     * missing view, is ignored.
     */
    void repositionnerListe() {
        if (ContextApplicationWear.getInstance().isRound()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    wearable_list_view.scrollToPosition(5);
                } catch (Exception ex) {
                }
            }
        }
    }


    @Override
    public void Refresh() {

        InitialiserControles();
        Runtime.getRuntime().gc();
    }

    /**
     * Resolves the HOME intent with MATCH_DEFAULT_ONLY and compares the result's package with this
     * app's. When no default launcher is chosen, the resolved activity is the system chooser, so
     * the result is false.
     */
    boolean isMyLauncherDefault() {
        PackageManager localPackageManager = Singleton.context.getPackageManager();
        Intent localIntent = new Intent("android.intent.action.MAIN");
        localIntent.addCategory("android.intent.category.HOME");
        String str = localPackageManager.resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        return str.equals(Singleton.context.getPackageName());
    }

    //sets the airplane mode

    @SuppressLint("NewApi")

    public void toggleAirplaneMode(int ETAT, boolean enabled) {
        Log.d("brivazo", "plop 5");
        Settings.Global.putInt(ContextApplicationWear.getInstance().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, ETAT);
    }

    //checks if airplane mode is enabled

    @SuppressLint("NewApi")

    public boolean isAirplaneMode() {
        // Reads the global airplane setting with a default of 0. Any non-zero value counts as
        // enabled.
        return Settings.Global.getInt(
                ContextApplicationWear.getInstance().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 987 with RESULT_OK acts. The app data is reloaded, mode 1 is set and
        // applied, then the sync activity and the web synchronization service are started.
        if (requestCode == 987 && resultCode == Activity.RESULT_OK) {
            ContextApplicationWear.getInstance().Charger();
            ContextApplicationWear.getInstance().setMode(1L);
            ((Home) getActivity()).ChangerMode();
            Intent intent2 = new Intent(ContextApplicationWear.getInstance(), ActivitySyncWeb.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextApplicationWear.getInstance().startActivity(intent2);
            ContextApplicationWear.getInstance().startService(WebSynchronizationService.IntentBuilder.toSynchronize(ContextApplicationWear.getInstance()).build());


        }

    }


    /**
     * Any broadcast delivered to it rebuilds the list. It does not look at the action.
     */
    protected class MyBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Refresh();
        }
    }

    /**
     * Keeps the Bluetooth row and the client service in step with the adapter state. Intermediate
     * states, such as turning on or off, skip the switch but still notify the adapter and send the
     * tick broadcast.
     */
    protected class BluetoothState extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AdapterParam.ParamDetail menuBluet = null;
            if (myAdaptater != null)
                menuBluet = myAdaptater.getMenuBluetooth();


            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                android.os.Handler handler = new android.os.Handler();

                switch (state) {


                    case BluetoothAdapter.STATE_OFF: {

                        if (menuBluet != null) {
                            menuBluet.text = ContextApplicationWear.getInstance().getText(R.string.Desactive).toString();
                            menuBluet.ImageGauche = R.drawable.nobluetooth;
                        }


                        // Turning Bluetooth off stops the client service at once. The wait cursor
                        // is cleared 1 second later, only if the fragment is still attached.
                        Intent intentBluetooth = new Intent(ContextApplicationWear.getInstance(), BluetoothServiceClient.class);
                        intentBluetooth.putExtra("Action", "Stop");
                        ContextApplicationWear.getInstance().stopService(intentBluetooth);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Home h = ((Home) getActivity());
                                if (h != null) {
                                    ((Home) getActivity()).setWaitCursor(false);

                                }
                            }
                        }, 1000);
                    }
                    break;

                    case BluetoothAdapter.STATE_ON:
                        if (menuBluet != null) {
                            menuBluet.text = ContextApplicationWear.getInstance().getText(R.string.Actif).toString();
                            menuBluet.ImageGauche = R.drawable.bluetooth2;
                        }

                        // Turning Bluetooth on starts the client service after a 1 second delay.
                        // The wait cursor is cleared in the same delayed step.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intentBluetooth = new Intent(ContextApplicationWear.getInstance(), BluetoothServiceClient.class);
                                intentBluetooth.putExtra("Action", "Start");
                                ContextApplicationWear.getInstance().startService(intentBluetooth);

                                if (getActivity() != null)
                                    ((Home) getActivity()).setWaitCursor(false);

                            }
                        }, 1000);

                        break;
                }

                if (myAdaptater != null)
                    myAdaptater.notifyDataSetChanged();

                // A tick broadcast with status extra 777 goes out on every adapter state change,
                // including the intermediate ones.
                Intent intent1 = new Intent();
                intent1.setAction("com.brivazo.watch.tick");
                intent1.putExtra("status", 777);
                ContextApplicationWear.getInstance().sendBroadcast(intent1);
            }
        }
    }

    /**
     * Opens the WPS dialog at the full display size in pixels. setLayout is called after show, so
     * the show does not override the size.
     */
    private void LancerWps() {
        WpsDialog dialog = new WpsDialog(getActivity(), 0);

        dialog.create();
        dialog.show();
        final int width;
        final int height;
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;
        dialog.getWindow().setLayout(width, height);
    }

    /**
     * Mirrors wifi on and off into the wifi row and sends the tick broadcast. Enabling, disabling
     * and unknown states only clear the wait cursor. Because the action is sticky, the first
     * delivery comes right at registration in onStart.
     */
    protected class WifiBroadcast extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            AdapterParam.ParamDetail menuWifi = null;
            if (action.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

                try {
                    if (myAdaptater != null)
                        menuWifi = myAdaptater.getMenuWifi();
                    int status = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    if (status == WifiManager.WIFI_STATE_ENABLED) {
                        if (menuWifi != null) {
                            menuWifi.ImageGauche = R.drawable.wifi1;
                            menuWifi.text = ContextApplicationWear.getInstance().getText(R.string.Actif).toString();
                            // The row is changed in place, so the adapter is notified to redraw
                            // it. This happens only when the current page has a wifi row.
                            myAdaptater.notifyDataSetChanged();
                        }
                        Intent intent1 = new Intent();
                        intent1.setAction("com.brivazo.watch.tick");
                        intent1.putExtra("status", 777);
                        ContextApplicationWear.getInstance().sendBroadcast(intent1);

                    } else if (status == WifiManager.WIFI_STATE_DISABLED) {
                        if (menuWifi != null) {
                            menuWifi.ImageGauche = R.drawable.nowifi;
                            menuWifi.text = ContextApplicationWear.getInstance().getText(R.string.Desactive).toString();
                            myAdaptater.notifyDataSetChanged();

                        }
                        Intent intent1 = new Intent();
                        intent1.setAction("com.brivazo.watch.tick");
                        intent1.putExtra("status", 777);
                        ContextApplicationWear.getInstance().sendBroadcast(intent1);

                    }

                    // The wait cursor is cleared on the next loop pass for every wifi state, and
                    // only while the fragment is still attached to its activity.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (getActivity() != null)
                                    ((Home) getActivity()).setWaitCursor(false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
