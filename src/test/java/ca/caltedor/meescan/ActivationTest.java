/*
 * Tests library activation from a code typed into ActivateActivity or scanned with
 * ScannerActivity. The typed-code test goes from the opening screen's first dialog through the
 * welcome view to ActivateActivity. It checks when the start button is enabled, the error for an
 * unknown code, a padded code that succeeds, and a library with its own app that sends the user to
 * a store listing. The scan test feeds made-up camera frames and passes the scanner's result back
 * by hand, because Robolectric does not deliver activity results between activities by itself.
 */
package ca.caltedor.meescan;

import static ca.caltedor.meescan.GeoActivationTest.message;
import static ca.caltedor.meescan.GeoActivationTest.nextDialog;
import static ca.caltedor.meescan.GeoActivationTest.open;
import static ca.caltedor.meescan.GeoActivationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import ca.caltedor.meescan.c84026941.R;

/** Jobs 2 and 3: activation by a typed or scanned library code. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest extends Harness {

    /**
     * Setting the text also updates whether start is enabled. submit only taps start; callers must
     * wait for the outcome themselves.
     */
    static void submit(ActivateActivity a, String code) {
        ((EditText) a.findViewById(R.id.box)).setText(code);
        a.findViewById(R.id.start).performClick();
    }

    @Test
    public void typedCodeActivatesLibrary() {
        final ActivityController<OpeningActivity> opening = open(new Intent());
        final OpeningActivity o = opening.get();
        // The dialog shown at launch must be accepted before the welcome view appears.
        nextDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> o.findViewById(R.id.welcome).getVisibility() == View.VISIBLE);
        ((ViewGroup) o.findViewById(R.id.welcome)).getChildAt(1).performClick();
        // Idling the main looper runs the work queued by the click, so the started intent is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent intent = shadowOf(o).getNextStartedActivity();
        // Pausing and stopping the opening activity puts it in the background while
        // ActivateActivity is in front; the restart below brings it back.
        opening.pause().stop();
        final ActivateActivity a = Robolectric.buildActivity(ActivateActivity.class, intent).setup().get();
        final View start = a.findViewById(R.id.start);
        assertFalse(start.isEnabled());
        ((EditText) a.findViewById(R.id.box)).setText("   ");
        // A whitespace-only box also keeps start disabled, so the input is trimmed before the
        // check.
        assertFalse(start.isEnabled());
        submit(a, "NOWHERE");
        waitFor(() -> text(a, R.id.error).equals("Unknown library (404)"));
        assertTrue(start.isEnabled());
        // A failed lookup stores no library code.
        assertFalse(ScanSession.getInstance().hasLibraryCode());
        // Surrounding spaces are trimmed, so " CENTRAL " activates CENTRAL.
        submit(a, " CENTRAL ");
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Bringing the opening screen back makes it show the newly activated library's name.
        opening.restart().start().resume();
        waitFor(() -> text(o, R.id.library).equals("Central City Library"));
        // A library served by its own app offers that app instead.
        final ActivateActivity b = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        submit(b, "RIVERTON");
        final AlertDialog dialog = nextDialog(null);
        assertEquals("Riverton Public Library has its own app. (404)", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store link names the library's own app package.
        assertEquals("market://details?id=org.example.riverton", shadowOf(b).getNextStartedActivity().getDataString());
        // ActivateActivity finishes once it has handed off to the store.
        assertTrue(b.isFinishing());
    }

    @Test
    public void scannedCodeComesBackInBox() throws Exception {
        final ActivateActivity a = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        ((ViewGroup) a.findViewById(R.id.box).getParent()).getChildAt(1).performClick();
        // The scan button's intent asks the scanner for CODE39 through a config extra.
        final Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("CODE39", intent.getStringExtra("ca.caltedor.meescan.scanner.config"));
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A registered back-facing camera lets ScannerActivity open one. The wait below accepts
        // the error view too, so a camera failure ends the wait and fails the next assertion
        // instead of hanging.
        ShadowCamera.addCameraInfo(0, info);
        final ScannerActivity s = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        waitFor(() -> s.findViewById(R.id.preview).getVisibility() == View.VISIBLE
                || s.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, s.findViewById(R.id.preview).getVisibility());
        // The TextureView callback is called directly with a 640x480 size, so the scanner starts
        // its preview.
        s.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        // camera is a private field, so it is read by reflection.
        final Camera camera = ReflectionHelpers.getField(s, "camera");
        final Camera.Size size = camera.getParameters().getPreviewSize();
        // "XY-1" decodes but is not an accepted code, so the wrong-barcode hint appears.
        show(camera, size, "XY-1");
        waitFor(() -> s.findViewById(R.id.wrong_barcode).getVisibility() == View.VISIBLE);
        // "MS/AB-12/" is accepted, and the box later receives AB-12 without the MS/ prefix or the
        // trailing slash.
        show(camera, size, "MS/AB-12/");
        waitFor(s::isFinishing);
        // The scanner's result code and intent are passed back to ActivateActivity by hand.
        shadowOf(a).receiveResult(intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("AB-12", ((EditText) a.findViewById(R.id.box)).getText().toString());
    }

    /** A camera preview frame (NV21, luminance first) of a CODE39 barcode across the whole frame. */
    static void show(Camera camera, Camera.Size size, String code) throws Exception {
        // Encodes one row as wide as the frame, so column x holds the bar state for pixel column
        // x.
        final BitMatrix bars = new Code39Writer().encode(code, BarcodeFormat.CODE_39, size.width, 1);
        // NV21 holds width*height luminance bytes plus half as many chroma bytes. For 640x480 that
        // is 307200 + 153600 = 460800 bytes.
        final byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Every row repeats the same pattern, with bars at luminance 0 and spaces at 255;
                // the chroma bytes stay 0.
                frame[y * size.width + x] = (byte) (bars.get(x, 0) ? 0 : 255);
            }
        }
        // Passes the frame to the preview callback the scanner registered on the camera.
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
