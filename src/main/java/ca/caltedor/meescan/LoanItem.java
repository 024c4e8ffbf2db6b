/*
 * Builds one loan item from a JSON object. The code and title are required, media_type is mapped
 * to MediaType, and the disposition and due date are derived from the return and deactivation
 * flags. A missing required key throws JSONException, and a malformed due date throws
 * ParseException.
 */
package ca.caltedor.meescan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// Item representation parsed from JSON
public class LoanItem {
    public String itemCode;
    public String title;
    public MediaType mediaType;
    public Disposition disposition;
    public Date dueDate;
    public boolean returned;
    public LoanItem(JSONObject json) throws ParseException, JSONException {
        itemCode = json.getString("code");
        title = json.getString("title");
        // A missing or unrecognized media_type, including lowercase spellings, becomes OTHER; for
        // a missing key, optString gives an empty string.
        switch(json.optString("media_type")) {
            case "BOOK": mediaType = MediaType.BOOK; break;
            case "MAGAZINE": mediaType = MediaType.MAGAZINE; break;
            case "JOURNAL": mediaType = MediaType.JOURNAL; break;
            case "CD": mediaType = MediaType.CD; break;
            case "DVD": mediaType = MediaType.DVD; break;
            default: mediaType = MediaType.OTHER; break;
        }
        boolean deactivated = json.optBoolean("is_deactivated", false);
        returned = json.optBoolean("item_return", false);
        // The item is PENDING when item_return and is_deactivated agree and CHECKED_OUT when they
        // differ. So a checkout that is already deactivated is CHECKED_OUT, and a return that is
        // already deactivated is PENDING.
        if (returned)
            disposition = deactivated ? Disposition.PENDING : Disposition.CHECKED_OUT;
        else
            disposition = deactivated ? Disposition.CHECKED_OUT : Disposition.PENDING;
        dueDate = null;
        // Only unreturned items get a due date, and a non-empty due_time switches the pattern to
        // yyyy-MM-dd HH:mm:ss. Parsing uses the device's default time zone.
        if (!returned && json.has("due_date")) {
            String dateString = json.getString("due_date"), format = "yyyy-MM-dd";
            String timeString;
            if (json.has("due_time") && !(timeString = json.getString("due_time")).isEmpty()) {
                dateString += " " + timeString;
                format += " HH:mm:ss";
            }
            dueDate = new SimpleDateFormat(format, Locale.US).parse(dateString);
        }
    }
    
    enum Disposition {PENDING, CHECKED_OUT}
    enum MediaType {BOOK, MAGAZINE, JOURNAL, CD, DVD, OTHER}
}
