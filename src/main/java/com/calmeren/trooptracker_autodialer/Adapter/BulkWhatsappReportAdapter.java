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
 * RecyclerView adapter that shows the bulk WhatsApp campaign report.
 * <p>
 * onCreateViewHolder - this sets the resource layout file for each individual items of the
 * RecyclerView.
 * <p>
 * onBindViewHolder - this function is used to do the data mapping for each items of the
 * RecyclerView.
 */

public class BulkWhatsappReportAdapter extends RecyclerView.Adapter<BulkWhatsappReportAdapter.BulkWatsappReportViewHolder> {

    /* List of objects shown by the RecyclerView. */
    private ArrayList<BulkWhatsappReportInfo> BulkWaInfo;
    Context context;

    /**
     * Null until setOnItemClickListener is called; clicks are ignored while it is null.
     */
    onRecylerViewItemClickListener mItemClickListener;

    /**
     * The list is held by reference, so items added or removed elsewhere change what
     * getItemCount() reports.
     */
    public BulkWhatsappReportAdapter(ArrayList<BulkWhatsappReportInfo> list, Context context) {
        this.BulkWaInfo = list;
        this.context =context;
    }


    //This a custom ViewHolder for this adapter to bind the views
    public class BulkWatsappReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Every one of these is rewritten in onBindViewHolder, so a recycled holder never keeps
         * values from another row.
         */
        protected TextView vbulkWaId, vcampaignName, vcampaign_type, vtotal,vschedule_time, vstatus, vmessage, vagentname;
        protected TextView detailsButton;

        public BulkWatsappReportViewHolder(View v) {
            super(v);

            vbulkWaId = v.findViewById(R.id.wa_id_edit_text);
            vcampaignName = v.findViewById(R.id.wa_campaignname_edit_text);
            vcampaign_type = v.findViewById(R.id.wa_campaign_type_edit_text);
            vtotal = v.findViewById(R.id.wa_total_edit_text);
            vschedule_time = v.findViewById(R.id.wa_scheduled_time_edit_text);
            vstatus = v.findViewById(R.id.wa_status_edit_text);

            vmessage = v.findViewById(R.id.wa_message_edit_text);
            vagentname = v.findViewById(R.id.wa_agentname_edit_text);
            // Only this view gets the click listener; taps on the rest of the card do nothing.
            detailsButton = v.findViewById(R.id.whatsapp_details);


            // Registered once when the holder is created, not per bind, so a recycled holder keeps
            // one listener.
            detailsButton.setOnClickListener(this);


        }

        @Override
        public void onClick(View view) {
            // The listener is read at click time, so one set after the rows are bound still
            // receives clicks.
            if(mItemClickListener != null){
                // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or laid out, so the listener must check for it before indexing the list.
                mItemClickListener.onItemClickListener(view, getAdapterPosition());
            }
        }

    }


    @Override
    public BulkWatsappReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        //Creating a view layout from the resource (model) layout file.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bulkwhatsapp_report_cardview,parent,false);
        //returning our view file to the populating function for the items of the RecyclerView
        return new BulkWatsappReportViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BulkWatsappReportViewHolder holder, int position) {
        // Row order in the list is the order shown; the position passed to the click listener
        // indexes this same list.
        BulkWhatsappReportInfo wa_info = BulkWaInfo.get(position);
        holder.vbulkWaId.setText(wa_info.getbulkWaId());
        holder.vcampaignName.setText(wa_info.getCampaignName());
        holder.vcampaign_type.setText(wa_info.getCampaign_type());
        // The total is stored as a String, so setText(CharSequence) is used and no resource id
        // lookup happens.
        holder.vtotal.setText(wa_info.gettotal());
        holder.vschedule_time.setText(wa_info.getscheduled_time());
        holder.vstatus.setText(wa_info.getStatus());
        holder.vmessage.setText(wa_info.getmessage());
        holder.vagentname.setText(wa_info.getagentName());
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows; a null list would throw here.
        return BulkWaInfo.size();
    }

    /* Callback for clicks on the details button of an item. */
    public interface onRecylerViewItemClickListener {
        /**
         * The view passed is the clicked details button, not the whole card.
         */
        void onItemClickListener(View view, int position);
    }
    public void setOnItemClickListener(onRecylerViewItemClickListener mItemClickListener) {
       this.mItemClickListener = mItemClickListener;
    }



}
