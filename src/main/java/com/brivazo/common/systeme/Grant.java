/*
 * Runs privileged Android shell operations: most methods start a su process, write
 * newline-terminated commands to its standard input through WriteCommand, send exit, and wait for
 * the shell to end. The operations cover sleep and wake key events, system time, the doze
 * whitelist, package install and permission grants, mobile data and APN selection, and copying
 * files into /system or app data with chmod and chown. Caller-supplied strings are wrapped by
 * shellQuote, and in content query where clauses first by sqlLiteral, before being spliced into
 * command text. UpdateAPN shows the order that /system writes rely on: mountSystem, then the
 * copies, then unmountSystem. CallBroadcast, SetDataMobile, SetAPN and CloseApplication return at
 * once and do their work on a new thread; the other methods block the calling thread.
 */
package com.brivazo.common.systeme;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Holds no fields, so calls share no Java state; each call starts its own shell, and only effects
 * outside the process, such as the mount state of /system or a changed setting, carry over from
 * one call to the next.
 */
public class Grant {
    // Checks if device is rooted.
    //
    // @return {@code true} if device is rooted, {@code false} otherwise.
    public static boolean isRooted() {
        // Only checks whether a file named su exists in one of the listed directories; the file is
        // never run, so a true result does not show that it actually grants root.
        return findBinary("su");
    }


    /**
     * Returns true on the first directory that contains the named file and false when none does,
     * so the order of the list does not change the result.
     */
    private static boolean findBinary(String binaryName) {
        // Every entry ends with a slash because the name is appended directly, giving for example
        // /system/xbin/su.
        String[] paths = {
                "/sbin/",
                "/system/bin/",
                "/system/xbin/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/system/sd/xbin/",
                "/system/bin/failsafe/",
                "/data/local/",
                "/system/su/bin/",
                "/su/bin/"
        };
        boolean found = false;
        for (String path : paths) {
            if (new File(path + binaryName).exists()) {
                found = true;
                break;
            }
        }
        return found;
    }


    /**
     * Returns before the broadcast is sent, because the su shell runs on a new thread; any failure
     * is only logged there and never reaches the caller.
     */
    public static void CallBroadcast(String action, String state)
    {

        new Thread(() -> {
            try {

                // Commands are not passed as arguments to su but written one by one to its
                // standard input.
                Process su = Runtime.getRuntime().exec("su");
                DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());

                // Both values are single-quoted, so a value such as a'b reaches am as the single
                // word 'a'\''b' and cannot start a second command; the trailing newline is what
                // makes the shell run the line.
                WriteCommand("am broadcast -a " + shellQuote(action) + " --ez state " + shellQuote(state) + "\n", outputStream);
                // The output stream is never closed, so without this exit the shell would keep
                // waiting for input and the waitFor below would not return.
                WriteCommand("exit\n", outputStream);

                su.waitFor();
            } catch (InterruptedException e) {
                Log.e("ZZZZ", "Erreur maj heure 1");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("ZZZZ", "Erreur maj heure 2");
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Blocks the calling thread until the su shell has run the key event and exited.
     */
    public static void GoToSleep(){
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());

            WriteCommand("input keyevent KEYCODE_SLEEP\n", outputStream);

            WriteCommand("exit\n", outputStream);

            process.waitFor();
        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur maj heure 1");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur maj heure 2");
            e.printStackTrace();
        }
    }

    /**
     * Runs input directly rather than through su, and does not wait, so it returns as soon as the
     * process starts. Runtime.exec(String) splits the string on whitespace, which drops the
     * trailing newline.
     */
    public static void GoToWake(){
        try {
            Runtime.getRuntime().exec("input keyevent KEYCODE_WAKEUP\n");
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur maj heure 2");
            e.printStackTrace();
        }
    }

    /**
     * echo -n writes the name without a trailing newline, so the sysfs file receives exactly the
     * quoted text.
     */
    public static void ChangeNomUSB(String nom)
    {
        try {
            Process su = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());

            WriteCommand("echo -n " + shellQuote(nom) + " > /sys/class/android_usb/android0/iSerial\n", outputStream);

            WriteCommand("exit\n", outputStream);

            su.waitFor();
        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur ChangeNomUSB 1");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur ChangeNomUSB 2");
            e.printStackTrace();
        }
    }

    /**
     * Chooses the date syntax by API level. From 23 up it writes month, day, hour, minute,
     * four-digit year, a dot, then seconds. On 21 and 22 it uses date -s with year, month, day, a
     * dot, then hour, minute and seconds.
     */
    public static void changeSystemTime(Calendar heure){
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());

            String cmd = "";
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // SimpleDateFormat formats the instant from heure.getTime() in the JVM default
                // time zone, not in the Calendar's own zone, so a Calendar set to another zone is
                // converted to local wall-clock time.
                SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmyyyy.ss");
                cmd = "date " + formatter.format(heure.getTime()) + "\n";
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd.HHmmss");
                cmd = "date -s " +  formatter.format(heure.getTime()) + "\n";
            }

            // Below API 21, cmd is still empty here, so only the exit line reaches the shell and
            // the clock is left unchanged.
            WriteCommand(cmd, outputStream);

            WriteCommand("exit\n", outputStream);

            process.waitFor();
        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur maj heure 1");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur maj heure 2");
            e.printStackTrace();
        }
    }

    /**
     * Runs dumpsys directly without su; the string is split on whitespace, so dumpsys receives
     * deviceidle and enable or disable as separate arguments and the newline is dropped.
     */
    public static void ChangeIDleMode(boolean enable)
    {
        try {
            Process process;
            if(enable)
            {
                process = Runtime.getRuntime().exec("dumpsys deviceidle enable\n");
            }
            else
            {
                process = Runtime.getRuntime().exec("dumpsys deviceidle disable\n");
            }

            new DataOutputStream(process.getOutputStream());
            // Nothing is written to the process, so this only waits for dumpsys to finish by
            // itself.
            process.waitFor();

        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur ChangeIDleMode 1");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur ChangeIDleMode 2");
            e.printStackTrace();
        }
    }

    /**
     * The plus sign is quoted together with the package name, so com.example becomes the single
     * argument '+com.example' for the whitelist command.
     */
    public static void AddWhiteListIDleMode(String packageName)
    {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());

            WriteCommand("dumpsys deviceidle whitelist " + shellQuote("+" + packageName) + "\n", outputStream);

            WriteCommand("exit\n", outputStream);

            process.waitFor();

        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur ChangeIDleMode 1");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur ChangeIDleMode 2");
            e.printStackTrace();
        }
    }

    /**
     * The three commands run in order: chmod makes the APK readable by the package manager, pm
     * install -r replaces any installed version, and rm deletes the file. The shell runs each line
     * whatever the previous one returned, so the file is removed even when the install fails. true
     * only means the shell exited without a Java exception.
     */
    public static boolean UpdateApplication(File apk)
    {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());

            WriteCommand("chmod 777 " + shellQuote(apk.getAbsolutePath()) + "\n", outputStream);
            WriteCommand("pm install -r " + shellQuote(apk.getAbsolutePath()) + "\n", outputStream);
            WriteCommand("rm " + shellQuote(apk.getAbsolutePath()) + "\n", outputStream);
            WriteCommand("exit\n", outputStream);

            process.waitFor();
            return true;
        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur maj 1");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur maj 2");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs wm directly without su; whitespace splitting collapses the double space, so the
     * arguments are density and the number.
     */
    public static void ChangeDensity(int density)
    {
        try {
            Process process = Runtime.getRuntime().exec("wm density  " + Integer.toString(density) + "\n");
            new DataOutputStream(process.getOutputStream());

            process.waitFor();
        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur maj heure 1");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur maj heure 2");
            e.printStackTrace();
        }
    }

    /**
     * Stores the mobile_data setting and toggles the radio with svc in one su shell. Only after
     * that shell exits does CallBroadcast send ANY_DATA_STATE with state 1 or 0 on a further
     * thread, so the broadcast always follows the state change.
     */
    public static void SetDataMobile(boolean stat) {

        new Thread(() -> {
            try {
                Process su = Runtime.getRuntime().exec("su");
                DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());

                if (stat) {
                    WriteCommand("settings put global mobile_data 1\n", outputStream);
                    WriteCommand("svc data enable\n", outputStream);
                } else {
                    WriteCommand("settings put global mobile_data 0\n", outputStream);
                    WriteCommand("svc data disable\n", outputStream);
                }
                WriteCommand("exit\n", outputStream);
                su.waitFor();

                if (stat) {
                    CallBroadcast("android.intent.action.ANY_DATA_STATE", "1");
                } else {
                    CallBroadcast("android.intent.action.ANY_DATA_STATE", "0");
                }


            } catch (InterruptedException e) {
                Log.e("ZZZZ", "Erreur maj DataMobile 1");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("ZZZZ", "Erreur maj DataMobile 2");
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Copies old to file, remounts /system read-write, force-copies file over /system/build.prop
     * with busybox, then sets its mode to 644. No read-only remount is issued here, so /system
     * stays read-write after the call.
     */
    public static boolean CopyBuildProp(File old, File file) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            WriteCommand("cp " + shellQuote(old.getAbsolutePath()) + " " + shellQuote(file.getAbsolutePath()) + "\n", os);

            WriteCommand( "mount -o rw,remount /system\n", os);

            WriteCommand( "busybox cp -f " + shellQuote(file.getAbsolutePath()) + " /system/build.prop\n", os);

            WriteCommand( "chmod 644 /system/build.prop\n", os);
            WriteCommand( "exit\n", os);
            process.waitFor();

            Log.e("command","ok");
            return true;
        } catch(Exception e) {
            Log.e("command",e.getMessage());
            return false;
        }

    }

    /**
     * Logs each command at error level under the tag command before sending it. writeBytes keeps
     * only the low byte of each char, so non-Latin-1 characters in an argument are altered; flush
     * makes the shell receive the line at once.
     */
    private static void WriteCommand(String format, DataOutputStream os) throws IOException {
        Log.e("command", format);
        os.writeBytes(format);
        os.flush();
    }

    /**
     * Wraps the value in single quotes and replaces each embedded quote with '\'' (close the
     * quote, add an escaped quote, reopen). For example O'Neil becomes 'O'\''Neil'. A null value
     * becomes the text null through String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Produces an SQL string literal by doubling each quote, for example 20'8 becomes '20''8'. The
     * callers pass the whole where clause through shellQuote afterwards, so mcc 208 reaches the
     * shell as 'mcc='\''208'\'' ...'.
     */
    private static String sqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Copies old to file, gives owner and group read and write access with 0660, then uses the
     * same integer as both owner and group id in chown.
     */
    public static void CopyDataTelephonyLocal(File old, File file, int pid)
    {
        try {
            Log.e("command",">> début");
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            WriteCommand("cp  " + shellQuote(old.getAbsolutePath()) + " " + shellQuote(file.getAbsolutePath()) + "\n", os);
            WriteCommand("chmod 0660 " + shellQuote(file.getAbsolutePath()) + "\n", os);
            WriteCommand("chown "+  Integer.toString(pid) + ":" +  Integer.toString(pid) + " " + shellQuote(file.getAbsolutePath()) + "\n", os);
            WriteCommand("exit\n", os);
            process.waitFor();
            Log.e("command",">> fin");

        } catch(Exception e) {
            Log.e("command",e.getMessage());
        }
    }

    /**
     * Queries the carriers provider for rows whose mcc and mnc match. The shell's standard output
     * is read only after the process exits and is decoded as UTF-8. Exceptions return null, and
     * standard error is never read.
     */
    public static String getApns(String mcc, String mnc)
    {
        try {
            Log.e("command",">> début");
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            WriteCommand("content query --uri content://telephony/carriers --projection \"_id,name,type\" --where " + shellQuote("mcc=" + sqlLiteral(mcc) + " and mnc=" + sqlLiteral(mnc)) + "\n", os);
            WriteCommand("exit\n", os);
            process.waitFor();

            String result = convertInputStreamToString(process.getInputStream());

            Log.d("command", "getApns result : " + result);
            Log.e("command",">> fin");

            return result;
        } catch(Exception e) {
            Log.e("command",e.getMessage());
            return  null;
        }
    }

    /**
     * Same query and return rules as getApns, but run against the preferapn URI, so it reports the
     * preferred APN rather than all matching rows.
     */
    public static String getApnsPrefered(String mcc, String mnc)
    {
        try {
            Log.e("command",">> début");
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            WriteCommand("content query --uri content://telephony/carriers/preferapn --projection \"_id,name,type\" --where " + shellQuote("mcc=" + sqlLiteral(mcc) + " and mnc=" + sqlLiteral(mnc)) + "\n", os);
            WriteCommand("exit\n", os);
            process.waitFor();
            String result = convertInputStreamToString(process.getInputStream());

            Log.d("command", "getApns result : " + result);
            Log.e("command",">> fin");

            return result;
        } catch(Exception e) {
            Log.e("command",e.getMessage());
            return  null;
        }
    }

    /**
     * Reads 1024-byte chunks until read returns -1 and decodes the collected bytes once, so a
     * multi-byte UTF-8 character that is split across two chunks still decodes correctly.
     */
    private static String convertInputStreamToString(InputStream ins) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = ins.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString(StandardCharsets.UTF_8.name());
    }


    /**
     * Copies in the direction file to oldFile, the reverse of the argument order used by
     * CopyBuildProp and CopyFile.
     */
    public static boolean CopyTelephonyToSystem(File oldFile, File file)
    {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            WriteCommand( "cp " + shellQuote(file.getAbsolutePath()) + " " + shellQuote(oldFile.getAbsolutePath()) + "\n", os);

            WriteCommand( "exit\n", os);
            process.waitFor();
            return true;
        } catch(Exception e) {
            Log.e("command",e.getMessage());
            return false;
        }

    }

    /**
     * Copies file over oldFile, sets mode 0660, and gives oldFile to pidSuperUser as both owner
     * and group.
     */
    public static void CopyPreferenceSuperUserToApplication(File file, File oldFile, int pidSuperUser)
    {
        try {
            Log.e("command",">> début");
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            WriteCommand( "cp " + shellQuote(file.getAbsolutePath()) + " " + shellQuote(oldFile.getAbsolutePath()) + "\n", os);
            WriteCommand("chmod 0660 " + shellQuote(oldFile.getAbsolutePath()) + "\n", os);
            WriteCommand("chown "+  Integer.toString(pidSuperUser) + ":" +  Integer.toString(pidSuperUser) + " " + shellQuote(oldFile.getAbsolutePath()) + "\n", os);

            WriteCommand( "exit\n", os);
            process.waitFor();
            Log.e("command",">> fin");

        } catch(Exception e) {
            Log.e("command",e.getMessage());
        }
    }

    /**
     * Copies oldFile over file, the opposite direction from CopyPreferenceSuperUserToApplication
     * with the same parameter names.
     */
    public static boolean CopyPreferenceSuperUserToSuperUser(File file, File oldFile)
    {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            WriteCommand("cp " + shellQuote(oldFile.getAbsolutePath()) + " " + shellQuote(file.getAbsolutePath()) + "\n", os);

            WriteCommand("exit\n", os);
            process.waitFor();

            return true;
        } catch(Exception e) {
            Log.e("command",e.getMessage());
            return  false;
        }
    }

    /**
     * Runs on a new thread. It turns airplane mode on and announces it, inserts the preferred APN
     * row while the radio is off, turns airplane mode off and announces it, and then turns mobile
     * data back on with a broadcast and svc. The :i: in --bind stores apn_id as an integer.
     */
    public static void SetAPN(Long apnId)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("command",">> début");
                    Process process = Runtime.getRuntime().exec("su");
                    DataOutputStream os = new DataOutputStream(process.getOutputStream());

                    WriteCommand("settings put global airplane_mode_on 1\n", os);
                    WriteCommand("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true\n", os);
                    WriteCommand("content insert --uri content://telephony/carriers/preferapn --bind apn_id:i:" + Long.toString(apnId)+ "\n", os);

                    WriteCommand("settings put global airplane_mode_on 0\n", os);
                    WriteCommand("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false\n", os);
                    WriteCommand("settings put global mobile_data 1\n", os);
                    WriteCommand("am broadcast -a android.intent.action.ANY_DATA_STATE --ez state false\n", os);
                    WriteCommand("svc data enable\n", os);
                    WriteCommand("exit\n", os);
                    process.waitFor();
                    Log.e("command",">> fin");

                } catch (Exception e) {
                    Log.e("command", e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Same copy and 0660 mode as CopyDataTelephonyLocal, but the copy is owned by the radio user
     * and group instead of a numeric id.
     */
    public static void CopyApnPref(File oldApn, File newApn)
    {

        try {
            Log.e("command",">> début");
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            WriteCommand("cp  " + shellQuote(oldApn.getAbsolutePath()) + " " + shellQuote(newApn.getAbsolutePath()) + "\n", os);
            WriteCommand("chmod 0660 " + shellQuote(newApn.getAbsolutePath()) + "\n", os);
            WriteCommand("chown radio:radio " + shellQuote(newApn.getAbsolutePath()) + "\n", os);
            WriteCommand("exit\n", os);
            process.waitFor();

            Log.e("command",">> fin");

        } catch(Exception e) {
            Log.e("command",e.getMessage());
        }

    }

    /**
     * cp -f overwrites an existing target, and 644 leaves it writable by its owner and readable by
     * everyone. A target under /system needs mountSystem first, as UpdateAPN does.
     */
    public static boolean CopyFile(File oldFile, File file)
    {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            WriteCommand( "cp -f " + shellQuote(oldFile.getAbsolutePath()) + " " + shellQuote(file.getAbsolutePath()) + "\n", os);
            WriteCommand( "chmod 644 " + shellQuote(file.getAbsolutePath()) + "\n", os);
            WriteCommand( "exit\n", os);
            process.waitFor();

            Log.e("command","ok");
            return true;
        } catch(Exception e) {
            Log.e("command",e.getMessage());
            return false;
        }
    }

    /**
     * Writes a global setting for user 0; the setting name is quoted and the integer is appended
     * as is. For example airplane_mode_on and 1 give settings --user 0 put global
     * 'airplane_mode_on' 1.
     */
    public static boolean setValue(String service, int value){
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            String command = "settings --user 0 put global " + shellQuote(service) + " " + value + "\n";

            WriteCommand(command, os);

            WriteCommand("exit\n", os);
            process.waitFor();

            return true;
        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur permission 1 " + service);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur permission 2 " + service);
            e.printStackTrace();
        }

        return  false;
    }

    /**
     * true sends the service call with code 6 and false with code 8; true is returned once the
     * shell has exited, whatever the call returned.
     */
    public static boolean setBluetoothManager(boolean value){
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            String command =  "service call bluetooth_manager 8\n";
            if(value)
            {
                command =  "service call bluetooth_manager 6\n";
            }

            WriteCommand(command, os);

            WriteCommand("exit\n", os);
            process.waitFor();

            return true;
        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur permission 1 ");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur permission 2 ");
            e.printStackTrace();
        }

        return  false;
    }

    /**
     * Grants the permission named by service to this app's own package, taken from context.
     */
    public static boolean set(Context context, String service){
        try {

            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());


            // Construction de la commande
            String command = "pm grant " + shellQuote(context.getPackageName()) + " " + shellQuote(service) + "\n";

            // Exécution de la commande
            WriteCommand(command, os);

            WriteCommand("exit\n", os);
            process.waitFor();

            return true;
        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur permission 1 " + service);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur permission 2 " + service);
            e.printStackTrace();
        }

        return  false;
    }

    /**
     * Same grant as set, but for any package named by the caller.
     */
    public static boolean setPermissionExternalApplication(String packageName, String permission){
        try {

            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            // Construction de la commande
            String command = "pm grant " + shellQuote(packageName) + " " + shellQuote(permission) + "\n";

            // Exécution de la commande
            WriteCommand(command, os);

            WriteCommand("exit\n", os);
            process.waitFor();

            return true;
        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur permission 1 " + permission);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur permission 2 " + permission);
            e.printStackTrace();
        }

        return  false;
    }

    /**
     * The trailing & runs force-stop in the background of the shell, so exit is read right away
     * and waitFor can return before the stop has finished.
     */
    public static void CloseApplication(String packageName)
    {
        new Thread(() -> {
            try {
                Process su = Runtime.getRuntime().exec("su");
                DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());

                WriteCommand("am force-stop " + shellQuote(packageName) + " & \n", outputStream);

                WriteCommand("exit\n", outputStream);

                su.waitFor();
            } catch (InterruptedException e) {
                Log.e("ZZZZ", "Erreur CloseApplication 1 ");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("ZZZZ", "Erreur CloseApplication 2 ");
                e.printStackTrace();
            }
        }).start();
    }

    public static void UpdateAPN(Context context)
    {
        // Both staged files are read from a brivazo folder on external storage. /system is
        // remounted read-write before the copies and read-only afterwards.
        String pathNew = Environment.getExternalStorageDirectory().getPath() + "/brivazo/apns-conf.xml";
        File fichierNew = new File(pathNew);
        String pathSpnNew = Environment.getExternalStorageDirectory().getPath() + "/brivazo/spn-conf.xml";
        File fichierSpnNew = new File(pathSpnNew);

        File apns = new File("/system/etc/apns-conf.xml");
        File spn = new File("/system/etc/spn-conf.xml");

        Grant.mountSystem();

        // The SPN file is copied whenever it is staged, but it is deleted only inside the APN
        // branch below, so a staged SPN file without an APN file stays in place for the next run.
        if(fichierSpnNew.exists())
        {
            Grant.CopyFile(fichierSpnNew, spn);
        }

        if(fichierNew.exists()){

            Grant.CopyFile(fichierNew, apns);

            // The pattern is passed unquoted, so the su shell expands the asterisk and removes the
            // provider's database files.
            Grant.DeleteAll("/data/data/com.android.providers.telephony/databases/*");

            fichierNew.delete();
            fichierSpnNew.delete();
        }

        Grant.unmountSystem();
    }

    /**
     * Runs a content delete on the carriers restore URI and logs whatever the shell printed;
     * errors are only logged.
     */
    public static void UpdateAPNBD()
    {
        try {
            Log.e("command",">> début");
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            WriteCommand( "content delete --uri content://telephony/carriers/restore\n", os);
            WriteCommand( "exit\n", os);

            process.waitFor();

            String results = convertInputStreamToString(process.getInputStream());
            Log.d("command", "getApns result : " + results);

            Log.e("command",">> fin");

        } catch(Exception e) {
            Log.e("command",e.getMessage());
        }
    }

    /**
     * true means the shell exited without a Java exception; the reboot command's own result is not
     * checked.
     */
    public static boolean Reboot()
    {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            WriteCommand( "reboot\n", os);
            WriteCommand( "exit\n", os);

            process.waitFor();
            return true;
        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur CloseApplication 1 ");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur CloseApplication 2 ");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The argument is written without shellQuote, so globbing and word splitting apply. Callers
     * must quote any part that should not be expanded. rm is run without -r, so directories are
     * not removed.
     */
    public static boolean DeleteAll(String value)
    {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            WriteCommand( "rm " + value + "\n", os);
            WriteCommand( "exit\n", os);

            process.waitFor();
            return true;
        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur CloseApplication 1 ");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur CloseApplication 2 ");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Remounts /system read-write for later copies; it stays that way until unmountSystem or a
     * reboot.
     */
    public static boolean mountSystem()
    {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            WriteCommand( "mount -o rw,remount /system\n", os);

            WriteCommand( "exit\n", os);

            process.waitFor();
            return true;
        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur CloseApplication 1 ");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur CloseApplication 2 ");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Remounts /system read-only, undoing mountSystem; true only means the shell exited, not that
     * the remount succeeded.
     */
    public static boolean unmountSystem()
    {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            WriteCommand( "mount -o ro,remount /system\n", os);
            WriteCommand( "exit\n", os);

            process.waitFor();
            return true;
        } catch (InterruptedException e) {
            Log.e("ZZZZ", "Erreur CloseApplication 1 ");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e("ZZZZ", "Erreur CloseApplication 2 ");
            e.printStackTrace();
        }
        return false;
    }
}
