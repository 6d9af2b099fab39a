/*
 * Keeps a local SQLite store for the dialer app. It creates seventeen tables, builds a JSON upload
 * of rows not yet synced, and reads lookup lists such as statuses, agents, voice clips, SMS
 * templates and sender ids into string arrays. table_structure first seeds two registry tables:
 * table_name_list names ten syncable tables, and table_column_list names the columns of each. It
 * then walks that registry and copies every row whose sync column is 'NO'. get_data reads the
 * lookup tables directly and does not use the registry. Both methods overwrite the same four
 * fields from the "UserData" preferences, and each closes its database handle before returning.
 */
package com.calmeren.trooptracker_autodialer.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calmeren.trooptracker_autodialer.model.debugMode;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper subclass. The framework calls onCreate the first time getWritableDatabase or
 * getReadableDatabase opens a file named DB_NAME that has no schema yet, and calls onUpgrade when
 * the version passed to super is higher than the stored one.
 */
public class CloudDatabase extends SQLiteOpenHelper{
    /**
     * Name of the database file. Every helper built with this class, including the second instance
     * that get_data creates, opens this same file.
     */
    public static final String DB_NAME = "Alex_Database";
    /**
     * Column names shared by many tables. Sync must stay "sync", because table_structure selects
     * unsynced rows with the literal text "sync= 'NO'" rather than with this constant.
     */
    public static final String User_Id = "user_id";
    public static final String Live_Time = "live_time";
    public static final String App_Time = "app_time";
    public static final String Created_At = "created_at";
    public static final String Updated_At = "updated_at";
    public static final String Sync="sync";




    /**
     * Not read by the helper. The constructor passes the literal 1, so raising this field alone
     * does not make onUpgrade run.
     */
    final int Version = 1;
    /**
     * Context kept from construction. It opens the "UserData" preferences and is passed to every
     * debugMode log call.
     */
    Context db_context;

    public CloudDatabase(Context context)
    {

        // A null cursor factory selects the default cursor. Version 1 is the schema version;
        // raising it makes onUpgrade drop and rebuild every table.
        super(context,DB_NAME,null,1);

        db_context=context;

    }

    /*---------------Mca_Status---------------------------------*/

    public static final String Table_Mca_Status = "mca_statuses";

    /**
     * Instance fields rather than static ones, so these names are only reachable through a
     * CloudDatabase object. onCreate and get_data use them that way.
     */
    public final String Mca_Status_Id = "id";
    public final String Mca_Status_Name = "name";

    /*---------------Mca_Category---------------------------------*/

    public static final String Table_Mca_Category = "mca_categories";

    public final String Mca_Category_Id = "id";
    public final String Mca_Category_Name = "name";


    /*---------------Mca_Priority---------------------------------*/

    public static final String Table_Mca_Priority = "mca_priorities";

    public final String Mca_Priority_Id = "id";
    public final String Mca_Priority_Name = "name";


    /*-------------------------------------table_name_list------------------------------------------*/

    public static final String Table_Name_List = "table_name_list";
    /**
     * Registry table columns. The INSERT in table_structure names table_name, user_id_column_name
     * and sync_time as plain text, so those literals must match these values.
     */
    public static String Table_Name_List_Id = "id";
    public static String Table_Name_List_Name = "table_name";
    public static String Table_Name_List_User_Id_Col_name = "user_id_column_name";
    public static String Table_Name_List_Sync_Time = "sync_time";



///--------------table_column_list-----------------------------

    public static final String Table_Column_List = "table_column_list";
    /**
     * table_name_id points at table_name_list.id. The seeding INSERT hard-codes ids 1 to 10, so it
     * depends on the order in which the registry rows were inserted.
     */
    public static String Table_Column_List_id = "id";
    public static String Table__Column_List_Table_Name_List_Id = "table_name_id";
    public static String Table__Column_List_column_name = "column_name";



/*------------------------users----------------------------*/

    public static final String Table_Users = "users";

    /**
     * users has no user_id column. Its registry row gives "parent" as the user id column name, and
     * get_data reads only rows whose type is 'Agent'.
     */
    public final String Users_Name = "name";
    public final String Users_Id = "id";
    public final String Users_Type = "type";
    public final String Users_Email = "email";
    public final String Users_Mobile = "mobile";


/*---------------Table_App_Call_Detail---------------------------------*/

    public static final String Table_App_Call_Detail = "app_call_details";

    /**
     * These names match, one for one, the fourteen column rows seeded under registry id 5. A
     * column added here is left out of the upload until a matching table_column_list row exists.
     */
    public final String Table_App_Call_Detail_Id = "id";
    public final String Table_App_Call_Detail_User_id = "user_id";
    public final String Table_App_Call_Detail_Contact_No = "contact_no";
    public final String Table_App_Call_Detail_Recording = "recording";
    public final String Table_App_Call_Detail_Call_Duration = "call_duration";
    public final String Table_App_Call_Detail_Status = "status";
    public final String Table_App_Call_Detail_Type = "type";
    public final String Table_App_Call_Detail_Parent_Id = "parent_id";
    public final String Table_App_Call_Detail_Entry_Id = "entry_id";
    public final String Table_App_Call_Detail_Url = "url";
    public final String Table_App_Call_Detail_Recording_Sync = "recording_sync";
    public final String Table_App_Call_Detail_User_Location = "user_location";


    /*-------------------Table_Call_Queue----------------------------------------*/

    public static final String Table_Call_Queue = "call_queue";

    /**
     * call_queue has no row in table_name_list, so table_structure never uploads it.
     */
    public final String Table_Call_Queue_Id = "id";
    public final String Table_Call_Queue_Number = "number";
    public final String Table_Call_Queue_Name = "name";
    public final String Table_Call_Queue_Email = "email";
    public final String Table_Call_Queue_Masked = "masked";
    public final String Table_Call_Queue_Masked_Number = "masked_number";
    public final String Table_Call_Queue_Pre_Entry_Id = "pre_entry_id";
    public final String Table_Call_Queue_Fetch_Data_From = "fetch_data_from";
    public final String Table_Call_Queue_Update_If_Exist = "update_if_exist";




     /*-------------------Table_Crm_Outbound_Entry----------------------------------------*/

    public static final String Table_Crm_Outbound_Entry = "crm_outbound_entries";

    /**
     * Pending, Answered, NotAnswered and Invalid keep their capitals. The column rows seeded for
     * registry id 6 use the same spelling, which getColumnIndex needs to find them.
     */
    public final String Table_Crm_Outbound_Entry_Id = "id";
    public final String Table_Crm_Outbound_Entry_Total = "total";
    public final String Table_Crm_Outbound_Entry_Pending = "Pending";
    public final String Table_Crm_Outbound_Entry_Answered = "Answered";
    public final String Table_Crm_Outbound_Entry_Not_Answered = "NotAnswered";
    public final String Table_Crm_Outbound_Entry_Invalid = "Invalid";
    public final String Table_Crm_Outbound_Entry_User_Id = "user_id";
    public final String Table_Crm_Outbound_Entry_Playing = "playing";
    public final String Table_Crm_Outbound_Entry_Campaign_Name = "campaign_name";
    public final String Table_Crm_Outbound_Entry_Campaign_Type = "campaign_type";
    public final String Table_Crm_Outbound_Entry_File_Id = "file_id";
    public final String Table_Crm_Outbound_Entry_Status_Id = "status_id";
    public final String Table_Crm_Outbound_Entry_Category_Id = "category_id";
    public final String Table_Crm_Outbound_Entry_Priority_Id = "priority_id";
    public final String Table_Crm_Outbound_Entry_Agent_Id = "agent_id";
    public final String Table_Crm_Outbound_Entry_Follow_Up = "follow_up";
    public final String Table_Crm_Outbound_Entry_Policy_Id = "policy_id";
    public final String Table_Crm_Outbound_Entry_Scheduled_At = "scheduled_at";
    public final String Table_Crm_Outbound_Entry_Agent_Group_Id = "agent_group_id";
    public final String Table_Crm_Outbound_Entry_Retry_Again = "retry_again";
    public final String Table_Crm_Outbound_Entry_Retry_Wait_Time = "retry_wait_time";
    public final String Table_Crm_Outbound_Entry_Disposition_Id = "disposition_id";
    public final String Table_Crm_Outbound_Entry_Comment_Compulsory = "comment_compulsory";
    public final String Table_Crm_Outbound_Entry_Disposition_Compulsory = "disposition_compulsory";
    public final String Table_Crm_Outbound_Entry_Status = "status";
    public final String Table_Crm_Outbound_Entry_Column_Shown = "column_shown";
    public final String Table_Crm_Outbound_Entry_Confirmation = "confirmation";
    public final String Table_Crm_Outbound_Entry_Mask = "mask";
    public final String Table_Crm_Outbound_Entry_Agent_List = "agent_list";
    public final String Table_Crm_Outbound_Entry_Fetch_Data_From = "fetch_data_from";
    public final String Table_Crm_Outbound_Entry_Update_If_Exists = "update_if_exists";
    public final String Table_Crm_Outbound_Entry_Close_Lead_Popup = "close_lead_popup";
    public final String Table_Crm_Outbound_Entry_App_Retry_Time = "app_retry_time";


    /*-------------------Table_App_Campaign_Action----------------------------------------*/

    public static final String Table_App_Campaign_Action = "app_campaign_actions";

    /**
     * "action" is quoted with backticks in CREATE TABLE. The seeded column row stores it unquoted
     * as 'action', which still finds the column by name in the cursor.
     */
    public final String Table_App_Campaign_Action_Id = "id";
    public final String Table_App_Campaign_Action_Campaign_Id = "campaign_id";
    public final String Table_App_Campaign_Action_User_Id = "user_id";
    public final String Table_App_Campaign_Action_Agent_Id = "agent_id";
    public final String Table_App_Campaign_Action_Action = "action";
    public final String Table_App_Campaign_Action_Time = "time";


    /*-------------------Table_Agent_Campaign_List----------------------------------------*/

    public static final String Table_Agent_Campaign_List = "agent_campaign_list";

    /**
     * agent_campaign_list has no sync, live_time or app_time column and is not registered, so it
     * is never part of the upload.
     */
    public final String Table_Agent_Campaign_List_Id = "id";
    public final String Table_Agent_Campaign_List_Campaign_Id = "campaign_id";
    public final String Table_Agent_Campaign_List_Campaign_Name = "campaign_name";
    public final String Table_Agent_Campaign_List_Status = "status";
    public final String Table_Agent_Campaign_List_Pending = "pending";
    public final String Table_Agent_Campaign_List_Total_Pending = "total_pending";
    public final String Table_Agent_Campaign_List_Confirmation = "confirmation";
    public final String Table_Agent_Campaign_List_Masking = "mask";
    public final String Table_Agent_Campaign_List_Total = "total";
    public final String Table_Agent_Campaign_List_App_Retry_Time = "app_retry_time";


    /*-------------------Table_App_Debug----------------------------------------*/

    public static final String Table_App_Debug = "app_debugs";

    /**
     * app_debugs has a sync column defaulting to 'NO', but it has no registry row, so
     * table_structure never reads it.
     */
    public final String Table_App_Debug_Id = "id";
    public final String Table_App_Debug_User_Id = "user_id";
    public final String Table_App_Debug_Agent_Id = "agent_id";
    public final String Table_App_Debug_Message = "message";
    public final String Table_App_Debug_Tag = "tag";
    public final String Table_App_Debug_Context = "context";
    public final String Table_App_Debug_Type = "type";
    public final String Table_App_Debug_Sp_Value = "sp_value";


        /*-------------------Table_Lead_Source----------------------------------------*/

    public static final String Table_Lead_Source = "lead_source";

    /**
     * lead_source is not registered in table_name_list, so its rows never reach the JSON upload.
     */
    public final String Table_Lead_Source_Id = "id";
    public final String Table_Lead_Source_Source_Name = "source_name";
    public final String Table_Lead_Source_Description = "description";
    public final String Table_Lead_Source_Date_Create = "date_create";



    /*-------------------Table_Ast_Smart_Voice_List----------------------------------------*/

    public static final String Table_Ast_Smart_Voice_List = "ast_smart_voice_lists";

    /**
     * Registry id 8. get_data filters this table on user_id by the owner id, and table_structure
     * uploads its unsynced rows.
     */
    public final String Table_Ast_Smart_Voice_List_Id = "id";
    public final String Table_Ast_Smart_Voice_List_Name = "name";
    public final String Table_Ast_Smart_Voice_List_User_Id = "user_id";
    public final String Table_Ast_Smart_Voice_List_Is_Smart = "is_smart";
    public final String Table_Ast_Smart_Voice_List_Vendor1_Upload_Id = "vendor1_upload_id";
    public final String Table_Ast_Smart_Voice_List_Credit = "credit";
    public final String Table_Ast_Smart_Voice_List_Duration = "duration";
    public final String Table_Ast_Smart_Voice_List_Status = "status";



    /*------------------Table_Senderid----------------------------------------*/

    public static final String Table_Senderid = "senderids";

    /**
     * Registry id 9, with "uid" as its user id column. get_data filters on uid in the same way it
     * filters voice clips.
     */
    public final String Table_Senderid_Id = "id";
    public final String Table_Senderid_Name = "name";
    public final String Table_Senderid_Uid = "uid";
    public final String Table_Senderid_Status = "status";


    /*------------------Table_Smstemplate----------------------------------------*/

    public static final String Table_Smstemplate = "smstemplates";

    /**
     * Registry id 10. get_data returns id and subject as the template id and name lists.
     */
    public final String Table_Smstemplate_Id = "id";
    public final String Table_Smstemplate_Subject = "subject";
    public final String Table_Smstemplate_Content = "content";
    public final String Table_Smstemplate_Status = "status";
    public final String Table_Smstemplate_Uid = "uid";
    public final String Table_Smstemplate_Credit = "credit";
    public final String Table_Smstemplate_IsUnicode = "isUnicode";
    public final String Table_Smstemplate_Is_Advance = "is_advance";


    /*------------------Table_Autodialer_Reports----------------------------------------*/

    public static final String Table_Autodialer_Reports = "autodialer_reports";

    /**
     * autodialer_reports has a sync_status column but no sync column, and it is not registered.
     * The "sync= 'NO'" query in table_structure could not run against it.
     */
    public final String Table_Autodialer_Reports_Id = "id";
    public final String Table_Autodialer_Reports_Crm_Entry_Id = "crm_entry_id";
    public final String Table_Autodialer_Reports_Crm_Pre_Id = "crm_pre_id";
    public final String Table_Autodialer_Reports_Number = "number";
    public final String Table_Autodialer_Reports_Mask_Number = "mask_number";
    public final String Table_Autodialer_Reports_Confirmation = "confirmation";
    public final String Table_Autodialer_Reports_Detail = "detail";
    public final String Table_Autodialer_Reports_Pending_Number = "pending_number";
    public final String Table_Autodialer_Reports_Customer_Name = "customer_name";
    public final String Table_Autodialer_Reports_Customer_Email = "customer_email";
    public final String Table_Autodialer_Reports_Customer_Mobile = "customer_mobile";
    public final String Table_Autodialer_Reports_Status = "status";
    public final String Table_Autodialer_Reports_Duration = "duration";
    public final String Table_Autodialer_Reports_Filepath = "filepath";
    public final String Table_Autodialer_Reports_Sync_Status = "sync_status";
    public final String Table_Autodialer_Reports_Lead_Details = "lead_details";
    public final String Table_Autodialer_Reports_Update_Lead_Data = "update_lead_data";
    public final String Table_Autodialer_Reports_Update_If_Exists = "update_if_exists";
    public final String Table_Autodialer_Reports_Is_Masked = "is_masked";
    public final String Table_Autodialer_Reports_Fetch_Data_From = "fetch_data_from";




    /**
     * Builds one CREATE TABLE string per table and executes them in order. Most tables take the
     * shared tail of created_at (defaulting to CURRENT_TIMESTAMP), updated_at, live_time and a
     * sync column defaulting to 'NO', so a newly inserted row counts as unsynced until something
     * sets sync. The registry tables stay empty here and are filled by table_structure.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        /*-------------------------------------table_name_list------------------------------------------*/

        String Table_Name_List_Query="CREATE TABLE " + Table_Name_List + "(" + Table_Name_List_Id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + Table_Name_List_Name +" VARCHAR(100) " +
                "  UNIQUE DEFAULT'0'," + Table_Name_List_User_Id_Col_name +" VARCHAR(100),"+ Table_Name_List_Sync_Time +" VARCHAR(100));";

        /*---------------table_column_list----------------------------------------*/

        String Table_Column_List_Query= "CREATE TABLE " + Table_Column_List + "("+ Table_Column_List_id +
                " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + Table__Column_List_Table_Name_List_Id +" INTEGER ," +
                Table__Column_List_column_name +" VARCHAR(60) NOT NULL, unique (" + Table__Column_List_Table_Name_List_Id +
                "," + Table__Column_List_column_name + ") );"  ;

        /*---------------Mca_Status---------------------------------*/

        String Mca_Status_Query= " CREATE TABLE " + Table_Mca_Status + "(" + Mca_Status_Id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + Mca_Status_Name + " VARCHAR(255),"+

                User_Id + " INTEGER NOT NULL DEFAULT '0'," +

                Live_Time + " TIMESTAMP," +
                App_Time +" TIMESTAMP DEFAULT NULL,"+
                Created_At + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                Updated_At+ " TIMESTAMP,"+Sync +" VARCHAR(50)DEFAULT 'NO');";

        /*---------------Mca_Category---------------------------------*/

        String Mca_Category_Query= " CREATE TABLE " + Table_Mca_Category + "(" + Mca_Category_Id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + Mca_Category_Name + " VARCHAR(255),"+

                User_Id + " INTEGER NOT NULL DEFAULT '0'," +

                Live_Time + " TIMESTAMP," +
                App_Time +" TIMESTAMP DEFAULT NULL,"+
                Created_At + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                Updated_At+ " TIMESTAMP," + Sync +" VARCHAR(50)DEFAULT 'NO');";


        /*---------------Mca_Priority---------------------------------*/

        String Mca_Priority_Query= " CREATE TABLE " + Table_Mca_Priority + "(" + Mca_Priority_Id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + Mca_Priority_Name + " VARCHAR(200),"+

                User_Id + " INTEGER NOT NULL DEFAULT '0'," +

                Live_Time + " TIMESTAMP," +
                App_Time +" TIMESTAMP DEFAULT NULL,"+
                Created_At + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                Updated_At+ " TIMESTAMP,"+Sync +" VARCHAR(50)DEFAULT 'NO');";


         /*-------------------------------------users------------------------------------------*/

        String Table_Users_Query = "CREATE TABLE " + Table_Users + "(" + Users_Id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ,"+

                Users_Name + " VARCHAR(60) NOT NULL," +

                 Live_Time + " TIMESTAMP," +
                 Created_At + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +

                 Updated_At+ " TIMESTAMP,"+Sync +" VARCHAR(50)DEFAULT 'NO',"+

                Users_Type + " VARCHAR(80)," +

                Users_Email + " VARCHAR(60)," +

                Users_Mobile + " VARCHAR(13) );";


/*-------------------------------------app_call_details------------------------------------------*/

        String Table_App_Call_Detail_Query = " CREATE TABLE " + Table_App_Call_Detail + "(" + Table_App_Call_Detail_Id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ,"+

                Table_App_Call_Detail_User_id + " INTEGER NOT NULL DEFAULT '0',"+

                Table_App_Call_Detail_Type + " VARCHAR(50) DEFAULT 'Unavailable'," +

                Table_App_Call_Detail_Recording + " VARCHAR(350) DEFAULT 'Not Available'," +

                Table_App_Call_Detail_Status + " VARCHAR (60) DEFAULT 'Not Available', " +

                 Table_App_Call_Detail_Contact_No + " VARCHAR(50), "+

                 Table_App_Call_Detail_Call_Duration + " VARCHAR(60) DEFAULT '0', " +

                    Table_App_Call_Detail_Url + "  VARCHAR(250) DEFAULT 'Not Available',"+

                Created_At + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +

                Updated_At + " TIMESTAMP," +

                Table_App_Call_Detail_Parent_Id + "  VARCHAR(60),"+

                Table_App_Call_Detail_Entry_Id + " VARCHAR(60) DEFAULT '0',"+

                Table_App_Call_Detail_Recording_Sync+ " VARCHAR(60)DEFAULT 'No',"+

                Table_App_Call_Detail_User_Location+ " VARCHAR(200),"+

                Live_Time+ " TIMESTAMP,"+Sync +" VARCHAR(50)DEFAULT 'NO'"+

                 ");" ;

/*-------------------------------------call_queue---------------------------------------*/

        String Table_Call_Queue_Query = "CREATE TABLE " + Table_Call_Queue + "("+Table_Call_Queue_Id+

                    " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+

                     Table_Call_Queue_Number+ " INTEGER(20),"+

                     Table_Call_Queue_Name+ " VARCHAR(256) DEFAULT 'NULL',"+

                     Table_Call_Queue_Email+ " VARCHAR(256) DEFAULT 'NULL',"+

                     Table_Call_Queue_Masked+ " VARCHAR(256) DEFAULT 'NULL',"+

                     Table_Call_Queue_Masked_Number+ " VARCHAR(256) DEFAULT 'NULL',"+

                     Table_Call_Queue_Pre_Entry_Id+ " VARCHAR(256) DEFAULT 'NULL',"+

                     Table_Call_Queue_Fetch_Data_From+ " VARCHAR(256) DEFAULT 'NULL',"+

                     Table_Call_Queue_Update_If_Exist+ " VARCHAR(256) DEFAULT 'NULL');";


/*-------------------Table_Crm_Outbound_Entry----------------------------------------*/

        String Table_Crm_Outbound_Entry_Query = "CREATE TABLE " + Table_Crm_Outbound_Entry + "("+

                 Table_Crm_Outbound_Entry_Id+" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+

                Table_Crm_Outbound_Entry_Total+ " INTEGER(11),"+

                 Table_Crm_Outbound_Entry_Pending+ " INTEGER(11),"+

                 Table_Crm_Outbound_Entry_Answered+ " INTEGER(11),"+

                 Table_Crm_Outbound_Entry_Not_Answered+ " INTEGER(11),"+

                 Table_Crm_Outbound_Entry_Invalid+ " INTEGER(11),"+

                Table_Crm_Outbound_Entry_User_Id+ " INTEGER(11),"+

                Table_Crm_Outbound_Entry_Playing+ " INTEGER(11),"+

                Table_Crm_Outbound_Entry_Campaign_Name+ " VARCHAR(50),"+

                Table_Crm_Outbound_Entry_Campaign_Type+ " VARCHAR(50),"+

                Table_Crm_Outbound_Entry_File_Id+ " VARCHAR(50),"+

                Table_Crm_Outbound_Entry_Status_Id+ " VARCHAR(50),"+

                Table_Crm_Outbound_Entry_Category_Id+ " VARCHAR(50),"+

                Table_Crm_Outbound_Entry_Priority_Id+ " VARCHAR(50),"+

                Table_Crm_Outbound_Entry_Agent_Id+ " VARCHAR(50),"+

                Table_Crm_Outbound_Entry_Follow_Up+ " VARCHAR(50),"+

                Table_Crm_Outbound_Entry_Policy_Id+ " INTEGER(11),"+

                Table_Crm_Outbound_Entry_Scheduled_At+ " TIMESTAMP,"+

                Table_Crm_Outbound_Entry_Agent_Group_Id+ " INTEGER(11),"+

                Table_Crm_Outbound_Entry_Retry_Again+ " INTEGER(11),"+

                Table_Crm_Outbound_Entry_Retry_Wait_Time+ " INTEGER(11),"+

                Table_Crm_Outbound_Entry_Disposition_Id+ " INTEGER(11),"+

                Table_Crm_Outbound_Entry_Comment_Compulsory+ " INTEGER(11),"+

                Table_Crm_Outbound_Entry_Disposition_Compulsory+ " INTEGER(11),"+

                Table_Crm_Outbound_Entry_Status+ " VARCHAR(50),"+

                Table_Crm_Outbound_Entry_Column_Shown+ " VARCHAR(50),"+

                Table_Crm_Outbound_Entry_Confirmation+ " VARCHAR(50),"+

                Table_Crm_Outbound_Entry_Mask+ " VARCHAR(50),"+

                Table_Crm_Outbound_Entry_Agent_List+ " VARCHAR(255),"+

                Table_Crm_Outbound_Entry_Fetch_Data_From+ " VARCHAR(255),"+

                Table_Crm_Outbound_Entry_Update_If_Exists+ " VARCHAR(255),"+

                Table_Crm_Outbound_Entry_Close_Lead_Popup+ " VARCHAR(255),"+

                Table_Crm_Outbound_Entry_App_Retry_Time+ " TIMESTAMP,"+

                Created_At + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +

                Updated_At+ " TIMESTAMP,"+Live_Time+" TIMESTAMP,"+Sync +" VARCHAR(50)DEFAULT 'NO'"+");";


       /*-------------------Table_App_Campaign_Action----------------------------------------*/

        String Table_App_Campaign_Action_Query = "CREATE TABLE " + Table_App_Campaign_Action + "("+

                Table_App_Campaign_Action_Id+" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+

                Table_App_Campaign_Action_Campaign_Id+ " INTEGER(11),"+

                 Table_App_Campaign_Action_User_Id+ " INTEGER(11),"+

                 Table_App_Campaign_Action_Agent_Id+ " INTEGER(11),"+

                 "`" + Table_App_Campaign_Action_Action+ "`" + " VARCHAR(60),"+   // quoted because "action" is an SQL keyword

                 Table_App_Campaign_Action_Time+ " TIMESTAMP,"+

                Created_At + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +

                Updated_At+ " TIMESTAMP,"+Live_Time+" TIMESTAMP,"+Sync +" VARCHAR(50)DEFAULT 'NO'"+");";


        /*-------------------Table_Agent_Campaign_List----------------------------------------*/

        String Table_Agent_Campaign_List_Query = "CREATE TABLE " + Table_Agent_Campaign_List + "("+

                Table_Agent_Campaign_List_Id+" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+

                Table_Agent_Campaign_List_Campaign_Id+ " INTEGER(11),"+

                Table_Agent_Campaign_List_Campaign_Name+ " VARCHAR(100),"+

                Table_Agent_Campaign_List_Status+ " VARCHAR(20),"+

                Table_Agent_Campaign_List_Pending+ " INTEGER(20) DEFAULT 0,"+

                Table_Agent_Campaign_List_Total_Pending+ " INTEGER(20) DEFAULT 0,"+

                Table_Agent_Campaign_List_Total+ " INTEGER(20) DEFAULT 0,"+

                Table_Agent_Campaign_List_Confirmation+ " VARCHAR(20),"+

                Table_Agent_Campaign_List_Masking+ " VARCHAR(20),"+

                Table_Agent_Campaign_List_App_Retry_Time+ " TIMESTAMP,"+

                Created_At + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +

                Updated_At+ " TIMESTAMP"+");";


/*-------------------------------------app_debug------------------------------------------*/

        String Table_App_Debug_Query = " CREATE TABLE " + Table_App_Debug + "(" + Table_App_Debug_Id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ,"+

                Table_App_Debug_User_Id + " INTEGER NOT NULL DEFAULT '0',"+

                Table_App_Debug_Agent_Id + " INTEGER(11)," +

                Table_App_Debug_Message + " VARCHAR(100)," +

                Table_App_Debug_Tag + " VARCHAR (60), " +

                Table_App_Debug_Context + " VARCHAR(50), " +

                Table_App_Debug_Type + " VARCHAR(60), "+

                Table_App_Debug_Sp_Value + "  VARCHAR(300),"+

                Created_At + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +

                Updated_At + " TIMESTAMP," +

                Live_Time+ " TIMESTAMP,"+Sync +" VARCHAR(50)DEFAULT 'NO'"+

                ");" ;


            /*-------------------------------------lead_source------------------------------------------*/

        String Table_Lead_Source_Query = " CREATE TABLE " + Table_Lead_Source + "(" + Table_Lead_Source_Id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ,"+

                Table_Lead_Source_Source_Name + " VARCHAR(256),"+

                Table_Lead_Source_Description + " VARCHAR(256)," +

                Table_Lead_Source_Date_Create + " VARCHAR(256)," +

                Created_At + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +

                Updated_At + " TIMESTAMP," +

                Live_Time+ " TIMESTAMP,"+Sync +" VARCHAR(50)DEFAULT 'NO'"+

                ");" ;



    /*-------------------Table_Ast_Smart_Voice_List----------------------------------------*/

        String Table_Ast_Smart_Voice_List_Query = " CREATE TABLE " + Table_Ast_Smart_Voice_List + "(" + Table_Ast_Smart_Voice_List_Id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ,"+

                Table_Ast_Smart_Voice_List_Name + " VARCHAR(256),"+

                Table_Ast_Smart_Voice_List_User_Id + " INTEGER(11)," +

                Table_Ast_Smart_Voice_List_Is_Smart + " VARCHAR(256)," +

                Table_Ast_Smart_Voice_List_Vendor1_Upload_Id + " INTEGER(11)," +

                Table_Ast_Smart_Voice_List_Credit + " INTEGER(11)," +

                Table_Ast_Smart_Voice_List_Duration + " INTEGER(11)," +

                Table_Ast_Smart_Voice_List_Status + " VARCHAR(256)," +

                Created_At + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +

                Updated_At + " TIMESTAMP," +

                Live_Time+ " TIMESTAMP,"+Sync +" VARCHAR(50)DEFAULT 'NO'"+

                ");" ;



        /*-------------------Table_Senderid------------------------*/

        String Table_Senderid_Query = " CREATE TABLE " + Table_Senderid + "(" + Table_Senderid_Id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ,"+

                Table_Senderid_Name + " VARCHAR(256),"+

                Table_Senderid_Uid + " INTEGER(11)," +

                Table_Senderid_Status + " VARCHAR(256)," +

                Created_At + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +

                Updated_At + " TIMESTAMP," +

                Live_Time+ " TIMESTAMP,"+Sync +" VARCHAR(50)DEFAULT 'NO'"+

                ");" ;


         /*-------------------Table_Smstemplate------------------------*/

        String Table_Smstemplate_Query = " CREATE TABLE " + Table_Smstemplate + "(" + Table_Smstemplate_Id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ,"+

                Table_Smstemplate_Subject + " VARCHAR(256),"+

                Table_Smstemplate_Content + " VARCHAR(256)," +

                Table_Smstemplate_Status + " VARCHAR(256)," +

                Table_Smstemplate_Uid + " INTEGER(11)," +

                Table_Smstemplate_Credit + " INTEGER(11)," +

                Table_Smstemplate_IsUnicode + " VARCHAR(256)," +

                Table_Smstemplate_Is_Advance + " VARCHAR(256)," +

                Created_At + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +

                Updated_At + " TIMESTAMP," +

                Live_Time+ " TIMESTAMP,"+Sync +" VARCHAR(50)DEFAULT 'NO'"+

                ");" ;


        /*-------------------Table_Autodialer_Reports------------------------*/

        String Table_Autodialer_Reports_Query = " CREATE TABLE " + Table_Autodialer_Reports + "(" + Table_Autodialer_Reports_Id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ,"+

                Table_Autodialer_Reports_Crm_Entry_Id + " INTEGER(11),"+

                Table_Autodialer_Reports_Crm_Pre_Id + " INTEGER(11)," +

                Table_Autodialer_Reports_Number + " VARCHAR(256)," +

                Table_Autodialer_Reports_Mask_Number + " VARCHAR(256)," +

                Table_Autodialer_Reports_Confirmation + " VARCHAR(256)," +

                Table_Autodialer_Reports_Detail + " VARCHAR(256)," +

                Table_Autodialer_Reports_Pending_Number + " VARCHAR(256)," +

                Table_Autodialer_Reports_Customer_Name + " VARCHAR(256)," +

                Table_Autodialer_Reports_Customer_Email + " VARCHAR(256)," +

                Table_Autodialer_Reports_Customer_Mobile + " VARCHAR(256)," +

                Table_Autodialer_Reports_Status + " VARCHAR(256)," +

                Table_Autodialer_Reports_Filepath + " VARCHAR(256)," +

                Table_Autodialer_Reports_Duration + " INTEGER(11)," +

                Table_Autodialer_Reports_Lead_Details + " VARCHAR(256)," +

                Table_Autodialer_Reports_Update_Lead_Data + " VARCHAR(256)," +

                Table_Autodialer_Reports_Sync_Status + " VARCHAR(256)," +

                Table_Autodialer_Reports_Update_If_Exists + " VARCHAR(256)," +

                Table_Autodialer_Reports_Is_Masked + " VARCHAR(256)," +

                Table_Autodialer_Reports_Fetch_Data_From + " VARCHAR(256)," +

                Created_At + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +

                Updated_At + " TIMESTAMP" +


                ");" ;



        // There are no foreign keys, so the creation order does not matter. SQLiteOpenHelper runs
        // onCreate inside one transaction, so a failing statement leaves no partial schema behind.
        db.execSQL(Mca_Status_Query);
        db.execSQL(Mca_Category_Query);
        db.execSQL(Mca_Priority_Query);
        // UNIQUE on table_name is what lets the INSERT OR IGNORE in table_structure run on every
        // call without adding a second row per table.
        db.execSQL(Table_Name_List_Query);
        // The unique pair (table_name_id, column_name) turns repeated seeding of the column rows
        // into a no-op instead of adding duplicate columns to the upload.
        db.execSQL(Table_Column_List_Query);
        db.execSQL(Table_Users_Query);
        // Without an explicit value, type, recording, status and url default to text such as
        // 'Unavailable' or 'Not Available' rather than NULL, and call_duration and entry_id
        // default to '0'.
        db.execSQL(Table_App_Call_Detail_Query);
        // Every text column here defaults to the four letters 'NULL'. A column left unset
        // therefore reads back as that string rather than as SQL NULL.
        db.execSQL(Table_Call_Queue_Query);
        db.execSQL(Table_Crm_Outbound_Entry_Query);
        // Quoting the column name lets SQLite accept "action" as an identifier.
        db.execSQL(Table_App_Campaign_Action_Query);
        // No sync column is declared here. A query filtering on sync='NO' against this table would
        // fail.
        db.execSQL(Table_Agent_Campaign_List_Query);
        db.execSQL(Table_App_Debug_Query);
        db.execSQL(Table_Lead_Source_Query);
        db.execSQL(Table_Ast_Smart_Voice_List_Query);
        db.execSQL(Table_Senderid_Query);
        db.execSQL(Table_Smstemplate_Query);
        // The last table. onUpgrade drops the same seventeen names, so a table added here needs a
        // matching DROP there to be rebuilt on upgrade.
        db.execSQL(Table_Autodialer_Reports_Query);


    }

    /**
     * Drops all seventeen tables and recreates them, so every local row, unsynced ones included,
     * is lost on a version change. The registry comes back empty and is reseeded on the next
     * table_structure call.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // SQLiteOpenHelper calls onUpgrade only when the requested version is higher, so this test
        // matches the helper's own condition.
        if(oldVersion < newVersion)
        {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_Mca_Status));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_Mca_Category));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_Mca_Priority));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_Name_List));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_Column_List));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_Users));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_App_Call_Detail));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_Call_Queue));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_Crm_Outbound_Entry));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_App_Campaign_Action));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_Agent_Campaign_List));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_App_Debug));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_Lead_Source));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_Ast_Smart_Voice_List));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_Senderid));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_Smstemplate));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s",Table_Autodialer_Reports));
            // Reuses the same handle, so the new tables are created within the upgrade that the
            // helper is already running.
            onCreate(db);
        }

    }
    /**
     * Shared by table_structure and get_data. Each call reloads them from preferences, so their
     * values reflect whichever method ran last.
     */
    SharedPreferences sharedPreferences;
    String user_type;
    String user_id;
    String parent_id;
    /**
     * Returns a one-element JSONArray whose object maps registry ids to table snapshots. For
     * example,
     * {"data":{"1":{"table_name":"mca_statuses","table_column":["id","name","created_at","updated_at"],"table_value":[[...]],"max_live_time":...,"user_id_col_name":"user_id"}},"user_id":...,"agent_id":...}.
     * It only reads rows; it never sets sync, so the same rows come back on the next call until
     * other code marks them.
     */
    public JSONArray table_structure() throws JSONException {


         // Missing keys fall back to the empty string, so user_type.equals below cannot throw on a
         // missing preference.
         sharedPreferences = db_context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
         user_type = sharedPreferences.getString("user_type", "");
         user_id =  sharedPreferences.getString("user_id", "");
        debugMode.ourInstance.printInLog(db_context, "user_id ", user_id, "Message");

         parent_id = sharedPreferences.getString("parent_id", "");
        debugMode.ourInstance.printInLog(db_context, "parent_id ", parent_id, "Message");
        // For user_type "User" the account is its own owner, so parent_id becomes user_id. Any
        // other type keeps the stored parent_id. That value becomes the payload's "user_id".
        if(user_type.equals("User")) {
            parent_id = user_id;
        }

            // Both calls go through the same helper, and getReadableDatabase normally returns the
            // same open handle as getWritableDatabase. Closing db at the end therefore also ends
            // the reads made through db_read.
            SQLiteDatabase db = this.getWritableDatabase();
            SQLiteDatabase db_read=this.getReadableDatabase();

            // On an empty registry, AUTOINCREMENT gives these ten rows ids 1 to 10 in the order
            // listed: mca_statuses is 1 and smstemplates is 10. On later calls each row already
            // exists and is ignored, so a sync_time stored since then is not reset to the seeded
            // value.
            db.execSQL("INSERT OR IGNORE INTO table_name_list(table_name,user_id_column_name,sync_time) VALUES  ('mca_statuses','user_id','2015-05-10 10:10:10'),('mca_categories','user_id','2015-05-10 10:10:10'),('mca_priorities','user_id','2015-05-10 10:10:10'),('users','parent','2015-05-10 10:10:10'),('app_call_details','user_id','2015-05-10 10:10:10'),('crm_outbound_entries','user_id','2015-05-10 10:10:10'),('app_campaign_actions','user_id','2015-05-10 10:10:10'),('ast_smart_voice_lists','user_id','2015-05-10 10:10:10'),('senderids','uid','2015-05-10 10:10:10'),('smstemplates','uid','2015-05-10 10:10:10')");


            // Each pair is (registry id, column name). '5' must be app_call_details and '10'
            // smstemplates, matching the insertion order above. Every name must be a real column
            // of that table, or getColumnIndex returns -1 when the values are read.
            db.execSQL("INSERT OR IGNORE INTO table_column_list(table_name_id,column_name) VALUES  ('1','id'),('1','name'),('1','created_at'),('1','updated_at'),('2','id'),('2','name'),('2','created_at'),('2','updated_at'),('3','id'),('3','name'),('3','created_at'),('3','updated_at'),('4','id'),('4','name'),('4','created_at'),('4','updated_at'),('4','type'),('4','email'),('4','mobile'),('5','id'),('5','user_id'),('5','type'),('5','recording'),('5','status'),('5','contact_no'),('5','entry_id'),('5','call_duration'),('5','url'),('5','created_at'),('5','updated_at'),('5','parent_id'),('5','recording_sync'),('5','user_location'),('6','id'),('6','total'),('6','Pending'),('6','Answered'),('6','NotAnswered'),('6','Invalid'),('6','user_id'),('6','playing'),('6','campaign_name'),('6','campaign_type'),('6','file_id'),('6','status_id'),('6','category_id'),('6','priority_id'),('6','agent_id'),('6','follow_up'),('6','policy_id'),('6','scheduled_at'),('6','agent_group_id'),('6','retry_again'),('6','retry_wait_time'),('6','disposition_id'),('6','comment_compulsory'),('6','disposition_compulsory'),('6','status'),('6','column_shown'),('6','confirmation'),('6','mask'),('6','agent_list'),('6','fetch_data_from'),('6','update_if_exists'),('6','close_lead_popup'),('6','app_retry_time'),('6','created_at'),('6','updated_at'),('7','id'),('7','campaign_id'),('7','user_id'),('7','agent_id'),('7','action'),('7','time'),('7','created_at'),('7','updated_at'),('8','id'),('8','name'),('8','user_id'),('8','is_smart'),('8','vendor1_upload_id'),('8','credit'),('8','duration'),('8','status'),('8','created_at'),('8','updated_at'),('9','id'),('9','name'),('9','uid'),('9','status'),('9','created_at'),('9','updated_at'),('10','id'),('10','subject'),('10','content'),('10','status'),('10','uid'),('10','credit'),('10','isUnicode'),('10','is_advance'),('10','created_at'),('10','updated_at')");

            // tableJson holds one table's entry, table_name_json_obj collects all entries by id,
            // dataJson wraps them with the two ids, and table_json_array is the single-element
            // result.
            JSONObject tableJson = new JSONObject();
            JSONObject dataJson = new JSONObject();
            JSONObject table_name_json_obj = new JSONObject();
            JSONArray table_json_array = new JSONArray();
            JSONArray table_column_json_array = new JSONArray();
            JSONArray table_value_json_array = new JSONArray();

            // Declared outside the loop, so it holds the value from the most recent registry
            // lookup.
            String user_id_column_name="";

            /*------------code to get table list & column list from local databases to sync---------*/

            String max_live_time = "";
            // Orders by Table_Column_List_id, whose text "id" equals the registry's own id column.
            // Tables are therefore visited in registry id order, 1 to 10.
            String Query_Table_Name_list = " Select " + Table_Name_List_Id + "," + Table_Name_List_Name + " from " + Table_Name_List + " ORDER BY " + Table_Column_List_id + " ASC ";

            Cursor C_Table_Name_List = db_read.rawQuery(Query_Table_Name_list, null);
            // The cursor starts before the first row, so each moveToNext in this counted loop
            // lands on exactly one registry row.
            int table_count = C_Table_Name_List.getCount();
            for (int Table_List_count = 0; Table_List_count < table_count; Table_List_count++) {
                C_Table_Name_List.moveToNext();

                String Table_id = C_Table_Name_List.getString(C_Table_Name_List.getColumnIndex(Table_Name_List_Id));
                final String Table_name = C_Table_Name_List.getString(C_Table_Name_List.getColumnIndex(Table_Name_List_Name));
                // parseInt accepts the id because it came from an INTEGER AUTOINCREMENT column.
                // Ordering by id keeps the column order the same as the seeding order.
                final     String Query_Table_column_list = " Select " + Table__Column_List_column_name + " from " + Table_Column_List + " WHERE " + Table__Column_List_Table_Name_List_Id
                        + " = " + Integer.parseInt(Table_id) + " ORDER BY " + Table_Column_List_id + " ASC ";
                Cursor C_Table_Column_List = db.rawQuery(Query_Table_column_list, null);
                int column_count = C_Table_Column_List.getCount();

                // Holds the column names in registry order. The value loop below uses them to read
                // each row in that same order.
                String[] column_names = new String[column_count];

                int column_index = 0;
                // The body runs before the test, so this loop needs at least one column row per
                // registered table. Each of the ten seeded tables has four or more.
                do {
                    C_Table_Column_List.moveToNext();
                    String column_name = C_Table_Column_List.getString(C_Table_Column_List.getColumnIndex(Table__Column_List_column_name));
                    column_names[column_index] = column_name;

                    debugMode.ourInstance.printInLog(db_context, "value125 ", String.valueOf(column_name), "Message");

                    // The names go into the JSON column list in the same order as column_names.
                    // Each value row built below follows that order, so table_value[r][i] belongs
                    // to table_column[i].
                    table_column_json_array.put(column_name);
                    column_index++;
                } while (column_index < column_count);    /*end of columns*/

                C_Table_Column_List.close();
                // Reads the name again from the registry cursor, which gives the same text as
                // Table_name. All ten registered tables declare a sync column defaulting to 'NO',
                // so this selects every row not yet marked as synced.
                String Query_Live_Data = "Select * from " + C_Table_Name_List.getString(C_Table_Name_List.getColumnIndex(Table_Name_List_Name)) + " where sync= 'NO'";
                Cursor C_Live_Data = db.rawQuery(Query_Live_Data, null);

                int data_row_count = C_Live_Data.getCount();
                JSONArray value_json_array = new JSONArray();
                for (int data_row = 0; data_row < data_row_count; data_row++) {
                    C_Live_Data.moveToNext();

                    // Builds one row as a JSON array holding only the registered columns, in
                    // registry order. Other columns of the table, such as live_time or sync, are
                    // not sent.
                    for (int i = 0; i < column_count; i++) {

                        String column_name = column_names[i];

                        debugMode.ourInstance.printInLog(db_context, "valuelength ", String.valueOf(column_count), "Message");

                        value_json_array.put(C_Live_Data.getString(C_Live_Data.getColumnIndex(column_name)));

                        debugMode.ourInstance.printInLog(db_context, "valuekm ", String.valueOf(column_name), "Message");

                    }
                    // The finished row goes into the table's value list. The next line starts a
                    // fresh array, so rows do not run together. For example, two unsynced
                    // mca_statuses rows give two four-value arrays.
                    table_value_json_array.put(value_json_array);
                    value_json_array = new JSONArray();
                }
                C_Live_Data.close();

                // The table name is put between quotes in the SQL. The value comes from the
                // registry itself, whose names hold no quote characters.
                String Query_max_live_time = "Select * from " + Table_Name_List + " WHERE " + Table_Name_List_Name + "='" + Table_name + "'";
                Cursor C_max_live_time = db.rawQuery(Query_max_live_time, null);
                debugMode.ourInstance.printInLog(db_context, "Query123 ", Query_max_live_time, "Message");
                // table_name is UNIQUE, so this loop runs zero or one time. With zero rows, both
                // values keep whatever the previous table set.
                int registry_row_count = C_max_live_time.getCount();
                for (int registry_row = 0; registry_row < registry_row_count; registry_row++) {
                    C_max_live_time.moveToNext();
                    user_id_column_name = C_max_live_time.getString(C_max_live_time.getColumnIndex(Table_Name_List_User_Id_Col_name));
                    // Sends the stored sync_time as max_live_time, so the receiver can tell the
                    // newest time already synced for this table.
                    max_live_time = C_max_live_time.getString(C_max_live_time.getColumnIndex(Table_Name_List_Sync_Time));

                    debugMode.ourInstance.printInLog(db_context, "valueUserIdCol ", String.valueOf(user_id_column_name), "Message");
                }
                C_max_live_time.close();
                tableJson.put("table_name", Table_name); //fetch_table_name
                tableJson.put("table_column", table_column_json_array); //table_column
                tableJson.put("table_value", table_value_json_array); // table_value
                tableJson.put("max_live_time", max_live_time);
                tableJson.put("user_id_col_name",user_id_column_name);
                // Keyed by the registry id as a string, such as "5" for app_call_details. The
                // entry object holds references to the current arrays.
                table_name_json_obj.put(Table_id, tableJson);       // table_id -> tableJson

                // The same object is put again on every iteration, so after the last table "data"
                // holds all ten entries.
                dataJson.put("data", table_name_json_obj);

                // New objects are needed here. If the next table reused the old ones, its columns
                // and values would be appended to the entry already stored under the previous id.
                tableJson = new JSONObject();

                table_column_json_array = new JSONArray();
                table_value_json_array = new JSONArray();
            }

            // "user_id" carries the owner and "agent_id" the signed-in account. For example, an
            // Agent with user_id 42 and parent_id 7 sends "7" and "42", while a User with user_id
            // 7 sends "7" twice.
            dataJson.put("user_id", parent_id);
            dataJson.put("agent_id", user_id);
            table_json_array.put(dataJson);

        C_Table_Name_List.close();

        // Closes the shared handle, which also ends db_read. A later call reopens the database
        // through the helper.
        db.close();

        debugMode.ourInstance.printInLog(db_context, "alex ", String.valueOf(table_json_array), "Message");


        return  table_json_array;
    }

    /**
     * Returns parallel id and name arrays under fixed keys for statuses, categories, priorities,
     * agents, voice clips, SMS templates and sender ids. Each block has its own try, so a failing
     * query leaves only that block's two keys out of the map, and callers must handle a missing
     * key.
     */
    public HashMap<String, String[]> get_data(Context context){

        // Preferences come from db_context, the constructor's context, not from the context
        // argument, which is used only to open the database.
        sharedPreferences = db_context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
         user_id = sharedPreferences.getString("user_id", "");
        user_type = sharedPreferences.getString("user_type", "");
        parent_id = sharedPreferences.getString("parent_id", "");
        debugMode.ourInstance.printInLog(db_context, "parent_id ", parent_id, "Message");
        debugMode.ourInstance.printInLog(db_context, "user_id ", user_id, "Message");

        HashMap<String, String[]> data = new HashMap<String, String[]>();

        // A second helper on the same DB_NAME file. Opening it runs onCreate if the schema does
        // not exist yet, so the lookup tables are empty rather than missing.
        SQLiteDatabase db = new CloudDatabase(context).getReadableDatabase();

        try {

            Cursor c_get_status = db.rawQuery("Select * from " + Table_Mca_Status, null);

            // Both arrays are sized from one row count and filled in the same loop, so index i in
            // status_id and status_name describes the same row.
            String[] mca_status_id = new String[c_get_status.getCount()];
            String[] mca_status_name = new String[c_get_status.getCount()];

            // Each moveToNext advances one row. The loop stops after getCount rows, so an empty
            // table gives two zero-length arrays, not a missing key.
            for (int mca_status_count = 0; c_get_status.getCount() > mca_status_count; mca_status_count++) {

                c_get_status.moveToNext();
                mca_status_name[mca_status_count] = c_get_status.getString(c_get_status.getColumnIndex(Mca_Status_Name));
                mca_status_id[mca_status_count] = c_get_status.getString(c_get_status.getColumnIndex(Mca_Status_Id));

            }
            data.put("status_id", mca_status_id);
            data.put("status_name", mca_status_name);

            c_get_status.close();
        }
        catch (Exception e)
        {
            debugMode.ourInstance.printInLog(db_context, "Mca_Status Exception ", e + "", "Error");
        }

        try {

            // Same pattern as the status block, giving category_id and category_name arrays in
            // table order.
            Cursor c_get_category = db.rawQuery("Select * from " + Table_Mca_Category, null);

            String[] mca_category_id = new String[c_get_category.getCount()];
            String[] mca_category_name = new String[c_get_category.getCount()];

            for (int mca_category_count = 0; c_get_category.getCount() > mca_category_count; mca_category_count++) {

                c_get_category.moveToNext();
                mca_category_name[mca_category_count] = c_get_category.getString(c_get_category.getColumnIndex(Mca_Category_Name));
                mca_category_id[mca_category_count] = c_get_category.getString(c_get_category.getColumnIndex(Mca_Category_Id));

            }
            data.put("category_id", mca_category_id);
            data.put("category_name", mca_category_name);

            c_get_category.close();
        }
        catch (Exception e)
        {
            debugMode.ourInstance.printInLog(db_context, "Mca_Category Exception ", e + "", "Error");
        }

        try {

            // Same pattern again. The id is read before the name here, which makes no difference
            // to the output.
            Cursor c_get_priority = db.rawQuery("Select * from " + Table_Mca_Priority, null);

            String[] mca_priority_id = new String[c_get_priority.getCount()];
            String[] mca_priority_name = new String[c_get_priority.getCount()];

            for (int mca_priority_count = 0; c_get_priority.getCount() > mca_priority_count; mca_priority_count++) {

                c_get_priority.moveToNext();
                mca_priority_id[mca_priority_count] = c_get_priority.getString(c_get_priority.getColumnIndex(Mca_Priority_Id));
                mca_priority_name[mca_priority_count] = c_get_priority.getString(c_get_priority.getColumnIndex(Mca_Priority_Name));

            }
            data.put("priority_id", mca_priority_id);
            data.put("priority_name", mca_priority_name);

            c_get_priority.close();
        }
        catch (Exception e)
        {
            debugMode.ourInstance.printInLog(db_context, "Mca_Priority Exception ", e + "", "Error");
        }

        try {

            // Only rows typed 'Agent' are listed. Users of any other type are left out, apart from
            // the Admin slot added below.
            Cursor c_get_users = db.rawQuery("Select * from " + Table_Users + " Where "+Users_Type + " = '"+"Agent"+"'", null);
            // One extra slot is reserved for the admin entry appended after the loop. Two agent
            // rows, for example, give arrays of length 3.
            String[] users_id = new String[c_get_users.getCount()+1];
            String[] users_name = new String[c_get_users.getCount()+1];

            for (int users_count = 0; c_get_users.getCount() > users_count; users_count++) {

                c_get_users.moveToNext();
                users_id[users_count] = c_get_users.getString(c_get_users.getColumnIndex(Users_Id));
                users_name[users_count] = c_get_users.getString(c_get_users.getColumnIndex(Users_Name));

            }

            // last slot holds the admin (parent) account
            int user_count = c_get_users.getCount();
            // Puts parent_id and the label "Admin" in the last slot, index 2 in that example.
            // Unlike table_structure, no User-to-user_id swap is done, so a User account places
            // its stored parent_id here.
            users_id[user_count] = parent_id;
            users_name[user_count] = "Admin";
            data.put("users_id", users_id);
            data.put("users_name", users_name);

            debugMode.ourInstance.printInLog(db_context, "users ", Arrays.toString(users_id), "Message");
            debugMode.ourInstance.printInLog(db_context, "users_name ", Arrays.toString(users_name), "Message");

            c_get_users.close();
        }
        catch (Exception e)
        {
            debugMode.ourInstance.printInLog(db_context, "Users Exception ", e + "", "Error");
        }

        try {


            // Agents see their parent's clips, and every other type sees its own. The id goes into
            // the SQL unquoted, so an empty preference produces "user_id = " with nothing after
            // it, the query throws, and the catch leaves both voice_clip keys out of the map.
            String fetch_user_id=user_type.equals("Agent")?parent_id:user_id;
            Cursor c_get_voice_clip = db.rawQuery("Select * from " + Table_Ast_Smart_Voice_List + " Where "+Table_Ast_Smart_Voice_List_User_Id+" = "+fetch_user_id, null);
            String[] voice_clip_id = new String[c_get_voice_clip.getCount()];
            String[] voice_clip_name = new String[c_get_voice_clip.getCount()];

            for (int voice_clip_count = 0; c_get_voice_clip.getCount() > voice_clip_count; voice_clip_count++) {

                c_get_voice_clip.moveToNext();
                voice_clip_id[voice_clip_count] = c_get_voice_clip.getString(c_get_voice_clip.getColumnIndex(Table_Ast_Smart_Voice_List_Id));
                voice_clip_name[voice_clip_count] = c_get_voice_clip.getString(c_get_voice_clip.getColumnIndex(Table_Ast_Smart_Voice_List_Name));

            }

            // Stored as voice_clip_id and voice_clip_name, parallel arrays in table order.
            data.put("voice_clip_id", voice_clip_id);
            data.put("voice_clip_name", voice_clip_name);

            debugMode.ourInstance.printInLog(db_context, "voice_clip_id ", Arrays.toString(voice_clip_id), "Message");
            debugMode.ourInstance.printInLog(db_context, "voice_clip_name ", Arrays.toString(voice_clip_name), "Message");


            c_get_voice_clip.close();
        }
        catch (Exception e)
        {
            debugMode.ourInstance.printInLog(db_context, "VoiceClip Exception ", e + "", "Error");
        }

        try {

            // Same owner rule as the voice clips: Agents use parent_id and others use user_id,
            // matched against the uid column.
            String fetch_user_id=user_type.equals("Agent")?parent_id:user_id;
            Cursor c_get_smstemplate = db.rawQuery("Select * from " + Table_Smstemplate + " Where "+Table_Smstemplate_Uid+" = "+fetch_user_id + "", null);
            String[] smstemplate_id = new String[c_get_smstemplate.getCount()];
            String[] smstemplate_subject = new String[c_get_smstemplate.getCount()];

            for (int smstemplate_count = 0; c_get_smstemplate.getCount() > smstemplate_count; smstemplate_count++) {

                c_get_smstemplate.moveToNext();
                smstemplate_id[smstemplate_count] = c_get_smstemplate.getString(c_get_smstemplate.getColumnIndex(Table_Smstemplate_Id));
                smstemplate_subject[smstemplate_count] = c_get_smstemplate.getString(c_get_smstemplate.getColumnIndex(Table_Smstemplate_Subject));

            }

            // The subject is returned under sms_template_name, so callers see the subject as the
            // template's display name.
            data.put("sms_template_id", smstemplate_id);
            data.put("sms_template_name", smstemplate_subject);

            debugMode.ourInstance.printInLog(db_context, "sms_template_id ", Arrays.toString(smstemplate_id), "Message");
            debugMode.ourInstance.printInLog(db_context, "sms_template_name ", Arrays.toString(smstemplate_subject), "Message");

            c_get_smstemplate.close();
        }
        catch (Exception e)
        {
            debugMode.ourInstance.printInLog(db_context, "SmsTemplate Exception ", e + "", "Error");
        }

        try {

            // Same owner rule again, matched against the uid column of senderids.
            String fetch_user_id=user_type.equals("Agent")?parent_id:user_id;
            Cursor c_get_senderid = db.rawQuery("Select * from " + Table_Senderid + " Where "+Table_Senderid_Uid+" = "+fetch_user_id , null);
            String[] senderid = new String[c_get_senderid.getCount()];
            String[] senderid_name = new String[c_get_senderid.getCount()];

            for (int senderid_count = 0; c_get_senderid.getCount() > senderid_count; senderid_count++) {

                c_get_senderid.moveToNext();
                senderid[senderid_count] = c_get_senderid.getString(c_get_senderid.getColumnIndex(Table_Senderid_Id));
                senderid_name[senderid_count] = c_get_senderid.getString(c_get_senderid.getColumnIndex(Table_Senderid_Name));

            }

            // Stored as sms_senderid_id and sms_senderid_name. Any exception in this block is
            // logged below and leaves both keys out.
            data.put("sms_senderid_id", senderid);
            data.put("sms_senderid_name", senderid_name);

            debugMode.ourInstance.printInLog(db_context, "sms_senderid_id ", Arrays.toString(senderid), "Message");
            debugMode.ourInstance.printInLog(db_context, "sms_senderid_name ", Arrays.toString(senderid_name), "Message");

            c_get_senderid.close();
        }
        catch (Exception e)
        {
            debugMode.ourInstance.printInLog(db_context, "SmsTemplate Exception ", e + "", "Error");
        }



        // Closes the handle from the second helper. The arrays already hold copied strings, so the
        // returned map does not depend on the open database or any cursor.
        db.close();

        // The map has up to fourteen keys. A block whose query failed adds none of its keys.
        return data;



    }




}
