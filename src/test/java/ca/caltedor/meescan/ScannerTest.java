package ca.caltedor.meescan;

import static ca.caltedor.meescan.CheckoutTest.ALEX;
import static ca.caltedor.meescan.CheckoutTest.back;
import static ca.caltedor.meescan.CheckoutTest.fab;
import static ca.caltedor.meescan.CheckoutTest.main;
import static ca.caltedor.meescan.CheckoutTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import ca.caltedor.meescan.c84026941.R;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends Harness {

    /** Waits for background work without moving the app's clock, which the 5-s rule reads. */
    static void until(BooleanSupplier condition) {
        // Wall-clock time, not SystemClock: idle() runs only tasks already due, so waiting here
        // never moves the clock that the 5-s window reads.
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // A 10-s cap makes a condition that never holds fail the test instead of hanging it.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives background work real time to run, and an interrupt fails the
                // test.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The scanner with a back camera whose preview has started on the view's texture. */
    static ScannerActivity open(Intent intent) {
        return open(intent, 0);
    }

    /** The scanner that open started last, to send it to the background and back. */
    static ActivityController<ScannerActivity> last;

    static ScannerActivity open(Intent intent, int orientation) {
        // Camera 0 is registered as a back camera with the given sensor orientation before the
        // scanner opens a camera.
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = orientation;
        ShadowCamera.addCameraInfo(0, back);
        last = Robolectric.buildActivity(ScannerActivity.class, intent).setup();
        final ScannerActivity scanner = last.get();
        final TextureView preview = scanner.findViewById(R.id.preview);
        // The texture is attached only after the preview view has become visible.
        until(() -> preview.getVisibility() == View.VISIBLE);
        final SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // Called by hand, since no real surface is created; 640x480 matches the size frame()
        // draws.
        scanner.onSurfaceTextureAvailable(texture, 640, 480);
        return scanner;
    }

    /**
     * A 640x480 NV21 preview frame, white, the code drawn into the luminance plane across the first
     * strips of the scan band: rows 190 on, or with a sensor turned 90 degrees, columns 270 on.
     */
    static byte[] frame(BarcodeFormat format, String code, int strips, boolean turned) throws Exception {
        // NV21 is a full luminance plane followed by chroma at half size: 640×480×3/2 = 460800
        // bytes. Only the first 307200 bytes, the luminance plane, are drawn into.
        final byte[] frame = new byte[640 * 480 * 3 / 2];
        // 255 everywhere gives a white frame, and each bar is set to 0.
        Arrays.fill(frame, (byte) 255);
        // One row of modules: 600 pixels wide to fit a 640-pixel row, or 460 when turned to fit
        // 480 rows.
        final BitMatrix bars = new MultiFormatWriter().encode(code, format, turned ? 460 : 600, 1);
        // Each strip is 25 lines thick, so 4 strips cover rows 190 to 289, or columns 270 to 369
        // when turned.
        for (int band = 0; band < 25 * strips; band++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                // Turned, x runs down the rows at column 270+band; otherwise it runs across row
                // 190+band.
                if (bars.get(x, 0)) frame[turned ? x * 640 + 270 + band : (190 + band) * 640 + x] = 0;
            }
        }
        return frame;
    }

    static byte[] frame(BarcodeFormat format, String code, int strips) throws Exception {
        return frame(format, code, strips, false);
    }

    /** The camera delivers the frame; returns once the scanner has dealt with it. */
    static void show(ScannerActivity scanner, byte[] frame) {
        // invokePreviewCallback hands the frame to the scanner the way a device preview would.
        shadowOf((Camera) ReflectionHelpers.getField(scanner, "camera")).invokePreviewCallback(frame);
        // The wait ends when frameReady goes false or the activity is finishing; either means the
        // frame has been handled.
        until(() -> scanner.isFinishing() || !(Boolean) ReflectionHelpers.getField(scanner, "frameReady"));
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Job 16: from the checkout FAB, frames are decoded (a code of a wrong format or pattern shows the
     * wrong-barcode view); with multi-scan on the result carries the flag and the scanner opens again,
     * where the same code is ignored and the next one read.
     */
    @Test
    public void framesDecodedAndMultiScan() throws Exception {
        final ActivityController<MainActivity> c = main(ALEX, "1234");
        final MainActivity main = c.get();
        Intent request = fab(c);
        // A phone's back camera: its sensor turned 90 degrees to the screen.
        ScannerActivity scanner = open(request, 90);
        // The first code is a format this scanner refuses, and the second is CODE 128 but fails
        // the pattern.
        show(scanner, frame(BarcodeFormat.EAN_13, "4006381333931", 4, true));
        assertTrue(shown(scanner, R.id.wrong_barcode));
        show(scanner, frame(BarcodeFormat.CODE_128, "12345678", 4, true));
        assertTrue(shown(scanner, R.id.wrong_barcode));
        scanner.findViewById(R.id.enable_multi_scan).performClick();
        assertTrue(shown(scanner, R.id.done_scanning));
        show(scanner, frame(BarcodeFormat.CODE_128, "31000000000101", 4, true));
        assertTrue(scanner.isFinishing());
        assertTrue(shadowOf(scanner).getResultIntent().getBooleanExtra("ca.caltedor.meescan.multi_scan", false));
        back(c, request, scanner);
        // After a multi-scan result MainActivity starts the scanner again. Peek waits for that
        // start, and get then takes its intent.
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        request = shadowOf(main).getNextStartedActivity();
        // Main is paused and stopped, as it would be behind the reopened scanner.
        c.pause().stop();
        assertEquals("-0 101 -2", rows(main));
        // Still held in view: ignored. The next item is read, as ITF this time.
        scanner = open(request);
        // In the background the scanner lets other apps have the camera; back in front it opens it again.
        final Camera first = ReflectionHelpers.getField(scanner, "camera");
        // Pausing must release the camera, and resuming must open it and restart the preview.
        last.pause();
        assertTrue(shadowOf(first).isReleased());
        last.resume();
        final ScannerActivity resumed = scanner;
        until(() -> ReflectionHelpers.getField(resumed, "camera") != null
                && shadowOf((Camera) ReflectionHelpers.getField(resumed, "camera")).isPreviewing());
        show(scanner, frame(BarcodeFormat.CODE_128, "31000000000101", 4));
        assertFalse(scanner.isFinishing());
        show(scanner, frame(BarcodeFormat.ITF, "31000000000102", 4));
        assertEquals("31000000000102", shadowOf(scanner).getResultIntent().getStringExtra("ca.caltedor.meescan.barcode"));
        back(c, request, scanner);
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        request = shadowOf(main).getNextStartedActivity();
        c.pause().stop();
        scanner = open(request);
        scanner.findViewById(R.id.done_scanning).performClick();
        // Done with nothing new gives RESULT_CANCELED, and the items read before are kept.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        back(c, request, scanner);
        until(() -> rows(main).equals("-0 101 102 -2"));
    }

    static Intent items() {
        // The pattern is a 3 followed by 13 digits, 14 in all, and the template $1 returns the
        // whole group.
        return new Intent().putExtra("ca.caltedor.meescan.scanner.pattern", "^(3\\d{13})$")
                .putExtra("ca.caltedor.meescan.scanner.template", "$1")
                .putExtra("ca.caltedor.meescan.scanner.config", "CODE39 CODE128 I2OF5");
    }

    /** Job 16: manual entry is coloured as typed and returns a valid code; the flash button toggles the torch. */
    @Test
    public void manualEntryAndTorch() {
        // The flash button is expected only when the device declares a camera flash.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        final ScannerActivity scanner = open(items());
        final Camera camera = ReflectionHelpers.getField(scanner, "camera");
        assertTrue(shown(scanner, R.id.flash));
        scanner.findViewById(R.id.flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // Turning on the torch does not stop the preview.
        assertTrue(shadowOf(camera).isPreviewing());
        scanner.findViewById(R.id.flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        scanner.findViewById(R.id.manual_entry).performClick();
        final EditText box = scanner.findViewById(R.id.manual_entry_box);
        assertTrue(box.getVisibility() == View.VISIBLE);
        // Thirteen digits, one short of the pattern: the warning colour shows, and Done brings
        // wrong_barcode without finishing.
        box.setText("3100000000010");
        assertEquals(scanner.getColor(R.color.colorScannerWarning), box.getCurrentTextColor());
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(shown(scanner, R.id.wrong_barcode));
        assertFalse(scanner.isFinishing());
        box.setText("31000000000101");
        assertEquals(scanner.getColor(R.color.colorScannerGood), box.getCurrentTextColor());
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("31000000000101", shadowOf(scanner).getResultIntent().getStringExtra("ca.caltedor.meescan.barcode"));
        // A manual entry made without multi-scan returns no multi_scan extra.
        assertFalse(shadowOf(scanner).getResultIntent().hasExtra("ca.caltedor.meescan.multi_scan"));
    }

    /** Rule: a code counts when one strip of four and at least two others read it alike. */
    @Test
    public void codeMustBeReadInThreeStrips() throws Exception {
        final ScannerActivity scanner = open(items());
        // Two strips allow at most two matching reads, which is short of three, so the code is not
        // accepted. Three strips are enough.
        show(scanner, frame(BarcodeFormat.CODE_128, "31000000000101", 2));
        assertFalse(scanner.isFinishing());
        show(scanner, frame(BarcodeFormat.CODE_128, "31000000000101", 3));
        assertEquals("31000000000101", shadowOf(scanner).getResultIntent().getStringExtra("ca.caltedor.meescan.barcode"));
    }

    /** Rule: the caller's last code is ignored for 5 s from its scan time, then read again. */
    @Test
    public void sameCodeIgnoredForFiveSeconds() throws Exception {
        // last_scan_time is on the elapsedRealtime clock, which until() leaves unchanged.
        final long scanned = SystemClock.elapsedRealtime();
        final ScannerActivity scanner = open(items().putExtra("ca.caltedor.meescan.scanner.last_scan_barcode", "31000000000101")
                .putExtra("ca.caltedor.meescan.scanner.last_scan_time", scanned));
        final byte[] frame = frame(BarcodeFormat.CODE_128, "31000000000101", 4);
        show(scanner, frame);
        // Moves the clock to 4999 ms after the scan, still inside the window. One more millisecond
        // reaches 5000 ms, where the code is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(scanned + 4999 - SystemClock.elapsedRealtime()));
        show(scanner, frame);
        assertFalse(scanner.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        show(scanner, frame);
        assertTrue(scanner.isFinishing());
    }

    /** The code typed into manual entry, as the scanner returns it (null: refused). */
    static String typed(Intent intent, String text) {
        final ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        scanner.findViewById(R.id.manual_entry).performClick();
        final EditText box = scanner.findViewById(R.id.manual_entry_box);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A scanner still open means the entry was refused, so null is returned.
        return scanner.isFinishing() ? shadowOf(scanner).getResultIntent().getStringExtra("ca.caltedor.meescan.barcode") : null;
    }

    /** Rules: config words to zxing formats; the whole code must match the pattern, and the template shapes it. */
    @Test
    public void formatsPatternAndTemplate() {
        // I2OF5 maps to ITF, the unknown words QR and FAST are dropped, and duplicates and the
        // order given are both kept.
        assertEquals(Arrays.asList(BarcodeFormat.CODE_39, BarcodeFormat.CODE_128, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
                BarcodeFormat.ITF, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.CODE_39),
                ScannerActivity.parseFormats("CODE39 CODE128 CODE93 CODABAR I2OF5 UPCA UPCE EAN8 QR EAN13 FAST CODE39"));
        // With no supported word, the config is not supported.
        assertFalse(ScannerActivity.isSupportedConfig("QR FAST"));
        final Intent patron = new Intent().putExtra("ca.caltedor.meescan.scanner.pattern", "^[A-D]?(2\\d{13})[A-D]?$")
                .putExtra("ca.caltedor.meescan.scanner.template", "P$1").putExtra("ca.caltedor.meescan.scanner.config", "CODABAR");
        // Optional A–D letters around the digits are dropped by the group, and the template
        // prefixes P: A21000000000001B gives P21000000000001.
        assertEquals("P21000000000001", typed(patron, "A21000000000001B"));
        // A trailing X breaks the match, since the whole code must match the pattern.
        assertEquals(null, typed(patron, "A21000000000001BX"));
        patron.removeExtra("ca.caltedor.meescan.scanner.pattern");
        // With no pattern, even this code is refused.
        assertEquals(null, typed(patron, "21000000000001"));
    }
}
