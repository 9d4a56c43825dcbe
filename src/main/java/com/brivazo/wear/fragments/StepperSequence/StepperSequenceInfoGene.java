/*
 * Drives the general-information step of the sequence-creation wizard, where the user edits the
 * title, detail text, image and sound of the Sequence held by CreationSequence.getInstance().
 * Buttons open dialog fragments whose target is this fragment, each with its own request code.
 * Their results come back through onActivityResult, which dispatches to handlers that copy,
 * convert or record media and then write the file name, MD5 string and application version onto
 * the shared sequence. onResume calls Initialiser to refill the views from the sequence and to
 * broadcast a "backButton" action on the local channel "com.brivazo.stepper.sequence". The Next
 * button broadcasts "Suivant" on that same channel. mHandler carries the image-processing
 * receivers and the UI updates posted from Picasso callbacks.
 */
package com.brivazo.wear.fragments.StepperSequence;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.fragments.Dialog.ChoisirImage;
import com.brivazo.wear.fragments.Dialog.ChoisirSon;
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

public class StepperSequenceInfoGene extends StdFragment implements Picasso.Listener{
	final String TAG="StepperSequenceInfoGene";
	/**
	 * Bound to the looper of the thread that builds the fragment. It is handed to the SetImage and
	 * ApplyImage receivers and used to post UI work out of the Picasso Target callbacks.
	 */
	Handler mHandler= new Handler();
	private ImageButton cmdModifierImage;
	private ImageButton cmdSupprimerSon;
	private ImageButton cmdRechercherSon;
	private ImageButton cmdJouerSon;
	private ImageButton cmdStopperSon;
	private ImageButton cmdSuivant;
	private EditText txtMessageTypeEvt=null;
	private EditText txtTitreTypeEvt=null;

	/**
	 * Request codes set on dialogs with setTargetFragment, which onActivityResult matches on. The
	 * five values (777, 778, 888, 889, 890) must stay distinct, or one dialog's result would be
	 * routed to another's handler.
	 */
	private static int CHOIX_IMG=777;
	private static int CHOIX_GALLERIE=778;
	private static int CHOIX_SON=888;
	private static int CHOIX_GALLERIE_SON=889;
	private static int CHOIX_ENREGISTRER_SON=890;

	/**
	 * Each call asks CreationSequence.getInstance() again, and callers cast the result to
	 * CreationSequence to reach getSequence(). This is how every edit in this step lands on the
	 * single Sequence that the wizard holds.
	 */
	private Fragment getWizardFragment() {
		Fragment frListeType = null;
		frListeType = CreationSequence.getInstance();
		return frListeType;
	}

	/**
	 * Wait-overlay views looked up in onCreateView; showWaitCursor and hideWaitCursor delegate to
	 * MyActivity instead of using them.
	 */
	private RelativeLayout PleaseWait;
	private TextView txtWaitTitle;
	private TextView txtWaitInfo;
	private ProgressBar waitCursor;

	public StepperSequenceInfoGene() {}


	/**
	 * The path is built from prisePhoto: with prisePhoto = 12 it gives "<external
	 * storage>/brivazo/temp12.jpg".
	 */
	private String fichierImgTmp()
	{
		// on crée un fichier temporaire qui recevra la photo venant de l'appareil photo
		return Environment.getExternalStorageDirectory().getPath() + "/brivazo/temp" + Long.toString(MobileApplicationContext.getInstance().prisePhoto) + ".jpg";
	}

	public void showWaitCursor(String title, String info)
	{
		// getActivity() is null while the fragment is detached, so the cast to MyActivity is only
		// attempted while it is added.
		if (!this.isAdded())
			return;
		
		((MyActivity)getActivity()).showWaitCursor(title, info);
	}

	public void hideWaitCursor()
	{
		// Same attachment guard as showWaitCursor, so late callbacks after the fragment leaves do
		// not reach a null activity.
		if (!this.isAdded())
			return;
		
		((MyActivity)getActivity()).hideWaitCursor();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragment= inflater.inflate(R.layout.stepper_sequence_info_generales, container, false);

		PleaseWait= (RelativeLayout) fragment.findViewById(R.id.PleaseWait);
		txtWaitTitle= (TextView) fragment.findViewById(R.id.txtWaitTitle);
		txtWaitInfo= (TextView) fragment.findViewById(R.id.txtWaitInfo);
		waitCursor= (ProgressBar) fragment.findViewById(R.id.wait);
		
		cmdModifierImage = (ImageButton) fragment.findViewById(R.id.cmdModifierImage);
		cmdSupprimerSon = (ImageButton) fragment.findViewById(R.id.cmdSupprimerSon);
		cmdRechercherSon = (ImageButton) fragment.findViewById(R.id.cmdRechercherSon);
		cmdJouerSon = (ImageButton) fragment.findViewById(R.id.cmdJouerSon);
		cmdStopperSon = (ImageButton) fragment.findViewById(R.id.cmdStopperSon);
		cmdSuivant = (ImageButton) fragment.findViewById(R.id.cmdSuivant);
		txtTitreTypeEvt=(EditText) fragment.findViewById(R.id.txtTitreTypeEvt);
		txtMessageTypeEvt=(EditText) fragment.findViewById(R.id.txtMessageTypeEvt);

		// Any earlier listener is cleared before the filtered listener is installed; each button
		// below follows the same pattern.
		cmdModifierImage.setOnClickListener(null);
		cmdModifierImage.setOnClickListener(com.brivazo.common.utils.OneTimeClickEventFilter.with(v -> {
            ChoisirImage dgFeedBack = new ChoisirImage();
            Bundle arg = new Bundle();
            // The dialog receives the sequence code under "IDSeq", and its choice returns to
            // onActivityResult under CHOIX_IMG.
            arg.putInt("IDSeq", ((CreationSequence) getWizardFragment()).getSequence().get_Code());
            dgFeedBack.setArguments(arg);
            dgFeedBack.setTargetFragment(StepperSequenceInfoGene.this, CHOIX_IMG); // code choix image= 777
            dgFeedBack.show(getFragmentManager(), "CHOIX_IMG");
        }));

        cmdSupprimerSon.setOnClickListener(null);
        // Removing the sound sets the path to an empty string and the MD5 to null, stamps the
        // version, and hides play and stop. Initialiser applies the same non-empty-path test when
        // it shows those buttons again.
        cmdSupprimerSon.setOnClickListener(com.brivazo.common.utils.OneTimeClickEventFilter.with(v -> {
            ((CreationSequence) getWizardFragment()).getSequence().setCheminSon("");
            ((CreationSequence) getWizardFragment()).getSequence().setMD5son(null);
            ((CreationSequence) getWizardFragment()).getSequence().setVersion(MobileApplicationContext.getInstance().getVersion());
            cmdJouerSon.setVisibility(View.INVISIBLE);
            cmdStopperSon.setVisibility(View.INVISIBLE);
        }));

        cmdRechercherSon.setOnClickListener(null);
        cmdRechercherSon.setOnClickListener(com.brivazo.common.utils.OneTimeClickEventFilter.with(v -> {
            ChoisirSon choisirSon = new ChoisirSon();
            Bundle arg = new Bundle();
            arg.putInt("IDSeq", ((CreationSequence) getWizardFragment()).getSequence().get_Code());
            // Made non-cancelable, so the dialog can only be left through its own choices.
            choisirSon.setCancelable(false);
            choisirSon.setArguments(arg);
            choisirSon.setTargetFragment(StepperSequenceInfoGene.this, CHOIX_SON);
            choisirSon.show(getFragmentManager(), "CHOIX_SON");
        }));

        cmdJouerSon.setOnClickListener(null);
        cmdJouerSon.setOnClickListener(com.brivazo.common.utils.OneTimeClickEventFilter.with(v -> {
            Sequence sequence = ((CreationSequence) getWizardFragment()).getSequence();
            // Playback starts only when the full sound path is non-empty. Any exception from
            // JouerSon is printed and swallowed, so a bad file does not end the click handler
            // abruptly.
            if (sequence.getFullCheminSon().length() > 0){
                try {
                    ((CreationSequence) getWizardFragment()).JouerSon(sequence.getFullCheminSon());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }));

        cmdStopperSon.setOnClickListener(null);
        cmdStopperSon.setOnClickListener(com.brivazo.common.utils.OneTimeClickEventFilter.with(v -> {
            if (((CreationSequence) getWizardFragment()).getSequence().getFullCheminSon().length() > 0)
                ((CreationSequence) getWizardFragment()).ArreterSon();
        }));

        cmdSuivant.setOnClickListener(null);
        cmdSuivant.setOnClickListener(com.brivazo.common.utils.OneTimeClickEventFilter.with(v -> {
            Log.e(TAG, "Suivant Click");
            // The attachment check comes before anything touches the wizard. The sound is stopped
            // before the broadcast so playback does not carry over into the next step.
            if (!this.isAdded())
                return;
            ((CreationSequence) getWizardFragment()).ArreterSon();
            // The "Fragment" and "Action" extras identify the sender and the requested move on the
            // shared wizard channel.
            Intent msg = new Intent("com.brivazo.stepper.sequence");
            msg.putExtra("Fragment", "StepperSequenceInfoGene");
            msg.putExtra("Action", "Suivant");
            LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance())
                    .sendBroadcast(msg);
        }));

        // After every change the watcher copies the whole field into the sequence title and stamps
        // the version, so the sequence mirrors the field. setText in Initialiser also fires this
        // watcher and stamps the version again.
        txtTitreTypeEvt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				((CreationSequence) getWizardFragment()).getSequence().set_Titre(txtTitreTypeEvt.getText().toString());
				((CreationSequence) getWizardFragment()).getSequence().setVersion(MobileApplicationContext.getInstance().getVersion());
			}
		});

        // Mirrors the title watcher for the detail text: each edit rewrites set_Detail and stamps
        // the version.
        txtMessageTypeEvt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				((CreationSequence) getWizardFragment()).getSequence().set_Detail(txtMessageTypeEvt.getText().toString());
				((CreationSequence) getWizardFragment()).getSequence().setVersion(MobileApplicationContext.getInstance().getVersion());
			}
		});

		return fragment;
	}

	@Override
	public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
		e.printStackTrace();
	}

	/**
	 * Refreshes every view from the shared sequence, sets the activity title and toolbar buttons,
	 * broadcasts "backButton" and switches the application mode to WIZARD_SEQ_001. It runs on
	 * resume and again after a colour, gallery-image or gallery-sound choice. Each view is
	 * null-checked, so views that were never bound are skipped.
	 */
	private void Initialiser()
	{
		Sequence sequence = ((CreationSequence) getWizardFragment()).getSequence();

			((MyActivity)getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.CreerSequence));

			if (cmdModifierImage != null)
			{
				if (sequence.getFullCheminImage() != null && sequence.getFullCheminImage().trim().length() > 0)
				{
					// The old bitmap is cleared first so the previous picture does not stay
					// visible while Picasso loads the file. An empty or blank path leaves the
					// button with no image.
					cmdModifierImage.setImageBitmap(null);
					Picasso.get().load(new File(sequence.getFullCheminImage())).into(cmdModifierImage);
					cmdModifierImage.invalidate();
				}
				else
					cmdModifierImage.setImageBitmap(null);
			}

			if (txtTitreTypeEvt != null)
			{
				txtTitreTypeEvt.setText(sequence.get_Titre());
				txtTitreTypeEvt.invalidate();
			}

			if (txtMessageTypeEvt != null)
			{
				txtMessageTypeEvt.setText(sequence.get_Detail());
				txtMessageTypeEvt.invalidate();
			}

			if (cmdJouerSon != null)
			{
				// Play and stop share one visibility rule: both are visible when the full sound
				// path is non-null and non-empty, and both are invisible otherwise.
				if (sequence.getFullCheminSon() != null && sequence.getFullCheminSon().length() > 0){
					cmdJouerSon.setVisibility(View.VISIBLE);
					cmdStopperSon.setVisibility(View.VISIBLE);
				}
				else{
					cmdJouerSon.setVisibility(View.INVISIBLE);
					cmdStopperSon.setVisibility(View.INVISIBLE);
				}
			}

			((MyActivity)getActivity()).toggleDrawerButton.setVisibility(View.GONE);
			((MyActivity)getActivity()).cmdAnnuler.setVisibility(View.VISIBLE);
			((MyActivity)getActivity()).cmdSupprimer.setVisibility(View.GONE);

		// Sent each time the step is shown, so the wizard hears a "backButton" action from this
		// fragment on every resume.
		Intent msg = new Intent("com.brivazo.stepper.sequence");
		msg.putExtra("Fragment", "StepperSequenceInfoGene");
		msg.putExtra("Action", "backButton");
		LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance())
				.sendBroadcast(msg);
		MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.WIZARD_SEQ_001);
	}

	@Override
	public void onResume() {
		// Initialiser casts getActivity() to MyActivity, so it only runs while the fragment is
		// attached.
		if (this.isAdded())
			Initialiser();

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All handlers run inside one try block. Any exception they throw, including one from a
		// missing data Intent, shows the generic error toast instead of propagating.
		try
		{

			if (requestCode == CHOIX_IMG)
			{
				if (resultCode == Activity.RESULT_OK && data != null)
				{
					// The "choix" extra is compared with enum ordinals, and a missing extra yields
					// -1, which matches none of them. For example, the ordinal of eChoixGallerie
					// leads to surDemandeGallerie. The colour test is a separate if, but because
					// ordinals are distinct, at most one action fires.
					if (data.getIntExtra("choix",-1) == ChoisirImage.eChoix.eChoixGallerie.ordinal())
						surDemandeGallerie();
					else
					if (data.getIntExtra("choix",-1) == ChoisirImage.eChoix.eChoixPhoto.ordinal())
						surDemandeAppareilPhoto();

					if (data.getIntExtra("choix",-1) == ChoisirImage.eChoix.eCouleur.ordinal())
						surDemandeCouleurUnie();
				}
			}
			else
				if (requestCode == CHOIX_GALLERIE)
				{
					// On RESULT_OK the "fichier" extra holds the picked path; a cancel shows a
					// toast, and any other result code is ignored.
					if (resultCode == Activity.RESULT_OK)
					{
						TraiterImageGallerie(data.getStringExtra("fichier"));
					}
					else if (resultCode == Activity.RESULT_CANCELED)
						Toast.makeText(getActivity(), MobileApplicationContext.getInstance().getString(R.string.txtAucuneImageChoisie), Toast.LENGTH_SHORT).show();
				}
				else if (requestCode == CHOIX_SON) {
					if (resultCode == Activity.RESULT_OK) {
						// The sound dialog offers two routes: recording through the microphone, or
						// picking an existing file through the gallery.
						if (data.getIntExtra("choix",-1) == ChoisirSon.eChoix.eChoixMicro.ordinal())
							surDemandeEnregistrerSon();
						else if (data.getIntExtra("choix",-1) == ChoisirSon.eChoix.eChoixRechercher.ordinal())
							surRechercheSonParGallerie();
					}
				}
				else if (requestCode == CHOIX_GALLERIE_SON){
					if (resultCode == Activity.RESULT_OK)
						SurRetourChoixSonGallerie(data.getStringExtra("fichier"));
				}
				else if (requestCode == CHOIX_ENREGISTRER_SON){
					if (resultCode == Activity.RESULT_OK)
						TraiterEnregistrementSon(data.getStringExtra("fichier"));
				}
		}
        catch (Exception e)
        {
               Toast.makeText(getActivity(), MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
        }
	}

	void surDemandeGallerie(){
        Gallerie dgPhotos = new Gallerie();
        Bundle arg = new Bundle();
        // Extensions are passed as one semicolon-separated string; the pick returns under
        // CHOIX_GALLERIE.
        arg.putString("FILE_FILTER", ".jpg;.png;.gif;.jpeg");
        arg.putBoolean("USE_GALERIE",true);
        dgPhotos.setArguments(arg);
        dgPhotos.setTargetFragment(StepperSequenceInfoGene.this, CHOIX_GALLERIE);
        dgPhotos.show(getFragmentManager(), "CHOIX_PIC");
    }

	void surDemandeAppareilPhoto()
	{
		// The camera output goes to the application's Singleton.GetApplicationPathSvg() folder and
		// is resized to 400 by 400. The processed file is delivered to SetImage through mHandler.
		File cibleFichier = new File(Singleton.GetApplicationPathSvg());
		BitmapProcessingOptions bo = new BitmapProcessingOptions(cibleFichier);
		bo.setResizeHeight(400);
		bo.setResizeWidth(400);
		CameraDialogFragment.CameraDialogBuilder.with(getActivity(), bo, new SetImage(mHandler)).back().show();
	}

	/**
	 * Handles the camera result. It shows the photo, records its name, MD5 and version on the
	 * sequence, then opens the image editor, whose result goes to ApplyImage. If the user edits,
	 * ApplyImage overwrites the values written here. On failure the exception message is shown as
	 * a long toast.
	 */
	public class SetImage extends BitmapProcessingResultReceiver
	{
		public SetImage(Handler handler) {
			super(handler);
		}

		@Override
		public void onProcess(File file, Exception exception) {
			if (exception == null) {
				Picasso.get().load(file).into(cmdModifierImage);
				((CreationSequence)getWizardFragment()).getSequence().setCheminImage(file.getName());
				((CreationSequence)getWizardFragment()).getSequence().setMD5img(Singleton.getMD5EncryptedString(file.getAbsolutePath()));
				((CreationSequence)getWizardFragment()).getSequence().setVersion(MobileApplicationContext.getInstance().getVersion());
				ImageEditorDialogFragment.Builder
						.with(getActivity(), file, new ApplyImage(mHandler))
						.show();
			}
			else
				Toast.makeText(MobileApplicationContext.getInstance(),exception.getMessage(),Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Receives the edited image and repeats SetImage's update with the edited file. On an
	 * exception it does nothing, so the values written by SetImage remain.
	 */
	public class ApplyImage extends BitmapProcessingResultReceiver {

		public ApplyImage(Handler handler) {
			super(handler);
		}

		@Override
		public void onProcess(File destinationFile, Exception exception) {
			if (exception == null) {
				Picasso.get().load(destinationFile).into(cmdModifierImage);
				((CreationSequence)getWizardFragment()).getSequence().setCheminImage(destinationFile.getName());
				((CreationSequence)getWizardFragment()).getSequence().setMD5img(Singleton.getMD5EncryptedString(destinationFile.getAbsolutePath()));
				((CreationSequence)getWizardFragment()).getSequence().setVersion(MobileApplicationContext.getInstance().getVersion());
			}
		}
	}

	/**
	 * Opens a flower-wheel colour picker with density 12. The selection listener is empty, so only
	 * the positive button has an effect.
	 */
	void surDemandeCouleurUnie()
	{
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
										// Builds a 400 by 400 bitmap of the chosen colour and
										// saves it as JPEG, passing the current image path and the
										// sequence code as a string. A null result means the save
										// failed: a toast is shown and the sequence is left
										// untouched. On success the sequence is updated and
										// Initialiser reloads the button image.
										File f = Singleton.convertirEtEnregistrerImage("image/jpeg",
										Singleton.createImage(400, 400, selectedColor),
											((CreationSequence)getWizardFragment()).getSequence().getFullCheminImage(),
												Integer.toString(((CreationSequence)getWizardFragment()).getSequence().get_Code()));
										if (f == null) {
											Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurEnregistrement), Toast.LENGTH_LONG).show();
											return;
										}
										((CreationSequence)getWizardFragment()).getSequence().setCheminImage(f.getName());
										((CreationSequence)getWizardFragment()).getSequence().setMD5img(Singleton.getMD5EncryptedString(f.getAbsolutePath()));
										((CreationSequence)getWizardFragment()).getSequence().setVersion(MobileApplicationContext.getInstance().getVersion());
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

	void TraiterImageGallerie(String dataFichier)
	{
		final Sequence maSequence = ((CreationSequence)getWizardFragment()).getSequence();
		File imageFile = new File(dataFichier);
		Uri dataUri=Uri.fromFile(imageFile);
		// The extension is the text after the last dot, trimmed and lower-cased; for example
		// "/pics/Cat.PNG" gives "png". A path with no dot makes lastIndexOf return -1, so
		// substring(0) keeps the whole path, which matches no branch and ends in the
		// format-not-recognised toast.
		final String type = dataFichier.substring(dataFichier.lastIndexOf(".") + 1).trim().toLowerCase();
		// GIF files are copied byte for byte rather than decoded to a bitmap, so the file is kept
		// exactly as picked.
		if (type.equals("gif"))
		{
			try
			{
				showWaitCursor(getString(R.string.Patientez), getString(R.string.EnregistrementEnCours));
				String g= UUID.randomUUID().toString();
				// The previous image file is deleted unless its path contains "default.jpg". The
				// media manager is then asked to remove the images stored for this sequence code.
				if (maSequence.getFullCheminImage()!=null && maSequence.getFullCheminImage().length()>0)
				{
					if (!maSequence.getFullCheminImage().contains("default.jpg"))
					{
						File fz = new File(maSequence.getFullCheminImage());
						if (fz.exists())
							fz.delete();
					}
				}
				MobileApplicationContext.getInstance().getMediaManager().SupprimerImagesPourUneSequence(Integer.toString(maSequence.get_Code()));
				// The copy is named with a random UUID plus the extension, for example
				// "<uuid>.gif" in the application folder, so it never reuses an older file name.
				File d= new File(Singleton.GetApplicationPathSvg() + "/" + g +"." + type);
				InputStream in=getActivity().getContentResolver().openInputStream(dataUri);
				OutputStream out = new FileOutputStream(d);
				byte[] buf = new byte[1024];
				int len;
				// Copies in 1024-byte chunks. read returns -1 at end of stream, and the loop also
				// stops on a zero-length read.
				while((len=in.read(buf))>0){
					out.write(buf,0,len);
				}
				in.close();
				out.close();
				maSequence.setCheminImage(d.getName());
				maSequence.setMD5img(Singleton.getMD5EncryptedString(d.getAbsolutePath()));
				maSequence.setVersion(MobileApplicationContext.getInstance().getVersion());
				// The button shows the bitmap read back from the new full image path, after the
				// name, MD5 and version are recorded.
				cmdModifierImage.setImageBitmap(Singleton.loadFromFile(maSequence.getFullCheminImage()));
				hideWaitCursor();
			}
			catch (Exception e)
			{
				Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
				hideWaitCursor();
				Log.d("DétailInfoGéné", e.toString());
				e.printStackTrace();
			}
		}
		else if (type.equals("png") || type.equals("jpeg") || type.equals("jpg"))
		{
			showWaitCursor(getString(R.string.Patientez), getString(R.string.EnregistrementEnCours));

			Log.d("StepperInfoseq","nouvelle image "+dataUri.getPath());

			try {

				Target tt = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						File fichierImage;
						// Re-encodes the bitmap in the original type against the current image
						// path, with null in place of a sequence code. A null file means the save
						// failed, and only a toast is posted in that case.
						fichierImage = Singleton.convertirEtEnregistrerImage(type,bitmap,maSequence.getFullCheminImage(),null);
						if (fichierImage != null) {
							Log.d("StepperInfoseq", "image >>> "+ fichierImage.getAbsolutePath());

							maSequence.setCheminImage(fichierImage.getName());
							maSequence.setMD5img(Singleton.getMD5EncryptedString(fichierImage.getAbsolutePath()));
							maSequence.setVersion(MobileApplicationContext.getInstance().getVersion());

							// UI work from the callback is posted through mHandler; Initialiser
							// then reloads the saved image from the sequence.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									hideWaitCursor();
									Initialiser();
								}
							});
						} else {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurEnregistrement), Toast.LENGTH_LONG).show();
								}
							});
						}
					}

					@Override
					public void onBitmapFailed(Exception e, Drawable errorDrawable) {
						// A failed decode leaves the sequence untouched and only reports the
						// generic error.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
								hideWaitCursor();
							}
						});
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {

					}
				};

				// keeps a strong reference so the target is not garbage collected during the load
				cmdModifierImage.setTag(tt);

				Picasso.get().load(dataUri).transform(new ResizeTransformation(400,400)).into(tt);
			}
			catch (Exception e)
			{
				// Errors raised while building or starting the load are reported through mHandler,
				// in the same way as the Target's failure path.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
						hideWaitCursor();
					}
				});
				Log.d("DétailInfoGéné", e.toString());
				e.printStackTrace();
			}
			hideWaitCursor();
		}
		else
		{
			// Extensions other than gif, png, jpeg and jpg are rejected with a toast, and nothing
			// on the sequence changes.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.FormatNonReconnu), Toast.LENGTH_SHORT).show();
					hideWaitCursor();
				}
			});
		}
	}


    void surDemandeEnregistrerSon(){
        // Non-cancelable recording dialog; the recorded file path returns under
        // CHOIX_ENREGISTRER_SON.
        EnregistrerSon on = new EnregistrerSon();
        on.setCancelable(false);
		on.setTargetFragment(StepperSequenceInfoGene.this, CHOIX_ENREGISTRER_SON);
        on.show(getFragmentManager(), "RECORD_SOUND");
    }

    void surRechercheSonParGallerie(){
        Gallerie dgSons = new Gallerie();
        Bundle arg = new Bundle();
        // The gallery is titled for sound choice and filtered to ".mp3;". Unlike the image pick,
        // it sets no USE_GALERIE flag.
        arg.putString("TITLE",MobileApplicationContext.getInstance().getString(R.string.ChoisirUnSon));
        arg.putString("FILE_FILTER", ".mp3;");
        dgSons.setArguments(arg);
		dgSons.setTargetFragment(StepperSequenceInfoGene.this, CHOIX_GALLERIE_SON);
        dgSons.show(getFragmentManager(), "CHOIX_SON");
    }

    void SurRetourChoixSonGallerie(String data){
        Sequence sequence = ((CreationSequence)getWizardFragment()).getSequence();
        // The chosen file is copied by Singleton.copyMedia, and the sequence stores the copy's
        // name and MD5, not the original's. Initialiser is posted to refresh the play and stop
        // buttons.
        File fichierSon = new File(Singleton.copyMedia(MobileApplicationContext.getInstance(), Uri.fromFile(new File(data))));
        sequence.setCheminSon(fichierSon.getName());
        sequence.setMD5son(Singleton.getMD5EncryptedString(fichierSon.getAbsolutePath()));
        sequence.setVersion(MobileApplicationContext.getInstance().getVersion());
        mHandler.post(new Runnable() {
			@Override
			public void run() {
				Initialiser();
			}
		});
    }

    void TraiterEnregistrementSon(String data){
		// A recorded file is used where it lies, with no copy, and a null path is ignored. Play
		// and stop are shown directly rather than through Initialiser.
		if (data != null) {
			File fSon = new File(data);
			Sequence sequence = ((CreationSequence)getWizardFragment()).getSequence();
			sequence.setCheminSon(fSon.getName());
			sequence.setMD5son(Singleton.getMD5EncryptedString(fSon.getAbsolutePath()));
			sequence.setVersion(MobileApplicationContext.getInstance().getVersion());
			cmdJouerSon.setVisibility(View.VISIBLE);
			cmdStopperSon.setVisibility(View.VISIBLE);
		}
    }
}
