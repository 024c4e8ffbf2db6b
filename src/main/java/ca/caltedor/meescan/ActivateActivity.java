/*
 * Collects a library code, typed or scanned, and activates it through the shared ScanSession.
 * onCreate prefills the box from the session and wires touch and editor listeners. These listeners
 * move a single visible cursor and the soft keyboard between the box and the background. The
 * activate button stores the trimmed code in the session and asks it to load the library profile.
 * The callback then finishes with RESULT_OK, shows an inline error, or offers a dialog that opens
 * a download link, while the scan button fetches a code from ScannerActivity into the box.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.caltedor.meescan.c84026941.R;

public class ActivateActivity extends androidx.appcompat.app.AppCompatActivity implements TextView.OnEditorActionListener, View.OnTouchListener {

    private EditText codeBox;
    private Button startButton;
    private View contentView;
    private ProgressBar spinner;
    private TextView errorText;

    private final Context context = this;

    /**
     * The input whose cursor is shown, or null when none is; focusInput and clearFocusedInput keep
     * at most one such field.
     */
    private EditText focusedInput = null;

    /**
     * Set in onDestroy and read by the profile callback, which may arrive after the activity is
     * gone.
     */
    private boolean destroyed = false;

    /**
     * Does nothing when no field is tracked; otherwise hides the cursor and keyboard, drops focus
     * and forgets the field.
     */
    private void clearFocusedInput() {
        if (focusedInput != null) {
            focusedInput.setCursorVisible(false);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedInput.getWindowToken(), 0);
            focusedInput.clearFocus();
            focusedInput = null;
        }
    }

    /**
     * Hides the previous field's cursor before showing this one's, so only one cursor is ever
     * visible.
     */
    private void focusInput(EditText inputBox) {
        if (focusedInput != null)
            focusedInput.setCursorVisible(false);
        focusedInput = inputBox;
        focusedInput.setCursorVisible(true);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(focusedInput, 0);
    }

    /**
     * Enabled only for non-blank text; a box holding just "  " trims to empty and leaves the
     * button disabled.
     */
    private void updateButtonState() {
        startButton.setEnabled(!codeBox.getText().toString().trim().isEmpty());
    }

    /**
     * Dims the form, shows the spinner and disables the button so the code cannot be submitted
     * twice while the profile loads.
     */
    public void onActivateButton(View v) {
        contentView.setAlpha(0.2f);
        spinner.setVisibility(View.VISIBLE);
        startButton.setEnabled(false);

        // Trimmed like the blank check in updateButtonState, and stored before loadLibraryProfile,
        // which is called without the code.
        ScanSession.getInstance().setLibraryCode(codeBox.getText().toString().trim());
        ScanSession.getInstance().loadLibraryProfile(new ProfileCallback() {
            @Override
            public void onProfileLoaded(boolean success, String error, final String appURI) {
                // Check if we've been destroyed during the post.
                if (destroyed) return;

                spinner.setVisibility(View.INVISIBLE);
                if (success) {
                    errorText.setVisibility(View.GONE);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // A rejected code is cleared from the session so it does not stay as the
                    // active library.
                    ScanSession.getInstance().setLibraryCode(null);
                    contentView.setAlpha(1f);
                    // Without an app URI the error is shown inline and the button is re-enabled
                    // for another try.
                    if (appURI == null) {
                        errorText.setText(error);
                        errorText.setVisibility(View.VISIBLE);
                        startButton.setEnabled(true);
                    } else {
                        // With an app URI the dialog offers to open that URI; cancelling and
                        // accepting both finish this activity.
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                        builder.setMessage(error);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                dialogInterface.dismiss();
                                finish();
                            }
                        });
                        builder.setTitle(getString(R.string.download_custom_app_title));
                        builder.setPositiveButton(getString(R.string.download_now), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appURI)));
                                finish();
                            }
                        });
                        builder.show();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String scannerText = data.getStringExtra("ca.caltedor.meescan.barcode");
            // Dropping focus first hides the keyboard; setText then fires the text watcher, which
            // updates the button.
            clearFocusedInput();
            codeBox.setText(scannerText);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);

        startButton = (Button) findViewById(R.id.start);
        contentView = findViewById(R.id.content);
        spinner = (ProgressBar) findViewById(R.id.spinner);
        errorText = (TextView) findViewById(R.id.error);
        codeBox = (EditText) findViewById(R.id.box);
        // Prefills with the code already in the session, which may be null on a first activation.
        codeBox.setText(ScanSession.getInstance().getLibraryCode());
        codeBox.setOnTouchListener(this);
        codeBox.setOnEditorActionListener(this);
        codeBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }

        });
        findViewById(R.id.parent).setOnTouchListener(this);
        findViewById(R.id.content).setOnTouchListener(this);
        findViewById(R.id.wrapper).setOnTouchListener(this);

        // Needed because the prefill above runs before the text watcher is attached, so the
        // watcher never saw it.
        updateButtonState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /**
     * Enter or the Done action hides the keyboard; returning false lets the editor's default
     * handling run as well.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || actionId == EditorInfo.IME_ACTION_DONE) {
            clearFocusedInput();
        }
        return false;
    }

    /**
     * Asks the scanner for a CODE39 barcode. The pattern matches text such as MS/ABC-12/, with
     * group 2 holding ABC-12, and the template $2 refers to that group.
     */
    public void onScanButton(View v) {
        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("ca.caltedor.meescan.scanner.pattern", "(^MS\\/)([A-Z0-9\\-]+)(\\/$)");
        intent.putExtra("ca.caltedor.meescan.scanner.template", "$2");
        intent.putExtra("ca.caltedor.meescan.scanner.config", "CODE39");
        intent.putExtra("ca.caltedor.meescan.scanner.scan_only", true);
        startActivityForResult(intent, 0);
    }

    /**
     * Touching an EditText gives it the cursor and keyboard, while touching any other registered
     * view clears them. Returning false leaves the touch to the view's own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v instanceof EditText) {
            focusInput((EditText)v);
        } else {
            clearFocusedInput();
        }
        return false;
    }


}
