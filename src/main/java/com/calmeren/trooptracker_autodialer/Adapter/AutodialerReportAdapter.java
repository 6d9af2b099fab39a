/*
 * Shows autodialer campaign summaries in a RecyclerView, one card per AutodialerReportInfo, with
 * its id, campaign name, type, call confirmation and time. Each card has a details control. Clicks
 * on it pass through the ViewHolder to the listener set with setOnItemClickListener, along with
 * the adapter position, so the handler can find the campaign in its own list.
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

public class AutodialerReportAdapter extends RecyclerView.Adapter<AutodialerReportAdapter.AutodialerReportViewHolder>{
    Context context;
    private ArrayList<AutodialerReportInfo> AutodialerInfo;
    /**
     * Null until set; clicks before then do nothing.
     */
    onRecylerViewItemClickListener mItemClickListener;


    public AutodialerReportAdapter(ArrayList<AutodialerReportInfo> autodialerReportInfos,Context c) {
        AutodialerInfo=autodialerReportInfos;
        context=c;

    }
    public void setOnItemClickListener(onRecylerViewItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public AutodialerReportAdapter.AutodialerReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.autodialer_report_cardview, parent, false);
        return new AutodialerReportViewHolder(v);

    }

    @Override
    public void onBindViewHolder(AutodialerReportAdapter.AutodialerReportViewHolder holder, int position) {

        AutodialerReportInfo iCurrent = AutodialerInfo.get(position);

        holder.vautodialerId.setText(iCurrent.getAutodialerId());
        holder.vcampaignName.setText(iCurrent.getCampaignName());
        holder.vcampaignType.setText(iCurrent.getCampaignType());
        // vcallConformation shows the record's call-confirmation value.
        holder.vcallConformation.setText(iCurrent.getCallConfirmation());
        holder.vtime.setText(iCurrent.getTime());



    }

    @Override
    public int getItemCount() {
        return AutodialerInfo.size();
    }


    public class AutodialerReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        /**
         * detailsButton is a TextView used as a button and gets no text on bind.
         */
        protected TextView vautodialerId,vcampaignName, vcampaignType,vcallConformation,vtime,detailsButton;

        public  AutodialerReportViewHolder(View v) {
            super(v);
            vautodialerId = v.findViewById(R.id.autodialer_id_edit_text);
            vcampaignName = v.findViewById(R.id.autodialer_campaignname_edit_text);
            vcampaignType= v.findViewById(R.id.autodialer_campaign_type_edit_text);
            vcallConformation = v.findViewById(R.id.autodialer_call_confirmation_edit_text);
            vtime = v.findViewById(R.id.autodialer_time_edit_text);
             detailsButton = v.findViewById(R.id.dialer_report_next);

            // Only the details control forwards clicks; the other views have no handler.
            detailsButton.setOnClickListener(this);

        }



            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // The position can be NO_POSITION (-1) while a layout update is pending.
                    mItemClickListener.onItemClickListener(v,getAdapterPosition());
                }

            }


        }

    // Callback for clicks on the details button
    public interface onRecylerViewItemClickListener {
        void onItemClickListener(View view, int position);
        }
    }
