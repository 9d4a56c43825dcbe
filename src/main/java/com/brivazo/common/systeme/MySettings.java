/*
 * Copies a directory tree file by file and imports shared preference values from an XML file on
 * external storage. CopyAppFolder recurses into subdirectories, creating missing destination
 * directories, and passes each regular file to CopyFiles, which streams its bytes in 1024-byte
 * chunks; failures are logged or printed and the walk goes on. importPrefs reads a document with a
 * map root whose child elements name the value type. It stages each entry in the "MyPref" editor,
 * and it commits the values and deletes the file only when the whole document parsed without an
 * exception.
 */
package com.brivazo.common.systeme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MySettings {

    /**
     * Copies the contents of sourceLocation, not the directory itself, into targetLocation, which
     * must already exist for its top-level files to be written; subdirectories are created on
     * demand, and existing files of the same name are overwritten.
     */
    public static void CopyAppFolder(File sourceLocation, File targetLocation)
    {

        Log.e("MySettings","Debut CopyAppFolder: Source " + sourceLocation.getAbsoluteFile() + "\nDestination" +targetLocation.getAbsoluteFile());

        File[] files = sourceLocation.listFiles();
        // listFiles returns null when the source is not a readable directory; returning here skips
        // only that subtree when it happens in a nested call.
        if(files == null)
        {
            Log.e("MySettings", "CopyAppFolder: erreur lecture repertoire : " + sourceLocation.getAbsolutePath());
            return;
        }
        for(File f:files)
        {
            if(f.isDirectory())
            {
                File newSource = new File(sourceLocation.getAbsolutePath(), f.getName());
                File newDestination = new File(targetLocation.getAbsolutePath(), f.getName());

                Log.e("MySettings","newSource  " +newSource.getAbsoluteFile() +"\n" +"newDestination " +newDestination.getAbsoluteFile());
                // If mkdirs fails the recursion is skipped, so no copy is attempted into a missing
                // directory; an existing destination is merged into.
                if(!newDestination.exists())
                {
                    if(newDestination.mkdirs())
                        CopyAppFolder(newSource ,  newDestination);
                    else
                        Log.e("MySettings", "CopyAppFolder: erreur creation repertoire : " + newDestination.getAbsolutePath());
                }
                else
                {
                    CopyAppFolder(newSource ,  newDestination);
                }
            }
            else if(f.isFile())
            {
                // Only regular files are copied; entries that are neither a directory nor a file
                // fall through both branches and are skipped.
                CopyFiles(f,new File(targetLocation.getAbsolutePath()+File.separator + f.getName()));
            }
        }

        Log.e("MySettings","Fin CopyAppFolder: Source " + sourceLocation.getAbsoluteFile() + "\nDestination" +targetLocation.getAbsoluteFile());

    }

    /**
     * Exceptions are printed and not rethrown, so CopyAppFolder carries on with the next entry
     * without knowing this copy failed.
     */
    private static void CopyFiles(File sourceFile,File destFile)
    {
        try {

            Log.e("MySettings","CopyFiles: Source " + sourceFile.getAbsoluteFile() + "\nDestination" +destFile.getAbsoluteFile());

            // The output stream is opened only after the input opened, so a missing source never
            // creates or truncates the destination; try-with-resources closes both on any exit.
            try (InputStream in = new FileInputStream(sourceFile);
                 OutputStream out = new FileOutputStream(destFile)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a root map element holding elements such as string with a name attribute and text
     * content, or boolean, int, long and float with name and value attributes.
     */
    public static void importPrefs(Context context) {
        File confFile=new File(Environment.getExternalStorageDirectory() + "/brivazo/brivazo.xml");
        if(confFile.exists()) {
            Log.e("brivazo", "fichier de conf trouvé");
            // Values are only staged in the editor; nothing reaches the preferences until apply
            // further down.
            SharedPreferences.Editor  mSharedPreferencesEditor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
            try (FileInputStream in = new FileInputStream(confFile)) {

                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, "UTF-8");
                // nextTag skips the declaration and whitespace to the root; require throws if the
                // root is not map, which aborts the import.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "map");
                // Each case consumes its element's END_TAG, so the END_TAG seen here is the
                // closing map; text and whitespace events are skipped by the continue.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    // Both attributes are read before the switch; for a string element the value
                    // attribute is unused and the text content is stored instead.
                    String cle=parser.getAttributeValue(null,"name");
                    String valeur=parser.getAttributeValue(null,"value");
                    Log.e("brivazo","importPrefs: "+cle+" "+valeur);
                    switch (parser.getName()) {
                        case "string" :
                            parser.require(XmlPullParser.START_TAG, null, "string");
                            // nextText returns the element text and leaves the parser on the
                            // element's END_TAG, which the next require checks.
                            mSharedPreferencesEditor.putString(cle, parser.nextText());
                            parser.require(XmlPullParser.END_TAG, null, "string");
                            break;
                        case "boolean" :
                            parser.require(XmlPullParser.START_TAG, null, "boolean");
                            // parseBoolean yields true only for "true" in any letter case; a
                            // missing value or any other text gives false.
                            mSharedPreferencesEditor.putBoolean(cle, Boolean.parseBoolean(valeur));
                            // nextTag moves from the start tag to its END_TAG, skipping whitespace
                            // only; other content between them throws and aborts the import.
                            parser.nextTag();
                            parser.require(XmlPullParser.END_TAG, null, "boolean");
                            break;
                        case "int" :
                            parser.require(XmlPullParser.START_TAG, null, "int");
                            // A missing or non-numeric value makes parseInt throw
                            // NumberFormatException, which the catch clause below does not list.
                            mSharedPreferencesEditor.putInt(cle, Integer.parseInt(valeur));
                            parser.nextTag();
                            parser.require(XmlPullParser.END_TAG, null, "int");
                            break;
                        case "long" :
                            parser.require(XmlPullParser.START_TAG, null, "long");
                            mSharedPreferencesEditor.putLong(cle, Long.parseLong(valeur));
                            parser.nextTag();
                            parser.require(XmlPullParser.END_TAG, null, "long");
                            break;
                        case "float" :
                            parser.require(XmlPullParser.START_TAG, null, "float");
                            mSharedPreferencesEditor.putFloat(cle, Float.parseFloat(valeur));
                            parser.nextTag();
                            parser.require(XmlPullParser.END_TAG, null, "float");
                            break;
                        default:
                            parser.next();
                            break;
                    }

                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // Returning before apply discards every staged value and keeps the file, so the
                // next call retries the whole import.
                return;
            }
            mSharedPreferencesEditor.apply();
            // Deleting after a successful import stops the same file being applied again on the
            // next call; the result of delete is ignored.
            confFile.delete();
        }
        else {
            Log.e("brivazo","aucun fichier de conf trouvé");
        }

    }

}
