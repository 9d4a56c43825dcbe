/*
 * Drives the main activity's settings screen end to end under Robolectric. It first sets up a
 * profile and two bonded Bluetooth devices, then fills in the profile, alert and watch tabs
 * through their views and dialogs. Finally it reloads the profile from the database and checks
 * each entered value. The private helpers find tab fragments among the settings fragment's
 * children and walk view trees depth-first to locate widgets by type or by label.
 */
package com.brivazo.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.application.taf.wear.commun.Metier.Profil;
import com.brivazo.demo.R;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.fragments.ParamProfil.ParamAlerte;
import com.brivazo.wear.fragments.ParamProfil.ParamMontre;
import com.brivazo.wear.fragments.ParamProfil.ParamProfil;
import com.flask.colorpicker.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ParametrageAvanceTest {

    @Test
    public void lesTroisOngletsEnregistrentDansSQLite() {
        Fixture.profil("Léa");
        Set<BluetoothDevice> appaires = new HashSet<>();
        // The two bonded devices differ in address, name and class value; the watch-choice list
        // opened later must show exactly one of them.
        appaires.add(appareil("00:11:22:33:44:55", "Téléphone", 0x20C));
        appaires.add(appareil("00:11:22:33:44:66", "Montre Brivazo", 0x704));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(appaires);
        MyActivity a = Fixture.ecranPrincipal();
        a.cmdParametrage.performClick();
        // Idling lets the fragment transaction started by the click finish, so the settings
        // fragment can be found by its tag and its tabs are attached as its children.
        Fixture.idle();
        Fragment f = a.getFragmentManager().findFragmentByTag("PARAMSYNOPTE");

        // Profil : nom et couleur du minuteur par la boîte des couleurs
        View profil = onglet(f, ParamProfil.class).getView();
        ((EditText) profil.findViewById(R.id.txtNom)).setText("Lucie");
        // Every view in the tab that carries R.id.cmdCouleur and has a click listener is clicked,
        // not just the first view findViewById would return.
        for (View v : tous(profil, View.class, new java.util.ArrayList<>())) {
            if (v.getId() == R.id.cmdCouleur && v.hasOnClickListeners()) v.performClick();
        }
        Fixture.idle();
        AlertDialog couleurs = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ColorPickerView nuancier = trouver(couleurs.getWindow().getDecorView(), ColorPickerView.class);
        // un cyan (colonne 6 sur 12, ligne 3 sur 7) : sans rouge, sa valeur hexadécimale commence par des zéros
        nuancier.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                nuancier.getWidth() * 6.5f / 12, nuancier.getHeight() * 3.5f / 7, 0));
        // The touch lands in the middle of a cell. With a width of 1200 px, x = 1200 × 6.5 / 12 =
        // 650, halfway across the seventh column; the y term does the same for the fourth of seven
        // rows.
        int choisie = nuancier.getSelectedColor();
        assertEquals(0, Color.red(choisie));
        couleurs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Alerte : courriel et paramètres groupés (CALT)
        f.getView().findViewById(R.id.llAlarme).performClick();
        Fixture.idle();
        View alerte = onglet(f, ParamAlerte.class).getView();
        ((EditText) alerte.findViewById(R.id.txtCourrielAlert1)).setText("parent@mail.example");
        interrupteur(alerte, R.string.rappelauto_param).setChecked(true);

        // Montre : choisie parmi les appareils appairés (filtre montre actif)
        f.getView().findViewById(R.id.llWatch).performClick();
        Fixture.idle();
        Fragment montre = onglet(f, ParamMontre.class);
        montre.getView().findViewById(R.id.cmdRechercherMAC).performClick();
        Fixture.idle();
        DialogFragment choix = (DialogFragment) montre.getChildFragmentManager().findFragmentByTag("CHOIX_MONTRE");
        assertEquals(1, ((ListView) choix.getView().findViewById(R.id.lvChoixMontre)).getAdapter().getCount());
        choix.getView().findViewById(R.id.cmdValider).performClick();
        Fixture.idle();

        // Relu depuis SQLite
        Fixture.app().Charger();
        Profil relu = Fixture.app().profilParDefault();
        assertEquals("Lucie", relu.getNom());
        // OR-ing with 0xFF000000 sets the alpha byte to fully opaque, so the stored colour must
        // equal the picked RGB at full alpha.
        assertEquals(choisie | 0xFF000000, relu.getColorTimer().intValue());
        assertEquals("parent@mail.example", relu.getCourrielAlerte1());
        assertTrue(relu.isRappelAutomatique());
        assertEquals("Montre Brivazo", relu.getMontre());
        // Besides the database, the watch tab's own field must show the chosen device name once
        // the choice is validated.
        assertEquals("Montre Brivazo", ((EditText) montre.getView().findViewById(R.id.txtMontreAssociee)).getText().toString());
    }

    /**
     * BluetoothClass is built through reflection from the raw class value and attached to a shadow
     * device that also carries the address and name.
     */
    private static BluetoothDevice appareil(String adresse, String nom, int classe) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(adresse);
        shadowOf(d).setName(nom);
        shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, classe)));
        return d;
    }

    /**
     * Returns the first child fragment of hote that is an instance of type; if none is attached,
     * it fails the test with the type's simple name.
     */
    private static Fragment onglet(Fragment hote, Class<?> type) {
        for (Fragment f : hote.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError(type.getSimpleName() + " absent");
    }

    /**
     * Matches a switch by its displayed text, resolved from the string resource in the current
     * locale, rather than by id; the AssertionError carries the text that was searched for.
     */
    private static Switch interrupteur(View racine, int libelle) {
        String texte = racine.getContext().getString(libelle);
        for (Switch s : tous(racine, Switch.class, new java.util.ArrayList<>())) {
            if (texte.contentEquals(s.getText())) return s;
        }
        throw new AssertionError(texte);
    }

    /**
     * Returns the first match in depth-first pre-order, counting the root itself; with no match,
     * get(0) throws IndexOutOfBoundsException.
     */
    private static <T> T trouver(View v, Class<T> type) {
        return tous(v, type, new java.util.ArrayList<>()).get(0);
    }

    /**
     * Adds v, then recursively each descendant reached through ViewGroup children, to l whenever
     * it is an instance of type, and returns the same list so callers can start from a new one.
     */
    private static <T> java.util.List<T> tous(View v, Class<T> type, java.util.List<T> l) {
        if (type.isInstance(v)) l.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tous(((ViewGroup) v).getChildAt(i), type, l);
        }
        return l;
    }
}
