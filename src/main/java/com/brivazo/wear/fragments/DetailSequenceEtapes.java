/*
 * Shows the steps of one sequence in a list and lets the user add steps and change each step's
 * label, duration, image and sound through dialogs. Every edit callback first stores the adapter's
 * current position in shared preferences. It then opens a dialog whose target is this fragment,
 * with its own request code. onActivityResult dispatches on that code, reads the position back,
 * updates that step, stamps it with the application version, saves it and refreshes the adapter.
 * Image and sound choices chain through a second dialog (gallery, camera, colour wheel or
 * recorder). Camera results pass through SetImage and then the image editor's ApplyImage.
 */
package com.brivazo.wear.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.application.taf.wear.commun.Metier.Etape;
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
import com.brivazo.wear.adapters.AdaptaterEtapes;
import com.brivazo.wear.fragments.Dialog.ChoisirImage;
import com.brivazo.wear.fragments.Dialog.ChoisirSon;
import com.brivazo.wear.fragments.Dialog.EditerTemps;
import com.brivazo.wear.ui.ResizeTransformation;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.utils.DividerItemDecoration;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Fragment for one sequence's steps, built on StdFragment; the sequence and adapter are set up in
 * onCreateView and are expected by every other method.
 */
public class DetailSequenceEtapes extends StdFragment{
    // Codes de requête des dialogues
    private final static int CHOIX_IMG      = 777;
    /**
     * Request codes must stay distinct from one another, because onActivityResult tells the
     * dialogs apart only by this value.
     */
    private final static int CHOIX_GALLERIE = 778;
    private final static int CHOIX_SON      = 888;
    private final static int CHOIX_GALLERIE_SON = 889;
    private final static int CHOIX_ENREGISTRER_SON = 890;
    private final static int EDIT_TEXT      = 555;
    private final static int EDITER_DUREE_FIXE= 333;
    /**
     * List view of the steps; it also holds the Picasso target as its tag while a gallery image
     * loads.
     */
    private RecyclerView lvSequence = null;
    /**
     * Its data list is the in-memory list of steps; every result handler indexes it with
     * getMyPosition().
     */
    AdaptaterEtapes listAdapterEtape;
    private ImageButton cmdAjouter = null;
    // Application
    private MobileApplicationContext mCtxt = null;
    private TextView text = null;
    /**
     * Created in onCreateView on the UI thread; it is passed to the bitmap result receivers and
     * used to post toasts and list refreshes back to that thread.
     */
    private Handler mHandler;
    public Sequence getSequence() {
        return sequence;
    }
    /**
     * Found in onCreateView by matching the "IDSeq" argument; it stays null if no sequence has
     * that code.
     */
    private Sequence sequence;


    /**
     * The selected step index lives in the "LISTE_ETAPES" preferences under "IndexOfEtape", so it
     * survives the round-trip through a dialog; 0 is returned when nothing was stored yet.
     */
    private Integer getMyPosition() {
        return MobileApplicationContext.getInstance().getSharedPreferences("LISTE_ETAPES", Context.MODE_PRIVATE).getInt("IndexOfEtape", 0);
    }

    /**
     * commit() writes synchronously, so a getMyPosition() call right after, as in the edit
     * callbacks, sees the new value.
     */
    private void setMyPosition(Integer pos) {
        MobileApplicationContext.getInstance().getSharedPreferences("LISTE_ETAPES", Context.MODE_PRIVATE).edit().putInt("IndexOfEtape", pos).commit();
    }

    public MobileApplicationContext getmCtxt() {
        return mCtxt;
    }
    public void setmCtxt(MobileApplicationContext mCtxt) {
        this.mCtxt = mCtxt;
    }

    /**
     * Builds the list for the sequence named by the "IDSeq" argument and wires the adapter's edit
     * callbacks and the add button. The fragment arguments must be set before this runs.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.liste_etape, container, false);
        mHandler = new Handler();
        mCtxt = MobileApplicationContext.getInstance();
        // Mode is reset to the plain list mode here; the add and duration-edit paths switch it to
        // their own modes.
        mCtxt.setMode(MobileApplicationContext.eMode.LISTE_ETAPE);

        ((MyActivity) getActivity()).setTitle(getString(R.string.activityDetailTypeAlertes));


        text = (TextView) view.findViewById(android.support.v4.R.id.text);

        // Linear scan over every sequence; if two share the code, the last one wins. Bundle.getInt
        // returns 0 when "IDSeq" is absent.
        for(Sequence b: mCtxt.Sequences())
        {
            if(b.get_Code() == getArguments().getInt("IDSeq"))
                sequence = b;
        }

        lvSequence = (RecyclerView) view.findViewById(R.id.lvSequence);
        // The layout manager is built from the application context rather than the activity.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(MobileApplicationContext.getInstance());
        lvSequence.setLayoutManager(mLayoutManager);
        lvSequence.setItemAnimator(new DefaultItemAnimator());
        lvSequence.addItemDecoration(new DividerItemDecoration());


        // The adapter gets this fragment and the sequence, and its data list is the one every
        // handler below reads and edits.
        listAdapterEtape = new AdaptaterEtapes(this, getActivity(), R.layout.item_etape, sequence);
        // All four callbacks save the adapter's position before opening a dialog, since the result
        // arrives later in onActivityResult with no step attached.
        listAdapterEtape.setOnDialogResultListener(new AdaptaterEtapes.ChoisirImageDialogListener() {

            @Override
            public void surChoixSon(Etape oEtape)
            {
                setMyPosition(listAdapterEtape.myPosition());

                ChoisirSon alert = new ChoisirSon();
                // Not cancelable, so the sound choice dialog can only end through its own buttons.
                alert.setCancelable(false);
                alert.setTargetFragment(DetailSequenceEtapes.this, CHOIX_SON);
                alert.show(getFragmentManager(), "CHOIX_SON");
            }

            @Override
            public void surChoixImage(Etape oEtape) {

                setMyPosition(listAdapterEtape.myPosition());

                ChoisirImage alert = new ChoisirImage();
                alert.setTargetFragment(DetailSequenceEtapes.this, CHOIX_IMG);
                alert.show(getFragmentManager(), "CHOIX_IMG");

            }

            @Override
            public void surDemandeEditionDureeEtape() {
                setMyPosition(listAdapterEtape.myPosition());

                // The step is read back through the stored index, the same way the result handler
                // will find it.
                Etape oEtapeCourante = listAdapterEtape.data.get(getMyPosition());
                // A cancelled duration dialog puts the mode back to the list mode in
                // onActivityResult.
                mCtxt.setMode(MobileApplicationContext.eMode.LISTE_ETAPE_MODIFIER_DUREE);

                // Splits the stored seconds for the picker, e.g. 3725 s gives 3725/3600 = 1 h,
                // (3725%3600)/60 = 2 min and 3725%60 = 5 s.
                int totalSeconds     = oEtapeCourante.getDuration();
                // calculate hours, minutes, seconds
                int currentHours      = totalSeconds / 3600;
                int currentMinutes= (totalSeconds % 3600) / 60;
                int currentSeconds= totalSeconds % 60;


                EditerTemps picker = new EditerTemps();
                Bundle bdlArgs = new Bundle();
                // The hours field is hidden while minutes and seconds are shown, though the hour
                // value is still passed in.
                bdlArgs.putBoolean("visiblityHours", false);
                bdlArgs.putBoolean("visiblityMinutes", true);
                bdlArgs.putBoolean("visibilitySecondes", true);
                bdlArgs.putString("Title", MobileApplicationContext.getInstance().getString(R.string.time));
                bdlArgs.putInt("Hour", currentHours);
                bdlArgs.putInt("Minute", currentMinutes);
                bdlArgs.putInt("Second", currentSeconds);
                bdlArgs.putBoolean("H24", true);
                picker.setArguments(bdlArgs);
                picker.setCancelable(false);
                // The result comes back as EDITER_DUREE_FIXE with "CurrentHour", "CurrentMinute"
                // and "CurrentSeconds" extras.
                picker.setTargetFragment(DetailSequenceEtapes.this, EDITER_DUREE_FIXE);
                picker.show(getFragmentManager(), "EDITER_DUREE_FIXE");

            }

            @Override
            public void surEditionTexte() {

                setMyPosition(listAdapterEtape.myPosition());

                // The current label seeds the text dialog, whose result comes back in the "texte"
                // extra.
                Etape oEtape = listAdapterEtape.data.get(getMyPosition());

                //On lance l'activité d'édition de texte
                EditNameDialog picker = new EditNameDialog();

                Bundle bdlArgs = new Bundle();
                bdlArgs.putString("TxtInfo",oEtape.getLabel());
                // The position is also passed to the dialog, although the result handler reads it
                // from preferences.
                bdlArgs.putInt("position", getMyPosition());
                picker.setArguments(bdlArgs);
                picker.setCancelable(false);
                picker.setTargetFragment(DetailSequenceEtapes.this, EDIT_TEXT);
                picker.show(getFragmentManager(), "EDIT_TEXT");
            }


        });
        lvSequence.setAdapter(listAdapterEtape);

        cmdAjouter = (ImageButton)view.findViewById(R.id.cmdAjouter);
        // New steps are allowed only below five: with 4 steps a click adds one, and with 5 the
        // limitation message is shown instead.
        cmdAjouter.setOnClickListener(OneTimeClickEventFilter.with (v -> {
            if(listAdapterEtape.data.size()<5) AjouterEtape();
            else{
                Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.LimitationDemoEtapes), Toast.LENGTH_LONG).show();
            }
        }));


        return view;
    }

    @Override
    public void onDestroyView() {
        // Releases the adapter before the view hierarchy is torn down by super.
        listAdapterEtape.Liberer();
        super.onDestroyView();
    }

    /**
     * Creates a new step in the database for this sequence with the default image (its file name
     * and the MD5 of its absolute path), the current version and the remaining fields empty, null
     * or zero, then shows it.
     */
    void AjouterEtape()
    {
        // Marks the context as being in add mode before the step is created.
        this.mCtxt.setMode(MobileApplicationContext.eMode.LISTE_ETAPE_AJOUTER);

        Etape oEtape=  Etape.Creer(this.mCtxt.getBddParam(), this.sequence,"","",this.mCtxt.getPathDefaultImage().getName(),this.mCtxt.getVersion(), Singleton.getMD5EncryptedString(MobileApplicationContext.getInstance().getPathDefaultImage().getAbsolutePath()),null,0);
        try {
            // If Etape.Creer returns null, nothing is added to the list.
            if (null != oEtape) {
                // The step goes in at the index given by its get_Noord() value, so that value must
                // be within 0..size of the list.
                listAdapterEtape.data.add(oEtape.get_Noord(), oEtape);
                // Notifies and scrolls to the last index; e.g. after inserting into 3 steps the
                // size is 4 and index 3 is used.
                listAdapterEtape.notifyItemInserted(listAdapterEtape.data.size() - 1);
                lvSequence.scrollToPosition(listAdapterEtape.data.size() - 1);
            }

        }
        catch (Exception ex)
        {
            // Any failure while inserting only shows the general error toast; the step created by
            // Creer is not removed.
            Toast.makeText(this.mCtxt, this.mCtxt.getString(R.string.ErreurGenerale), Toast.LENGTH_LONG).show();
        }
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // super runs first so the base fragment still sees every result.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The "choix" extra carries an enum ordinal, and its default of -1 matches no choice.
            if ((requestCode == CHOIX_IMG) && (resultCode == Activity.RESULT_OK) && (data != null)) {
                // The choice is a single ordinal, so at most one of the gallery, photo or colour
                // branches runs.
                if (data.getIntExtra("choix", -1) == ChoisirImage.eChoix.eChoixGallerie.ordinal())
                {
                    surDemandeGallerie();
                }
                else if (data.getIntExtra("choix", -1) == ChoisirImage.eChoix.eChoixPhoto.ordinal())
                {
                    surDemandeAppareilPhoto();
                }
                if (data.getIntExtra("choix", -1) == ChoisirImage.eChoix.eCouleur.ordinal()) {
                    surDemandeCouleurUnie();
                }
            }
            else if (requestCode == CHOIX_GALLERIE)
            {
                // Other result codes from the gallery are ignored without a message.
                if (resultCode == Activity.RESULT_OK)
                {
                    // The gallery returns the chosen file's path in the "fichier" extra.
                    TraiterImageGallerie(data.getStringExtra("fichier"));
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    Toast.makeText(this.getActivity(), MobileApplicationContext.getInstance().getString(R.string.txtAucuneImageChoisie), Toast.LENGTH_SHORT).show();
                }
            }
            else if (requestCode == CHOIX_SON)
            {
                if (resultCode == Activity.RESULT_OK) {

                    // Any other sound choice value does nothing.
                    if (data.getIntExtra("choix", -1) == ChoisirSon.eChoix.eChoixMicro.ordinal()) {
                        surDemandeEnregistrerSon();
                    }else if (data.getIntExtra("choix", -1) == ChoisirSon.eChoix.eChoixRechercher.ordinal()) {
                        surRechercheSonParGallerie();
                    }

                }
            }
            else if (requestCode == CHOIX_GALLERIE_SON)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // Both sound branches receive a file path in the "fichier" extra.
                    SurRetourChoixSonGallerie(data.getStringExtra("fichier"));
                }
            }
            else if (requestCode == CHOIX_ENREGISTRER_SON)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    TraiterEnregistrementSon(data.getStringExtra("fichier"));
                }
            }
            else if (requestCode == EDIT_TEXT)
            {
                if (resultCode == Activity.RESULT_OK)
                {

                    // The step edited is the one whose index was stored before the text dialog
                    // opened.
                    Etape oEtape = listAdapterEtape.data.get(getMyPosition());

                    oEtape.setLabel(data.getStringExtra("texte"));
                    oEtape.setVersion(mCtxt.getVersion());


                    // Label changes are saved through the complementary-info method, not the image
                    // or duration ones.
                    oEtape.EnregistrerInfoComplementaire(mCtxt.getBddParam(), this.getSequence());
                    listAdapterEtape.notifyDataSetChanged();
                }
            }
            else if (requestCode == EDITER_DUREE_FIXE)
            {
                if(resultCode == Activity.RESULT_OK)
                {
                    Etape  oEtape = listAdapterEtape.data.get(getMyPosition());

                    // Missing extras count as 0; e.g. 0 h, 2 min and 5 s give 0*3600 + 2*60 + 5 =
                    // 125 seconds.
                    int minute=data.getIntExtra("CurrentMinute", 0);
                    int seconds=data.getIntExtra("CurrentSeconds",0);
                    int hour =data.getIntExtra("CurrentHour", 0);
                    int nbSeconds = hour * 3600 + minute * 60 + seconds;
                    oEtape.setDureeEtape(nbSeconds);
                    oEtape.setVersion(mCtxt.getVersion());


                    oEtape.EnregistrerDuree(mCtxt.getBddParam(), this.getSequence());
                    listAdapterEtape.notifyDataSetChanged();
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    // On cancel only the mode is reset; the OK path leaves the mode as the
                    // duration-edit mode.
                    mCtxt.setMode(MobileApplicationContext.eMode.LISTE_ETAPE);
                }
            }
        }
        catch (Exception e)
        {
            // Every exception from any branch, including a null intent on a path that reads
            // extras, ends in the same short general error toast.
            Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
        }
    }

    void surDemandeGallerie()
    {
        // Opens the file browser on images only; the filter is a semicolon-separated list of
        // extensions.
        Gallerie alert = new Gallerie();
        Bundle bdlArgs = new Bundle();
        bdlArgs.putString("FILE_FILTER", ".jpg;.png;.gif;.jpeg");
        bdlArgs.putBoolean("USE_GALERIE", true);
        alert.setArguments(bdlArgs);
        // The chosen path returns as CHOIX_GALLERIE and is handled by TraiterImageGallerie.
        alert.setTargetFragment(this, CHOIX_GALLERIE);
        alert.show(getFragmentManager(), "CHOIX_PIC");
    }



    void surDemandeAppareilPhoto()
    {
        //On lance la prise de photo
        File oFiles = new File(Singleton.GetApplicationPathSvg());

        final BitmapProcessingOptions options = new BitmapProcessingOptions(oFiles);
        // The camera output is resized to 400 by 400 before it reaches SetImage.
        options.setResizeHeight(400);
        options.setResizeWidth(400);


        // SetImage receives the result through mHandler, so its onProcess runs on the UI thread.
        CameraDialogFragment.CameraDialogBuilder.with(
                this.getActivity(),
                options,
                new SetImage(mHandler)
        ).back().show();
    }

    /**
     * Receives the camera photo, stores it as the selected step's image and saves it. Then it
     * opens the image editor, whose output ApplyImage stores again over the same step.
     */
    public  class SetImage extends BitmapProcessingResultReceiver {
        public SetImage(Handler handler) {
            super(handler);
        }

        @Override
        public void onProcess(File  file, Exception e) {
            // On error the message is shown and the step is left unchanged.
            if(null!=e)
            {
                Toast.makeText(MobileApplicationContext.getInstance(), e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }

            // The selected step is looked up when the photo arrives, so it is the last stored
            // position at that time.
            Etape oEtape = listAdapterEtape.data.get(getMyPosition());
            oEtape.setImagePath(file.getName());
            oEtape.setMD5img(Singleton.getMD5EncryptedString(file.getAbsolutePath()));
            oEtape.setVersion(MobileApplicationContext.getInstance().getVersion());
            oEtape.EnregistrerImage(mCtxt.getBddParam(), sequence);
            listAdapterEtape.notifyDataSetChanged();

            // The editor works on the saved photo file; if editing fails, the photo stored above
            // stays in place.
            ImageEditorDialogFragment.Builder.with(
                    DetailSequenceEtapes.this.getActivity(),
                    file,
                    new ApplyImage(mHandler)
            ).show();
        }
    }

    /**
     * Lets the user pick a colour and turns it into a plain 400 by 400 JPEG used as the selected
     * step's image.
     */
    void surDemandeCouleurUnie()
    {
        // The step is captured when the dialog opens, so the chosen colour goes to that step even
        // if the stored position changes meanwhile.
        final Etape oEtape = listAdapterEtape.data.get(getMyPosition());
        ColorPickerDialogBuilder
                .with(this.getActivity())
                .setTitle(MobileApplicationContext.getInstance().getString(R.string.ChoisirUneCouleur))
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    // Selecting a colour on the wheel does nothing; only the confirm button
                    // applies it.
                    @Override
                    public void onColorSelected(int selectedColor) {

                    }
                })
                .setPositiveButton(MobileApplicationContext.getInstance().getString(R.string.Valider), new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        // The bitmap is encoded as JPEG, passing the step's current full image
                        // path to the save helper.
                        final Bitmap bmp= Singleton.createImage(400,400,selectedColor);
                        File oFileDst = Singleton.convertirEtEnregistrerImage("image/jpeg", bmp, oEtape.getFullCheminImage(), null);
                        // A null file means the save failed; the step keeps its previous image.
                        if (oFileDst == null) {
                            Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurEnregistrement), Toast.LENGTH_LONG).show();
                            return;
                        }
                        oEtape.setImagePath(oFileDst.getName());
                        oEtape.setMD5img(Singleton.getMD5EncryptedString(oFileDst.getAbsolutePath()));
                        oEtape.setVersion(MobileApplicationContext.getInstance().getVersion());
                        oEtape.EnregistrerImage(mCtxt.getBddParam(), sequence);
                        listAdapterEtape.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(MobileApplicationContext.getInstance().getString(R.string.Annuler), new DialogInterface.OnClickListener() {
                    // Cancelling leaves the step untouched.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .build()
                .show();
    }

    /**
     * Sets the selected step's image from a file path returned by the gallery, choosing a route by
     * file extension. GIFs are copied as they are so they keep every frame. PNG and JPEG are
     * loaded through Picasso, resized to 400 by 400 and re-encoded. Any other extension shows an
     * unsupported-format toast.
     */
    void TraiterImageGallerie(String paramString)
    {
        final Uri mImagePath = Uri.fromFile(new File(paramString));

        // The extension is the text after the last dot, lowercased, e.g. "/a/Photo.JPG" gives
        // "jpg". With no dot, lastIndexOf gives -1 and the whole path is used.
        String str2 = paramString.substring(paramString.lastIndexOf(".") + 1).trim();
        str2 = str2.toLowerCase();
        // Holds the lowercase extension, e.g. "png", which is what is passed on as the format to
        // the save helper.
        final String mime = str2;

        // Captured before any asynchronous work, so the Picasso callback updates the step selected
        // at this point.
        final Etape oEtape = listAdapterEtape.data.get(getMyPosition());



        if (str2.equals("gif"))
        {
            try
            {

                ((MyActivity) this.getActivity()).showWaitCursor(this.getString(R.string.Patientez), this.getString(R.string.EnregistrementEnCours));

                // A random UUID name keeps each copied GIF from overwriting another.
                String fileName=  UUID.randomUUID().toString();

                // Fichier de destination de la copie
                File file = new File(Singleton.GetApplicationPathSvg()+ "/"+ fileName+".gif");

                // On ouvre un flux sur le fichier source, les flux sont fermés même en cas d'erreur
                try (InputStream inputStream = getActivity().getContentResolver().openInputStream(mImagePath);
                     OutputStream outputStream = new FileOutputStream(file)) {
                    // Copies in 1 KB chunks until read returns -1 at end of stream; both streams
                    // are closed by try-with-resources.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                }
                // Vérifacton de la suppresion de l'image précédente, une fois la copie faite
                if(null != oEtape.getFullCheminImage())
                    if((0 != oEtape.getFullCheminImage().length()) && (!oEtape.getFullCheminImage().contains("default.jpg")))
                    {
                        // The old image file is deleted only after the copy has succeeded. It is
                        // not deleted when the path is empty or contains "default.jpg".
                        File ofileSrc = new File(oEtape.getFullCheminImage());
                        if(ofileSrc.exists())
                            ofileSrc.delete();
                    }

                // The step records only the file name, together with the MD5 of the full path.
                oEtape.setImagePath(file.getName());
                oEtape.setMD5img(Singleton.getMD5EncryptedString(file.getAbsolutePath()));
                oEtape.setVersion(mCtxt.getVersion());
                oEtape.EnregistrerImage(mCtxt.getBddParam(), sequence);

                // The list refresh and cursor hiding are posted to the UI thread through the
                // handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listAdapterEtape.notifyDataSetChanged();
                        ((MyActivity) DetailSequenceEtapes.this.getActivity()).hideWaitCursor();
                    }
                });
                // Returning here keeps the shared catch below for failures only.
                return;
            }
            catch (Exception e)
            {
                // On any copy or save failure the toast and cursor hiding are posted to the UI
                // thread, and the error is logged.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
                        ((MyActivity) DetailSequenceEtapes.this.getActivity()).hideWaitCursor();
                    }
                });
                Log.d("StepperSequenceEtape", e.toString());
                e.printStackTrace();
            }
        }
        else if (str2.equals("png")||str2.equals("jpeg") || str2.equals("jpg"))
        {
            ((MyActivity) this.getActivity()).showWaitCursor(this.getString(R.string.Patientez), this.getString(R.string.EnregistrementEnCours));

            Log.d("StepperSequenceEtape", "nouvelle image " + mImagePath.getPath());
            try {


                // Picasso delivers these callbacks on the main thread, so the adapter can be
                // refreshed directly in onBitmapLoaded.
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                    {
                            // Re-encodes the resized bitmap using the extension as format, passing
                            // the step's current image path.
                            File oFileDst = Singleton.convertirEtEnregistrerImage(mime,bitmap,oEtape.getFullCheminImage(),null);
                            if(null != oFileDst)
                            {
                                Log.d("StepperEtape", "image >>> " + oFileDst.getName());
                                oEtape.setImagePath(oFileDst.getName());
                                oEtape.setMD5img(Singleton.getMD5EncryptedString(oFileDst.getAbsolutePath()));
                                oEtape.setVersion(MobileApplicationContext.getInstance().getVersion());
                                oEtape.EnregistrerImage(mCtxt.getBddParam(), sequence);
                                listAdapterEtape.notifyDataSetChanged();
                                ((MyActivity) DetailSequenceEtapes.this.getActivity()).hideWaitCursor();
                            }
                            else
                            {
                                // When saving fails the step keeps its old image and an error
                                // toast is posted.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurEnregistrement),Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // A load failure posts the general error toast and hides the wait cursor.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
                                ((MyActivity) DetailSequenceEtapes.this.getActivity()).hideWaitCursor();
                            }
                        });
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };

                // Garde une référence forte sur la cible pendant le chargement
                lvSequence.setTag(target);
                // Loads the local file URI, resizes it through ResizeTransformation to 400 by 400
                // and hands the bitmap to the target above.
                Picasso.get()
                        .load(mImagePath)
                        .transform(new ResizeTransformation(400, 400))
                        .into(target);

            }
            catch (Exception e)
            {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
                        ((MyActivity) DetailSequenceEtapes.this.getActivity()).hideWaitCursor();
                    }
                });
                Log.d("DétailInfoGénéré", e.toString());
                e.printStackTrace();
            }
            ((MyActivity) this.getActivity()).hideWaitCursor();
        }
        else
        {

            // Extensions other than gif, png, jpg and jpeg end here without touching the step.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.FormatNonReconnu), Toast.LENGTH_SHORT).show();
                    ((MyActivity) DetailSequenceEtapes.this.getActivity()).hideWaitCursor();
                }
            });
        }

    }

    void surDemandeEnregistrerSon()
    {
        // Opens the recorder as a non-cancelable dialog; its file comes back as
        // CHOIX_ENREGISTRER_SON in "fichier".
        EnregistrerSon alert = new EnregistrerSon();
        alert.setCancelable(false);
        alert.setTargetFragment(this, CHOIX_ENREGISTRER_SON);
        alert.show(getFragmentManager(), "RECORD_SOUND");
    }

    void surRechercheSonParGallerie()
    {
        //On lance la recherche de son
        Gallerie alert = new Gallerie();
        Bundle bdlArgs = new Bundle();
        bdlArgs.putString("TITLE", MobileApplicationContext.getInstance().getString(R.string.ChoisirUnSon));
        // Only files ending in .mp3 are listed when searching for a sound.
        bdlArgs.putString("FILE_FILTER", ".mp3;");
        alert.setArguments(bdlArgs);
        alert.setTargetFragment(this, CHOIX_GALLERIE_SON);
        alert.show(getFragmentManager(), "CHOIX_SON_RECHERCHE");

    }


    void SurRetourChoixSonGallerie(String paramString) {
        // The picked sound is copied into application storage by copyMedia, and the step then
        // points to the copy rather than the original.
        Etape oEtape = listAdapterEtape.data.get(getMyPosition());
        Uri oUriFileSource= Uri.fromFile( new File(paramString));
        File oFileDst = new File(Singleton.copyMedia(mCtxt,oUriFileSource));



        // The step stores the copy's name and the MD5 of its absolute path, then saves the sound
        // through PictoEnregistrerSon.
        oEtape.setCheminSon(oFileDst.getName());
        oEtape.setMD5son(Singleton.getMD5EncryptedString(oFileDst.getAbsolutePath()));
        oEtape.setVersion(mCtxt.getVersion());
        oEtape.PictoEnregistrerSon(mCtxt.getBddParam(), sequence);
        listAdapterEtape.notifyDataSetChanged();
    }


    void TraiterEnregistrementSon(String paramString) {

        // A recorded sound is used where the recorder left it, with no copy; only its name and
        // hash are stored.
        Etape oEtape = listAdapterEtape.data.get(getMyPosition());

        File oFileDst= new File(paramString);

        oEtape.setCheminSon(oFileDst.getName());
        oEtape.setMD5son(Singleton.getMD5EncryptedString(oFileDst.getAbsolutePath()));
        oEtape.setVersion(mCtxt.getVersion());
        oEtape.PictoEnregistrerSon(mCtxt.getBddParam(), sequence);
        listAdapterEtape.notifyDataSetChanged();
    }


    /**
     * Receives the image editor's output and stores it as the selected step's image, replacing the
     * camera photo set by SetImage.
     */
    public  class ApplyImage extends BitmapProcessingResultReceiver {
        public ApplyImage(Handler handler) {
            super(handler);
        }

        @Override
        public void onProcess(File  file, Exception e) {

            // On error nothing changes and no message is shown, so the unedited camera photo stays
            // on the step.
            if (e == null) {
                Etape oEtape = listAdapterEtape.data.get(getMyPosition());
                oEtape.setImagePath(file.getName());
                oEtape.setMD5img(Singleton.getMD5EncryptedString(file.getAbsolutePath()));
                oEtape.setVersion(MobileApplicationContext.getInstance().getVersion());
                oEtape.EnregistrerImage(mCtxt.getBddParam(), sequence);
                listAdapterEtape.notifyDataSetChanged();
            }
        }

    }
}
