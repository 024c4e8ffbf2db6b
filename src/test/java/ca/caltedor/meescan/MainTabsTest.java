package ca.caltedor.meescan;

import static ca.caltedor.meescan.AccountTabTest.text;
import static ca.caltedor.meescan.AccountTabTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.caltedor.meescan.c84026941.R;

/**
 * MainActivity tells the tab left stopRefresh() and the tab arrived at onRequestPending().
 * The tab bar lies below the action bar, so a finger's tap on a tab reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest extends Harness {

    /** A tap on the tab at this index, as a user switches tabs; its page then shows. */
    static void tapTab(MainActivity main, int index) {
        final TabLayout tabs = main.findViewById(R.id.tabs);
        // The tab strip is the TabLayout's first child, and its children are the tab views in page
        // order.
        tap(main, ((ViewGroup) tabs.getChildAt(0)).getChildAt(index));
        // A tap that misses its tab fails here rather than in a later wait.
        assertEquals(index, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
    }

    /**
     * Returns once the uptime clock has moved at least ms past the call.
     */
    static void letPass(long ms) {
        final long end = SystemClock.uptimeMillis() + ms;
        waitFor(() -> SystemClock.uptimeMillis() >= end);
    }

    /** Tabs at LAKESIDE: checkout 0, curbside 1, account 2. */
    @Test
    public void arrivingFillsTabAndLeavingCheckoutStopsPoll() {
        final MainActivity main = CurbsideTest.curbsideTab(CurbsideTest.ALEX, "1234");
        tapTab(main, 0);
        final Map<String, String> before = api.lastParams("sessionTimestamp");
        // Compared by reference: a new map object means a later sessionTimestamp call has been
        // made.
        waitFor(() -> api.lastParams("sessionTimestamp") != before);

        tapTab(main, 1);
        waitFor(() -> shown(main, R.id.startView));
        // One second lets a poll already under way land before the last call is recorded.
        letPass(1000);
        final Map<String, String> last = api.lastParams("sessionTimestamp");
        tapTab(main, 2);
        waitFor(() -> text(main, R.id.patron_name).equals("Alex Morgan"));
        assertEquals("1", text(main, R.id.loans));
        assertEquals("3 (1 not yet available)", text(main, R.id.holds));
        // assertSame compares the map itself, so any later sessionTimestamp call fails this, even
        // one with equal values.
        letPass(16000);
        assertSame(last, api.lastParams("sessionTimestamp"));

        // A request made meanwhile (say, on another device) shows on the next arrival.
        final boolean[] made = {false};
        // Made away from the curbside tab, so only the next arrival there can bring it into view.
        ScanSession.getInstance().createPickupRequest("a@example.org", "555", "Door", null, (ok, m) -> made[0] = ok);
        waitFor(() -> made[0]);
        tapTab(main, 1);
        waitFor(() -> shown(main, R.id.statusView));
        assertFalse(shown(main, R.id.startView));
        assertTrue(shown(main, R.id.cancelRequest));
    }

    @Test
    public void locationWarningShowsOnlyWithoutLocation() {
        final MainActivity main = CurbsideTest.curbsideTab(CurbsideTest.ALEX, "1234");
        CurbsideTest.request(main, "Spot 7");
        waitFor(() -> shown(main, R.id.locationWarning));
        // A location reading hides the warning without another request.
        GeoActivationTest.fix(44.2201, -76.5102, 8);
        waitFor(() -> !shown(main, R.id.locationWarning));
    }
}
