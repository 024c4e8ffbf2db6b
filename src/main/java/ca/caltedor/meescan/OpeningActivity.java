/*
 * Runs the launch screen: it plays or skips a logo intro, then works out which library and branch
 * the user is at and whether a patron is signed in, and routes them onward. Control is a chain of
 * asynchronous callbacks: startGeoCheck resets the shared ScanSession singleton, asks for camera,
 * Bluetooth and location permission, tries geo-activation, then shows the welcome panel (no
 * library code yet) or the account panel. The account panel loads the library profile, resolves a
 * branch through loadBranchInfo, then loads patron info. Two flags sequence the flow: startPending
 * lets only one check start at a time, and permissionPending stops onRestart from restarting it
 * while a permission request or a scan is still open.
 */
package ca.caltedor.meescan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.caltedor.meescan.c84026941.R;

/**
 * Launch activity whose buttons are wired by name from the layout (the on...Button(View)
 * handlers). It writes the patron identity and selected branch into ScanSession, which the
 * activities it opens afterwards read back.
 */
public class OpeningActivity extends AppCompatActivity {

    /**
     * Holds this activity so the anonymous callbacks below can use it as a Context without
     * qualifying OpeningActivity.this.
     */
    final Context activityContext = this;

    /**
     * Request codes for requestPermissions. onRequestPermissionsResult tells the three kinds apart
     * only by these values, so they must stay distinct.
     */
    private final int locationRequestCode = 1;
    private final int cameraRequestCode = 2;
    private final int bluetoothRequestCode = 3;

    /**
     * Each request*Permission method stores its callback here before asking, and
     * onRequestPermissionsResult reads the field back later. A second request of the same kind
     * overwrites the earlier one, so only the newest caller is answered.
     */
    private BoolCallback locationCallback;
    private BoolCallback cameraCallback;
    private BoolCallback bluetoothCallback;
    private View rootView;

    private ImageView logoImage;
    private View welcomePanel;
    private View accountPanel;

    private ImageView backgroundImage;
    private TextView copyrightText;
    private TextView locationWarning;
    private ProgressBar geoProgress;

    /**
     * Set once the logo has reached its final place, with or without animation. The layout
     * listener in onCreate skips the intro when it is already true.
     */
    private boolean introDone = false;

    /**
     * Gate for startGeoCheck: it runs only while this is true and clears it at once. Every caller
     * that wants a fresh start sets it back to true first.
     */
    boolean startPending = true;
    private boolean loaded = false;
    /**
     * Chosen in onCreate: false after a state restore or when the launch intent asks for no
     * animation, otherwise true.
     */
    private boolean animateIntro = false;
    boolean destroyed = false;
    /**
     * True while a system permission dialog, a nearby-branch scan or geo-activation is in
     * progress. onRestart leaves the running flow alone while it is set.
     */
    boolean permissionPending = false;

    private Intent launchIntent;

    /**
     * Patron identity read from the launch URI's query parameters. It is applied to the session at
     * most once, after the library profile loads, and cleared whether the load succeeds or fails.
     */
    String appLinkPatronCode = null;
    String appLinkPatronPin = null;
    Boolean appLinkSso = false;
    String appLinkDisplayCode = null;

    ProgressBar patronProgress;
    TextView patronText;
    TextView patronTitle;

    ProgressBar branchProgress;
    TextView branchText;
    RelativeLayout branchInfo;
    TextView branchTitle;

    ProgressBar libraryProgress;
    TextView libraryText;
    TextView libraryTitle;

    Button startButton;
    Button tryAgainButton;
    Button gpsHelpButton;
    ImageButton loginHistoryImageButton;
    ImageButton feedbackButton;

    /**
     * Request codes for startActivityForResult. onActivityResult only acts on
     * loginHistoryRequestCode.
     */
    private final int activationRequestCode = 1;
    private final int stateTwo = 2;
    private final int stateThree = 3;
    private final int loginHistoryRequestCode = 4;

    /**
     * Brings the logo to its final spot at scale 0.75 in the parent's top-left corner, then calls
     * startGeoCheck. Without animation this happens at once. With animation the logo fades in over
     * 500 ms, then from 1000 ms it shrinks and slides for 500 ms, so the geo check starts about
     * 1500 ms after the call.
     */
    private void playIntroAnimation()
    {
        if(animateIntro == false)
        {
            backgroundImage.setAlpha(1.0f);
            backgroundImage.setVisibility(View.VISIBLE);

            copyrightText.setVisibility(View.INVISIBLE);

            // Pivot 0,0 makes the 0.75 scale shrink toward the top-left corner, so the logo sits
            // exactly where the animated version ends.
            logoImage.setX(0.0f);
            logoImage.setY(0.0f);
            logoImage.setPivotX(0.0f);
            logoImage.setPivotY(0.0f);
            logoImage.setScaleX(0.75f);
            logoImage.setScaleY(0.75f);
            logoImage.setVisibility(View.VISIBLE);

            introDone = true;

            startGeoCheck();
        }
        else
        {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.reveal);
            anim.setDuration(4000);
            backgroundImage.startAnimation(anim);
            backgroundImage.setVisibility(View.VISIBLE);

            anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide);
            anim.setStartOffset(1000);
            anim.setDuration(500);
            copyrightText.startAnimation(anim);
            copyrightText.setVisibility(View.VISIBLE);

            // The scale and translate only change how the logo is drawn, so setFillAfter is what
            // keeps the logo at its final transform after the animation ends. setFillBefore
            // applies the starting state during the 1000 ms offset.
            AnimationSet set = new AnimationSet(true);
            set.setFillBefore(true);
            set.setFillAfter(true);
            set.setInterpolator(getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator);

            anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            set.addAnimation(anim);

            // Pivot at the logo's own top-left (RELATIVE_TO_SELF 0.0), matching the static branch
            // above.
            anim =  new ScaleAnimation(1.0f, 0.75f, 1.0f, 0.75f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            anim.setDuration(500);
            anim.setStartOffset(1000);
            set.addAnimation(anim);

            // Moves by minus the logo's current x and y, so its top-left lands at the parent
            // origin. For example, a logo at (200, 400) moves by (-200, -400). The real x and y
            // are only valid after layout, which is why this runs from the global layout listener.
            anim = new TranslateAnimation(0, 0 - logoImage.getX(), 0, -logoImage.getY());
            anim.setDuration(500);
            anim.setStartOffset(1000);
            set.addAnimation(anim);

            set.setAnimationListener(new Animation.AnimationListener()
            {
                // Only the end of the whole set advances the flow. Until then introDone stays
                // false and no session work starts.
                public void onAnimationEnd(Animation animation)
                {
                    introDone = true;
                    startGeoCheck();
                }

                public void onAnimationRepeat(Animation animation) { }

                public void onAnimationStart(Animation animation) { }
            });

            logoImage.startAnimation(set);
            logoImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On a true argument it pulses the warning forever by fading it in over 1500 ms and reversing.
     * On a false argument it must stop the animation before hiding the view, or the infinite
     * animation keeps running on a gone view.
     */
    private void setLocationWarningVisible(boolean visible)
    {
        if(visible) {

            locationWarning.setVisibility(View.VISIBLE);

            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1500);
            anim.setStartOffset(0);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            locationWarning.startAnimation(anim);
        }
        else
        {
            locationWarning.clearAnimation();
            locationWarning.setVisibility(View.GONE);
        }
    }

    private void showWelcomePanel()
    {
        hideAllViews();
        // Runtime permissions exist only from API 23 (M). Below that the warning never shows,
        // because location access is granted at install time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                setLocationWarningVisible(true);
            }
        }
        welcomePanel.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the account panel in three dependent stages. The library profile comes first, then the
     * branch lookup, then patron info, and each stage starts only from the previous stage's
     * callback. The destroyed flag is checked in the profile and patron callbacks so a result that
     * arrives after onDestroy does not touch the UI.
     */
    private void showAccountPanel()
    {
        hideAllViews();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                setLocationWarningVisible(true);
            }
        }

        accountPanel.setVisibility(View.VISIBLE);

        final ScanSession session = ScanSession.getInstance();
        // Clears the return-mode flag on the shared session every time the account panel is shown.
        session.itemReturn = false;

        // The progress bar shows only when the profile is not already loaded. A ready library is
        // still reloaded below, just without the spinner.
        if (!session.libraryReady) {
            libraryProgress.setVisibility(View.VISIBLE);
        }

        session.loadLibraryProfile(new ProfileCallback() {

            public void onProfileLoaded(boolean success, String errmsg, final String customAppUrl) {

                if(destroyed)
                {
                    return;
                }

                libraryProgress.setVisibility(View.INVISIBLE);

                if (!success) {
                    // Re-opens the startGeoCheck gate so the retry button can restart the whole
                    // flow.
                    startPending = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                    builder.setMessage(errmsg);
                    // Cancelling the error dialog (for example with Back) closes this activity,
                    // since there is nothing valid to show.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    // A non-null customAppUrl switches the title and button text from retry to
                    // download. The positive button then opens that URL in a browser and finishes
                    // this activity instead of retrying.
                    builder.setTitle(getString((customAppUrl == null) ? R.string.error_title : R.string.download_custom_app_title));
                    builder.setPositiveButton((customAppUrl == null) ? getString(R.string.error_retry) : getString(R.string.download_now),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if(customAppUrl == null) {
                                        startGeoCheck();
                                    }
                                    else
                                    {
                                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(customAppUrl));
                                        startActivity(browse);
                                        finish();
                                    }
                                }
                            });

                    builder.show();

                    // App-link identity is dropped on failure too, so a retry does not apply
                    // parameters meant for a profile that failed to load.
                    clearAppLinkParams();
                }
                else
                {
                    // Use the app link's query parameters to set the identity, once.
                    if(hasAppLinkParams()) {
                        // Patron name is reset to null because the identity changed. getPatronInfo
                        // later fills it in for the new code.
                        session.setPatronCode(appLinkPatronCode);
                        session.setPatronDisplayCode(appLinkDisplayCode);
                        session.setPatronName(null);
                        session.setPatronPin(appLinkPatronPin);
                        session.setUseLoginProvider(appLinkSso);
                        clearAppLinkParams();
                    }

                    // Turns a literal backslash followed by n in the stored library name into a
                    // real line break.
                    libraryText.setText(session.libraryName.replace("\\n", "\n"));
                    libraryText.setVisibility(View.VISIBLE);
                    libraryTitle.setVisibility(View.VISIBLE);

                    // A library can hide feedback with a non-zero hide_feedback setting. When the
                    // setting is missing, the default of 0 shows the button.
                    int hideFeedbackButton = ScanSession.getInstance().getSettingInt("hide_feedback", 0);
                    if (hideFeedbackButton == 0)
                    {
                        feedbackButton.setVisibility(View.VISIBLE);
                    }

                    // Load branch info.
                    if (session.enableLocation) {
                        // Clears any earlier branch before the location lookup, so a stale
                        // selection can't survive when no branch is found now.
                        session.selectBranch(null);
                        branchProgress.setVisibility(View.VISIBLE);
                    }
                    // Converts the session's timeout from seconds to milliseconds for the scanner,
                    // for example 15 s becomes 15000.
                    int locationTimeout = session.locationTimeout * 1000;
                    loadBranchInfo(locationTimeout, new LookupCallback() {
                        public void onResult(Boolean failed, String branchCode) {
                            branchProgress.setVisibility(View.INVISIBLE);

                            // Branch resolution order: a branch found by the lookup wins.
                            // Otherwise, when location is enforced, the lookup did not fail and
                            // the library defines an OFFSITE branch, that branch is picked.
                            // Otherwise no branch is selected.
                            if(branchCode != null)
                            {
                                session.selectBranch(branchCode);
                            }
                            else if(session.enableLocation && session.enforceLocation && !failed && session.hasBranch("OFFSITE")) {
                                session.selectBranch("OFFSITE");
                            }
                            final LibraryInfo selectedBranch = session.findSelectedBranch();
                            if (selectedBranch != null) {
                                branchText.setText(selectedBranch.getDisplayName());
                                branchText.setVisibility(View.VISIBLE);
                                branchTitle.setVisibility(View.VISIBLE);
                                branchText.setAlpha(1.0f);
                                branchTitle.setAlpha(1.0f);
                            } else {
                                branchText.setVisibility(View.VISIBLE);
                                branchTitle.setVisibility(View.VISIBLE);
                                branchText.setAlpha(0.4f);
                                branchTitle.setAlpha(0.4f);
                                // With enforced location and a lookup that completed without
                                // finding the user at a branch, the flow stops here. Patron info
                                // and the start button stay hidden, and only the retry and
                                // GPS-help buttons are offered.
                                if (session.enforceLocation && !failed) {
                                    branchText.setText(getString(R.string.not_at_branch));
                                    tryAgainButton.setVisibility(View.VISIBLE);
                                    gpsHelpButton.setVisibility(View.VISIBLE);
                                    return;
                                } else{
                                    branchText.setText(getString(R.string.branch_not_selected));
                                }
                            }

                            // The branch row stays visible from hideAllViews through the lookup
                            // and is removed only once a branch result has been handled.
                            branchInfo.setVisibility(View.GONE);

                            // Load patron info.
                            if (!session.isPatronReady()) {
                                patronText.setText(getString(R.string.patron_not_logged_in));
                                patronText.setVisibility(View.VISIBLE);
                                patronTitle.setVisibility(View.VISIBLE);
                                patronText.setAlpha(0.4f);
                                patronTitle.setAlpha(0.4f);

                                loginHistoryImageButton.setVisibility(View.VISIBLE);
                                startButton.setVisibility(View.VISIBLE);
                            } else {
                                // The spinner shows only when the session is not yet valid.
                                // getPatronInfo is called either way to refresh the name and
                                // balance.
                                if (!session.sessionValid) {
                                    patronProgress.setVisibility(View.VISIBLE);
                                }
                                session.getPatronInfo(new BalanceCallback() {
                                    public void onBalance(boolean success, String errmsg, double balance) {

                                        if(destroyed)
                                        {
                                            return;
                                        }

                                        patronProgress.setVisibility(View.INVISIBLE);
                                        patronText.setVisibility(View.VISIBLE);
                                        patronTitle.setVisibility(View.VISIBLE);

                                        loginHistoryImageButton.setVisibility(View.VISIBLE);
                                        startButton.setVisibility(View.VISIBLE);

                                        if (success) {
                                            patronText.setText(session.getPatronName());
                                            patronText.setAlpha(1.0f);
                                            patronTitle.setAlpha(1.0f);

                                            // A patron who already has items in the session skips
                                            // this screen and goes straight to the main activity.
                                            if(ScanSession.getInstance().items.count() > 0)
                                            {
                                                // Items are already in the session, so go straight to the main activity.
                                                openMainActivity();
                                            }
                                        } else {
                                            patronText.setText(getString(R.string.patron_not_logged_in));
                                            patronText.setAlpha(0.4f);
                                            patronTitle.setAlpha(0.4f);

                                            // A failed patron lookup that still reports a positive
                                            // balance opens the payment dialog for that amount.
                                            if(balance > 0.0)
                                            {
                                                new PaymentHelper().showPaymentDialog(activityContext, balance);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as the camera and location versions. If already granted, the callback runs
     * synchronously. Otherwise a rationale dialog may come first, then the system request, whose
     * answer arrives in onRequestPermissionsResult. requestPermissions is an API 23 Activity
     * method, which the lint suppression covers.
     */
    @SuppressLint("NewApi")
    private void requestBluetoothPermission(final BoolCallback callback)
    {
        bluetoothCallback = callback;

        if(MeescanApplication.instance.hasBluetoothScanPermission(activityContext))
        {
            callback.onResult(true);
        }
        else
        {
            // The rationale dialog's button has no click handler. The system request is sent from
            // the dismiss listener, so any way of closing the dialog (button or Back) still asks
            // for the permission.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_blescan_title));
                builder.setMessage(getString(R.string.permission_blescan));
                builder.setPositiveButton(R.string.permission_blescan_ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    public void onDismiss(DialogInterface di) {
                        // Set before the system dialog appears so onRestart does not restart the
                        // flow while the request is open. onRequestPermissionsResult clears it.
                        permissionPending = true;
                        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, bluetoothRequestCode);
                    }
                });
                builder.show();
            }
            else
            {
                permissionPending = true;
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, bluetoothRequestCode);
            }
        }
    }

    @SuppressLint("NewApi")
    private void requestCameraPermission(final BoolCallback callback)
    {
        cameraCallback = callback;

        if(MeescanApplication.instance.hasCameraPermission(activityContext))
        {
            callback.onResult(true);
        }
        else
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_camera_title));
                builder.setMessage(getString(R.string.permission_camera));
                builder.setPositiveButton(R.string.permission_camera_ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    public void onDismiss(DialogInterface di) {
                        permissionPending = true;
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
                    }
                });
                builder.show();
            }
            else
            {
                permissionPending = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
            }
        }
    }

    /**
     * Also reached from loadBranchInfo and checkGeoActivation. Both call it only after the
     * Bluetooth request has answered, so the two system dialogs never overlap.
     */
    @SuppressLint("NewApi")
    final void requestLocationPermission(final BoolCallback callback)
    {
        locationCallback = callback;

        if(MeescanApplication.instance.hasLocationPermission(activityContext))
        {
            callback.onResult(true);
        }
        else
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_location_title));
                builder.setMessage(getString(R.string.permission_location));
                builder.setPositiveButton(R.string.permission_location_ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    public void onDismiss(DialogInterface di) {
                        permissionPending = true;
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
                    }
                });
                builder.show();
            }
            else
            {
                permissionPending = true;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
            }
        }
    }

    /**
     * Returns the branch code to use, or null, through callback.onResult(failed, code). With
     * location enabled it asks for Bluetooth then location permission and runs a nearby-branch
     * scan with the given timeout. The Bluetooth answer is not checked, so the scan runs once
     * location alone is granted. If location is denied, the result is not-failed with no branch.
     */
    final void loadBranchInfo(final int timeoutMillis, final LookupCallback callback)
    {
        if (ScanSession.getInstance().enableLocation == true) {
            requestBluetoothPermission(new BoolCallback() {
                public void onResult(boolean success) {
                    requestLocationPermission(new BoolCallback() {
                        public void onResult(boolean success) {
                            if (success) {
                                // Kept true for the whole scan, not just the permission dialog, so
                                // leaving and returning to the screen mid-scan does not start a
                                // second flow.
                                permissionPending = true;
                                new NearbyBranchScanner().start(OpeningActivity.this, timeoutMillis, new LookupCallback() {
                                    public void onResult(Boolean failed, String branchCode) {
                                        permissionPending = false;
                                        callback.onResult(failed, branchCode);
                                    }
                                });
                            } else {
                                callback.onResult(false, null);
                            }
                        }
                    });
                }
            });
        } else {
            // Without location, failed is always false. A library with exactly one branch returns
            // that branch's code, and a library with zero or several branches returns null, so the
            // user picks one later.
            boolean failed = false;
            String selectedBranchCode = null;

            boolean hasSingleBranch = ScanSession.getInstance().branches.size() == 1;
            if (hasSingleBranch) {
                selectedBranchCode = ScanSession.getInstance().branches.get(0).code;
                callback.onResult(failed, selectedBranchCode);
            } else {
                callback.onResult(failed, selectedBranchCode);
            }
        }
    }

    final boolean hasAppLinkParams()
    {
        // Presence of the patron code alone decides it. A link with only a PIN or display code
        // counts as having no parameters.
        return appLinkPatronCode != null ? true : false;
    }

    final void clearAppLinkParams()
    {
        appLinkPatronCode = null;
        appLinkPatronPin = null;
        appLinkSso = false;
        appLinkDisplayCode = null;
    }

    /**
     * Starts the activation screen from a later main-thread message rather than inside the calling
     * click handler.
     */
    private void startActivation()
    {
        new Handler().post(new Runnable(){
            public void run() {
                Intent intent = new Intent(activityContext, ActivateActivity.class);
                startActivityForResult(intent, activationRequestCode);
            }
        });
    }

    /**
     * Restarts the launch flow from a clean session, but only when startPending allows it, which
     * keeps overlapping starts down to one. The camera permission result is ignored. The choice
     * between welcome and account panel rests only on whether the session has a library code after
     * geo-activation.
     */
    final void startGeoCheck()
    {
        if(startPending == true) {

            startPending = false;

            // Clear any existing session context first.
            ScanSession.getInstance().resetSession();

            welcomePanel.setVisibility(View.INVISIBLE);
            accountPanel.setVisibility(View.INVISIBLE);

            new Handler().post(new Runnable() {
                public void run() {

                    requestCameraPermission(new BoolCallback() {
                        public void onResult(boolean success) {

                            checkGeoActivationWithRetry(new BoolCallback() {
                                public void onResult(boolean success) {

                                    if(ScanSession.getInstance().hasLibraryCode() == false)
                                    {
                                        showWelcomePanel();
                                    }
                                    else
                                    {
                                        showAccountPanel();
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Resets the screen to a blank state before a panel is shown. The branch info row is the one
     * view set visible here, so its progress bar and text can appear during the lookup.
     */
    private void hideAllViews()
    {
        patronProgress.setVisibility(View.INVISIBLE);
        patronText.setVisibility(View.INVISIBLE);
        patronTitle.setVisibility(View.INVISIBLE);

        branchProgress.setVisibility(View.INVISIBLE);
        branchText.setVisibility(View.INVISIBLE);
        branchTitle.setVisibility(View.INVISIBLE);

        branchInfo.setVisibility(View.VISIBLE);

        libraryProgress.setVisibility(View.INVISIBLE);
        libraryText.setVisibility(View.INVISIBLE);
        libraryTitle.setVisibility(View.INVISIBLE);
        startButton.setVisibility(View.INVISIBLE);

        welcomePanel.setVisibility(View.INVISIBLE);
        accountPanel.setVisibility(View.INVISIBLE);

        tryAgainButton.setVisibility(View.GONE);
        geoProgress.setVisibility(View.INVISIBLE);
        gpsHelpButton.setVisibility(View.GONE);
        loginHistoryImageButton.setVisibility(View.GONE);
        feedbackButton.setVisibility(View.GONE);

        setLocationWarningVisible(false);
    }

    /**
     * Starts the main activity with a flip transition and leaves this activity on the back stack.
     */
    final void openMainActivity()
    {
        Intent intent = new Intent(activityContext, MainActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
    }

    /**
     * Reports through callback whether geo-activation succeeded. It returns false at once when the
     * app ships a library_code string resource, and true without trying when location permission
     * is denied. Otherwise it runs the activation manager with a 10000 ms timeout, shortened to
     * 3000 ms when the session already has a library code.
     */
    private void checkGeoActivation(final BoolCallback callback)
    {
        // Prevent geo-activation if the library code is hardcoded.
        Resources res = MeescanApplication.getContext().getResources();
        // getIdentifier returns 0 when no such resource exists, so any non-zero id means the
        // library code is built into the app.
        int libCodeId = res.getIdentifier("library_code", "string", activityContext.getPackageName());
        if(libCodeId != 0)
        {
            callback.onResult(false);
            return;
        }

        requestBluetoothPermission(new BoolCallback() { public void onResult(boolean success) {
            requestLocationPermission(new BoolCallback() {
                public void onResult(boolean success) {
                    if (success) {
                        geoProgress.setVisibility(View.VISIBLE);
                        permissionPending = true;

                        Activity activity = (Activity) activityContext;

                        // A first-time user with no library code gets the longer 10 s search, and
                        // a returning user waits at most 3 s.
                        int timeoutMillis = 10000;
                        ScanSession sessionManager = ScanSession.getInstance();
                        if (sessionManager.hasLibraryCode()) {
                            timeoutMillis = 3000;
                        }
                        new GeoactivationManager().start(activity, timeoutMillis, 500.0, new BoolCallback() {
                            public void onResult(boolean success) {
                                permissionPending = false;
                                geoProgress.setVisibility(View.INVISIBLE);
                                callback.onResult(success);
                            }
                        });
                    } else {
                        callback.onResult(true);
                    }
                }
            });
        }});
    }

    /**
     * Passes the geo-activation result straight through when a library code is known afterwards.
     * Otherwise it shows a non-cancelable dialog: manual entry passes the result on, retry runs
     * this method again with the same callback, and help only opens the GPS help page. After help
     * the chain stops here, and the flow restarts from onRestart when the user comes back.
     */
    final void checkGeoActivationWithRetry(final BoolCallback callback) {
        checkGeoActivation(new BoolCallback() {
            public void onResult(final boolean success) {

                ScanSession session = ScanSession.getInstance();
                if (session.hasLibraryCode()) {
                    callback.onResult(success);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(OpeningActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.geoactivation_failed_title));
                    builder.setMessage(getString(R.string.geoactivation_failed_text));
                    builder.setPositiveButton(R.string.geoactivation_failed_manual, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onResult(success);
                        }
                    });
                    builder.setNegativeButton(R.string.geoactivation_failed_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkGeoActivationWithRetry(callback);
                        }
                    });
                    builder.setNeutralButton(R.string.geoactivation_help, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openGpsHelp();
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Clears the patron identity and opens the login screen, but only when the library profile is
     * ready. Otherwise nothing happens.
     */
    private void logoutIfRequested()
    {
        Intent intent = null;
        final ScanSession session = ScanSession.getInstance();
        if(session.libraryReady)
        {
            session.setPatronCode(null);
            session.setPatronDisplayCode(null);
            session.setPatronName(null);
            session.setPatronPin(null);
            session.setUseLoginProvider(false);

            intent = new Intent(activityContext, LoginActivity.class);
        }

        if(intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Opens the GPS help page in whatever app handles a web VIEW intent.
     */
    public void openGpsHelp()
    {
        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "https://www.docs.example/android-gps.html" ) );
        startActivity(browse);
    }

    /**
     * Handles only the login-history screen's result, and only with RESULT_OK and a data intent.
     * The long extra picks the action: -1 logs out and opens login, -2 asks before signing out the
     * current patron, and any other value is an index into LoginHistory's other entries. An index
     * selects that identity and restarts the flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(data != null) {
            if(requestCode == loginHistoryRequestCode) {

                if (resultCode == RESULT_OK) {

                    long result = data.getLongExtra("ca.caltedor.meescan.login_history_result", -999L);
                    if (result == -1L) {

                        logoutIfRequested();

                    } else if (result == -2L) {


                        ScanSession sessionManager = ScanSession.getInstance();
                        String patronName = sessionManager.getPatronName();
                        // The dialog title uses the first non-empty of patron name, display code
                        // and patron code.
                        if (TextUtils.isEmpty(patronName) == true){
                            patronName = sessionManager.getPatronDisplayCode();
                            if(TextUtils.isEmpty(patronName) == true) {
                                patronName = sessionManager.getPatronCode();
                            }
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.log_out, patronName));
                        builder.setMessage(getString(R.string.are_you_sure));
                        builder.setNegativeButton(R.string.logout_no, null);
                        builder.setPositiveButton(R.string.logout_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                String patronCode = ScanSession.getInstance().getPatronCode();
                                if (TextUtils.isEmpty(patronCode) == false){
                                    // The current patron is removed from the saved history before
                                    // the session fields are cleared. Order matters because the
                                    // code is read from the session.
                                    LoginHistory.getInstance().remove(patronCode);
                                }

                                final ScanSession session = ScanSession.getInstance();
                                session.setPatronCode(null);
                                session.setPatronDisplayCode(null);
                                session.setPatronName(null);
                                session.setPatronPin(null);
                                session.setPatronCurbsideEmail(null);
                                session.setPatronCurbsidePhone(null);
                                session.setUseLoginProvider(false);

                                patronText.setText(getString(R.string.patron_not_logged_in));
                                patronText.setAlpha(0.4f);
                                patronTitle.setAlpha(0.4f);
                            }
                        });
                        builder.create().show();
                    } else {

                        LoginHistoryEntry selected = LoginHistory.getInstance().getOthers().get((int) result);
                        final ScanSession session = ScanSession.getInstance();
                        session.setPatronCode(selected.patronCode);
                        session.setPatronDisplayCode(selected.displayCode);
                        session.setPatronName(null);
                        session.setPatronPin(selected.pin);
                        session.setUseLoginProvider(selected.useLoginProvider);
                        session.setPatronCurbsideEmail(selected.email);
                        session.setPatronCurbsidePhone(selected.phone);

                        // The gate must be reopened, or startGeoCheck would return without
                        // reloading for the newly selected patron.
                        startPending = true;
                        startGeoCheck();
                    }
                }
            }
        }
    }

    /**
     * The branch list comes from the loaded library profile, so the picker opens only once the
     * library is ready.
     */
    public void onChangeBranches(View view) {
        ScanSession session = ScanSession.getInstance();
        if(session.libraryReady)
        {
            startActivity(new Intent(activityContext, BranchSelectActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        launchIntent = getIntent();

        setContentView(R.layout.activity_opening);

        rootView = findViewById(R.id.parent);

        backgroundImage = (ImageView)findViewById(R.id.background);
        copyrightText = (TextView)findViewById(R.id.copyright);
        logoImage = (ImageView)findViewById(R.id.logo);
        welcomePanel = findViewById(R.id.welcome);
        accountPanel = findViewById(R.id.account);

        TextView welcomeText = (TextView)welcomePanel.findViewById(R.id.text);

        // Sizes the logo width from its drawable's aspect ratio and the layout height. For
        // example, a 400x200 drawable in a 100 px tall layout gives 200/100 = 2, and 400/2 = 200
        // px wide.
        logoImage.setMaxWidth(100);
        ViewGroup.LayoutParams params = logoImage.getLayoutParams();
        params.width = Math.round((float)logoImage.getDrawable().getIntrinsicWidth() / ((float)logoImage.getDrawable().getIntrinsicHeight() / params.height));
        logoImage.setLayoutParams(params);
        logoImage.requestLayout();

        // FROM_HTML_MODE_LEGACY is only available from API 24 (N). Older versions use the
        // single-argument fromHtml.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            welcomeText.setText(Html.fromHtml(getString(R.string.welcome_text), Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            welcomeText.setText(Html.fromHtml(getString(R.string.welcome_text)));
        }

        patronProgress = (ProgressBar) findViewById(R.id.progress_patron);
        patronText = (TextView) findViewById(R.id.patron);
        patronTitle = (TextView) findViewById(R.id.patron_title);

        branchProgress = (ProgressBar) findViewById(R.id.progress_branch);
        branchText = (TextView)findViewById(R.id.branch);
        branchInfo = (RelativeLayout)findViewById(R.id.branch_info);
        branchTitle = (TextView) findViewById(R.id.branch_title);

        libraryProgress = (ProgressBar) findViewById(R.id.progress_library);
        libraryText = (TextView)findViewById(R.id.library);
        libraryTitle = (TextView) findViewById(R.id.library_title);
        startButton = (Button)findViewById(R.id.start);

        tryAgainButton = (Button)findViewById(R.id.try_again);
        locationWarning = (TextView)findViewById(R.id.location_disabled_warning);
        geoProgress = (ProgressBar) findViewById(R.id.progress_geoactivating);
        gpsHelpButton = (Button)findViewById(R.id.gps_help);

        loginHistoryImageButton = (ImageButton)findViewById(R.id.loginHistoryButton);
        feedbackButton = (ImageButton)findViewById(R.id.sendFeedback);

        Intent appLinkIntent = getIntent();
        android.net.Uri appLinkData = appLinkIntent.getData();

        if (appLinkData != null) {

            // getQueryParameter works only on hierarchical URIs, so opaque URIs are skipped.
            // Boolean.valueOf returns true only for the text "true" in any case, and false for a
            // missing or other value.
            if (appLinkData.isHierarchical()) {
                appLinkPatronCode = appLinkData.getQueryParameter("patron_code");
                appLinkPatronPin = appLinkData.getQueryParameter("patron_pin");
                appLinkSso = Boolean.valueOf(appLinkData.getQueryParameter("patron_sso"));
                appLinkDisplayCode = appLinkData.getQueryParameter("patron_display_code");

                // The PIN is logged only as a mask, or as null when absent.
                Log.i("Opening", "Activated by app link. patron_code=" + appLinkPatronCode + ", patron_pin=" + (appLinkPatronPin != null ? "***" : null) + ", patron_display_code=" + appLinkDisplayCode + ", patron_sso=" + appLinkSso);
            }
        }

        // Starts with every panel hidden, so nothing flashes before the intro and the first panel
        // decide what to show.
        hideAllViews();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets content draw behind the status bar while keeping the layout stable as system
            // bars change.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }

        introDone = false;

        // A restored activity (for example after rotation) skips the animation.
        if(savedInstanceState != null)
        {
            animateIntro = false;
        }
        else if(launchIntent != null)
        {
            animateIntro = !launchIntent.getBooleanExtra("ca.caltedor.meescan.opening.no_animation", false);
        }
        else
        {
            animateIntro = true;
        }

        startPending = true;

        // Waits for the first layout so the logo's x and y are real before the intro measures
        // them. The listener removes itself first, so the intro plays once per creation.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(

            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {

                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (introDone == false)
                    {
                        playIntroAnimation();
                    }
                }
            }
        );
    }

    /**
     * Raises the flag the asynchronous callbacks check before touching views.
     */
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    public void onGpsHelp(View view) {
        openGpsHelp();
    }

    /**
     * The result comes back through onActivityResult under loginHistoryRequestCode.
     */
    public void onLoginHistoryButton(View view) {

        Intent intent = new Intent(this, LoginHistoryActivity.class);
        startActivityForResult(intent, loginHistoryRequestCode);
    }

    /**
     * Sends each permission answer to the callback stored for that kind. An empty grantResults,
     * which happens when the request is interrupted, counts as denied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionPending = false;
        if(requestCode == locationRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationCallback.onResult(true);
            } else {
                locationCallback.onResult(false);
            }
        }
        else if(requestCode == cameraRequestCode)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraCallback.onResult(true);
            } else {
                cameraCallback.onResult(false);
            }
        }
        else if(requestCode == bluetoothRequestCode)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bluetoothCallback.onResult(true);
            } else {
                bluetoothCallback.onResult(false);
            }
        }
    }

    /**
     * Coming back to this screen from another activity restarts the whole flow, which resets the
     * session. That is skipped while permissionPending is set, so returning from a permission
     * dialog or during a scan does not start a second flow.
     */
    protected void onRestart() {

        super.onRestart();

        if(!permissionPending)
        {
            startPending = true;
            startGeoCheck();
        }
    }

    public void onSendFeedbackButton(View view) {

        Intent intent = new Intent(activityContext, FeedbackActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.pop_up, R.anim.stay);
    }

    /**
     * Hides the welcome panel so it does not show behind the activation screen.
     */
    public void onStartActivationButton(View view) {

        welcomePanel.setVisibility(View.INVISIBLE);

        startActivation();
    }

    /**
     * Opens the first unfinished step in order: activation if the library isn't ready, branch
     * selection if no branch is chosen, login if the session isn't valid, the operation picker if
     * returns are allowed, otherwise the main activity.
     */
    public void onStartButton(View view) {

        final ScanSession session = ScanSession.getInstance();
        Intent activityIntent = null;

        if(session.libraryReady == false) {
            activityIntent = new Intent(activityContext, ActivateActivity.class);
        }
        else if(session.findSelectedBranch() == null) {
            activityIntent = new Intent(activityContext, BranchSelectActivity.class);
        }
        else if(session.sessionValid == false) {
            activityIntent = new Intent(activityContext, LoginActivity.class);
        }
        else if(ScanSession.getInstance().isReturnAllowed()) {
            activityIntent = new Intent(activityContext, OperationSelectActivity.class);
        }
        else
        {
            openMainActivity();
        }

        if(activityIntent != null) {

            startActivity(activityIntent);
        }
    }

    /**
     * Reopens the gate so the full check, including the branch lookup that failed, runs again from
     * a reset session.
     */
    public void onTryAgainButton(View view) {

        startPending = true;
        startGeoCheck();
    }
}
