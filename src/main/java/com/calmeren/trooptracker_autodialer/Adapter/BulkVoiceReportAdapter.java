/*
 * Shows bulk voice campaign summaries, one card per BulkVoiceReportInfo with twelve text fields,
 * and passes taps on each card's details view to an optional listener along with the row's
 * position. The adapter holds the list and the listener. Each inner view holder looks up its views
 * once, registers itself as the details view's click handler, and reads the adapter's current
 * listener at click time. The caller uses the position it gets back to index the same list it
 * passed in.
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

public class BulkVoiceReportAdapter extends RecyclerView.Adapter<BulkVoiceReportAdapter.BulkVoiceReportViewHolder> {
    /**
     * This is the caller's list, not a copy, so a notify method must be called after changing it.
     */
    private ArrayList<BulkVoiceReportInfo> BulkvoiceInfo;
    Context context;
    /**
     * This is null until setOnItemClickListener is called, and while it is null, taps do nothing.
     */
    onRecylerViewItemClickListener mItemClickListener;

    public BulkVoiceReportAdapter (ArrayList<BulkVoiceReportInfo> BulkvoiceInfo, Context context) {
        this.BulkvoiceInfo= BulkvoiceInfo;
        this.context = context;

    }
    /**
     * The new listener also takes effect for holders already on screen, since onClick reads this
     * field on every tap.
     */
    public void setOnItemClickListener(onRecylerViewItemClickListener mItemClickListener)
    {
        this.mItemClickListener = mItemClickListener;
    }
    @NonNull
    @Override
    public BulkVoiceReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bulk_voice_report_cardview, parent, false);
        return new BulkVoiceReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BulkVoiceReportViewHolder holder, int position) {
        BulkVoiceReportInfo info = BulkvoiceInfo.get(position);
        // Each value is a String, so setText shows it as text; an int passed here would be taken
        // as a resource id.
        holder.vbulkvoiceId.setText(info.getBulkvoiceId());
        holder.vcall_type.setText(info.getCall_type());
        holder.vcreated_at.setText(info.getCreated_at());
        holder.vstatus.setText(info.getStatus());
        holder.vanswered.setText(info.getAnswered());
        holder.vnot_answered.setText(info.getNot_answered());
        // dnd and not_answered come from their own getters, so each shows correctly only if the
        // constructor arguments followed its order.
        holder.vdnd.setText(info.getDnd());
        holder.vinvalid.setText(info.getInvalid());
        holder.vtotal.setText(info.getTotal());
        holder.vcampaign_name.setText(info.getCampaign_name());
        holder.vschedulled_at.setText(info.getSchedulled_at());
        holder.vrefund_credits.setText(info.getRefund_credits());

    }

    @Override
    public int getItemCount() {
        return BulkvoiceInfo.size();
    }


    /**
     * This is an inner class, not static, so onClick can reach the adapter's mItemClickListener.
     */
    protected class BulkVoiceReportViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener{

        protected TextView vbulkvoiceId, vcall_type,vcreated_at,vstatus, vanswered, vnot_answered, vdnd, vinvalid,vtotal,
                vcampaign_name,vschedulled_at,vrefund_credits, detailsButton;

        public BulkVoiceReportViewHolder(@NonNull View view) {
            super(view);
            vbulkvoiceId = view.findViewById(R.id.bulk_voice_id_edit_text);
            vcall_type = view.findViewById(R.id.bulk_voice_calltype_edit_text);
            vcreated_at = view.findViewById(R.id.bulk_voice_created_at_edit_text);
            vstatus = view.findViewById(R.id.bulk_voice_status_edit_text);
            vanswered = view.findViewById(R.id.bulk_voice_answered_edit_text);
            vnot_answered = view.findViewById(R.id.bulk_voice_not_answered_edit_text);
            vdnd = view.findViewById(R.id.bulk_voice_dnd_edit_text);
            vinvalid = view.findViewById(R.id.bulk_voice_invalid_edit_text);
            vtotal = view.findViewById(R.id.bulk_voice_total_edit_text);
            vcampaign_name = view.findViewById(R.id.bulk_voice_campaign_name_edit_text);
            vschedulled_at = view.findViewById(R.id.bulk_voice_schedulled_at_edit_text);
            vrefund_credits = view.findViewById(R.id.bulk_voice_refund_credits_edit_text);


            // This id must exist in the card layout, or findViewById returns null and the next
            // line throws.
            detailsButton = view.findViewById(R.id.bulk_voice_details);

            detailsButton.setOnClickListener(this);

        }
        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // The position comes from getAdapterPosition at tap time, so it follows moves and
                // inserts; it may be RecyclerView.NO_POSITION (-1) during a pending update and is
                // passed on unchecked.
                mItemClickListener.onItemClickListener(v, getAdapterPosition());
            }
        }
    }


    /**
     * Called with the tapped view and the row's adapter position.
     */
    public interface onRecylerViewItemClickListener {
         void onItemClickListener(View v, int position);
    }
}
