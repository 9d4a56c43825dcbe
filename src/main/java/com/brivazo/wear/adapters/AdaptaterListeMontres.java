/*
 * Lists Bluetooth devices as a single-choice set of radio buttons, labelled with each device's
 * alias when one can be read and with its name otherwise. selectedPosition marks the checked row
 * and starts at 0, so the first device is preselected. Clicking a button stores that row's
 * position and refreshes the whole list, so only that row stays checked.
 */
package com.brivazo.wear.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class AdaptaterListeMontres extends ArrayAdapter<BluetoothDevice>
{
    int layoutResourceId;

    /**
     * Public so that callers can read the chosen index; it is not kept within the list size.
     */
    public int selectedPosition=0;

    MobileApplicationContext mCtxt=null;

    public AdaptaterListeMontres(MobileApplicationContext ctxt,Context context,int resourceId,List<BluetoothDevice> lstSequences)
    {
        super(context, resourceId, lstSequences);
        mCtxt =ctxt;

        this.layoutResourceId = resourceId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        View row = null;
        ViewHolder holder = null;

        row = view;
        // Inflates and caches a holder only for new rows; recycled rows get their holder back from
        // the tag.
        if(row == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.rbChoix =  (RadioButton)row.findViewById(R.id.rbChoix);
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }

        BluetoothDevice p = getItem(position);
        String Nom = getDeviceAlias(p);
        holder.rbChoix.setText(Nom);
        // Checked state is set on every bind because recycled rows would otherwise keep the state
        // they had for another device.
        holder.rbChoix.setChecked(position == selectedPosition);
        // The tag holds the row position, read back when clicked, so the click uses the position
        // this view currently shows.
        holder.rbChoix.setTag(position);
        holder.rbChoix.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectedPosition = (Integer) v.getTag();
                // Redrawing every row unchecks the row that was checked before.
                notifyDataSetChanged();
            }
        });

        return row;
    }

    /**
     * Starts from getName, then calls a public getAliasName method through reflection when the
     * device class has one; if the lookup or the call fails, the stack trace is printed and the
     * name is returned.
     */
    String getDeviceAlias(BluetoothDevice p)
    {
        String strName = p.getName();

        try
        {
            Method method = p.getClass().getMethod("getAliasName");
            if (method != null)
            {
                strName = (String)method.invoke(p);
            }
        } catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        } catch (InvocationTargetException e)
        {
            e.printStackTrace();
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }

        return strName;
    }

    static class ViewHolder
    {
        RadioButton rbChoix;
    }
}
