/*
 * Shows the items scanned in the current session as a list split into pending and checked-out
 * sections, and starts checkout, check-in and receipt printing from it. All session state lives in
 * the ScanSession singleton: the fragment reads it to pick which panels, rows and buttons to show,
 * and calls its asynchronous methods for each action. Each callback passed to ScanSession first
 * returns if the destroyed flag is set, then removes the overlay and refreshes the list through
 * onChanged or shows an error. The public methods assume onCreateView has already bound the views.
 * The layout-dependent work in updateView waits for the first global layout, and the loading flag
 * set during checkout pauses list refreshes.
 */
package ca.caltedor.meescan;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.caltedor.meescan.c84026941.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as ScanSession.changeListener in onRequestPending and clears that registration
 * in stopRefresh, so session changes reach onChanged only while the timestamp poll is active.
 */
public class CheckoutFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ChangeListener, AdapterView.OnItemLongClickListener, CurbsidePickupCallback {
    /**
     * The host activity must implement this, because onCreateView casts the activity to it. The
     * adapter reports items.count() to it after each refresh that is not paused by loading.
     */
    public interface CountListener {
        void onCountChanged(int count);
    }

    private Context activity;
    private FloatingActionButton fab;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private BookListAdapter adapter;
    private View rootView;
    private View parentView;
    private View notAvailableMessage;
    private TextView notAvailableText;
    private TextView warningText;
    private Button retryButton;
    private View warningWrapper;
    private ImageView tapHereImage;
    private View overlay;
    private View spinner;
    private View finishView;
    /**
     * The poll task that is currently valid. Replacing this field or setting it to null
     * invalidates any earlier task, because the task and its callback compare themselves against
     * it.
     */
    private Runnable refreshRunnable = null;
    /**
     * Created in the first onCreateView only. The null check there stops a recreated view from
     * starting a second poll.
     */
    private Handler handler;
    /**
     * A snapshot taken in onCreateView. It turns on the check-in footer row and the long-press
     * check-in dialog, and it is false in return mode.
     */
    private boolean canCheckIn = false;
    /**
     * True from the start of a checkout until that checkout fails. While it is set, adapter
     * notifications and the finish-bar logic in updateView are skipped.
     */
    private boolean loading = false;
    /**
     * Set after the first layout pass, so that finishView.getHeight() returns a real height for
     * the slide animations.
     */
    private boolean layoutReady = false;
    /**
     * Set in onDestroy. Asynchronous callbacks check it and return before touching any view.
     */
    private boolean destroyed = false;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getContext());

    private void showError(String errMsg) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(getString(R.string.error_title));
        b.setMessage(errMsg);
        b.setPositiveButton(R.string.error_ok, null);
        b.create().show();
    }

    /**
     * Hides the scan button when offsite, or when the session does not allow the current mode.
     * Check-in permission governs return mode and check-out permission governs the other mode. For
     * example, with itemReturn true and canCheckIn false the button hides even if canCheckOut is
     * true.
     */
    private void updateScanState() {
        if (ScanSession.getInstance().isOffsite() || (ScanSession.getInstance().itemReturn ? !ScanSession.getInstance().canCheckIn : !ScanSession.getInstance().canCheckOut))
            fab.hide();
        else
            fab.show();
    }

    /**
     * Runs the callback at once when the message is null. Otherwise it runs only after the dialog
     * is confirmed or cancelled. The callback always receives true.
     */
    private void showMessageThen(String message, final BoolCallback callback) {
        if (message == null)
            callback.onResult(true);
        else {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setMessage(message);
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    callback.onResult(true);
                }
            });
            b.setPositiveButton(R.string.error_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    callback.onResult(true);
                }
            });
            b.create().show();
        }
    }

    private void hideOverlay() {
        overlay.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
    }

    /**
     * Brings the overlay, and the spinner when requested, to the front so they draw above the list
     * and the finish bar.
     */
    private void showOverlay(boolean showSpinner) {
        overlay.setVisibility(View.VISIBLE);
        overlay.bringToFront();
        if (showSpinner) {
            spinner.setVisibility(View.VISIBLE);
            spinner.bringToFront();
        }
    }

    /**
     * A null printer means no receipt is printed. loading is set before the request so that list
     * refreshes pause. On success the overlay stays up and the activity opens its rating screen
     * with the notice. On failure the overlay is removed, loading is cleared before onChanged so
     * the refresh actually runs, and the error is shown.
     */
    private void checkout(String printer) {
        showOverlay(true);
        loading = true;
        ScanSession.getInstance().endSession(printer, new ActionCallback() {
            @Override
            public void onComplete(boolean success, String notice, String errorMessage) {
                if (destroyed)
                    return;
                if (success)
                    ((MainActivity) getActivity()).openRating(notice);
                else {
                    hideOverlay();
                    loading = false;
                    onChanged();
                    showError(errorMessage);
                }
            }
        });
    }

    private void stopScan() {
        fab.hide();
    }

    // Restarts the periodic session timestamp poll.
    private void rescheduleRefresh() {
        // Does nothing until onRequestPending has created a task and a handler exists. Removing
        // the task first keeps at most one post queued. refreshInterval is in seconds, so a value
        // of 30 posts the task after 30000 ms.
        if (refreshRunnable != null && handler != null) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, ScanSession.getInstance().refreshInterval * 1000);
        }
    }

    /**
     * Chooses one of three states: offsite, allowed for the current mode, or blocked. The offsite
     * and blocked states show the not-available panel with text for the mode and hide the scan
     * button. The allowed state hides that panel and, once layout is ready and no checkout is
     * loading, updates the tap-here hint and the finish bar.
     */
    public void updateView() {
        if (ScanSession.getInstance().isOffsite()) {
            notAvailableMessage.setVisibility(View.VISIBLE);
            tapHereImage.setVisibility(View.INVISIBLE);
            stopScan();
            notAvailableText.setText(ScanSession.getInstance().itemReturn ? R.string.offsite_return_unavailable_text : R.string.offsite_checkout_unavailable_text);
            retryButton.setText(R.string.offsite_checkout_unavailable_retry);
        } else if (ScanSession.getInstance().itemReturn ? ScanSession.getInstance().canCheckIn : ScanSession.getInstance().canCheckOut) {
            notAvailableMessage.setVisibility(View.GONE);

            if (!loading && layoutReady) {
                if (tapHereImage != null)
                    tapHereImage.setVisibility(ScanSession.getInstance().items.count() <= 0 ? View.VISIBLE : View.GONE);

                int pendingCount = ScanSession.getInstance().items.countFor(LoanItem.Disposition.PENDING);
                int checkedOutCount = ScanSession.getInstance().items.countFor(LoanItem.Disposition.CHECKED_OUT);
                float finishHeight = finishView.getHeight();

                // The finish bar appears only when every scanned item is checked out. For example,
                // 0 pending and 2 checked out shows it, while 1 pending and 2 checked out hides
                // it, and so does 0 and 0.
                if (pendingCount == 0 && checkedOutCount > 0) {
                    // Drop the finish bar in after a delay and push the list down by its height.
                    if (finishView.getVisibility() != View.VISIBLE) {
                        // Slides the bar from its own height above its resting place down to that
                        // place, with a bounce, starting 500 ms late.
                        TranslateAnimation showAnim = new TranslateAnimation(0, 0, -finishHeight, 0);
                        showAnim.setInterpolator(activity, android.R.anim.bounce_interpolator);
                        showAnim.setDuration(1000);
                        showAnim.setStartOffset(500);
                        finishView.startAnimation(showAnim);
                        finishView.setVisibility(View.VISIBLE);
                    }
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                            if (params.topMargin == 0) {
                                ValueAnimator anim = ValueAnimator.ofInt(0, (int)finishHeight);
                                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                                        // Each frame writes the new topMargin and reapplies the
                                        // params so that the layout is redone.
                                        params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                                        refreshLayout.setLayoutParams(params);
                                    }
                                });
                                anim.setDuration(200);
                                anim.start();
                            }
                        }
                    }, 400);
                } else {
                    // Any other mix of counts slides the bar back up and returns the list margin
                    // to 0.
                    if (finishView.getVisibility() == View.VISIBLE) {
                        TranslateAnimation hideAnim = new TranslateAnimation(0, 0, 0, -finishHeight);
                        hideAnim.setDuration(200);
                        finishView.startAnimation(hideAnim);
                        finishView.setVisibility(View.INVISIBLE);
                    }

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                    if (params.topMargin > 0) {
                        // Animates from the current margin, so a list that was only partly pushed
                        // also returns to 0.
                        ValueAnimator anim = ValueAnimator.ofInt(params.topMargin, 0);
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                                params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                                refreshLayout.setLayoutParams(params);
                            }
                        });
                        anim.setDuration(200);
                        anim.start();
                    }
                }
            }
        } else {
            notAvailableMessage.setVisibility(View.VISIBLE);
            tapHereImage.setVisibility(View.INVISIBLE);
            stopScan();
            String msg = getResources().getString(R.string.account_blocked);
            // In the blocked state, a non-empty server message is appended after a colon to the
            // account-blocked text.
            if (ScanSession.getInstance().message != null && !ScanSession.getInstance().message.isEmpty())
                msg += ": " + ScanSession.getInstance().message;
            notAvailableText.setText(msg);
            retryButton.setText(R.string.account_blocked_retry);
        }
    }

    @Override
    public void stopRefresh() {
        ScanSession.getInstance().changeListener = null;
        if (handler != null)
            handler.removeCallbacks(refreshRunnable);
        refreshRunnable = null;
    }

    @Override
    public void onChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPending() {
        ScanSession.getInstance().changeListener = this;
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // A task posted before being replaced or stopped exits here.
                if (this != refreshRunnable)
                    return;
                // Captured because inside the anonymous callback, this refers to the callback and
                // not to the task.
                final Runnable self = this;
                ScanSession.getInstance().fetchSessionTimestamp(new ResultCallback() {
                    @Override
                    public void onResult(boolean success, String message) {
                        if (destroyed)
                            return;
                        if (self != refreshRunnable)
                            return;
                        // Reschedules whether or not the fetch succeeded, so one failed fetch does
                        // not end the polling.
                        rescheduleRefresh();
                    }
                });
            }
        };
        rescheduleRefresh();
    }

    @Override
    public void onRefresh() {
        showOverlay(false);
        ScanSession.getInstance().loadPatronInfo(new BalanceCallback() {
            @Override
            public void onBalance(boolean success, String errorMessage, double amountInArrears) {
                if (destroyed)
                    return;
                hideOverlay();
                refreshLayout.setRefreshing(false);
                if (!success)
                    showError(errorMessage);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_checkout, container, false);
        parentView = rootView.findViewById(R.id.parent);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        listView = (ListView) rootView.findViewById(R.id.list);
        // The host activity must implement CountListener, or this cast throws ClassCastException.
        adapter = new BookListAdapter((CountListener) activity);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        notAvailableMessage = rootView.findViewById(R.id.checkout_not_available_message);
        notAvailableText = (TextView) rootView.findViewById(R.id.checkout_not_available_text);
        retryButton = (Button) rootView.findViewById(R.id.offsite_retry_location);
        if (ScanSession.getInstance().itemReturn)
            notAvailableText.setText(R.string.offsite_return_unavailable_text);
        int arrowColor = activity.getResources().getColor(R.color.colorBrandingTapHereToBeginArrow);
        Drawable tapHere = activity.getResources().getDrawable(ScanSession.getInstance().itemReturn ? R.drawable.return_tap_here : R.drawable.tap_here);
        // SRC_IN paints the drawable's shape in the arrow color and keeps its alpha.
        tapHere.setColorFilter(new PorterDuffColorFilter(arrowColor, PorterDuff.Mode.SRC_IN));
        tapHereImage = (ImageView) rootView.findViewById(R.id.tap_here_to_begin);
        tapHereImage.setImageDrawable(tapHere);
        Drawable notAvail = activity.getResources().getDrawable(ScanSession.getInstance().itemReturn ? R.drawable.return_not_available : R.drawable.checkout_not_available);
        notAvail.setColorFilter(new PorterDuffColorFilter(arrowColor, PorterDuff.Mode.SRC_IN));
        ImageView notAvailImage = (ImageView) rootView.findViewById(R.id.checkout_not_available_title);
        notAvailImage.setImageDrawable(notAvail);
        overlay = rootView.findViewById(R.id.overlay);
        spinner = rootView.findViewById(R.id.spinner);
        finishView = rootView.findViewById(R.id.finish);
        // Starts invisible so that the first show in updateView takes the slide-in path. INVISIBLE
        // still reserves the bar's space, so getHeight reports its height.
        finishView.setVisibility(View.INVISIBLE);

        // Long-press check-in is offered only when the session both supports and allows check-in
        // and the fragment is in checkout mode.
        canCheckIn = ScanSession.getInstance().supportsCheckIn && ScanSession.getInstance().canCheckIn && !ScanSession.getInstance().itemReturn;
        // The listener removes itself, so only the first layout pass of this view sets layoutReady
        // and calls updateView.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutReady = true;
                updateView();
            }
        });

        warningWrapper = rootView.findViewById(R.id.warning_wrapper);
        warningText = (TextView) rootView.findViewById(R.id.warning_text);
        // A localized warning for the current mode is shown. A null or empty warning hides the
        // whole wrapper.
        String warning = ScanSession.getInstance().getLocalizedText(ScanSession.getInstance().itemReturn ? "return_warning" : "checkout_warning");
        if (warning == null || warning.isEmpty())
            warningWrapper.setVisibility(View.GONE);
        else
            warningText.setText(warning);

        // Guarded so that a recreated view reuses the existing handler and poll.
        if (handler == null) {
            handler = new Handler();
            onRequestPending();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView == listView) {
            final LoanItem item = (LoanItem) adapter.getItem(i);
            if (item != null && item.disposition == LoanItem.Disposition.PENDING && canCheckIn && !ScanSession.getInstance().itemReturn) {
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle(getString(R.string.checkin_question_title));
                b.setMessage(item.title);
                b.setNegativeButton(R.string.checkin_question_no, null);
                b.setPositiveButton(R.string.checkin_question_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showOverlay(true);
                        ScanSession.getInstance().checkIn(item.itemCode, new ResultCallback() {
                            @Override
                            public void onResult(boolean success, String errorMessage) {
                                if (destroyed)
                                    return;
                                hideOverlay();
                                if (success)
                                    onChanged();
                                else
                                    showError(errorMessage);
                            }
                        });
                    }
                });
                b.create().show();
            }
        }
        return false;
    }

    /**
     * Asks for a printer only when at least one exists and the stored dontPrintReceipts preference
     * is false. Otherwise it checks out with no printer. Each of the three buttons ends in
     * checkout: the positive one passes the selected printer id, and the others pass null. The
     * neutral button also saves the opt-out, so later calls skip the dialog.
     */
    public void showPrintDialog() {
        final List<String> printers = ScanSession.getInstance().getPrinterIds();
        boolean dontPrint = prefs.getBoolean("dontPrintReceipts", false);
        if (printers.size() > 0 && !dontPrint) {
            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setTitle(getString(R.string.print_question_title));
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.print_dialog, null);
            TextView messageView = (TextView) dialogView.findViewById(R.id.message);
            String message = "";
            String email = ScanSession.getInstance().getEmailForReceipt();
            // When a receipt email exists, its line comes before the select-printer prompt,
            // separated by a blank line.
            if (email != null) {
                message += getString(R.string.print_email_address, email);
                message += "\n\n";
            }
            message += getString(R.string.print_select_printer);
            ListView printerList = (ListView) dialogView.findViewById(R.id.list);
            printerList.setVisibility(View.VISIBLE);
            List<String> printerNames = new ArrayList<>();
            // Display names line up index for index with printers, so a list position is also an
            // index into printers.
            for (int i = 0; i < printers.size(); i++)
                printerNames.add(getString(R.string.print_on, ScanSession.getInstance().getPrinterName(printers.get(i))));
            ArrayAdapter<String> printerAdapter = new ArrayAdapter<>(this.activity, android.R.layout.simple_list_item_single_choice, printerNames);
            printerList.setAdapter(printerAdapter);
            // The first printer is preselected, and selected[0] starts at 0 to match. Confirming
            // without tapping a row therefore prints to printers.get(0).
            printerList.setItemChecked(0, true);
            // A one-element array lets the click listener change a value that the final-only
            // anonymous classes share.
            final int selected[] = {0};
            printerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    selected[0] = i;
                }
            });
            b.setView(dialogView);
            messageView.setText(message);
            b.setPositiveButton(R.string.print_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    checkout(printers.get(selected[0]));
                }
            });
            b.setNeutralButton(R.string.print_dont_ask_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SharedPreferences.Editor e = prefs.edit();
                    e.putBoolean("dontPrintReceipts", true);
                    e.apply();
                    dialogInterface.dismiss();
                    checkout(null);
                }
            });
            b.setNegativeButton(R.string.print_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    checkout(null);
                }
            });
            b.show();
        } else {
            checkout(null);
        }
    }

    /**
     * Sends a scanned barcode to ScanSession.checkOut behind a spinner overlay. On success any
     * server message is shown first, and the list refreshes after that dialog closes. On failure
     * the message is shown as an error. The caller's callback gets the success flag at once,
     * before the dialog is dismissed, and is not called at all if the fragment was destroyed
     * first.
     */
    public void verify(String barcode, final BoolCallback callback) {
        showOverlay(true);
        ScanSession.getInstance().checkOut(barcode, new ResultCallback() {
            @Override
            public void onResult(boolean success, final String message) {
                if (destroyed)
                    return;
                hideOverlay();
                if (success)
                    showMessageThen(message, new BoolCallback() {
                        @Override
                        public void onResult(boolean result) {
                            onChanged();
                        }
                    });
                else
                    showError(message);
                callback.onResult(success);
            }
        });
    }

    /**
     * Hides the scan button while a finger is down if the session has items. On release or cancel,
     * updateScanState decides whether to show it again.
     */
    public void handleTouch(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (ScanSession.getInstance().items.count() > 0)
                    stopScan();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                updateScanState();
                break;
        }
    }

    /**
     * Turns the session items into rows: pending header, pending items, an optional check-in
     * footer, then the checked-out header and checked-out items. Each section appears only when it
     * has items, and the footer appears only with canCheckIn. getCount, getItem and
     * getItemViewType walk the same layout and must change together.
     */
    private class BookListAdapter extends BaseAdapter {
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CountListener listener = null;

        BookListAdapter(CountListener listener_) {
            listener = listener_;
        }

        @Override
        public int getCount() {
            int pendingCount = ScanSession.getInstance().items.countFor(LoanItem.Disposition.PENDING);
            int checkedOutCount = ScanSession.getInstance().items.countFor(LoanItem.Disposition.CHECKED_OUT);
            int count = 0;
            if (pendingCount > 0) {
                count++; // added header row
                count += pendingCount;
                // This row is the check-in footer.
                if (canCheckIn)
                    count++;
            }
            if (checkedOutCount > 0) {
                count++; // added header row
                count += checkedOutCount;
            }
            return count;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public Object getItem(int i) {
            int pendingCount = ScanSession.getInstance().items.countFor(LoanItem.Disposition.PENDING);
            if (pendingCount > 0) {
                if (i == 0)
                    return null;
                i--;
                if (i < pendingCount)
                    return ScanSession.getInstance().items.getItem(LoanItem.Disposition.PENDING, i);
                i -= pendingCount;
                if (canCheckIn) {
                    if (i == 0)
                        return null;
                    else
                        i--;
                }
            }
            // At this point i counts from the checked-out header.
            if (i == 0)
                return null;
            else
                i--;
            return ScanSession.getInstance().items.getItem(LoanItem.Disposition.CHECKED_OUT, i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemViewType(int i) {
            int pendingCount = ScanSession.getInstance().items.countFor(LoanItem.Disposition.PENDING);
            if (pendingCount > 0) {
                if (i == 0)
                    return 0;
                i--;
                if (i < pendingCount)
                    return 1;
                i -= pendingCount;
                if (canCheckIn) {
                    if (i == 0)
                        return 2;
                    else
                        i--;
                }
            }
            return (i == 0) ? 3 : 4;
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            int viewType = getItemViewType(position);
            if (view == null) {
                switch (viewType) {
                    case 0:
                        view = inflater.inflate(R.layout.book_list_header_pending, viewGroup, false);
                        if (ScanSession.getInstance().itemReturn) {
                            ((TextView) view.findViewById(R.id.items_to_deactivate)).setText(R.string.booklist_return_items_pending);
                            ((TextView) view.findViewById(R.id.deactivate_reminder)).setText(R.string.booklist_reactivate_items);
                        }
                        // A localized reminder, when present, replaces the reminder text set above
                        // for either mode.
                        String reminder = ScanSession.getInstance().getLocalizedText(ScanSession.getInstance().itemReturn ? "return_reactivate_reminder" : "checkout_deactivate_reminder");
                        if (reminder != null)
                            ((TextView) view.findViewById(R.id.deactivate_reminder)).setText(reminder);
                        break;
                    case 1:
                        view = inflater.inflate(R.layout.book_list_item, viewGroup, false);
                        break;
                    case 2:
                        view = inflater.inflate(R.layout.book_list_footer_pending, viewGroup, false);
                        break;
                    case 3:
                        view = inflater.inflate(R.layout.book_list_header_checked_out, viewGroup, false);
                        if (ScanSession.getInstance().itemReturn)
                            ((TextView) view.findViewById(R.id.items_on_loan)).setText(R.string.booklist_items_returned);
                        break;
                    case 4:
                        view = inflater.inflate(R.layout.book_list_item, viewGroup, false);
                        break;
                    default:
                        break;
                }
            }

            if (viewType == 1 || viewType == 4) {
                final LoanItem item = (LoanItem) getItem(position);
                ((TextView) view.findViewById(R.id.title)).setText(item.title);
                ((TextView) view.findViewById(R.id.barcode)).setText(item.itemCode);
                // Rows without a due date get an empty due line, which also clears text left over
                // from a recycled row.
                String dueDate = "";
                if (item.dueDate != null) {
                    // A nonzero display_due_time setting shows a short date and time. Otherwise
                    // only a medium-style date is shown.
                    DateFormat format = ScanSession.getInstance().getSettingInt("display_due_time", 0) != 0 ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) : DateFormat.getDateInstance(DateFormat.MEDIUM);
                    dueDate = String.format(getResources().getString(R.string.book_due), format.format(item.dueDate));
                }
                ((TextView) view.findViewById(R.id.due)).setText(dueDate);

                // Media types other than the five listed keep the other label and icon.
                int typeStringRes = R.string.book_type_other;
                int typeIcon = R.drawable.icon_other;
                switch (item.mediaType) {
                    case BOOK:
                        typeStringRes = R.string.book_type_book;
                        typeIcon = R.drawable.icon_book;
                        break;
                    case MAGAZINE:
                        typeStringRes = R.string.book_type_magazine;
                        typeIcon = R.drawable.icon_magazine;
                        break;
                    case JOURNAL:
                        typeStringRes = R.string.book_type_journal;
                        typeIcon = R.drawable.icon_journal;
                        break;
                    case CD:
                        typeStringRes = R.string.book_type_cd;
                        typeIcon = R.drawable.icon_cd;
                        break;
                    case DVD:
                        typeStringRes = R.string.book_type_dvd;
                        typeIcon = R.drawable.icon_dvd;
                        break;
                    default:
                        break;
                }
                ((TextView) view.findViewById(R.id.type)).setText(typeStringRes);
                ((ImageView) view.findViewById(R.id.type_icon)).setImageResource(typeIcon);
            }

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            if (!loading) {
                super.notifyDataSetChanged();
                if (listener != null)
                    listener.onCountChanged(ScanSession.getInstance().items.count());
            }
        }
    }
}
