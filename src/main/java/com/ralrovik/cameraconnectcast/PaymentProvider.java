/*
 * Defines one purchase interface over two store backends and picks between them by the build's
 * application-id suffix: Huawei in-app purchases through the HMS IAP client, and an HTTP order
 * service paying through WeChat or Alipay. Callers get a provider from create, which can return
 * null, and then drive products, owned purchases, buying and the store page through the abstract
 * methods. Results come back asynchronously through PurchaseCallback and ListCallback. The Huawei
 * backend needs the hosting activity to forward onActivityResult for purchases to finish. The
 * order-service backend moves its payment steps through a main-looper Handler and keeps
 * pay-channel flags and a cache of paid order numbers between calls.
 */
package com.ralrovik.cameraconnectcast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.support.api.client.Status;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
import com.ralrovik.cameraconnectcast.aic.BuildConfig;
import com.ralrovik.cameraconnectcast.aic.LoginActivity;
import com.ralrovik.cameraconnectcast.aic.LoginActivity_Connect;
import com.ralrovik.cameraconnectcast.aic.R;

import app.config.ApiHelper;
import app.config.AppKeys;
import app.config.PrefsStore;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import app.logging.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Base for the store backends; each subclass binds to the activity given at construction and uses
 * it for dialogs, intents, toasts and SDK clients.
 */
public abstract class PaymentProvider {
    /**
     * Resolves to the runtime subclass name, such as "HuaweiPaymentProvider", so log lines show
     * which backend wrote them.
     */
    protected final String tag = getClass().getSimpleName();
    protected final Activity activity;

    protected PaymentProvider(Activity activity) {
        this.activity = activity;
    }

    /**
     * Single-shot outcome of a purchase flow or of a pay-tool load: true only when the flow
     * reached its success branch.
     */
    interface PurchaseCallback {
        void onResult(boolean ok);
    }

    /**
     * Receives an asynchronous list result; onFailure is called with null in several paths (empty
     * SDK result, missing login, non-zero server code), so implementations must accept a null
     * exception.
     */
    interface ListCallback<T> {
        public void onSuccess2(List<T> list);
        public void onFailure(Exception e);
    }

    /**
     * Store-neutral product description shared by both backends; price is kept as the display
     * string the backend supplied.
     */
    static class Product {
        private String id;
        private String name;
        private String description;
        private String price;
        /**
         * Holds the backend's own product object (the HMS ProductInfo), or null for the fixed
         * catalogue of the order-service backend.
         */
        private Object productInfo;
        /**
         * True for Huawei products whose price type is 2; purchase uses it to choose the price
         * type of the purchase request.
         */
        private boolean subscription;

        public Product(Object productInfo, String id, String name, String description, String price, boolean subscription) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.price = price;
            this.productInfo = productInfo;
            this.subscription = subscription;
        }

        public String getDescription() {
            return description;
        }

        public String getPrice() {
            return price;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isSubscription() {
            return subscription;
        }
    }

    /**
     * Store-neutral record of an owned purchase; for the order-service backend the token is the
     * order number built as customer id plus product id.
     */
    static class Purchase {
        private String productId;
        private long purchaseTime;
        private String purchaseToken;
        private boolean autoRenewing;

        public Purchase(String productId, long purchaseTime, String purchaseToken, boolean autoRenewing) {
            this.productId = productId;
            this.purchaseTime = purchaseTime;
            this.purchaseToken = purchaseToken;
            this.autoRenewing = autoRenewing;
        }

        public long getPurchaseTime() {
            return purchaseTime;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }

        public String getProductId() {
            return productId;
        }

        public boolean isAutoRenewing() {
            return autoRenewing;
        }
    }

    /**
     * Hook with an empty default; neither backend shown here overrides it.
     */
    public void onAuthChanged(boolean isLoggedIn) {
    }

    public abstract void checkForUpdate();

    public abstract void consumePurchase(Purchase op);

    /**
     * Empty by default; the Huawei backend overrides it to finish purchases started with request
     * code 2302.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract void onResume();

    public abstract void queryInAppProducts(List<String> productIds, ListCallback<Product> callback);

    public abstract void queryInAppPurchases(ListCallback<Purchase> callback);

    public abstract void querySubscriptions(ListCallback<Purchase> callback);

    public abstract void querySubscriptionProducts(List<String> productIds, ListCallback<Product> callback);

    public abstract void purchase(Product product, PurchaseCallback callback);

    public abstract void openStore();

    /**
     * Chooses the backend from the application id, compared in upper case so "x.huawei" also
     * counts; for example an id ending in ".aic" yields the order-service backend. Any other
     * suffix yields null, and so does a Huawei build without usable HMS, because an id cannot also
     * end in ".AIC", so callers must handle null.
     */
    public static PaymentProvider create(Activity launchingActivity) {
        final boolean isHuawei = BuildConfig.APPLICATION_ID.toUpperCase(Locale.ENGLISH).endsWith(".HUAWEI");
        final boolean isAmazon = BuildConfig.APPLICATION_ID.toUpperCase(Locale.ENGLISH).endsWith(".AMAZON");
        final boolean isAic = BuildConfig.APPLICATION_ID.toUpperCase(Locale.ENGLISH).endsWith(".AIC");
        if (isHuawei) {
            if (isHmsAvailable(launchingActivity)) {
                return new HuaweiPaymentProvider(launchingActivity);
            }
            // Shown only when HMS is missing; the dialog's dismissal finishes the launching
            // activity.
            showHmsErrorDialog(launchingActivity);
        }
        if (isAic)
            return new AicPaymentProvider(launchingActivity);
        return null;
    }

    /**
     * Asks HMS for a resolution dialog for the current availability code; unresolvable codes show
     * nothing and leave the activity running.
     */
    private static void showHmsErrorDialog(Activity activity) {
        HuaweiApiAvailability apiAvailability = HuaweiApiAvailability.getInstance();
        int result = apiAvailability.isHuaweiMobileServicesAvailable(activity.getApplicationContext());
        if (result != 0 && apiAvailability.isUserResolvableError(result)) {
            // Request code 9010 is passed to the HMS error dialog for its resolution result.
            Dialog dialog = apiAvailability.getErrorDialog(activity, result, 9010);
            dialog.setCancelable(false);
            // The dialog cannot be cancelled, so dismissing it, whether or not the user resolved
            // the error, always closes the activity.
            dialog.setOnDismissListener(dialog1 -> PaymentProvider.finishActivity(activity, dialog1));
            dialog.show();
        }
    }

    private static void finishActivity(Activity result, DialogInterface dialog) {
        result.finish();
    }

    /**
     * Returns false for a null context without calling HMS; every call also logs the outcome under
     * the "Main" tag.
     */
    public static boolean isHmsAvailable(Context context) {
        boolean available = false;
        if (null != context) {
            int result = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
            // 0: available, 2: available but an update of the services is required
            if (0 == result || 2 == result) {
                available = true;
            }
        }
        Log.i("Main","isHmsAvailable: "+available);
        return available;
    }

    /**
     * Huawei backend: all IAP calls share one lazily created IapClient, and purchases finish in
     * onActivityResult through the callback stored in pendingCallback.
     */
    private static class HuaweiPaymentProvider extends PaymentProvider {

        private IapClient iapClient;

        /**
         * Set just before the purchase resolution activity starts and read when request code 2302
         * comes back, linking the two halves of a purchase.
         */
        private PurchaseCallback pendingCallback = null;

        /**
         * Creates the IapClient on first use; every method that touches iapClient calls this
         * first.
         */
        private void connectIfNeeded() {
            if (iapClient == null) iapClient = Iap.getIapClient(activity);
        }

        /**
         * Maps each returned ProductInfo to a Product, marking price type 2 as a subscription; a
         * null result or null list reports onFailure(null) rather than an empty list.
         */
        private void requestProducts(ProductInfoReq request, final ListCallback<Product> consumer) {
            connectIfNeeded();
            iapClient.obtainProductInfo(request).addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
                @Override
                public void onSuccess(ProductInfoResult result) {
                    if (result != null && result.getProductInfoList() != null) {
                        List<Product> list = new ArrayList<>();
                        for (ProductInfo p : result.getProductInfoList()) {
                            Product product = new Product(p, p.getProductId(), p.getProductName(), p.getProductDesc(), p.getPrice(), (p.getPriceType() == 2));
                            list.add(product);
                        }
                        consumer.onSuccess2(list);
                    } else {
                        consumer.onFailure(null);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.d(tag, e.getMessage());
                    consumer.onFailure(e);
                }
            });
        }

        /**
         * Parses each owned-purchase JSON string into a Purchase; strings that fail to parse are
         * skipped, so the list may be shorter than the SDK's list or empty.
         */
        private void requestOwnedPurchases(OwnedPurchasesReq request, final ListCallback<Purchase> consumer) {
            connectIfNeeded();
            iapClient.obtainOwnedPurchases(request).addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
                @Override
                public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
                    if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
                        List<Purchase> list = new ArrayList<>();
                        for (String jsonData : ownedPurchasesResult.getInAppPurchaseDataList()) {
                            try {
                                InAppPurchaseData data = new InAppPurchaseData(jsonData);
                                Purchase purchase = new Purchase(data.getProductId(), data.getPurchaseTime(), data.getPurchaseToken(), data.isAutoRenewing());
                                list.add(purchase);
                            } catch (JSONException e) {
                            }
                        }
                        consumer.onSuccess2(list);
                    } else {
                        consumer.onFailure(null);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    consumer.onFailure(e);
                }
            });
        }

        private HuaweiPaymentProvider(Activity activity) {
            super(activity);
        }

        @Override
        public void checkForUpdate() {
            // Logs an analytics event, then asks the HMS update client for update info; the update
            // dialog appears only when the returned intent carries an ApkUpgradeInfo.
            AppUpdateClient client = JosApps.getAppUpdateClient(activity);
            ConnectActivity.trackEvent("Connect", "check for new version");
            client.checkAppUpdate(activity, new CheckUpdateCallBack() {
                @Override
                public void onUpdateInfo(Intent intent) {
                    Logger.log("onUpdateInfo");
                    if (intent != null) {
                        // Each extra defaults to -1 when absent, so a log of -1 means the SDK sent
                        // no such field.
                        int status = intent.getIntExtra("status", -1);
                        int rtnCode = intent.getIntExtra("failcause", -1);
                        String rtnMessage = intent.getStringExtra("failreason");
                        Serializable info = intent.getSerializableExtra("updatesdk_update_info");
                        ApkUpgradeInfo upGradeInfo;
                        if (info instanceof ApkUpgradeInfo) {
                            ConnectActivity.trackEvent("Connect", "showUpdateDialog");
                            upGradeInfo = (ApkUpgradeInfo) info;
                            client.showUpdateDialog(activity,upGradeInfo,false);
                        }
                        Logger.log("onUpdateInfo status: " + status + ", rtnCode: " + rtnCode + ", rtnMessage: " + rtnMessage);
                    }
                }

                @Override
                public void onMarketInstallInfo(Intent intent) {
                    Logger.log("onMarketInstallInfo");
                }

                @Override
                public void onMarketStoreError(int responseCode) {
                    Logger.log("onMarketStoreError");
                }

                @Override
                public void onUpdateStoreError(int responseCode) {
                    Logger.log("onUpdateStoreError");
                }
            });
        }

        /**
         * Opens the store page on every resume of the hosting activity.
         */
        @Override
        public void onResume() {
            openMarketPage();
        }

        @Override
        public void queryInAppProducts(List<String> productIds, ListCallback<Product> callback) {
            ProductInfoReq request = new ProductInfoReq();
            // Price type 1 selects in-app (non-subscription) products; the subscription queries
            // use 2.
            request.setPriceType(1);
            request.setProductIds(productIds);
            requestProducts(request, callback);
        }

        @Override
        public void queryInAppPurchases(ListCallback<Purchase> callback) {
            OwnedPurchasesReq request = new OwnedPurchasesReq();
            request.setPriceType(1);
            requestOwnedPurchases(request, callback);
        }

        @Override
        public void querySubscriptions(ListCallback<Purchase> callback) {
            OwnedPurchasesReq request = new OwnedPurchasesReq();
            request.setPriceType(2);
            requestOwnedPurchases(request, callback);
        }

        @Override
        public void querySubscriptionProducts(List<String> productIds, ListCallback<Product> callback) {
            ProductInfoReq request = new ProductInfoReq();
            request.setPriceType(2);
            request.setProductIds(productIds);
            requestProducts(request, callback);
        }

        /**
         * Builds an HMS purchase intent; when the status carries a resolution the purchase UI is
         * launched with request code 2302 and the outcome arrives later through onActivityResult,
         * otherwise the callback gets false at once.
         */
        @Override
        public void purchase(Product product, PurchaseCallback callback) {
            PurchaseIntentReq request = new PurchaseIntentReq();
            request.setProductId(product.getId());
            request.setPriceType(product.isSubscription() ? 2 : 1);
            request.setDeveloperPayload("");
            connectIfNeeded();

            iapClient.createPurchaseIntent(request).addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
                @Override
                public void onSuccess(PurchaseIntentResult result) {
                    if (result == null) {
                        callback.onResult(false);
                        return;
                    }
                    Status status = result.getStatus();
                    if (status == null) {
                        callback.onResult(false);
                        return;
                    }
                    if (status.hasResolution()) {
                        try {
                            // Stored before launching so onActivityResult can reach the caller; if
                            // the launch throws, the callback is answered here instead.
                            pendingCallback = callback;
                            status.startResolutionForResult(activity, 2302);
                        } catch (IntentSender.SendIntentException exp) {
                            Log.e(tag, exp.getMessage());
                            callback.onResult(false);
                        }
                    } else {
                        callback.onResult(false);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(tag, e.getMessage());
                    // The SDK failure message is shown to the user as well as logged before the
                    // callback gets false.
                    Toast.makeText(activity,e.getMessage(),Toast.LENGTH_SHORT).show();
                    callback.onResult(false);
                }
            });
        }

        @Override
        public void openStore() {
            openMarketPage();
        }

        /**
         * Only request code 2302 is handled; the hosting activity must forward its results here or
         * pendingCallback is never answered.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 2302) {
                // A null intent, such as a resolution closed without data, counts as a failed
                // purchase.
                if (data == null) {
                    if (pendingCallback != null)
                        pendingCallback.onResult(false);
                    return;
                }
                connectIfNeeded();
                // The return code parsed from the intent selects the outcome; only code 0 reports
                // true, and every other code, listed or not, reports false.
                PurchaseResultInfo purchaseResultInfo = iapClient.parsePurchaseResultInfoFromIntent(data);
                // 0: success, 60000: canceled by user, 60051: product already owned
                switch (purchaseResultInfo.getReturnCode()) {
                    case 0:
                        if (pendingCallback != null)
                            pendingCallback.onResult(true);
                        break;
                    case 60000:
                        if (pendingCallback != null)
                            pendingCallback.onResult(false);
                        break;
                    case 60051:
                        if (pendingCallback != null)
                            pendingCallback.onResult(false);
                        break;
                    default:
                        if (pendingCallback != null)
                            pendingCallback.onResult(false);
                        pendingCallback = null;
                        break;
                }
            }
        }

        /**
         * Sends the consume request with the purchase token and does not wait for or report its
         * result.
         */
        @Override
        public void consumePurchase(Purchase purchase) {
            ConsumeOwnedPurchaseReq request = new ConsumeOwnedPurchaseReq();
            request.setPurchaseToken(purchase.getPurchaseToken());
            connectIfNeeded();
            iapClient.consumeOwnedPurchase(request);
        }

        public void openMarketPage() {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("appmarket://details?id=" + activity.getPackageName()));
            PackageManager mgr = activity.getPackageManager();
            boolean openWithAppGallery = false;
            for (ResolveInfo info : mgr.queryIntentActivities(intent, 0)) {
                if (info.activityInfo.applicationInfo.packageName.equals("com.huawei.appmarket")) {
                    ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                    // These flags start the store in its own task and clear activities above it,
                    // so returning from the store resumes this app's task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent(name);
                    activity.startActivity(intent);
                    openWithAppGallery = true;
                    break;
                }
            }
            if (!openWithAppGallery) {
                Intent userWebBrowserIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://appgallery.cloud.huawei.com/marketshare/app/YOUR_APP_ID"));
                userWebBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                activity.startActivity(userWebBrowserIntent);
            }
        }
    }

    /**
     * Order-service backend: loads available pay channels, creates orders over HTTP, hands them to
     * WeChat or Alipay, then asks the server whether the order was paid; network callbacks post
     * back to the main thread through handler or runOnUiThread.
     */
    private static class AicPaymentProvider extends PaymentProvider {

        /**
         * Static, so channel availability survives across provider instances in the process and
         * later constructors skip reloading the pay-tool list.
         */
        private static boolean wechatAvailable;
        private static boolean alipayAvailable;
        /**
         * Created only after WeChat is known to be available, with the app id stored through
         * AppKeys.setAccessToken.
         */
        private IWXAPI wechatApi;

        /**
         * Answered when the pay-tool list finishes loading; purchase sets it to the step that
         * opens the channel dialog.
         */
        private PurchaseCallback purchaseCallback = null;
        /**
         * Holds the caller's purchase callback; failRestore and succeedRestore each answer it once
         * and clear it, so later answers are ignored.
         */
        private PurchaseCallback restoreCallback = null;
        // what: 1 WeChat registered, 2 Alipay registered, 3 order data, 4/6 check order, 5 cancel
        private final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message bundle carries "appId" for channel messages and "data" for order and
                // cancel messages; unknown what values, including 0, fall through with no action.
                Bundle bundle = msg.getData();
                String appKey = bundle.getString("appId");
                switch (msg.what) {
                    case 1:
                        markWechatAvailable(appKey);
                        // Rebuilt with the newly stored app id so WeChat requests use the id the
                        // server returned.
                        wechatApi = WXAPIFactory.createWXAPI(activity, AppKeys.getAccessToken());
                        break;
                    case 2:
                        markAlipayAvailable(appKey);
                        break;
                    case 3:
                        handlePaymentData(msg.getData());
                        break;
                    case 6:
                        checkOrderStatus();
                        break;
                    case 4:
                        checkOrderStatus();
                        break;
                    case 5: {
                        // Fails the pending purchase first, then reads "data"; -1 stops
                        // processing.
                        cancelRestore();
                        long expireAt = msg.getData().getLong("data");
                        if (expireAt == -1)
                            break;
                        @SuppressWarnings("SimpleDateFormat")
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        dateFormat.format(new Date(expireAt));
                        break;
                    }
                }
            }
        };

        /**
         * Fetches the pay-tool list with the app credentials; code "0" hands the data array to
         * handleChannelList, and connection errors or non-zero codes show a toast and answer the
         * given callback with false.
         */
        private void loadPayTools(PurchaseCallback callback) {
            purchaseCallback = callback;
            Request request = new Request.Builder().url(ApiHelper.buildUrl("/payTools.json")).headers(AppKeys.CREDENTIALS).build();
            Log.d(tag, request.url().toString());
            FirebasePerfOkHttpClient.enqueue(ApiHelper.getJsonCodec().newCall(request), new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    AicPaymentProvider.this.activity.runOnUiThread(() -> showConnectionError());
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // Runs on the OkHttp worker thread, which is why UI work below goes through
                    // runOnUiThread.
                    final String responseBody = response.body().string();
                    Log.d(tag, "onResponse: " + responseBody);
                    final JSONObject res = JSON.parseObject(responseBody);
                    // The server's code is compared as the string "0"; any other value, including
                    // a missing code, takes the error branch showing the server's "msg".
                    if ("0".equals(res.getString("code"))) {
                        handleChannelList(res.getJSONArray("data"));
                    } else {
                        AicPaymentProvider.this.activity.runOnUiThread(() -> showServerError(res));
                    }
                }

                private void showConnectionError() {
                    Toast.makeText(AicPaymentProvider.this.activity, activity.getString(R.string.error_server_connection), Toast.LENGTH_LONG).show();
                    if (purchaseCallback != null)
                        purchaseCallback.onResult(false);
                }

                private void showServerError(JSONObject res) {
                    Toast.makeText(AicPaymentProvider.this.activity, res.getString("msg"), Toast.LENGTH_LONG).show();
                    if (purchaseCallback != null)
                        purchaseCallback.onResult(false);
                }
            });
        }

        /**
         * Stores the WeChat app id as the access token that createWXAPI later reads back.
         */
        private static void markWechatAvailable(String appId) {
            AppKeys.setAccessToken(appId);
            wechatAvailable = true;
        }

        /**
         * The app id argument is not stored; only the availability flag changes.
         */
        private static void markAlipayAvailable(String appId) {
            alipayAvailable = true;
        }

        /**
         * Loads the channel list when neither channel is known yet, passing no callback; when
         * WeChat is already known, the API client is built at once from the stored token.
         */
        private AicPaymentProvider(Activity activity) {
            super(activity);
            if (!wechatAvailable && !alipayAvailable)
                loadPayTools(null);
            if (wechatAvailable)
                wechatApi = WXAPIFactory.createWXAPI(activity, AppKeys.getAccessToken());
        }

        /**
         * No update check exists for this backend.
         */
        @Override
        public void checkForUpdate() {

        }

        @Override
        public void onResume() {

        }

        /**
         * Ignores productIds and always returns the same four products; prices are whole-unit
         * strings that createOrder multiplies by 100, so "79" becomes an amount of 7900.
         */
        @Override
        public void queryInAppProducts(List<String> productIds, ListCallback<Product> callback) {
            List<Product> list = new ArrayList<>();
            list.add(new Product(null, "ccc_pro", "CCC Pro", activity.getString(R.string.pro_desc), "79", false));
            list.add(new Product(null, "ccc_lite", "CCC Lite", activity.getString(R.string.lite_desc), "19", false));
            // Shares the name "CCC Lite" with ccc_lite, and mapProductId maps that title to
            // ccc_lite2, so paid orders with that title come back as ccc_lite2.
            list.add(new Product(null, "ccc_lite2", "CCC Lite", activity.getString(R.string.lite_desc), "29", false));
            list.add(new Product(null, "ccc_upgrade", "CCC Upgrade", activity.getString(R.string.upgrade_desc), "49", false));
            callback.onSuccess2(list);
        }

        /**
         * With a stored login token it asks the server for paid orders; without one it may offer a
         * login prompt but always answers onFailure(null) immediately, without waiting for the
         * dialog.
         */
        @Override
        public void queryInAppPurchases(ListCallback<Purchase> callback) {
            String ssoToken = PrefsStore.getPreference("TOKEN");
            if (ssoToken != null && !ssoToken.isEmpty()) {
                queryRestoredPurchases(callback);
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                // Once the user has pressed cancel on the prompt, this flag suppresses it on every
                // later query.
                boolean restoreCanceled = prefs.getBoolean("restore_canceled", false);
                if (!restoreCanceled) {
                    Dialog dialog = new AlertDialog.Builder(activity, R.style.AlertTheme)
                            .setMessage(activity.getString(R.string.restore_message))
                            .setNegativeButton(android.R.string.cancel, (dialog1, which) -> {
                                dialog1.dismiss();
                                prefs.edit().putBoolean("restore_canceled", true).apply();
                            })
                            .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                                dialog1.dismiss();
                                try {
                                    // The login screen is started with request code 2021; a
                                    // ConnectActivity host gets its own login variant.
                                    Class<?> cls = LoginActivity.class;
                                    if (activity instanceof ConnectActivity)
                                        cls = LoginActivity_Connect.class;
                                    activity.startActivityForResult(
                                            new Intent(activity, cls),
                                            2021);
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                }
                            }).create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
                callback.onFailure(null);
            }
        }

        /**
         * Subscriptions do not exist for this backend, so both subscription queries succeed with
         * empty lists.
         */
        @Override
        public void querySubscriptions(ListCallback<Purchase> callback) {
            List<Purchase> list = new ArrayList<>();
            callback.onSuccess2(list);
        }

        @Override
        public void querySubscriptionProducts(List<String> productIds, ListCallback<Product> callback) {
            List<Product> list = new ArrayList<>();
            callback.onSuccess2(list);
        }

        /**
         * Keeps the caller's callback for the order outcome, then opens the channel dialog either
         * at once, when a channel is already known, or after the pay-tool list has loaded.
         */
        @Override
        public void purchase(Product product, PurchaseCallback callback) {
            restoreCallback = callback;
            // Adapts the pay-tool load result into the dialog step: false cancels the purchase,
            // true shows the channel choice.
            final PurchaseCallback payToolCallback = (result) -> showPayChannelDialog(product, result);
            if (wechatAvailable || alipayAvailable) {
                payToolCallback.onResult(true);
            } else {
                loadPayTools(payToolCallback);
            }
        }

        @Override
        public void openStore() {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("appmarket://details?id=" + activity.getPackageName()));
            PackageManager mgr = activity.getPackageManager();
            for (ResolveInfo info : mgr.queryIntentActivities(intent, 0)) {
                if (info.activityInfo.applicationInfo.packageName.equals("com.huawei.appmarket")) {
                    ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent(name);
                    activity.startActivity(intent);
                    return;
                }
            }
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException exp) {
            }
        }

        private void showPayChannelDialog(Product product, boolean ok) {
            // A failed pay-tool load ends the purchase with false.
            if (!ok) {
                cancelRestore();
                return;
            }
            // Paying needs a login token; without one the user is sent to the login screen with
            // request code 2021 and the purchase ends with false.
            String ssoToken = PrefsStore.getPreference("TOKEN");
            if (ssoToken != null && !ssoToken.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertTheme)
                        .setTitle(activity.getString(R.string.select_paychannel_dlg_title))
                        .setMessage(activity.getString(R.string.select_paychannel_dlg_message))
                        .setIcon(android.R.drawable.ic_dialog_info);
                // WeChat takes the negative button and Alipay the positive one; a channel that is
                // not available gets no button.
                if (wechatAvailable) {
                    builder.setNegativeButton(activity.getString(R.string.wechat), (di, i) -> payWithWechat(product, di, i));
                }
                if (alipayAvailable) {
                    builder.setPositiveButton(activity.getString(R.string.alipay), (di, i) -> payWithAlipay(product, di, i));
                }
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                // Cancelling by back or an outside touch fails the purchase; pressing a channel
                // button dismisses without triggering this listener.
                dialog.setOnCancelListener(dialogInterface -> onPaymentDialogCancelled(dialogInterface));
                dialog.show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.payment_message), Toast.LENGTH_LONG).show();
                try {
                    activity.startActivityForResult(
                            new Intent(activity, LoginActivity.class),
                            2021);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                cancelRestore();
            }
        }

        private void onPaymentDialogCancelled(DialogInterface dialogInterface) {
            cancelRestore();
        }

        private void payWithAlipay(Product product, DialogInterface dialog, int which) {
            dialog.dismiss();
            createOrder("ALIPAY", product.getPrice(), product.getName(), product.getId());
        }

        private void payWithWechat(Product product, DialogInterface dialog, int which) {
            dialog.dismiss();
            createOrder("WECHAT", product.getPrice(), product.getName(), product.getId());
        }

        /**
         * The "data" bundle entry is the order JSON with payChannel added by createOrder; anything
         * not marked WECHAT, case-insensitively, goes to Alipay.
         */
        private void handlePaymentData(Bundle data) {
            JSONObject mapdata = (JSONObject) data.getSerializable("data");
            if ("WECHAT".equalsIgnoreCase(mapdata.getString("payChannel"))) {
                launchWechatPay(mapdata);
            } else {
                submitAlipayForm(mapdata);
            }
        }

        /**
         * Builds the Alipay order string from the server's fields: "sign" and "payChannel" are
         * removed, every remaining value is URL-encoded as key=value followed by &, and the
         * signature goes last, so {a:"x y", sign:"s"} becomes "a=x+y&sign=s".
         */
        private void submitAlipayForm(final JSONObject mapdata) {
            String sign = mapdata.getString("sign");
            // Removing these mutates the map passed in, so the map no longer holds them after this
            // call.
            mapdata.remove("sign");
            mapdata.remove("payChannel");

            StringBuilder sb0 = new StringBuilder();
            for (String k : mapdata.keySet()) {
                sb0.append(k);
                sb0.append('=');
                try {
                    sb0.append(URLEncoder.encode(mapdata.getString(k), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sb0.append('&');
            }
            try {
                sb0.append("sign=");
                sb0.append(URLEncoder.encode(sign, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String payInfo = sb0.toString();
            Log.d("AicMobileServices", payInfo);

            // PayTask.payV2 blocks until the Alipay flow returns, so it runs on a new thread, away
            // from the main thread.
            new Thread(() -> runAlipayPay(payInfo)).start();
        }

        /**
         * Whatever Alipay returns, it posts message 4 so the server, not the client result,
         * decides whether the order was paid; the result map rides in msg.obj, which the handler
         * does not read.
         */
        private void runAlipayPay(String payInfo) {
            PayTask alipay = new PayTask(activity);
            Map<String, String> result = alipay.payV2(payInfo, true);

            Log.d("AicMobileServices", "支付宝支付结果:" + result);

            Message msg = new Message();
            msg.what = 4;
            msg.obj = result;
            handler.sendMessage(msg);

        }

        /**
         * Copies the server's prepay fields into a WeChat PayReq and sends it; the outcome reaches
         * this provider only through messages to handler.
         */
        private void launchWechatPay(JSONObject ret) {
            PayReq request = new PayReq();
            request.appId = ret.getString("appid");
            request.partnerId = ret.getString("partnerid");
            request.prepayId = ret.getString("prepayid");
            request.nonceStr = ret.getString("noncestr");
            request.timeStamp = ret.getString("timestamp");
            request.packageValue = ret.getString("package");
            request.sign = ret.getString("sign");
            // Writes the handler's Messenger binder at the start of ApiHelper.parcel, replacing
            // what was there, so code holding that parcel can reach this handler.
            final Messenger messenger = new Messenger(handler);
            IBinder ibinder = messenger.getBinder();
            Parcel data = ApiHelper.parcel;
            data.setDataPosition(0);
            data.writeStrongBinder(ibinder);
            Log.d(tag, "" + request.checkArgs() + " 检查结果");
            // sendReq only reports whether the request was handed to WeChat; the payment outcome
            // comes later.
            final boolean result = wechatApi.sendReq(request);
            Log.d(tag, "" + result + " 启动结果");
        }

        /**
         * Posts a JSON order for the chosen channel; code "0" sends the returned order data to the
         * handler as message 3, and every failure path fails the pending purchase.
         */
        private void createOrder(String paymentMethod, String amount, String productTitle, String productId) {
            // Empty price or title ends the purchase with false before any request is made.
            if (amount.length() == 0 || productTitle.length() == 0) {
                cancelRestore();
                return;
            }
            String ssoToken = PrefsStore.getPreference("TOKEN");
            if (ssoToken == null || ssoToken.isEmpty()) {
                cancelRestore();
                return;
            }

            Map<String, Object> params = new HashMap<>();

            // The stored token is JSON whose customerId identifies the buyer to the order service.
            String customerId = JSON.parseObject(ssoToken).getString("customerId");

            params.put("customerIdentity", customerId);
            Map<String, Object> paymethod = new HashMap<>();
            paymethod.put("payChannel", paymentMethod);

            // The order number is customer id plus product id, for example "1001" and "ccc_pro"
            // give "1001ccc_pro", so each customer has one fixed number per product.
            String orderNumber = customerId.concat(productId);

            // Saved so checkOrderStatus can query the same order number after the payment app
            // returns.
            AppKeys.setSessionId(orderNumber);

            // Converts the whole-unit price string to hundredths: "79" becomes 7900, and "19.99"
            // becomes 1999.
            params.put("amount", new BigDecimal(amount).multiply(new BigDecimal(100)).longValue());
            params.put("bizNo", orderNumber);
            params.put("goodsTitle", productTitle);
            params.put("payChannel", paymentMethod);

            MediaType JSON_TYPE = MediaType.get("application/json;charset=UTF-8");
            Request request = new Request.Builder()
                    .url(ApiHelper.buildUrl("/order.json"))
                    .post(RequestBody.create(JSON_TYPE, JSON.toJSONString(params)))
                    .headers(AppKeys.CREDENTIALS)
                    .build();
            FirebasePerfOkHttpClient.enqueue(ApiHelper.getJsonCodec().newCall(request), new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    AicPaymentProvider.this.activity.runOnUiThread(() -> Toast.makeText(AicPaymentProvider.this.activity, activity.getString(R.string.error_request_failed), Toast.LENGTH_LONG).show());
                    cancelRestore();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    final String responseBody = response.body().string();
                    Log.d(tag, "onResponse: " + responseBody);
                    JSONObject result = JSON.parseObject(responseBody);
                    if ("0".equals(result.getString("code"))) {
                        JSONObject mapdata = result.getJSONObject("data");
                        // Adds the chosen channel to the order data so handlePaymentData can pick
                        // WeChat or Alipay.
                        mapdata.put("payChannel", paymentMethod);//把payChannel额外返回来
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("data", mapdata);
                        msg.setData(bundle);
                        msg.what = 3;
                        // Sent from the OkHttp thread; the handler runs the payment step on the
                        // main looper.
                        handler.sendMessage(msg);
                    } else {
                        AicPaymentProvider.this.activity.runOnUiThread(() -> Toast.makeText(AicPaymentProvider.this.activity, result.getString("msg"), Toast.LENGTH_LONG).show());
                        cancelRestore();
                    }
                }
            });
        }

        /**
         * Asks the server for the status of the order number stored by createOrder; only "PAID"
         * answers the purchase with true, and any other status, error code or network failure
         * answers false.
         */
        private void checkOrderStatus() {
            HttpUrl.Builder urlBuilder = HttpUrl.get(ApiHelper.buildUrl("/detail.json")).newBuilder();
            urlBuilder.addQueryParameter("bizNo", AppKeys.getSessionId());
            Request request = new Request.Builder()
                    .url(urlBuilder.build())
                    .headers(AppKeys.CREDENTIALS)
                    .build();
            FirebasePerfOkHttpClient.enqueue(ApiHelper.getJsonCodec().newCall(request), new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    AicPaymentProvider.this.activity.runOnUiThread(() -> Toast.makeText(AicPaymentProvider.this.activity, activity.getString(R.string.error_request_failed), Toast.LENGTH_LONG).show());
                    cancelRestore();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    final String responseBody = response.body().string();
                    Log.d(tag, "onResponse: " + responseBody);
                    JSONObject result = JSON.parseObject(responseBody);
                    if ("0".equals(result.getString("code"))) {
                        JSONObject data = result.getJSONObject("data");
                        String paymentStatus = data.getString("paymentStatus");
                        // Any status other than the exact string "PAID", including a missing one,
                        // counts as unpaid.
                        if ("PAID".equals(paymentStatus)) {
                            postRestoreSucceeded();
                        } else {
                            cancelRestore();
                        }
                    } else {
                        AicPaymentProvider.this.activity.runOnUiThread(() -> showServerMessage(result));
                    }
                }

                private void showServerMessage(JSONObject res) {
                    Toast.makeText(AicPaymentProvider.this.activity, res.getString("msg"), Toast.LENGTH_LONG).show();
                    cancelRestore();
                }
            });
        }

        /**
         * Maps an order's goods title back to a product id, ignoring case; any title not matched
         * falls back to "ccc_lite".
         */
        private String mapProductId(String productTitle) {
            if ("CCC PRO".equals(productTitle.toUpperCase(Locale.ENGLISH))) {
                return "ccc_pro";
            } else if ("CCC UPGRADE".equals(productTitle.toUpperCase(Locale.ENGLISH))) {
                return "ccc_upgrade";
            } else if ("CCC LITE".equals(productTitle.toUpperCase(Locale.ENGLISH))) {
                return "ccc_lite2";
            }
            return "ccc_lite";
        }

        /**
         * Fetches the customer's order history, returning PAID orders as purchases and caching
         * their order numbers; on a network failure it falls back to that cache.
         */
        private void queryRestoredPurchases(ListCallback<Purchase> callback) {
            String ssoToken = PrefsStore.getPreference("TOKEN");
            if (ssoToken == null || ssoToken.isEmpty()) {
                callback.onFailure(null);
                return;
            }
            // A token without a customerId ends the query with onFailure(null), just as a missing
            // token does.
            String customerId = JSON.parseObject(ssoToken).getString("customerId");
            if (customerId == null || customerId.isEmpty()) {
                callback.onFailure(null);
                return;
            }
            // Holds the purchase cache: "purchases" (comma-joined order numbers), "lastCheckTime"
            // and "checkCount".
            SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            HttpUrl.Builder urlBuilder = HttpUrl.get(ApiHelper.buildUrl("/history.json")).newBuilder();
            urlBuilder.addQueryParameter("customerIdentity", customerId);
            Request request = new Request.Builder()
                    .url(urlBuilder.build())
                    .headers(AppKeys.CREDENTIALS)
                    .build();
            FirebasePerfOkHttpClient.enqueue(ApiHelper.getJsonCodec().newCall(request), new Callback() {
                // Falls back to the purchases cached by the last successful check
                private void buildCachedPurchases(SharedPreferences store, ListCallback cb) {
                    String ssoToken = PrefsStore.getPreference("TOKEN");
                    // A missing time defaults to 0, making diff very large, so only the check
                    // count limits the cache before the first successful query.
                    long lastCheckTime = store.getLong("lastCheckTime", 0);
                    long diff = System.currentTimeMillis() - lastCheckTime;
                    int checks = store.getInt("checkCount", 0);
                    // The count rises on every offline attempt before the test, so the value read
                    // here counts earlier attempts only.
                    store.edit().putInt("checkCount", checks + 1).apply();
                    // The cache is refused when no token is stored, or when at least 6 earlier
                    // attempts failed and the last successful check is 7 or more days old; for
                    // example, 3 failed attempts 10 days on still use the cache.
                    if (ssoToken == null || ssoToken.isEmpty() || checks >= 6 && diff >= TimeUnit.DAYS.toMillis(7)) {
                        Toast.makeText(AicPaymentProvider.this.activity, activity.getString(R.string.error_request_failed), Toast.LENGTH_LONG).show();
                        cb.onFailure(null);
                        return;
                    }
                    String customerId = JSON.parseObject(ssoToken).getString("customerId");
                    if (customerId == null || customerId.length() <= 0) {
                        Toast.makeText(AicPaymentProvider.this.activity, activity.getString(R.string.error_request_failed), Toast.LENGTH_LONG).show();
                        cb.onFailure(null);
                        return;
                    }
                    List<Purchase> list = new ArrayList<>();
                    String purchases = store.getString("purchases", "");
                    // Cached entries are order numbers of the form customer id plus product id,
                    // separated by commas; an empty string yields no tokens.
                    StringTokenizer st = new StringTokenizer(purchases, ",", false);
                    while (st.hasMoreTokens()) {
                        String cachedToken = st.nextToken();
                        Logger.log(cachedToken);
                        // Only entries that start with the current customer's id and are longer
                        // than it count, so another account's cached orders on the device are
                        // skipped; "1001ccc_pro" gives product "ccc_pro".
                        if (cachedToken.length() > customerId.length() && cachedToken.substring(0, customerId.length()).equals(customerId)) {
                            String productId = cachedToken.substring(customerId.length());
                            Logger.log(productId);
                            // The purchase time is set to now, because the cache keeps only order
                            // numbers.
                            list.add(new Purchase(productId, System.currentTimeMillis(), cachedToken, false));
                        }
                    }
                    // An empty cached list is treated as a failure with a toast, not as a
                    // successful empty result.
                    if (list.size() > 0) {
                        cb.onSuccess2(list);
                        return;
                    }
                    Toast.makeText(AicPaymentProvider.this.activity, activity.getString(R.string.error_request_failed), Toast.LENGTH_LONG).show();
                    cb.onFailure(null);
                }

                @Override
                public void onFailure(Call call, final IOException e) {
                    // Runs the fallback on the UI thread because it shows toasts and calls the
                    // callback.
                    AicPaymentProvider.this.activity.runOnUiThread(() -> buildCachedPurchases(store, callback));
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    final String responseBody = response.body().string();
                    Log.d(tag, "onResponse: " + responseBody);
                    JSONObject result = JSON.parseObject(responseBody);
                    if ("0".equals(result.getString("code"))) {
                        // The old cache is cleared before the new list is built, so it holds only
                        // the orders from this response.
                        store.edit().remove("purchases").apply();
                        final List<Purchase> list = new ArrayList<>();
                        StringBuilder stringBuilder = new StringBuilder();
                        JSONObject data = result.getJSONObject("data");
                        JSONArray payOrderList = data.getJSONArray("payOrderList");
                        for (int i = 0; i < payOrderList.size(); i++) {
                            JSONObject order = payOrderList.getJSONObject(i);
                            String paymentStatus = order.getString("paymentStatus");
                            String productTitle = order.getString("goodsTitle");
                            long gmtModified = order.getLongValue("gmtModified");
                            String cacheToken = order.getString("bizNo");
                            // Only exact "PAID" orders become purchases; their gmtModified value
                            // becomes the purchase time.
                            if ("PAID".equals(paymentStatus)) {
                                Logger.log("paid");
                                // Each order's title is mapped back to a product id, since the
                                // history records titles, not ids.
                                list.add(new Purchase(mapProductId(productTitle), gmtModified, cacheToken, false));
                                if (stringBuilder.length() != 0)
                                    stringBuilder.append(",");
                                stringBuilder.append(cacheToken);
                            }
                        }
                        // A successful query rewrites the cache, records when it ran and resets
                        // the count of failed attempts, restarting the offline allowance.
                        store.edit().putString("purchases", stringBuilder.toString())
                                .putLong("lastCheckTime", System.currentTimeMillis())
                                .putInt("checkCount", 0)
                                .apply();
                        AicPaymentProvider.this.activity.runOnUiThread(() -> deliver(callback, list));
                    } else {
                        // A non-zero code fails the query without trying the cache; only network
                        // failures fall back to it.
                        AicPaymentProvider.this.activity.runOnUiThread(() -> callback.onFailure(null));
                    }
                }

                private void deliver(ListCallback cb, List list) {
                    cb.onSuccess2(list);
                }
            });
        }

        /**
         * Orders are not consumed for this backend.
         */
        @Override
        public void consumePurchase(Purchase op) {

        }

        /**
         * Answers the pay-tool load callback with true; a null callback, as passed from the
         * constructor, makes this do nothing.
         */
        private void notifyPurchaseSuccess() {
            if (purchaseCallback != null)
                purchaseCallback.onResult(true);
        }

        /**
         * Answers the pending purchase with false once and clears it, so a second failure or a
         * late success is dropped.
         */
        private void failRestore() {
            if (restoreCallback != null)
                restoreCallback.onResult(false);
            restoreCallback = null;
        }

        /**
         * Callable from any thread; posts failRestore to the UI thread.
         */
        private void cancelRestore() {
            AicPaymentProvider.this.activity.runOnUiThread(() -> failRestore());
        }

        private void succeedRestore() {
            if (restoreCallback != null)
                restoreCallback.onResult(true);
            restoreCallback = null;
        }

        /**
         * Posts the success answer to the UI thread, since checkOrderStatus reaches it from the
         * OkHttp thread.
         */
        private void postRestoreSucceeded() {
            AicPaymentProvider.this.activity.runOnUiThread(() -> succeedRestore());
        }

        /**
         * Turns each channel entry into a handler message carrying its id; WECHAT sets what to 1
         * and ALIPAY to 2, case-insensitively, and other channels leave what at 0, which the
         * handler ignores.
         */
        private void handleChannelList(JSONArray data) {
            if (data != null && data.size() != 0) {
                for (int i = 0; i < data.size(); i++) {
                    JSONObject o = data.getJSONObject(i);
                    String appKey = o.getString("id");
                    String payMethod = o.getString("payChannel");
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("appId", appKey);
                    msg.setData(bundle);
                    if ("WECHAT".equalsIgnoreCase(payMethod)) {
                        msg.what = 1;
                    } else if ("ALIPAY".equalsIgnoreCase(payMethod)) {
                        msg.what = 2;
                    }
                    // Sent from the OkHttp thread to the main looper; the flags are set there, not
                    // on this thread.
                    handler.sendMessage(msg);
                }
                // Posted to the main thread after the channel messages, so the flags are set
                // before the callback opens the channel dialog that reads them.
                AicPaymentProvider.this.activity.runOnUiThread(() -> notifyPurchaseSuccess());
            } else {
                // An empty or missing channel list shows this toast and never answers
                // purchaseCallback.
                Toast.makeText(AicPaymentProvider.this.activity, activity.getString(R.string.error_app_not_registered), Toast.LENGTH_LONG).show();
            }
        }

    }

}
