package com.drabero.app;

import activity.HostActivity;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.upi.PlatformChannelHandler;

import collections.Lists;
import collections.Maps;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import kotlin.text.StringsKt;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;

import pairs.ValuePair;

import text.Strings;

import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MainActivity extends HostActivity {
    public static final int DEFAULT_FLAGS = 0;
    public final String upiChannelName = "mindgame/upi";
    public final String notificationChannelName = "mindgame/notifications";
    public final int paymentRequestCode = 4821;
    public MethodChannel.Result pendingCallback;
    public String pendingSourcePackage = "";
    public MethodChannel.Result pendingPermissionCallback;
    public final Object knownUpiApps = Maps.of(new ValuePair[]{new ValuePair("com.google.android.apps.nbu.paisa.user", "Google Pay"), new ValuePair("com.phonepe.app", "PhonePe"), new ValuePair("net.one97.paytm", "Paytm"), new ValuePair("net.one97.paytmwallet", "Paytm Wallet"), new ValuePair("in.org.npci.upiapp", "BHIM"), new ValuePair("in.amazon.mShop.android.shopping", "Amazon Pay UPI"), new ValuePair("com.dreamplug.androidapp", "CRED"), new ValuePair("com.whatsapp", "WhatsApp"), new ValuePair("com.mobikwik_new", "MobiKwik"), new ValuePair("com.csam.icici.bank.imobile", "ICICI iMobile"), new ValuePair("com.sbi.lotusintouch", "SBI YONO"), new ValuePair("com.upi.axispay", "Axis Bank"), new ValuePair("com.hdfc.payzapp", "HDFC PayZapp"), new ValuePair("com.msf.kbank.mobile", "Kotak")});

    public final boolean areNotificationsAllowed() {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return false;
        }
        return Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == 0;
    }

    public static List getReferenceKeys(String str) {
        if (!Strings.trim(str).toString().toLowerCase(Locale.ROOT).equals("com.phonepe.app")) {
            return Lists.of(new String[]{"approvalrefno", "approvalref", "approvalno", "rrn", "bankrrn", "utr", "txnid", "txn_id"});
        }
        return Lists.of(new String[]{"approvalrefno", "approvalref", "approvalno", "rrn", "bankrrn", "utr"});
    }

    public static Intent parseIntent(String str) {
        try {
            return Strings.startsWith(str, "intent://", true) ? Intent.parseUri(str, 1) : new Intent("android.intent.action.VIEW", Uri.parse(str));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public final boolean isPackageInstalled(String str) {
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                getPackageManager().getApplicationInfo(str, PackageManager.ApplicationInfoFlags.of(0));
                return true;
            }
            getPackageManager().getApplicationInfo(str, 0);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    public static String firstNonEmptyValue(LinkedHashMap linkedHashMap, List list) {
        for (Object key : list) {
            String value = (String) linkedHashMap.get((String) key);
            String str = Strings.trim(value == null ? "" : value).toString();
            if (str.length() > 0) {
                return str;
            }
        }
        return "";
    }

    public static LinkedHashMap parseQueryParams(String str) {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        if (!Strings.isBlank(str)) {
            String trimmed = Strings.trim(str).toString();
            char separator = '?';
            String query = Strings.substringAfter(Strings.trimChar(trimmed, separator), "?", Strings.trimChar(Strings.trim(str).toString(), separator));
            // Split on '&', ';' and line breaks.
            List<String> parts = StringsKt.split(query, new String[]{"&", ";", "\n"}, false, 0);
            for (String str2 : parts) {
                int separatorIndex = Strings.indexOf(str2, "=");
                if (separatorIndex > 0) {
                    String decodedKey = Uri.decode(str2.substring(0, separatorIndex));
                    String lowerCase = Strings.trim(decodedKey).toString().toLowerCase(Locale.ROOT);
                    String decodedValue = Uri.decode(str2.substring(separatorIndex + 1));
                    String value = Strings.trim(decodedValue).toString();
                    if (lowerCase.length() > 0 && !linkedHashMap.containsKey(lowerCase)) {
                        linkedHashMap.put(lowerCase, value);
                    }
                }
            }
        }
        return linkedHashMap;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Set<String> keySet;
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != this.paymentRequestCode || this.pendingCallback == null) {
            return;
        }
        MethodChannel.Result callback = this.pendingCallback;
        this.pendingCallback = null;
        String sourcePackage = this.pendingSourcePackage;
        this.pendingSourcePackage = "";

        // First non-blank known response value, otherwise the first non-blank extra.
        String rawResponse = "";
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
            for (Object candidate : Lists.of(candidates)) {
                String candidateValue = candidate != null ? (String) candidate : "";
                candidateValue = Strings.trim(candidateValue).toString();
                if (candidateValue.length() > 0) {
                    rawResponse = candidateValue;
                    break;
                }
            }
            if (rawResponse.length() <= 0) {
                BaseBundle parceableBundle = intent.getExtras();
                if (parceableBundle != null) {
                    for (String key : parceableBundle.keySet()) {
                        Object val = parceableBundle.get(key);
                        String extraValue = val != null ? val.toString() : null;
                        if (extraValue == null) {
                            extraValue = "";
                        }
                        extraValue = Strings.trim(extraValue).toString();
                        if (extraValue.length() > 0) {
                            rawResponse = extraValue;
                            break;
                        }
                    }
                }
            }
        }

        LinkedHashMap parsedParams = new LinkedHashMap();
        parsedParams.putAll(parseQueryParams(rawResponse));
        if (intent != null) {
            Uri uriString = intent.getData();

            if (uriString != null) {
                keySet = uriString.getQueryParameterNames();
                for (String paramName : keySet) {
                    String lowCase = Strings.trim(paramName).toString().toLowerCase(Locale.ROOT);

                    String paramValue = uriString.getQueryParameter(paramName);
                    if (paramValue == null) {
                        paramValue = "";
                    }
                    paramValue = Strings.trim(paramValue).toString();
                    if (lowCase.length() > 0 && paramValue.length() > 0 && !parsedParams.containsKey(lowCase))
                        parsedParams.put(lowCase, paramValue);
                }
                String rawStr = uriString.toString();
                if (!Strings.isBlank(rawStr)) {
                    for (Object entry : parseQueryParams(rawStr).entrySet()) {
                        Map.Entry val = (Map.Entry) entry;
                        String key = (String) val.getKey();
                        String val2 = (String) val.getValue();
                        if (!parsedParams.containsKey(key)) {
                            if (!Strings.isBlank(val2))
                                parsedParams.put(key, val2);
                        }
                    }
                }
            }
        }

        if (intent != null && intent.getExtras() != null) {
            BaseBundle parceableBundle = intent.getExtras();
            keySet = parceableBundle.keySet();
            for (String key : keySet) {
                String lowKey = Strings.trim(key).toString().toLowerCase(Locale.ROOT);
                Object val = parceableBundle.get(key);
                String extraText = val != null ? val.toString() : null;
                if (extraText == null) {
                    extraText = "";
                }
                String extraValue = Strings.trim(extraText).toString();
                if (lowKey.length() > 0 && extraValue.length() > 0 && !parsedParams.containsKey(lowKey))
                    parsedParams.put(lowKey, extraValue);

                if (Strings.contains(extraValue, "=") || Strings.contains(extraValue, "&") || Strings.contains(extraValue, ";")) {
                    LinkedHashMap someLinkMap = parseQueryParams(extraValue);
                    for (Object entry : someLinkMap.entrySet()) {
                        Map.Entry parsedVal = (Map.Entry) entry;
                        String rawTheKey = (String) parsedVal.getKey();
                        String RawDeKy = (String) parsedVal.getValue();
                        if (!parsedParams.containsKey(rawTheKey)) {
                            if (!Strings.isBlank(RawDeKy)) {
                                parsedParams.put(rawTheKey, RawDeKy);
                            }
                        }
                    }
                }
            }
        }
        String status = Strings.trim(firstNonEmptyValue(parsedParams, Lists.of(new String[]{"status", "paymentstatus", "txnstatus", "statusdescription"}))).toString().toLowerCase(Locale.ROOT);
        String responseCode = Strings.trim(firstNonEmptyValue(parsedParams, Lists.of(new String[]{"responsecode", "response_code", "statuscode"}))).toString().toLowerCase(Locale.ROOT);
        String approvalRef = firstNonEmptyValue(parsedParams, getReferenceKeys(sourcePackage));
        String txnRef = firstNonEmptyValue(parsedParams, Lists.of(new String[]{"txnref", "txnreference"}));
        String merchantRef = firstNonEmptyValue(parsedParams, Lists.of(new String[]{"tr", "transactionref"}));
        String responseLower = Strings.trim(rawResponse).toString().toLowerCase(Locale.ROOT);
        boolean hasReference = (Strings.isBlank(approvalRef) && Strings.isBlank(txnRef) && Strings.isBlank(merchantRef)) ? false : true;
        boolean successCode = Lists.of(new String[]{"00", "0", "000", "s", "success"}).contains(responseCode);
        boolean failureCode = Lists.of(new String[]{"u16", "zm", "xn", "failure", "failed"}).contains(responseCode);
        boolean failureInResponse = (Strings.contains(responseLower, "failure") || Strings.contains(responseLower, "failed") || Strings.contains(responseLower, "cancel")) ? true : false;
        String result = "success";
        boolean pendingStatus = Lists.of(new String[]{"submitted", "pending", "processing", "deemed"}).contains(status);
        boolean failedStatus = Lists.of(new String[]{"failure", "failed", "fail", "cancelled", "canceled", "cancel"}).contains(status);
        if (pendingStatus || (!Lists.of(new String[]{"success", "succeeded", "paid", "completed"}).contains(status)
                && (Strings.isBlank(approvalRef) || failureCode || failureInResponse)
                && (!successCode || !hasReference))) {
            if (pendingStatus) {
                result = "submitted";
            } else if (failedStatus || failureCode) {
                result = "failure";
            } else if (!Strings.contains(responseLower, "success")) {
                if (Strings.contains(responseLower, "submitted") || Strings.contains(responseLower, "pending") || Strings.contains(responseLower, "processing")) {
                    result = "submitted";
                } else if (failureInResponse) {
                    result = "failure";
                } else if ((resultCode != -1 || !hasReference) && (resultCode != 0 || Strings.isBlank(approvalRef) || failureInResponse)) {
                    if (resultCode == -1 && !parsedParams.isEmpty()) {
                        result = "submitted";
                    } else if (resultCode != 0 || !successCode || !hasReference) {
                        if (resultCode == 0 && !parsedParams.isEmpty() && !failureCode) {
                            result = "submitted";
                        } else {
                            if (Strings.isBlank(rawResponse)) {
                                parsedParams.isEmpty();
                            }
                            result = "failure";
                        }
                    }
                }
            }
        }

        callback.success(Maps.of(new ValuePair[] {
                new ValuePair("launched", Boolean.TRUE),
                new ValuePair("status", result),
                new ValuePair("sourceAppPackage", sourcePackage),
                new ValuePair("response", rawResponse),
                new ValuePair("txnRef", firstNonEmptyValue(parsedParams, Lists.of(new String[]{"txnref", "txnreference"}))),
                new ValuePair("merchantTxnRef", firstNonEmptyValue(parsedParams, Lists.of(new String[]{"tr", "transactionref"}))),
                new ValuePair("approvalRefNo", firstNonEmptyValue(parsedParams, getReferenceKeys(sourcePackage))),
                new ValuePair("responseCode", firstNonEmptyValue(parsedParams, Lists.of(new String[]{"responsecode", "response_code", "statuscode"}))),
                new ValuePair("amount", firstNonEmptyValue(parsedParams, Lists.of(new String[]{"amount", "am", "txnamount"}))),
                new ValuePair("rawStatus", firstNonEmptyValue(parsedParams, Lists.of(new String[]{"status", "paymentstatus", "txnstatus"}))),
        }));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        new MethodChannel(flutterEngine.getDartExecutor(), upiChannelName).setMethodCallHandler(new PlatformChannelHandler(this, 0));
        new MethodChannel(flutterEngine.getDartExecutor(), notificationChannelName).setMethodCallHandler(new PlatformChannelHandler(this, 1));
    }

    public final List resolveActivities(Intent intent) {
        if (Build.VERSION.SDK_INT >= 33) {
            List<ResolveInfo> matchingActivities = getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L));
            return matchingActivities;
        }
        List<ResolveInfo> legacyMatchingActivities = getPackageManager().queryIntentActivities(intent, 0);
        return legacyMatchingActivities;
    }
}
