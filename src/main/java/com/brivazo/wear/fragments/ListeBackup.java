/*
 * Lists the saved backup folders and lets the user create, restore, delete, email or import a
 * backup. onCreateView builds the list from Singleton.ObtenirListBackup and wires the action
 * button to a choice dialog. Tapping a row opens a second dialog whose answer leads to Restaurer,
 * Supprimer or SendEmail. The slow work runs in inner AsyncTask classes that show a wait cursor
 * first, then show a toast and rebuild the list or leave the screen. Restore and import both stop
 * the scheduler and close the parameter database before replacing data, then reload the context
 * and put back the saved admin password.
 */
package com.brivazo.wear.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.adapters.AdaptaterBackupSp;
import com.brivazo.wear.fragments.Dialog.ChoisirBackup;
import com.brivazo.wear.fragments.Dialog.ChoisirSauvegarder;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.utils.DividerItemDecoration;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class ListeBackup extends StdFragment {

    /**
     * Rebuilt on each call to InitialiserListeDeBackup. Its data list of folder names is read by
     * position in Supprimer, Restaurer and the email callback, so a row position is only
     * meaningful against the adapter that was current when the row was tapped.
     */
    AdaptaterBackupSp adaptaterBackupSp;
    private RecyclerView lvBackup = null;
    private Handler mHandler;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.liste_backup, container, false);
       ((MyActivity)getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.sauvegarder) + "/" + MobileApplicationContext.getInstance().getString(R.string.Restaurer));
       mHandler = new Handler();
       ((MyActivity)getActivity()).backButton.setOnClickListener(v -> {
           // The click can arrive after the fragment is detached, so both checks run before
           // getActivity is used. The mode is set to ACCUEIL_MODIF after the back press.
           if(isAdded()) {
               if(getActivity() != null) {
                   // Quitter l'editeur
                   getActivity().onBackPressed();
                   MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
               }
           }

       });
        // RESTAURER is the resting mode of this screen. Cancelled dialogs and a finished save set
        // the mode back to it.
        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.RESTAURER);
        lvBackup = view.findViewById(R.id.lvBackup);
        lvBackup.addItemDecoration(new DividerItemDecoration());

        //Sauvegarder ou restaurer....

        ImageButton cmdQuitter = view.findViewById(R.id.cmdQuitter);
        cmdQuitter.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            ChoisirSauvegarder ecran = new ChoisirSauvegarder();
            // eSauvegarder asks for confirmation and creates a backup. eImport opens the file
            // explorer to pick an archive to restore.
            ecran.setOnDialogResultListener(eChoix -> {
                switch (eChoix) {
                    case eSauvegarder:
                        Sauvegarder();
                        break;
                    case eImport:
                        final FileExplore fileDialog = new FileExplore();
                        Bundle bundle = new Bundle();
                        // The filter is a semicolon-separated list of three extensions. SendEmail
                        // writes its archive with .ptk, so a mailed backup can be picked here.
                        bundle.putString("FILE_FILTER",  ".ptk;" + ".zip;"+ ".txt");
                        fileDialog.setArguments(bundle);
                        fileDialog.setOnDialogResultListener(new FileExplore.ChoisirFichierDialogListener() {
                            @Override
                            public void onFinishEditDialog(FileExplore.eChoix inputText) {
                                switch (inputText) {
                                    // Cancelling the explorer only puts the mode back to
                                    // RESTAURER. Any other non-file result does nothing.
                                    case eAnnuler:
                                        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.RESTAURER);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            @Override
                            public void onFichierChoisi(String sFichierName) {
                                // The chosen path goes to Importer, which unpacks and restores it
                                // on a worker thread.
                                Importer instImport = new Importer(sFichierName);
                                // From Honeycomb on, execute() runs tasks one after another on a
                                // single serial thread. THREAD_POOL_EXECUTOR lets this task run
                                // alongside other AsyncTasks. Older versions already used a pool
                                // with execute().
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    instImport.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    instImport.execute();
                                }

                            }
                        });
                        fileDialog.show(getFragmentManager(), "EXPLORE");
                        break;
                }
            });
            ecran.show(getFragmentManager(),"CHOIX_SVG");
        }));
        //Afficher la listes
        InitialiserListeDeBackup();
        return view;
    }

    private void InitialiserListeDeBackup() {
       // A new adapter is built from the backups currently on disk each time. After a save or
       // delete, the whole list is therefore reread rather than patched row by row.
       adaptaterBackupSp = new AdaptaterBackupSp(R.layout.item_spinner_backup,  Singleton.ObtenirListBackup());
       RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(MobileApplicationContext.getInstance());
       lvBackup.setLayoutManager(mLayoutManager);
       lvBackup.setItemAnimator(new DefaultItemAnimator());
       lvBackup.setAdapter(adaptaterBackupSp);

        // The position is captured here and used later, when the ChoisirBackup dialog answers.
        adaptaterBackupSp.setOnClick(position -> {
            ChoisirBackup ecran = new ChoisirBackup();
            ecran.setOnDialogResultListener(new ChoisirBackup.ChoisirBackupDialogListener() {
                @Override
                public void onFinishEditDialog(ChoisirBackup.eChoix choix) {
                    switch (choix) {
                        case eRestaurer:
                            Restaurer(position);
                            break;
                        case eSupprimer:
                            Supprimer(position);
                            break;
                    }
                }

                @Override
                public void onEnvoieCourriel(String sCourriel) {
                    // The folder name at this row is resolved under the app's external files
                    // directory. Only files directly inside it are collected, because listFiles
                    // does not recurse. Their absolute paths are handed to SendEmail, which zips
                    // them.
                    String repertoire  = adaptaterBackupSp.data.get(position);
                    File dossier = new File(MobileApplicationContext.getInstance().getExternalFilesDir(null).getAbsolutePath()  + "//" + repertoire);
                    List<String> fichiers = new ArrayList<>();
                    for (File file : dossier.listFiles()) {
                        fichiers.add(file.getAbsolutePath());
                    }

                    // SendEmail returns false only if zipping or starting the task throws. A
                    // failed send is reported later by EnvoyerMail.onPostExecute.
                    if(!SendEmail(sCourriel,  MobileApplicationContext.getInstance().getString(R.string.app_name) + " - " + MobileApplicationContext.getInstance().getString(R.string.sauvegarder),  MobileApplicationContext.getInstance().getString(R.string.sauvegarder), fichiers)) {
                        Toast.makeText(MobileApplicationContext.getInstance(),R.string.ErreurGenerale,Toast.LENGTH_SHORT).show();
                    }
                }
            });
            ecran.show(getFragmentManager(),"BACKUP");
        });
    }

    /**
     * The confirmation appears only when at least one profile exists. With none, the call does
     * nothing and shows no message.
     */
    private void Sauvegarder() {
       //Afficher une fenêtre pour voir si on continue
        if(MobileApplicationContext.getInstance().ListeDesProfils.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.warning128);
            builder.setTitle(MobileApplicationContext.getInstance().getString(R.string.titreCreerSauvegarde));
            // setCancelable(false) stops the dialog from being dismissed with back or an outside
            // tap. The user must answer Oui or Non.
            builder.setMessage(MobileApplicationContext.getInstance().getString(R.string.questionSauvegarde)).setCancelable(false).setPositiveButton(MobileApplicationContext.getInstance().getString(R.string.txt_Oui), (dialog, id) -> {
                //Creer la sauvegarde
                Sauvergarder instSauvegarder = new Sauvergarder();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    instSauvegarder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    instSauvegarder.execute();
                }
            }).setNegativeButton(MobileApplicationContext.getInstance().getString(R.string.txt_Non), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Answering Non closes the dialog and puts the mode back to RESTAURER.
                    dialog.cancel();
                    MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.RESTAURER);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    final void Restaurer(int position){
       //Lancer la restauration du repertoire choisi
        if(adaptaterBackupSp.getItemCount() > 0) {
            // The default profile is captured now and handed to the task, which uses it after the
            // restore for the token step.
            Restaurer instRestaurer = new Restaurer(MobileApplicationContext.getInstance().profilParDefault(), position);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                instRestaurer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                instRestaurer.execute();
            }
        } else {
            Toast.makeText(MobileApplicationContext.getInstance(),MobileApplicationContext.getInstance().getString(R.string.AucuneSauvegarde) ,Toast.LENGTH_SHORT).show();
        }
    }

    final void Supprimer(int position){
        // Deletion goes by folder name. On success the list is rebuilt from disk, so the deleted
        // row disappears along with any other change on disk.
        if(Singleton.SupprimerSauvegarde(adaptaterBackupSp.data.get(position))) {
            InitialiserListeDeBackup();
            Toast.makeText(MobileApplicationContext.getInstance(),MobileApplicationContext.getInstance().getString(R.string.suppressionTerminee) ,Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(MobileApplicationContext.getInstance(),MobileApplicationContext.getInstance().getString(R.string.suppressionErreur) ,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onReactivate() {
        // When StdFragment reactivates this screen, it puts back the mode and title.
        // notifyDataSetChanged only redraws the adapter's current data and does not reread the
        // disk.
        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.RESTAURER);
        if(isAdded()) {
            ((MyActivity) getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.sauvegarder) + "/" + MobileApplicationContext.getInstance().getString(R.string.Restaurer));
        }

        adaptaterBackupSp.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // The back and drawer buttons belong to MyActivity, so they are set up again on every
        // resume. This listener repeats the one from onCreateView.
        if(isAdded()){
            ((MyActivity) getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.sauvegarder) + "/" + MobileApplicationContext.getInstance().getString(R.string.Restaurer));
            ((MyActivity) getActivity()).backButton.setVisibility(View.VISIBLE);
            ((MyActivity) getActivity()).toggleDrawerButton.setVisibility(View.GONE);
            ((MyActivity) getActivity()).backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isAdded()) {
                        //et quitter l'editeur
                        ((MyActivity) getActivity()).onBackPressed();
                        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
                    }
                }
            });
        }
        super.onResume();
    }

    /**
     * super is not called and nothing is written to outState, so this fragment saves no instance
     * state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Zips the given files into a cache folder, then starts EnvoyerMail with the archive. Returns
     * true once the task is started, whether or not the mail is later sent.
     */
    public boolean SendEmail(String sCourriel, String sTitre, String sOBjet, List<String> listeFichiers) {
        boolean bRetour = false;
        try {
            //Créer le fichier zip en fonction de la liste des fichiers
            String sRepertoirCache = MobileApplicationContext.getInstance().getExternalFilesDir(null).getAbsolutePath() + "//cache";
            File dossierCache = new File(sRepertoirCache);
            // mkdirs also creates missing parent folders. Its result is not checked, so a failure
            // surfaces in CreerFichierZip.
            if(!dossierCache.exists())
                dossierCache.mkdirs();
            // The archive is named after the default profile. For a profile named Atelier, the
            // path is <external files>//cache/svg-Atelier.ptk. Every send for that profile uses
            // the same path.
            String sFichierSauvegarde = sRepertoirCache + "/" + "svg" + "-" + MobileApplicationContext.getInstance().profilParDefault().getNom() + ".ptk";
            // The list is copied into an array because CreerFichierZip takes a String array.
            String[] fichiers = new String[listeFichiers.size()];
            int idx = 0;
            for (String file: listeFichiers) {
                fichiers[idx] = file;
                idx++;
            }
            Singleton.CreerFichierZip(sFichierSauvegarde,  fichiers);

            // The From address comes from the same SmtpCompte preference, with the same default,
            // that the task uses as its login account.
            EnvoyerMail instAsyncronisation = new  EnvoyerMail(MobileApplicationContext.getInstance().getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("SmtpCompte", "sender@mail.example"), sCourriel, sTitre, sOBjet, sFichierSauvegarde);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                instAsyncronisation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                instAsyncronisation.execute();
            }
            bRetour = true;
        }catch (Throwable t) {
            bRetour = false;
        }
        return bRetour;
    }

    class EnvoyerMail extends AsyncTask {
        final String myAttachedFile;
        final String from;
        final String email;
        final String message;
        final String subject;

        /**
         * Argument order is from, to, subject, body, attachment. SendEmail's third argument
         * becomes the subject and its fourth the body text.
         */
        public EnvoyerMail(String m_from, String m_email, String m_subject, String m_message, String m_myAttachedFile) {
            from = m_from;
            email = m_email;
            subject = m_subject;
            message = m_message;
            myAttachedFile = m_myAttachedFile;

        }


        @Override
        protected Object doInBackground(Object[] objects) {
            // System.getProperties returns the process-wide properties object. The values put here
            // stay set for the rest of the process and are rewritten on each send.
            Properties props = System.getProperties();
            // Serveur et compte SMTP : réglages "MyPref" (SmtpHote, SmtpPort, SmtpCompte, SmtpMotDePasse)
            SharedPreferences reglages = MobileApplicationContext.getInstance().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            final String compte = reglages.getString("SmtpCompte", "sender@mail.example");
            final String motDePasse = reglages.getString("SmtpMotDePasse", "PASSWORD_PLACEHOLDER");
            // STARTTLS is enabled, and the SSL socket factory wraps the connection in SSL from the
            // moment it opens. The port defaults to 465.
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.host", reglages.getString("SmtpHote", "ssl0.ovh.net"));
            props.put("mail.smtp.user", compte);
            props.put("mail.smtp.password", motDePasse);
            props.put("mail.smtp.port", reglages.getString("SmtpPort", "465"));
            props.put("mail.smtp.auth", "true");
            props.put("mail.imap.ssl.enable", "true");
            props.put("mail.smtp.socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory");

            boolean bRetour = true;

            // Setup mail server
            Session session = Session.getInstance(props,
                    new Authenticator() {
                        // The session calls this when the server asks for login. It supplies the
                        // same account and password read from MyPref.
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(compte, motDePasse);
                        }
                    });
            try
            {
                MimeMessage msg = new MimeMessage(session);
                msg.setFrom(new InternetAddress(from));

                // There is a single recipient, taken from the dialog. A malformed address makes
                // InternetAddress throw an AddressException, which is a MessagingException, so the
                // result becomes false.
                InternetAddress[] toAddresses = { new InternetAddress(email) };
                msg.setRecipients(Message.RecipientType.TO, toAddresses);
                msg.setSubject(subject);

                // create the message part
                MimeBodyPart messageBodyPart = new MimeBodyPart();

                //fill message
                messageBodyPart.setText(message);

                // The message has two parts: the body text first, then the zip archive. attachFile
                // throws IOException if the archive cannot be read.
                MimeBodyPart attachPart = new MimeBodyPart();
                attachPart.attachFile(myAttachedFile);
                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(messageBodyPart);
                multipart.addBodyPart(attachPart);
                msg.setContent(multipart);
                msg.setSentDate(new Date());

                // Send message
                Transport.send(msg);
            }
            catch (MessagingException mex)
            {
                mex.printStackTrace();
                Exception ex = null;
                // The chained exception often holds the underlying cause from the transport, so it
                // is logged too.
                if ((ex = mex.getNextException()) != null) {
                    ex.printStackTrace();
                }
                bRetour = false;
            } catch (IOException e) {
                e.printStackTrace();
                bRetour = false;
            }
            // The boolean is boxed to Boolean and cast back in onPostExecute.
            return bRetour;
        }

        @Override
        protected void onPreExecute() {
            // If the fragment has already been detached, no wait cursor is shown.
            if(getActivity() !=null) {
                ((MyActivity) getActivity()).showWaitCursor(MobileApplicationContext.getInstance().getString(R.string.Patientez), MobileApplicationContext.getInstance().getString(R.string.EnvoieMailEnCours));
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object who) {
            // A task that ends after detachment neither hides the cursor nor shows a toast.
            if(getActivity() !=null) {
                ((MyActivity) getActivity()).hideWaitCursor();

                if((Boolean)who ) {
                    Toast.makeText(MobileApplicationContext.getInstance(),R.string.CourielEnvoye ,Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MobileApplicationContext.getInstance(),R.string.ErreurGenerale,Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(who);
        }

    }

    /**
     * Runs Singleton.Sauvegarder off the UI thread. The result is a Boolean, and onPostExecute
     * unboxes it.
     */
    class Sauvergarder extends AsyncTask {

        @Override
        protected void onPreExecute() {
            ((MyActivity)getActivity()).showWaitCursor(MobileApplicationContext.getInstance().getString(R.string.messagePatienterSauvegarde), "");
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean bRetour = false;
            try {
            // Any Exception from the save is logged and reported as failure.
            bRetour = Singleton.Sauvegarder();
            } catch (Exception ex) {
                ex.printStackTrace();
                bRetour = false;
            }
            return bRetour;
        }

        @Override
        protected void onPostExecute(Object who) {
            if((boolean)who) {
                Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.messageSauvegardeEffectuee), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.messageErreurSauvegarde), Toast.LENGTH_SHORT).show();
            }
            // The list is rebuilt whether or not the save succeeded, so it always matches the
            // folders on disk. The mode returns to RESTAURER before the cursor is hidden.
            InitialiserListeDeBackup();
            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.RESTAURER);
            if(getActivity() != null) {
                ((MyActivity)getActivity()).hideWaitCursor();
            }
            super.onPostExecute(who);
        }
    }

    class Restaurer extends AsyncTask {
        Profil profil;
        int position;
        String sRep;

        public Restaurer(Profil m_profil, int m_position) {
            profil = m_profil;
            position = m_position;
            // The folder name is read at construction on the UI thread, so a later list rebuild
            // cannot change which backup is restored.
            sRep = adaptaterBackupSp.data.get(position);
        }

        @Override
        protected void onPreExecute() {
            // RESTAURER_PATIENTER marks the restore as running until onPostExecute sets BACKUP.
            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.RESTAURER_PATIENTER);
            ((MyActivity)getActivity()).showWaitCursor(MobileApplicationContext.getInstance().getString(R.string.Patientez), MobileApplicationContext.getInstance().getString(R.string.RestaurationEnCours));
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            //Conserver le mot de passe administrateur
            char[] motDePasseAdmin = MobileApplicationContext.getInstance().getAppInfo().getMotDePasseAdmin();

            // The scheduler is stopped and the parameter database closed before
            // Singleton.Restaurer replaces the data, so neither is using it during the copy.
            if(MobileApplicationContext.getInstance().getPlanificateur() != null)
                MobileApplicationContext.getInstance().getPlanificateur().Arreter();
            MobileApplicationContext.getInstance().getBddParam().close();
            Singleton.Restaurer(MobileApplicationContext.getInstance(), sRep);

            //Recharger le contexte
            MobileApplicationContext.getInstance().Charger();

            //Remettre le mot de passe administrateur
            MobileApplicationContext.getInstance().getAppInfo().setMotDePasseAdmin(motDePasseAdmin);

            // There is no result. onPostExecute works only from the profile captured in the
            // constructor.
            return null;
        }

        @Override
        protected void onPostExecute(Object who) {

            // This step runs only when the profile captured before the restore has a sync id and
            // an activity is still attached.
            if(profil.getIDProfilSynchro() != null && getActivity() != null){
                ((MyActivity)getActivity()).RendreJetonAdministration(profil, false, true, null);
            }

            if(isAdded() && getActivity() != null) {
                ((MyActivity)getActivity()).hideWaitCursor();
                // The mode is set to BACKUP before the back press leaves this screen.
                MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.BACKUP);
                getActivity().onBackPressed();

            }
            super.onPostExecute(who);
        }


        /**
         * These overrides only delegate to AsyncTask. No progress is published and cancellation
         * gets no handling of its own.
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(Object who) {
            super.onCancelled(who);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    class Importer extends AsyncTask {
        final String path;

        public Importer(String m_path) {
           path  =m_path;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // The temporary folder is named from the current time to the minute, with hyphens
            // instead of colons. Two imports in the same minute use the same folder.
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm") ;
            String tmp = sdf.format(cal.getTime());
            String repertoire = MobileApplicationContext.getInstance().getExternalFilesDir(null).getAbsolutePath() + "/" + tmp;
            // The default profile and admin password are captured before Charger reloads the
            // context from the imported data.
            Profil profil = MobileApplicationContext.getInstance().profilParDefault();
            char[] motDePasseAdmin = MobileApplicationContext.getInstance().getAppInfo().getMotDePasseAdmin();

            if(MobileApplicationContext.getInstance().getPlanificateur() != null)
                MobileApplicationContext.getInstance().getPlanificateur().Arreter();
            MobileApplicationContext.getInstance().getBddParam().close();
            // Singleton.Restaurer and SupprimerSauvegarde take the bare folder name, as the list
            // entries do, while DecompresserZip takes the full path. An archive that does not
            // unpack whole restores nothing. The unpacked folder is removed right after the
            // restore rather than kept as a backup.
            if (Singleton.DecompresserZip(path, repertoire))
                Singleton.Restaurer(MobileApplicationContext.getInstance(), tmp);
            //effacer l'emplacement
            Singleton.SupprimerSauvegarde(tmp);

            //Recharger le contexte
            MobileApplicationContext.getInstance().Charger();

            //Remettre le mot de passe administrateur
            MobileApplicationContext.getInstance().getAppInfo().setMotDePasseAdmin(motDePasseAdmin);

            // The profile captured before the reload goes to onPostExecute, which uses it for the
            // token step.
            return profil;
        }

        @Override
        protected void onPreExecute() {
            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.RESTAURER_PATIENTER);
            ((MyActivity) getActivity()).showWaitCursor(MobileApplicationContext.getInstance().getString(R.string.Patientez), "");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object who) {
            Profil profil = (Profil) who;
            // This runs the same token step as Restaurer, but on the profile returned by
            // doInBackground.
            if(profil.getIDProfilSynchro() != null && getActivity() != null){
                ((MyActivity)getActivity()).RendreJetonAdministration(profil, false, true, null);
            }
            // Only an attached fragment hides the cursor and leaves the screen.
            if(isAdded()) {
                MyActivity act = (MyActivity) getActivity();
                act.hideWaitCursor();
                act.onBackPressed();
            }
            super.onPostExecute(who);
        }

        /**
         * These overrides only delegate. The task publishes no progress and has no cancellation
         * handling.
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(Object who) {
            super.onCancelled(who);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
