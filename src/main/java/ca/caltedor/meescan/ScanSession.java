/*
 * Holds the single shared client state for a patron's item session and sends the related server
 * requests. The constructor loads the server address, keys, library code and stored patron
 * credentials. After that, loadLibraryProfile fills in the library settings and branches, and
 * loadPatronInfo validates the patron. checkOut, checkIn, fetchSessionTimestamp and
 * loadSessionItems keep the local item list in step with the server through updateSession.
 * Changing the branch, patron code, PIN or login provider clears sessionValid and the server
 * session, so patron info must be reloaded before item calls succeed. Settings are read from
 * branch parameters in preference to library parameters.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ca.caltedor.meescan.c84026941.R;

// This is a singleton object that stores the state of the session.
public class ScanSession {
    /**
     * This is created eagerly when the class initializes, so MeescanApplication.getContext() must
     * already return a context by then.
     */
    private static final ScanSession instance = new ScanSession();
    private Context context;
    boolean libraryReady = false;
    String libraryName = null;
    boolean supportsCheckIn = false;
    private boolean pinRequired = false;
    boolean patronCodeAcceptsAlpha = false;
    boolean pinAcceptsAlpha = false;
    private String patronCodeScannerConfig = null;
    private String patronCodePattern = null;
    private String patronCodeTemplate = null;
    private boolean patronCodeScanOnly = false;
    private String itemCodeScannerConfig = null;
    private String itemCodePattern = null;
    private String itemCodeTemplate = null;
    private boolean itemCodeScanOnly = false;
    /**
     * This becomes true only after a successful patronInfo reply. Item calls check it first and
     * fail with the interrupted-session message when it is false.
     */
    boolean sessionValid = false;
    private String apiKey = null;
    private String serviceApiKey = null;
    String patronName = null;
    String patronEmail = null;
    boolean canCheckOut = false;
    boolean canCheckIn = false;
    boolean hasCanCheckInField = false;
    String message = null;
    /**
     * In these counts, -1 means the server did not report the value.
     */
    int chargedItemsCount = -1;
    int holdItemsCount = -1;
    int unavailableHoldsCount = -1;
    int overdueItemsCount = -1;
    int recallItemsCount = -1;
    String feeAmount = null;
    /**
     * getPatronInfo returns this stored value while the session stays valid, without asking the
     * server.
     */
    double amountOwing;
    String phoneNumber;
    /**
     * This mirrors the server's item list. It is replaced by loadSessionItems, added to by
     * checkOut and shrunk by checkIn.
     */
    final LoanList items = new LoanList();
    /**
     * An id of -1 with a null time stamp means there is no active server session. updateSession
     * compares both values to decide whether to reload items.
     */
    private int sessionId = -1;
    private String sessionTimeStamp = null;
    /**
     * This flag swaps which server count counts as pending in updateSession. It is also sent with
     * checkOut and endSession.
     */
    public boolean itemReturn = false;
    private JSONObject libraryParameters = null;
    private String ssoProvider = null;
    private boolean ssoDual = false;
    boolean enableLocation = false;
    boolean enforceLocation = false;
    int locationTimeout = 5;
    private int sessionTimeout = 0;
    int refreshInterval = 5;
    String beaconUuid = null;
    private boolean isDemo = false;
    private boolean simulateDeact = false;
    private String libraryCode = null;
    /**
     * Field initializers run before the constructor body, so preferences is ready when the
     * constructor reads stored values.
     */
    private SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getContext());
    private String branchCode = null;
    String patronCode = null;
    String patronDisplayCode = null;
    String patronCurbsideEmail = null;
    String patronCurbsidePhone = null;
    String patronPin = null;
    private String baseUrl = null;
    private boolean useLoginProvider = false;
    ChangeListener changeListener = null;
    final ArrayList<LibraryInfo> branches = new ArrayList<>();
    /**
     * This is sent as version so the server can answer 304, which keeps the cached points.
     */
    private String servicePointsVersion = null;
    HashMap<Integer, ServicePoint> servicePoints = new HashMap<>();

    /**
     * Holds the server's status number for the active curbside request, or -1 when none is known.
     * createPickupRequest and cancelPickupRequest set local values (0, 3 or 4) without asking the
     * server.
     */
    int pickupStatus = -1;

    public static ScanSession getInstance() {
        return instance;
    }

    private ScanSession() {
        context = MeescanApplication.getContext();
        try {
            context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            baseUrl = MeescanApplication.decrypt("q1aIl9I4cdojsbscEAfGd1tJIE+4J4gc");
            // A baseUrl setting points the app at another server, e.g. one on this machine.
            baseUrl = preferences.getString("baseUrl", baseUrl);
            apiKey =
                MeescanApplication.decrypt("SRJckTKysuc1duMjahUdTpEYBxsCeCwpRKj7bUVdohqGPhWGIyr04Q==");
            serviceApiKey =
                MeescanApplication.decrypt("SRJckTKysuc1duMjahUdTpEYBxsCeCwpRKj7bUVdohqGPhWGIyr04Q==");
            // A library_code string resource fixes the library for a branded build; getIdentifier
            // returns 0 when the resource is absent. Without it, the library code comes from the
            // value saved by setLibraryCode.
            final int resId =
                context.getResources().getIdentifier("library_code", "string", context.getPackageName());
            if (resId != 0) {
                libraryCode = context.getResources().getString(resId);
            } else {
                libraryCode = preferences.getString("libraryCode", null);
            }
            branchCode = preferences.getString("branchCode", null);
            patronCode = preferences.getString("patronCode", null);
            patronDisplayCode = preferences.getString("patronDisplayCode", null);
            patronPin = preferences.getString("patronPin", null);
            // The login provider choice is only restored when a patron code is stored; with no
            // code it is forced off.
            if (TextUtils.isEmpty(patronCode)) {
                useLoginProvider = false;
            } else {
                useLoginProvider = preferences.getBoolean("patronUseLoginProvider", false);
            }
            patronCurbsideEmail = preferences.getString("patronCurbsideEmail", null);
            patronCurbsidePhone = preferences.getString("patronCurbsidePhone", null);
        } catch (Exception e) {
            // Any setup failure aborts construction. Because the instance lives in a static field,
            // this surfaces as an error when the class first initializes.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Builds the text shown for a failed request. A negative code means a malformed reply and
     * replaces the message, a null message falls back to the network error text, and any nonzero
     * code is appended. Example: (404, "Not found") gives "Not found (404)", and (-1, anything)
     * gives the bad-response text plus " (-1)". (0, null) gives the network text alone.
     */
    final String describeError(final int errorCode, String message) {
        if (errorCode < 0) {
            message = context.getString(R.string.error_bad_api_response);
        }
        if (message == null) {
            message = context.getString(R.string.error_network);
        }
        if (errorCode != 0) {
            message += " (" + String.valueOf(errorCode) + ")";
        }
        return message;
    }

    private void notifyChangeListener() {
        // The field is read once into a local, so the null check and the call use the same
        // reference.
        final ChangeListener listener = changeListener;
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Acts only on a real change. A new branch invalidates the patron session and clears the local
     * items before the code is saved; a null code removes the saved value.
     */
    private void setBranchCode(final String branchCode) {
        if (!TextUtils.equals(this.branchCode, branchCode)) {
            this.branchCode = branchCode;
            sessionValid = false;
            updateSession(-1, null, false, -1, -1, true);
            final SharedPreferences.Editor editor = preferences.edit();
            if (branchCode == null) {
                editor.remove("branchCode");
            } else {
                editor.putString("branchCode", branchCode);
            }
            editor.apply();
        }
    }

    /**
     * A negative id or empty time stamp clears the session. Otherwise the server's counts are
     * compared with the local items, and items are reloaded only when the id, time stamp or counts
     * differ and reloadOnChange is set. A count of -1 means the server did not report it and skips that
     * check.
     */
    private void updateSession(final int sessionId, final String timeStamp,
                               final boolean itemReturn, final int countNotDeact, final int countDeact,
                               final boolean reloadOnChange) {
        if (sessionId < 0 || TextUtils.isEmpty(timeStamp)) {
            this.sessionId = -1;
            this.sessionTimeStamp = null;
            // Listeners are notified only when items actually disappear, so clearing an empty
            // session makes no notification.
            if (items.count() > 0) {
                items.clear();
                notifyChangeListener();
            }
        } else {
            // Which server count means pending depends on the session kind: in a return session it
            // is the deactivated count, otherwise the not-deactivated count. Example: with
            // itemReturn false, countNotDeact 2 and countDeact 1, the code expects 2 PENDING and 1
            // CHECKED_OUT local items, and any other tally marks a change.
            final int expectedPending = itemReturn ? countDeact : countNotDeact;
            boolean countsChanged = false;
            if (expectedPending >= 0) {
                if (expectedPending != items.countFor(LoanItem.Disposition.PENDING)) {
                    countsChanged = true;
                }
            }
            final int expectedCheckedOut = itemReturn ? countNotDeact : countDeact;
            if (expectedCheckedOut >= 0) {
                if (expectedCheckedOut !=
                        items.countFor(LoanItem.Disposition.CHECKED_OUT)) {
                    countsChanged = true;
                }
            }
            // itemReturn is updated even when nothing else has changed.
            this.itemReturn = itemReturn;
            // timeStamp is non-empty in this branch, so calling equals on it works while
            // sessionTimeStamp is still null. That null case counts as a change.
            if (sessionId != this.sessionId || !timeStamp.equals(sessionTimeStamp) ||
                    countsChanged) {
                // The id and time stamp are stored before the reload starts, so the reload's own
                // updateSession call finds them unchanged.
                this.sessionId = sessionId;
                sessionTimeStamp = timeStamp;
                if (reloadOnChange) {
                    // The reload itself calls updateSession with reloadOnChange false, which keeps a
                    // mismatch from triggering endless reloads.
                    loadSessionItems(new ResultCallback() {
                        @Override
                        public void onResult(boolean success, final String message) {
                            notifyChangeListener();
                        }
                    });
                }
            }
        }
    }

    /**
     * In a demo library, a random UUID is created once, saved in preferences and appended after a
     * tilde. The server then receives "code~uuid" for this device in place of the bare code.
     */
    private String getPatronCodeWithUuid() {
        if (isDemo) {
            String uuid = preferences.getString("demoUUID", "");
            if (uuid.isEmpty()) {
                uuid = UUID.randomUUID().toString();
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putString("demoUUID", uuid);
                editor.apply();
            }
            return patronCode + "~" + uuid;
        } else {
            return patronCode;
        }
    }

    /**
     * Adds the identity and device parameters that most session requests share. Library and branch
     * codes are upper-cased, and the PIN is sent only when isPinRequired is true (never under
     * SSO). The name can be null before patron info loads, and an email is sent only when the
     * receipt preferences yield one.
     */
    private void addCommonParams(final ApiRequestTask task) {
        task.addQueryParameter("api_key", apiKey);
        if (libraryCode != null) {
            task.addQueryParameter("library_code", libraryCode.toUpperCase());
        }
        if (branchCode != null) {
            task.addQueryParameter("branch_code", branchCode.toUpperCase());
        }
        task.addQueryParameter("patron_code", getPatronCodeWithUuid());
        if (isPinRequired() && patronPin != null) {
            task.addQueryParameter("patron_pin", patronPin);
        }
        task.addQueryParameter("language_code", Locale.getDefault().getLanguage());
        if (usesSso()) {
            task.addQueryParameter("using_sso", "1");
        }
        task.addQueryParameter("device_model",
                Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DISPLAY + ")");
        task.addQueryParameter("device_os", "Android");
        task.addQueryParameter("device_os_version", Build.VERSION.RELEASE);
        task.addQueryParameter("app_version",
                String.format(Locale.getDefault(), "%s (%d)",
                        "4.2.1", 40201));
        context = MeescanApplication.getContext();
        final int resId =
                context.getResources().getIdentifier("library_code", "string",
                        context.getPackageName());
        // A library_code resource marks a branded build, which is reported as branded_app=1.
        if (resId != 0) {
            task.addQueryParameter("branded_app", "1");
        }
        task.addQueryParameter("name", patronName);
        final String email = getEmailForReceipt();
        if (email != null) {
            task.addQueryParameter("email", email);
        }
    }

    /**
     * Replaces the local item list with the server's sessionItems. The checks run in order: a
     * valid session, then a chosen branch, then an offsite branch, which succeeds at once with no
     * request and no change to the items. On success, items are cleared before parsing and cleared
     * again if any entry fails to parse, so a partial list is never kept. The callback runs before
     * updateSession records the session id, and that call passes reloadOnChange false so this load
     * never starts another.
     */
    final void loadSessionItems(final ResultCallback callback) {
        if (!sessionValid) {
            callback.onResult(false, context.getString(R.string.error_session_interrupted));
            return;
        }
        if (TextUtils.isEmpty(branchCode)) {
            callback.onResult(false, context.getString(R.string.error_no_branch));
            return;
        }
        if (isOffsite()) {
            callback.onResult(true, null);
            return;
        }
        final ApiRequestTask task = new ApiRequestTask("GET", baseUrl, "sessionItems");
        addCommonParams(task);
        task.start(new ApiCallback() {
            @Override
            public void onFailure(final int errorCode, final String errorDescription,
                                  final JSONObject data) {
                callback.onResult(false, describeError(errorCode, errorDescription));
            }

            @Override
            public void onSuccess(final JSONObject data) {
                // The old list is cleared first, so a reply without an items array leaves the list
                // empty.
                items.clear();
                try {
                    if (data.has("items")) {
                        final JSONArray itemArray = data.getJSONArray("items");
                        for (int i = 0; i < itemArray.length(); ++ i) {
                            final JSONObject obj = itemArray.getJSONObject(i);
                            final LoanItem item = new LoanItem(obj);
                            items.addItem(item, false);
                        }
                    }
                } catch (JSONException e) {
                    items.clear();
                    callback.onResult(false,
                            context.getString(R.string.error_bad_api_response));
                    return;
                } catch (ParseException e) {
                    items.clear();
                    callback.onResult(false,
                            context.getString(R.string.error_bad_api_response));
                    return;
                }
                callback.onResult(true, null);
                updateSession(data.optInt("session_id", -1),
                        data.optString("time_stamp", null),
                        data.optBoolean("item_return", false),
                        data.optInt("item_count_not_deactivated", -1),
                        data.optInt("item_count_deactivated", -1),
                        false);
            }
        });
    }

    int getAutofillDelay(final int defValue) {
        return getSettingInt("my_library_autofill_delay", defValue);
    }

    boolean hasLibraryCode() {
        return !TextUtils.isEmpty(libraryCode);
    }

    String getAutofillPatronCodeSelector() {
        return getSetting("my_library_autofill_patron_code_selector");
    }

    /**
     * Uses the same checks as the start of loadPatronBarcodeImage: it is true only when a
     * non-empty display symbology is configured and a patron code exists.
     */
    boolean hasPatronCodeDisplay() {
        final String symbology = getSetting("patron_code_display_symbology");
        if (symbology == null) {
            return false;
        }
        if (TextUtils.isEmpty(symbology)) {
            return false;
        }
        if (TextUtils.isEmpty(patronCode)) {
            return false;
        }
        return true;
    }

    String getAutofillPinSelector() {
        return getSetting("my_library_autofill_pin_selector");
    }

    /**
     * This gates loadPatronInfo. It needs a loaded profile, a branch and a patron code, plus a PIN
     * when isPinRequired, which is false under SSO.
     */
    boolean isPatronReady() {
        if (!libraryReady) {
            return false;
        }
        if (TextUtils.isEmpty(branchCode)) {
            return false;
        }
        if (TextUtils.isEmpty(patronCode)) {
            return false;
        }
        if (isPinRequired() && TextUtils.isEmpty(patronPin)) {
            return false;
        }
        return true;
    }

    String getAutofillUrlPattern() {
        return getSetting("my_library_autofill_url_pattern");
    }

    String getMyLibraryIcon() {
        return getSetting("my_library_icon");
    }

    String getMyLibraryUrl() {
        return getSetting("my_library_url");
    }

    String getLibraryUrl() {
        return getSetting("library_url");
    }

    /**
     * Loads the library's settings and branches once; after a success, libraryReady makes later
     * calls return at once until resetSession clears it. Each real load first invalidates the
     * patron session. With no library code, the callback reports failure with no message and no
     * request is made.
     */
    void loadLibraryProfile(final ProfileCallback callback) {
        if (libraryReady) {
            callback.onProfileLoaded(true, null, null);
            return;
        }
        sessionValid = false;
        updateSession(-1, null, false, -1, -1, true);
        if (!hasLibraryCode()) {
            callback.onProfileLoaded(false, null, null);
            return;
        }
        final ApiRequestTask task = new ApiRequestTask("GET", baseUrl, "libraryProfile");
        addCommonParams(task);
        task.start(new ApiCallback() {
            @Override
            public void onFailure(final int errorCode, final String errorDescription, final JSONObject data) {
                // Data may be null on failure, so app_url_android is read only when a body exists,
                // and it is passed to the caller as a link.
                final String deeplinkUrl = data != null ? data.optString("app_url_android", null) : null;
                callback.onProfileLoaded(false, describeError(errorCode, errorDescription), deeplinkUrl);
            }

            @Override
            public void onSuccess(final JSONObject data) {
                try {
                    if (data == null) {
                        // Thrown only to reach the catch below, which reports it as a bad-response
                        // error.
                        throw new Exception("Null JSON data");
                    }
                    libraryName = data.optString("name", null);
                    supportsCheckIn = data.optBoolean("supports_check_in", false);
                    pinRequired = data.optBoolean("pin_required", false);
                    patronCodeScannerConfig = data.optString("patron_code_scanner_config", null);
                    patronCodePattern = data.optString("patron_code_pattern", null);
                    patronCodeTemplate =
                            data.optString("patron_code_template", null);
                    patronCodeScanOnly = data.optBoolean("patron_code_scan_only", false);
                    patronCodeAcceptsAlpha = data.optBoolean("patron_code_accepts_alpha", false);
                    itemCodeScannerConfig = data.optString("item_code_scanner_config", null);
                    itemCodePattern = data.optString("item_code_pattern", null);
                    itemCodeTemplate = data.optString("item_code_template", null);
                    itemCodeScanOnly = data.optBoolean("item_code_scan_only", false);
                    pinAcceptsAlpha = data.optBoolean("pin_accepts_alpha", false);
                    enableLocation = data.optBoolean("enable_location");
                    enforceLocation = data.optBoolean("enforce_location", false);
                    locationTimeout = data.optInt("location_timeout", 5);
                    sessionTimeout = data.optInt("session_timeout", 0);
                    refreshInterval = data.optInt("refresh_interval", 5);
                    ssoProvider = data.optString("sso_provider", null);
                    ssoDual = data.optBoolean("sso_dual", false);
                    beaconUuid = data.optString("beacon_uuid", null);
                    isDemo = data.optBoolean("is_demo", false);
                    simulateDeact = data.optBoolean("simulate_deact", false);
                    // The list is rebuilt from scratch on every successful reply.
                    branches.clear();
                    if (data.has("branches")) {
                        final JSONArray array = data.getJSONArray("branches");
                        for (int i = 0; i < array.length(); ++ i) {
                            final JSONObject obj = array.getJSONObject(i);
                            final LibraryInfo branch = new LibraryInfo();
                            branch.code = obj.optString("code", "");
                            branch.name = obj.optString("name", "");
                            branch.addressLine1 = obj.optString("address1", null);
                            branch.addressLine2 = obj.optString("address2", null);
                            branch.city = obj.optString("city", null);
                            branch.state = obj.optString("state", null);
                            branch.postalCode = obj.optString("postal_code", null);
                            branch.country = obj.optString("country", null);
                            branch.phoneNumber = obj.optString("phone_number", null);
                            branch.latitude = obj.optDouble("latitude", 0.0);
                            branch.longitude = obj.optDouble("longitude", 0.0);
                            branch.radius = obj.optDouble("radius", 0.0);
                            branch.beaconId = obj.optInt("beacon_id", -1);
                            branch.curbsidePickup = obj.optBoolean("curbside_pickup", false);
                            // A branch without a code or a name fails the whole load with a
                            // bad-response error. libraryReady stays false, so the next call tries
                            // again.
                            if (branch.code.isEmpty() || branch.name.isEmpty()) {
                                callback.onProfileLoaded(false, describeError(-1, null), null);
                                return;
                            }
                            branch.fixDistance = null;
                            branch.fixAccuracy = null;
                            branch.branchParameters = obj.optJSONObject("branch_parameters");
                            branch.printers = obj.optJSONObject("printers");
                            branch.allowReturns = obj.optBoolean("allow_returns", false);
                            branch.offsite = obj.optBoolean("offsite", false);
                            // Offsite branches show fixed address text from resources in place of
                            // the address the server sent.
                            if (branch.offsite) {
                                branch.addressLine1 = context.getResources().
                                        getString(R.string.offsite_address_1);
                                branch.addressLine2 = context.getResources().
                                        getString(R.string.offsite_address_2);
                            }
                            branches.add(branch);
                        }
                    }
                    libraryParameters = data.optJSONObject("library_parameters");
                    // libraryReady is set before the callback, so code run from the callback sees
                    // the profile as loaded.
                    libraryReady = true;
                    callback.onProfileLoaded(true, null, null);
                    updateSession(-1, null, false, -1, -1, true);
                } catch (Exception e) {
                    // JSON type errors inside branches and a null body both end here as a
                    // bad-response error.
                    callback.onProfileLoaded(false, describeError(-1, null), null);
                }
            }
        });
    }

    /**
     * An override_item_code_pattern setting from the branch or library wins over the profile's
     * pattern, which may itself be null. The template and scanner-config getters below follow the
     * same rule.
     */
    String getItemCodePattern() {
        final String value = getSetting("override_item_code_pattern");
        if (value != null) {
            return value;
        }
        return itemCodePattern;
    }

    String getItemCodeTemplate() {
        final String value = getSetting("override_item_code_template");
        if (value != null) {
            return value;
        }
        return itemCodeTemplate;
    }

    String getItemCodeScannerConfig() {
        final String value = getSetting("override_item_code_scanner_config");
        if (value != null) {
            return value;
        }
        return itemCodeScannerConfig;
    }

    /**
     * The override is an integer setting where any nonzero value means true. The profile flag
     * supplies the default as 1 or 0, so a missing override keeps the profile's choice.
     */
    boolean isItemCodeScanOnly() {
        final int value = getSettingInt("override_item_code_scan_only", itemCodeScanOnly ? 1 : 0);
        return value != 0;
    }

    /**
     * Resets the patron-specific fields to their defaults (-1 counts, null strings, 0.0 owing) and
     * invalidates the session. setPatronName(null) also removes the saved name. The patron code,
     * PIN and curbside contacts are kept.
     */
    private void clearPatronState() {
        setPatronName(null);
        patronEmail = null;
        phoneNumber = null;
        canCheckOut = false;
        canCheckIn = false;
        sessionValid = false;
        message = null;
        chargedItemsCount = -1;
        holdItemsCount = -1;
        unavailableHoldsCount = -1;
        overdueItemsCount = -1;
        recallItemsCount = -1;
        feeAmount = null;
        amountOwing = 0.0;
        pickupStatus = -1;
    }

    /**
     * Patron state is cleared before anything else, so a failed or unready call leaves no old
     * balance behind. When the patron is not ready, it reports failure with a null message and 0.0
     * owing and makes no request. Otherwise PatronInfoHandler fills the session and answers after
     * the items reload.
     */
    void loadPatronInfo(final BalanceCallback callback) {
        clearPatronState();
        if (!isPatronReady()) {
            callback.onBalance(false, null, 0.0);
            return;
        }
        final ApiRequestTask task = new ApiRequestTask("GET", baseUrl, "patronInfo");
        addCommonParams(task);
        task.start(new PatronInfoHandler(this, callback));
    }

    /**
     * Forces the profile to reload on the next loadLibraryProfile call and drops the patron
     * session and the local items.
     */
    void resetSession() {
        libraryReady = false;
        sessionValid = false;
        sessionTimeout = 0;
        updateSession(-1, null, false, -1, -1, true);
    }

    /**
     * Branded builds skip the fetch and report loaded at once. Otherwise the request sends the
     * service key and the last known version. A 304 reply keeps the cached points. Any other
     * failure, or a body without version or points, empties the cache and forgets the version. The
     * callback fires in all these cases.
     */
    void loadServicePoints(final ServicePointCallback callback) {
        final int resId =
                context.getResources().getIdentifier("library_code", "string",
                        context.getPackageName());
        if (resId != 0) {
            callback.onLoaded();
            return;
        }
        final ApiRequestTask task = new ApiRequestTask("GET", baseUrl, "servicePoints");
        task.addQueryParameter("api_key", serviceApiKey);
        if (servicePointsVersion != null) {
            task.addQueryParameter("version", servicePointsVersion);
        }
        task.start(new ApiCallback() {
            @Override
            public void onFailure(final int errorCode, final String errorDescription, final JSONObject data) {
                if (errorCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    servicePointsVersion = null;
                    servicePoints.clear();
                }
                callback.onLoaded();
            }

            @Override
            public void onSuccess(final JSONObject data) {
                try {
                    servicePointsVersion = data.getString("version");
                    servicePoints.clear();
                    final JSONObject points = data.getJSONObject("points");
                    final Iterator<String> it = points.keys();
                    while (it.hasNext()) {
                        final String pointIdStr = it.next();
                        // Each point's value is read as JSON text for ServicePoint to parse, under
                        // an integer id taken from its key.
                        final String pointJson = points.getString(pointIdStr);
                        final int pointId = Integer.valueOf(pointIdStr);
                        servicePoints.put(pointId, new ServicePoint(pointJson));
                    }
                } catch (JSONException e) {
                    servicePointsVersion = null;
                    servicePoints.clear();
                }
                callback.onLoaded();
            }
        });
    }

    /**
     * Closes the server session, optionally naming a printer, and says whether it was a return.
     * The receipt email is reported only when the server answers receipt_sent true. The message is
     * "" when the server sends none.
     */
    void endSession(final String printerMac, final ActionCallback callback) {
        if (!sessionValid) {
            callback.onComplete(false, null,
                    context.getString(R.string.error_session_interrupted));
            return;
        }
        final ApiRequestTask task = new ApiRequestTask("POST", baseUrl, "endSession");
        addCommonParams(task);
        if (printerMac != null) {
            task.addQueryParameter("printer_mac", printerMac);
        }
        task.addQueryParameter("item_return", (itemReturn ? "1" : "0"));
        task.start(new ApiCallback() {
            @Override
            public void onFailure(final int errorCode, final String errorDescription, final JSONObject data) {
                callback.onComplete(false, null, describeError(errorCode, errorDescription));
            }

            @Override
            public void onSuccess(final JSONObject data) {
                final String message = data.optString("message");
                final String email = (data.optBoolean("receipt_sent", false)
                        ? getEmailForReceipt() : null);
                callback.onComplete(true, email, message);
                // The local session is cleared only after the callback runs, so the callback still
                // sees the ended session's items.
                updateSession(-1, null, false, -1, -1, true);
            }
        });
    }

    /**
     * Returns false when no branch is selected or when the selected code is not among the loaded
     * branches.
     */
    boolean isReturnAllowed() {
        final LibraryInfo branch = findSelectedBranch();
        return branch == null ? false : branch.allowReturns;
    }

    /**
     * Printer ids are the keys of the selected branch's printers object. The result is an empty
     * list when there is no branch or no printers.
     */
    List<String> getPrinterIds() {
        final LibraryInfo branch = findSelectedBranch();
        final List<String> ids = new ArrayList<>();
        if (branch == null) {
            return ids;
        }
        if (branch.printers == null) {
            return  ids;
        }
        for (final Iterator<String> it = branch.printers.keys(); it.hasNext(); ) {
            ids.add(it.next());
        }
        return ids;
    }

    void selectBranch(String branchCode) {
        setBranchCode(branchCode);
    }

    /**
     * A linear search by exact code. It returns null when branchCode is null or unknown, since
     * String.equals(null) is false.
     */
    LibraryInfo findSelectedBranch() {
        for (final LibraryInfo branch : branches) {
            if (branch.code.equals(branchCode)) {
                return branch;
            }
        }
        return null;
    }

    String getBranchCode() {
        return (branchCode == null ? "" : branchCode);
    }

    /**
     * A new library forces a full reset, including a profile reload, and then saves or removes the
     * code. The saved value is read at startup only when the build has no library_code resource.
     */
    void setLibraryCode(final String libCode) {
        if (!TextUtils.equals(libraryCode, libCode)) {
            libraryCode = libCode;
            resetSession();
            final SharedPreferences.Editor editor = preferences.edit();
            if (libraryCode == null) {
                editor.remove("libraryCode");
            } else {
                editor.putString("libraryCode", libCode);
            }
            editor.apply();
        }
    }

    /**
     * pickupStatus is reset before the request, so a failed request leaves it at -1. Location is
     * sent only when the application has a fix. Dates are parsed as yyyy-MM-dd HH:mm:ss in
     * Locale.US, using the device's default time zone. A missing field gives "" from optString and
     * leaves that date unset.
     */
    void fetchActivePickupRequest(final PickupStatusCallback callback) {
        pickupStatus = -1;
        final ApiRequestTask task = new ApiRequestTask("GET", baseUrl, "activePickupRequest");
        addCommonParams(task);
        final Location location = MeescanApplication.instance.location;
        if (location != null) {
            task.addQueryParameter("latitude", String.valueOf(location.getLatitude()));
            task.addQueryParameter("longitude", String.valueOf(location.getLongitude()));
            task.addQueryParameter("accuracy", String.valueOf(location.getAccuracy()));
        }
        task.start(new ApiCallback() {
            @Override
            public void onFailure(final int errorCode, final String errorDescription,
                                  final JSONObject data) {
                callback.onResult(null, describeError(errorCode, errorDescription));
            }

            @Override
            public void onSuccess(final JSONObject data) {
                try {
                    // A missing status or an unparseable date ends in the catch, which resets
                    // pickupStatus to -1 and reports "Internal error".
                    pickupStatus = data.getInt("status");
                    final PickupStatus status = new PickupStatus(pickupStatus);
                    final SimpleDateFormat dateParser =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    final String startedAt = data.optString("created_at");
                    if (!startedAt.isEmpty()) {
                        status.startDate = dateParser.parse(startedAt);
                    }
                    final String completedAt = data.optString("completed_at");
                    if (!completedAt.isEmpty()) {
                        status.completedDate = dateParser.parse(completedAt);
                    }
                    final String inProgressAt = data.optString("in_progress_at");
                    if (!inProgressAt.isEmpty()) {
                        status.inProgressDate = dateParser.parse(inProgressAt);
                    }
                    final String inDeliveryAt = data.optString("in_delivery_at");
                    if (!inDeliveryAt.isEmpty()) {
                        status.deliveryDate = dateParser.parse(inDeliveryAt);
                    }
                    final String cancelledAt = data.optString("cancelled_at");
                    if (!cancelledAt.isEmpty()) {
                        status.cancelledDate = dateParser.parse(cancelledAt);
                    }
                    // optString gives "" rather than null when there is no cancellation message.
                    status.message = data.optString("cancellation_message");
                    callback.onResult(status, null);
                } catch (Exception e) {
                    pickupStatus = -1;
                    callback.onResult(null, "Internal error");
                }
            }
        });
    }

    /**
     * A different code invalidates the session and clears the items. It also drops the display
     * code and curbside contacts that belonged to the previous patron before saving the new code.
     */
    void setPatronCode(final String patronCode) {
        if (!TextUtils.equals(this.patronCode, patronCode)) {
            this.patronCode = patronCode;
            sessionValid = false;
            updateSession(-1, null, false, -1, -1, true);
            setPatronDisplayCode(null);
            setPatronCurbsideEmail(null);
            setPatronCurbsidePhone(null);
            final SharedPreferences.Editor editor = preferences.edit();
            if (patronCode == null) {
                editor.remove("patronCode");
            } else {
                editor.putString("patronCode", patronCode);
            }
            editor.apply();
        }
    }

    /**
     * Saves the value only when it changes. Unlike the setters for code and PIN, it leaves the
     * session valid; the phone and display-code setters below behave the same way.
     */
    void setPatronCurbsideEmail(final String patronCurbsideEmail) {
        if (!TextUtils.equals(this.patronCurbsideEmail, patronCurbsideEmail)) {
            this.patronCurbsideEmail = patronCurbsideEmail;
            final SharedPreferences.Editor editor = preferences.edit();
            if (patronCurbsideEmail == null) {
                editor.remove("patronCurbsideEmail");
            } else {
                editor.putString("patronCurbsideEmail", patronCurbsideEmail);
            }
            editor.apply();
        }
    }

    void setPatronCurbsidePhone(final String patronCurbsidePhone) {
        if (!TextUtils.equals(this.patronCurbsidePhone, patronCurbsidePhone)) {
            this.patronCurbsidePhone = patronCurbsidePhone;
            final SharedPreferences.Editor editor = preferences.edit();
            if (patronCurbsidePhone == null) {
                editor.remove("patronCurbsidePhone");
            } else {
                editor.putString("patronCurbsidePhone", patronCurbsidePhone);
            }
            editor.apply();
        }
    }

    void setPatronDisplayCode(final String patronDisplayCode) {
        if (!TextUtils.equals(this.patronDisplayCode, patronDisplayCode)) {
            this.patronDisplayCode = patronDisplayCode;
            final SharedPreferences.Editor editor = preferences.edit();
            if (patronDisplayCode == null) {
                editor.remove("patronDisplayCode");
            } else {
                editor.putString("patronDisplayCode", patronDisplayCode);
            }
            editor.apply();
        }
    }


    /**
     * Saves the value only when it changes; a null name removes the stored entry, and the session
     * stays valid.
     */
    void setPatronName(final String name) {
        if (!TextUtils.equals(patronName, name)) {
            patronName = name;
            final SharedPreferences.Editor editor = preferences.edit();
            if (name == null) {
                editor.remove("patronName");
            } else {
                editor.putString("patronName", name);
            }
            editor.apply();
        }
    }

    /**
     * A new PIN invalidates the session and clears the items, like a new patron code does, but it
     * keeps the display code and curbside contacts.
     */
    void setPatronPin(final String pin) {
        if (!TextUtils.equals(patronPin, pin)) {
            patronPin = pin;
            sessionValid = false;
            updateSession(-1, null, false, -1, -1, true);
            final SharedPreferences.Editor editor = preferences.edit();
            if (pin == null) {
                editor.remove("patronPin");
            } else {
                editor.putString("patronPin", pin);
            }
            editor.apply();
        }
    }

    String getLibraryCode() {
        return (libraryCode == null ? "" : libraryCode);
    }

    /**
     * The choice feeds usesSso and therefore isPinRequired, so switching it invalidates the
     * session before the new choice is saved.
     */
    void setUseLoginProvider(final boolean useLoginProvider) {
        if (this.useLoginProvider != useLoginProvider) {
            this.useLoginProvider = useLoginProvider;
            sessionValid = false;
            updateSession(-1, null, false, -1, -1, true);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("patronUseLoginProvider", this.useLoginProvider);
            editor.apply();
        }
    }

    /**
     * Asks which library serves a service point, using the service key. On success, the library
     * code comes back as the callback message, or "" when the reply has none.
     */
    void fetchLibraryCodeForServicePoint(final int servicePoint,
                                         final ResultCallback callback) {
        final ApiRequestTask task =
                new ApiRequestTask("GET", baseUrl, "libraryCodeForServicePoint");
        task.addQueryParameter("api_key", serviceApiKey);
        task.addQueryParameter("service_point", String.valueOf(servicePoint));
        task.start(new ApiCallback() {
            @Override
            public void onFailure(final int errorCode, final String errorDescription,
                                  final JSONObject data) {
                callback.onResult(false, describeError(errorCode, errorDescription));
            }

            @Override
            public void onSuccess(final JSONObject data) {
                final String libCode = data.optString("library_code");
                callback.onResult(true, libCode);
            }
        });
    }

    /**
     * Empty comments or contact text are left out of the request. Both arguments must be non-null,
     * since isEmpty is called on them.
     */
    void sendFeedback(
            final String userComments,
            final String userContact,
            final int userType,
            final ResultCallback callback) {
        final ApiRequestTask task = new ApiRequestTask("POST", baseUrl, "feedback");
        addCommonParams(task);
        if (!userComments.isEmpty()) {
            task.addQueryParameter("user_comments", userComments);
        }
        if (!userContact.isEmpty()) {
            task.addQueryParameter("user_contact", userContact);
        }
        task.addQueryParameter("user_type", String.valueOf(userType));
        task.start(new ApiCallback() {
            @Override
            public void onFailure(final int errorCode, final String errorDescription,
                                  final JSONObject data) {
                callback.onResult(false, describeError(errorCode, errorDescription));
            }

            @Override
            public void onSuccess(final JSONObject data) {
                callback.onResult(true, null);
            }
        });
    }

    /**
     * Builds an integer setting in layers: the caller's default, then the library parameters, then
     * the selected branch's parameters. Each layer replaces the value when it holds the key.
     * Example: default 0, library 5 and branch 2 gives 2, while with no branch value it gives 5.
     */
    int getSettingInt(final String key, final int defValue) {
        int value = defValue;
        if (libraryParameters != null) {
            value = libraryParameters.optInt(key, value);
        }
        final LibraryInfo branch = findSelectedBranch();
        if (branch != null && branch.branchParameters != null) {
            return branch.branchParameters.optInt(key, value);
        }
        return value;
    }

    /**
     * Sends its own parameter set in place of addCommonParams, so no patron identity goes with a
     * rating. The codes are sent as stored, not upper-cased, and both outcomes of the reply are
     * ignored.
     */
    void submitRating(final int rating, final String comment) {
        final ApiRequestTask task = new ApiRequestTask("POST", baseUrl, "rating");
        task.addQueryParameter("api_key", apiKey);
        task.addQueryParameter("library_code", libraryCode);
        task.addQueryParameter("branch_code", branchCode);
        task.addQueryParameter("rating", String.valueOf(rating));
        task.addQueryParameter("comment", comment);
        task.addQueryParameter("device_model",
                Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DISPLAY + ")");
        task.addQueryParameter("device_os", "Android");
        task.addQueryParameter("device_os_version", Build.VERSION.RELEASE);
        task.addQueryParameter("app_version",
                String.format(Locale.getDefault(), "%s (%d)",
                        "4.2.1", 40201));
        task.start(new ApiCallback() {
            @Override
            public void onFailure(final int errorCode, final String errorMessage, final JSONObject data) {
            }

            @Override
            public void onSuccess(final JSONObject data) {
            }
        });
    }

    /**
     * The string counterpart of getSettingInt, with the same precedence: a branch value wins, then
     * the library value, and null when neither has the key.
     */
    String getSetting(final String key) {
        final LibraryInfo branch = findSelectedBranch();
        if (branch != null && branch.branchParameters != null) {
            final String value = branch.branchParameters.optString(key, null);
            if (value != null) {
                return value;
            }
        }
        return (libraryParameters == null ? null : libraryParameters.optString(key, null));
    }

    /**
     * An override_patron_code_pattern setting wins over the profile's pattern; the template and
     * scanner-config getters below follow the same rule.
     */
    String getPatronCodePattern() {
        final String value = getSetting("override_patron_code_pattern");
        if (value != null) {
            return value;
        }
        return patronCodePattern;
    }

    String getPatronCodeTemplate() {
        final String value = getSetting("override_patron_code_template");
        if (value != null) {
            return value;
        }
        return patronCodeTemplate;
    }

    String getPatronCodeScannerConfig() {
        final String value = getSetting("override_patron_code_scanner_config");
        if (value != null) {
            return value;
        }
        return patronCodeScannerConfig;
    }

    /**
     * The same integer override rule as isItemCodeScanOnly, applied to the patron code flag.
     */
    boolean isPatronCodeScanOnly() {
        final int value =
            getSettingInt("override_patron_code_scan_only", patronCodeScanOnly ? 1 : 0);
        return value != 0;
    }

    String getSsoProvider() {
        return ssoProvider;
    }

    /**
     * Looks up text_<key>_<language>; for example, key "welcome" on a French device reads
     * text_welcome_fr. Each literal backslash-n in the value becomes a real newline. substring(0,
     * 2) expects a language code of at least two letters.
     */
    String getLocalizedText(final String key) {
        final String lang = Locale.getDefault().getLanguage().substring(0, 2);
        final String value = getSetting("text_" + key + "_" + lang);
        if (value != null) {
            return value.replace("\\n", "\n");
        } else {
            return null;
        }
    }

    String getPatronCurbsideEmail() {
        return patronCurbsideEmail;
    }

    String getPatronCurbsidePhone() {
        return patronCurbsidePhone;
    }

    /**
     * Applies the same checks as hasPatronCodeDisplay, and each failed check answers null without
     * a request. The image URL is baseUrl/symbology/patronCode with both parts URL-encoded.
     * Download errors also answer null.
     */
    void loadPatronBarcodeImage(final BitmapCallback callback) {
        final String symbology = getSetting("patron_code_display_symbology");
        if (symbology == null) {
            callback.onBitmapLoaded(null);
            return;
        }
        if (TextUtils.isEmpty(symbology)) {
            callback.onBitmapLoaded(null);
            return;
        }
        if (TextUtils.isEmpty(patronCode)) {
            callback.onBitmapLoaded(null);
            return;
        }
        try {
            final String url = baseUrl + "/" +
                    URLEncoder.encode(symbology, "utf-8") + "/" +
                    URLEncoder.encode(patronCode, "utf-8");
            final BitmapDownloadTask task = new BitmapDownloadTask(url);
            task.load(new BitmapDownloadCallback() {
                @Override
                public void onSuccess(final Bitmap bitmap)  {
                    callback.onBitmapLoaded(bitmap);
                }

                @Override
                public void onError() {
                    callback.onBitmapLoaded(null);

                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            callback.onBitmapLoaded(null);
        }
    }

    boolean hasBranch(final String branchCode) {
        for (final LibraryInfo branch : branches) {
            if (branch.code.equals(branchCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * SSO applies when a provider is configured and either dual mode is off or the patron chose
     * the login provider. Example: a provider set with ssoDual true and useLoginProvider false
     * gives false, so code and PIN login is used.
     */
    boolean usesSso() {
        return !TextUtils.isEmpty(ssoProvider) && (!ssoDual || useLoginProvider);
    }

    boolean usesSsoDualLogin() {
        // A provider named "void" never offers the dual choice; otherwise dual login needs a
        // non-empty provider and ssoDual.
        if (ssoProvider != null && ssoProvider.equals("void")) {
            return false;
        }
        return !TextUtils.isEmpty(ssoProvider) && ssoDual;
    }

    public boolean isOffsite() {
        final LibraryInfo branch = findSelectedBranch();
        // Returns false when no branch is selected.
        return (branch != null ? branch.offsite : false);
    }

    boolean isBarcodeByDefault() {
        return getSettingInt("use_barcode_by_default", 0) != 0;
    }

    boolean isPinRequired() {
        // Under SSO the PIN is neither required nor sent, whatever pin_required says.
        return pinRequired && !usesSso();
    }

    boolean getUseLoginProvider() {
        return useLoginProvider;
    }

    String getPatronCode() {
        return patronCode == null ? "" : patronCode;
    }

    String getPatronDisplayCode() {
        return patronDisplayCode;
    }

    /**
     * Returns null when the emailReceipts preference is off (it defaults to on). Otherwise it
     * returns the saved emailAddress, falling back to patronEmail, which is null before patron
     * info loads and may be "".
     */
    String getEmailForReceipt() {
        String email = null;
        if (preferences.getBoolean("emailReceipts", true)) {
            email = preferences.getString("emailAddress", "");
            if (TextUtils.isEmpty(email)) {
                email = patronEmail;
            }
        }
        return email;
    }

    String getPatronName() {
        return patronName;
    }

    String getPatronPin() {
        return patronPin == null ? "" : patronPin;
    }

    /**
     * Returns null when there is no branch or no printers, or when id is not an object inside
     * printers; in that last case the JSONException is printed.
     */
    String getPrinterName(final String id) {
        final LibraryInfo branch = findSelectedBranch();
        if (branch != null && branch.printers != null) {
            try {
                final JSONObject data = branch.printers.getJSONObject(id);
                return data.optString("name", null);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Sends the contact details, any location fix and the extra fields, which are joined into one
     * JSON string.
     */
    void createPickupRequest(final String email, final String phone, final String instructions,
                             final Hashtable<String, String> extraFields, final ResultCallback callback) {
        final ApiRequestTask task = new ApiRequestTask("POST", baseUrl, "newPickupRequest");
        addCommonParams(task);
        final Location location = MeescanApplication.instance.location;
        if (location != null) {
            task.addQueryParameter("latitude", String.valueOf(location.getLatitude()));
            task.addQueryParameter("longitude", String.valueOf(location.getLongitude()));
            task.addQueryParameter("accuracy", String.valueOf(location.getAccuracy()));
        }
        task.addQueryParameter("contact_email", email);
        task.addQueryParameter("contact_phone", phone);
        task.addQueryParameter("instructions", instructions);
        if (extraFields != null && !extraFields.isEmpty()) {
            final String extraData = new JSONObject(extraFields).toString();
            task.addQueryParameter("extra_data", extraData);
        }
        // The item count is sent only when the hold count is known and positive. Unavailable holds
        // are subtracted, and an unknown -1 counts as 0. Example: 5 holds with 2 unavailable sends
        // 3, and 5 holds with -1 unavailable sends 5.
        if (holdItemsCount > 0) {
            task.addQueryParameter("number_of_items",
                    String.valueOf(holdItemsCount - Math.max(unavailableHoldsCount, 0)));
        }
        task.start(new ApiCallback() {
            @Override
            public void onFailure(final int errorCode, final String errorDescription, final JSONObject data) {
                callback.onResult(false, describeError(errorCode, errorDescription));
            }

            @Override
            public void onSuccess(final JSONObject data) {
                // The status is set locally rather than fetched again from the server.
                pickupStatus = 0;
                callback.onResult(true, null);
            }
        });
    }

    void cancelPickupRequest(final boolean sendNotification, final ResultCallback callback) {
        final ApiRequestTask task =
                new ApiRequestTask("POST", baseUrl, "closeActivePickupRequest");
        addCommonParams(task);
        // sendNotification travels as the cancel flag and also picks the local status stored on
        // success: 4 when set, otherwise 3.
        task.addQueryParameter("cancel", sendNotification ? "1" : "0");
        task.start(new ApiCallback() {
            @Override
            public void onFailure(final int errorCode, final String errorDescription, final JSONObject data) {
                callback.onResult(false, describeError(errorCode, errorDescription));
            }

            @Override
            public void onSuccess(final JSONObject data) {
                pickupStatus = (sendNotification ? 4 : 3);
                callback.onResult(true, null);
            }
        });
    }

    /**
     * Answers from the stored balance while the session is valid; otherwise it does a full reload
     * through loadPatronInfo.
     */
    void getPatronInfo(final BalanceCallback callback) {
        if (sessionValid) {
            callback.onBalance(true, null, amountOwing);
        } else {
            loadPatronInfo(callback);
        }
    }

    /**
     * Polls the server's session stamp and counts. It fails with no message and no request unless
     * the session is valid, a branch is chosen and that branch is not offsite; unlike
     * loadSessionItems, an offsite branch counts as a failure here.
     */
    void fetchSessionTimestamp(final ResultCallback callback) {
        if (!sessionValid) {
            callback.onResult(false, null);
            return;
        }
        if (TextUtils.isEmpty(branchCode)) {
            callback.onResult(false, null);
            return;
        }
        if (isOffsite()) {
            callback.onResult(false, null);
            return;
        }
        final ApiRequestTask task = new ApiRequestTask("GET", baseUrl, "sessionTimestamp");
        addCommonParams(task);
        task.start(new ApiCallback() {
            @Override
            public void onFailure(final int errorCode, final String errorDescription,
                                  final JSONObject data) {
                callback.onResult(false, null);
            }

            @Override
            public void onSuccess(final JSONObject data) {
                // reloadOnChange is true here, so any difference in id, stamp or counts starts an
                // item reload.
                updateSession(data.optInt("session_id", -1),
                        data.optString("time_stamp", null),
                        data.optBoolean("item_return", false),
                        data.optInt("item_count_not_deactivated", -1),
                        data.optInt("item_count_deactivated", -1),
                        true);
                // The callback fires once any reload has been started, not when it has finished.
                callback.onResult(true, null);
            }
        });
    }

    /**
     * Needs a valid session and supports_check_in from the profile. On success the item is removed
     * locally before updateSession, which reloads the items if the server's counts still differ.
     */
    void checkIn(final String itemCode, final ResultCallback callback) {
        if (!sessionValid) {
            callback.onResult(false, context.getString(R.string.error_session_interrupted));
            return;
        }
        if (!supportsCheckIn) {
            callback.onResult(false, context.getString(R.string.error_not_supported));
            return;
        }
        final ApiRequestTask task = new ApiRequestTask("POST", baseUrl, "checkIn");
        addCommonParams(task);
        task.addQueryParameter("item_code", itemCode);
        task.start(new ApiCallback() {
            @Override
            public void onFailure(final int errorCode, final String errorDescription,
                                  final JSONObject data) {
                callback.onResult(false, describeError(errorCode, errorDescription));
            }

            @Override
            public void onSuccess(final JSONObject data) {
                items.removeItem(itemCode);
                callback.onResult(true, null);
                updateSession(data.optInt("session_id", -1),
                        data.optString("time_stamp", null),
                        data.optBoolean("item_return", false),
                        data.optInt("item_count_not_deactivated", -1),
                        data.optInt("item_count_deactivated", -1),
                        true);
            }
        });
    }

    /**
     * Refuses, without a request, any code the item list reports as unavailable, with the error
     * wording chosen by itemReturn. A reply that fails to parse as a LoanItem reports a bad
     * response and leaves the items untouched. The optional notification text is passed back as
     * the callback message.
     */
    void checkOut(final String itemCode, final ResultCallback callback) {
        if (!sessionValid) {
            callback.onResult(false, context.getString(R.string.error_session_interrupted));
            return;
        }
        if (items.isCodeAvailable(itemCode) == false) {
            callback.onResult(false, context.getString(itemReturn ?
                    R.string.error_already_returned : R.string.error_already_checked_out));
            return;
        }
        final ApiRequestTask task = new ApiRequestTask("POST", baseUrl, "checkOut");
        addCommonParams(task);
        task.addQueryParameter("item_code", itemCode);
        task.addQueryParameter("item_return", itemReturn ? "1" : "0");
        task.start(new ApiCallback() {
            @Override
            public void onFailure(final int errorCode, final String errorDescription,
                                  final JSONObject data) {
                callback.onResult(false, describeError(errorCode, errorDescription));
            }

            @Override
            public void onSuccess(final JSONObject data) {
                String notification = null;
                final LoanItem item;
                try {
                    item = new LoanItem(data);
                    if (data.has("notification")) {
                        notification = data.getString("notification");
                    }
                } catch (JSONException e) {
                    callback.onResult(false, context.getString(R.string.error_bad_api_response));
                    return;
                } catch (ParseException e) {
                    callback.onResult(false, context.getString(R.string.error_bad_api_response));
                    return;
                }
                // The item is added before the callback so the caller sees it. updateSession then
                // checks the counts and may reload.
                items.addItem(item, true);
                callback.onResult(true, notification);
                updateSession(data.optInt("session_id", -1),
                        data.optString("time_stamp", null),
                        data.optBoolean("item_return", false),
                        data.optInt("item_count_not_deactivated", -1),
                        data.optInt("item_count_deactivated", -1),
                        true);
            }
        });
    }
}
