/*
 * Lets the user view and edit the general settings of one Sequence, chosen by the "IDSeq"
 * argument: a sound (spoken by text-to-speech, picked from a gallery or recorded), an image (from
 * the gallery, the camera or a solid colour), a Bluetooth beacon address and an NFC tag text. Each
 * edit changes the shared `sequence` object, stamps it with the application version and saves it
 * through `Sequence.Enregistrer` with the default profile. `InitialiserControles` then copies the
 * saved values back into the widgets and sends a local broadcast. Picker dialogs are opened with
 * `setTargetFragment` and a request code, and their answers come back through `onActivityResult`,
 * which routes each code to its handler. `sequence` is looked up in `onCreateView` and looked up
 * again in every `onResume`.
 */
package com.brivazo.wear.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.brivazo.common.dialogs.camera.CameraDialogFragment;
import com.brivazo.common.dialogs.imageEditor.ImageEditorDialogFragment;
import com.brivazo.common.service.bitmapprocessing.BitmapProcessingOptions;
import com.brivazo.common.service.bitmapprocessing.BitmapProcessingResultReceiver;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.fragments.Dialog.ChoisirImage;
import com.brivazo.wear.fragments.Dialog.ChoisirSon;
import com.brivazo.wear.ui.ResizeTransformation;
import com.brivazo.wear.ui.StdFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DetailSequenceInfoGenerales extends StdFragment
{
    /**
     * Request codes given to the target-fragment dialogs. `onActivityResult` compares
     * `requestCode` against these fields one by one, so each dialog's code must differ from the
     * others or its result would reach the wrong handler.
     */
    private static int CHOIX_IMG = 777;
    private static int CHOIX_GALLERIE = 778;
    private static int CHOIX_SON = 888;
    private static int CHOIX_GALLERIE_SON = 889;
    private static int CHOIX_ENREGISTRER_SON = 890;
    private static int RECHERCHER_BALISE = 900;
    private static int RECHERCHER_NFC=1000;
    private static int RESULT_MAC = 3;

    private final int IMG_TRAITEMENT = 5;
    /**
     * The sequence being edited, taken from the context's list by matching `get_Code()` with the
     * "IDSeq" argument. If nothing matches it stays null, and `InitialiserControles` then returns
     * without filling any widget.
     */
    public Sequence sequence = null;
    private Activity mActivity;
    private ImageButton cmdModifierImage = null;
    private ImageView imageView14 = null;
    /**
     * Created only on Lollipop or later and left null otherwise, which is why the speech button
     * checks it before use. It is shut down in `onDestroyView`.
     */
    private TextToSpeech textToSpeech;
    /**
     * Created in `onCreateView` on the main thread. Picasso callbacks and error paths post their
     * toasts and wait-cursor changes through it.
     */
    private Handler mHandler;
    /**
     * Snapshot of the values of the sequence map, copied into a new list when the view is built.
     */
    private List<Sequence> _oList = null;
    private ImageButton cmdJouerSon = null;
    private ImageButton cmdStopperSon = null;
    private TextView txtAdresseMAC = null;
    private TextView txtNFC;
    /**
     * Holds the NFC wait dialog from the last press of the NFC search button; its answer arrives
     * with RECHERCHER_NFC.
     */
    public AttenteNFC attenteNFC;

    /**
     * Player created by the last press of the play button. Stop, or the destruction of the view,
     * releases it and sets it back to null.
     */
    private MediaPlayer mp;

    /**
     * The temporary photo path is built from prisePhoto, e.g. 42 gives "<external
     * storage>/brivazo/temp42.jpg".
     */
    private String fichierImgTmp()
    {
        return Environment.getExternalStorageDirectory().getPath() + "/brivazo/temp"
                + Long.toString(MobileApplicationContext.getInstance().prisePhoto) + ".jpg";
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Keeps the activity for the generic error toast in `onActivityResult`; the mode and title
        // are set here and again in `onCreateView`.
        mActivity = activity;

        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE);
        ((MyActivity)getActivity()).setTitle(getString(R.string.activityDetailTypeAlertes));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.detail_sequence_1, container, false);

        mHandler = new Handler();

        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE);
        ((MyActivity)getActivity()).setTitle(getString(R.string.activityDetailTypeAlertes));

        // Scans every sequence and keeps the last one whose code matches. `getInt` returns 0 when
        // "IDSeq" is absent, so only a sequence with code 0 would match in that case.
        for (Sequence o : MobileApplicationContext.getInstance().Sequences())
        {
            if (o.get_Code() == getArguments().getInt("IDSeq"))
            {
                sequence = o;
            }
        }

        _oList = new ArrayList<Sequence>(MobileApplicationContext.getInstance().getSequences().values());

        ImageButton cmdSpeech = view.findViewById(R.id.cmdSpeech);

        //Synthèse vocale
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            cmdSpeech.setVisibility(View.VISIBLE);
            // The callback runs once the engine is ready. On success it tries the device locale
            // and shows a toast if neither the language nor a country variant is available; on any
            // other status it shows a toast saying the engine could not start.
            textToSpeech = new TextToSpeech(MobileApplicationContext.getInstance(), status -> {
                if(status == TextToSpeech.SUCCESS){
                    int result=textToSpeech.setLanguage(Locale.getDefault());
                    if(result!=TextToSpeech.LANG_AVAILABLE &&
                            result!=TextToSpeech.LANG_COUNTRY_AVAILABLE &&
                            result!=TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE){
                        Toast.makeText(MobileApplicationContext.getInstance(), "dont support current language", Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    Toast.makeText(MobileApplicationContext.getInstance(), "Cannot initialize", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else
        {
            cmdSpeech.setVisibility(View.GONE);
        }

        imageView14 = view.findViewById(R.id.imageView14);
        txtAdresseMAC = view.findViewById(R.id.txtAdresseMAC);
        cmdModifierImage = view.findViewById(R.id.cmdModifierImage);
        ImageButton cmdSupprimerMAC = view.findViewById(R.id.cmdSupprimerMAC);
        ImageButton cmdRechercherMAC = view.findViewById(R.id.cmdRechercherMAC);
        ImageButton cmdSupprimerNFC=view.findViewById(R.id.cmdSupprimerNFC);
        ImageButton cmdRechercherNFC=view.findViewById(R.id.cmdRechercherNFC);
        ImageButton cmdSupprimerSon = view.findViewById(R.id.cmdSupprimerSon);
        ImageButton cmdRechercherSon = view.findViewById(R.id.cmdRechercherSon);
        txtNFC=view.findViewById(R.id.txtNFC);
        ImageView imgNFC = view.findViewById(R.id.imageViewNFC);


        cmdSpeech.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            //Synthèse vocale du titre et du détail
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && textToSpeech != null)
            {
                String  toSpeak = "";
                // Builds the text to speak from the title and the detail. Title "Lever" with
                // detail "Boire" gives "Lever.Boire". A blank title with that detail gives
                // "Boire". If both are blank nothing is spoken or saved.
                if (sequence.get_Titre() != null && sequence.get_Titre().trim().length() > 0)
                {
                    toSpeak = sequence.get_Titre();
                    if (sequence.get_Detail() != null && sequence.get_Detail().trim().length() > 0)
                    {
                        toSpeak = toSpeak + "." + sequence.get_Detail();
                    }
                }
                else
                {
                    if (sequence.get_Detail() != null && sequence.get_Detail().trim().length() > 0)
                    {
                        toSpeak = sequence.get_Detail();
                    }
                }

                if (toSpeak.trim().length() > 0)
                {
                    // The speech is played aloud and written to a new mp3 with a random UUID name
                    // in the application save folder. Only the file name goes into the sequence;
                    // the absolute path is passed to `getMD5EncryptedString` to get the stored
                    // checksum.
                    File l_cheminfichier = new File(Singleton.GetApplicationPathSvg(), UUID.randomUUID().toString() + ".mp3");
                    textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null,"tts");
                    textToSpeech.synthesizeToFile(toSpeak, null, l_cheminfichier, "tts");
                    sequence.setCheminSon(l_cheminfichier.getName());
                    sequence.setMD5son(Singleton.getMD5EncryptedString(l_cheminfichier.getAbsolutePath()));
                    // Every edit in this file follows the same save pattern: first stamp the
                    // application version, then save through `Sequence.Enregistrer` with the
                    // default profile of `ListeDesProfils`.
                    sequence.setVersion(MobileApplicationContext.getInstance().getVersion());
                    Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils), sequence);

                    InitialiserControles();
                }
            }

        }));


        cmdModifierImage.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            // `ChoisirImage` gets the sequence code and replies through CHOIX_IMG with an int
            // "choix" extra that selects gallery, camera or colour.
            ChoisirImage dialog = new ChoisirImage();
            Bundle args = new Bundle();
            args.putInt("IDSeq", sequence.get_Code());
            dialog.setArguments(args);

            dialog.setTargetFragment(DetailSequenceInfoGenerales.this, CHOIX_IMG);
            dialog.show(getFragmentManager(), "CHOIX_IMAGE");
        }));


        cmdRechercherMAC.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            // The beacon search dialog opens only when an adapter exists and Bluetooth is switched
            // on; otherwise a toast says Bluetooth is inactive.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
            {
                Bundle argmts = new Bundle();
                RechercherBaliseDialog dialog = new RechercherBaliseDialog();
                argmts.putInt("IDSeq", sequence.get_Code());
                dialog.setArguments(argmts);
                dialog.setTargetFragment(DetailSequenceInfoGenerales.this, RECHERCHER_BALISE);
                dialog.show(getFragmentManager(), "BALISES");
            }
            else
            {
                Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getText(R.string.BlueToothInactif), Toast.LENGTH_SHORT).show();
            }
        }));

        cmdSupprimerMAC.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            if (sequence != null)
            {
                // Clearing stores an empty string rather than null. The widgets are refreshed even
                // when `sequence` is null.
                sequence.setMsAdresseMac("");
                sequence.setVersion(MobileApplicationContext.getInstance().getVersion());
                Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils), sequence);
            }
            InitialiserControles();
        }));

        cmdJouerSon = view.findViewById(R.id.cmdJouerSon);
        cmdJouerSon.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            // Creates a new player from the full sound path on every press. Any exception thrown
            // while creating or starting it is caught and printed.
            if (sequence.getFullCheminSon() != null && sequence.getFullCheminSon().length() > 0)
            {
                try
                {
                    Toast.makeText(MobileApplicationContext.getInstance(), sequence.getCheminSon(), Toast.LENGTH_SHORT).show();
                    mp = MediaPlayer.create(MobileApplicationContext.getInstance(), Uri.parse(sequence.getFullCheminSon()));
                    mp.start();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }));

        cmdStopperSon = view.findViewById(R.id.cmdStopperSon);
        cmdStopperSon.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            if (sequence.getFullCheminSon().length() > 0)
            {
                try
                {
                    // Acts only if a player exists. Stop is followed by release and null, so the
                    // next press of play builds a fresh player.
                    if (mp != null)
                    {
                        mp.stop();
                        mp.release();
                        mp = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }));

        cmdSupprimerSon.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            // Only the stored path and checksum are cleared; this code does not touch the sound
            // file itself. The buttons are hidden with INVISIBLE, so they keep their place in the
            // layout.
            sequence.setCheminSon("");
            sequence.setMD5son(null);

            sequence.setVersion(MobileApplicationContext.getInstance().getVersion());

            Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils), sequence);
            cmdJouerSon.setVisibility(View.INVISIBLE);
            cmdStopperSon.setVisibility(View.INVISIBLE);
        }));

        cmdRechercherSon.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            ChoisirSon dlg = new ChoisirSon();

            Bundle args = new Bundle();
            args.putInt("IDSeq", sequence.get_Code());
            // The sound source dialog cannot be cancelled by the user. It answers through
            // CHOIX_SON with a "choix" extra that selects microphone or search.
            dlg.setCancelable(false);
            dlg.setArguments(args);

            dlg.setTargetFragment(DetailSequenceInfoGenerales.this, CHOIX_SON);
            dlg.show(getFragmentManager(), "CHOIX_SON");
        }));


        //MAC
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The beacon row is shown only when the device has a Bluetooth adapter and runs Lollipop
        // or later; otherwise the row is removed with GONE.
        if (mBluetoothAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            cmdSupprimerMAC.setVisibility(View.VISIBLE);
            cmdRechercherMAC.setVisibility(View.VISIBLE);
            txtAdresseMAC.setVisibility(View.VISIBLE);
            imageView14.setVisibility(View.VISIBLE);
        }
        else
        {
            cmdSupprimerMAC.setVisibility(View.GONE);
            cmdRechercherMAC.setVisibility(View.GONE);
            txtAdresseMAC.setVisibility(View.GONE);
            imageView14.setVisibility(View.GONE);
        }


        //Cacher les fonctionnalités NFC si l'appareil n'en dispose pas
        if (NfcAdapter.getDefaultAdapter(MobileApplicationContext.getInstance()) != null)
        {
            cmdSupprimerNFC.setVisibility(View.VISIBLE);
            cmdRechercherNFC.setVisibility(View.VISIBLE);
            txtNFC.setVisibility(View.VISIBLE);
            imgNFC.setVisibility(View.VISIBLE);
        }
        else
        {
            cmdSupprimerNFC.setVisibility(View.GONE);
            cmdRechercherNFC.setVisibility(View.GONE);
            txtNFC.setVisibility(View.GONE);
            imgNFC.setVisibility(View.GONE);
        }

        //NFC
        cmdSupprimerNFC.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            // Removing the tag clears the text field and stores null as the NFC value, then saves.
            txtNFC.setText("");
            sequence.setNFC(null);
            sequence.setVersion(MobileApplicationContext.getInstance().getVersion());
            Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils), sequence);
        }));

        //Bouton "rechercher NFC"
        cmdRechercherNFC.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            // A new wait dialog is created for each search and answers through RECHERCHER_NFC.
            attenteNFC=new AttenteNFC();
            attenteNFC.setTargetFragment(DetailSequenceInfoGenerales.this, RECHERCHER_NFC);
            attenteNFC.show(getFragmentManager(), "NFC");
        }));

        // Fills the widgets from the sequence found above before the view is returned.
        InitialiserControles();
        return view;
    }

    /**
     * Copies the sequence into the widgets and can be called again after any change. It is called
     * from creation, resume, reactivation and every dialog result. The title is reset first. The
     * widgets are left untouched when there is no sequence.
     */
    public void InitialiserControles()
    {
        if (getActivity() != null)
        {
            ((MyActivity) getActivity()).setTitle(getString(R.string.activityDetailTypeAlertes));
        }
        if (sequence == null)
        {
            return;
        }

        txtNFC.setText(sequence.getNFC());


        //Affichage des boutons son si un fichier son est disponible
        if (cmdJouerSon != null)
        {
            // INVISIBLE, rather than GONE, keeps the layout stable whether or not a sound exists.
            if (sequence.getFullCheminSon() != null && sequence.getFullCheminSon().length() > 0)
            {
                cmdJouerSon.setVisibility(View.VISIBLE);
                cmdStopperSon.setVisibility(View.VISIBLE);
            }
            else
            {
                cmdJouerSon.setVisibility(View.INVISIBLE);
                cmdStopperSon.setVisibility(View.INVISIBLE);
            }
        }

        //Chargement de l'image dans le bouton modifier image
        if (cmdModifierImage != null)
        {
            if (sequence.getFullCheminImage() != null && sequence.getFullCheminImage().trim().length() > 0)
            {
                // The old bitmap is cleared before Picasso loads the new file, so a previous image
                // does not stay on screen. With no image the button is simply left empty.
                cmdModifierImage.setImageBitmap(null);
                Picasso.get().load(new File(sequence.getFullCheminImage())).into(cmdModifierImage);
                cmdModifierImage.invalidate();
            }
            else
            {
                cmdModifierImage.setImageBitmap(null);
            }
        }

        if (txtAdresseMAC != null)
        {
            txtAdresseMAC.setText(sequence.getMsAdresseMac());
            txtAdresseMAC.invalidate();
        }

        //Notifier le stepper de la séquence
        Intent it2 = new Intent("com.brivazo.stepper.sequence");
        it2.putExtra("Fragment", "DetailSequenceInfoGenerales");
        it2.putExtra("Action", "backButton");
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(it2);
    }

    @Override
    public void onResume()
    {
        // If the application context is missing, the refresh is skipped and only the base resume
        // runs.
        if (MobileApplicationContext.getInstance() == null)
        {
            super.onResume();
            return;
        }
        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE);
        //Rechargement des données
        try
        {
            // Looks the sequence up again by code so that `sequence` refers to the current object
            // in the context's list. Any exception here is only logged, and super is still resumed
            // afterwards.
            for (Sequence o : MobileApplicationContext.getInstance().Sequences())
            {
                if (o.get_Code() == getArguments().getInt("IDSeq"))
                {
                    sequence = o;
                }
            }

            InitialiserControles();
        }
        catch (Exception ex)
        {
            Log.d("ParametrageSequence", ex.toString());
        }

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The speech engine and the player are tied to this view, so both are released here. `mp`
        // is nulled so a later stop press does nothing.
        if (textToSpeech != null)
            textToSpeech.shutdown();
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onReactivate() {
        // Refreshes the widgets when `StdFragment` reactivates this fragment.
        InitialiserControles();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Routes each request code to its handler. Any exception is caught and shown as a generic
        // error toast, and `InitialiserControles` runs after every result, including failed ones.
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            if (requestCode == RESULT_MAC && resultCode == Activity.RESULT_OK && data != null)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // For RESULT_MAC, the result's data URI, turned into a string, is stored as
                    // the beacon address and shown at once.
                    sequence.setMsAdresseMac(data.getData().toString());
                    txtAdresseMAC.setText(data.getData().toString());
                    sequence.setVersion(MobileApplicationContext.getInstance().getVersion());
                    Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils), sequence);
                    InitialiserControles();
                }
            }
            else if (requestCode == CHOIX_IMG && resultCode == Activity.RESULT_OK && data != null)
            {
                // "choix" is compared with the ordinals of the `ChoisirImage.eChoix` values. The
                // default of -1 matches none of them, and because ordinals are distinct at most
                // one branch runs, even though the colour test is a separate if.
                if (data.getIntExtra("choix", -1) == ChoisirImage.eChoix.eChoixGallerie.ordinal())
                {
                    surDemandeGallerie();
                }
                else if (data.getIntExtra("choix", -1) == ChoisirImage.eChoix.eChoixPhoto.ordinal())
                {
                    surDemandeAppareilPhoto();
                }
                if (data.getIntExtra("choix", -1) == ChoisirImage.eChoix.eCouleur.ordinal())
                {
                    surDemandeCouleurUnie();
                }
            }
            else if (requestCode == CHOIX_GALLERIE)
            {
                // The gallery answers with the chosen path in "fichier". Cancelling shows a "no
                // image chosen" toast.
                if (resultCode == Activity.RESULT_OK)
                {
                    TraiterImageGallerie(data.getStringExtra("fichier"));
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    Toast.makeText(getActivity(), MobileApplicationContext.getInstance().getString(R.string.txtAucuneImageChoisie), Toast.LENGTH_SHORT).show();
                }
            }
            //Choisir un son
            else if (requestCode == CHOIX_SON)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // Microphone opens the recorder and search opens the sound gallery. Any other
                    // value, or a non-OK result, does nothing.
                    if (data.getIntExtra("choix", -1) == ChoisirSon.eChoix.eChoixMicro.ordinal())
                    {
                        surDemandeEnregistrerSon();
                    }
                    else if (data.getIntExtra("choix", -1) == ChoisirSon.eChoix.eChoixRechercher.ordinal())
                    {
                        surRechercheSonParGallerie();
                    }
                }
            }
            //Enregistrer réponse de la gallerie au son
            else if (requestCode == CHOIX_GALLERIE_SON)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    SurRetourChoixSonGallerie(data.getStringExtra("fichier"));
                }
            }
            //Enregistrer le retour de l'enregistrement du son
            else if (requestCode == CHOIX_ENREGISTRER_SON)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    TraiterEnregistrementSon(data.getStringExtra("fichier"));
                }
            }
            //Rechercher balise
            else if (requestCode == RECHERCHER_BALISE)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    surRetourBAliseChoisie(data.getStringExtra("adresseBalise"));
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    // Cancelling the beacon search only restores DETAIL_SEQUENCE mode.
                    MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE);
                }
            }
            //Rechercher NFC
            else if(requestCode==RECHERCHER_NFC){
                if (resultCode == Activity.RESULT_OK)
                {
                    TraiterRetourNFC(data);
                }
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(mActivity, MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
        }
        InitialiserControles();
    }

    void TraiterRetourNFC(Intent data){
        //Le paramètre "choix" du dialog de recherche NFC indique si la balise a été validée
        int choix=data.getIntExtra("choix", -1);
        if(choix==AttenteNFC.eChoix.eValider.ordinal()){
            String texte=data.getStringExtra("nfcTxt");//récupérer le texte
            txtNFC.setText(texte);
            sequence.setNFC(texte);
            sequence.setVersion(MobileApplicationContext.getInstance().getVersion());
            Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils), sequence);
        }
    }

    void surRechercheSonParGallerie()
    {
        Gallerie dialog = new Gallerie();
        //Information envoyées au dialog pour qu'elle sache quel type de fichier afficher
        Bundle args = new Bundle();
        // The gallery is given a title and a ".mp3;" filter, so only mp3 files are offered, and it
        // replies through CHOIX_GALLERIE_SON.
        args.putString("TITLE", MobileApplicationContext.getInstance().getString(R.string.ChoisirUnSon));
        args.putString("FILE_FILTER", ".mp3;");
        dialog.setArguments(args);

        dialog.setTargetFragment(DetailSequenceInfoGenerales.this, CHOIX_GALLERIE_SON);
        dialog.show(getFragmentManager(), "CHOIX_RECHERCHE_SON");
    }

    //Suite au choix du son par la gallerie
    void SurRetourChoixSonGallerie(String f)
    {
        File source;
        // `Singleton.copyMedia` copies the chosen file, and the sequence stores the name of the
        // returned copy and the checksum obtained from the copy's path.
        Uri selectedMedia = Uri.fromFile(new File(f));

        source = new File(Singleton.copyMedia(MobileApplicationContext.getInstance(), selectedMedia));

        sequence.setCheminSon(source.getName());
        sequence.setMD5son(Singleton.getMD5EncryptedString( source.getAbsolutePath()));

        sequence.setVersion(MobileApplicationContext.getInstance().getVersion());

        Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils), sequence);
        cmdJouerSon.setVisibility(View.VISIBLE);
        cmdStopperSon.setVisibility(View.VISIBLE);
    }

    void surDemandeEnregistrerSon()
    {
        EnregistrerSon dialog = new EnregistrerSon();

        // The recorder cannot be dismissed by the user. It answers through CHOIX_ENREGISTRER_SON
        // with the file path in "fichier".
        dialog.setCancelable(false);
        dialog.setTargetFragment(DetailSequenceInfoGenerales.this, CHOIX_ENREGISTRER_SON);
        dialog.show(getFragmentManager(), "RECORD_SOUND");
    }

    //Enregistrer le retour de la demande d'enregistrer le son
    void TraiterEnregistrementSon(String f)
    {
        // A null path hides the sound buttons with GONE, and no other sequence value is changed.
        if (f != null)
        {
            File source = new File(f);

            sequence.setCheminSon(source.getName());
            sequence.setMD5son(Singleton.getMD5EncryptedString(source.getAbsolutePath()));
            sequence.setVersion(MobileApplicationContext.getInstance().getVersion());
            Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils), sequence);
            cmdJouerSon.setVisibility(View.VISIBLE);
            cmdStopperSon.setVisibility(View.VISIBLE);
        }
        else
        {
            cmdJouerSon.setVisibility(View.GONE);
            cmdStopperSon.setVisibility(View.GONE);
        }
    }

    void surDemandeGallerie()
    {
        Gallerie dialog = new Gallerie();
        //Information envoyées au dialog pour qu'elle sache quel type de fichier afficher

        Bundle args = new Bundle();
        // Semicolon-separated extensions used as the file filter; "USE_GALERIE" is sent alongside.
        // The answer comes back through CHOIX_GALLERIE.
        args.putString("FILE_FILTER", ".jpg;.png;.gif;.jpeg");
        args.putBoolean("USE_GALERIE", true);
        dialog.setArguments(args);

        dialog.setTargetFragment(DetailSequenceInfoGenerales.this, CHOIX_GALLERIE);
        dialog.show(getFragmentManager(), "CHOIX_PIC");
    }

    void TraiterImageGallerie(String f)
    {
        Uri selectedMedia = Uri.fromFile(new File(f));

        // The type is whatever follows the last dot, trimmed and lower-cased: "/sd/Photo.JPG"
        // gives "jpg". A path with no dot gives index -1 + 1 = 0, so the whole path becomes the
        // type and falls to the default branch.
        String type = f.substring(f.lastIndexOf(".") + 1);
        type = type.trim().toLowerCase();

        switch (type)
        {
            // JPEG and PNG files are decoded by Picasso, resized by `ResizeTransformation(400,
            // 400)`, and then passed with the type string to
            // `Singleton.convertirEtEnregistrerImage`, together with the current image path and
            // the sequence code.
            case "jpg":
            case "jpeg":
            case "png":
                try
                {
                    ((MyActivity)getActivity()).showWaitCursor(getString(R.string.Patientez), getString(R.string.EnregistrementEnCours));
                    Log.d("Infoseq", "nouvelle image " + selectedMedia.getPath());
                    final String m = type;

                    Target target = new Target()
                    {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                        {
                            // A null file means the conversion failed. A toast is posted in that
                            // case and nothing in the sequence changes; otherwise the new name and
                            // checksum are saved and the widgets refreshed.
                            File l_fichier = Singleton.convertirEtEnregistrerImage(m, bitmap, sequence.getFullCheminImage(), Integer.toString(sequence.get_Code()));
                            if (l_fichier != null)
                            {
                                Log.d("Infoseq", "image >>> " + l_fichier.getAbsolutePath());
                                sequence.setCheminImage(l_fichier.getName());
                                sequence.setMD5img(Singleton.getMD5EncryptedString(l_fichier.getAbsolutePath()));
                                sequence.setVersion(MobileApplicationContext.getInstance().getVersion());
                                Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils), sequence);

                                InitialiserControles();

                                ((MyActivity)getActivity()).hideWaitCursor();
                            }
                            else
                            {
                                mHandler.post(() -> Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurEnregistrement), Toast.LENGTH_LONG).show());
                            }
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable)
                        {
                            // Load failures are reported through the handler with a generic error
                            // toast, and the wait cursor is hidden there as well.
                            mHandler.post(() -> {
                                Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
                                ((MyActivity)getActivity()).hideWaitCursor();
                            });
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable)
                        {
                        }
                    };

                    //Garder une référence forte sur la cible Picasso
                    cmdModifierImage.setTag(target);
                    Picasso.get().load(selectedMedia).transform(new ResizeTransformation(400, 400)).into(target);
                }
                catch (Exception ex)
                {
                    mHandler.post(() -> {
                        Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
                        ((MyActivity)getActivity()).hideWaitCursor();
                    });
                    Log.d("DétailInfoGéné", ex.toString());
                    ex.printStackTrace();
                }
                ((MyActivity)getActivity()).hideWaitCursor();
                break;
            // A GIF is copied byte for byte to a new random UUID name with no resizing, and the
            // image cache entries for this sequence's code are removed first.
            case "gif":
                //Le GIF est copié tel quel, sans traitement
                try
                {
                    ((MyActivity)getActivity()).showWaitCursor(getString(R.string.Patientez), getString(R.string.EnregistrementEnCours));
                    String l_nomdefichier = UUID.randomUUID().toString();

                    //Supprimer du cache
                    MobileApplicationContext.getInstance().getMediaManager().SupprimerImagesPourUneSequence(Integer.toString(sequence.get_Code()));

                    //Créer un fichier qui va contenir le GIF
                    File l_fichier = new File(Singleton.GetApplicationPathSvg() + "/" + l_nomdefichier + ".gif");
                    // Try-with-resources closes both streams even if the copy throws; the outer
                    // catch then reports the error.
                    try (InputStream in = getActivity().getContentResolver().openInputStream(selectedMedia);
                         OutputStream out = new FileOutputStream(l_fichier))
                    {
                        byte[] buf = new byte[1024];
                        int len;
                        // Copies in 1024-byte chunks and stops when `read` returns -1 at the end
                        // of the stream.
                        while ((len = in.read(buf)) > 0)
                        {
                            out.write(buf, 0, len);
                        }
                    }
                    //Supprimer l'image
                    if (sequence.getFullCheminImage() != null && sequence.getFullCheminImage().length() > 0)
                    {
                        // A path containing "default.jpg" is never deleted here, so only an image
                        // of this sequence's own is removed once the new one is written.
                        if (!sequence.getFullCheminImage().contains("default.jpg"))
                        {
                            File tmp = new File(sequence.getFullCheminImage());
                            if (tmp.exists())
                            {
                                tmp.delete();
                            }
                        }
                    }

                    sequence.setCheminImage(l_fichier.getName());
                    sequence.setMD5img(Singleton.getMD5EncryptedString(l_fichier.getAbsolutePath()));
                    sequence.setVersion(MobileApplicationContext.getInstance().getVersion());
                    Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils), sequence);


                    // The refresh touches views, so it is run on the UI thread.
                    getActivity().runOnUiThread(this::InitialiserControles);

                    mHandler.post(() -> {
                        ((MyActivity)getActivity()).hideWaitCursor();
                    });
                }
                catch (Exception ex)
                {
                    mHandler.post(() -> {
                        Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
                        ((MyActivity)getActivity()).hideWaitCursor();
                    });
                    Log.d("DétailInfoGéné", ex.toString());
                    ex.printStackTrace();
                }
                break;
            default:
                // Any other extension, for example "bmp", only shows an unrecognised-format toast
                // through the handler.
                mHandler.post(() -> {
                    Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.FormatNonReconnu), Toast.LENGTH_SHORT).show();
                    ((MyActivity)getActivity()).hideWaitCursor();
                });
                break;
        }
    }

    //Couleur unie
    void surDemandeCouleurUnie()
    {
        // Opens a colour picker with a flower wheel of density 12. Only the positive button acts;
        // selecting a colour or pressing cancel does nothing.
        ColorPickerDialogBuilder
                .with(getActivity())
                .setTitle(MobileApplicationContext.getInstance().getString(R.string.ChoisirUneCouleur))
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener()
                {
                    @Override
                    public void onColorSelected(int selectedColor)
                    {

                    }
                })
                .setPositiveButton(MobileApplicationContext.getInstance().getString(R.string.Valider), new ColorPickerClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors)
                    {
                        // A 400 by 400 bitmap filled with the chosen colour goes through the same
                        // converter as gallery images, with "image/jpeg" passed as the type. A
                        // null result shows a save error toast and stops before anything is saved.
                        File l_fichier = Singleton.convertirEtEnregistrerImage("image/jpeg", Singleton.createImage(400, 400, selectedColor), sequence.getFullCheminImage(), Integer.toString(sequence.get_Code()));
                        if (l_fichier == null) {
                            Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurEnregistrement), Toast.LENGTH_LONG).show();
                            return;
                        }
                        sequence.setCheminImage(l_fichier.getName());
                        sequence.setMD5img(Singleton.getMD5EncryptedString(l_fichier.getAbsolutePath()));
                        sequence.setVersion(MobileApplicationContext.getInstance().getVersion());
                        Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils), sequence);

                        InitialiserControles();

                    }
                })
                .setNegativeButton(MobileApplicationContext.getInstance().getString(R.string.Annuler), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                })
                .build()
                .show();
    }

    void surDemandeAppareilPhoto()
    {
        // The camera writes into the application save folder with a 400 by 400 resize, and its
        // result is handled by `SetImage`.
        File destFile = new File(Singleton.GetApplicationPathSvg());

        BitmapProcessingOptions options = new BitmapProcessingOptions(destFile);
        options.setResizeWidth(400);
        options.setResizeHeight(400);

        CameraDialogFragment.CameraDialogBuilder.with(getActivity(), options, new SetImage(mHandler)).back().show();
    }

    /**
     * Receives the file written by the image editor. On success it shows the file in the image
     * button and saves its name and checksum; when `error` is not null, nothing is done.
     */
    public class ApplyImage extends BitmapProcessingResultReceiver
    {
        public ApplyImage(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onProcess(File outputFile, Exception error)
        {
            if (error == null)
            {
                Picasso.get().load(outputFile).into(cmdModifierImage);
                sequence.setCheminImage(outputFile.getName());
                sequence.setMD5img(Singleton.getMD5EncryptedString(outputFile.getAbsolutePath()));
                sequence.setVersion(MobileApplicationContext.getInstance().getVersion());
                Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils), sequence);
            }
        }
    }

    /**
     * Receives the camera photo. On success it saves the photo at once, so the sequence has an
     * image even if editing goes no further, and then opens the image editor on the same file with
     * `ApplyImage` to take the edited version. On failure it shows the error message in a toast.
     */
    public class SetImage extends BitmapProcessingResultReceiver
    {
        public SetImage(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onProcess(File outputFile, Exception error)
        {
            if (error == null)
            {
                Picasso.get().load(outputFile).into(cmdModifierImage);

                sequence.setCheminImage(outputFile.getName());
                sequence.setMD5img(Singleton.getMD5EncryptedString(outputFile.getAbsolutePath()));
                sequence.setVersion(MobileApplicationContext.getInstance().getVersion());
                Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils), sequence);

                //Débuter la modification de l'image
                ImageEditorDialogFragment.Builder.with(getActivity(),
                        outputFile,
                        new ApplyImage(mHandler)
                ).show();
            }
            else
            {
                Toast.makeText(DetailSequenceInfoGenerales.this.getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    //Retour du dialog pour demander la balise
    void surRetourBAliseChoisie(String adresseBalise)
    {
        //Enregistrer la balise choisie

        sequence.setMsAdresseMac(adresseBalise);

        sequence.setVersion(MobileApplicationContext.getInstance().getVersion());

        Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils), sequence);

        txtAdresseMAC.setText(adresseBalise);

        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE);
    }
}
