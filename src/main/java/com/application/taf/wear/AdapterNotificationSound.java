/*
 * Builds a RecyclerView list of the device's notification sounds and reports row events to a
 * listener. The constructor reads the notification ringtone cursor once and turns each row into a
 * ParamDetail. It marks the row whose URI equals the current default notification sound with a
 * checked radio icon. onCreateViewHolder inflates the layout id given to the constructor.
 * onBindViewHolder copies one ParamDetail into the ViewHolder's views and attaches listeners that
 * pass that same ParamDetail back through surRetourListener, so nothing is reported until
 * setOnClick has been called.
 */
package com.application.taf.wear;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdapterNotificationSound  extends RecyclerView.Adapter<AdapterNotificationSound.ViewHolder> {

    /**
     * Layout resource id inflated for every row by onCreateViewHolder.
     */
    private int inflate;
    /**
     * Rows in display order; getItemCount and onBindViewHolder read this list directly.
     */
    public ArrayList<ParamDetail> data;
    /**
     * Receiver for row events; it is null until setOnClick, and each callback checks for null
     * before calling it.
     */
    surRetourListener surRetourListener;

    public AdapterNotificationSound(  int layout)
    {
        inflate = layout;
        data = new ArrayList<AdapterNotificationSound.ParamDetail>();

        String[] projection = new String[] {
                MediaStore.Audio.Media.DISPLAY_NAME,
        };


        final ContentResolver resolver =  ContextApplicationWear.getInstance().getContentResolver();
        Cursor audioCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (audioCursor != null) audioCursor.close();


        // Only notification sounds are listed, and the default notification URI is read once so
        // each row can be compared against it.
        RingtoneManager ringtoneMgr = new RingtoneManager(ContextApplicationWear.getInstance());
        ringtoneMgr.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor alarmsCursor = ringtoneMgr.getCursor();
        Uri currentDefaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(ContextApplicationWear.getInstance(),RingtoneManager.TYPE_NOTIFICATION);

        Map<Integer ,String > listRingtone= new  HashMap<Integer ,String > ();
        while (alarmsCursor.moveToNext()) {
            String notificationTitle = alarmsCursor.getString(1);

            String repertoryRingtone= alarmsCursor.getString(2);
            String name= repertoryRingtone.substring(repertoryRingtone.lastIndexOf("/")+1);

            // The same string is stored in ParamDetail.path, so the listener receives the playable
            // URI of the tapped row.
            Uri ringtoneURI = Uri.parse(repertoryRingtone+"/" + alarmsCursor.getString(0));
            ParamDetail detail =new ParamDetail(3,android.R.drawable.radiobutton_off_background ,notificationTitle ,R.drawable.play128 , repertoryRingtone+"/"+alarmsCursor.getString(0));
            // A title equal to "nosound", ignoring case, loses its right-hand play icon, takes the
            // localised label and is inserted at index 0. All other rows keep cursor order after
            // it.
            if ( notificationTitle.toLowerCase().equals("nosound") ) {
                detail.ImageDroit = null;
                detail.text = ContextApplicationWear.getInstance().getString(R.string.PasDeSon);
                data.add(0, detail);
            }
            else
               data.add(detail);
            // This runs after the row was added, yet it still marks the listed row, because the
            // list holds this same ParamDetail object.
            if (ringtoneURI.equals(currentDefaultRingtoneUri))
                detail.ImageGauche =(android.R.drawable.radiobutton_on_background);
        }


    }
    public  void setOnClick(surRetourListener clic) { this.surRetourListener=clic; }


    @Override
    public AdapterNotificationSound.ViewHolder onCreateViewHolder(ViewGroup  viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(inflate, viewGroup, false);
        return new AdapterNotificationSound.ViewHolder(view);
    }

    // Associer les informations a chaque item de la liste
    @Override
    public void onBindViewHolder( AdapterNotificationSound.ViewHolder viewHolder, int i) {
        // Each view is either set or cleared for every row, because a recycled ViewHolder would
        // otherwise keep images or text from an earlier row; resource 0 clears an image.
        final AdapterNotificationSound.ParamDetail paramDetail = data.get(i);
        if ( paramDetail.ImageGauche!=null ) viewHolder.ImageGauche.setImageResource(paramDetail.ImageGauche);
        else viewHolder.ImageGauche.setImageResource(0);


        // The right icon is set to GONE when a row has none, as for the no-sound row, so it takes
        // no room in the row.
        if ( paramDetail.ImageDroit!=null ) {
            viewHolder.ImageDroit.setImageResource(paramDetail.ImageDroit);
            viewHolder.ImageDroit.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.ImageDroit.setImageResource(0);
            viewHolder.ImageDroit.setVisibility(View.GONE);
        }

        // A row shows either the seek bar or the text, never both, and a non-null iSeek picks the
        // seek bar. max must then also be non-null, since setMax unboxes it.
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



        // Listeners are replaced on every bind because ViewHolders are reused, and each closure
        // captures this row's ParamDetail. Only the container listener is wrapped by
        // OneTimeClickEventFilter.with; the right-icon listener is attached directly.
        viewHolder.conteneur.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        if (surRetourListener != null)
              surRetourListener.onClick(paramDetail);
            }
        }));
        viewHolder.ImageDroit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (surRetourListener != null)
                   surRetourListener.onClickonRight(paramDetail);
            }
        });

        // Every progress change is forwarded with the raw progress value, whether it came from the
        // user or from code.
        viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (surRetourListener != null)
                     surRetourListener.onChangeSeekBar(paramDetail,progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {    }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Looks up a row's views once per inflated layout so that binding does no lookups. The layout
     * must contain these ids with these view types, or the casts throw ClassCastException.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        ImageView ImageGauche;
        TextView text;
        ImageView ImageDroit;
        LinearLayout conteneur;
        SeekBar seekBar;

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
     * onClick serves the row body, onClickonRight the right icon, and onChangeSeekBar seek bar
     * moves; each receives the bound row's ParamDetail.
     */
    public interface surRetourListener
    {
        void onClick(  ParamDetail paramDetail );
        void onClickonRight( ParamDetail paramDetail );
        void onChangeSeekBar( ParamDetail paramDetail, Integer progress );
    }

    /**
     * Data for one row. It is an inner, non-static class, so each instance is created through an
     * adapter instance, as in the constructor's loop.
     */
    public class ParamDetail
    {
        public Integer ID;
        public Integer ImageGauche;
        public String text;
        public Integer ImageDroit;
        public Integer iSeek;
        public Integer max;
        public String path;

        public ParamDetail( Integer ID_Action, Integer ImageGauche, String Text, Integer ImageDroit , String path )
        {
            this.ID = ID_Action ;
            this.ImageGauche = ImageGauche ;
            this.text  = Text;
            this.ImageDroit = ImageDroit;
            this.iSeek= null;
            this.max = null;
            this.path = path;
        }
        /**
         * Builds a seek-bar row: pos becomes the progress and Codebtn the seek bar maximum. text
         * stays null and path stays null, so binding chooses the seek bar.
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
}
