/*
 * Keeps the most recent patron logins, newest first and at most ten, in one process-wide instance.
 * The list is stored as a JSON array in the default shared preferences, read once when the class
 * is first used and written back after every change. getOthers leaves out the patron who is
 * currently in the session.
 */
package ca.caltedor.meescan;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class LoginHistory {
    /**
     * Built during class initialization, so MeescanApplication.getContext() must already return a
     * context at first use.
     */
    private static final LoginHistory instance = new LoginHistory();
    private SharedPreferences prefs;
    ArrayList<LoginHistoryEntry> entries;

    public static LoginHistory getInstance() {
        return instance;
    }

    private LoginHistory() {
        entries = new ArrayList<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getContext());
        String json = prefs.getString("loginHistory", null);
        // With no saved value the history starts empty; a stored value that is not a JSON array
        // makes this constructor throw.
        if (json != null) {
            JsonParser parser = new JsonParser();
            JsonArray array = parser.parse(json).getAsJsonArray();
            Gson gson = new Gson();
            for (int i = 0; i < array.size(); ++i) {
                LoginHistoryEntry item = gson.fromJson(array.get(i), LoginHistoryEntry.class);
                entries.add(item);
            }
        }
    }

    private void save() {
        Gson gson = new Gson();
        String json = gson.toJson(entries);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("loginHistory", json);
        editor.apply();
    }

    /**
     * Removes only the first entry with this code, and saves only when one was found.
     */
    void remove(String patronCode) {
        for (int i = 0; i < entries.size(); ++i) {
            if (TextUtils.equals(entries.get(i).patronCode, patronCode)) {
                entries.remove(i);
                save();
                return;
            }
        }
    }

    ArrayList<LoginHistoryEntry> getOthers() {
        ArrayList<LoginHistoryEntry> list = new ArrayList<>();
        String patronCode = ScanSession.getInstance().getPatronCode();
        for (int i = 0; i < entries.size(); ++i) {
            LoginHistoryEntry entry = entries.get(i);
            if (!TextUtils.equals(entry.patronCode, patronCode)) {
                list.add(entry);
            }
        }
        return list;
    }

    void add(LoginHistoryEntry entry) {
        int i;
        // Overwrite any existing entry for this patron so it appears at the top of the list.
        for (i = 0; i < entries.size(); ++i) {
            if (TextUtils.equals(entries.get(i).patronCode, entry.patronCode)) {
                entries.remove(i);
                break;
            }
        }
        // Example: with ten entries, adding a new patron makes eleven and the clear drops the
        // oldest. Re-adding a patron at index 5 moves it to index 0 and keeps the count at ten.
        entries.add(0, entry);
        int max = 10;  // Maximum number of entries.
        int count = entries.size();
        if (count > max) {
            entries.subList(max, count).clear();
        }
        save();
    }

}
