/*
 * Carries the four strings shown on one call-detail card: number, extension, answer time and call
 * status.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

public class ObdIvrDetailsInfo {
    private String obd_details_number;
    private String obd_details_extension;
    private String obd_details_answer_time;
    private String obd_details_call_status;


    /**
     * Arguments are stored in field order. The second, named extension, becomes
     * obd_details_extension, which getobd_details_extension returns to the adapter.
     */
    public ObdIvrDetailsInfo(String obd_details_number, String extension, String obd_details_answer_time, String obd_details_call_status
    ) {
        this.obd_details_number = obd_details_number;
        this.obd_details_extension = extension;
        this.obd_details_answer_time = obd_details_answer_time;
        this.obd_details_call_status = obd_details_call_status;

    }

    public String getobd_details_number() {
        return obd_details_number;
    }

    public String getobd_details_extension() {
        return obd_details_extension;
    }

    public String getobd_details_answer_time() {
        return obd_details_answer_time;
    }

    public String getObd_details_call_status() {
        return obd_details_call_status;
    }

    /**
     * These setters update a record in place. The adapter shows the change only when that row is
     * bound again.
     */
    public void setObd_details_call_status(String obd_details_call_status) {
        this.obd_details_call_status = obd_details_call_status;
    }

    public void setobd_details_number(String obd_details_number) {
        this.obd_details_number = obd_details_number;
    }

    public void setobd_details_extension(String extension) {
        this.obd_details_extension = extension;
    }

    public void setobd_details_answer_time(String obd_details_answer_time) {
        this.obd_details_answer_time = obd_details_answer_time;
    }

}
