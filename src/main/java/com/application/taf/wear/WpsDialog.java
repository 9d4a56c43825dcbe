package com.application.taf.wear;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Connects the watch to the Wi-Fi by WPS push button and shows how it goes; closes 2 s after the
 * outcome.
 */
public class WpsDialog extends Dialog {

    public WpsDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView etat = new TextView(getContext());
        etat.setText(R.string.WpsAppuyerBouton);
        setContentView(etat);
        WpsInfo wps = new WpsInfo();
        wps.setup = WpsInfo.PBC;
        ContextApplicationWear.getInstance().getWifiManager().startWps(wps, new WifiManager.WpsCallback() {
            @Override
            public void onStarted(String pin) {
            }

            @Override
            public void onSucceeded() {
                etat.setText(R.string.WpsConnecte);
                etat.postDelayed(WpsDialog.this::dismiss, 2000);
            }

            @Override
            public void onFailed(int reason) {
                etat.setText(R.string.WpsEchec);
                etat.postDelayed(WpsDialog.this::dismiss, 2000);
            }
        });
    }
}
