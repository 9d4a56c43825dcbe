/*
 * Handles Firebase Cloud Messaging for the app. A new token is stored in the app info. A data
 * message whose typeNotif is MajProfil or MajGPS starts a sync or a GPS update, but only when its
 * IDProfil equals the sync id of the default profile. Both paths take a partial wake lock that
 * lasts up to 20 seconds before starting their service. Every message is then passed to the
 * superclass.
 */
package com.brivazo.wear.services;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;
import com.brivazo.common.synchronization.web.WebSynchronizationService;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.system.GPSServiceM;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{
    @Override
    public void onNewToken(String token)
    {
        MobileApplicationContext.getInstance().getAppInfo().setToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        if (null != remoteMessage.getData())
        {
            // A message without typeNotif, or with any other value, goes straight to the
            // superclass call.
            if (true == remoteMessage.getData().containsKey("typeNotif")
                    && (remoteMessage.getData().get("typeNotif").equals("MajProfil")) )
            {
                Integer IDProfilDefault =  MobileApplicationContext.getInstance().profilParDefault().getIDProfilSynchro();
                Integer IDProfilNotification = null;
                if ( remoteMessage.getData().containsKey("IDProfil")) {
                    // A non-numeric IDProfil makes parseInt throw, leaving this method before any
                    // notification or service start.
                    IDProfilNotification = Integer.parseInt(remoteMessage.getData().get("IDProfil"));
                }

                // For example, a default sync id of 12 and an IDProfil of "12" match and start the
                // sync; a missing IDProfil or a profile with no sync id skips it.
                if (null != IDProfilDefault
                    && (null != IDProfilNotification)
                        && (IDProfilDefault.equals(IDProfilNotification)))
                {
                    // repositoryVersion must be present and numeric, since the notification is
                    // built from it before the wake lock and the sync start.
                    MobileApplicationContext.getInstance().createProfileUpdateNotification(Integer.parseInt(remoteMessage.getData().get("repositoryVersion")), "Demande de Synchro");

                    //Obtention du wake lock
                    PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"brivazo:MyWakelockTag");
                    // The timed acquire releases the lock on its own after 20 000 ms; nothing here
                    // releases it earlier.
                    wakeLock.acquire(20 * 1000); //Timeout 20 secondes

                    //Lancement de la Synchro
                    this.startService(WebSynchronizationService.IntentBuilder.toCheck(MobileApplicationContext.getInstance()).build());
                }
            }
            //Traitement de la Notification GPS
            else if (true == remoteMessage.getData().containsKey("typeNotif")
                    && (remoteMessage.getData().get("typeNotif").equals("MajGPS"))  )
            {
                //Lance le réveil si besoin
                Integer IDProfilDefault =  MobileApplicationContext.getInstance().profilParDefault().getIDProfilSynchro();
                Integer IDProfilNotification = null;
                if ( remoteMessage.getData().containsKey("IDProfil")) {
                    IDProfilNotification = Integer.parseInt(remoteMessage.getData().get("IDProfil"));
                }


                if (null != IDProfilDefault
                        && (null != IDProfilNotification)
                        && (IDProfilDefault.equals(IDProfilNotification)))
                {
                    PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"brivazo::MyWakelockTag");
                    wakeLock.acquire(20 * 1000); //Timeout 20 secondes

                    // The action MaJGPSServeur is the only data this intent carries to
                    // GPSServiceM.
                    Intent intent = new Intent(MobileApplicationContext.getInstance(), GPSServiceM.class);
                    intent.setAction("MaJGPSServeur");
                    MobileApplicationContext.getInstance().startService(intent);
                }
            }

        }

        // Runs for every message, whether one of the branches above handled it or not.
        super.onMessageReceived(remoteMessage);
    }
}
