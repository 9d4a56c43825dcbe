/*
 * Drives several screens the host opens without any menu row, one after another in a single test:
 * density choice, date and time setting, splash, notification sound list and the Bluetooth pairing
 * wizard. Each screen is built with Robolectric and its buttons are clicked. The effect is then
 * read back from the Application, the shell's log file, the ringtone settings or the screen's own
 * finishing state.
 */
package com.brivazo.watch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.application.taf.wear.ActivityChoixDensite;
import com.application.taf.wear.ActivityDefinirHeure;
import com.application.taf.wear.ActivityNotificationSound;
import com.application.taf.wear.AdapterNotificationSound;
import com.application.taf.wear.AssitantBluetooth;
import com.application.taf.wear.R;
import com.application.taf.wear.Splash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;

/**
 * Screens the host starts itself (no menu row leads to them).
 */
public class EcransDeLHoteTest extends MontreTest {

    @Test
    public void chaqueEcranFaitSonTravail() throws Exception {
        // density: the value picked is applied and stored
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The executor override just above makes the screen's AsyncTask run inline, so idle()
        // alone is enough before the stored density is read.
        ActivityChoixDensite densite = Robolectric.buildActivity(ActivityChoixDensite.class).setup().get();
        ((RadioGroup) densite.findViewById(R.id.rbgroup)).getChildAt(2).performClick();
        densite.findViewById(R.id.cmdSuivant).performClick();
        idle();
        // Tapping the third radio button (index 2) is expected to yield 320.
        assertEquals(320, app.getDensity());
        assertTrue(densite.isFinishing());

        // date and time: the pickers start at the clock; confirming hands the date picked to the root shell
        // (the su stand-in, which logs what it is given)
        ActivityDefinirHeure heure = Robolectric.buildActivity(ActivityDefinirHeure.class).setup().get();
        DatePicker date = heure.findViewById(R.id.datePicker);
        // Only the year is compared with the clock, which keeps the check stable whatever the
        // current month or day.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), date.getYear());
        date.updateDate(2027, Calendar.MARCH, 14);
        ((TimePicker) heure.findViewById(R.id.timePicker2)).setCurrentHour(9);
        ((TimePicker) heure.findViewById(R.id.timePicker2)).setCurrentMinute(5);
        heure.findViewById(R.id.cmdSuivant).performClick();
        assertTrue(heure.isFinishing());
        // SU_JOURNAL names the file where the root shell writes each command it gets; its last two
        // lines are the date command and exit.
        List<String> shell = Files.readAllLines(Paths.get(System.getenv("SU_JOURNAL")));
        // The argument holds month, day, hour and minute from the values set above, then the
        // four-digit year, then a dot and two seconds digits that the clock decides, hence the
        // regex.
        assertTrue(shell.toString(), shell.get(shell.size() - 2).matches("date 031409052027\\.\\d\\d"));
        assertEquals("exit", shell.get(shell.size() - 1));

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Advances the main looper's clock by 3 s so the splash's delayed close can run.
        attendre(3000);
        assertTrue(splash.isFinishing());

        // notification sounds: a tap makes the sound the default one
        ContentValues son = new ContentValues();
        son.put(MediaStore.Audio.Media.TITLE, "Carillon");
        son.put(MediaStore.Audio.Media.TITLE_KEY, "carillon");
        son.put(MediaStore.Audio.Media.IS_NOTIFICATION, 1);
        // Puts one notification sound into the internal media store so the list has a first row to
        // show and tap.
        app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, son);
        ActivityNotificationSound sons = Robolectric.buildActivity(ActivityNotificationSound.class).setup().get();
        idle();
        RecyclerView liste = sons.findViewById(R.id.wearable_list_view);
        assertEquals("Carillon", ((TextView) liste.getChildAt(0).findViewById(R.id.text)).getText().toString());
        liste.getChildAt(0).performClick();
        // The path of the adapter's first entry is what the tap must have set as the default
        // notification sound.
        assertEquals(Uri.parse(((AdapterNotificationSound) liste.getAdapter()).data.get(0).path),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // its play image previews it, even when the sound can't be opened
        liste.getChildAt(0).findViewById(R.id.ImageDroit).performClick();
        assertFalse(sons.isFinishing());

        // Bluetooth pairing: turn on, become visible, a bond closes the wizard
        AssitantBluetooth assistant = Robolectric.buildActivity(AssitantBluetooth.class).setup().get();
        assistant.findViewById(R.id.cmdSuivant).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Gives the wizard's delayed work 600 ms on the main looper before the second click.
        attendre(600);
        assistant.findViewById(R.id.cmdSuivant).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(app).getNextStartedActivity().getAction());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        // The scan-mode broadcast says the watch is now visible, and the wizard answers by showing
        // its waiting view.
        idle();
        assertEquals(View.VISIBLE, assistant.findViewById(R.id.waitDiscovery).getVisibility());
        BluetoothDevice telephone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(telephone).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, telephone));
        idle();
        // The wizard's close is checked after 2 s of looper time following the bond broadcast.
        attendre(2000);
        assertTrue(assistant.isFinishing());
    }
}
