/*
 * Runs the curbside pickup screen as three panels (a start panel, a request form and a status
 * timeline) and swaps them with a sliding animation. onRequestPending hides them all and calls
 * refreshStatus, which asks ScanSession for the active request and shows the matching panel. While
 * a request is active, a one-shot Handler runnable fetches the status again every refreshInterval
 * seconds and re-arms itself after each active result, with location tracking running alongside.
 * Submitting goes through fetchExtraData and then createPickupRequest. Cancelling, closing and
 * confirming that items arrived all go through cancelRequest, which stops polling and returns to
 * the start panel.
 */
package ca.caltedor.meescan;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.caltedor.meescan.c84026941.R;

import java.util.Hashtable;

public class CurbsidePickupFragment extends Fragment implements CurbsidePickupCallback {

    /**
     * The three panels. Outside animateSwap, which makes both of its panels visible, the code
     * shows at most one of them at a time.
     */
    private View startView;
    private View requestView;
    private View statusView;

    private TextView introText;
    private ProgressBar loadingProgress;

    private Button getStartedButton;

    private EditText emailEdit;
    private EditText phoneEdit;
    private TextView instructionsTitle;
    private EditText instructionsEdit;
    private Button requestPickupButton;

    private ProgressBar submitProgress;

    /**
     * Last values given to showStatus, where -1 means no active request and 0 to 4 run from
     * received to cancelled.
     */
    private int statusCode;
    private String statusMessage;
    private TextView statusReceivedTitle;
    private TextView statusReceivedDescription;
    private TextView statusInProgressTitle;
    private TextView statusInProgressDescription;
    private TextView statusInDeliveryTitle;
    private TextView statusInDeliveryDescription;
    private TextView statusCompletedTitle;
    private TextView statusCompletedDescription;
    private TimelineView timeline;
    /**
     * Package-private so that ItemReceivedListener and ItemReceivedCallback can hide and restore
     * them around a cancel.
     */
    Button itemsReceivedButton;
    Button cancelRequestButton;
    private Button closeRequestButton;
    private ProgressBar cancelProgress;
    private TextView locationWarning;

    /**
     * Created in onCreateView. Before that, startRefreshTimer builds its runnable but posts
     * nothing.
     */
    private Handler handler;
    /**
     * Set by onDestroy, so status results that arrive afterwards are dropped in refreshStatus.
     */
    private boolean destroyed = false;
    /**
     * Identity token for the current poll. Replacing it, or setting it to null, makes any older
     * runnable still queued return without refreshing.
     */
    private Runnable refreshRunnable = null;

    /**
     * Receives the outcome of cancelRequest: true once the request is cancelled and any slide has
     * finished, false once the error dialog's OK button is pressed.
     */
    interface CancelCallback {
        void onResult(boolean success);
    }

    interface DoneCallback {
        void onDone();
    }

    /**
     * Any non-zero value of the setting hides the "items are here" button. An absent setting reads
     * as 0, so the button is shown.
     */
    final boolean isHideItemsReceived() {
        return ScanSession.getInstance().getSettingInt("curbside_pickup_hide_my_items_are_here", 0) != 0;
    }

    /**
     * Asks before cancelling, and the negative button only dismisses. On confirmation both action
     * buttons are hidden, so they cannot be pressed again while cancelRequest notifies the library
     * and slides back. Both are restored when it reports, whatever the outcome.
     */
    private void showCancelConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.are_you_sure));
        builder.setMessage(R.string.curbside_cancel_confirmation_message);
        builder.setNegativeButton(R.string.curbside_cancel_confirmation_no, null);
        builder.setPositiveButton(R.string.curbside_cancel_confirmation_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancelRequestButton.setVisibility(View.INVISIBLE);
                itemsReceivedButton.setVisibility(View.INVISIBLE);
                cancelRequest(true, true, new CancelCallback() {
                    @Override
                    public void onResult(boolean success) {
                        cancelRequestButton.setVisibility(View.VISIBLE);
                        itemsReceivedButton.setVisibility(isHideItemsReceived() ? View.INVISIBLE : View.VISIBLE);
                    }
                });
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles the close button shown for completed or cancelled requests. It clears the request
     * through cancelRequest without notifying the library and slides back to the start panel,
     * keeping the close button hidden until the call reports.
     */
    private void hideCloseRequest() {
        closeRequestButton.setVisibility(View.INVISIBLE);
        cancelRequest(false, true, new CancelCallback() {
            @Override
            public void onResult(boolean success) {
                closeRequestButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Slides the start panel out to the left and brings the request form in. showStatus(-1) first
     * resets the timeline to 0 and hides the status buttons.
     */
    private void showStartView() {
        showStatus(-1, null);
        animateSwap(startView, requestView, false, null);
    }

    /**
     * The checkout setting is read once, when the dialog is built, and fixed into its listener, so
     * a change while the dialog is open does not affect it.
     */
    private void showItemsReceivedConfirmation() {
        boolean askToCheckout = ScanSession.getInstance().getSettingInt("curbside_pickup_ask_patrons_to_checkout", 0) != 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.curbside_itemm_received_title));
        builder.setMessage(R.string.curbside_itemm_received_message);
        builder.setNegativeButton(R.string.curbside_itemm_received_no, null);
        builder.setPositiveButton(R.string.curbside_itemm_received_yes, new ItemReceivedListener(this, askToCheckout));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Hides the keyboard, saves the contact fields, then lets fetchExtraData collect optional
     * parameters before creating the request. If the extra-data step reports failure, nothing
     * further happens and the form stays as it was. A created request slides the status panel in
     * at step 0 and starts polling; a refused one shows the returned message in an error dialog.
     */
    private void submitRequest() {
        final Activity activity = this.getActivity();
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        final String email = emailEdit.getText().toString();
        final String phone = phoneEdit.getText().toString();
        final String instructions = instructionsEdit.getText().toString();

        // Saved before any network call, so onCreateView prefills these values next time even if
        // the request fails.
        ScanSession.getInstance().setPatronCurbsideEmail(email);
        ScanSession.getInstance().setPatronCurbsidePhone(phone);

        this.fetchExtraData(new ExtraDataCallback() {
            @Override
            public void onResult(boolean success, Hashtable<String, String> params) {
                if (success) {
                    // The button is hidden during the call so the same request cannot be submitted
                    // twice.
                    submitProgress.setVisibility(View.VISIBLE);
                    requestPickupButton.setVisibility(View.INVISIBLE);
                    // params is null on the default path of fetchExtraData.
                    ScanSession.getInstance().createPickupRequest(email, phone, instructions, params, new ResultCallback() {
                        @Override
                        public void onResult(boolean success, String message) {
                            submitProgress.setVisibility(View.INVISIBLE);
                            ((MainActivity) getActivity()).updateCurbsideBadge();

                            if (success) {
                                // Status is set before the swap so the panel slides in already
                                // showing step 0.
                                showStatus(0, null);
                                animateSwap(requestView, statusView, false, new DoneCallback() {
                                    @Override
                                    public void onDone() {
                                        // The button is restored only after the slide, when the
                                        // form is off screen, so it is ready for the next request;
                                        // polling starts only once the swap has finished.
                                        requestPickupButton.setVisibility(View.VISIBLE);
                                        startRefreshTimer();
                                    }
                                });
                            } else {
                                requestPickupButton.setVisibility(View.VISIBLE);

                                AlertDialog.Builder builder = new AlertDialog.Builder(CurbsidePickupFragment.this.getActivity());
                                builder.setTitle(getString(R.string.error_title));
                                builder.setMessage(message);
                                builder.setPositiveButton(R.string.error_ok, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * If the setting allows extra data and a library code is known, builds the class named
     * "ca.caltedor.meescan.CurbsidePopup" plus the code (for example CurbsidePopup42 for code
     * "42") and hands it the callback. Any exception along the way, such as a missing class, a
     * class that is not an ExtraDataPopup or a failing constructor, falls through to the default
     * result: success with no parameters.
     */
    private void fetchExtraData(ExtraDataCallback callback) {
        boolean allow = ScanSession.getInstance().getSettingInt("allow_extra_data_in_curbside_pickup", 0) != 0;
        if (allow) {
            String libraryCode = ScanSession.getInstance().getLibraryCode();
            if (libraryCode != null) {
                // Library-specific popup class, looked up by name
                String className = "ca.caltedor.meescan.CurbsidePopup" + libraryCode;
                try {
                    Class popupClass = Class.forName(className);
                    ExtraDataPopup popup = (ExtraDataPopup)popupClass.getConstructor().newInstance();
                    popup.showPopup(getActivity(), callback);
                    // Returning here keeps the default result from being delivered on top of the
                    // popup's own.
                    return;
                } catch (Exception ignore) {
                }
            }
        }
        callback.onResult(true, null);
    }

    /**
     * Runs both slides together for 200 ms, measuring distance by the width of from. With
     * slideRight false and a width of 1080, from moves from 0 to -1080 while to moves from 1080 to
     * 0; with slideRight true the signs flip. At the end only to stays visible and both x
     * positions return to 0, so later plain visibility changes show panels in their normal place.
     * On cancel the swap is undone, keeping from. done runs in either case.
     */
    private void animateSwap(final View from, final View to, boolean slideRight, final DoneCallback done) {
        AnimatorSet slideAnimation = new AnimatorSet();

        from.setVisibility(View.VISIBLE);
        to.setVisibility(View.VISIBLE);

        // If from has not been laid out yet its width is 0, so nothing visibly moves and only the
        // final visibility change takes effect.
        float width = from.getWidth();
        float toX = slideRight ? -width : width;

        ObjectAnimator slideOut = ObjectAnimator.ofFloat(from, "x", 0, slideRight ? width : -width);
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(to, "x", toX, 0);
        slideAnimation.playTogether(slideOut, slideIn);
        slideAnimation.setDuration(200);
        slideAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                from.setVisibility(View.VISIBLE);
                to.setVisibility(View.INVISIBLE);
                from.setX(0);
                to.setX(0);
                from.setX(0);
                to.setX(0);
                if (done != null) done.onDone();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                from.setVisibility(View.INVISIBLE);
                to.setVisibility(View.VISIBLE);
                from.setX(0);
                to.setX(0);
                if (done != null) done.onDone();
            }
        });
        slideAnimation.start();
    }


    /**
     * Paints the timeline for a status code. Every step and the completed texts are reset first,
     * the three action buttons hidden and the error ending cleared; then each case lights the
     * steps reached so far, so every call fully replaces the previous state. Codes outside -1 to 4
     * leave all steps inactive and all buttons hidden, and keep the previous timeline progress,
     * since no case sets it.
     */
    private void showStatus(int statusCode, String statusMessage) {
        // Inactive steps use the bar background colour and active steps the text colour.
        int colorInactive = getResources().getColor(R.color.colorCurbsidePickupProgressBarBackground);
        int colorActive = getResources().getColor(R.color.colorCurbsideText);
        int colorError = getResources().getColor(R.color.colorCurbsidePickupProgressBarError);

        this.statusCode = statusCode;
        this.statusMessage = statusMessage;

        statusReceivedTitle.setTextColor(colorInactive);
        statusReceivedDescription.setTextColor(colorInactive);
        statusInProgressTitle.setTextColor(colorInactive);
        statusInProgressDescription.setTextColor(colorInactive);
        statusInDeliveryTitle.setTextColor(colorInactive);
        statusInDeliveryDescription.setTextColor(colorInactive);
        statusCompletedTitle.setTextColor(colorInactive);
        statusCompletedDescription.setTextColor(colorInactive);

        // Restored on every call because case 4 replaces these texts with the cancelled title and
        // the status message.
        statusCompletedTitle.setText(getResources().getString(R.string.curbside_status_completed));
        statusCompletedDescription.setText(getResources().getString(R.string.curbside_status_completed_description));

        cancelRequestButton.setVisibility(View.INVISIBLE);
        closeRequestButton.setVisibility(View.INVISIBLE);
        itemsReceivedButton.setVisibility(View.INVISIBLE);

        timeline.setErrorEnding(false);

        switch (statusCode) {
            case -1: // no active request
                timeline.setProgress(0.0f);
                break;
            case 0: // request received
                // Each further step adds 1.0: 0.25 for received, 1.25 in progress, 2.25 in
                // delivery, then 3.0 when completed or cancelled.
                timeline.setProgress(0.25f);
                statusReceivedTitle.setTextColor(colorActive);
                statusReceivedDescription.setTextColor(colorActive);
                cancelRequestButton.setVisibility(View.VISIBLE);
                itemsReceivedButton.setVisibility(isHideItemsReceived() ? View.INVISIBLE : View.VISIBLE);
                break;
            case 1: // in progress
                timeline.setProgress(1.25f);
                statusReceivedTitle.setTextColor(colorActive);
                statusReceivedDescription.setTextColor(colorActive);
                statusInProgressTitle.setTextColor(colorActive);
                statusInProgressDescription.setTextColor(colorActive);
                cancelRequestButton.setVisibility(View.VISIBLE);
                itemsReceivedButton.setVisibility(isHideItemsReceived() ? View.INVISIBLE : View.VISIBLE);
                break;
            case 2: // in delivery
                timeline.setProgress(2.25f);
                statusReceivedTitle.setTextColor(colorActive);
                statusReceivedDescription.setTextColor(colorActive);
                statusInProgressTitle.setTextColor(colorActive);
                statusInProgressDescription.setTextColor(colorActive);
                statusInDeliveryTitle.setTextColor(colorActive);
                statusInDeliveryDescription.setTextColor(colorActive);
                cancelRequestButton.setVisibility(View.VISIBLE);
                itemsReceivedButton.setVisibility(isHideItemsReceived() ? View.INVISIBLE : View.VISIBLE);
                break;
            case 3: // completed
                timeline.setProgress(3.0f);
                statusReceivedTitle.setTextColor(colorActive);
                statusReceivedDescription.setTextColor(colorActive);
                statusInProgressTitle.setTextColor(colorActive);
                statusInProgressDescription.setTextColor(colorActive);
                statusInDeliveryTitle.setTextColor(colorActive);
                statusInDeliveryDescription.setTextColor(colorActive);
                statusCompletedTitle.setTextColor(colorActive);
                statusCompletedDescription.setTextColor(colorActive);
                closeRequestButton.setVisibility(View.VISIBLE);
                break;
            // A cancelled request lights only the final step, in the error colour, and leaves the
            // earlier steps inactive. Its description shows the status message, which may be null.
            case 4: // cancelled
                timeline.setProgress(3.0f);
                timeline.setErrorEnding(true);
                statusCompletedTitle.setTextColor(colorError);
                statusCompletedDescription.setTextColor(colorError);
                statusCompletedTitle.setText(R.string.curbside_status_cancelled);
                statusCompletedDescription.setText(statusMessage);
                closeRequestButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Package-private and final so ItemReceivedListener can call it; notifyLibrary is passed on to
     * ScanSession.cancelPickupRequest. On success, polling stops before the status is reset, so no
     * queued poll runs afterwards. With animate, the status panel slides out to the right and the
     * callback runs after the slide; otherwise the callback runs at once with no panel change. On
     * failure the returned message is shown, and the callback gets false from the dialog's OK
     * button.
     */
    final void cancelRequest(boolean notifyLibrary, final boolean animate, final CancelCallback callback) {
        cancelProgress.setVisibility(View.VISIBLE);
        ScanSession.getInstance().cancelPickupRequest(notifyLibrary, new ResultCallback() {
            @Override
            public void onResult(boolean success, String message) {
                cancelProgress.setVisibility(View.INVISIBLE);
                ((MainActivity)getActivity()).updateCurbsideBadge();

                if (success) {
                    stopRefreshTimer();
                    showStatus(-1, null);
                    if (animate) {
                        animateSwap(statusView, startView, true, new DoneCallback() {
                            @Override
                            public void onDone() {
                                callback.onResult(true);
                            }
                        });
                    } else {
                        callback.onResult(true);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CurbsidePickupFragment.this.getActivity());
                    builder.setTitle(getString(R.string.error_title));
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.error_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onResult(false);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    /**
     * Polling is one-shot. The runnable fires once after refreshInterval seconds (10 gives 10000
     * ms), and refreshStatus calls this method again for each active result, so the cycle runs
     * until a -1 status or stopRefreshTimer. Each call removes the previously queued runnable and
     * replaces the token, so at most one poll is pending. Location tracking is started on every
     * call.
     */
    private void startRefreshTimer() {
        if (handler != null) handler.removeCallbacks(refreshRunnable);
        MeescanApplication.instance.startTracking(getActivity());
        refreshRunnable =  new Runnable() {
            @Override
            public void run() {
                // A runnable superseded by a newer one, or by stopRefreshTimer clearing the token,
                // returns here without refreshing.
                if (this != refreshRunnable) return;
                // The warning shows while no location is known.
                locationWarning.setVisibility(MeescanApplication.instance.location == null ? View.VISIBLE : View.GONE);
                refreshStatus();
            }
        };
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, ScanSession.getInstance().refreshInterval * 1000);
        }
    }

    /**
     * Clears the queued poll and the token and stops location tracking; runs on cancel, on a -1
     * status and through stopRefresh.
     */
    private void stopRefreshTimer() {
        if (handler != null) handler.removeCallbacks(refreshRunnable);
        refreshRunnable = null;
        MeescanApplication.instance.stopTracking();
    }

    /**
     * Fetches the active request and shows the matching panel. A status with a code other than -1
     * shows the status panel and queues the next poll; code -1 shows the start panel and stops
     * polling. A null status also shows the start panel but neither starts nor stops polling.
     */
    private void refreshStatus() {
        ScanSession.getInstance().fetchActivePickupRequest(new PickupStatusCallback() {
            @Override
            public void onResult(PickupStatus status, String message) {
                if (destroyed) return;

                loadingProgress.setVisibility(View.INVISIBLE);
                ((MainActivity)getActivity()).updateCurbsideBadge();

                if (status != null) {
                    showStatus(status.statusCode, status.message);
                    if (status.statusCode != -1) {
                        startView.setVisibility(View.INVISIBLE);
                        requestView.setVisibility(View.INVISIBLE);
                        statusView.setVisibility(View.VISIBLE);
                        startRefreshTimer();
                    } else {
                        startView.setVisibility(View.VISIBLE);
                        requestView.setVisibility(View.INVISIBLE);
                        statusView.setVisibility(View.INVISIBLE);
                        stopRefreshTimer();
                    }
                } else {
                    startView.setVisibility(View.VISIBLE);
                    requestView.setVisibility(View.INVISIBLE);
                    statusView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void stopRefresh() {
        stopRefreshTimer();
    }

    /**
     * Hides all three panels behind the loading spinner and resets the submit controls, then lets
     * refreshStatus pick the panel once the status arrives.
     */
    @Override
    public void onRequestPending() {
        startView.setVisibility(View.INVISIBLE);
        requestView.setVisibility(View.INVISIBLE);
        statusView.setVisibility(View.INVISIBLE);

        loadingProgress.setVisibility(View.VISIBLE);
        submitProgress.setVisibility(View.INVISIBLE);
        requestPickupButton.setVisibility(View.VISIBLE);

        refreshStatus();
    }

    /**
     * Binds the views, prefills the contact fields, wires the buttons and applies localized texts.
     * All three panels start hidden until a status refresh or a swap shows one.
     */
    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_curbside_pickup, container, false);
        if (v != null) {

            startView = v.findViewById(R.id.startView);
            requestView = v.findViewById(R.id.requestView);
            statusView = v.findViewById(R.id.statusView);

            introText = (TextView) v.findViewById(R.id.introText);
            loadingProgress = (ProgressBar) v.findViewById(R.id.loadingActivityProgressBar);
            getStartedButton = (Button) v.findViewById(R.id.getStarted);

            emailEdit = (EditText) v.findViewById(R.id.emailEdit);
            phoneEdit = (EditText) v.findViewById(R.id.phoneEdit);
            instructionsTitle = (TextView) v.findViewById(R.id.instructionsTitle);
            instructionsEdit = (EditText) v.findViewById(R.id.instructionsEdit);
            requestPickupButton = (Button) v.findViewById(R.id.requestPickup);
            submitProgress = (ProgressBar) v.findViewById(R.id.submitProgressBar);

            statusReceivedTitle = (TextView) v.findViewById(R.id.statusReceivedTitle);
            statusReceivedDescription = (TextView) v.findViewById(R.id.statusReceivedDescription);
            statusInProgressTitle = (TextView) v.findViewById(R.id.statusInProgressTitle);
            statusInProgressDescription = (TextView) v.findViewById(R.id.statusInProgressDescription);
            statusInDeliveryTitle = (TextView) v.findViewById(R.id.statusInDeliveryTitle);
            statusInDeliveryDescription = (TextView) v.findViewById(R.id.statusInDeliveryDescription);
            statusCompletedTitle = (TextView) v.findViewById(R.id.statusCompletedTitle);
            statusCompletedDescription = (TextView) v.findViewById(R.id.statusCompletedDescription);
            timeline = (TimelineView) v.findViewById(R.id.timeline);
            itemsReceivedButton = (Button) v.findViewById(R.id.itemsReceived);
            cancelRequestButton = (Button) v.findViewById(R.id.cancelRequest);
            closeRequestButton = (Button) v.findViewById(R.id.closeRequest);
            cancelProgress = (ProgressBar) v.findViewById(R.id.cancelProgressBar);
            locationWarning = (TextView) v.findViewById(R.id.locationWarning);
        }

        startView.setVisibility(View.INVISIBLE);
        requestView.setVisibility(View.INVISIBLE);
        statusView.setVisibility(View.INVISIBLE);

        // Email falls back from the last curbside email to the receipt email, and phone from the
        // last curbside phone to the session's phoneNumber. A null at both levels leaves the field
        // empty.
        String lastEmail = ScanSession.getInstance().getPatronCurbsideEmail();
        if (lastEmail == null) {
            lastEmail = ScanSession.getInstance().getEmailForReceipt();
        }
        emailEdit.setText(lastEmail);
        String lastPhone = ScanSession.getInstance().getPatronCurbsidePhone();
        if (lastPhone == null) {
            lastPhone = ScanSession.getInstance().phoneNumber;
        }
        phoneEdit.setText(lastPhone);

        getStartedButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        showStartView();
                    }
                }
        );

        requestPickupButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    submitRequest();
                }
            }
        );

        closeRequestButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    hideCloseRequest();
                }
            }
        );

        cancelRequestButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    showCancelConfirmation();
                }
            }
        );

        itemsReceivedButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    showItemsReceivedConfirmation();
                }
            }
        );

        // Disabled until the instructions field has text; the watcher below re-enables it on every
        // edit that leaves the field non-empty. Only instructions is checked, so email and phone
        // may be empty.
        requestPickupButton.setEnabled(false);

        String introTxt = ScanSession.getInstance().getLocalizedText("kiosk_curbside_intro");
        if (introTxt != null) {
            introText.setText(introTxt);
        }

        String locTitle = ScanSession.getInstance().getLocalizedText("kiosk_curbside_location_title");
        if (locTitle != null) {
            instructionsTitle.setText(locTitle);
        }

        String locExample = ScanSession.getInstance().getLocalizedText("kiosk_curbside_location_example");
        if (locExample != null) {
            instructionsEdit.setHint(locExample);
        }

        instructionsEdit.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        requestPickupButton.setEnabled(!instructionsEdit.getText().toString().isEmpty());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                }
        );

        // A new view drops any poll queued on the previous handler and clears the token, so a
        // runnable from an earlier view cannot touch these new views.
        if (handler != null) handler.removeCallbacks(refreshRunnable);
        refreshRunnable = null;
        handler = new Handler();

        return v;
    }

    /**
     * Stops location tracking and marks the fragment destroyed, which makes refreshStatus ignore
     * later results.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MeescanApplication.instance.stopTracking();
        destroyed = true;
    }
}
