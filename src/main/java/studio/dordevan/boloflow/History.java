/*
 * Recent translations, newest first, kept as a JSON list in the given preferences under
 * "history". Each entry is {heard, translated, label}; adding a translation already listed moves
 * it to the top.
 */
package studio.dordevan.boloflow;

import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class History {
    static final String KEY = "history";
    static final int MAX = 20;

    public static void add(SharedPreferences sp, String heard, String translated) { add(sp, heard, translated, ""); }

    public static void add(SharedPreferences sp, String heard, String translated, String label) {
        if (translated == null || translated.trim().isEmpty()) return;
        List<String[]> items = load(sp);
        items.removeIf(e -> e[1].equals(translated));
        items.add(0, new String[]{heard == null ? "" : heard, translated, label == null ? "" : label});
        while (items.size() > MAX) items.remove(items.size() - 1);
        save(sp, items);
    }

    public static List<String[]> load(SharedPreferences sp) {
        List<String[]> out = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(sp.getString(KEY, "[]"));
            for (int i = 0; i < all.length(); i++) {
                JSONArray e = all.getJSONArray(i);
                out.add(new String[]{e.optString(0), e.optString(1), e.optString(2)});
            }
        } catch (Exception e) {
            Log.e("history", "unreadable, starting fresh", e);
        }
        return out;
    }

    public static void remove(SharedPreferences sp, String translated) {
        List<String[]> items = load(sp);
        items.removeIf(e -> e[1].equals(translated));
        save(sp, items);
    }

    public static void clear(SharedPreferences sp) { sp.edit().remove(KEY).apply(); }

    static void save(SharedPreferences sp, List<String[]> items) {
        JSONArray all = new JSONArray();
        for (String[] e : items) {
            JSONArray j = new JSONArray();
            for (String s : e) j.put(s);
            all.put(j);
        }
        sp.edit().putString(KEY, all.toString()).apply();
    }
}
