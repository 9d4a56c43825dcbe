/*
 * Lists notification sounds in a RecyclerView, lets the user preview one and makes one the system
 * default notification tone. AdapterNotificationSound supplies the rows and reports taps through a
 * listener. A tap on a row marks it as the single selected radio entry and writes its path as the
 * default notification URI, while a tap on its right part plays it. The MediaPlayer in mpZ is
 * shared by all previews and torn down before each new preview and in onPause, so leaving the
 * screen stops any sound that is playing.
 */
package com.application.taf.wear;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.wear.ui.ActivityTools;

public class ActivityNotificationSound extends Activity {

    /**
     * The single preview player. It is reset and released before a new one replaces it, and again
     * on pause.
     */
    MediaPlayer mpZ;
    RecyclerView wearable_list_view;
    ImageButton cmdAnnuler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ActivityTools.InitWindow(this, getWindow());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_sound);

        wearable_list_view = (RecyclerView) findViewById(R.id.wearable_list_view);
        cmdAnnuler = (ImageButton) findViewById(R.id.cmdAnnuler);

        // Views must be looked up before InitialiserControles runs, since it attaches listeners
        // and the adapter to them.
        InitialiserControles();
    }

    /**
     * Wires the cancel button, the list's layout, animator, decoration and adapter, and the tap
     * listener. Any exception during setup is printed and shown as a long toast instead of ending
     * the activity.
     */
    private void InitialiserControles() {
        try {

            cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            }));
            final AdapterNotificationSound adapterParam = new AdapterNotificationSound(R.layout.list_item_notif);
            // On instancie le LinearLayoutManager, c'est lui qui gére l'affichage des items
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ContextApplicationWear.getInstance());
            // On défini le layout manager dans le RecyclerView
            wearable_list_view.setLayoutManager(linearLayoutManager);
            // On défini l'animator (animations lors de la suppression ou l'ajout d'une carte, seulement après le scroll)
            wearable_list_view.setItemAnimator(new DefaultItemAnimator());
            // On défini la ligne de séparation entre les cartes
            wearable_list_view.addItemDecoration(new DividerItemDecoration());
            // On défini l'adapteur pour la liste de cartes
            wearable_list_view.setAdapter(adapterParam);
            //On applique l'écouteur sur les clique de la liste
            adapterParam.setOnClick(new AdapterNotificationSound.surRetourListener() {
                @Override
                public void onClick(com.application.taf.wear.AdapterNotificationSound.ParamDetail item) {

                    // Items are compared by reference, so only the tapped item can become checked
                    // and every other row is forced off, keeping at most one radio shown as on.
                    for (final com.application.taf.wear.AdapterNotificationSound.ParamDetail listItem : adapterParam.data) {
                        if (listItem == item) {
                            // A row that is already on is left as it is, and the ringtone is not
                            // written again.
                            if (item.ImageGauche == android.R.drawable.radiobutton_off_background) {
                                item.ImageGauche = android.R.drawable.radiobutton_on_background;
                                try {
                                    // The default ringtone is written through system settings and
                                    // can throw if the app lacks the right to change them. The
                                    // failure is reported by a short toast, and the row stays
                                    // marked on.
                                    RingtoneManager.setActualDefaultRingtoneUri(
                                            ContextApplicationWear.getInstance(),
                                            RingtoneManager.TYPE_NOTIFICATION,
                                            Uri.parse(item.path));
                                } catch (Exception e) {
                                    Toast.makeText(ContextApplicationWear.getInstance(), "Erreur droit", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else
                            listItem.ImageGauche = android.R.drawable.radiobutton_off_background;
                    }

                    // All rows are redrawn because any of them may have changed its radio image.
                    adapterParam.notifyDataSetChanged();
                }

                @Override
                public void onClickonRight(com.application.taf.wear.AdapterNotificationSound.ParamDetail item) {
                    // Each teardown step is wrapped separately, so a player in a state that
                    // rejects reset or stop is still released and the field cleared.
                    if (mpZ != null) {
                        try {
                            mpZ.reset();
                        } catch (Exception e) {
                        }
                        try {
                            mpZ.stop();
                        } catch (Exception e) {
                        }
                        try {
                            mpZ.release();
                        } catch (Exception e) {
                        }
                        mpZ = null;
                    }

                    // MediaPlayer.create returns null when the URI cannot be prepared, so playback
                    // starts only on a non-null player. Looping is off, so the preview plays once.
                    mpZ = MediaPlayer.create(ContextApplicationWear.getInstance(), Uri.parse(item.path));
                    if (mpZ != null) {
                        mpZ.setLooping(false);
                        mpZ.start();
                    }

                }

                @Override
                public void onChangeSeekBar(com.application.taf.wear.AdapterNotificationSound.ParamDetail item, Integer i) {
                    switch (item.ID) {
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ContextApplicationWear.getInstance(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same teardown as before a new preview, so no player outlives the visible screen.
        if (mpZ != null) {
            try {
                mpZ.reset();
            } catch (Exception e) {
            }
            try {
                mpZ.stop();
            } catch (Exception e) {
            }
            try {
                mpZ.release();
            } catch (Exception e) {
            }
            mpZ = null;
        }
    }

}
