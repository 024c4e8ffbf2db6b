/*
 * Shows the patron's account summary in a pull-to-refresh screen, reading every value from the
 * ScanSession singleton and the default shared preferences. It covers the library and branch, the
 * patron name and message, check-out and check-in permission, the receipt email, the counts of
 * loans, holds, overdue items and recalls, fees with an optional pay prompt, and the patron
 * barcode. onCreateView looks up the views, wires the tap handlers and then calls populateViews,
 * which writes to the view fields directly, so it must not run before they are assigned. A swipe
 * down runs onRefresh, which asks ScanSession.loadPatronInfo for fresh data and then either
 * repopulates or shows an error dialog; onRequestPending also repopulates. The destroyed flag, set
 * in onDestroy, makes a late refresh reply do nothing.
 */
package ca.caltedor.meescan;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.caltedor.meescan.c84026941.R;

/**
 * Acts as its own swipe listener and curbside callback, so both a swipe and a pending curbside
 * request end in populateViews.
 */
public class AccountFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, CurbsidePickupCallback {

    /**
     * View references are assigned in onCreateView and stay null until then.
     */
    private TextView libraryName;
    private TextView libraryLink;
    private TextView branchName;
    private TextView branchAddress;
    private TextView patronName;
    private TextView patronMessage;
    private View emailContainer;
    private TextView emailText;
    private ImageView checkoutIcon;
    private TextView checkoutText;
    private View checkinContainer;
    private ImageView checkinIcon;
    private TextView checkinText;
    private View loansContainer;
    private TextView loansText;
    private View holdsContainer;
    private TextView holdsText;
    private View overdueContainer;
    private TextView overdueText;
    private View recallsContainer;
    private TextView recallsText;
    private View feesContainer;
    private TextView feesText;
    private View barcodeContainer;
    private TextView barcodeLabel;
    private ImageView barcodeImage;
    private SwipeRefreshLayout refreshLayout;
    private ScrollView contentScroll;
    /**
     * populateViews shows the pay prompt and dollar icon only when a payment can actually be made.
     */
    private LinearLayout payContainer;
    private TextView payText;
    private ImageView dollarIcon;

    /**
     * Read from the application context when the fragment is constructed, so it does not depend on
     * the fragment being attached to an activity.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getContext());
    /**
     * Guards the library name tap: while this is true further taps are ignored, so only one
     * restore timer is pending at a time.
     */
    private boolean showingActivationCode = false;
    /**
     * Same guard for the patron name tap and its 4-second restore.
     */
    private boolean showingPatronId = false;
    /**
     * Set in onDestroy and checked by the refresh callback, which may arrive after the fragment is
     * gone.
     */
    private boolean destroyed = false;


    // Populate the views with values from the ScanSession instance & user preferences
    private void populateViews () {
        // Each section sets its own visibility on every call, so a row that had data before a
        // refresh is hidden again if the fresh data lacks it. The library name is stored with
        // literal backslash-n pairs, and replacing them gives real line breaks, so Main\nLibrary
        // written with a literal backslash shows on two lines.
        ScanSession scanSession = ScanSession.getInstance();

        // Library name
        libraryName.setText(scanSession.libraryName.replace("\\n","\n"));

        // Branch name and address
        LibraryInfo selectedBranch = scanSession.findSelectedBranch();
        // With no selected branch both fields are cleared rather than left holding an earlier
        // branch.
        if (selectedBranch != null) {
            branchName.setText(selectedBranch.getDisplayName());
            branchAddress.setText(selectedBranch.getAddress());
        } else {
            branchName.setText("");
            branchAddress.setText("");
        }

        // Patron name and message
        patronName.setText(scanSession.getPatronName());
        // A null session message is replaced by an empty string, since formatting null into the
        // string would show the word null.
        String message = String.format(getResources().getString(R.string.patron_message), scanSession.message == null ? "" : scanSession.message);
        patronMessage.setText(message);

        // Can Check Out?
        checkoutIcon.setImageResource((scanSession.canCheckOut ? R.drawable.ok : R.drawable.exclamation));
        // Icon and text follow the same flag: the ok icon with the permitted text, or the
        // exclamation icon with the not-permitted text.
        checkoutText.setText((scanSession.canCheckOut ? R.string.account_checkout_permitted : R.string.account_checkout_not_permitted));

        // Can Check In?
        if (scanSession.hasCanCheckInField) {
            // The check-in row appears only when the session reported a can-check-in field at all;
            // otherwise it is hidden rather than shown as not permitted.
            checkinIcon.setImageResource((scanSession.canCheckIn ? R.drawable.ok : R.drawable.exclamation));
            checkinText.setText((scanSession.canCheckIn ? R.string.account_checkin_permitted : R.string.account_checkin_not_permitted));
            checkinContainer.setVisibility(View.VISIBLE);
        } else {
            checkinContainer.setVisibility(View.GONE);
        }

        // Email
        String emailAddress = null;
        // Receipt address order: when email receipts are on (default true), the saved emailAddress
        // preference wins, and an empty one falls back to the session's patron email. With
        // receipts off, emailAddress stays null and the row is hidden even if the patron has an
        // address.
        if (preferences.getBoolean("emailReceipts", true)) {
            emailAddress = preferences.getString("emailAddress", "");
            if (TextUtils.isEmpty(emailAddress)) {
                emailAddress = scanSession.patronEmail;
            }
        }
        if (TextUtils.isEmpty(emailAddress)) {
            emailContainer.setVisibility(View.GONE);
        } else {
            emailText.setText(emailAddress);
            emailContainer.setVisibility(View.VISIBLE);
        }

        // Loans
        int loansCount = scanSession.chargedItemsCount;
        // Unlike the other counts, zero loans still shows the row with 0; only a negative count
        // hides it.
        if (loansCount>=0) {
            loansText.setText(String.valueOf(loansCount));
            loansContainer.setVisibility(View.VISIBLE);
        } else {
            loansContainer.setVisibility(View.GONE);
        }

        // Holds
        int holdsCount = scanSession.holdItemsCount;
        // The row appears if either count is positive. For example, 2 ready holds and 3
        // unavailable give "2" followed by the account_unavailable_holds text formatted with 3,
        // and 0 ready with 1 unavailable still shows the row, starting with "0".
        if (holdsCount>0 || scanSession.unavailableHoldsCount>0) {
            String countString = String.valueOf(holdsCount);
            if (scanSession.unavailableHoldsCount>0) {
                countString += String.format(getResources().getString(R.string.account_unavailable_holds), scanSession.unavailableHoldsCount);
            }
            holdsText.setText(countString);
            holdsContainer.setVisibility(View.VISIBLE);
        } else {
            holdsContainer.setVisibility(View.GONE);
        }

        // Overdue
        int overdueCount = scanSession.overdueItemsCount;
        // Overdue and recall rows are hidden at zero.
        if (overdueCount>0) {
            overdueText.setText(String.valueOf(overdueCount));
            overdueContainer.setVisibility(View.VISIBLE);
        } else {
            overdueContainer.setVisibility(View.GONE);
        }

        // Recalls
        int recallsCount = scanSession.recallItemsCount;
        if (recallsCount>0) {
            recallsText.setText(String.valueOf(recallsCount));
            recallsContainer.setVisibility(View.VISIBLE);
        } else {
            recallsContainer.setVisibility(View.GONE);
        }

        // Fees
        if (TextUtils.isEmpty(scanSession.feeAmount)) {
            feesContainer.setVisibility(View.GONE);
        } else {
            feesContainer.setVisibility(View.VISIBLE);

            // The pay extras need both a payment helper that reports itself available and a
            // non-zero amountOwing. In that case " >" is appended to the fee text as a tap cue,
            // and the dollar icon and pay prompt appear; otherwise the fee is shown as plain text.
            if (PaymentHelper.isAvailable() && ScanSession.getInstance().amountOwing!=0.0) {
                feesText.setText(scanSession.feeAmount+" >");
                dollarIcon.setVisibility(View.VISIBLE);
                payContainer.setVisibility(View.VISIBLE);
            } else {
                feesText.setText(scanSession.feeAmount);
                dollarIcon.setVisibility(View.GONE);
                payContainer.setVisibility(View.GONE);
            }
        }

        // The label shows the patron code at once, while the barcode image arrives later through
        // the callback.
        if (ScanSession.getInstance().hasPatronCodeDisplay()) {
            barcodeContainer.setVisibility(View.VISIBLE);
            barcodeLabel.setText(ScanSession.getInstance().getPatronCode());
            ScanSession.getInstance().loadPatronBarcodeImage(new BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap image) {
                    if (image != null) {
                        // Scales the loaded image to the ImageView's current size with filtering
                        // off, so the bar edges are not smoothed; a null image leaves the view
                        // unchanged.
                        image = Bitmap.createScaledBitmap(image, barcodeImage.getWidth(), barcodeImage.getHeight(), false);
                        barcodeImage.setImageBitmap(image);
                    }
                }
            });
        } else {
            barcodeContainer.setVisibility(View.GONE);
        }

        // Refresh the account badge in the main activity
        ((MainActivity)getActivity()).updateAccountBadge();
    }


    /**
     * Looks up every view that populateViews writes to, wires the tap handlers and fills the views
     * from the session.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false: the container only supplies layout parameters, and the fragment
        // framework attaches the returned view.
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);

        if (rootView != null) {
            // Get references to views which need to be updated
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
            contentScroll = (ScrollView) rootView.findViewById(R.id.content);
            libraryName = (TextView) rootView.findViewById(R.id.library_name);
            libraryLink = (TextView) rootView.findViewById(R.id.library_link);
            branchName = (TextView) rootView.findViewById(R.id.branch_name);
            branchAddress = (TextView) rootView.findViewById(R.id.branch_address);
            patronName = (TextView) rootView.findViewById(R.id.patron_name);
            patronMessage = (TextView) rootView.findViewById(R.id.patron_message);
            emailContainer = rootView.findViewById(R.id.email_container);
            emailText = (TextView) rootView.findViewById(R.id.email);
            checkoutIcon = (ImageView) rootView.findViewById(R.id.checkout_icon);
            checkoutText = (TextView) rootView.findViewById(R.id.checkout);
            checkinIcon = (ImageView) rootView.findViewById(R.id.checkin_icon);
            checkinText = (TextView) rootView.findViewById(R.id.checkin);
            checkinContainer = rootView.findViewById(R.id.patron_can_checkin_container);
            loansContainer = rootView.findViewById(R.id.loans_container);
            loansText = (TextView) rootView.findViewById(R.id.loans);
            holdsContainer = rootView.findViewById(R.id.holds_container);
            holdsText = (TextView) rootView.findViewById(R.id.holds);
            overdueContainer = rootView.findViewById(R.id.overdue_container);
            overdueText = (TextView) rootView.findViewById(R.id.overdue);
            recallsContainer = rootView.findViewById(R.id.recalls_container);
            recallsText = (TextView) rootView.findViewById(R.id.recalls);
            feesContainer = rootView.findViewById(R.id.fees_container);
            feesText = (TextView) rootView.findViewById(R.id.fees);
            barcodeContainer = rootView.findViewById(R.id.patron_barcode_container);
            barcodeLabel = (TextView) rootView.findViewById(R.id.patron_barcode_label);
            barcodeImage = (ImageView) rootView.findViewById(R.id.patron_barcode);
            dollarIcon = (ImageView) rootView.findViewById(R.id.dollar_icon);
            payContainer = (LinearLayout) rootView.findViewById(R.id.tap_here_to_pay_container);
            payText = (TextView) rootView.findViewById(R.id.tap_here_to_pay);

            // Underline the pay prompt text
            SpannableString underlinedPayText = new SpannableString(payText.getText());
            // The span covers the whole existing text of the prompt, so the layout's own wording
            // is kept and only underlined.
            underlinedPayText.setSpan(new UnderlineSpan(), 0, underlinedPayText.length(), 0);
            payText.setText(underlinedPayText);

            // Library link text
            final String url = ScanSession.getInstance().getLibraryUrl();
            // The link row shows only for a non-null, non-empty URL, and tapping it hands the URL
            // to whatever app handles ACTION_VIEW.
            if (url!=null && !url.isEmpty()) {
                SpannableString link = new SpannableString(url);
                link.setSpan(new UnderlineSpan(), 0, link.length(), 0);
                libraryLink.setText(link);
                libraryLink.setVisibility(View.VISIBLE);
                libraryLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(launchIntent);
                    }
                });
            } else {
                // Without a URL the text, visibility and listener are all reset, leaving no
                // tappable empty row.
                libraryLink.setText(null);
                libraryLink.setVisibility(View.GONE);
                libraryLink.setOnClickListener(null);
            }

            // When the library name is tapped, briefly display the activation code
            libraryName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!showingActivationCode) {
                        showingActivationCode = true;
                        // This shows the activation code for 2 seconds and then restores the name
                        // as populateViews shows it.
                        libraryName.setText(String.format(getResources().getString(R.string.account_activation_code), ScanSession.getInstance().getLibraryCode()));
                        // A Handler created without a Looper posts to the current thread's looper,
                        // here the main thread running the click, so the restore can touch the
                        // view. After 2000 ms the flag is cleared and the name is restored the
                        // same way populateViews shows it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showingActivationCode = false;
                                libraryName.setText(ScanSession.getInstance().libraryName.replace("\\n","\n"));
                            }
                        }, 2000);
                    }
                }
            });

            // When the patron name is tapped, briefly display the Patron ID
            patronName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!showingPatronId) {
                        showingPatronId = true;
                        // Shows the patron code in the account_patron_id format for 4000 ms; the
                        // restore then puts back the patron name and clears the flag.
                        patronName.setText(String.format(getResources().getString(R.string.account_patron_id), ScanSession.getInstance().getPatronCode()));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showingPatronId = false;
                                patronName.setText(ScanSession.getInstance().getPatronName());
                            }
                        }, 4000);
                    }
                }
            });

            // Pay fees
            feesContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the fees row opens the payment dialog for the session's current
                    // amountOwing.
                    new PaymentHelper().showPaymentDialog(getActivity(), ScanSession.getInstance().amountOwing);
                }
            });

            // Refresh the account information when the user swipes down
            refreshLayout.setOnRefreshListener(this);

            // Runs last, after every view field above has been assigned.
            populateViews();
        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets a refresh reply that arrives after destruction return without touching views.
        destroyed = true;
    }


    // CurbsidePickupCallback implementation - nothing to do here
    @Override
    public void stopRefresh() {
    }


    // CurbsidePickupCallback implementation - redisplay the account information
    @Override
    public void onRequestPending() {
        // Repopulates from the session as it stands; nothing is fetched here.
        populateViews();
    }


    // SwipeRefreshLayout.OnRefreshListener implementation - refresh patron information
    @Override
    public void onRefresh() {
        // Fade the content while refreshing
        AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.5f);
        // Fades the content from full to half opacity over 100 ms; fillAfter holds it at half
        // until the reply runs the reverse fade.
        fadeAnimation.setFillBefore(true);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setDuration(100);
        contentScroll.startAnimation(fadeAnimation);

        // Refresh the patron information
        ScanSession.getInstance().loadPatronInfo(new BalanceCallback() {
            @Override
            public void onBalance(boolean requestSucceeded, String message, double amount) {
                // Returns before touching any view once onDestroy has run.
                if (destroyed) {
                    return;
                }

                // Stop the refresh animation, restore the content fade and populate the views
                AlphaAnimation fadeAnimation = new AlphaAnimation(0.5f, 1.0f);
                fadeAnimation.setFillBefore(true);
                fadeAnimation.setFillAfter(true);
                fadeAnimation.setDuration(100);
                contentScroll.startAnimation(fadeAnimation);
                // Stops the spinner the swipe started, on success and failure alike, before the
                // views are repopulated or the error is shown.
                refreshLayout.setRefreshing(false);

                if (requestSucceeded) {
                    // Populate views with newly refreshed information
                    populateViews();
                } else {
                    // On failure the views keep their earlier data, and the request's message is
                    // shown in a dialog with one OK button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.error_title));
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.error_ok, null);
                    builder.create().show();
                }
            }
        });
    }
}
