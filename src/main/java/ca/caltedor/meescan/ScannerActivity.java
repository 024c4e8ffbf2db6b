/*
 * Runs a barcode scanning screen that opens the back camera on a background task and sizes the
 * preview to the sensor's aspect ratio. Each preview frame copies a 100-row band across the middle
 * of the image into a shared buffer, and a timer thread decodes that band with ZXing every 10 ms.
 * The `frameReady` and `decoding` flags, guarded by `lock`, pass the band between the camera
 * callback, the timer thread and the UI thread. A decoded code is accepted only if it is in a
 * requested format and matches the intent's pattern; it is then rewritten by the template and
 * returned as the activity result. Typed manual entries go through the same pattern check.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ca.caltedor.meescan.c84026941.R;

public class ScannerActivity extends AppCompatActivity
        implements TextureView.SurfaceTextureListener, Camera.PreviewCallback, TextView.OnEditorActionListener, View.OnTouchListener, TextWatcher {
    /**
     * Opens and configures the camera off the UI thread, writing the activity's camera fields
     * (`camera`, `cameraId`, preview size, band size, buffers). It then shows the sized preview on
     * the UI thread in onPostExecute.
     */
    private class OpenCameraTask extends AsyncTask<Void, Void, Boolean> {
        private final Camera.PreviewCallback previewCallback;

        OpenCameraTask(Camera.PreviewCallback previewCallback) {
            this.previewCallback = previewCallback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                int numberOfCameras = Camera.getNumberOfCameras();
                // The loop index is the `cameraId` field itself, so afterwards it holds the first
                // back-facing index, or `numberOfCameras` if none matched. For example, with
                // camera 0 front and camera 1 back, it stops at 1.
                for (cameraId = 0; cameraId < numberOfCameras; cameraId++) {
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                        break;
                }

                // Also covers a device reporting zero cameras, where the loop never runs and
                // `cameraId` is 0, which is not below 0.
                if (cameraId >= numberOfCameras) {
                    throw new Exception("Could not find a back facing camera");
                }

                camera = Camera.open(cameraId);
                // Set as soon as the camera is open, because the autofocus retry loop in
                // `startPreview` stops once this turns false.
                cameraActive = true;

                Camera.Parameters cameraParameters = camera.getParameters();

                List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
                if (previewSizes == null) {
                    throw new IOException("No preview sizes reported");
                }

                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }

                // Converts the sensor's mounting angle into the rotation the preview needs for the
                // current display rotation. For a sensor at 90 degrees on a display at ROTATION_0
                // this gives 90, so `isRotated` is true. With the display at ROTATION_90 it gives
                // (90 - 90 + 360) % 360 = 0.
                displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
                camera.setDisplayOrientation(displayOrientation);
                isRotated = displayOrientation % 180 != 0;

                // Picks the supported size with the greatest width as displayed, breaking ties by
                // height. When rotated, sensor 1920x1080 and 1280x720 show as widths 1080 and 720,
                // so 1920x1080 wins.
                int largestWidth = -1;
                int largestHeight = -1;
                for (Camera.Size size : previewSizes) {
                    int width = isRotated ? size.height : size.width;
                    int height = isRotated ? size.width : size.height;
                    if (width > largestWidth || width == largestWidth && height > largestHeight) {
                        largestWidth = width;
                        largestHeight = height;
                    }
                }

                // Swaps back to sensor orientation, since the parameters take width and height as
                // the sensor reports them.
                cameraParameters.setPreviewSize(isRotated ? largestHeight : largestWidth, isRotated ? largestWidth : largestHeight);
                camera.setParameters(cameraParameters);

                // Reads the size back from the camera rather than reusing the chosen one.
                // `previewWidth` and `previewHeight` stay in sensor orientation because
                // `onPreviewFrame` indexes the raw buffer with them.
                cameraParameters = camera.getParameters();
                previewWidth = cameraParameters.getPreviewSize().width;
                previewHeight = cameraParameters.getPreviewSize().height;

                // The decode band is always 100 rows tall and as wide as the displayed image; when
                // rotated, that width is the sensor height. One byte per pixel is enough because
                // only the luminance bytes at the start of the YUV buffer are copied.
                frameHeight = 100;
                frameWidth = isRotated ? previewHeight : previewWidth;
                croppedFrame = new byte[frameWidth * frameHeight];
                frameReady = false;
                decoding = false;

                List<String> focusModes = cameraParameters.getSupportedFocusModes();
                String focusMode = null;
                // With focus assist off, a continuous mode is preferred, first picture and then
                // video.
                if (!focusAssist) {
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                    }
                }
                // Reached when assist was already on or no continuous mode exists; macro or auto
                // focus is then chosen and `focusAssist` is forced true, so `startPreview` drives
                // focus with repeated autoFocus calls. The field keeps this value, so a reopen
                // after pause starts from it.
                if (focusMode == null) {
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
                    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                    }
                    focusAssist = true;
                }
                // If no usable mode was found, assist is turned off so no autoFocus loop is
                // started on a camera that cannot focus.
                if (focusMode != null)
                    cameraParameters.setFocusMode(focusMode);
                else
                    focusAssist = false;

                camera.setParameters(cameraParameters);

                int bufferWidth = cameraParameters.getPreviewSize().width;
                int bufferHeight = cameraParameters.getPreviewSize().height;
                int previewFormat = cameraParameters.getPreviewFormat();
                int bitsPerPixel = ImageFormat.getBitsPerPixel(previewFormat);
                // A single callback buffer sized for a whole preview frame in the camera's format.
                // At 1920x1080 and 12 bits per pixel this is 1920 * 1080 * 12 / 8 = 3,110,400
                // bytes. `onPreviewFrame` hands the same buffer back after each frame.
                previewBuffer = new byte[bufferWidth * bufferHeight * bitsPerPixel / 8];
            } catch (Exception e) {
                // `cameraActive` is cleared before release so a pending autofocus retry does not
                // call into the released camera.
                if (camera != null) {
                    cameraActive = false;
                    camera.release();
                    camera = null;
                }
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Ratio of displayed height to displayed width. The view is shrunk in one
                // dimension so the preview is not stretched. For a rotated 1920x1080 preview the
                // ratio is about 1.778; in a 1080x2000 view, 2000/1080 is about 1.85, which is not
                // below 1.778, so the height becomes round(1080 * 1.778) = 1920.
                double previewAspectRatio = isRotated ? (double) previewWidth / (double) previewHeight
                        : (double) previewHeight / (double) previewWidth;
                ViewGroup.LayoutParams previewParams = previewView.getLayoutParams();
                int viewWidth = previewView.getWidth();
                int viewHeight = previewView.getHeight();
                if ((double) viewHeight / (double) viewWidth < previewAspectRatio) {
                    previewParams.width = (int) Math.round((double) viewHeight / previewAspectRatio);
                } else {
                    previewParams.height = (int) Math.round((double) viewWidth * previewAspectRatio);
                }
                previewView.setLayoutParams(previewParams);
                previewView.requestLayout();

                previewView.setVisibility(View.VISIBLE);
                scannerWindow.setBackgroundResource(R.drawable.scanner_window_no_code);
                laserView.setVisibility(View.VISIBLE);
                overlay.setVisibility(View.VISIBLE);
                // Opened again on resume, on the texture that the view still holds.
                if (pausedWhilePreviewing) startPreview(previewView.getSurfaceTexture());
            } else {
                // On failure the error view replaces the preview and the flash button stays
                // hidden.
                errorView.setVisibility(View.VISIBLE);
                hasFlash = false;
            }
            // Manual entry is hidden when the caller asked for scan-only mode.
            manualEntryButton.setVisibility(scanOnly ? View.INVISIBLE : View.VISIBLE);
            flashButton.setVisibility(hasFlash ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Read through the application context because this initializer runs before the activity has a
     * context of its own.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getContext());

    private boolean useSounds;
    private boolean useHaptics;
    private boolean multiScanEnabled;
    /**
     * `lastBarcode` and `lastScanTime` come from the intent and suppress returning the same code
     * again within 5000 ms. The time is compared against `SystemClock.elapsedRealtime`, so the
     * caller must pass a value on that clock; -1 disables suppression.
     */
    private String lastBarcode = null;
    private long lastScanTime = -1;

    /**
     * Beeps only once the SoundPool reports the sample loaded, so an early scan is silent rather
     * than failing. It also vibrates for 500 ms when haptics are on.
     */
    private void playFeedback() {
        if (useSounds && soundPool != null && soundLoaded) {
            soundPool.play(beepSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
        }
        if (useHaptics) {
            Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        }
    }

    /**
     * Does nothing if no edit box is active. Otherwise it hides the keyboard before clearing
     * focus, because the window token comes from the still-attached box.
     */
    private void hideEditText() {
        if (activeEditText != null) {
            activeEditText.setCursorVisible(false);
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activeEditText.getWindowToken(), 0);
            activeEditText.clearFocus();
            activeEditText.setText(null);
            activeEditText.setVisibility(View.INVISIBLE);
            activeEditText = null;
        }
    }

    private View errorView;
    private View laserView;
    private RelativeLayout scannerWindow;
    private View overlay;
    private ImageButton flashButton;
    private boolean focusAssist;
    private boolean hasFlash;
    private View manualEntryButton;
    private EditText manualEntryBox;
    private TextureView previewView;
    private Switch multiScanSwitch;
    private TextView doneScanningView;

    /**
     * Null whenever the camera is not held; `onPause` and `onDestroy` release it and reset this.
     */
    private Camera camera = null;
    private View wrongBarcodeView;
    private Timer scanTimer = null;
    /**
     * Guards `frameReady`, `decoding` and the contents of `croppedFrame` across the camera
     * callback, timer and UI threads.
     */
    private final Object lock = new Object();
    /**
     * While false, its initial value, `decodeFrame` uses the four-strip vote instead of decoding
     * the band as a whole.
     */
    private boolean useWholeFrame = false;

    /**
     * True for one second after a rejected manual entry, so decode misses do not immediately hide
     * the wrong-code notice.
     */
    private boolean wrongCodeShown = false;
    private boolean previewRunning = false;
    private boolean pausedWhilePreviewing = false;

    private SoundPool soundPool;
    private int beepSoundId;

    private EditText activeEditText = null;

    private MultiFormatReader reader;
    /**
     * Only the formats the caller asked for. The reader also decodes extra formats so that such
     * codes can be shown as wrong.
     */
    Collection<BarcodeFormat> formats;

    private String config;
    private Pattern pattern;
    private String template;
    private int cameraId = -1;
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private boolean isRotated;
    private int displayOrientation;

    private int previewWidth = 0;
    private int previewHeight = 0;
    private int frameWidth;
    private int frameHeight;
    /**
     * `frameReady` true means the band holds a frame not yet fully handled, so `onPreviewFrame`
     * will not overwrite it. `decoding` true means the timer thread has taken that band. The UI
     * thread clears both once it has acted on the result.
     */
    private volatile byte[] croppedFrame = null;
    private volatile boolean frameReady = false;
    private volatile boolean decoding = false;

    private boolean scanOnly;

    private byte[] previewBuffer;
    private boolean soundLoaded = false;
    private boolean cameraActive = false;

    /**
     * Order matters: the texture and buffered callback are set and the buffer is queued before
     * `startPreview`; without a queued buffer no frames are delivered. A new Timer is created on
     * each call because `stopScanning` cancels the old one, and a cancelled Timer cannot be
     * reused.
     */
    private void startPreview(SurfaceTexture surfaceTexture) {
        try {
            camera.setPreviewTexture(surfaceTexture);
            camera.setPreviewCallbackWithBuffer(this);
            camera.addCallbackBuffer(previewBuffer);
            camera.startPreview();

            scanTimer = new Timer();
            // Fires every 10 ms after a 10 ms delay. `decodeFrame` returns at once when no band is
            // waiting or a decode is still running.
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    decodeFrame();
                }
            }, 10, 10);

            // Keeps focusing: each completed autoFocus posts another one a second later. The chain
            // stops once `cameraActive` is false, and errors from a camera that is going away are
            // ignored.
            if (focusAssist) {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    final Camera.AutoFocusCallback callback = this;

                    @Override
                    public void onAutoFocus(final boolean success, final Camera cam) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (cameraActive)
                                    try {
                                        cam.autoFocus(callback);
                                    } catch (Exception e) {
                                    }
                            }
                        }, 1000);
                    }
                });
            }

            previewRunning = true;
        } catch (Exception e) {
            errorView.setVisibility(View.VISIBLE);
            return;
        }

        scannerWindow.setBackgroundResource(R.drawable.scanner_window_no_code);
        laserView.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the scan-only flag and format config from the intent and builds the reader's hints.
     * For the config "CODE128 FAST", `this.formats` is [CODE_128], the reader also gets CODE_39,
     * CODABAR, EAN_13, EAN_8, UPC_A and UPC_E, and TRY_HARDER is false.
     */
    private void configureReader() {
        scanOnly = getIntent().getBooleanExtra("ca.caltedor.meescan.scanner.scan_only", false);

        config = getIntent().getStringExtra("ca.caltedor.meescan.scanner.config");
        reader = new MultiFormatReader();
        Map<DecodeHintType, Object> decodeHints = new Hashtable<>();
        Collection<BarcodeFormat> formats = parseFormats(config);

        // Make sure these are always included so we can identify them as wrong barcodes
        this.formats = new ArrayList<>(formats);
        if (!formats.contains(BarcodeFormat.CODE_39))
            formats.add(BarcodeFormat.CODE_39);
        if (!formats.contains(BarcodeFormat.CODABAR))
            formats.add(BarcodeFormat.CODABAR);
        if (!formats.contains(BarcodeFormat.EAN_13))
            formats.add(BarcodeFormat.EAN_13);
        if (!formats.contains(BarcodeFormat.EAN_8))
            formats.add(BarcodeFormat.EAN_8);
        if (!formats.contains(BarcodeFormat.UPC_A))
            formats.add(BarcodeFormat.UPC_A);
        if (!formats.contains(BarcodeFormat.UPC_E))
            formats.add(BarcodeFormat.UPC_E);
        decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, formats);

        // The FAST token may appear anywhere among the space-separated words; any occurrence turns
        // off TRY_HARDER.
        String[] parts = config.split(" ");
        boolean tryHarder = true;
        for (String part : parts) {
            part = part.trim();
            if (part.equals("FAST"))
                tryHarder = false;
        }
        decodeHints.put(DecodeHintType.TRY_HARDER, tryHarder ? Boolean.TRUE : Boolean.FALSE);
        reader.setHints(decodeHints);
    }

    /**
     * Splits on single spaces and maps known tokens to ZXing formats, with I2OF5 mapping to ITF.
     * Unknown or empty tokens, such as those from doubled spaces, are skipped, and repeated tokens
     * add repeated entries.
     */
    static Collection<BarcodeFormat> parseFormats(String config) {
        Collection<BarcodeFormat> formats = new ArrayList<>();
        String[] parts = config.split(" ");
        for (String part : parts) {
            part = part.trim();
            BarcodeFormat format = null;
            switch (part) {
                case "CODE39":
                    format = BarcodeFormat.CODE_39;
                    break;
                case "CODE128":
                    format = BarcodeFormat.CODE_128;
                    break;
                case "CODE93":
                    format = BarcodeFormat.CODE_93;
                    break;
                case "CODABAR":
                    format = BarcodeFormat.CODABAR;
                    break;
                case "I2OF5":
                    format = BarcodeFormat.ITF;
                    break;
                case "UPCA":
                    format = BarcodeFormat.UPC_A;
                    break;
                case "UPCE":
                    format = BarcodeFormat.UPC_E;
                    break;
                case "EAN8":
                    format = BarcodeFormat.EAN_8;
                    break;
                case "EAN13":
                    format = BarcodeFormat.EAN_13;
                    break;
            }
            if (format != null)
                formats.add(format);
        }

        return formats;
    }

    /**
     * Returns null unless a pattern exists, matches the whole text, and a template is set. The
     * result is `replaceAll` with the template, so group references work. For example, pattern
     * `(\d{12})\d` with template `$1` turns 0123456789012 into 012345678901. Null means reject,
     * both for scans and manual entry.
     */
    private String formatBarcode(String barcode) {
        if (pattern != null) {
            Matcher matcher = pattern.matcher(barcode);
            if (matcher.matches()) {
                if (template != null) {
                    barcode = matcher.replaceAll(template);
                    return barcode;
                }
            }
        }

        return null;
    }

    /**
     * Runs on the timer thread. The flags are checked and `decoding` is claimed under the lock.
     * `frameReady` stays true during the decode, so `onPreviewFrame` leaves `croppedFrame`
     * untouched while ZXing reads it outside the lock.
     */
    private void decodeFrame() {
        LuminanceSource source;
        synchronized (lock) {
            if (!frameReady) {
                return;
            }
            if (decoding) {
                return;
            }
            decoding = true;
            source = new PlanarYUVLuminanceSource(croppedFrame, frameWidth, frameHeight, 0, 0, frameWidth, frameHeight, false);
        }

        com.google.zxing.Result found = null;
        if (useWholeFrame) {
            try {
                BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
                found = reader.decodeWithState(bitmap);
            } catch (Exception e) {
                found = null;
            } finally {
                // Reset after each attempt so no state carries over into the next decode.
                reader.reset();
            }
        } else {
            // Decode four horizontal strips and accept a barcode only if at least two other strips read the same
            com.google.zxing.Result [] stripResults = new com.google.zxing.Result[4];
            // Each strip is `frameHeight / 4` rows tall, which is 25 rows starting at 0, 25, 50
            // and 75 for the 100-row band.
            for (int i = 0; i < 4; i++) {
                try {
                    LuminanceSource strip = source.crop(
                            0, frameHeight / 4 * i, frameWidth, frameHeight / 4);
                    BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(strip));
                    stripResults[i] = reader.decodeWithState(bitmap);
                } catch (Exception e) {
                    stripResults[i] = null;
                } finally {
                    reader.reset();
                }
            }
            for (int i = 0; i < 4; i++) {
                if (stripResults[i] == null)
                    continue;
                BarcodeFormat format = stripResults[i].getBarcodeFormat();
                String barcode = stripResults[i].getText();
                int count = 0;
                for (int j = 0; j < 4; j++) {
                    if (j == i)
                        continue;
                    if (stripResults[j] == null)
                        continue;
                    if (format == stripResults[j].getBarcodeFormat() && barcode.equals(stripResults[j].getText()))
                        count++;
                }
                // Needs two other strips to agree, so at least three of the four must read the
                // same format and text. If strips 0, 1 and 3 read the same code and strip 2 fails,
                // strip 0 gets a count of 2 and is accepted.
                if (count >= 2) {
                    found = stripResults[i];
                    break;
                }
            }
        }

        final com.google.zxing.Result result = found;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A miss restores the no-code frame and releases the band for the next preview
                // frame. The wrong-code notice is kept while a manual rejection is showing.
                if (result == null) {
                    scannerWindow.setBackgroundResource(R.drawable.scanner_window_no_code);
                    if (!wrongCodeShown)
                        wrongBarcodeView.setVisibility(View.INVISIBLE);
                    synchronized (lock) {
                        frameReady = false;
                        decoding = false;
                    }
                } else {
                    if (formats.contains(result.getBarcodeFormat())) {
                        String barcode = formatBarcode(result.getText());
                        if (barcode != null) {
                            // Accepted unless it repeats the caller's last code within 5000 ms. If
                            // the last scan was at 10,000 ms and the same text arrives at 13,000
                            // ms, the gap of 3000 is too short, so the band is released and
                            // scanning continues silently.
                            if (lastBarcode == null || lastScanTime < 0 ||
                                    !lastBarcode.equals(barcode) ||
                                    SystemClock.elapsedRealtime() - lastScanTime >= 5000) {
                                playFeedback();
                                scannerWindow.setBackgroundResource(R.drawable.scanner_window_right_code);
                                wrongBarcodeView.setVisibility(View.INVISIBLE);
                                // `frameReady` is left true so no new band is captured;
                                // `stopScanning` then clears it after halting the timer and
                                // preview.
                                synchronized (lock) {
                                    decoding = false;
                                }
                                stopScanning(barcode, false);
                            } else {
                                synchronized (lock) {
                                    frameReady = false;
                                    decoding = false;
                                }
                            }
                            return;
                        }
                    }

                    // Reached when the code decoded but is either one of the extra formats or
                    // fails the pattern.
                    scannerWindow.setBackgroundResource(R.drawable.scanner_window_wrong_code);
                    wrongBarcodeView.setVisibility(View.VISIBLE);
                    synchronized (lock) {
                        frameReady = false;
                        decoding = false;
                    }
                }
            }
        });
    }

    /**
     * True when the config names at least one known format.
     */
    static boolean isSupportedConfig(String config) {
        return !parseFormats(config).isEmpty();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Only one box is active at a time; the previous one just loses its cursor. The new box is
     * cleared before the keyboard is shown for it.
     */
    private void showEditText(EditText editText) {
        if (activeEditText != null) {
            activeEditText.setCursorVisible(false);
        }
        activeEditText = editText;
        activeEditText.setText(null);
        activeEditText.setVisibility(View.VISIBLE);
        activeEditText.setCursorVisible(true);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(activeEditText, 0);
        editText.requestFocus();
    }

    /**
     * Halts the pipeline without releasing the camera: it clears the band flag, cancels the timer,
     * then stops the preview and detaches the callback. With a null barcode only the overlay is
     * hidden, which callers use before restarting or releasing. Otherwise the barcode, plus the
     * multi-scan flag when the switch is on, is returned with RESULT_OK and the activity finishes.
     */
    private void stopScanning(String barcode, boolean userInitiated) {
        previewRunning = false;

        synchronized (lock) {
            frameReady = false;
        }

        if (scanTimer != null) {
            scanTimer.cancel();
        }

        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
            } catch (Exception e) {
                // Ignore
            }
        }

        laserView.setVisibility(View.INVISIBLE);
        wrongBarcodeView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.INVISIBLE);

        if (barcode == null) {
            overlay.setVisibility(View.INVISIBLE);
        } else {
            Intent intent = new Intent();
            intent.putExtra("ca.caltedor.meescan.barcode", barcode);
            if (multiScanEnabled && multiScanSwitch.isChecked()) {
                intent.putExtra("ca.caltedor.meescan.multi_scan", true);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        // Preferences and intent extras are read before `configureReader` and before the camera
        // task, which both depend on them.
        focusAssist = preferences.getBoolean("focusAssist", false);
        useSounds = preferences.getBoolean("useSounds", true);
        useHaptics = preferences.getBoolean("useHaptics", true);

        hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        multiScanEnabled = getIntent().getBooleanExtra("ca.caltedor.meescan.scanner.multi_scan_enabled", false);
        lastBarcode = getIntent().getStringExtra("ca.caltedor.meescan.scanner.last_scan_barcode");
        lastScanTime = getIntent().getLongExtra("ca.caltedor.meescan.scanner.last_scan_time", -1);

        String patternText;

        // A missing pattern extra makes `Pattern.compile` throw, leaving `pattern` null. Every
        // scan and manual entry is then rejected by `formatBarcode`.
        try {
            patternText = getIntent().getStringExtra("ca.caltedor.meescan.scanner.pattern");
            pattern = Pattern.compile(patternText);
            template = getIntent().getStringExtra("ca.caltedor.meescan.scanner.template");
        } catch (Exception e) {
            pattern = null;
            template = null;
        }

        configureReader();

        // Load scanner beep
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Set regardless of the load status, so `playFeedback` may call `play` on a sample
                // that failed to load.
                soundLoaded = true;
            }
        });
        beepSoundId = soundPool.load(this, R.raw.scan_beep, 1);

        wrongBarcodeView = findViewById(R.id.wrong_barcode);
        previewView = findViewById(R.id.preview);
        errorView = findViewById(R.id.error);
        laserView = findViewById(R.id.laser);
        overlay = findViewById(R.id.overlay);
        overlay.setOnTouchListener(this);
        scannerWindow = findViewById(R.id.scanner_window);
        flashButton = findViewById(R.id.flash);
        manualEntryButton = findViewById(R.id.manual_entry);
        manualEntryBox = findViewById(R.id.manual_entry_box);
        manualEntryBox.setOnEditorActionListener(this);
        manualEntryBox.addTextChangedListener(this);
        multiScanSwitch = findViewById(R.id.enable_multi_scan);
        doneScanningView = findViewById(R.id.done_scanning);

        if (multiScanEnabled) {
            multiScanSwitch.setVisibility(View.VISIBLE);
            Boolean multiScanDefault = getIntent().getBooleanExtra("ca.caltedor.meescan.scanner.multi_scan", false);
            multiScanSwitch.setChecked(multiScanDefault);
            doneScanningView.setVisibility(multiScanDefault ? View.VISIBLE : View.INVISIBLE);
        } else {
            multiScanSwitch.setVisibility(View.INVISIBLE);
            multiScanSwitch.setChecked(false);
            doneScanningView.setVisibility(View.INVISIBLE);
        }

        // Everything stays hidden until `OpenCameraTask` reports success or failure.
        previewView.setVisibility(View.INVISIBLE);
        laserView.setVisibility(View.INVISIBLE);
        overlay.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        wrongBarcodeView.setVisibility(View.INVISIBLE);
        flashButton.setVisibility(View.INVISIBLE);
        manualEntryButton.setVisibility(View.INVISIBLE);
        manualEntryBox.setVisibility(View.INVISIBLE);

        // The preview starts only when both the texture is available and the camera has been
        // opened.
        previewView.setSurfaceTextureListener(this);
        new OpenCameraTask(this).execute();
    }

    @Override
    protected void onDestroy() {
        // `cameraActive` is cleared first so a pending autofocus retry skips the released camera.
        if (camera != null) {
            cameraActive = false;
            camera.release();
            camera = null;
        }
        soundPool.release();
        super.onDestroy();
    }

    /**
     * Finishes without calling `setResult`, so the caller receives RESULT_CANCELED.
     */
    public void onDoneScanning(View view) {
        finish();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts either a hardware Enter key or the keyboard's Done action from the manual entry
        // box.
        if (v == manualEntryBox && (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))) {
            String barcode = formatBarcode(manualEntryBox.getText().toString());
            if (barcode != null) {
                // `stopScanning` finishes the activity with the typed code; the keyboard is then
                // hidden from the box that is still attached.
                stopScanning(barcode, true);
                hideEditText();
            } else {
                // A rejected entry shows the wrong-code notice and pins it for 1000 ms against the
                // decode loop's misses.
                wrongBarcodeView.setVisibility(View.VISIBLE);
                wrongCodeShown = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        wrongCodeShown = false;
                    }
                }, 1000);
            }
            // True consumes the action so the keyboard does not act on it again.
            return true;
        }

        return false;
    }

    /**
     * Flash mode is changed with the preview stopped and restarted afterwards. Nothing happens
     * before the texture exists or on devices without flash.
     */
    public void onFlashButton(View view) {
        SurfaceTexture surfaceTexture = previewView.getSurfaceTexture();
        if (surfaceTexture != null && hasFlash) {
            stopScanning(null, true);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashButton.setImageResource(R.drawable.flash);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                flashButton.setImageResource(R.drawable.flash_filled);
            }
            camera.setParameters(parameters);
            startPreview(surfaceTexture);
        }
    }

    public void onManualEntryClick(View view) {
        showEditText(manualEntryBox);
    }

    /**
     * The Done button is visible only while multi-scan is switched on.
     */
    public void onMultiScanEnable(View view) {
        doneScanningView.setVisibility(multiScanSwitch.isChecked() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Preview is stopped and the camera released on pause, so other apps can use it; onResume
     * opens it again and restarts the preview only if it was running when paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideEditText();
        // A camera that never started previewing is kept until `onDestroy`, and
        // `pausedWhilePreviewing` then stays unset, so `onResume` does not reopen it.
        if (previewRunning) {
            stopScanning(null, true);
            pausedWhilePreviewing = true;
            cameraActive = false;
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (lock) {
            if (!frameReady) {
                int bandStart, column;
                // When rotated, displayed rows are sensor columns, so a band of `frameHeight`
                // sensor columns centred in the width is gathered column by column. At 1920x1080,
                // `bandStart` is (1920 - 100) / 2 = 910, and columns 910 to 1009 each give 1080
                // bytes read from `data[1920 * j + column]`.
                if (isRotated) {
                    bandStart = (previewWidth - frameHeight) / 2;
                    int k = 0;
                    for (column = bandStart; column < bandStart + frameHeight; column++) {
                        for (int j = 0; j < frameWidth; j++) {
                            croppedFrame[k++] = data[previewWidth * j + column];
                        }
                    }
                } else {
                    // Unrotated, the band is 100 whole sensor rows centred vertically and copied
                    // in one step. At 1280x720 it starts at row 310, offset 396,800, and spans
                    // 128,000 bytes.
                    bandStart = (previewHeight - frameHeight) / 2;
                    System.arraycopy(data, previewWidth * bandStart, croppedFrame, 0, croppedFrame.length);
                }
                frameReady = true;
            }
        }

        // The buffer is returned on every frame, including skipped ones; without it the camera has
        // no buffer to fill and frames stop arriving.
        camera.addCallbackBuffer(data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens only after a pause that released a running preview. `OpenCameraTask` then
        // restarts the preview on the texture the view still holds.
        if (pausedWhilePreviewing && !previewRunning) {
            new OpenCameraTask(this).execute();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The camera is not released here; that happens in `onPause` or `onDestroy`.
        stopScanning(null, true);
        // Returning true lets the view release the texture.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // First start of the preview once the view's texture exists.
        startPreview(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // A size change restarts the whole pipeline, giving a fresh timer and buffer queue.
        stopScanning(null, true);
        startPreview(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String barcode = formatBarcode(manualEntryBox.getText().toString());
        if (barcode != null) {
            manualEntryBox.setTextColor(getResources().getColor(R.color.colorScannerGood));
        } else {
            manualEntryBox.setTextColor(getResources().getColor(R.color.colorScannerWarning));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v instanceof EditText) {
            showEditText((EditText)v);
        } else {
            hideEditText();
        }
        return false;
    }
}
