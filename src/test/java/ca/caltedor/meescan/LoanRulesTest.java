/*
 * Checks, under Robolectric, three things: how a loan item is parsed from JSON, how the loan list
 * keeps each item code once across its pending and checked-out sides, and when a session reloads
 * its local list after a timestamp poll. The parsing cases are compared through one text line of
 * media type, disposition and formatted due date, so a single string covers three fields. The
 * reload test starts from a logged-in session holding one item, attaches a listener that counts
 * reloads, and then edits the local list between polls.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoanRulesTest extends Harness {

    /**
     * Parses the text with org.json, which accepts the single-quoted values and unquoted keys used
     * in these cases, then builds the item from it; JSON and parse errors from the item
     * constructor pass straight to the caller.
     */
    static LoanItem item(String json) throws Exception {
        return new LoanItem(new JSONObject(json));
    }

    static String describe(LoanItem i) {
        // A null due date prints as a dash; otherwise a fixed US-locale pattern keeps the output
        // the same whatever the default locale is.
        return i.mediaType + " " + i.disposition + " " + (i.dueDate == null ? "-" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(i.dueDate));
    }

    /** LoanItem: media types, disposition by return mode and deactivation, due date with optional time. */
    @Test
    public void itemParsing() throws Exception {
        // With no media type the item falls to OTHER, and with neither a return nor a deactivation
        // flag it is PENDING with no due date.
        assertEquals("OTHER PENDING -", describe(item("{code:'1',title:'t'}")));
        // A lowercase type is not matched and falls to OTHER, deactivation alone makes the item
        // CHECKED_OUT, and an empty due time leaves the date at midnight.
        assertEquals("OTHER CHECKED_OUT 2024-01-05 00:00", describe(item("{code:'1',title:'t',media_type:'book',is_deactivated:true,due_date:'2024-01-05',due_time:''}")));
        assertEquals("DVD PENDING 2024-01-05 14:30", describe(item("{code:'1',title:'t',media_type:'DVD',due_date:'2024-01-05',due_time:'14:30:00'}")));
        // With item_return set, the flags flip: a deactivated returned item counts as PENDING and
        // its due date is dropped, while an active returned item, as in the next case, is
        // CHECKED_OUT.
        assertEquals("CD PENDING -", describe(item("{code:'1',title:'t',media_type:'CD',item_return:true,is_deactivated:true,due_date:'2024-01-05'}")));
        assertEquals("JOURNAL CHECKED_OUT -", describe(item("{code:'1',title:'t',media_type:'JOURNAL',item_return:true}")));
        try {
            item("{code:'1',media_type:'BOOK'}");
            fail();
        } catch (JSONException e) {
            // title is required
        }
        try {
            item("{code:'1',title:'t',due_date:'05/01/2024'}");
            fail();
        } catch (ParseException e) {
            // the date format is fixed
        }
    }

    /** LoanList: a code is kept once across both lists; new items at the top or the end. */
    @Test
    public void listKeepsCodesUnique() throws Exception {
        final LoanList list = new LoanList();
        // The boolean picks the insertion end: item 2, added with true, goes before item 1, so the
        // pending side reads 2 then 1.
        assertTrue(list.addItem(item("{code:'1',title:'a'}"), false));
        assertTrue(list.addItem(item("{code:'2',title:'b'}"), true));
        assertTrue(list.addItem(item("{code:'3',title:'c',is_deactivated:true}"), false));
        // Duplicates are refused by code alone, even when the disposition differs, so a
        // deactivated code 1 cannot join the checked-out side while a pending 1 exists.
        assertFalse(list.addItem(item("{code:'1',title:'a',is_deactivated:true}"), false));
        assertFalse(list.addItem(item("{code:'3',title:'c'}"), true));
        assertFalse(list.isCodeAvailable("3"));
        assertEquals("2 1 3", list.getItem(LoanItem.Disposition.PENDING, 0).itemCode + " " + list.getItem(LoanItem.Disposition.PENDING, 1).itemCode
                + " " + list.getItem(LoanItem.Disposition.CHECKED_OUT, 0).itemCode);
        // An index past the end of a side returns null rather than throwing.
        assertNull(list.getItem(LoanItem.Disposition.CHECKED_OUT, 1));
        list.removeItem("1");
        assertEquals(2, list.count());
        assertTrue(list.isCodeAvailable("1"));
    }

    /**
     * Blocks until the session's timestamp fetch reports success; a failed fetch never sets the
     * flag, so the wait ends only on success.
     */
    static void poll(ScanSession session) {
        final boolean[] done = {false};
        session.fetchSessionTimestamp((success, message) -> done[0] = success);
        waitFor(() -> done[0]);
    }

    /** updateSession: the same session, stamp and counts keep the local list; changed counts reload it. */
    @Test
    public void changedCountsReloadItems() throws Exception {
        final ScanSession session = logIn("CENTRAL", "MAIN", CheckoutTest.ALEX, "1234");
        final boolean[] done = {false};
        session.checkOut("31000000000101", (success, message) -> done[0] = success);
        waitFor(() -> done[0] && session.items.countFor(LoanItem.Disposition.PENDING) == 1);
        // This poll runs before the listener is attached, so only reloads from the later polls are
        // counted.
        poll(session);
        final int[] changes = {0};
        session.changeListener = () -> changes[0]++;
        // Another item in its place: the counts agree with the server's, so nothing is reloaded.
        session.items.removeItem("31000000000101");
        session.items.addItem(item("{code:'31000000000102',title:'x'}"), false);
        poll(session);
        poll(session);
        // The swapped-in local item survives because the counts on each side still match, even
        // though the codes differ.
        assertFalse(session.items.isCodeAvailable("31000000000102"));
        assertEquals(0, changes[0]);
        // One more checked-out item than the server counts: reloaded.
        session.items.addItem(item("{code:'31000000000103',title:'y',is_deactivated:true}"), false);
        poll(session);
        waitFor(() -> changes[0] == 1);
        assertTrue(session.items.isCodeAvailable("31000000000103"));
        // The reload replaces the local list with the server's: the originally checked-out item is
        // back and the extra local one is gone.
        assertFalse(session.items.isCodeAvailable("31000000000101"));
        // One pending item fewer: reloaded.
        session.items.removeItem("31000000000101");
        poll(session);
        waitFor(() -> changes[0] == 2);
        // After the second reload the list again holds just the server's one item.
        assertEquals(1, session.items.count());
    }
}
