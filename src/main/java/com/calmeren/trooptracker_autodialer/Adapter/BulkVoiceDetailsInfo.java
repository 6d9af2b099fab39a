/*
 * Holds one number's result in a bulk voice campaign: identifier, number, extension, answer time
 * and status, all Strings that BulkVoiceDetailsAdapter reads when it binds a card. The setters
 * change an item in place, and the adapter shows the change only after it is notified.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

public class BulkVoiceDetailsInfo {
    /**
     * All of these are Strings, stored as passed with no parsing, checking or null handling.
     */
    private String bulkVoiceDetailsId, bulkVoiceDetailsnumber, bulkVoiceDetailsextension,
            bulkVoiceDetailsanswertime,bulkVoiceDetailsstatus;

    /**
     * Argument order is id, number, extension, answertime, status. Since all are Strings, a swap
     * compiles but shows values in the wrong fields.
     */
    public BulkVoiceDetailsInfo(String bulkVoiceDetailsId, String bulkVoiceDetailsnumber, String bulkVoiceDetailsextension,
                                String bulkVoiceDetailsanswertime, String bulkVoiceDetailsstatus ) {

        // Each parameter maps one to one onto the field of the same name.
        this.bulkVoiceDetailsId = bulkVoiceDetailsId;
        this.bulkVoiceDetailsnumber = bulkVoiceDetailsnumber;
        this.bulkVoiceDetailsextension = bulkVoiceDetailsextension;
        this.bulkVoiceDetailsanswertime = bulkVoiceDetailsanswertime;
        this.bulkVoiceDetailsstatus = bulkVoiceDetailsstatus;

    }

    public String getBulkVoiceDetailsId() {
        return bulkVoiceDetailsId;
    }

    public void setBulkVoiceDetailsId(String bulkVoiceDetailsId) {
        this.bulkVoiceDetailsId = bulkVoiceDetailsId;
    }

    public String getBulkVoiceDetailsnumber() {
        return bulkVoiceDetailsnumber;
    }

    public void setBulkVoiceDetailsnumber(String bulkVoiceDetailsnumber) {
        this.bulkVoiceDetailsnumber = bulkVoiceDetailsnumber;
    }

    public String getBulkVoiceDetailsextension() {
        return bulkVoiceDetailsextension;
    }

    public void setBulkVoiceDetailsextension(String bulkVoiceDetailsextension) {
        this.bulkVoiceDetailsextension = bulkVoiceDetailsextension;
    }

    /**
     * This returns the same text it was given; no time parsing or formatting happens here.
     */
    public String getBulkVoiceDetailsanswertime() {
        return bulkVoiceDetailsanswertime;
    }

    public void setBulkVoiceDetailsanswertime(String bulkVoiceDetailsanswertime) {
        this.bulkVoiceDetailsanswertime = bulkVoiceDetailsanswertime;
    }

    public String getBulkVoiceDetailsstatus() {
        return bulkVoiceDetailsstatus;
    }

    public void setBulkVoiceDetailsstatus(String bulkVoiceDetailsstatus) {
        this.bulkVoiceDetailsstatus = bulkVoiceDetailsstatus;
    }
}
