/*
 * Lets the user pick one Sequence from a list of radio buttons with images; the same rows are used
 * for the drop-down. mSelectedPosition and mSelectedRB remember the chosen row and its holder. A
 * click updates them and changes that row's look at once. getView then reapplies the checked state
 * and highlight from mSelectedPosition on every bind, so recycled rows show the right state.
 * getSequenceSelectionnee returns the last sequence clicked, or null before any click.
 */
package com.brivazo.wear.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.application.taf.wear.commun.Metier.Sequence;
import com.brivazo.demo.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class AdaptaterListeSequenceChoix
        extends ArrayAdapter<Sequence>
{
    int layoutResourceId;
    /**
     * Null until the user first clicks a row.
     */
    Sequence sequenceSelectionnee=null;

    public Sequence getSequenceSelectionnee()
    {
        return sequenceSelectionnee;
    }

    public AdaptaterListeSequenceChoix(Context context, int resource,List<Sequence> lstSequences)
    {
        super(context, resource, lstSequences);

        this.layoutResourceId = resource;
    }

        /**
         * -1 matches no position, so no row is checked at the start.
         */
        private int mSelectedPosition = -1;
        /**
         * Holder of the row last marked as selected, used to clear its check and highlight when
         * another row is clicked.
         */
        private ViewHolder mSelectedRB;

    class ViewHolder {
            ImageView imgSequence;
            RadioButton rbSequence;
            RelativeLayout rlSeq;
        };

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            ViewHolder holder;

            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(layoutResourceId, parent, false);

                holder = new ViewHolder();
                holder.imgSequence= view.findViewById(R.id.imgAlerte);
                holder.rbSequence =  (RadioButton)view.findViewById(R.id.rbAlerte);
                holder.rlSeq =  (RelativeLayout)view.findViewById(R.id.rlSeq);
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)view.getTag();
            }

            final Sequence sequence = getItem(position);

            // Final copy of the holder so that the click listener changes this row's views.
            final ViewHolder v = holder;
            holder.rbSequence.setText(sequence.get_Titre());

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The old row is unchecked only when it is a different position; clicking the
                    // same row again keeps it checked.
                    if(position != mSelectedPosition && mSelectedRB != null)
                    {
                        mSelectedRB.rbSequence.setChecked(false);
                    }

                    mSelectedPosition = position;

                    // Clears the highlight of the previously selected holder before highlighting
                    // the clicked one.
                    if (mSelectedRB != null)
                        mSelectedRB.rlSeq.setBackground(null);

                    v.rlSeq.setBackgroundResource( R.drawable.list_view_selector_shape_press);

                    v.rbSequence.setChecked(true);
                    mSelectedRB = v;

                    sequenceSelectionnee =sequence;

                }
            };

            // The radio button and the image share one listener, so tapping either one selects the
            // row.
            holder.rbSequence.setOnClickListener(onClickListener);

            holder.imgSequence.setOnClickListener(onClickListener);

            String cheminImage = sequence.getFullCheminImage();
            File file = new File(cheminImage);

            Picasso.get().load(file).into(holder.imgSequence);

            // Reapplies the selection from the stored position because views are recycled; the
            // holder now showing the selected position becomes mSelectedRB.
            if (mSelectedPosition != position) {
                holder.rbSequence.setChecked(false);
                holder.rlSeq.setBackground(null);
            } else {
                holder.rbSequence.setChecked(true);
                holder.rlSeq.setBackgroundResource( R.drawable.list_view_selector_shape_press);
                mSelectedRB = holder;
            }

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

                // The drop-down reuses the same row layout and selection logic as the main view.
                return getView(position, convertView, parent);
        }
}
