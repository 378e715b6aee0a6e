/*
 * Keeps the app's recent error events in memory for the Diagnostics box and the Ask Bolo report,
 * and passes each one on to the platform log. dump() gives "No events yet." while nothing was
 * logged.
 */
package studio.dordevan.boloflow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Log {
    static final int MAX = 40;
    static final ArrayList<String> events = new ArrayList<>();

    public static void e(String tag, String msg, Throwable t) {
        String line = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()) + " " + tag + ": " + msg
                + (t == null ? "" : " (" + t.getClass().getSimpleName() + ": " + t.getMessage() + ")");
        synchronized (events) {
            events.add(line);
            if (events.size() > MAX) events.remove(0);
        }
        try { android.util.Log.e("BoloFlow", tag + ": " + msg, t); } catch (Throwable ignored) {}
    }

    public static String dump() {
        synchronized (events) {
            return events.isEmpty() ? "No events yet." : String.join("\n", events);
        }
    }
}
