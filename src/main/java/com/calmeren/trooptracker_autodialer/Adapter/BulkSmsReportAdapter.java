/*
 * Shows bulk SMS campaign summaries, one card per BulkSmsReportInfo with eleven text fields, and
 * reports taps on each card's details view to an optional listener. The adapter holds the list and
 * the listener. Each inner view holder wires its details view to itself when created and, on a
 * click, reads the adapter's current listener and its own position. A caller builds the adapter,
 * sets a listener at any time and uses the position it receives to index the same list.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calmeren.trooptracker_autodialer.R;

import java.util.ArrayList;

public class BulkSmsReportAdapter extends RecyclerView.Adapter<BulkSmsReportAdapter.BulkSmsReportViewHolder> {
    /**
     * This is the caller's list, not a copy, so changes to it show only after a notify call.
     */
    private ArrayList<BulkSmsReportInfo> BulkSmsInfo;
    Context context;
    /**
     * This is null until setOnItemClickListener is called, and onClick drops any tap made before
     * then.
     */
    onRecylerViewItemClickListener mItemClickListener;

    public BulkSmsReportAdapter (ArrayList<BulkSmsReportInfo> BulkSmsInfo, Context context) {
        this.BulkSmsInfo= BulkSmsInfo;
        this.context = context;
    }
    /**
     * This can be called before or after rows exist, since each holder reads this field at click
     * time and keeps no copy of its own.
     */
    public void setOnItemClickListener(onRecylerViewItemClickListener mItemClickListener)
    {
        this.mItemClickListener = mItemClickListener;
    }

    @NonNull
    @Override
    public BulkSmsReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bulksms_report_cardview, parent, false);
        return new BulkSmsReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BulkSmsReportViewHolder holder, int position) {
        BulkSmsReportInfo info = BulkSmsInfo.get(position);
        holder.vbulkSmsId.setText(info.getBulkSmsId());
        holder.vcampaignName.setText(info.getCampaignName());
        holder.vcampaign_type.setText(info.getCampaign_type());
        // count and the other totals are Strings, so setText shows them as text; an int passed to
        // setText would instead be taken as a string resource id.
        holder.vcount.setText(info.getCount());
        holder.vschedule_time.setText(info.getSchedule_time());
        holder.vstatus.setText(info.getStatus());
        holder.vdelivered.setText(info.getDelivered());
        holder.vfailed.setText(info.getFailed());
        holder.vinvalid.setText(info.getInvalid());
        holder.vdnd.setText(info.getDnd());
        holder.vmessage_credits.setText(info.getMessage_credits());
    }

    @Override
    public int getItemCount() {
        return BulkSmsInfo.size();
    }

    public class BulkSmsReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * detailsButton is wired only for clicks; onBindViewHolder sets no text on it.
         */
        protected TextView vbulkSmsId, vcampaignName,vcampaign_type,vcount, vschedule_time, vstatus, vdelivered, vfailed, vinvalid, vdnd, vmessage_credits, detailsButton;



        public BulkSmsReportViewHolder(@NonNull View view) {
            super(view);
            vbulkSmsId = view.findViewById(R.id.bulk_id_edit_text);
            vcampaignName = view.findViewById(R.id.bulk_campaignname_edit_text);
            vcampaign_type = view.findViewById(R.id.bulk_campaigntype_edit_text);
            vcount = view.findViewById(R.id.bulk_count_edit_text);
            vschedule_time = view.findViewById(R.id.bulk_sheduletime_edit_text);
            vstatus = view.findViewById(R.id.bulk_status_edit_text);
            vdelivered = view.findViewById(R.id.bulk_delivered_edit_text);
            vfailed = view.findViewById(R.id.bulk_failed_edit_text);
            vinvalid = view.findViewById(R.id.bulk_invalid_edit_text);
            vdnd = view.findViewById(R.id.bulk_dnd_edit_text);
            vmessage_credits = view.findViewById(R.id.bulk_message_credits_edit_text);


            // The card layout must contain this id, or findViewById returns null and the next line
            // throws.
            detailsButton = view.findViewById(R.id.sms_report_next);

            // The listener is set once per holder; because the holder is reused for other rows,
            // the row is found at click time, not stored here.
            detailsButton.setOnClickListener(this);


        }
        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // getAdapterPosition gives the row this holder shows now, or
                // RecyclerView.NO_POSITION (-1) if that row was removed and not yet laid out
                // again; the value is passed on unchecked.
                mItemClickListener.onItemClickListener(v, getAdapterPosition());
            }
        }
    }
    /**
     * Receives the tapped view and the adapter position of its row.
     */
    public interface onRecylerViewItemClickListener {
        void onItemClickListener(View v, int position);
    }
}
