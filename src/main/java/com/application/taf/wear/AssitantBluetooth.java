/*
 * Runs a three-step Bluetooth pairing wizard on the watch: turn the adapter on, make the watch
 * discoverable, then wait for a remote device to bond. Three boolean flags hold the wizard's
 * progress, and initStepper redraws the step icons from them. cmdSuivant moves the early steps
 * forward one click at a time, and the broadcast receiver moves the later steps forward from
 * system events. A runnable posted on the handler ends the discoverable wait after DELAY seconds
 * with a failure message. A successful bond cancels that runnable, unregisters the receiver and
 * closes the screen two seconds later.
 */
package com.application.taf.wear;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.wear.ui.ActivityTools;

public class AssitantBluetooth extends Activity {
    //-------------------------------------------------------------------------------------------
    private final String TAG="AssitantBluetooth";
    /**
     * Length of the discoverable window in seconds. The same value times 1000 is the timeout in
     * milliseconds, so 120 gives a 120000 ms wait that matches the 120 s window requested from the
     * system.
     */
    private final int DELAY = 120 ;
    private GridLayout gridLayout;
    private LinearLayout llReseauConfig;
    private ImageView imgDiscovery;
    private ImageView imgCompte;
    private ImageView imgOpenBluetooth;
    private ImageView imgActivateDiscovery;
    private ImageView imgSync;
    private ImageView imgSynch;
    private ProgressBar waitSynch;
    private ProgressBar waitDiscovery;
    private ImageButton cmdSuivant;
    private ImageButton cmdAnnuler;
    /**
     * Step one done: set once the Next click has asked the adapter to turn on. Together with the
     * next two flags it selects which branch of initStepper and of the Next click runs, and the
     * first matching branch decides.
     */
    private boolean bluetoothActif=false;
    /**
     * Step two done: set when the system reports connectable-discoverable mode, and cleared again
     * by the timeout runnable.
     */
    private boolean bluetoothVisiblePourAppareillage=false;
    /**
     * Final step: set when a device reaches the bonded state.
     */
    private boolean discovery=false;
    /**
     * Created in onCreate on the main thread, so both the discoverable timeout and the delayed
     * finish after a bond run there.
     */
    private Handler handler;
    /**
     * Timeout action posted when discoverable mode starts. It is removed on a bond and in
     * onDestroy, so it does not fire after either.
     */
    private Runnable RunnableStopDiscovering;
    //-------------------------------------------------------------------------------------------
    private BroadcastReceiver myReceiver;
    //-------------------------------------------------------------------------------------------
    int nbDevice=0;
    //-------------------------------------------------------------------------------------------
    private void setWaitCursor(boolean visible)
    {
        // Shows or hides the sync icon and its progress bar together, so the two always share one
        // visibility.
        if (visible)
        {
            imgSynch.setVisibility(ImageView.VISIBLE);
            waitSynch.setVisibility(View.VISIBLE);
        }else
        {
            imgSynch.setVisibility(ImageView.GONE);
            waitSynch.setVisibility(View.GONE);
        }
    }
    //-------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityTools.InitWindow(this,getWindow());
        super.onCreate(savedInstanceState);
        // Round and square watches get different layouts; both must define every view id looked up
        // below.
        if (ContextApplicationWear.getInstance().isRound())
            setContentView(R.layout.assitant_round_bluetooth);
        else {
            setContentView(R.layout.assitant_bluetooth);
        }

        handler = new Handler();
        // The lambda reads the view fields when it runs, not when it is created, so it can be
        // built before the views are looked up; it is only posted once the watch becomes
        // discoverable. When it runs, pairing is treated as failed: a black cross replaces the
        // spinner, the visible flag is reset so Next can request discoverable mode again, and Next
        // is re-enabled.
        RunnableStopDiscovering = () -> {
            Log.d(TAG, "Fin du scan ");
            Toast.makeText(AssitantBluetooth.this,R.string.AucunMaterielAssocie,Toast.LENGTH_SHORT ).show();
            imgDiscovery.setImageResource(R.drawable.del128w );
            imgDiscovery.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            imgDiscovery.setVisibility(ImageView.VISIBLE);
            waitDiscovery.setVisibility(View.GONE);
            bluetoothVisiblePourAppareillage = false;
            discovery = false;
            cmdSuivant.setEnabled(true);
        };

        waitDiscovery = findViewById(R.id.waitDiscovery);
        llReseauConfig = findViewById(R.id.llReseauConfig);
        gridLayout = findViewById(R.id.gridLayout);
        imgDiscovery = findViewById(R.id.imgDiscovery);
        imgCompte = findViewById(R.id.imgCompte);

        imgOpenBluetooth = findViewById(R.id.imgOpenBluetooth);
        imgActivateDiscovery = findViewById(R.id.imgActivateDiscovery);
        imgSynch = findViewById(R.id.imgSynch);
        waitSynch = findViewById(R.id.waitSynch);
        cmdAnnuler = findViewById(R.id.cmdAnnuler);
        // Cancelling only closes the wizard; onDestroy then removes the timeout and the receiver.
        cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with(v->{
            finish();
        }));
        //---------------------------------------------------------------------
        myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without an action are ignored.
                String action = intent.getAction();
                if (action != null) {
                   if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
                        {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // Only the bonded state ends the wizard; events for other bond states
                            // pass without effect.
                            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                                // The pending timeout is cancelled first so it cannot later show
                                // the failure message over the success state.
                                handler.removeCallbacks(RunnableStopDiscovering);
                                discovery = true;
                                initStepper();
                                Toast.makeText(ContextApplicationWear.getInstance(),device.getName() + " est connecté !", Toast.LENGTH_SHORT).show();
                                // The receiver unregisters itself so no further broadcasts reach
                                // it; the later unregister in onDestroy then throws, and its try
                                // block catches that.
                                ContextApplicationWear.getInstance().unregisterReceiver(this);
                                // The two-second delay leaves the success icons and toast on
                                // screen before the activity closes.
                                handler.postDelayed(()->{
                                    finish();
                                },2000);
                            }
                        }
                   else
                   if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED))
                   {
                       // A missing extra yields BluetoothAdapter.ERROR, which matches no mode and
                       // is ignored.
                       final int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
                       // Only connectable-discoverable mode moves the wizard forward; any other
                       // reported mode leaves the state unchanged.
                       if (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {

                           bluetoothVisiblePourAppareillage=true;
                           initStepper();
                           imgDiscovery.setVisibility(View.GONE);
                           waitDiscovery.setVisibility(View.VISIBLE);
                           // Next stays disabled while waiting, so a second click cannot request
                           // discoverable mode again; the timeout runnable re-enables it.
                           cmdSuivant.setEnabled(false);
                           Toast.makeText(AssitantBluetooth.this,R.string.VisiblePourAppareillage,Toast.LENGTH_SHORT ).show();
                           // Starts the DELAY*1000 ms timeout, which is 120000 ms with DELAY at
                           // 120.
                           handler.postDelayed(RunnableStopDiscovering,DELAY*1000);
                       }
                   }
                    else
                    if (action.equals("intentFilter.addAction("))
                    {
                        BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = btManager.getAdapter();
                    }
                }

            }
        };
        //---------------------------------------------------------------------------------------------------
        cmdSuivant = findViewById(R.id.cmdSuivant);
        cmdSuivant.setOnClickListener(OneTimeClickEventFilter.with(v->{
            BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            // getAdapter is called only when the manager exists; when the service is missing, the
            // whole click does nothing.
            BluetoothAdapter mBluetoothAdapter = btManager != null ? btManager.getAdapter() : null;
            if (btManager!=null)
            {

                // Each click runs at most one branch, chosen by the progress flags in the same
                // order as initStepper.
                if (!bluetoothActif)
                {
                    // enable() is requested only when the adapter is off, and the flag below is
                    // set whether or not that call was needed.
                    if (!mBluetoothAdapter.isEnabled())
                        mBluetoothAdapter.enable();
                    {
                        bluetoothActif = true;
                    }
                    Toast.makeText(AssitantBluetooth.this,R.string.BluetoothActif,Toast.LENGTH_SHORT ).show();
                    initStepper();
                }
                else
                    if (bluetoothActif && !this.bluetoothVisiblePourAppareillage)
                    {
                        Log.d(TAG, "demarrage du broadcast ");
                        // The receiver is registered just before discoverable mode is requested,
                        // so the scan-mode change that follows the system dialog reaches it.
                        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
                        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                        ContextApplicationWear.getInstance().registerReceiver(myReceiver, intentFilter);
                        Intent intSetPairable = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                        // EXTRA_DISCOVERABLE_DURATION is in seconds, so DELAY asks for a 120 s
                        // window, the same span as the timeout.
                        intSetPairable.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DELAY);
                        Log.d(TAG, "Lancement de la fenetre de permission");
                        intSetPairable.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // Opens the system confirmation dialog; the activity pauses, and onResume
                        // redraws the stepper when the user returns.
                        startActivity(intSetPairable);

                    }
                    else
                        if (this.bluetoothVisiblePourAppareillage && !discovery)
                        {
                            // These two branches set the step icons directly rather than through
                            // initStepper.
                            this.imgOpenBluetooth.setImageResource(R.drawable.chk128sf);
                            imgActivateDiscovery.setImageResource(R.drawable.chk128sf);
                            imgActivateDiscovery.setImageResource(R.drawable.rightw);
                        }
                        else
                            if (discovery)
                            {
                                this.imgOpenBluetooth.setImageResource(R.drawable.chk128sf);
                                imgActivateDiscovery.setImageResource(R.drawable.chk128sf);
                                waitDiscovery.setVisibility(View.GONE);
                                imgActivateDiscovery.setImageResource(R.drawable.chk128sf);
                            }



            }
        }));
    }
    //-------------------------------------------------------------------------------------------
    private void initStepper()
    {


        // Redraws the step icons from the three flags. A right arrow marks the current step and a
        // check mark a finished one, while steps not yet reached are hidden with their image
        // cleared.
        if (!this.bluetoothActif)
        {
            this.imgOpenBluetooth.setImageResource(R.drawable.rightw);
            this.imgActivateDiscovery.setVisibility(View.GONE);
            this.imgActivateDiscovery.setImageResource(0);
            this.imgDiscovery.setVisibility(View.GONE);
            this.imgDiscovery.setImageResource(0);
        }
        else
            if (this.bluetoothActif && !this.bluetoothVisiblePourAppareillage)
            {
                this.imgOpenBluetooth.setImageResource(R.drawable.chk128sf);
                this.imgActivateDiscovery.setVisibility(View.VISIBLE);
                this.imgActivateDiscovery.setImageResource(R.drawable.rightw);
                this.imgDiscovery.setVisibility(View.GONE);
                this.imgDiscovery.setImageResource(0);
            }
            else
                if (this.bluetoothVisiblePourAppareillage && !discovery)
                {
                    this.imgOpenBluetooth.setImageResource(R.drawable.chk128sf);
                    this.imgActivateDiscovery.setVisibility(View.VISIBLE);
                    this.imgActivateDiscovery.setImageResource(R.drawable.chk128sf);
                    imgDiscovery.setVisibility(View.VISIBLE);
                    imgDiscovery.setImageResource(R.drawable.rightw);

                }
                else
                    if (discovery)
                    {
                        this.imgOpenBluetooth.setImageResource(R.drawable.chk128sf);
                        imgActivateDiscovery.setVisibility(View.VISIBLE);
                        imgActivateDiscovery.setImageResource(R.drawable.chk128sf);
                        waitDiscovery.setVisibility(View.GONE);
                        imgDiscovery.setVisibility(View.VISIBLE);
                        // On success, the final icon is tinted with the done colour and swapped to
                        // a check; the timeout runnable instead tints it black with a cross.
                        imgDiscovery.setImageTintList(ColorStateList.valueOf(ContextApplicationWear.getInstance().getResources().getColor(R.color.actionDoneColorBackgroundPressed)));
                        imgDiscovery.setImageResource(R.drawable.chk128sf );

                    }

    }
    //-------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        // Each resume shows the step grid, hides the network-config block and redraws the icons.
        // This picks up any flag change made while the system dialog was in front.
        this.gridLayout.setVisibility(GridLayout.VISIBLE);
        this.llReseauConfig.setVisibility(ImageView.GONE);
        initStepper();

        super.onResume();
    }
    //-------------------------------------------------------------------------------------------
    @Override
    public void onPause() {

        super.onPause();

    }
    //-------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // unregisterReceiver throws when the receiver is not registered, as when Next never
        // reached step two or the bond handler already unregistered it; the catch lets destruction
        // go on.
        try
        {
                handler.removeCallbacks(RunnableStopDiscovering);

                ContextApplicationWear.getInstance().unregisterReceiver(myReceiver);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Clears the fields holding the handler, runnable, receiver and views once the timeout and
        // receiver have been released.
        handler=null;
        RunnableStopDiscovering=null;
        myReceiver=null;


        this.llReseauConfig=null;
        this.gridLayout=null;
        imgDiscovery = null;
        imgCompte = null;
        imgSync = null;
        cmdSuivant = null;
        cmdAnnuler = null;
        imgSynch = null;
        imgOpenBluetooth = null;
        imgActivateDiscovery = null;

        waitSynch = null;
        waitDiscovery = null;




        // Runtime.gc only requests a collection; the runtime may ignore it.
        Runtime.getRuntime().gc();
        super.onDestroy();
    }
    //-------------------------------------------------------------------------------------------

}
