// Stand-in for the app's back-end: the dashboard's session and sync endpoints (api/logout, api/uploadTextFile,
// api/AppSyncController), registered into stub.BackendServer.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * api/AppSyncController takes the app's table structure (CloudDatabase.table_structure, form field "params"): the
 * unsynced rows of each table are kept under new ids in the stand-in's table of that name (the owner column filled with
 * the account when the app left it empty) and answered in "update_id" (old id to new id); a table that sent nothing
 * is answered with its rows of this account (owner column = the account or the agent) changed after the table's
 * max_live_time, keyed by id, values in the app's column order. Entries come in the app's table order, as AutoSync
 * reads them by position. The app's ast_smart_voice_lists is the stand-in's voice_clips; its users columns name, type,
 * email and parent are user_name, user_type, user_email and parent_id. A campaign's total and status counts are
 * counted from its numbers, and its app_retry_time is its scheduled_at until it has one of its own.
 */
final class SyncEndpoints {

    private SyncEndpoints() {}

    static void register() {
        BackendServer.SESSION.put("/api/logout", SyncEndpoints::logout);
        BackendServer.SESSION.put("/api/uploadTextFile", SyncEndpoints::uploadTextFile);
        BackendServer.SESSION.put("/api/AppSyncController", SyncEndpoints::sync);
    }

    /** Ends the app sessions of the token's user, who must be the user_id sent. */
    static Object logout(BackendServer.Req r) {
        Object id = r.user.get("id");
        if (!id.equals(r.get("user_id"))) return BackendServer.answer("error", "Wrong user");
        BackendServer.sessions().values().removeIf(id::equals);
        return BackendServer.answer("success", "Logged out");
    }

    /** Keeps the decoded debug file in "debug_files" with the user's id. */
    static Object uploadTextFile(BackendServer.Req r) {
        String encoded = r.get("encode_data");
        if (encoded.trim().isEmpty()) return BackendServer.answer("error", "No file");
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("user_id", r.user.get("id"));
        file.put("text", new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8));
        file.put("created_at", now());
        BackendServer.table("debug_files").add(file);
        return BackendServer.answer("success", "File uploaded");
    }

    static Object sync(BackendServer.Req r) {
        try {
            JSONObject sent = new JSONArray(r.get("params")).getJSONObject(0);
            String owner = sent.getString("user_id"), agent = sent.getString("agent_id");
            JSONObject tables = sent.getJSONObject("data");
            List<Integer> order = new ArrayList<>();
            for (Iterator<String> it = tables.keys(); it.hasNext(); ) order.add(Integer.parseInt(it.next()));
            order.sort(null);

            List<Object> response = new ArrayList<>();
            for (int key : order) {
                JSONObject t = tables.getJSONObject(String.valueOf(key));
                String name = t.getString("table_name"), since = t.getString("max_live_time");
                String ownerField = field(name, t.getString("user_id_col_name"));
                JSONArray columns = t.getJSONArray("table_column"), rows = t.getJSONArray("table_value");
                List<Map<String, Object>> table = BackendServer.table(name.equals("ast_smart_voice_lists") ? "voice_clips" : name);

                Map<String, Object> newIds = new LinkedHashMap<>();
                Map<String, Object> changed = new LinkedHashMap<>();
                if (table != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONArray row = rows.getJSONArray(i);
                        Map<String, Object> kept = new LinkedHashMap<>();
                        for (int j = 0; j < columns.length(); j++) {
                            kept.put(field(name, columns.getString(j)), row.isNull(j) ? null : row.getString(j));
                        }
                        if (kept.get(ownerField) == null || kept.get(ownerField).equals("")) kept.put(ownerField, owner);
                        String id = String.valueOf(nextId(table));
                        newIds.put(String.valueOf(kept.get("id")), id);
                        kept.put("id", id);
                        table.add(kept);
                    }
                }
                if (table != null && newIds.isEmpty()) {
                    for (Map<String, Object> row : table) {
                        Object rowOwner = row.get(ownerField), updated = row.get("updated_at");
                        if (!owner.equals(rowOwner) && !agent.equals(rowOwner)) continue;
                        if (updated != null && ((String) updated).compareTo(since) <= 0) continue;
                        List<Object> values = new ArrayList<>();
                        for (int j = 0; j < columns.length(); j++) values.add(value(name, row, columns.getString(j)));
                        changed.put((String) row.get("id"), values);
                    }
                }
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("table_name", name);
                entry.put("table_value", changed.isEmpty() ? new ArrayList<>() : changed);
                entry.put("update_id", newIds.isEmpty() ? new ArrayList<>() : newIds);
                response.add(entry);
            }
            return BackendServer.answer("success", "Sync complete",
                    "app_version", BackendServer.data().get("app_version"), "response", response);
        } catch (JSONException | RuntimeException e) {
            return BackendServer.answer("error", "Bad sync data: " + e.getMessage());
        }
    }

    // ---- helpers ----

    /** The stand-in's field for an app column. */
    private static String field(String table, String column) {
        if (!table.equals("users")) return column;
        switch (column) {
            case "name": return "user_name";
            case "type": return "user_type";
            case "email": return "user_email";
            case "parent": return "parent_id";
            default: return column;
        }
    }

    private static Object value(String table, Map<String, Object> row, String column) {
        Object numbers = row.get("numbers");
        if (table.equals("crm_outbound_entries") && numbers instanceof List) {
            List<?> list = (List<?>) numbers;
            if (column.equals("total")) return String.valueOf(list.size());
            if (column.equals("Pending") || column.equals("Answered") || column.equals("NotAnswered") || column.equals("Invalid")) {
                int n = 0;
                for (Object number : list) {
                    String status = String.valueOf(((Map<?, ?>) number).get("status")).replace(" ", "");
                    if (status.equalsIgnoreCase(column)) n++;
                }
                return String.valueOf(n);
            }
            if (column.equals("app_retry_time") && row.get(column) == null) return row.get("scheduled_at");
        }
        return row.get(field(table, column));
    }

    private static int nextId(List<Map<String, Object>> table) {
        int max = 0;
        for (Map<String, Object> row : table) max = Math.max(max, Integer.parseInt(String.valueOf(row.get("id"))));
        return max + 1;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
