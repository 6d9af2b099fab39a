/*
 * Holds one bulk SMS campaign summary: identifier, name, type, count, schedule time, status, the
 * delivered, failed, invalid and dnd counts, and message credits, all as Strings.
 * BulkSmsReportAdapter reads each value through its getter to fill one card. The setters change an
 * item in place, and the adapter must then be notified before the card redraws.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

public class BulkSmsReportInfo {
    /**
     * Every value, counts included, is a String; nothing here parses, checks or trims it, and
     * nulls are kept as passed.
     */
    private String bulkSmsId, campaignName, campaign_type, count, schedule_time, status, delivered,failed, invalid,dnd, message_credits;

    /**
     * Argument order matters: all eleven are Strings, so swapping two of them still compiles but
     * shows values in the wrong fields.
     */
    public BulkSmsReportInfo(String bulkSmsId, String campaignName, String campaign_type, String count, String schedule_time,
                             String status, String delivered, String failed, String invalid,String dnd, String message_credits) {
        // Fields are filled in parameter order, so the nth argument of the call lands in the nth
        // field listed above.
        this.bulkSmsId = bulkSmsId;
        this.campaignName = campaignName;
        this.campaign_type = campaign_type;
        this.count = count;
        this.schedule_time = schedule_time;
        this.status = status;
        this.delivered = delivered;
        this.failed= failed;
        this.invalid = invalid;
        this.dnd = dnd;
        this.message_credits = message_credits;

    }

    public String getDnd() {
        return dnd;
    }

    public void setDnd(String dnd) {
        this.dnd = dnd;
    }

    public String getBulkSmsId() {
        return bulkSmsId;
    }

    public void setBulkSmsId(String bulkSmsId) {
        this.bulkSmsId = bulkSmsId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public String getCampaign_type() { return campaign_type; }

    public void setCampaign_type(String campaign_type) {
        this.campaign_type = campaign_type;
    }

    /**
     * count is text such as "250", not a number, so any arithmetic on it needs parsing first.
     */
    public String getCount() { return count; }

    public void setCount(String count) {
        this.count = count;
    }

    public String getSchedule_time() { return schedule_time; }

    public void setSchedule_time(String schedule_time) {
        this.schedule_time = schedule_time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDelivered() {
        return delivered;
    }

    public void setDelivered(String delivered) {
        this.delivered = delivered;
    }

    public String getFailed() {
        return failed;
    }

    public void setFailed(String failed) {
        this.failed = failed;
    }

    public String getInvalid() {
        return invalid;
    }

    public void setInvalid(String invalid) {
        this.invalid = invalid;
    }

    /**
     * This is shown as given in the card's credits field, with no unit or format applied.
     */
    public String getMessage_credits() {
        return message_credits;
    }

    public void setMessage_credits(String message_credits) {
        this.message_credits = message_credits;
    }
}
