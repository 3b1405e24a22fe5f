/*
 * Supplies a fixed menu of nine labels, each read from a string resource when the adapter is
 * built. A row's position is both its index in the array and its item id, and each row is inflated
 * fresh with its label.
 */
package com.cymetra.rideabird.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cymetra.rideabird.R;

public class NavigationListAdapter extends BaseAdapter {
    Context context;
    /**
     * Starts empty and is replaced in the constructor, so getCount is never called on a null
     * array.
     */
    String[] menuItems = new String[0];
    LayoutInflater inflater = null;

    public NavigationListAdapter(Context context) {
        this.context = context;
        // The order here fixes the positions, running from payment at 0 to logout at 8.
        menuItems = new String[]{context.getResources().getString(R.string.payment), context.getResources().getString(R.string.free_ride), context.getResources().getString(R.string.ride_history), context.getResources().getString(R.string.how_to_ride), context.getResources().getString(R.string.become_a_charger), context.getResources().getString(R.string.help), context.getResources().getString(R.string.safety), context.getResources().getString(R.string.settings), context.getResources().getString(R.string.logout)};
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return menuItems.length;
    }

    @Override
    public Object getItem(int position) {
        return menuItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    class Holder {

        TextView txt_menu;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        // convertView is ignored, so a new row view is inflated on every call.
        rowView = inflater.inflate(R.layout.navigation_listitem, parent, false);
        Holder holder = new Holder();
        holder.txt_menu = (TextView) rowView.findViewById(R.id.txt_menu);
        rowView.setTag(holder);
        Holder hol = (Holder) rowView.getTag();
        // Adding "" to the label means a null entry would show the text "null".
        hol.txt_menu.setText(menuItems[position] + "");

        return rowView;
    }
}
