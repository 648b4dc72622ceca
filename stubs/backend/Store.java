// Part of the backend stand-in (see Backend): the in-memory tables it answers from.
package backend;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private int lastId = 1000;

    /** Loads every *.json file of the folder; each holds an object of tables, each an array of rows. */
    public static Store load(File dir) throws Exception {
        Store s = new Store();
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.getName().endsWith(".json")) {
                JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String name = it.next();
                    JSONArray rows = o.getJSONArray(name);
                    for (int i = 0; i < rows.length(); i++) {
                        s.add(name, rows.getJSONObject(i));
                    }
                }
            }
        }
        return s;
    }

    public synchronized List<JSONObject> table(String name) {
        List<JSONObject> t = tables.get(name);
        if (t == null) {
            t = new ArrayList<>();
            tables.put(name, t);
        }
        return t;
    }

    public synchronized JSONObject add(String table, JSONObject row) {
        table(table).add(row);
        return row;
    }

    /** A new id, unique in this store, as the server's ids are: a string of digits. */
    public synchronized String newId() {
        return String.valueOf(++lastId);
    }

    /** The first row whose field has the value, or null. */
    public JSONObject find(String table, String field, String value) {
        for (JSONObject row : table(table)) {
            if (row.optString(field).equals(value)) {
                return row;
            }
        }
        return null;
    }

    /** Every row whose field has the value, in store order. */
    public List<JSONObject> where(String table, String field, String value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : table(table)) {
            if (row.optString(field).equals(value)) {
                out.add(row);
            }
        }
        return out;
    }

    /** Page number page (counted from 1; 0 is taken as 1) of size rows. */
    public static JSONArray page(List<JSONObject> rows, int page, int size) {
        JSONArray out = new JSONArray();
        int from = (Math.max(page, 1) - 1) * size;
        for (int i = from; i < rows.size() && i < from + size; i++) {
            out.put(rows.get(i));
        }
        return out;
    }
}
