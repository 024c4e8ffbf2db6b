package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ca.caltedor.meescan.c84026941.R;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends Harness {
    static final String ALEX = "21000000000001";

    /** The main screen after a login at CENTRAL's main branch, its checkout tab laid out. */
    static ActivityController<MainActivity> main(String patron, String pin) {
        logIn("CENTRAL", "MAIN", patron, pin);
        // The controller is returned, not the activity, so the helpers below can drive its
        // lifecycle.
        return shown(Robolectric.buildActivity(MainActivity.class));
    }

    static ActivityController<MainActivity> shown(ActivityController<MainActivity> main) {
        main.setup();
        // The list is laid out after setup returns, so it is polled for.
        waitFor(() -> main.get().findViewById(R.id.list) != null);
        return main;
    }

    /** FAB: the scanner's intent; the main screen goes to the background. */
    static Intent fab(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.fab).performClick();
        final Intent request = shadowOf(main.get()).getNextStartedActivity();
        // Stopping main mirrors the scanner taking the foreground; back() undoes this in Android's
        // order.
        main.pause().stop();
        return request;
    }

    /** The main screen comes back with the scanner's result. */
    static void back(ActivityController<MainActivity> main, Intent request, Activity scanner) {
        main.restart();
        // Android delivers the result after restart and before resume, so the same order is kept
        // here.
        shadowOf(main.get()).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        main.resume();
    }

    /** FAB -> the scanner it starts -> code typed in manual entry -> its result back to main. */
    static void scan(ActivityController<MainActivity> main, String code) {
        final Intent request = fab(main);
        final ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, request).setup().get();
        final View manual = scanner.findViewById(R.id.manual_entry);
        waitFor(() -> manual.getVisibility() == View.VISIBLE);
        manual.performClick();
        final EditText box = scanner.findViewById(R.id.manual_entry_box);
        box.setText(code);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // IME "done" in the manual box finishes the scanner with its result.
        assertTrue(scanner.isFinishing());
        back(main, request, scanner);
        // Not sent back to the opening screen while the list is still empty.
        assertNull(shadowOf(main.get()).peekNextStartedActivity());
    }

    /** The rows as the list shows them: item codes' last digits, headers and footer as -type. */
    static String rows(Activity main) {
        final ListAdapter a = ((ListView) main.findViewById(R.id.list)).getAdapter();
        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            final LoanItem item = (LoanItem) a.getItem(i);
            // Items have 14-digit codes, so substring(11) keeps the last three: "31000000000101"
            // gives "101". Rows with no item are shown by view type, for example "-0 101 -2".
            b.append(item == null ? "-" + a.getItemViewType(i) : item.itemCode.substring(11)).append(' ');
        }
        return b.toString().trim();
    }

    static String badge(Activity main) {
        final TextView badge = ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).getCustomView().findViewById(R.id.badge);
        // A hidden badge reads as "", so no count and no badge compare the same.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The message of the dialog last shown, once one is. */
    static String dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final Dialog d = ShadowDialog.getLatestDialog();
        // Dismissing before reading means the next call waits for a new dialog, not this one.
        d.dismiss();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Job 10: items scanned in are checked out as pending rows, the tab badge counting them. */
    @Test
    public void checkoutListsScannedItems() {
        final ActivityController<MainActivity> c = main(ALEX, "1234");
        final MainActivity main = c.get();
        scan(c, "31000000000101");
        waitFor(() -> rows(main).equals("-0 101 -2"));
        scan(c, "31000000000501");
        waitFor(() -> rows(main).equals("-0 101 501 -2"));
        // The badge counts the two pending rows, not the header or footer.
        assertEquals("2", badge(main));
        // The DVD's notice from the server is shown.
        assertEquals("Please return DVDs to the front desk.", dialog());
        // The same code again is refused before any request; the server's own refusal is shown.
        scan(c, "31000000000101");
        assertEquals(main.getString(R.string.error_already_checked_out), dialog());
        // The last checkOut still carries 501, so the repeated 101 sent nothing.
        assertEquals("31000000000501", api.lastParams("checkOut").get("item_code"));
        scan(c, "31000000000104");
        // The server's refusal is shown with its HTTP status.
        assertEquals("Item is already checked out (409)", dialog());
        assertEquals("-0 101 501 -2", rows(main));
    }

    /** Job 10: a patron who may not check out sees the blocked message and no scan button. */
    @Test
    public void blockedPatronSeesMessage() {
        final MainActivity main = main("21000000000004", "4567").get();
        final TextView text = main.findViewById(R.id.checkout_not_available_text);
        waitFor(() -> text.isShown());
        assertEquals(main.getString(R.string.account_blocked) + ": Overdue items must be returned first", text.getText().toString());
        assertFalse(main.findViewById(R.id.fab).isShown());
    }

    /** Job 12: a long press on a pending row, answered yes, checks the item back in. */
    @Test
    public void longPressChecksInPendingItem() {
        final ActivityController<MainActivity> c = main(ALEX, "1234");
        final MainActivity main = c.get();
        scan(c, "31000000000101");
        scan(c, "31000000000102");
        waitFor(() -> rows(main).equals("-0 101 102 -2"));
        api.deactivate(ALEX, "31000000000101");
        // Once deactivated, 101 moves below a type -3 header, at position 4.
        waitFor(() -> rows(main).equals("-0 102 -2 -3 101"));
        final ListView list = main.findViewById(R.id.list);
        // A checked-out row offers nothing.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 0);
        assertNull(ShadowDialog.getLatestDialog());
        // Position 1 is the pending 102 row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // With nothing pending, the pending header and footer go and only the checked-out part
        // remains.
        waitFor(() -> rows(main).equals("-3 101"));
        assertEquals("31000000000102", api.lastParams("checkIn").get("item_code"));
    }

    /** Job 15: the shown tab polls the session; a change there reloads the list; leaving stops it. */
    @Test
    public void refreshFollowsServerSession() {
        final ActivityController<MainActivity> c = main(ALEX, "1234");
        final MainActivity main = c.get();
        scan(c, "31000000000101");
        scan(c, "31000000000102");
        waitFor(() -> rows(main).equals("-0 101 102 -2"));
        api.deactivate(ALEX, "31000000000102");
        waitFor(() -> rows(main).equals("-0 101 -2 -3 102"));
        // Another tab: no more polling, so the next change waits until the tab is back.
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        final Object lastPoll = api.lastParams("sessionTimestamp");
        api.deactivate(ALEX, "31000000000101");
        // Twenty seconds of uptime is long enough for several polls had the tab still been
        // polling.
        final long later = SystemClock.uptimeMillis() + 20000;
        waitFor(() -> SystemClock.uptimeMillis() >= later);
        // The same params object, compared by identity, shows that no sessionTimestamp call was
        // made while away.
        assertTrue(lastPoll == api.lastParams("sessionTimestamp"));
        assertEquals("-0 101 -2 -3 102", rows(main));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        // Once the tab is back, polling resumes and picks up the change made while away.
        waitFor(() -> rows(main).equals("-3 101 102"));
    }
}
