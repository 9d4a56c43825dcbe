/*
 * Builds one of several settings menus for a RecyclerView and sends row events back to a listener.
 * The constructor takes a menu code (MENU_DEFAUT, MENU_ADM, MENU_SYSTEME or MENU_SETTING_BRIVAZO)
 * and fills data with ParamDetail rows whose ID is one of the item constants. Icons and labels
 * come from application state, Settings.Global values and the home-app check. onBindViewHolder
 * copies one row into a ViewHolder and wires listeners that return that row; the row-body click
 * also passes the adapter itself. The Bluetooth row of the system menu is also kept in a field so
 * getMenuBluetooth can return it after construction.
 */
package com.application.taf.wear;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.common.utils.OneTimeClickEventFilter;

import java.util.ArrayList;

public class AdapterParam extends RecyclerView.Adapter<AdapterParam.ViewHolder> {

    final String TAG = "AdapterParam";
    /**
     * Item action ids, stored in ParamDetail.ID so listeners can tell rows apart. They share
     * numbers with the MENU_ codes below (for example, ETAT_ALERTES and MENU_DEFAUT are both 0),
     * so an item id must never be passed as a menu code or the reverse.
     */
    public static final int ETAT_ALERTES = 0;
    public static final int ETAT_SON = 1;
    public static final int APPLICATIONS = 2;
    public static final int ASSOCIATION_BLUETOOTH = 3;
    public static final int ETAT_SCREEN = 4;
    public static final int SYSTEME = 5;
    public static final int LAUNCHER = 6;
    public static final int QUITTER = 7;
    public static final int DATA_CONNEXION = 8;
    public static final int PLANE_MODE = 9;
    public static final int LANGAGE = 11;
    public static final int COMPTE_SYNCHRO = 14;
    public static final int MODIFIER_MOTIF = 15;
    public static final int REINITIALISER = 16;
    public static final int KEYBOARD = 17;
    public static final int MAJ_PLANNING = 18;

    public static final int WPS = 19;
    public static final int SETTING_NOTIF_SOUND = 20;
    public static final int PERMISSIONS = 21;
    public static final int SUPER_SU = 22;
    public static final int COPY_CONF = 24;
    public static final int BLUETOOTH = 25;
    public static final int MENU_ADMINISTRATEUR = 26;
    public static final int MENU_RETOUR = 27;
    public static final int MENU_SYSTEME_USER = 28;
    public static final int MENU_SETTING_SOUND_USER = 29;
    public static final int COMPTE_BLUETOOTH = 35;
    public static final int GMT = 36;
    public static final int NOTIF_RESEAU = 37;
    public static final int FORMAT_MONTRE = 42;

    public static final int MENU_SETTING_BRIVAZO_USER = 32;
    public static final int MENU_SETTING_VISUEL_USER = 31;


    /**
     * Menu codes for the constructor; they choose which rows are built and are not row ids. A code
     * with no branch in the constructor, such as MENU_SETTING_SOUND, MENU_SETTING_CULTURE or
     * MENU_SETTING_VISUEL, leaves data empty.
     */
    public static final int MENU_DEFAUT = 0;
    public static final int MENU_ADM = 1;
    public static final int MENU_SYSTEME = 2;
    public static final int MENU_SETTING_SOUND = 3;
    public static final int MENU_SETTING_CULTURE = 4;
    public static final int MENU_SETTING_VISUEL = 5;
    public static final int MENU_SETTING_BRIVAZO = 6;

    private int inflate;
    public ArrayList<ParamDetail> data;
    private surRetourListener surRetourListener;

    /**
     * These point to the same objects as the matching entries in data, so a change made through a
     * getter shows on the next bind of that row. itemBluetooth is assigned only in the
     * MENU_SYSTEME branch; for other menus it is null.
     */
    private ParamDetail itemPlane;
    private ParamDetail itemWifi;
    private ParamDetail itemDataMobile;
    private ParamDetail itemBluetooth;


    public AdapterParam( int layout , int menu)
    {
        inflate = layout;
        data = new ArrayList<ParamDetail>();
        // Default menu: the admin row comes first only when getSystemeMenu() is true. With a
        // default profile, the app, connectivity, watch-format and return-to-user rows follow;
        // without one, only connectivity and watch format. For example, admin enabled and no
        // profile gives three rows.
        if ( menu == MENU_DEFAUT)
        {
            if (ContextApplicationWear.getInstance().getSystemeMenu()) {
                data.add(new ParamDetail(MENU_ADMINISTRATEUR, R.drawable.admin, ContextApplicationWear.getInstance().getString(R.string.adminSys),null));
            }
            if (ContextApplicationWear.getInstance().profilParDefault()!= null)
            {
                data.add(new ParamDetail(MENU_SETTING_BRIVAZO_USER, R.drawable.logopictotask, ContextApplicationWear.getInstance().getString(R.string.app_name),null));
                data.add(new ParamDetail(MENU_SYSTEME_USER, R.drawable.settingconnectivity, ContextApplicationWear.getInstance().getString(R.string.Connexion),null));
                // The watch-format row's label follows the current screen shape: R.string.Rond
                // when isRound() is true, else R.string.Carre. Both share the watch2 icon and the
                // FORMAT_MONTRE id.
                if ( ContextApplicationWear.getInstance().isRound())
                    data.add(new ParamDetail(FORMAT_MONTRE, R.drawable.watch2, ContextApplicationWear.getInstance().getText(R.string.Rond).toString(),null));
                else
                    data.add(new ParamDetail(FORMAT_MONTRE, R.drawable.watch2, ContextApplicationWear.getInstance().getText(R.string.Carre).toString(),null));

                data.add(new ParamDetail(QUITTER, R.drawable.logout, ContextApplicationWear.getInstance().getText(R.string.RetourUtilisateur).toString(),null));
            }
            else
            {
                data.add(new ParamDetail(MENU_SYSTEME_USER, R.drawable.settingconnectivity, ContextApplicationWear.getInstance().getString(R.string.Connexion),null));
                if ( ContextApplicationWear.getInstance().isRound())
                    data.add(new ParamDetail(FORMAT_MONTRE, R.drawable.watch2, ContextApplicationWear.getInstance().getText(R.string.Rond).toString(),null));
                else
                    data.add(new ParamDetail(FORMAT_MONTRE, R.drawable.watch2, ContextApplicationWear.getInstance().getText(R.string.Carre).toString(),null));
            }

        }
        // Admin menu: back, settings, permissions, launcher and applications, five rows in that
        // order. The launcher icon is home2 when this app is the default home app and home3
        // otherwise.
        if ( menu == MENU_ADM)
        {
            data.add(new ParamDetail(MENU_RETOUR, R.drawable.left, ContextApplicationWear.getInstance().getString(R.string.MenuPrecedent),null));
            data.add(new ParamDetail(SYSTEME, R.drawable.engranajes, ContextApplicationWear.getInstance().getText(R.string.Settings).toString(),null));

            data.add(new ParamDetail(PERMISSIONS, R.drawable.shield, ContextApplicationWear.getInstance().getText(R.string.Permissions).toString(),null));
            if ( this.isMyLauncherDefault()) data.add(new ParamDetail(LAUNCHER, R.drawable.home2, ContextApplicationWear.getInstance().getText(R.string.Launcher).toString(),null));
            else data.add(new ParamDetail(LAUNCHER, R.drawable.home3, ContextApplicationWear.getInstance().getText(R.string.Launcher).toString(),null));

            data.add(new ParamDetail(APPLICATIONS, R.drawable.box, ContextApplicationWear.getInstance().getText(R.string.Applications).toString(),null));


        }

        if ( menu == MENU_SYSTEME)
        {

            data.add(new ParamDetail(MENU_RETOUR, R.drawable.left, ContextApplicationWear.getInstance().getString(R.string.MenuPrecedent),null));

            // Bluetooth state is read from Settings.Global.BLUETOOTH_ON with 0 as the default, so
            // only the value 1 builds the active row. Any other or missing value builds the
            // inactive row, with the same BLUETOOTH id either way.
            if (Settings.Global.getInt(ContextApplicationWear.getInstance().getContentResolver(),
                    Settings.Global.BLUETOOTH_ON,0 ) == 1) {
                itemBluetooth = new ParamDetail(BLUETOOTH,R.drawable.bluetooth2, ContextApplicationWear.getInstance().getText(R.string.Actif).toString(),null);
                data.add(itemBluetooth);
            } else {
                itemBluetooth = new ParamDetail(BLUETOOTH,R.drawable.nobluetooth, ContextApplicationWear.getInstance().getText(R.string.Desactive).toString(),null);
                data.add(itemBluetooth);
            }

            // This label is a literal, not a string resource, so it is not localised.
            data.add(new ParamDetail(WPS,R.drawable.wps,  "WPS",null));
        }
        // App settings menu. It calls methods on profilParDefault() without a null check, so
        // building this menu requires a default profile to exist.
        if ( menu == MENU_SETTING_BRIVAZO)
        {
            data.add(new ParamDetail(MENU_RETOUR, R.drawable.left, ContextApplicationWear.getInstance().getString(R.string.MenuPrecedent),null));
            // The planning-update row is added only when the system returns a WifiManager; this
            // lookup goes through Singleton.context rather than ContextApplicationWear.
            if (((WifiManager) Singleton.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)) != null ) {
                data.add(new ParamDetail(MAJ_PLANNING, R.drawable.undo, ContextApplicationWear.getInstance().getText(R.string.MettreAJourPlanning).toString(), null));
            }
            // The alert and sound rows each pick an on or off icon and label from the default
            // profile's flags, read once here. The rows do not follow later changes to those flags
            // unless a caller edits them.
            if   ( ContextApplicationWear.getInstance().profilParDefault().isPlanningActif() ) {
                data.add(new ParamDetail(ETAT_ALERTES, R.drawable.bell128ok, ContextApplicationWear.getInstance().getText(R.string.AlertesActives).toString(), null));
            }
            else
                data.add(new ParamDetail(ETAT_ALERTES, R.drawable.bell128off, ContextApplicationWear.getInstance().getText(R.string.AlertesDesactives).toString(), null));

            if ( ContextApplicationWear.getInstance().profilParDefault().isSonActive()) data.add(new ParamDetail(ETAT_SON, R.drawable.volon, ContextApplicationWear.getInstance().getText(R.string.Actif).toString(),null));
            else data.add(new ParamDetail(ETAT_SON, R.drawable.voloff, ContextApplicationWear.getInstance().getText(R.string.Desactive).toString(),null));

            data.add(new ParamDetail(MODIFIER_MOTIF, R.drawable.patternkey, ContextApplicationWear.getInstance().getText(R.string.ModifierMotif).toString(),null));



            data.add(new ParamDetail(REINITIALISER, R.drawable.skull, ContextApplicationWear.getInstance().getText(R.string.Reset).toString(),null));
        }

    }

    public ParamDetail getMenuAvion() { return itemPlane;  }
    public ParamDetail getMenuDataMobile() { return itemDataMobile; }
    /**
     * Returns the Bluetooth row of a MENU_SYSTEME adapter, or null for any other menu.
     */
    public ParamDetail getMenuBluetooth() { return itemBluetooth; }
    public ParamDetail getMenuWifi() { return itemWifi; }

    public  void setOnClick(surRetourListener clic)
    { this.surRetourListener=clic; }

    /**
     * When the collector finalizes the adapter, this drops the listener and empties data, then
     * sets data to null, after which getItemCount would fail.
     */
    @Override protected void finalize() throws Throwable {
        Log.d(TAG, "finalize: ");
        this.surRetourListener= null ;
        data.clear();
        data = null;
        super.finalize();
    }

    @Override
    public ViewHolder onCreateViewHolder( ViewGroup  viewGroup, int i) {
        Log.d(TAG, "onCreateViewHolder: ");
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(inflate, viewGroup, false);
        return new ViewHolder(view);
    }

    // Associer les informations a chaque item de la liste
    @Override
    public void onBindViewHolder( AdapterParam.ViewHolder viewHolder, int i) {
        // Each view is either set or cleared for every row, because ViewHolders are reused and
        // would otherwise show an earlier row's image or text.
        final ParamDetail paramDetail = data.get(i);
        if ( paramDetail.ImageGauche!=null ) viewHolder.ImageGauche.setImageResource(paramDetail.ImageGauche);
        else viewHolder.ImageGauche.setImageResource(0);


        if ( paramDetail.ImageDroit!=null ) {
            viewHolder.ImageDroit.setImageResource(paramDetail.ImageDroit);
            viewHolder.ImageDroit.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.ImageDroit.setImageResource(0);
            viewHolder.ImageDroit.setVisibility(View.GONE);
        }

        // A non-null iSeek shows the seek bar instead of the text, and max must then be non-null,
        // since setMax unboxes it. Rows built by this constructor all use the text form.
        if ( paramDetail.iSeek  !=null )
        {
            viewHolder.seekBar.setProgress(paramDetail.iSeek);
            viewHolder.seekBar.setMax(paramDetail.max);
            viewHolder.seekBar.setVisibility(View.VISIBLE);
            viewHolder.text.setVisibility(View.GONE);
        }
        else {
            viewHolder.text.setText(paramDetail.text);
            viewHolder.seekBar.setVisibility(View.GONE);
            viewHolder.text.setVisibility(View.VISIBLE);
        }


        // New listeners are created on each bind, capturing this row. The row-body click passes
        // AdapterParam.this, so the listener gets the adapter that built the row, not just the
        // item.
        View.OnClickListener oclc= new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (surRetourListener != null)
                    surRetourListener.onClick(AdapterParam.this, paramDetail);
            }
        };

        View.OnClickListener oclcR= new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (surRetourListener != null)
                    surRetourListener.onClickonRight( paramDetail);
            }
        };

        SeekBar.OnSeekBarChangeListener oksb=new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (surRetourListener != null)
                    surRetourListener.onChangeSeekBar(paramDetail,progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {    }
        };

        // These replace whatever listeners a recycled ViewHolder carried. Only the container click
        // goes through OneTimeClickEventFilter.with; the right icon and seek bar listeners are
        // attached directly.
        viewHolder.conteneur.setOnClickListener(OneTimeClickEventFilter.with( oclc));
        viewHolder.ImageDroit.setOnClickListener(oclcR);
        viewHolder.seekBar.setOnSeekBarChangeListener(oksb);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Finds each row's views once at inflation. The layout must use these ids with these view
     * types, or the casts throw ClassCastException.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        final ImageView ImageGauche;
        final TextView text;
        final ImageView ImageDroit;
        final LinearLayout conteneur;
        final SeekBar seekBar;

        public ViewHolder(View itemView) {
            super(itemView);
            ImageGauche = (ImageView) itemView.findViewById(R.id.ImageGauche);
            text = (TextView) itemView.findViewById(R.id.text);
            ImageDroit  = (ImageView) itemView.findViewById(R.id.ImageDroit);
            conteneur   = (LinearLayout) itemView.findViewById(R.id.conteneur);
            seekBar   = (SeekBar) itemView.findViewById(R.id.seekBar);
        }
    }

    /**
     * Only onClick receives the adapter along with the row; onClickonRight and onChangeSeekBar
     * receive just the row.
     */
    public interface surRetourListener
    {
        void onClick(AdapterParam adapterParam, ParamDetail paramDetail );
        void onClickonRight(ParamDetail paramDetail );
        void onChangeSeekBar(  ParamDetail paramDetail, Integer progress );
    }

    /**
     * Inner, non-static row holder, so instances are made through an adapter. The four-argument
     * text constructor leaves iSeek and max null, so each such row binds as text.
     */
    public class ParamDetail {
        public Integer ID;
        public Integer ImageGauche;
        public String  text;
        public Integer ImageDroit;
        public Integer iSeek;
        public Integer max;

        public ParamDetail( Integer ID_Action, Integer ImageGauche, String Text, Integer ImageDroit )
        {
            this.ID = ID_Action ;
            this.ImageGauche = ImageGauche ;
            this.text  = Text;
            this.ImageDroit = ImageDroit;
            this.iSeek= null;
            this.max = null;
        }
        /**
         * Builds a seek-bar row: pos becomes the progress and Codebtn the maximum, and text stays
         * null so binding chooses the seek bar.
         */
        public ParamDetail( Integer ID_Action, Integer ImageGauche, int pos, int Codebtn, Integer ImageDroit )
        {
            this.ID = ID_Action ;
            this.ImageGauche = ImageGauche ;
            this.ImageDroit = ImageDroit;
            this.iSeek= pos;
            this.text = null;
            this.max = Codebtn;
        }

    }
    /**
     * Resolves the HOME intent, restricted to activities that can be defaults, and compares the
     * resolved activity's package with this app's package. When no default home app has been
     * chosen, Android resolves to its chooser activity, whose package differs, so the result is
     * false.
     */
    boolean isMyLauncherDefault() {
        final PackageManager packageManager = Singleton.context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        ResolveInfo res = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return  res.activityInfo.packageName.equals(Singleton.context.getPackageName());
    }


    /**
     * Settings.Global exists from API 17, hence the NewApi suppression. Any non-zero
     * AIRPLANE_MODE_ON value reads as on, and a missing value defaults to 0, which reads as off.
     */
    @SuppressLint("NewApi")
    public boolean isAirplaneMode() {
            boolean isAirplaneMode = Settings.Global.getInt(ContextApplicationWear.getInstance().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0 )
                    != 0;
            return isAirplaneMode;
    }
}
