/*
 * Shows opt-in report entries as cards in a RecyclerView. For each position, the holder's three
 * cached text views receive the entry's channel, customer and time strings. The list passed to the
 * constructor is used directly as the data source, so its size is the item count.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calmeren.trooptracker_autodialer.R;

import java.util.ArrayList;

public class OptinReportAdapter extends RecyclerView.Adapter<OptinReportAdapter.OptinReportViewHolder> {

    onRecylerViewItemClickListener mItemClickListener;
    private ArrayList<OptinReportInfo> OptinInfo;
    Context context;

    public OptinReportAdapter(ArrayList<OptinReportInfo> OptinInfo, Context context) {
        this.OptinInfo = OptinInfo;
        this.context = context;
    }

    public void setOnItemClickListener(OptinReportAdapter.onRecylerViewItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    @Override
    public OptinReportAdapter.OptinReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false since RecyclerView adds the card itself. Parent still supplies the
        // layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.optin_report_cardview, parent, false);

        return new OptinReportAdapter.OptinReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OptinReportAdapter.OptinReportViewHolder holder, int position) {

        // Throws IndexOutOfBoundsException if the list was shortened and the RecyclerView was not
        // told before this bind.
        OptinReportInfo info = OptinInfo.get(position);
        holder.vChannel.setText(info.getOptinChannel());
        holder.vCustomer.setText(info.getcustomer());
        holder.vTime.setText(info.gettime());



    }

    @Override
    public int getItemCount() {
        return OptinInfo.size();
    }

    public class OptinReportViewHolder extends RecyclerView.ViewHolder {

        protected TextView vChannel;
        protected TextView vCustomer;
        protected TextView vTime;



        /**
         * Finds the three views once per holder, so later binds of a recycled card only set text.
         * A missing id leaves a null field that fails at bind time.
         */
        public OptinReportViewHolder(View itemView) {
            super(itemView);

            vChannel =  itemView.findViewById(R.id.optin_channel_edit_text);
            vCustomer =  itemView.findViewById(R.id.optin_customer_edit_text);
            vTime = itemView.findViewById(R.id.optin_time_edit_text);


        }


    }

    public interface onRecylerViewItemClickListener {

        public void onItemClickListener(View view, int position);
    }
}
