/*
 * Holds one SMS delivery row: a number, a status and an update time, all kept as Strings and read
 * by BulkSmsDetailsAdapter when it binds a card.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

public class BulkSmsDetailsInfo {
    /**
     * These are Strings so they reach TextView.setText as text; nothing here parses or checks
     * them, and a null is stored as given.
     */
    private String bulk_sms_detailsnumber, bulk_sms_detailsstatus, bulk_sms_detailsupdated_at;
    /**
     * The order is number, status, then update time; all three are Strings, so a swap still
     * compiles.
     */
    public BulkSmsDetailsInfo(String bulk_sms_detailsnumber, String bulk_sms_detailsstatus, String bulk_sms_detailsupdated_at) {
        this.bulk_sms_detailsnumber = bulk_sms_detailsnumber;
        this.bulk_sms_detailsstatus = bulk_sms_detailsstatus;
        this.bulk_sms_detailsupdated_at = bulk_sms_detailsupdated_at;
    }
    public String getBulk_sms_detailsnumber() {
        return bulk_sms_detailsnumber;
    }

    public void setBulk_sms_detailsnumber(String bulk_sms_detailsnumber) {
        this.bulk_sms_detailsnumber = bulk_sms_detailsnumber;
    }

    public String getBulk_sms_detailsstatus() {
        return bulk_sms_detailsstatus;
    }

    public void setBulk_sms_detailsstatus(String bulk_sms_detailsstatus) {
        this.bulk_sms_detailsstatus = bulk_sms_detailsstatus;
    }

    public String getBulk_sms_detailsupdated_at() {
        return bulk_sms_detailsupdated_at;
    }

    public void setBulk_sms_detailsupdated_at(String bulk_sms_detailsupdated_at) {
        this.bulk_sms_detailsupdated_at = bulk_sms_detailsupdated_at;
    }

}
