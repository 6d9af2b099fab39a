package com.calmeren.trooptracker_autodialer.Adapter;

/**
 * Model class for one row of the IVR queue report RecyclerView.
 */
public class IvrQueueReportInfo {

    private String IvrId, type, channelId,  number, queueStatus ;

    /**
     * Argument order is IvrId, type, number, queueStatus, channelId; channelId comes last even
     * though its field is declared before number.
     */
    public IvrQueueReportInfo(String IvrId, String type, String number, String queueStatus, String channelId) {
        this.IvrId = IvrId;
        this.type = type;
        this.channelId = channelId;
        this.number = number;
        this.queueStatus = queueStatus;

    }

    /* Getters */
    public String getIvrId() {  return IvrId;}
    public void setIvrId(String IvrId) {
        this.IvrId = IvrId;
    }

    public String gettype() { return type;}

    public String getchannelId() { return channelId; }

    public String getnumber() { return number; }

    /**
     * Named getStatus but returns queueStatus; setStatus writes the same field.
     */
    public String getStatus() { return queueStatus; }


    /*
    Setters - call notifyDataSetChanged() on the adapter after changing an item, otherwise the list is not redrawn.
   */

    public void settype(String type) {
        this.type = type;
    }

    public void setchannelId(String channelId) {  this.channelId = channelId; }

    public void setnumber(String number) {  this.number = number; }

    /**
     * This writes queueStatus, the field shown in the status view.
     */
    public void setStatus(String queueStatus) {  this.queueStatus = queueStatus; }




}
