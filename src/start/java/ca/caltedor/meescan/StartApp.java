/*
 * Launches the app's launcher activity under Robolectric and waits until its first screen has
 * settled. It then prints every visible text in the view tree and saves a PNG of the window, with
 * any open dialog drawn over it. The activity class comes from the package manager's launch
 * intent, so the run follows whatever the manifest declares. print walks the tree depth-first and
 * skips hidden branches.
 */
package ca.caltedor.meescan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here (README: mvn -B test -Dtest=StartApp): the app started from its manifest's
 * launcher entry against the API stand-in, as the home screen would, with the permissions it asks
 * for granted. Prints what its first screen shows and writes a picture of it to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Harness {

    @Test
    public void start() throws Exception {
        final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final Class<? extends Activity> first = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the views are attached and laid out
        // before the wait.
        final Activity activity = Robolectric.buildActivity(first, launcher).setup().get();
        final View welcome = activity.findViewById(ca.caltedor.meescan.c84026941.R.id.welcome);
        final View account = activity.findViewById(ca.caltedor.meescan.c84026941.R.id.account);
        // The first screen may be the welcome view, the account view or a dialog. Waiting for any
        // of them keeps the capture from catching a half-loaded screen.
        waitFor(() -> welcome.isShown() || account.isShown() || ShadowDialog.getLatestDialog() != null);
        final View root = activity.getWindow().getDecorView();
        System.out.println("First screen of " + first.getSimpleName() + ":");
        print(root);
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw()
        // render real pixels into it.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            final View dialogView = dialog.getWindow().getDecorView();
            System.out.println("Dialog over it:");
            print(dialogView);
            // 0x99000000 is black at alpha 0x99 (153 of 255, about 60%), which dims the screen
            // under the dialog.
            canvas.drawColor(0x99000000);
            // Centres the dialog on the screen. For a 1080-wide root and a 900-wide dialog, the x
            // offset is (1080 - 900) / 2 = 90 px.
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f,
                    (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-screen.png");
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so whole hidden branches
        // are skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty text views are left out, so only labels that actually show text are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
