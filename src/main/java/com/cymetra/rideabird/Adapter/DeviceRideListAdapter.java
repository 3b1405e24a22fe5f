/*
 * Fills a list with one row per GetLocation, showing its speed, its distance from a fixed
 * reference point and its battery percentage. The reference point is set when the adapter is
 * built, and each row's distance is computed as that row is drawn, using the spherical law of
 * cosines, in miles. Every row is inflated anew, and the stored coordinate strings are parsed to
 * doubles each time.
 */
package com.cymetra.rideabird.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cymetra.rideabird.R;
import com.cymetra.rideabird.Response.GetLocation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DeviceRideListAdapter extends BaseAdapter {
    Context context;
    List<GetLocation> deviceList = new ArrayList<GetLocation>();
    LayoutInflater inflater = null;
    /**
     * The reference point in degrees; distanceBetween treats lang1 as the longitude.
     */
    double lat1, lang1;

    public DeviceRideListAdapter(Context context, List<GetLocation> deviceList, double lat1, double lang1) {
        this.context = context;
        this.lat1 = lat1;
        this.lang1 = lang1;
        // Keeps the caller's list rather than a copy, so later changes to it show up after the
        // adapter is told the data changed.
        this.deviceList = deviceList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    class Holder {

        TextView txt_speed, txt_meter, txt_battery;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        // convertView is never reused, so each call inflates a fresh row.
        rowView = inflater.inflate(R.layout.device_listitem, parent, false);
        Holder holder = new Holder();
        holder.txt_speed = (TextView) rowView.findViewById(R.id.txt_speed);
        holder.txt_meter = (TextView) rowView.findViewById(R.id.txt_meter);
        holder.txt_battery = (TextView) rowView.findViewById(R.id.txt_battery);
        rowView.setTag(holder);
        // Reads back the holder that was just stored, so hol and holder are the same object.
        Holder hol = (Holder) rowView.getTag();

        hol.txt_speed.setText(deviceList.get(position).getSpeed() + "");
        // Double.parseDouble throws if a stored lat or lang is null or not a number.
        double distance = distanceBetween(lat1, lang1, Double.parseDouble(deviceList.get(position).getLat()), Double.parseDouble(deviceList.get(position).getLang()));
        // "##.##" prints at most two decimals and leaves trailing zeros off, so 3.14159 becomes
        // "3.14" and 2.5 stays "2.5".
        hol.txt_meter.setText(new DecimalFormat("##.##").format(distance) + " mi");
        hol.txt_battery.setText(deviceList.get(position).getBattery_level() + "% battery");
        return rowView;
    }

    // Spherical law of cosines: great-circle distance in miles
    private double distanceBetween(double lat1, double lang1, double lat2, double lang2) {
        // One degree of arc is 60 nautical miles times 1.1515, about 69.09 miles.
        return (Math.acos(Math.sin(deg2rad(lat1))
                * Math.sin(deg2rad(lat2))
                + Math.cos(deg2rad(lat1))
                * Math.cos(deg2rad(lat2))
                * Math.cos(deg2rad(lang1 - lang2)))
                * 180.0
                / Math.PI * 60.0 * 1.1515);
    }

    private double deg2rad(double d) {
        // Converts degrees to radians, so 180 becomes Math.PI.
        return d * Math.PI / 180.0;
    }
}
