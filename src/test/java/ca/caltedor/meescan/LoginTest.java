/*
 * Checks the login screen: when Start is enabled, how a refused PIN is shown, where a successful
 * login leads depending on the branch, and how a scanned card fills the patron code. Each test
 * loads a library and branch on the shared session before building the activity. The scan test
 * follows the intent from the login screen into the scanner, types codes by hand and returns the
 * scanner's result to the login screen.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ca.caltedor.meescan.c84026941.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Harness {

    /**
     * Waits until some activity has started, then consumes that intent and returns its class name,
     * so a second call sees only the next start.
     */
    static String next(Activity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Job 6: code and PIN typed; a wrong PIN shows the error; returns branch -> operations, else main. */
    @Test
    public void codeAndPinLogIn() {
        loadLibrary("CENTRAL").selectBranch("MAIN");
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final EditText code = a.findViewById(R.id.box_code), pin = a.findViewById(R.id.box_pin);
        final View start = a.findViewById(R.id.start);
        final TextView error = a.findViewById(R.id.error);
        // At this library Start stays disabled until both a code and a PIN are present.
        assertFalse(start.isEnabled());
        code.setText("21000000000001");
        assertFalse(start.isEnabled());
        pin.setText("9999");
        start.performClick();
        // The refusal arrives asynchronously, so the test waits for the error to appear before
        // reading it.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString().contains("Invalid PIN (401)"));
        pin.setText("1234");
        start.performClick();
        // At MAIN a successful login goes to operation selection and hides the earlier error.
        assertEquals(OperationSelectActivity.class.getName(), next(a));
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("Alex Morgan", ScanSession.getInstance().getPatronName());
        // Switching the session to LAKESIDE sends the same login to the main screen instead.
        ScanSession.getInstance().selectBranch("LAKESIDE");
        start.performClick();
        assertEquals(MainActivity.class.getName(), next(a));
    }

    /** Without a required PIN the code alone enables Start; blanks count as nothing typed. */
    @Test
    public void codeAloneWithoutPin() {
        loadLibrary("SAMPLE").selectBranch("DEMO");
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.pin_content).getVisibility());
        final EditText code = a.findViewById(R.id.box_code);
        // Whitespace alone counts as empty, so Start stays off.
        code.setText("  ");
        assertFalse(a.findViewById(R.id.start).isEnabled());
        code.setText("1000");
        assertTrue(a.findViewById(R.id.start).isEnabled());
    }

    /** Job 7: the scan button opens the scanner with the library's patron rules; its result fills the code. */
    @Test
    public void scannedCardFillsCode() {
        loadLibrary("CENTRAL").selectBranch("MAIN");
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.scan).performClick();
        final Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner receives the library's pattern, a template keeping only the captured group,
        // and the barcode types as extras.
        assertEquals("^[A-D]?(2\\d{13})[A-D]?$", scan.getStringExtra("ca.caltedor.meescan.scanner.pattern"));
        assertEquals("$1", scan.getStringExtra("ca.caltedor.meescan.scanner.template"));
        assertEquals("CODABAR CODE39", scan.getStringExtra("ca.caltedor.meescan.scanner.config"));
        final ScannerActivity s = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        s.findViewById(R.id.manual_entry).performClick();
        final EditText box = s.findViewById(R.id.manual_entry_box);
        // This code starts with 3, so the pattern's leading 2 fails: the wrong-barcode notice
        // shows and the scanner stays open.
        box.setText("31000000000101");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, s.findViewById(R.id.wrong_barcode).getVisibility());
        assertFalse(s.isFinishing());
        // Here the optional letters A and B match around the group, and the template $1 reduces
        // the value to 21000000000002, which closes the scanner.
        box.setText("A21000000000002B");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(s.isFinishing());
        // The result is passed back by hand; the login screen writes it into both the code box and
        // the session.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertEquals("21000000000002", ((EditText) a.findViewById(R.id.box_code)).getText().toString());
        assertEquals("21000000000002", ScanSession.getInstance().getPatronCode());
    }
}
