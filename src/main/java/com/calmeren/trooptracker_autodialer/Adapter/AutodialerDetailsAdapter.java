/*
 * Lists per-number results of an autodialer run in a RecyclerView. Each AutodialerDetailsInfo's
 * number, status and duration go into the three text views of an inflated card. Rows have no click
 * handling, and the size of the held list sets the item count.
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

public class AutodialerDetailsAdapter extends RecyclerView.Adapter<AutodialerDetailsAdapter.AutodialerDetailViewHolder> {
    Context context;
    /**
     * Held by reference; list changes or edits made through the info setters show only after the
     * adapter is notified and rebinds.
     */
    private ArrayList<AutodialerDetailsInfo> autodialerDetailsInfo;



    public AutodialerDetailsAdapter(  ArrayList<AutodialerDetailsInfo> autodialer_details_info,Context c){

        autodialerDetailsInfo=autodialer_details_info;
        context = c;

    }


    @Override
    public AutodialerDetailsAdapter.AutodialerDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // attachToRoot is false because RecyclerView attaches the card itself.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.autodialer_detail_report_cardview, parent, false);
        return new AutodialerDetailViewHolder(v);

    }

    @Override
    public void onBindViewHolder(AutodialerDetailsAdapter.AutodialerDetailViewHolder holder, int position) {

        // All three fields are set on every bind, which overwrites what a recycled holder showed
        // before.
        AutodialerDetailsInfo iCurrent = autodialerDetailsInfo.get(position);
        holder.autodialer_details_number.setText(iCurrent.getautodialer_details_number());
        holder.autodialer_details_status.setText(iCurrent.getautodialer_details_status());
        holder.autodialer_details_duration.setText(iCurrent.getAutodialer_details_duration());



    }

    @Override
    public int getItemCount() {
        return autodialerDetailsInfo.size();
    }



    public class AutodialerDetailViewHolder extends RecyclerView.ViewHolder {

        protected TextView autodialer_details_number,autodialer_details_status,autodialer_details_duration;

        public  AutodialerDetailViewHolder(View v) {
            super(v);

            autodialer_details_number = v.findViewById(R.id.ad_details_number_edit_text);
            autodialer_details_status = v.findViewById(R.id.ad_details_status_edit_text);
            autodialer_details_duration = v.findViewById(R.id.ad_details_duration_edit_text);


        }



    }


}
