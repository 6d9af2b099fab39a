/*
 * Holds one bulk voice campaign summary: identifier, call type, creation time, status, the
 * answered, not answered, invalid, dnd and total counts, campaign name, schedule time and refund
 * credits, all as Strings. BulkVoiceReportAdapter reads each value through its getter to fill one
 * card. The setters change an item in place, and the adapter must be notified before the card
 * redraws.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

public class BulkVoiceReportInfo {
    /**
     * These are stored as Strings with no parsing or checks, and nulls are kept as passed.
     */
    private String bulkvoiceId, call_type,created_at,
            status, answered,not_answered,invalid, dnd,  total,campaign_name,schedulled_at,refund_credits;

    /**
     * Parameter order differs from the field list: dnd comes before not_answered. Callers must
     * pass dnd as the sixth argument and not_answered as the seventh, or the two fields show each
     * other's value.
     */
    public BulkVoiceReportInfo(String bulkvoiceId, String call_type, String created_at, String status,
                               String answered, String dnd, String not_answered, String invalid,String total,
                               String campaign_name, String schedulled_at, String refund_credits) {
        // Assignments are by name, so their order here does not matter; only the parameter order
        // decides which argument lands in which field.
        this.bulkvoiceId = bulkvoiceId;
        this.call_type = call_type;
        this.created_at = created_at;
        this.answered = answered;
        this.dnd = dnd;
        this.status = status;
        this.not_answered = not_answered;
        this.invalid = invalid;
        this.total = total;
        this.campaign_name = campaign_name;
        this.schedulled_at = schedulled_at;
        this.refund_credits = refund_credits;
    }


    public String getBulkvoiceId() {
        return bulkvoiceId;
    }

    public void setBulkvoiceId(String bulkvoiceId) {
        this.bulkvoiceId = bulkvoiceId;
    }

    public String getCall_type() {
        return call_type;
    }

    public void setCall_type(String call_type) {
        this.call_type = call_type;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAnswered() {
        return answered;
    }

    public void setAnswered(String answered) {
        this.answered = answered;
    }

    /**
     * Returns the sixth constructor argument.
     */
    public String getDnd() {
        return dnd;
    }

    public void setDnd(String dnd) {
        this.dnd = dnd;
    }

    /**
     * Returns the seventh constructor argument.
     */
    public String getNot_answered() {
        return not_answered;
    }

    public void setNot_answered(String not_answered) {
        this.not_answered = not_answered;
    }

    public String getInvalid() {
        return invalid;
    }

    public void setInvalid(String invalid) {
        this.invalid = invalid;
    }

    /**
     * total is stored on its own, not computed from answered, not_answered, dnd and invalid, so it
     * need not equal their sum.
     */
    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getCampaign_name() {
        return campaign_name;
    }

    public void setCampaign_name(String campaign_name) {
        this.campaign_name = campaign_name;
    }

    public String getSchedulled_at() {
        return schedulled_at;
    }

    public void setSchedulled_at(String schedulled_at) {
        this.schedulled_at = schedulled_at;
    }

    /**
     * This is returned as given, with no numeric conversion.
     */
    public String getRefund_credits() {
        return refund_credits;
    }

    public void setRefund_credits(String refund_credits) {
        this.refund_credits = refund_credits;
    }
}
