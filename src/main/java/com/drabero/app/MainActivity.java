/*
 * Hosts the Flutter UI and answers two method channels, a payment channel and a notification
 * channel, each served by a PlatformChannelHandler registered in configureFlutterEngine. A payment
 * reply is matched to the Result and source package held in the pending fields. When the launched
 * app returns to onActivityResult with the matching request code, its extras and data URI are
 * gathered into one lowercase-keyed map. That map is classified as success, submitted or failure
 * and answered exactly once. Notification permission replies follow the same one-shot pattern
 * through pendingPermissionCallback and onRequestPermissionsResult.
 */
package com.drabero.app;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.upi.PlatformChannelHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;

import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MainActivity extends FlutterActivity {
    public static final int DEFAULT_FLAGS = 0;
    public final String upiChannelName = "mindgame/upi";
    public final String notificationChannelName = "mindgame/notifications";
    /**
     * Request code that onActivityResult compares against; a result with any other code leaves the
     * pending callback untouched.
     */
    public final int paymentRequestCode = 4821;
    /**
     * The single outstanding payment reply; onActivityResult clears it before answering, so each
     * Result is completed at most once.
     */
    public MethodChannel.Result pendingCallback;
    /**
     * Package of the app the payment went to; it is reset to empty after each result and selects
     * the key list returned by getReferenceKeys.
     */
    public String pendingSourcePackage = "";
    public MethodChannel.Result pendingPermissionCallback;
    /**
     * Immutable map of payment app package names to display names, kept in declaration order.
     */
    public final Object knownUpiApps = MapsKt.mapOf(new Pair[]{new Pair("com.google.android.apps.nbu.paisa.user", "Google Pay"), new Pair("com.phonepe.app", "PhonePe"), new Pair("net.one97.paytm", "Paytm"), new Pair("net.one97.paytmwallet", "Paytm Wallet"), new Pair("in.org.npci.upiapp", "BHIM"), new Pair("in.amazon.mShop.android.shopping", "Amazon Pay UPI"), new Pair("com.dreamplug.androidapp", "CRED"), new Pair("com.whatsapp", "WhatsApp"), new Pair("com.mobikwik_new", "MobiKwik"), new Pair("com.csam.icici.bank.imobile", "ICICI iMobile"), new Pair("com.sbi.lotusintouch", "SBI YONO"), new Pair("com.upi.axispay", "Axis Bank"), new Pair("com.hdfc.payzapp", "HDFC PayZapp"), new Pair("com.msf.kbank.mobile", "Kotak")});

    /**
     * Requires the app-level notification switch and, from API 33 on, the POST_NOTIFICATIONS
     * runtime permission; below API 33 only the switch matters.
     */
    public final boolean areNotificationsAllowed() {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keys searched in order for the approval reference. For the one package compared here (after
     * trimming and lowercasing) the txnid and txn_id keys are dropped, so a transaction id never
     * stands in as that app's approval reference. Every other package gets all eight keys,
     * including the empty string left behind after a result.
     */
    public static List getReferenceKeys(String sourcePackage) {
        if (!StringsKt.trim(sourcePackage).toString().toLowerCase(Locale.ROOT).equals("com.phonepe.app")) {
            return CollectionsKt.listOf(new String[]{"approvalrefno", "approvalref", "approvalno", "rrn", "bankrrn", "utr", "txnid", "txn_id"});
        }
        return CollectionsKt.listOf(new String[]{"approvalrefno", "approvalref", "approvalno", "rrn", "bankrrn", "utr"});
    }

    public static Intent parseIntent(String uri) {
        try {
            return StringsKt.startsWith(uri, "intent://", true) ? Intent.parseUri(uri, Intent.URI_INTENT_SCHEME) : new Intent("android.intent.action.VIEW", Uri.parse(uri));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * getApplicationInfo throws when the package is absent or not visible to this app, so any
     * exception maps to false; API 33 and up use the flags-object overload.
     */
    public final boolean isPackageInstalled(String packageName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getPackageManager().getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0));
                return true;
            }
            getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Returns the trimmed value of the first key whose value is non-blank, skipping missing keys;
     * an empty string means nothing matched. Example: {status: " ", txnstatus: "OK "} with keys
     * [status, txnstatus] gives "OK".
     */
    public static String firstNonEmptyValue(LinkedHashMap params, List keys) {
        for (Object key : keys) {
            String value = (String) params.get(key);
            String trimmed = StringsKt.trim(value == null ? "" : value).toString();
            if (trimmed.length() > 0) {
                return trimmed;
            }
        }
        return "";
    }

    public static LinkedHashMap parseQueryParams(String text) {
        LinkedHashMap params = new LinkedHashMap();
        if (!StringsKt.isBlank(text)) {
            String trimmed = StringsKt.trim(text).toString();
            char separator = '?';
            String query = StringsKt.substringAfter(StringsKt.trim(trimmed, separator), "?", StringsKt.trim(StringsKt.trim(text).toString(), separator));
            // Split on '&', ';' and line breaks.
            List<String> parts = StringsKt.split(query, new String[]{"&", ";", "\n"}, false, 0);
            for (String part : parts) {
                int separatorIndex = StringsKt.indexOf(part, "=", 0, false);
                if (separatorIndex > 0) {
                    String decodedKey = Uri.decode(part.substring(0, separatorIndex));
                    String key = StringsKt.trim(decodedKey).toString().toLowerCase(Locale.ROOT);
                    String decodedValue = Uri.decode(part.substring(separatorIndex + 1));
                    String value = StringsKt.trim(decodedValue).toString();
                    if (key.length() > 0 && !params.containsKey(key)) {
                        params.put(key, value);
                    }
                }
            }
        }
        return params;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Set<String> keySet;
        super.onActivityResult(requestCode, resultCode, intent);
        // Ignores other request codes, and results that arrive when no payment reply is waiting.
        if (requestCode != this.paymentRequestCode || this.pendingCallback == null) {
            return;
        }
        MethodChannel.Result callback = this.pendingCallback;
        // Pending state is cleared before any parsing so a later result cannot reuse this Result.
        this.pendingCallback = null;
        String sourcePackage = this.pendingSourcePackage;
        this.pendingSourcePackage = "";

        // First non-blank known response value, otherwise the first non-blank extra.
        String rawResponse = "";
        // rawResponse becomes the reply's response field and the first source for parsedParams;
        // with a null intent it stays empty.
        if (intent != null) {
            Uri data = intent.getData();
            String[] candidates = new String[]{
                    intent.getStringExtra("response"),
                    intent.getStringExtra("Response"),
                    intent.getStringExtra("Status"),
                    intent.getStringExtra("status"),
                    intent.getStringExtra("txnRef"),
                    intent.getStringExtra("txnref"),
                    intent.getStringExtra("ApprovalRefNo"),
                    intent.getStringExtra("approvalRefNo"),
                    intent.getDataString(),
                    data != null ? data.toString() : null};
            // Candidates are tried in array order, so a response extra wins over the data URI.
            for (Object candidate : CollectionsKt.listOf(candidates)) {
                String candidateValue = candidate != null ? (String) candidate : "";
                candidateValue = StringsKt.trim(candidateValue).toString();
                if (candidateValue.length() > 0) {
                    rawResponse = candidateValue;
                    break;
                }
            }
            // The fallback takes the first non-blank extra of any type, converted with toString,
            // in the bundle's key-set order.
            if (rawResponse.length() <= 0) {
                BaseBundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object extra = extras.get(key);
                        String extraValue = extra != null ? extra.toString() : null;
                        if (extraValue == null) {
                            extraValue = "";
                        }
                        extraValue = StringsKt.trim(extraValue).toString();
                        if (extraValue.length() > 0) {
                            rawResponse = extraValue;
                            break;
                        }
                    }
                }
            }
        }

        // Merge order sets priority: keys parsed from rawResponse, then data URI query parameters,
        // then the data string reparsed (which also splits on ';' and newlines), then extras under
        // their own keys, then extras that look like query strings. An existing key is never
        // overwritten, and sources after the first add only non-blank values.
        LinkedHashMap parsedParams = new LinkedHashMap();
        parsedParams.putAll(parseQueryParams(rawResponse));
        if (intent != null) {
            Uri data = intent.getData();

            if (data != null) {
                keySet = data.getQueryParameterNames();
                for (String paramName : keySet) {
                    String lowKey = StringsKt.trim(paramName).toString().toLowerCase(Locale.ROOT);

                    String paramValue = data.getQueryParameter(paramName);
                    if (paramValue == null) {
                        paramValue = "";
                    }
                    paramValue = StringsKt.trim(paramValue).toString();
                    if (lowKey.length() > 0 && paramValue.length() > 0 && !parsedParams.containsKey(lowKey))
                        parsedParams.put(lowKey, paramValue);
                }
                String dataString = data.toString();
                if (!StringsKt.isBlank(dataString)) {
                    for (Object item : parseQueryParams(dataString).entrySet()) {
                        Map.Entry entry = (Map.Entry) item;
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        if (!parsedParams.containsKey(key)) {
                            if (!StringsKt.isBlank(value))
                                parsedParams.put(key, value);
                        }
                    }
                }
            }
        }

        if (intent != null && intent.getExtras() != null) {
            BaseBundle extras = intent.getExtras();
            keySet = extras.keySet();
            for (String key : keySet) {
                String lowKey = StringsKt.trim(key).toString().toLowerCase(Locale.ROOT);
                Object extra = extras.get(key);
                String extraText = extra != null ? extra.toString() : null;
                if (extraText == null) {
                    extraText = "";
                }
                String extraValue = StringsKt.trim(extraText).toString();
                if (lowKey.length() > 0 && extraValue.length() > 0 && !parsedParams.containsKey(lowKey))
                    parsedParams.put(lowKey, extraValue);

                // An extra such as "Status=SUCCESS&txnRef=T1" is also split into its own status
                // and txnref keys.
                if (StringsKt.contains(extraValue, "=", false) || StringsKt.contains(extraValue, "&", false) || StringsKt.contains(extraValue, ";", false)) {
                    LinkedHashMap extraParams = parseQueryParams(extraValue);
                    for (Object item : extraParams.entrySet()) {
                        Map.Entry entry = (Map.Entry) item;
                        String paramKey = (String) entry.getKey();
                        String paramValue = (String) entry.getValue();
                        if (!parsedParams.containsKey(paramKey)) {
                            if (!StringsKt.isBlank(paramValue)) {
                                parsedParams.put(paramKey, paramValue);
                            }
                        }
                    }
                }
            }
        }
        // Status and response code are lowercased only for matching; the reply reports the
        // response code in its received case.
        String status = StringsKt.trim(firstNonEmptyValue(parsedParams, CollectionsKt.listOf(new String[]{"status", "paymentstatus", "txnstatus", "statusdescription"}))).toString().toLowerCase(Locale.ROOT);
        String responseCode = StringsKt.trim(firstNonEmptyValue(parsedParams, CollectionsKt.listOf(new String[]{"responsecode", "response_code", "statuscode"}))).toString().toLowerCase(Locale.ROOT);
        String approvalRef = firstNonEmptyValue(parsedParams, getReferenceKeys(sourcePackage));
        String txnRef = firstNonEmptyValue(parsedParams, CollectionsKt.listOf(new String[]{"txnref", "txnreference"}));
        String merchantRef = firstNonEmptyValue(parsedParams, CollectionsKt.listOf(new String[]{"tr", "transactionref"}));
        String responseLower = StringsKt.trim(rawResponse).toString().toLowerCase(Locale.ROOT);
        // A reference exists when any of the approval, transaction or merchant references is
        // non-blank.
        boolean hasReference = !(StringsKt.isBlank(approvalRef) && StringsKt.isBlank(txnRef) && StringsKt.isBlank(merchantRef));
        boolean successCode = CollectionsKt.listOf(new String[]{"00", "0", "000", "s", "success"}).contains(responseCode);
        boolean failureCode = CollectionsKt.listOf(new String[]{"u16", "zm", "xn", "failure", "failed"}).contains(responseCode);
        // The whole raw text is searched, so "cancel" appearing anywhere in it counts as a failure
        // word.
        boolean failureInResponse = StringsKt.contains(responseLower, "failure", false) || StringsKt.contains(responseLower, "failed", false) || StringsKt.contains(responseLower, "cancel", false);
        // The outcome stays success unless the branch below changes it.
        String result = "success";
        boolean pendingStatus = CollectionsKt.listOf(new String[]{"submitted", "pending", "processing", "deemed"}).contains(status);
        boolean failedStatus = CollectionsKt.listOf(new String[]{"failure", "failed", "fail", "cancelled", "canceled", "cancel"}).contains(status);
        // Success is kept without further checks in three cases: status is a success word; an
        // approval reference is present with no failure code or failure word; or the response code
        // is a success code and some reference exists. A pending status always enters the branch.
        // Example: status blank, responseCode "00", approvalRefNo "123" skips the branch and stays
        // success.
        if (pendingStatus || (!CollectionsKt.listOf(new String[]{"success", "succeeded", "paid", "completed"}).contains(status)
                && (StringsKt.isBlank(approvalRef) || failureCode || failureInResponse)
                && (!successCode || !hasReference))) {
            // A pending status outranks a failure code; an explicit failed status or a failure
            // code is checked next.
            if (pendingStatus) {
                result = "submitted";
            } else if (failedStatus || failureCode) {
                result = "failure";
            } else if (!StringsKt.contains(responseLower, "success", false)) {
                if (StringsKt.contains(responseLower, "submitted", false) || StringsKt.contains(responseLower, "pending", false) || StringsKt.contains(responseLower, "processing", false)) {
                    result = "submitted";
                } else if (failureInResponse) {
                    result = "failure";
                } else if ((resultCode != RESULT_OK || !hasReference) && (resultCode != RESULT_CANCELED || StringsKt.isBlank(approvalRef) || failureInResponse)) {
                    // RESULT_OK with any parsed parameter but no proof of success is reported as
                    // submitted rather than failure.
                    if (resultCode == RESULT_OK && !parsedParams.isEmpty()) {
                        result = "submitted";
                    } else if (resultCode != RESULT_CANCELED || !successCode || !hasReference) {
                        // A cancel that returned parameters and no failure code is submitted;
                        // everything else, such as a cancel with no intent data at all, is
                        // failure.
                        if (resultCode == RESULT_CANCELED && !parsedParams.isEmpty() && !failureCode) {
                            result = "submitted";
                        } else {
                            if (StringsKt.isBlank(rawResponse)) {
                                parsedParams.isEmpty();
                            }
                            result = "failure";
                        }
                    }
                }
            }
        }

        // launched is always true; the reference, code and amount fields are re-read from
        // parsedParams and are empty strings when absent. rawStatus omits statusdescription,
        // unlike the status used for classification.
        callback.success(MapsKt.mapOf(new Pair[] {
                new Pair("launched", Boolean.TRUE),
                new Pair("status", result),
                new Pair("sourceAppPackage", sourcePackage),
                new Pair("response", rawResponse),
                new Pair("txnRef", firstNonEmptyValue(parsedParams, CollectionsKt.listOf(new String[]{"txnref", "txnreference"}))),
                new Pair("merchantTxnRef", firstNonEmptyValue(parsedParams, CollectionsKt.listOf(new String[]{"tr", "transactionref"}))),
                new Pair("approvalRefNo", firstNonEmptyValue(parsedParams, getReferenceKeys(sourcePackage))),
                new Pair("responseCode", firstNonEmptyValue(parsedParams, CollectionsKt.listOf(new String[]{"responsecode", "response_code", "statuscode"}))),
                new Pair("amount", firstNonEmptyValue(parsedParams, CollectionsKt.listOf(new String[]{"amount", "am", "txnamount"}))),
                new Pair("rawStatus", firstNonEmptyValue(parsedParams, CollectionsKt.listOf(new String[]{"status", "paymentstatus", "txnstatus"}))),
        }));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 6107 must equal the request code used when the permission was requested. The reply
        // reports the combined state from areNotificationsAllowed rather than grantResults, and
        // the callback is cleared first so it answers once.
        if (requestCode == 6107) {
            MethodChannel.Result permissionCallback = this.pendingPermissionCallback;
            if (permissionCallback != null) {
                this.pendingPermissionCallback = null;
                permissionCallback.success(Boolean.valueOf(areNotificationsAllowed()));
            }
        }
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Both channels use the engine's DartExecutor and the same handler class; the two handlers
        // differ only in the integer passed as the second argument.
        new MethodChannel(flutterEngine.getDartExecutor(), upiChannelName).setMethodCallHandler(new PlatformChannelHandler(this, 0));
        new MethodChannel(flutterEngine.getDartExecutor(), notificationChannelName).setMethodCallHandler(new PlatformChannelHandler(this, 1));
    }

    /**
     * Lists the activities that can handle the intent, with no match flags; API 33 and up use the
     * ResolveInfoFlags overload.
     */
    public final List resolveActivities(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L));
        }
        return getPackageManager().queryIntentActivities(intent, 0);
    }
}
