/*
 * A started, unbound service that handles one position update per start. onStartCommand picks the
 * newest cached fix across enabled providers, or asks for one fresh fix with itself as listener.
 * Either way, onLocationChanged stores the fix, starts the connectivity service with the default
 * profile's credentials, and stops the service. Other actions and null intents are ignored, and
 * START_NOT_STICKY prevents a restart after a kill.
 */
package com.brivazo.wear.system;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.application.taf.wear.commun.Metier.Profil;
import com.brivazo.common.systeme.MyConnectivity;
import com.brivazo.wear.MobileApplicationContext;

/**
 * Action "MaJGPSServeur" : prend la dernière position connue (sinon une position unique), la garde
 * dans "Picto" (Latitude, Longitude, dateAccesGPS) et l'envoie à SetGps.php par MyConnectivity.
 */
public class GPSServiceM extends Service implements LocationListener {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "MaJGPSServeur".equals(intent.getAction())) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                Location derniere = null;
                // The fix with the latest getTime wins; for example, a network fix at 10:05 beats
                // a GPS fix at 10:01.
                for (String fournisseur : locationManager.getProviders(true)) {
                    Location location = locationManager.getLastKnownLocation(fournisseur);
                    if (location != null && (derniere == null || location.getTime() > derniere.getTime()))
                        derniere = location;
                }
                if (derniere != null)
                    onLocationChanged(derniere);
                else
                    locationManager.requestSingleUpdate(new Criteria(), this, null);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, such as a SecurityException when location permission is missing,
                // stops the service without storing or sending anything.
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Coordinates are stored as text and the fix time as epoch milliseconds; commit writes
        // synchronously before the upload is started.
        getSharedPreferences("Picto", Context.MODE_PRIVATE).edit()
                .putString("Latitude", Double.toString(location.getLatitude()))
                .putString("Longitude", Double.toString(location.getLongitude()))
                .putLong("dateAccesGPS", location.getTime()).commit();
        Profil profil = MobileApplicationContext.getInstance().profilParDefault();
        // Without a default profile, the position is still kept locally but not sent.
        if (profil != null) {
            startService(MyConnectivity.IntentBuilder.toUpdateGPS(this).setLogin(profil.getLogin()).setMdp(profil.getMdp())
                    .setGuid(profil.Guid()).setIDMateriel(MobileApplicationContext.getInstance().getIDMateriel())
                    .setLatitude(location.getLatitude()).setLongitude(location.getLongitude()).build());
        }
        // Stopping after each fix means the next update needs a new start.
        stopSelf();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
