/*
 * Scans for Bluetooth LE devices on a background daemon thread in repeated cycles and reports
 * devices whose address matches a Sequence. Each cycle starts an unfiltered low-latency scan,
 * waits the configured duration, stops the scan and then pauses ten seconds. Meanwhile a static
 * callback calls surBeaconDetecte for each match and records the matched addresses. After each
 * scan the loop compares those addresses with the ones from earlier cycles, and it calls Reset
 * when a scan finds none after earlier finds. Demarrer and Arreter start and stop the loop, and
 * the loop polls the thread field and the terminer flag to know when to end.
 */
package com.application.taf.wear.commun.planification;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.application.taf.wear.commun.Metier.Sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PresenceBeacon implements Runnable {

    /**
     * Holds the thread that is allowed to run the loop; replacing it makes any older loop thread
     * see arrete() true at its next check and exit.
     */
    private volatile Thread thread;
    private List<Sequence> sequences = new ArrayList<>();
    private BeaconDetecte beaconDetecte;
    private BluetoothAdapter bluetoothAdapter;
    private MyScanCallback oMyScan;
    /**
     * Set by Arreter and cleared by Demarrer; volatile so the scanning thread sees the change
     * without locking.
     */
    private volatile  boolean terminer = false;
    /**
     * Scan window in milliseconds; the wait polls once per second, so a value of 2500 keeps the
     * scan running about 3000 ms.
     */
    private int miDureeScanning;

    BluetoothLeScanner scanner;

    public PresenceBeacon(List<Sequence> ficheSequences, BeaconDetecte detecte, int Duree_Scanning, boolean bStart) {

        miDureeScanning = Duree_Scanning;
        sequences = ficheSequences;
        beaconDetecte = detecte;

        // With a null list, or with bStart false, no thread is started here and the object stays
        // idle until Demarrer.
        if (sequences == null)
            return;

        if (!bStart)
            return;

        // Start the thread of device scanning
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter nothing is started.
        if (bluetoothAdapter != null) {
            thread = new Thread(this);
            // Daemon, so this thread alone does not keep the process alive.
            thread.setDaemon(true);
            thread.setName("Thread : Detection beacon");
            thread.start();
        }
    }
    /*
   Démarrage de la detection des balises
    */
    public void Demarrer()
    {
        // Start the thread of device scanning
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // Cleared before the new thread starts, so after an earlier Arreter the new loop is
            // not stopped at its first check.
            terminer = false;
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.setName("Thread : Detection beacon");
            thread.start();
        }
    }

    /*
    Arrêt du processus de scannii,
     */
    public void Arreter()
    {
        // Same lock as the startScan block in run, so a stop cannot land between run's stop check
        // and its startScan call.
        synchronized (this) {
            terminer = true;
            if (scanner != null) {
                if (oMyScan != null) {
                    scanner.stopScan(oMyScan);
                }
            }
        }

    }

    private boolean arrete() {
        // True when stopped, or when Demarrer has since replaced this thread with a newer one.
        return terminer || thread != Thread.currentThread();
    }

    public void run() {
        // Create a new MyScanCallBack inner class
        oMyScan = new MyScanCallback(sequences, beaconDetecte);
        // Addresses matched in earlier rounds since the last Reset; only this loop thread touches
        // it.
        List<String> beaconDates = new ArrayList<>();

        while (true) {
            if (arrete()) {
                break;
            }



            // Each round starts empty so the check after the scan tells whether this round matched
            // anything.
            oMyScan.MACs.clear();

            // Scan only for BLE Beacons / Devices
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            ScanSettings ssettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // An empty filter list lets every nearby LE device reach the callback, which does the
            // matching itself.
            ArrayList<ScanFilter> filters = new  ArrayList();
            try {
                synchronized (this) {
                    // Re-checked under the lock so a stop requested just before this point keeps
                    // the scan from starting.
                    if (!arrete())
                        scanner.startScan(filters, ssettings, oMyScan);
                }
            }
            catch(Exception e)
            {

            }


            long lStart = System.currentTimeMillis();
            while (System.currentTimeMillis() - lStart < miDureeScanning) {
                if (arrete()) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                }
                catch( InterruptedException ie) {

                }
            }

            if (!arrete()) {

                try {
                    // Stop the old scan
                    scanner.stopScan(oMyScan);
                }
                catch( Exception e)
                {}

                // Example: a beacon seen in rounds one and two but not in round three makes round
                // three call Reset and forget both rounds; a round with no matches and no earlier
                // matches changes nothing.
                if (oMyScan.MACs.size() == 0 && beaconDates.size()>0) {
                    beaconDetecte.Reset();
                    oMyScan.MACs.clear();
                    beaconDates.clear();
                } else {
                    // Locked because the scan callback adds to this list from another thread while
                    // it is iterated here.
                    synchronized (oMyScan.MACs) {
                        for (String sMAC : oMyScan.MACs) {
                            if (!beaconDates.contains(sMAC))
                                beaconDates.add(sMAC);
                        }
                    }
                }

                lStart = System.currentTimeMillis();
                // Fixed ten-second pause between one scan and the next, still broken off within
                // about a second by a stop.
                while (System.currentTimeMillis() - lStart < 10000) {
                    if (arrete()) {

                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    }
                    catch( InterruptedException ie) {

                    }
                }
            }
        }
    }


    /**
     * Static, so it holds no reference to the outer object; it gets the sequences and listener
     * through its constructor.
     */
    private static class MyScanCallback extends ScanCallback {
        private BeaconDetecte beaconDetecte;
        private List<Sequence> sequences = new ArrayList<>();
        /**
         * Synchronized list because the scan callback writes it while the loop thread reads and
         * clears it.
         */
        private List<String> MACs = Collections.synchronizedList(new ArrayList<String>());

        /**
         * Constructeur
         * @param Sequences : Liste des séquences associées à un beacon
         * @param detecteBeacon interface spécifiant quoi faire quand un beacon est détecté
         */
        public MyScanCallback(List<Sequence> Sequences, BeaconDetecte detecteBeacon) {
            // Load the sequences
            sequences = Sequences;

            // Load the listener
            beaconDetecte = detecteBeacon;
        }
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            for (Sequence sequence : sequences) {

                // Every sequence with this address is reported, so two sequences sharing one
                // beacon both start.
                if (sequence.getMsAdresseMac().equals(result.getDevice().getAddress()))
                {
                    // Invoke the detection provided by the handler
                    if (beaconDetecte != null) {
                        try {
                            beaconDetecte.surBeaconDetecte(sequence);
                            // The address is recorded only after the listener returns normally; if
                            // surBeaconDetecte throws, this match does not count for the round.
                            synchronized (MACs) {
                                if (!MACs.contains(result.getDevice().getAddress()))
                                    MACs.add(result.getDevice().getAddress());
                            }

                        }
                        catch( Exception e) {

                        }
                    }
                }
            }

            super.onScanResult(callbackType, result);
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }
    }


    /**
     * Interface qui déterminer le comportement à tenir quand une balise est détectée
     */
    public interface BeaconDetecte {
        /**
         * Remettre à zéro les informations des balises
         */
        void Reset();

        /**
         * Lancer le comportement associé au beacon
         * @param detectee : séquence à démarrer
         * @throws InterruptedException
         */
        void  surBeaconDetecte( Sequence detectee) throws InterruptedException;
    }
}
