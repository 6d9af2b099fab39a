/*
 * Shows the per-number results of a bulk voice campaign, one card per BulkVoiceDetailsInfo with
 * identifier, number, extension, answer time and status. onCreateViewHolder inflates a card and
 * caches its five TextViews in a holder. onBindViewHolder then copies one item's Strings into it
 * each time the holder is shown for a position below getItemCount. No clicks are handled here.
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

public class BulkVoiceDetailsAdapter extends RecyclerView.Adapter<BulkVoiceDetailsAdapter.BulkVoiceDetailsViewHolder> {
    /**
     * This is the caller's list, not a copy, so the adapter must be notified after the list
     * changes.
     */
    private ArrayList<BulkVoiceDetailsInfo> BulkvoiceDetailsInfo;
    Context context;

    public BulkVoiceDetailsAdapter (ArrayList<BulkVoiceDetailsInfo> BulkvoiceDetailsInfo, Context context) {
        this.BulkvoiceDetailsInfo= BulkvoiceDetailsInfo;
        this.context = context;
    }

    @NonNull
    @Override
    public BulkVoiceDetailsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bulk_voice_details_cardview, parent, false);
        return new BulkVoiceDetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BulkVoiceDetailsViewHolder holder, int position) {
        // For a list of five items, position runs from 0 to 4.
        BulkVoiceDetailsInfo info = BulkvoiceDetailsInfo.get(position);
        holder.bulkVoiceDetailsId.setText(info.getBulkVoiceDetailsId());
        holder.bulkVoiceDetailsnumber.setText(info.getBulkVoiceDetailsnumber());
        holder.bulkVoiceDetailsextension.setText(info.getBulkVoiceDetailsextension());
        holder.bulkVoiceDetailsanswertime.setText(info.getBulkVoiceDetailsanswertime());
        holder.bulkVoiceDetailsstatus.setText(info.getBulkVoiceDetailsstatus());

    }

    @Override
    public int getItemCount() {
        // An empty list gives zero, so no card is bound.
        return BulkvoiceDetailsInfo.size();
    }

    public class BulkVoiceDetailsViewHolder extends RecyclerView.ViewHolder {

        protected TextView bulkVoiceDetailsId, bulkVoiceDetailsnumber,
                bulkVoiceDetailsextension, bulkVoiceDetailsanswertime, bulkVoiceDetailsstatus;

        public BulkVoiceDetailsViewHolder(@NonNull View view) {
            super(view);

            // These ids are looked up inside this card only, so sharing id names with other card
            // layouts does not mix rows.
            bulkVoiceDetailsId = view.findViewById(R.id.bulk_id_edit_text);
            // The number is read into the view with the campaignnumber id.
            bulkVoiceDetailsnumber = view.findViewById(R.id.bulk_campaignnumber_edit_text);
            bulkVoiceDetailsextension = view.findViewById(R.id.bulk_extension_edit_text);
            bulkVoiceDetailsanswertime = view.findViewById(R.id.bulk_answertime_edit_text);
            bulkVoiceDetailsstatus = view.findViewById(R.id.bulk_status_edit_text);

        }
    }
}
