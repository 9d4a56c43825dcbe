/*
 * Shows a list of Param settings in a RecyclerView, with each row used either as a switch for
 * "boolean" values or as a color button for "color" values. Toggling the switch writes "1" or "0"
 * into the param and saves it for the default profile, then saves that profile with the
 * application's current version. A tap on the color button only passes the param to the
 * ChoisirCouleurDialogListener set through setOnChoiseColor.
 */
package com.brivazo.wear.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.application.taf.wear.commun.Metier.Param;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.bdd.BddSqlite;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import java.util.List;

public class AdaptaterParams extends RecyclerView.Adapter<AdaptaterParams.ViewHolder> {
    private List<Param> data = null;
    private int layoutResourceId;
    AdaptaterGroupParams.ChoisirCouleurDialogListener OnChoiseColor;
    public void setOnChoiseColor(AdaptaterGroupParams.ChoisirCouleurDialogListener choiseColor) {
        this.OnChoiseColor = choiseColor;
    }
    public AdaptaterParams(int layoutResourceId, List<Param> data) {
        this.layoutResourceId = layoutResourceId;
        // Keeps the caller's list itself, so changes made to it show up in getItemCount and
        // onBindViewHolder.
        this.data = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View  convertView = LayoutInflater.from(parent.getContext()).inflate(this.layoutResourceId, parent, false);
        AdaptaterParams.ViewHolder holder = new AdaptaterParams.ViewHolder(convertView);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Param param = data.get(position);

        // Looks up a string resource named from the lowercased, trimmed label plus "_param"; for
        // example, the label " Son " gives "son_param". getIdentifier returns 0 when no such
        // resource exists.
        int id = MobileApplicationContext.getInstance().getResources().getIdentifier(
                param.getLibelle().toLowerCase().trim() + "_param", "string", MobileApplicationContext.getInstance().getPackageName());


        if (param.getTypeValue().equals("boolean")) {
            holder.sw.setVisibility(View.VISIBLE);
            holder.llColor.setVisibility(View.GONE);
            // When no resource is found, the raw label is shown with a trailing "*".
            if (id == 0) holder.sw.setText(param.getLibelle() + "*");
            else holder.sw.setText(MobileApplicationContext.getInstance().getString(id));
            // The old listener is removed before setChecked, so restoring the stored state on a
            // recycled row does not fire a save.
            holder.sw.setOnCheckedChangeListener(null);
            if (param.getValue().equals("1"))
                holder.sw.setChecked(true);
            else
                holder.sw.setChecked(false);


            holder.sw.setOnCheckedChangeListener((buttonView, isChecked) -> {

                        BddSqlite bddp = MobileApplicationContext.getInstance().getBdd();
                        String valeur;
                        Profil prof = MobileApplicationContext.getInstance().profilParDefault();
                        valeur = (isChecked) ? "1" : "0";
                        param.setValue(valeur);
                        param.enregistrer(bddp, prof.getID());
                        prof.setVersion(MobileApplicationContext.getInstance().getVersion());
                        Profil.Enregistrer(bddp, prof);
                    }
            );
        }
        // A type other than "boolean" or "color" leaves the row's views as the last bind set them.
        if (param.getTypeValue().equals("color")) {
            holder.sw.setVisibility(View.GONE);
            holder.llColor.setVisibility(View.VISIBLE);
            // The stored value is hex without alpha, with or without "#", and "FF" is put in front
            // to make it opaque. For example, "#00FF00" becomes 0xFF00FF00, whose int cast is
            // opaque green.
            holder.cmdCouleur.setBackgroundColor((int) Long.parseLong("FF" + param.getValue().replace("#", ""), 16));
            holder.cmdCouleur.invalidate();
            holder.cmdCouleur.setOnClickListener(OneTimeClickEventFilter.with(view -> {
                if (OnChoiseColor != null)
                    OnChoiseColor.surChoixCouleur(param);

            }));
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        Switch sw;
        LinearLayout llColor;
        Button cmdCouleur;
        public ViewHolder(View itemView) {
            super(itemView);
            sw = itemView.findViewById(R.id.sw);
            cmdCouleur = itemView.findViewById(R.id.cmdCouleur);
            llColor = itemView.findViewById(R.id.llColor);
        }
    }
}
