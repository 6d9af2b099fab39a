/*
 * Binds a list of per-number call detail records to cards in a RecyclerView. Each card is inflated
 * once per view holder, which caches four text views. On bind, the record at the given position
 * fills number, extension, answer time and call status. No click handling is attached, so the
 * cards only display data.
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

public class ObdIvrDetailsAdapter extends RecyclerView.Adapter<ObdIvrDetailsAdapter.ObdIvrDetailViewHolder> {

    /**
     * The caller's list, kept by reference. getItemCount reads its current size each time, so the
     * list must not be shortened before the next bind without notifying the RecyclerView.
     */
    private ArrayList<ObdIvrDetailsInfo> ObdDetailsInfo;
    Context context;

    public ObdIvrDetailsAdapter(ArrayList<ObdIvrDetailsInfo> ObdDetailsInfo, Context context) {
        this.ObdDetailsInfo = ObdDetailsInfo;
        this.context = context;
    }

    @Override
    public ObdIvrDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.obd_ivr_detail_report_cardview, parent, false);

        return new ObdIvrDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ObdIvrDetailViewHolder holder, int position) {
        ObdIvrDetailsInfo info = ObdDetailsInfo.get(position);
        holder.vNumber.setText(info.getobd_details_number());
        holder.vExtension.setText(info.getobd_details_extension());
        holder.vAnswerTime.setText(info.getobd_details_answer_time());
        holder.vCallStatus.setText(info.getObd_details_call_status());
    }

    @Override
    public int getItemCount() {

        return ObdDetailsInfo.size();

    }

    public class ObdIvrDetailViewHolder extends RecyclerView.ViewHolder {

        protected TextView vNumber;
        protected TextView vExtension;
        protected TextView vAnswerTime;
        protected TextView vCallStatus;

        /**
         * Looks up the views once here, so that onBindViewHolder, which runs again on every reuse,
         * only sets text. An id missing from the layout leaves its field null, and the first bind
         * then throws.
         */
        public ObdIvrDetailViewHolder(View itemView) {
            super(itemView);

            vNumber = itemView.findViewById(R.id.obd_ivr_details_number_edit_text);
            vExtension = itemView.findViewById(R.id.obd_ivr_details_extension_edit_text);
            vAnswerTime = itemView.findViewById(R.id.obd_ivr_details_answer_time_edit_text);
            vCallStatus = itemView.findViewById(R.id.obd_ivr_details_call_status_edit_text);
        }


    }
}
