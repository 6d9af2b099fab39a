package com.calmeren.trooptracker_autodialer.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calmeren.trooptracker_autodialer.R;

import java.util.ArrayList;

/**
 * RecyclerView adapter that shows the per-number details of a bulk WhatsApp campaign.
 * <p>
 * onCreateViewHolder - this sets the resource layout file for each individual items of the
 * RecyclerView.
 * <p>
 * onBindViewHolder - this function is used to do the data mapping for each items of the
 * RecyclerView.
 */
public class BulkWhatsappDetailsAdapter extends RecyclerView.Adapter<BulkWhatsappDetailsAdapter.BulkWhatsappDetailViewHolder> {

    /* List of objects shown by the RecyclerView. */
    private ArrayList<BulkWhatsappDetailsInfo> whatsappDetailsInfo;
    /**
     * Stored but not read by any method of this adapter; layouts are inflated from the parent's
     * context instead.
     */
    Context context;

    /**
     * The list is kept by reference, not copied, so later changes to it show only after the
     * adapter is notified.
     */
    public BulkWhatsappDetailsAdapter(ArrayList<BulkWhatsappDetailsInfo> whatsapp_details_list, Context context) {
        this.whatsappDetailsInfo = whatsapp_details_list;
        this.context = context;
    }


    //This a custom ViewHolder for this adapter to bind the views
    public class BulkWhatsappDetailViewHolder extends RecyclerView.ViewHolder {

        /**
         * Bound once per holder; onBindViewHolder overwrites all three on every reuse, so no old
         * value can leak between rows.
         */
        protected TextView wa_details_number, wa_details_status, wa_details_scheduled_time;

        public BulkWhatsappDetailViewHolder(View v) {
            super(v);
            wa_details_number = v.findViewById(R.id.wa_details_number_edit_text);
            wa_details_status = v.findViewById(R.id.wa_details_status_edit_text);
            wa_details_scheduled_time =  v.findViewById(R.id.wa_details_scheduled_time_edit_text);
        }
    }


    /**
     * Inflated with attachToRoot false because RecyclerView itself attaches the row view; passing
     * the parent still applies its layout params.
     */
    @Override
    public BulkWhatsappDetailsAdapter.BulkWhatsappDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Creating a view layout from the resource (model) layout file.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bulk_whatsapp_detail_cardview,parent,false);

        //returning our view file to the populating function for the items of the RecyclerView
        return new BulkWhatsappDetailsAdapter.  BulkWhatsappDetailViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BulkWhatsappDetailViewHolder holder, int position) {
        // Position comes from RecyclerView and is always below getItemCount(), so this get() stays
        // in range while the list is only changed with notification.
        BulkWhatsappDetailsInfo wa_details_info = whatsappDetailsInfo.get(position);
        // A null field shows as empty text, since setText accepts null.
        holder.wa_details_number.setText(wa_details_info.getwa_details_number());
        holder.wa_details_status.setText(wa_details_info.getwa_details_status());
        holder.wa_details_scheduled_time.setText(wa_details_info.getwa_details_scheduled_time());
    }

    @Override
    public int getItemCount() {
        // Defines how many rows exist; an empty list shows no rows, and a null list would throw
        // here.
        return whatsappDetailsInfo.size();
    }

}
