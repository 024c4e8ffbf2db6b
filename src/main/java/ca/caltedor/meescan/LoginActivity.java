/*
 * Collects a patron code and, when required, a PIN, sets up the code field from ScanSession
 * settings, and looks the patron up before moving on. onCreate wires the touch, editor-action and
 * text listeners and shows the login-method selector for dual login. updateInputMode then decides
 * whether the code box is typed into, filled by the scanner, or opens single sign-on, and
 * updateStartEnabled gates the start button. Inputs live in the ScanSession singleton:
 * loadSavedInputs reads them back on resume, and they are written on start, on a scan result or
 * cleared on a method change. onStartButton dims the form and calls getPatronInfo, whose callback
 * routes to the next screen or shows an error.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84026941.R;

public class LoginActivity extends AppCompatActivity implements TextView.OnEditorActionListener, View.OnTouchListener {

    private EditText codeBox;
    private EditText pinBox;
    private Button startButton;
    private ImageButton scanButton;
    private ProgressBar progressBar;
    private View contentView;
    private TextView errorView;
    private RadioGroup methodSelector;
    private RadioButton netIdRadio;
    private RadioButton barcodeRadio;

    /**
     * Key listener codeBox had when created, saved in onCreate so updateInputMode can restore
     * typing after nulling it for SSO or scan-only modes.
     */
    private KeyListener keyListener;

    private final Context context = this;

    /**
     * Field whose cursor is currently shown, or null when none; clearEditFocus and focusEditText
     * keep it in step with the cursor and keyboard.
     */
    private EditText focusedEditText = null;

    /**
     * Attached to both codeBox and pinBox, so any text change in either field re-checks whether
     * start can be pressed.
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateStartEnabled();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Set in onDestroy and read by the getPatronInfo callback so a late reply does not touch views
     * of a finished activity.
     */
    private boolean destroyed = false;

    /**
     * Hides the cursor and soft keyboard for the tracked field, drops its focus and forgets it;
     * does nothing when no field is tracked.
     */
    private void clearEditFocus() {

        if (focusedEditText != null) {

            focusedEditText.setCursorVisible(false);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedEditText.getWindowToken(), 0);
            focusedEditText.clearFocus();
            focusedEditText = null;
        }
    }

    private void openSsoActivity() {

        startActivity(new Intent(this, SSOActivity.class));
        overridePendingTransition(R.anim.pop_up, R.anim.stay);
    }

    /**
     * Clickable and both focusable flags move together; callers pair this with setKeyListener so
     * typing follows the same on or off state.
     */
    private void setEditEnabled(EditText editText, boolean enabled) {

        editText.setClickable(enabled);
        editText.setFocusableInTouchMode(enabled);
        editText.setFocusable(enabled);
    }

    /**
     * Moves the visible cursor from the previous field to the given one and asks for the soft
     * keyboard; onTouch returns false afterwards, so the touch still reaches the field's own
     * handling.
     */
    private void focusEditText(EditText editText) {

        if (focusedEditText != null) {
            focusedEditText.setCursorVisible(false);
        }
        focusedEditText = editText;
        focusedEditText.setCursorVisible(true);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(focusedEditText, 0);
    }

    private void openMainActivity() {

        startActivity(new Intent(this, MainActivity.class));
        this.overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
    }

    /**
     * Fills both boxes from ScanSession; under SSO a non-empty display code replaces the patron
     * code in the code box, so a session holding both shows the display code.
     */
    private void loadSavedInputs() {

        pinBox.setText(ScanSession.getInstance().getPatronPin());
        codeBox.setText(ScanSession.getInstance().getPatronCode());

        if (ScanSession.getInstance().usesSso() && !TextUtils.isEmpty(ScanSession.getInstance().getPatronDisplayCode())) {

            codeBox.setText(ScanSession.getInstance().getPatronDisplayCode());
        }
    }

    /**
     * Picks one of five code-box modes: SSO (read-only, login icon, tap opens sign-in), type or
     * scan, type only with the scan button hidden, neither (read-only, empty hint), or scan only
     * (read-only, camera shown). Then shows or hides the PIN row and refreshes labels.
     */
    private void updateInputMode() {

        if (ScanSession.getInstance().usesSso()) {

            setEditEnabled(codeBox, false);
            codeBox.setKeyListener(null);
            codeBox.setHint(R.string.opening_edit_hint_login);
            scanButton.setImageResource(R.drawable.login);
            scanButton.setVisibility(View.VISIBLE);
            codeBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        } else {

            // Codes that accept letters get a text keyboard without suggestions; otherwise the
            // number pad.
            codeBox.setInputType(ScanSession.getInstance().patronCodeAcceptsAlpha ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_CLASS_NUMBER);
            scanButton.setImageResource(R.drawable.camera);

            boolean scannerSupported = ScannerActivity.isSupportedConfig(ScanSession.getInstance().getPatronCodeScannerConfig());
            boolean typeAllowed = !ScanSession.getInstance().isPatronCodeScanOnly();

            if (scannerSupported && typeAllowed) {

                setEditEnabled(codeBox, true);
                codeBox.setKeyListener(keyListener);
                codeBox.setHint(R.string.opening_edit_hint);
                scanButton.setVisibility(View.VISIBLE);

            } else if (!scannerSupported) {

                // Scanner config unsupported: the scan button is hidden in both sub-cases, and the
                // box is editable only when typing is allowed.
                if (typeAllowed) {

                    setEditEnabled(codeBox, true);
                    codeBox.setKeyListener(keyListener);
                    codeBox.setHint(R.string.opening_edit_hint_type_only);
                } else {

                    setEditEnabled(codeBox, false);
                    codeBox.setKeyListener(null);
                    codeBox.setHint("");
                }

                scanButton.setVisibility(View.GONE);

            } else {

                // Scanner supported but typing not allowed: the code can only arrive through the
                // scanner result.
                setEditEnabled(codeBox, false);
                codeBox.setKeyListener(null);
                codeBox.setHint(R.string.opening_edit_hint_scan_only);
                scanButton.setVisibility(View.VISIBLE);
            }
        }

        // Under SSO the PIN row stays hidden even when a PIN is required.
        if (ScanSession.getInstance().isPinRequired() && !ScanSession.getInstance().usesSso()) {

            findViewById(R.id.pin_content).setVisibility(View.VISIBLE);

            if (ScanSession.getInstance().pinAcceptsAlpha) {

                pinBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            } else {

                pinBox.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            }

            // Password input types can switch the field to a monospace typeface, so the default
            // typeface is set again after the input type.
            pinBox.setTypeface(Typeface.DEFAULT);

        } else {

            findViewById(R.id.pin_content).setVisibility(View.GONE);
        }

        updateLabels();
    }

    /**
     * Start is enabled when the trimmed code is non-empty and, if a PIN is required, the trimmed
     * PIN is too; a code of only spaces keeps it disabled.
     */
    private void updateStartEnabled() {

        boolean codeSet = !codeBox.getText().toString().trim().isEmpty();
        boolean pinSet = true;

        if (ScanSession.getInstance().isPinRequired()) {

            pinSet = !pinBox.getText().toString().trim().isEmpty();
        }

        startButton.setEnabled(codeSet && pinSet);
    }

    /**
     * Each label prefers the ScanSession localized text and falls back to the string resource when
     * it is null. Under SSO the code title tries login_sso_title first, then login_code_title;
     * radio labels keep their layout text when no localized value exists.
     */
    private void updateLabels() {

        TextView codeTitle = findViewById(R.id.code_title);
        String text=null;
        if(ScanSession.getInstance().usesSso()){
            text = ScanSession.getInstance().getLocalizedText("login_sso_title");
        }

        if(text==null) {
            text = ScanSession.getInstance().getLocalizedText("login_code_title");
        }

        if (text != null) {

            codeTitle.setText(text);

        } else {

            codeTitle.setText(R.string.login_code_title);
        }

        TextView pinTitle = findViewById(R.id.pin_title);
        text = ScanSession.getInstance().getLocalizedText("login_pin_title");

        if (text != null) {

            pinTitle.setText(text);

        } else {

            pinTitle.setText(R.string.login_pin_title);
        }

        EditText pinHintBox = findViewById(R.id.box_pin);
        text = ScanSession.getInstance().getLocalizedText("login_pin_hint");

        if (text != null) {

            pinHintBox.setHint(text);

        } else {

            pinHintBox.setHint(R.string.login_pin_hint);
        }

        if(ScanSession.getInstance().usesSso()) {

            String netIdLabel = ScanSession.getInstance().getLocalizedText("login_selector_netid");
            String barcodeLabel = ScanSession.getInstance().getLocalizedText("login_selector_barcode");

            if(netIdLabel!=null) {

                netIdRadio.setText(netIdLabel);
            }

            if(barcodeLabel!=null) {

                barcodeRadio.setText(barcodeLabel);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only ScannerActivity is started for a result here, so the request code is not checked;
        // the box shows the barcode as returned while the session stores it trimmed.
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {

            String barcode = intent.getStringExtra("ca.caltedor.meescan.barcode");
            clearEditFocus();
            codeBox.setText(barcode);
            ScanSession.getInstance().setPatronCode(barcode.trim());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Taps on the background containers reach onTouch, which clears focus and hides the
        // keyboard when touching outside a field.
        findViewById(R.id.parent).setOnTouchListener(this);
        findViewById(R.id.content).setOnTouchListener(this);
        findViewById(R.id.wrapper).setOnTouchListener(this);

        startButton = findViewById(R.id.start);
        contentView = findViewById(R.id.content);
        progressBar = findViewById(R.id.spinner);
        errorView = findViewById(R.id.error);
        codeBox = findViewById(R.id.box_code);
        pinBox = findViewById(R.id.box_pin);
        scanButton = findViewById(R.id.scan);

        codeBox.setOnTouchListener(this);
        codeBox.setOnEditorActionListener(this);
        codeBox.addTextChangedListener(textWatcher);
        // Captured before updateInputMode may set the listener to null, so typing can be restored
        // later.
        keyListener = codeBox.getKeyListener();

        pinBox.setOnTouchListener(this);
        pinBox.setOnEditorActionListener(this);
        pinBox.addTextChangedListener(textWatcher);

        methodSelector = findViewById(R.id.login_method_selector);
        netIdRadio = findViewById(R.id.btn_method_netid);
        barcodeRadio = findViewById(R.id.btn_method_barcode);

        // With dual login, a session without a patron code defaults to the login provider unless
        // barcode is configured as the default; the radio check then mirrors the session choice.
        if (ScanSession.getInstance().usesSsoDualLogin()) {

            methodSelector.setVisibility(View.VISIBLE);

            if(ScanSession.getInstance().getPatronCode().isEmpty() && !ScanSession.getInstance().isBarcodeByDefault()){

                ScanSession.getInstance().setUseLoginProvider(true);
            }

            methodSelector.check(ScanSession.getInstance().getUseLoginProvider() ? R.id.btn_method_netid : R.id.btn_method_barcode);

        } else {

            methodSelector.setVisibility(View.GONE);
        }

        // Boxes are not filled here; onResume follows, and its setText calls fire the text
        // watcher, which re-runs updateStartEnabled.
        updateInputMode();
        updateStartEnabled();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        destroyed = true;
    }

    /**
     * Enter or IME Done drops focus and hides the keyboard; returning false lets the default
     * editor action still run.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {

            clearEditFocus();
        }

        return false;
    }

    /**
     * Switching methods clears every patron value in the session, including curbside email and
     * phone, records the chosen method and rebuilds the inputs; loadSavedInputs then writes the
     * cleared values back into the boxes.
     */
    public void onLoginMethodChanged(View view) {

        clearEditFocus();
        ScanSession.getInstance().setPatronCode(null);
        ScanSession.getInstance().setPatronDisplayCode(null);
        ScanSession.getInstance().setPatronPin(null);
        ScanSession.getInstance().setPatronCurbsideEmail(null);
        ScanSession.getInstance().setPatronCurbsidePhone(null);
        ScanSession.getInstance().setUseLoginProvider(methodSelector.getCheckedRadioButtonId()==R.id.btn_method_netid);
        updateInputMode();
        updateStartEnabled();
        updateLabels();
        loadSavedInputs();
    }

    @Override
    protected void onResume() {

        super.onResume();
        loadSavedInputs();
    }

    /**
     * Under SSO the button opens sign-in; otherwise it launches the scanner with the patron code
     * pattern, template, config and scan-only flag, and onActivityResult receives the barcode.
     */
    public void onScanButton(final View view) {

        if (ScanSession.getInstance().usesSso()) {

            openSsoActivity();

        } else {

            Intent intent = new Intent(this, ScannerActivity.class);
            intent.putExtra("ca.caltedor.meescan.scanner.pattern", ScanSession.getInstance().getPatronCodePattern());
            intent.putExtra("ca.caltedor.meescan.scanner.template", ScanSession.getInstance().getPatronCodeTemplate());
            intent.putExtra("ca.caltedor.meescan.scanner.config", ScanSession.getInstance().getPatronCodeScannerConfig());
            intent.putExtra("ca.caltedor.meescan.scanner.scan_only", ScanSession.getInstance().isPatronCodeScanOnly());

            this.startActivityForResult(intent, 0);
        }
    }

    /**
     * Dims the form, shows the spinner and disables start so it cannot be pressed again
     * mid-lookup. Outside SSO the trimmed inputs are copied into the session first, the PIN only
     * when one is required.
     */
    public void onStartButton(final View view) {

        contentView.setAlpha(0.2f);
        progressBar.setVisibility(View.VISIBLE);
        startButton.setEnabled(false);

        if (!ScanSession.getInstance().usesSso()) {

            ScanSession.getInstance().setPatronCode(codeBox.getText().toString().trim());

            if(ScanSession.getInstance().isPinRequired()){

                ScanSession.getInstance().setPatronPin(pinBox.getText().toString().trim());
            }
        }

        ScanSession.getInstance().getPatronInfo(new BalanceCallback() {

            @Override
            public void onBalance(boolean success, String message, double balance) {

                // Skips every UI update when the reply arrives after onDestroy.
                if (!destroyed) {

                    progressBar.setVisibility(View.INVISIBLE);
                    contentView.setAlpha(1.0f);
                    startButton.setEnabled(true);

                    if (success) {

                        errorView.setVisibility(View.GONE);

                        // Success leads to the operation picker when returns are allowed,
                        // otherwise straight to MainActivity.
                        if (ScanSession.getInstance().isReturnAllowed()) {

                            startActivity(new Intent(context, OperationSelectActivity.class));

                        } else {

                            openMainActivity();
                        }

                    } else {

                        errorView.setText(getString(R.string.login_error, message));
                        errorView.setVisibility(View.VISIBLE);

                        // A failed lookup with a positive balance, such as 5.0, also offers
                        // payment after the error text is shown; a zero balance shows only the
                        // error.
                        if (balance > 0) {

                            new PaymentHelper().showPaymentDialog(context, balance);
                        }
                    }
                }
            }
        });
    }

    /**
     * Under SSO, lifting a finger on the code box opens sign-in and consumes the event, while
     * other events on it pass through. Any other EditText gets the cursor and keyboard, and any
     * other view clears focus; the result is false so default touch handling continues.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v == codeBox && ScanSession.getInstance().usesSso()) {

            if (event.getAction() == MotionEvent.ACTION_UP) {

                openSsoActivity();
                return true;
            }

            return false;
        }

        if (v instanceof EditText) {

            focusEditText((EditText) v);

        } else {

            clearEditFocus();
        }

        return false;
    }
}
