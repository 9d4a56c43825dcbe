/*
 * Lists the 24-hour sectors, each row showing the sector's color and its start and end times. The
 * user can change the color in a color picker dialog, change either time in a 24-hour
 * TimePickerDialog, or delete the sector. Every change edits the Secteur24h object or the shared
 * list in place, serializes the whole list to JSON into the default profile, sets the profile's
 * version to the application's current version and saves it through getBddParam. After an edit the
 * row's button is updated directly, and after a delete the adapter calls notifyItemRemoved.
 */
package com.brivazo.wear.adapters;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TimePicker;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Secteur24h;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

public class AdaptaterSecteur24h extends RecyclerView.Adapter<AdaptaterSecteur24h.ViewHolder> {


    /**
     * This is the caller's list itself, not a copy: edits and removals here change it, and the
     * full list is what gets written to the profile.
     */
    public  List<Secteur24h> data = null;
    MobileApplicationContext mCtxt;
    int layoutResourceId;
    private int mPosition;
    MediaPlayer mp;
    /**
     * Context given at construction and used to build the color and time dialogs; the start-time
     * picker casts it to Activity, so an Activity is expected here.
     */
    Context context;

    public AdaptaterSecteur24h(Context maPagePrinc,int layoutResourceId,  List<Secteur24h> data) {
        super();
        mCtxt = MobileApplicationContext.getInstance();
        this.layoutResourceId = layoutResourceId;
        this.context = maPagePrinc;
        this.data = data;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(this.layoutResourceId, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each listener below works on this bound sector object, even after the list changes.
        final Secteur24h secteur24h = this.data.get(position);
        holder.cmdCouleur.setBackgroundColor(secteur24h.getCouleur());
        // HeureDebut and HeureFin supply the initial texts; after an edit, the handlers below
        // write their own HH:mm text.
        holder.cmdDebut.setText(secteur24h.HeureDebut());
        holder.cmdFin.setText(secteur24h.HeureFin());

        holder.cmdCouleur.setOnClickListener(
                OneTimeClickEventFilter.with(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog opens on the sector's current color. Only the positive button
                        // applies a choice; live selection and cancel do nothing.
                        ColorPickerDialogBuilder
                                .with(context)
                                .setTitle(MobileApplicationContext.getInstance().getString(R.string.ChoisirUneCouleur))
                                .initialColor(secteur24h.getCouleur())
                                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                                .density(12)
                                .setOnColorSelectedListener(new OnColorSelectedListener() {
                                    @Override
                                    public void onColorSelected(int selectedColor) {
                                    }
                                })
                                .setPositiveButton("ok", new ColorPickerClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                        // The color is set on the sector before the list is
                                        // serialized, so the saved JSON holds the new color.
                                        secteur24h.setCouleur(selectedColor);
                                        Profil prof = MobileApplicationContext.getInstance().profilParDefault();
                                        try {
                                            prof.setJsonH24String(Secteur24h.getJsonArray(data).toString());
                                        } catch (Exception ee) {

                                        }
                                        prof.setVersion(MobileApplicationContext.getInstance().getVersion());
                                        Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), prof);
                                        // The button is recolored directly rather than through an
                                        // adapter notification.
                                        holder.cmdCouleur.setBackgroundColor(secteur24h.getCouleur());

                                    }
                                })
                                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .build()
                                .show();
                    }
                })
        );
        // The start and end buttons use plain listeners, not OneTimeClickEventFilter like the
        // color and delete buttons.
        holder.cmdDebut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Profil prof = MobileApplicationContext.getInstance().profilParDefault();
                        // Pads each field to two digits, so 7 h and 5 min show as "07:05".
                        DecimalFormat df = new DecimalFormat("00");
                        // Changes the sector's start Calendar in place before serializing, so the
                        // new time is in the JSON written to the profile.
                        secteur24h.getHeureDeDebut().set(Calendar.HOUR_OF_DAY, hourOfDay);
                        secteur24h.getHeureDeDebut().set(Calendar.MINUTE, minute);
                        try {
                            prof.setJsonH24String(Secteur24h.getJsonArray(data).toString());
                        } catch (Exception ee) {

                        }
                        prof.setVersion(MobileApplicationContext.getInstance().getVersion());
                        Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), prof);
                        holder.cmdDebut.setText(df.format(secteur24h.getHeureDeDebut().get(Calendar.HOUR_OF_DAY)) + ":" + df.format(secteur24h.getHeureDeDebut().get(Calendar.MINUTE)));
                        holder.cmdDebut.invalidate();
                    }
                };
                // Opens on the current start time; the final true selects the 24-hour clock view.
                TimePickerDialog d = new TimePickerDialog((Activity) context, t, secteur24h.getHeureDeDebut().get(Calendar.HOUR_OF_DAY), secteur24h.getHeureDeDebut().get(Calendar.MINUTE), true);
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                d.show();

            }
        });
        holder.cmdFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Profil prof = MobileApplicationContext.getInstance().profilParDefault();
                        DecimalFormat df = new DecimalFormat("00");
                        // Same steps as for the start time, applied to the end Calendar and the
                        // end button.
                        secteur24h.getHeureDeFin().set(Calendar.HOUR_OF_DAY, hourOfDay);
                        secteur24h.getHeureDeFin().set(Calendar.MINUTE, minute);
                        try {
                            prof.setJsonH24String(Secteur24h.getJsonArray(data).toString());
                        } catch (Exception ee) {

                        }
                        prof.setVersion(MobileApplicationContext.getInstance().getVersion());
                        Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), prof);
                        holder.cmdFin.setText(df.format(secteur24h.getHeureDeFin().get(Calendar.HOUR_OF_DAY)) + ":" + df.format(secteur24h.getHeureDeFin().get(Calendar.MINUTE)));
                        holder.cmdFin.invalidate();
                    }
                };
                // Opens on the current end time in 24-hour view and takes the Context as is,
                // without the Activity cast.
                TimePickerDialog d = new TimePickerDialog(context, t, secteur24h.getHeureDeFin().get(Calendar.HOUR_OF_DAY), secteur24h.getHeureDeFin().get(Calendar.MINUTE), true);
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                d.show();

            }
        });

        holder.cmdSupprimer.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is found by object at tap time rather than taken from the bound
                // position, which can be stale after earlier removals. It is read before remove so
                // that notifyItemRemoved gets the row's old place.
                int pos = data.indexOf(secteur24h);
                data.remove(secteur24h);
                Profil prof = MobileApplicationContext.getInstance().profilParDefault();
                try {
                    // The JSON is rebuilt from the list without the removed sector, so the profile
                    // drops it too.
                    prof.setJsonH24String(Secteur24h.getJsonArray(data).toString());
                } catch (Exception ee) {

                }
                prof.setVersion(MobileApplicationContext.getInstance().getVersion());
                Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), prof);
                notifyItemRemoved(pos);
            }
        }));
    }


    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if (data != null)
            return data.size();
        else
            return 0;
    }

    /**
     * Holds the four buttons of a row, found once when the row is inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
           Button cmdCouleur = null;
        Button cmdDebut;
        Button cmdFin;
        ImageButton cmdSupprimer;

        public ViewHolder(View itemView) {
            super(itemView);
            cmdCouleur = itemView.findViewById(R.id.cmdCouleur);
            cmdDebut   = itemView.findViewById(R.id.cmdDebut);
            cmdFin     = itemView.findViewById(R.id.cmdFin);
            cmdSupprimer = itemView.findViewById(R.id.cmdSupprimer);
        }

    }
}
