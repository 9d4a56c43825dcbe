/*
 * Lets the user edit one step of the sequence that the CreationSequence singleton holds, chosen by
 * the "IndexEtape" fragment argument: its title, image, sound and duration. Each button opens a
 * dialog registered with this fragment as target and a request code, and onActivityResult sends
 * the result to a handler. That handler writes the file name, MD5 and current app version into the
 * step, then refreshes the screen through Initialiser. Initialiser runs from onCreateView,
 * onResume and onReactivate, and broadcasts the step's state on the "com.brivazo.stepper.sequence"
 * action, as the validate button also does. UI work from callbacks is posted to the shared
 * mHandler, and the wait overlay is reused across handlers.
 */
package com.brivazo.wear.fragments.StepperSequence;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.application.taf.wear.commun.Metier.Etape;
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
import com.brivazo.wear.fragments.Dialog.EditerTemps;
import com.brivazo.wear.fragments.EnregistrerSon;
import com.brivazo.wear.fragments.Gallerie;
import com.brivazo.wear.ui.ResizeTransformation;
import com.brivazo.wear.ui.StdFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class StepperSequenceEtape extends StdFragment
{
    /**
     * Tag used by Log.d in the GIF branch of TraiterImageGallerie.
     */
    final String TAG = "StepperSequenceEtape";

    /**
     * Request codes given to setTargetFragment; onActivityResult compares requestCode with these
     * to choose a handler, so each must stay distinct from the others.
     */
    private static int CHOIX_IMG = 777;
    private static int CHOIX_GALLERIE = 778;
    private static int CHOIX_SON = 888;
    private static int CHOIX_GALLERIE_SON = 889;
    private static int CHOIX_ENREGISTRER_SON = 890;
    private static int EDITER_DUREE = 555;

    private EditText txtTitre;
    private Button cmdModifierDuree;
    private ImageButton cmdChoisirImage = null;
    private ImageButton cmdJouerSon = null;
    private ImageButton cmdStopperSon = null;
    private ImageButton cmdSupprimerSon = null;
    private ImageButton cmdRechercherSon = null;
    private ImageButton cmdValider = null;

	/**
	 * Bound to the thread that builds the fragment; UI updates from callbacks are posted here, and
	 * it is also passed to the SetImage and ApplyImage receivers.
	 */
	private Handler mHandler = new Handler();

    /**
     * Returns the CreationSequence singleton typed as Fragment; every caller casts it back to
     * reach the sequence list and sound playback.
     */
    private Fragment getWizardFragment()
    {
        CreationSequence Etape = CreationSequence.getInstance();
        return Etape;
    }

    /**
     * The name depends on prisePhoto. For example, a value of 3 gives ".../brivazo/temp3.jpg"
     * under external storage.
     */
    private String fichierImgTmp() {
        return Environment.getExternalStorageDirectory().getPath() + "/brivazo/temp" + Long.toString(MobileApplicationContext.getInstance().prisePhoto) + ".jpg";
    }

    /**
     * Wait overlay views, found in onCreateView, so showWaitCursor and hideWaitCursor need the
     * view to exist first.
     */
    private RelativeLayout PleaseWait;
    private TextView txtWaitTitle;
    private TextView txtWaitInfo;
    private ProgressBar waitCursor;

    /**
     * Posts the update rather than applying it, so the overlay appears only when mHandler runs the
     * Runnable; title and info are final so the Runnable can capture them.
     */
    public void showWaitCursor(final String title, final String info) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PleaseWait.setVisibility(View.VISIBLE);
                txtWaitTitle.setText(title);
                txtWaitInfo.setText(info);
                waitCursor.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the whole overlay at once, on the calling thread; waitCursor keeps its visibility and
     * is set again by the next showWaitCursor.
     */
    public void hideWaitCursor() {
        PleaseWait.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.stepper_sequence_etape,container,false);

        int IndexEtape = getArguments().getInt("IndexEtape");
        int nbreEtapes = ((CreationSequence)getWizardFragment()).getSequence().getEtapes().size();

        // The listeners below capture this Etape object itself, so they keep acting on it even if
        // the list is later changed.
        final Etape etape =  ((CreationSequence)getWizardFragment()).getSequence().getEtapes().get(getArguments().getInt("IndexEtape"));

        PleaseWait = view.findViewById(R.id.PleaseWait);
        txtWaitTitle = view.findViewById(R.id.txtWaitTitle);
        txtWaitInfo = view.findViewById(R.id.txtWaitInfo);
        waitCursor = view.findViewById(R.id.wait);

        this.txtTitre = view.findViewById(R.id.txtTitre);
        txtTitre.setText(etape.getLabel());

        this.cmdValider = view.findViewById(R.id.cmdSuivant);
        // Stops any playing sound, copies the edited title into the step, then broadcasts a
        // "Valider" action for whoever listens on the sequence action.
        cmdValider.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            ((CreationSequence) getWizardFragment()).ArreterSon();
            etape.setLabel(txtTitre.getText().toString());

            Intent serviceIntent = new Intent("com.brivazo.stepper.sequence");
            serviceIntent.putExtra("Fragment", "StepperSequenceEtape");
            serviceIntent.putExtra("Action", "Valider");

            LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(serviceIntent);
        }));

        cmdChoisirImage = view.findViewById(R.id.cmdChoisirImage);
        // The chooser returns an "choix" extra to onActivityResult under CHOIX_IMG, which decides
        // between gallery, camera and plain colour.
        cmdChoisirImage.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            ChoisirImage choixImage = new ChoisirImage();

            choixImage.setTargetFragment(StepperSequenceEtape.this,CHOIX_IMG);
            choixImage.show(getFragmentManager(), "CHOIX_IMG");
        }));

        cmdSupprimerSon = view.findViewById(R.id.cmdSupprimerSon);
        // Removes the sound by emptying the path, nulling the MD5 and bumping the version; the
        // play and stop buttons are hidden directly here instead of through Initialiser.
        cmdSupprimerSon.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            etape.setCheminSon("");
            etape.setMD5son(null);
            etape.setVersion(MobileApplicationContext.getInstance().getVersion());

            cmdJouerSon.setVisibility(View.INVISIBLE);
            cmdStopperSon.setVisibility(View.INVISIBLE);
        }));

        cmdRechercherSon = view.findViewById(R.id.cmdRechercherSon);
        cmdRechercherSon.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            // Non-cancelable sound chooser that receives the step ID under "IDSeq"; its answer
            // comes back as CHOIX_SON.
            ChoisirSon choixSon = new ChoisirSon();

            Bundle args = new Bundle();
            args.putInt("IDSeq",etape.getID());
            choixSon.setCancelable(false);
            choixSon.setArguments(args);
            choixSon.setTargetFragment(StepperSequenceEtape.this, CHOIX_SON);
            choixSon.show(getFragmentManager(), "CHOIX_SON");
        }));

        cmdJouerSon = view.findViewById(R.id.cmdJouerSon);
        cmdJouerSon.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            // Plays only when the step has a sound path; any playback exception is printed and the
            // click is otherwise ignored.
            if (etape != null && etape.getFullCheminSon().length() > 0)
                try {
                    ((CreationSequence) getWizardFragment()).JouerSon(etape.getFullCheminSon());
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
        }));

        cmdStopperSon = view.findViewById(R.id.cmdStopperSon);
        cmdStopperSon.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            if (etape != null && etape.getFullCheminSon().length() > 0)
                ((CreationSequence) getWizardFragment()).ArreterSon();
        }));

        // Duration is in seconds and is split by division and remainder, e.g. 125 gives hours 0,
        // minutes 2, seconds 5, shown as "02:05".
        int TotalDureeEtape = etape.getDuration();

        int hours = TotalDureeEtape / 3600;
        int minutes = (TotalDureeEtape % 3600) / 60;
        int seconds = TotalDureeEtape % 60;

        cmdModifierDuree = (Button)view.findViewById(R.id.cmdModifierDuree);
        // OR keeps the existing paint flags and adds underline.
        cmdModifierDuree.setPaintFlags(cmdModifierDuree.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cmdModifierDuree.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));

        cmdModifierDuree.setOnClickListener(v -> {
            // Recomputed at click time because an EDITER_DUREE result may have changed the
            // duration since the view was built.
            int TotalDureeEtape1 = etape.getDuration();

            int hours1 = TotalDureeEtape1 / 3600;
            int minutes1 = (TotalDureeEtape1 % 3600) / 60;
            int seconds1 = TotalDureeEtape1 % 60;

            EditerTemps editerTemps = new EditerTemps();

            Bundle args = new Bundle();
            // Hours field hidden, minutes and seconds shown, 24-hour mode; the dialog is
            // non-cancelable and answers with EDITER_DUREE.
            args.putBoolean("visiblityHours", false);
            args.putBoolean("visiblityMinutes", true);
            args.putBoolean("visibilitySecondes", true);
            args.putString("Title", MobileApplicationContext.getInstance().getString(R.string.time));
            args.putInt("Hour", hours1);
            args.putInt("Minute", minutes1);
            args.putInt("Second", seconds1);
            args.putBoolean("H24", true);
            editerTemps.setArguments(args);
            editerTemps.setCancelable(false);
            editerTemps.setTargetFragment(StepperSequenceEtape.this, EDITER_DUREE);
            editerTemps.show(getFragmentManager(), "EDITER_DUREE");
        });

        Initialiser();

        return view;
    }

    /**
     * Re-reads the step from the sequence, then syncs the image button, the sound buttons and the
     * activity's toolbar buttons with it. It is safe to call repeatedly: each call resets
     * visibility and rebinds the delete listener.
     */
    private void Initialiser()
    {
        Etape Etape = ((CreationSequence) getWizardFragment()).getSequence().getEtapes().get(getArguments().getInt("IndexEtape"));

        ((MyActivity) getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.CreerSequence));

        // Null checks cover calls made before onCreateView has bound the buttons.
        if (cmdChoisirImage != null){
            if (Etape.getFullCheminImage() != null && Etape.getFullCheminImage().trim().length() > 0) {
                // Clears the previous bitmap so an old image is not left showing while Picasso
                // loads the new file.
                cmdChoisirImage.setImageBitmap(null);
                Picasso.get().load(new File(Etape.getFullCheminImage())).into(cmdChoisirImage);
                cmdChoisirImage.invalidate();
            } else
                cmdChoisirImage.setImageBitmap(null);
        }

        if (cmdJouerSon != null){
            // cmdStopperSon is not null-checked separately because onCreateView binds it together
            // with cmdJouerSon.
            if (Etape.getFullCheminSon() != null && Etape.getFullCheminSon().length() > 0) {
                cmdJouerSon.setVisibility(View.VISIBLE);
                cmdStopperSon.setVisibility(View.VISIBLE);
            } else {
                cmdJouerSon.setVisibility(View.INVISIBLE);
                cmdStopperSon.setVisibility(View.INVISIBLE);
            }
        }

        ((MyActivity) getActivity()).toggleDrawerButton.setVisibility(View.GONE);
        ((MyActivity) getActivity()).cmdAnnuler.setVisibility(View.VISIBLE);

        // Tells the listener that the back button now belongs to this step, passing whether it is
        // a new step ("ajout") and its index.
        Intent serviceIntent = new Intent("com.brivazo.stepper.sequence");
        serviceIntent.putExtra("Fragment", "StepperSequenceEtape");
        serviceIntent.putExtra("Action", "backButton");
        serviceIntent.putExtra("ajout", getArguments().getBoolean("Ajout"));
        serviceIntent.putExtra("index", getArguments().getInt("IndexEtape"));

        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(serviceIntent);

        // The delete button appears only when editing an existing step, not when adding one.
        if (!getArguments().getBoolean("Ajout"))
        {
            ((MyActivity) getActivity()).cmdSupprimer.setVisibility(View.VISIBLE);
            ((MyActivity) getActivity()).cmdSupprimer.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CreationSequence) getWizardFragment()).getSequence().getEtapes().remove(getArguments().getInt("IndexEtape"));

                    ((MyActivity) getActivity()).cmdSupprimer.setVisibility(View.GONE);
                    ((MyActivity) getActivity()).cmdSupprimer.setOnClickListener(null);
                    ((MyActivity)getActivity()).backButton.callOnClick();
                }
            }));
        }
    }

    /**
     * Writes nothing and does not call super; the step is always re-read from CreationSequence
     * through the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {

        // Refreshes the step before handing over to the base class, for example after returning
        // from the camera.
        Initialiser();
        super.onResume();
    }

    @Override
    public void onReactivate() {

        // Same refresh when the base fragment reports it is active again.
        Initialiser();
        super.onReactivate();
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any exception thrown while handling a result, including a null data where a branch reads
        // it, ends in the general error toast below.
        try
        {
            // A missing "choix" extra reads as -1, which matches no ordinal, so nothing happens.
            if (requestCode == CHOIX_IMG && resultCode == Activity.RESULT_OK && data != null) {
                if (data.getIntExtra("choix", -1) == ChoisirImage.eChoix.eChoixGallerie.ordinal())
                    surDemandeGallerie();
                else if (data.getIntExtra("choix", -1) == ChoisirImage.eChoix.eChoixPhoto.ordinal())
                    surDemandeAppareilPhoto();

                // A plain if rather than else-if, but the three ordinals differ, so at most one
                // handler runs.
                if (data.getIntExtra("choix", -1) == ChoisirImage.eChoix.eCouleur.ordinal())
                    surDemandeCouleurUnie();
            } else if (requestCode == CHOIX_GALLERIE) {
                if (resultCode == Activity.RESULT_OK) {
                    // The gallery returns the chosen file path as the "fichier" extra; a cancel
                    // shows the "no image chosen" toast.
                    String url = data.getStringExtra("fichier");
                    TraiterImageGallerie(url);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), MobileApplicationContext.getInstance().getString(R.string.txtAucuneImageChoisie), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == CHOIX_SON) {
                if (resultCode == Activity.RESULT_OK) {
                    // Recording and gallery search each open a second dialog whose result arrives
                    // under its own request code.
                    if (data.getIntExtra("choix", -1) == ChoisirSon.eChoix.eChoixMicro.ordinal())
                        surDemandeEnregistrerSon();
                    else if (data.getIntExtra("choix", -1) == ChoisirSon.eChoix.eChoixRechercher.ordinal())
                        surRechercheSonParGallerie();
                }
            } else if (requestCode == CHOIX_GALLERIE_SON) {
                if (resultCode == Activity.RESULT_OK) {
                    String url = data.getStringExtra("fichier");
                    SurRetourChoixSonGallerie(url);
                }
            } else if (requestCode == CHOIX_ENREGISTRER_SON) {
                if (resultCode == Activity.RESULT_OK)
                    TraiterEnregistrementSon(data.getStringExtra("fichier"));
            } else if (requestCode == EDITER_DUREE) {
                if (resultCode == Activity.RESULT_OK) {
                    Etape etape = ((CreationSequence) getWizardFragment()).getSequence().getEtapes().get(getArguments().getInt("IndexEtape"));

                    // Missing extras default to 0; the stored total is hour*3600+minute*60+second,
                    // e.g. 0, 2, 5 gives 125.
                    cmdModifierDuree.setText(String.format("%02d", data.getIntExtra("CurrentMinute", 0)) + ":" + String.format("%02d", data.getIntExtra("CurrentSeconds", 0)));
                    etape.setDureeEtape(data.getIntExtra("CurrentHour", 0) * 3600 + data.getIntExtra("CurrentMinute", 0) * 60 + data.getIntExtra("CurrentSeconds", 0));
                    etape.setVersion(MobileApplicationContext.getInstance().getVersion());
                }
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(),MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The gallery is limited to the listed image extensions, and its pick returns as
     * CHOIX_GALLERIE.
     */
    void surDemandeGallerie() {
        Gallerie gallerie = new Gallerie();
        Bundle args = new Bundle();
        args.putString("FILE_FILTER", ".jpg;.png;.gif;.jpeg");
        args.putBoolean("USE_GALERIE",true);
        gallerie.setArguments(args);
        gallerie.setTargetFragment(StepperSequenceEtape.this,CHOIX_GALLERIE);
        gallerie.show(getFragmentManager(), "CHOIX_PIC");
    }

    /**
     * The camera dialog writes into the application path with a 400x400 resize and reports through
     * SetImage.
     */
    void surDemandeAppareilPhoto() {
        File file = new File(Singleton.GetApplicationPathSvg());
        BitmapProcessingOptions options = new BitmapProcessingOptions(file);
        options.setResizeHeight(400);
        options.setResizeWidth(400);

        CameraDialogFragment.CameraDialogBuilder.with(this.getActivity(),options,new SetImage(mHandler)).back().show();
    }

    /**
     * Only the positive button changes anything: the live selection listener and the negative
     * button do nothing.
     */
    void surDemandeCouleurUnie() {
        final Etape etape = ((CreationSequence)getWizardFragment()).getSequence().getEtapes().get(getArguments().getInt("IndexEtape"));
        ColorPickerDialogBuilder
                .with(getActivity())
                .setTitle(MobileApplicationContext.getInstance().getString(R.string.ChoisirUneCouleur))
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {
                    }
                })
                .setPositiveButton(MobileApplicationContext.getInstance().getString(R.string.Valider), new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                         // Builds a 400x400 bitmap of the chosen colour and saves it as JPEG,
                         // passing the step's current image path to Singleton.
                         Bitmap bmp = Singleton.createImage(400, 400, selectedColor);

                         File file = Singleton.convertirEtEnregistrerImage("image/jpeg",bmp,etape.getFullCheminImage(),null);
                         // When saving returns null the step keeps its old image and only an error
                         // toast appears.
                         if (file == null) {
                             Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurEnregistrement), Toast.LENGTH_LONG).show();
                             return;
                         }

                         // As in the other handlers, only the file name is stored, with the MD5 of
                         // the full file.
                         etape.setImagePath(file.getName());
                         etape.setMD5img(Singleton.getMD5EncryptedString(file.getAbsolutePath()));
                         etape.setVersion(MobileApplicationContext.getInstance().getVersion());

                         Initialiser();
                    }
                })
                .setNegativeButton(MobileApplicationContext.getInstance().getString(R.string.Annuler), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .build()
                .show();
    }

    /**
     * Three cases are chosen from the extension, taken after the last dot and lowercased:
     * "Photo.JPG" gives "jpg". A path with no dot makes lastIndexOf return -1, so the whole path
     * is compared and falls into the unrecognised-format branch.
     */
    void TraiterImageGallerie(String url)
    {
        final Etape etape = ((CreationSequence) getWizardFragment()).getSequence().getEtapes().get(getArguments().getInt("IndexEtape"));
        Uri myFile = Uri.fromFile(new File(url));
        final String mime = url.substring(url.lastIndexOf(".") + 1).trim().toLowerCase();

        // A GIF is copied byte for byte instead of being decoded into a Bitmap and saved again, so
        // the file content stays unchanged.
        if (mime.equals("gif")) {
            try
            {
                showWaitCursor(getString(R.string.Patientez), getString(R.string.EnregistrementEnCours));

                UUID uuid = UUID.randomUUID();
                String randomUUIDString = uuid.toString();

                // A random UUID name means the new file never overwrites the one being replaced, and
                // the stored image name changes each time.
                File f = new File(Singleton.GetApplicationPathSvg() + "/" + randomUUIDString + ".gif");
                // try-with-resources closes both streams even on failure; read returns -1 at the
                // end, which stops the loop.
                try (InputStream in = getActivity().getContentResolver().openInputStream(myFile);
                     OutputStream out = new FileOutputStream(f)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }

                // Deletes the step's previous image file once the copy succeeded, unless it is the
                // shared "default.jpg" or there is no image.
                if ((etape.getFullCheminImage() != null) && (etape.getFullCheminImage().length() > 0) && (!etape.getFullCheminImage().contains("default.jpg"))) {
                    File tmpFile = new File(etape.getFullCheminImage());
                    if (tmpFile.exists())
                        tmpFile.delete();
                }

                // The step is updated only after the copy and the old file removal have run
                // without an exception.
                etape.setImagePath(f.getName());

                etape.setMD5img(Singleton.getMD5EncryptedString(f.getAbsolutePath()));
                etape.setVersion(MobileApplicationContext.getInstance().getVersion());

                // Refresh and hide are posted so they run on mHandler's thread after this method
                // returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Initialiser();
                        hideWaitCursor();
                    }
                });
            }catch (Exception e) {
                // On failure the toast and hide are posted, and the step's fields are left as they
                // were before the copy.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MobileApplicationContext.getInstance(),MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
                        hideWaitCursor();
                    }
                });
                Log.d(TAG,e.toString());
                e.printStackTrace();
            }
        } else if (mime.equals("png") || mime.equals("jpeg") || mime.equals("jpg")) {
            showWaitCursor(getString(R.string.Patientez), getString(R.string.EnregistrementEnCours));

            Log.d(TAG, "nouvelle image " + myFile.getPath());

            try
            {
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Picasso calls Target methods on the main thread, so the step is updated
                        // and Initialiser runs here directly.
                        File file = Singleton.convertirEtEnregistrerImage(mime, bitmap, etape.getFullCheminImage(),null);

                        if (file != null) {
                            Log.d("StepperEtape", "image >>> " + file.getName());

                            etape.setImagePath(file.getName());

                            etape.setMD5img(Singleton.getMD5EncryptedString(file.getAbsolutePath()));
                            etape.setVersion(MobileApplicationContext.getInstance().getVersion());

                            Initialiser();

                            hideWaitCursor();
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurEnregistrement), Toast.LENGTH_LONG).show();
                                    hideWaitCursor();
                                }
                            });
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MobileApplicationContext.getInstance(),MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
                                hideWaitCursor();
                            }
                        });
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };

                // Keeps a strong reference to the target while Picasso loads the bitmap
                cmdChoisirImage.setTag(target);

                Picasso.get().load(myFile)
                        .transform(new ResizeTransformation(400, 400))
                        .into(target);
            }catch (Exception e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MobileApplicationContext.getInstance(),MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
                        hideWaitCursor();
                    }
                });
                Log.d("DétailInfoGénéré",e.toString());
                e.printStackTrace();
            }
            hideWaitCursor();
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MobileApplicationContext.getInstance(),MobileApplicationContext.getInstance().getString(R.string.FormatNonReconnu), Toast.LENGTH_SHORT).show();
                    hideWaitCursor();
                }
            });
        }
    }

    /**
     * Receives the image editor's output. On success it shows the file and stores its name, MD5
     * and version in the step, without calling Initialiser. An error is ignored.
     */
    public class ApplyImage extends BitmapProcessingResultReceiver{
        public ApplyImage(Handler handler) {
            super(handler);
        }

        @Override
        public void onProcess(File fileReceived, Exception e) {
            if (e == null) {
                Picasso.get().load(fileReceived).into(cmdChoisirImage);

                final Etape etape = ((CreationSequence) getWizardFragment()).getSequence().getEtapes().get(getArguments().getInt("IndexEtape"));

                etape.setImagePath(fileReceived.getName());

                etape.setMD5img(Singleton.getMD5EncryptedString(fileReceived.getAbsolutePath()));
                etape.setVersion(MobileApplicationContext.getInstance().getVersion());
            }
        }
    }

    /**
     * Receives the camera picture. It stores it in the step like ApplyImage, then opens the image
     * editor on that file with ApplyImage as receiver, so an edit overwrites the same step fields
     * a second time. An error shows its message in a toast.
     */
    public class SetImage extends BitmapProcessingResultReceiver{
        public SetImage(Handler handler) {
            super(handler);
        }

        @Override
        public void onProcess(File fileReceived, Exception e) {
            if (e == null) {
                Picasso.get().load(fileReceived).into(cmdChoisirImage);

                final Etape etape = ((CreationSequence) getWizardFragment()).getSequence().getEtapes().get(getArguments().getInt("IndexEtape"));

                etape.setImagePath(fileReceived.getName());

                etape.setMD5img(Singleton.getMD5EncryptedString(fileReceived.getAbsolutePath()));
                etape.setVersion(MobileApplicationContext.getInstance().getVersion());

                ImageEditorDialogFragment.Builder.with(getActivity(),fileReceived,new ApplyImage(mHandler)).show();
            } else {
                Toast.makeText(MobileApplicationContext.getInstance(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Non-cancelable recorder; its file path returns as "fichier" under CHOIX_ENREGISTRER_SON.
     */
    void surDemandeEnregistrerSon()
    {
        EnregistrerSon enregistrerSon = new EnregistrerSon();
        enregistrerSon.setCancelable(false);
        enregistrerSon.setTargetFragment(StepperSequenceEtape.this,CHOIX_ENREGISTRER_SON);
        enregistrerSon.show(getFragmentManager(), "RECORD_SOUND");
    }

    /**
     * Gallery limited to ".mp3" files, titled for sound choice; the pick returns as
     * CHOIX_GALLERIE_SON.
     */
    void surRechercheSonParGallerie() {
        Gallerie gallerie = new Gallerie();
        Bundle args = new Bundle();
        args.putString("TITLE", MobileApplicationContext.getInstance().getString(R.string.ChoisirUnSon));
        args.putString("FILE_FILTER", ".mp3;");
        gallerie.setArguments(args);
        gallerie.setTargetFragment(StepperSequenceEtape.this,CHOIX_GALLERIE_SON);
        gallerie.show(getFragmentManager(), "CHOIX_SON_RECHERCHE");
    }

    /**
     * The chosen sound is copied by Singleton.copyMedia, and the step records the copy's name and
     * MD5, not the original file.
     */
    void SurRetourChoixSonGallerie(String url)
    {
        final Etape etape = ((CreationSequence) getWizardFragment()).getSequence().getEtapes().get(getArguments().getInt("IndexEtape"));

        Uri myFile = Uri.fromFile(new File(url));

        File file = new File(Singleton.copyMedia(MobileApplicationContext.getInstance(),myFile));

        etape.setCheminSon(file.getName());

        etape.setMD5son(Singleton.getMD5EncryptedString(file.getAbsolutePath()));
        etape.setVersion(MobileApplicationContext.getInstance().getVersion());

        // Posted so the play and stop buttons are shown by Initialiser on mHandler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Initialiser();
            }
        });
    }

    /**
     * Unlike a gallery pick, the recorded file is used where it is, without copying.
     */
    void TraiterEnregistrementSon(String url)
    {
        final Etape etape = ((CreationSequence) getWizardFragment()).getSequence().getEtapes().get(getArguments().getInt("IndexEtape"));

        // A null path from the recorder leaves the step and the buttons untouched.
        if (url != null) {
            final File f = new File(url);

            etape.setCheminSon(f.getName());
            etape.setMD5son(Singleton.getMD5EncryptedString(f.getAbsolutePath()));

            etape.setVersion(MobileApplicationContext.getInstance().getVersion());

            cmdJouerSon.setVisibility(View.VISIBLE);
            cmdStopperSon.setVisibility(View.VISIBLE);
        }
    }
}
