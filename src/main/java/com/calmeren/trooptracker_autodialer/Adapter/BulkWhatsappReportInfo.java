/*
 * Holds one bulk WhatsApp campaign row as eight strings. The constructor fills them, and
 * BulkWhatsappReportAdapter.onBindViewHolder copies every getter into its matching TextView. A
 * setter changes a field in place, but the list only shows the new value after the adapter rebinds
 * that item.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

/**
 * Model class for one row of the bulk WhatsApp report RecyclerView.
 */
public class BulkWhatsappReportInfo {

    private String bulkWaId, campaignName, campaign_type,  total, scheduled_time, status, agentName, message;

    /**
     * The argument order is not the field order. agentName comes second, message fifth and
     * campaign_type sixth, so callers must follow this signature rather than the field list.
     * Swapping two of them compiles fine and just shows the text under the wrong label.
     */
    public BulkWhatsappReportInfo(String bulkWaId, String agentName, String campaignName, String total, String message, String campaign_type,
                                  String scheduled_time, String Status) {
        this.bulkWaId = bulkWaId;
        this.campaignName = campaignName;
        this.campaign_type = campaign_type;
        this.total = total;
        this.scheduled_time = scheduled_time;
        this.status = Status;
        this.agentName = agentName;
        this.message = message;


    }

    /* Getters */
    public String getbulkWaId() {  return bulkWaId;}

    public String getCampaignName() { return campaignName;}

    public String getCampaign_type() { return campaign_type; }

    /**
     * total is kept as text and the adapter shows it unchanged, so no number parsing or formatting
     * happens anywhere in this path.
     */
    public String gettotal() { return total; }

    public String getscheduled_time() { return scheduled_time; }

    public String getStatus() { return status; }

    public String getagentName() { return agentName; }

    public String getmessage() { return message; }




    /*
    Setters - call notifyDataSetChanged() on the adapter after changing an item, otherwise the list is not redrawn.
   */
    public void setbulkWaId(String bulkWaId) {
        this.bulkWaId = bulkWaId;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public void setCampaign_type(String campaign_type) {
        this.campaign_type = campaign_type;
    }

    public void settotal(String total) {  this.total = total; }

    public void setscheduled_time(String scheduled_time) {  this.scheduled_time = scheduled_time; }

    public void setStatus(String status) {  this.status = status; }

    public void setagentName(String agentName) {  this.agentName = agentName; }

    public void setmessage(String message) {  this.message = message; }

}
