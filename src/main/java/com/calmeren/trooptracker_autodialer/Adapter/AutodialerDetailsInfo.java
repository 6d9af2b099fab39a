/*
 * Mutable holder for one dialed number's status and duration, read by AutodialerDetailsAdapter
 * when it binds a row.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

public class AutodialerDetailsInfo {
    private String autodialer_details_status;
    private String autodialer_details_duration;
    private String autodialer_details_number;

    /**
     * Arguments come as number, status, duration, which is not the order the fields are declared
     * in.
     */
    public  AutodialerDetailsInfo(String autodialer_detail_number,String details_status,String details_duration){

        this.autodialer_details_number=autodialer_detail_number;
        this.autodialer_details_status = details_status;
        this.autodialer_details_duration=details_duration;


    }
    public String getautodialer_details_number() {
        return autodialer_details_number;
    }
    public String getautodialer_details_status() {
        return autodialer_details_status;
    }


    public String getAutodialer_details_duration() {
        return autodialer_details_duration;
    }

    /**
     * The setters change only this object; a visible row updates only once the adapter rebinds it.
     */
    public void setAutodialer_details_duration(String autodialer_details_duration) {
        this.autodialer_details_duration = autodialer_details_duration;
    }

    public void setautodialer_details_number(String autodialer_details_number) {
        this.autodialer_details_number = autodialer_details_number;
    }


    public void setautodialer_details_status(String autodialer_details_status) {
        this.autodialer_details_status = autodialer_details_status;
    }
}
