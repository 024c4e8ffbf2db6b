/*
 * Tests return mode from start to finish. A patron first checks out item 101 and ends that session
 * through ScanSession. The operation screen's return button then starts MainActivity, whose first
 * tab must carry the return title. Scanning loaned items sends checkOut with item_return set, and
 * a repeated or unloaned code is refused with a dialog. As the api marks each tag done, the list
 * rows regroup.
 */
package ca.caltedor.meescan;

import static ca.caltedor.meescan.CheckoutTest.ALEX;
import static ca.caltedor.meescan.CheckoutTest.dialog;
import static ca.caltedor.meescan.CheckoutTest.rows;
import static ca.caltedor.meescan.CheckoutTest.scan;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ca.caltedor.meescan.c84026941.R;

@RunWith(RobolectricTestRunner.class)
public class ReturnTest extends Harness {

    /** Job 11: "return" opens the main screen in return mode; scanned loans come back as returned. */
    @Test
    public void returnListsReturnedItems() {
        // An earlier visit took 101 out; 104 was already on loan.
        final ScanSession session = logIn("CENTRAL", "MAIN", ALEX, "1234");
        // The flags sit in a final array so the lambdas can set them. Ending the session waits
        // until the first flag shows the checkout succeeded.
        final boolean[] done = {false, false};
        session.checkOut("31000000000101", (success, message) -> done[0] = success);
        waitFor(() -> done[0]);
        // Ending the session leaves 101 on loan, so the later return scan finds it checked out.
        session.endSession(null, (success, notice, message) -> done[1] = success);
        waitFor(() -> done[1]);
        final OperationSelectActivity select = Robolectric.buildActivity(OperationSelectActivity.class).setup().get();
        select.findViewById(R.id.button_return).performClick();
        // The click only records the intent. MainActivity is built from that intent so it starts
        // in the mode the button chose.
        final Intent next = shadowOf(select).getNextStartedActivity();
        final ActivityController<MainActivity> c = CheckoutTest.shown(Robolectric.buildActivity(MainActivity.class, next));
        final MainActivity main = c.get();
        assertEquals(main.getString(R.string.tab_return), ((TextView) ((TabLayout) main.findViewById(R.id.tabs))
                .getTabAt(0).getCustomView().findViewById(R.id.title)).getText().toString());
        scan(c, "31000000000104");
        scan(c, "31000000000101");
        // Pending until the library reactivates them, with no check-in footer in return mode.
        waitFor(() -> rows(main).equals("-0 104 101"));
        // lastParams keeps only the latest checkOut query, so this checks that the second scan,
        // 101, was sent as a return.
        assertEquals("1", api.lastParams("checkOut").get("item_return"));
        // The same code again, and an item not on loan, are refused.
        scan(c, "31000000000104");
        assertEquals(main.getString(R.string.error_already_returned), dialog());
        // 102 is not on loan. The dialog shows the server's refusal text together with its 409
        // status.
        scan(c, "31000000000102");
        assertEquals("Item is not checked out (409)", dialog());
        // Marking 104 done moves it to its own group after 101, so rows regroup as each item is
        // finished.
        api.deactivate(ALEX, "31000000000104");
        waitFor(() -> rows(main).equals("-0 101 -3 104"));
        api.deactivate(ALEX, "31000000000101");
        waitFor(() -> rows(main).equals("-3 104 101"));
        final ListView list = main.findViewById(R.id.list);
        // The adapter's first view carries the items_on_loan label, which reads as the returned
        // text once both items are done.
        assertEquals(main.getString(R.string.booklist_items_returned),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.items_on_loan)).getText().toString());
    }
}
