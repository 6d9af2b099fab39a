/*
 * Shows per-number SMS delivery rows in a RecyclerView, one card per BulkSmsDetailsInfo with its
 * number, status and update time. RecyclerView calls onCreateViewHolder to inflate a card and
 * cache its three TextViews in a holder. It then calls onBindViewHolder to copy one item's Strings
 * into that holder whenever the row comes into view, and getItemCount bounds the positions it asks
 * for.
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

public class BulkSmsDetailsAdapter extends RecyclerView.Adapter<BulkSmsDetailsAdapter.BulkSmsDetailViewHolder> {
    /**
     * This is the caller's list itself, not a copy, so after changing it the caller must call a
     * notify method before the rows redraw.
     */
    private ArrayList<BulkSmsDetailsInfo> BulkSmseDetailsInfo;
    Context context;

    public BulkSmsDetailsAdapter (ArrayList<BulkSmsDetailsInfo> BulkSmseDetailsInfo, Context context) {
        this.BulkSmseDetailsInfo = BulkSmseDetailsInfo;
        this.context = context;
    }

    @NonNull
    @Override
    public BulkSmsDetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to itself; passing parent still
        // lets the card's layout parameters be resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bulk_sms_details_cardview, parent, false);
        return new BulkSmsDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BulkSmsDetailViewHolder holder, int position) {
        // position runs from 0 to getItemCount() minus one, so with three items it is 0, 1 or 2.
        BulkSmsDetailsInfo info = BulkSmseDetailsInfo.get(position);
        holder.bulk_sms_detailsnumber.setText(info.getBulk_sms_detailsnumber());
        holder.bulk_sms_detailsstatus.setText(info.getBulk_sms_detailsstatus());
        holder.bulk_sms_detailsupdated_at.setText(info.getBulk_sms_detailsupdated_at());
    }

    @Override
    public int getItemCount() {
        // With an empty list this returns 0, and onBindViewHolder is never called.
        return BulkSmseDetailsInfo.size();
    }

    public class BulkSmsDetailViewHolder extends RecyclerView.ViewHolder  {

        protected TextView bulk_sms_detailsnumber, bulk_sms_detailsstatus, bulk_sms_detailsupdated_at;

        public BulkSmsDetailViewHolder(@NonNull View view) {
            // The lookups below run once per holder, so rebinding a recycled row does no view
            // searches.
            super(view);
            bulk_sms_detailsnumber = view.findViewById(R.id.bulk_sms_details_number_edit_text);
            bulk_sms_detailsstatus = view.findViewById(R.id.bulk_sms_details_status_edit_text);
            bulk_sms_detailsupdated_at = view.findViewById(R.id.bulk_sms_details_updated_at_edit_text);
        }
    }
}
