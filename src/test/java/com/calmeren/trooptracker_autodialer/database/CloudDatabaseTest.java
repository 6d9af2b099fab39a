/*
 * Checks two CloudDatabase readers against rows the test inserts by hand. get_data turns lookup
 * tables into parallel id and name arrays stored under fixed keys. table_structure builds the JSON
 * payload of rows that are not yet synced. Each test writes the UserData session values first,
 * because the expected output changes with user type, user id and parent id.
 */
package com.calmeren.trooptracker_autodialer.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CloudDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void session(String userType, String userId, String parentId) {
        context.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit()
                .putString("user_type", userType).putString("user_id", userId).putString("parent_id", parentId).commit();
    }

    @Test
    public void getDataReadsBackStoredListsWithTheAgentsOwnerRule() {
        // Sets an Agent with id 7 whose parent is 3, so the owner-based filters below have a
        // parent to match.
        session("Agent", "7", "3");
        SQLiteDatabase db = new CloudDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO mca_statuses(id,name) VALUES (1,'Open'),(2,'Closed')");
        db.execSQL("INSERT INTO users(id,name,type) VALUES (7,'Asha','Agent'),(9,'Ravi','User')");
        db.execSQL("INSERT INTO senderids(id,name,uid) VALUES (4,'TROOPS',3),(5,'OTHERS',7)");
        db.close();

        HashMap<String, String[]> data = new CloudDatabase(context).get_data(context);

        assertArrayEquals(new String[]{"1", "2"}, data.get("status_id"));
        assertArrayEquals(new String[]{"Open", "Closed"}, data.get("status_name"));
        // For an Agent the users lists hold the agent itself and then its parent id 3 under the
        // name "Admin"; user 9, a "User" row, is left out.
        assertArrayEquals(new String[]{"7", "3"}, data.get("users_id"));
        assertArrayEquals(new String[]{"Asha", "Admin"}, data.get("users_name"));
        // Only sender id 4, whose uid is the parent 3, is returned; id 5, owned by the agent, is
        // not.
        assertArrayEquals(new String[]{"TROOPS"}, data.get("sms_senderid_name"));
        // An empty table yields an empty array rather than null.
        assertEquals(0, data.get("category_id").length);
    }

    @Test
    public void tableStructureSendsOnlyUnsyncedRowsForTheAccount() throws Exception {
        // A User with an empty parent_id, which is why user_id and agent_id both come out as "3".
        session("User", "3", "");
        SQLiteDatabase db = new CloudDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO mca_priorities(id,name,sync) VALUES (1,'High','NO'),(2,'Low','YES')");
        db.close();

        JSONArray payload = new CloudDatabase(context).table_structure();

        JSONObject data = payload.getJSONObject(0);
        assertEquals("3", data.getString("user_id"));
        assertEquals("3", data.getString("agent_id"));
        JSONObject priorities = data.getJSONObject("data").getJSONObject("3");
        assertEquals("mca_priorities", priorities.getString("table_name"));
        assertEquals("[\"id\",\"name\",\"created_at\",\"updated_at\"]", priorities.getJSONArray("table_column").toString());
        JSONArray rows = priorities.getJSONArray("table_value");
        // Only the row with sync 'NO' is sent; the 'YES' row is left out.
        assertEquals(1, rows.length());
        // Index 1 of a value row lines up with "name" in table_column, so each row follows the
        // column order.
        assertEquals("High", rows.getJSONArray(0).getString(1));
        // The data object holds ten table entries in all, keyed by string numbers such as "3".
        assertEquals(10, data.getJSONObject("data").length());
    }
}
