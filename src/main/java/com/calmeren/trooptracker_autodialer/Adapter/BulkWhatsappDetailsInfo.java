package com.calmeren.trooptracker_autodialer.Adapter;

/**
 * Model class for one row of the bulk WhatsApp details RecyclerView.
 */
public class BulkWhatsappDetailsInfo {

    /**
     * All values are kept as display strings; nothing is parsed or checked here.
     */
    private String wa_details_number, wa_details_status, wa_details_scheduled_time  ;

    /**
     * Arguments are stored as given, including null or empty strings.
     */
    public BulkWhatsappDetailsInfo(String wa_details_number, String wa_details_status, String wa_details_scheduled_time  ) {
        this.wa_details_number = wa_details_number;
        this.wa_details_status = wa_details_status;
        this.wa_details_scheduled_time = wa_details_scheduled_time;

    }

    /* Getters */
    public String getwa_details_number() {  return wa_details_number;}

    public String getwa_details_status() { return wa_details_status;}

    public String getwa_details_scheduled_time() { return wa_details_scheduled_time; }

    /*
    Setters - call notifyDataSetChanged() on the adapter after changing an item, otherwise the list is not redrawn.
   */
    public void setwa_details_number(String wa_details_number) {
        // Changing a field alone does not redraw an already bound row.
        this.wa_details_number = wa_details_number;
    }

    public void setwa_details_status (String wa_details_status ) {
        this.wa_details_status = wa_details_status ;
    }

    public void setwa_details_scheduled_time (String wa_details_scheduled_time) {  this.wa_details_scheduled_time = wa_details_scheduled_time; }


}
