/*
 * Holds one campaign's display strings, set once through the constructor and read through getters,
 * with no setters. Every value is kept as text exactly as passed, including the pending counts and
 * the creation time.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

/**
 * Model class for one campaign card of RecyclerViewAdapter.
 */
public class ClientInfo {

    private String campaignname, status, pending, createdAt, totalPending;

    public ClientInfo(String campaignname, String status, String pending, String createdAt, String totalPending) {
        this.campaignname = campaignname;
        this.status = status;
        this.pending = pending;
        this.createdAt = createdAt;
        this.totalPending = totalPending;
    }

    public String getcampaignname() {
        return campaignname;
    }

    public String getStatus() {
        return status;
    }

    public String getPending() {
        return pending;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getTotalPending() {
        return totalPending;
    }
}
