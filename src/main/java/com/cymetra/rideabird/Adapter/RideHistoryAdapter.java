/*
 * A RecyclerView adapter that shows one row for each RideHistory.Transactions entry.
 * onCreateViewHolder inflates a row, and MyViewHolder looks up its five TextViews once.
 * onBindViewHolder then fills those views from the entry at the given position. RecyclerView
 * reuses holders across positions, which is why binding sets every field each time.
 */
package com.cymetra.rideabird.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymetra.rideabird.R;
import com.cymetra.rideabird.Response.RideHistory;

import java.util.List;

public class RideHistoryAdapter extends RecyclerView.Adapter<RideHistoryAdapter.MyViewHolder> {
    Context mContext;
    /**
     * Kept by reference, not copied; the RecyclerView shows changes to it only after it is
     * notified.
     */
    private List<RideHistory.Transactions> itemsList;

    public RideHistoryAdapter(Context mContext, List<RideHistory.Transactions> itemsList) {
        this.mContext = mContext;
        this.itemsList = itemsList;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvType, tvDetail, tvAmount, tvBalance, tvDate;


        /**
         * Looks up each view once per holder, so binding avoids repeated findViewById calls; the
         * ids must exist in row_ride_history.
         */
        public MyViewHolder(View view) {
            super(view);
            tvType = (TextView) view.findViewById(R.id.row_ride_history_tv_type);
            tvDetail = (TextView) view.findViewById(R.id.row_ride_history_tv_detail);
            tvAmount = (TextView) view.findViewById(R.id.row_ride_history_tv_amount);
            tvBalance = (TextView) view.findViewById(R.id.row_ride_history_tv_balance);
            tvDate = (TextView) view.findViewById(R.id.row_ride_history_tv_date);

        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes false for attachToRoot because the RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_ride_history, parent, false);

        return new MyViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        RideHistory.Transactions items = itemsList.get(position);
        holder.tvType.setText(items.getType());
        holder.tvDetail.setText(items.getDetails());
        // Joins the amount and the currency with a space, so an amount of 5 with currency USD
        // shows "5 USD".
        holder.tvAmount.setText(items.getAmount() + " " + items.getCurrency());
        holder.tvBalance.setText(items.getBalance() + " " + items.getCurrency());
        holder.tvDate.setText(items.getDate());
    }

    @Override
    public int getItemCount() {
        return itemsList.size();

    }


}
