/*
 * Shows phone-brand compatibility entries as cards in a RecyclerView, one card per list item.
 * onCreateViewHolder inflates the card, and its holder looks up three text views once.
 * onBindViewHolder then writes the brand name and the two compatibility strings of the item at
 * that position into them.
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

public class MobileCompatibilityAdapter extends RecyclerView.Adapter<MobileCompatibilityAdapter.MobileCompatibilityViewHolder> {

    /**
     * Held by reference, not copied, so the item count and bound values follow the caller's list
     * as of its last notify call.
     */
    private ArrayList<MobileCompatibilityInfo> mobileCompatibilityInfo;
    Context context;

    public MobileCompatibilityAdapter(ArrayList<MobileCompatibilityInfo> mInfo, Context context) {
        this.mobileCompatibilityInfo = mInfo;
        this.context = context;
    }

    @Override
    public MobileCompatibilityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mobile_compatibility_cardview, parent, false);

        return new MobileCompatibilityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MobileCompatibilityViewHolder holder, int position) {
        MobileCompatibilityInfo info = mobileCompatibilityInfo.get(position);
        holder.brand_name.setText(info.get_brand_name());
        // The getters are read by name, so the constructor's app-before-rec argument order has no
        // bearing on which view gets which value.
        holder.txt_rec_compatibility.setText(info.get_rec_compatibility());
        holder.txt_app_compatibility.setText(info.get_app_compatibility());
    }

    @Override
    public int getItemCount() {
        return mobileCompatibilityInfo.size();
    }

    public class MobileCompatibilityViewHolder extends RecyclerView.ViewHolder {

        protected TextView brand_name;
        protected TextView txt_rec_compatibility;
        protected TextView txt_app_compatibility;

        public MobileCompatibilityViewHolder(View itemView) {
            super(itemView);

            brand_name = itemView.findViewById(R.id.et_mobile_brand);
            txt_rec_compatibility = itemView.findViewById(R.id.et_rec_compatibility);
            txt_app_compatibility = itemView.findViewById(R.id.et_app_compatibility);
        }
    }
}
