/*
 * Runs a web-based purchase page in its own activity and reports the outcome to a caller's
 * OnPayCallback. startSelfPay checks the transaction data, stores the callback in a static map
 * under a generated id, and starts the activity with that id, the data as JSON, the environment,
 * the remain flag and the caller's system-bar and cutout state. onCreate reads those extras back,
 * sets up the web helper and the "IAP" JavaScript bridge, then runs the remain flow, whose
 * completion loads the front page. The page drives everything after that through the bridge: it
 * starts payments, whose outcomes go back to it as response codes, and it closes the view or the
 * app. finishWithResponse is the single path that hands the final result to the stored callback
 * and removes it.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.helper.WvHelper;
import net.zalvovan.m.billing.raven.helper.WvHelperListener;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class PayView extends Activity {

    /**
     * Static so the callback survives the Intent hop; the activity finds its entry through the
     * "id" extra, and finishWithResponse removes it after delivering once.
     */
    private static Map<Long, OnPayCallback> callbacks = new HashMap<Long, OnPayCallback>();

    /**
     * Caller of the most recent startSelfPay, overwritten on every launch; only exitApp uses it,
     * to finish the caller.
     */
    private static Activity activity = null;

    private WvHelper wvHelper;
    private WebPaymentListener listener;
    private PaymentBridge bridge;
    private PayTransaction transaction;

    private TransactionData transactionData;
    private PayEnvironment environment;

    /**
     * Passed unchanged into both PayTransaction flows; '0' when the "remain" extra is absent.
     */
    private char remainFlag = '0';
    private long transactionId = 0L;

    /**
     * Guards addContentView so the web view is attached only once, on the first onPaymentFinish.
     */
    private boolean contentAdded = false;
    /**
     * Set only by finishWithResponse; onDestroy reads it to tell a normal close from any other
     * teardown.
     */
    private boolean finished = false;
    private int systemUiVisibility = 0;
    private boolean statusBarVisible = false;
    private boolean navigationBarVisible = false;

    public PayView() {

    }

    public static void startSelfPay(Activity context, PayEnvironment env, TransactionData transactionData,
                                    char remainFlag, OnPayCallback callback) {
        // Registered before the checks below, under the same id that the launched activity
        // receives in the "id" extra.
        long id = Utility.generateTransactionId(9);
        callbacks.put(id, callback);
        PayView.activity = context;
        try {
            // All four fields must be non-empty; otherwise the callback gets PARAMETER_INVALIDATE
            // synchronously and no activity starts.
            if (TextUtils.isEmpty(transactionData.getStoreType()) ||
                    TextUtils.isEmpty(transactionData.getGameCode()) ||
                    TextUtils.isEmpty(transactionData.getPlatformId()) ||
                    TextUtils.isEmpty(transactionData.getPlatformCode())) {

                if (callback != null) {
                    callback.onPay(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), null);
                    Log.d("PayView", "transactionData parameter error.");
                }
                return;
            }
            Intent i = new Intent(context, PayView.class);
            // The data crosses as a JSON string and readExtras rebuilds it with
            // TransactionData.getObject; env is read back with getSerializable.
            i.putExtra("tdata", transactionData.toJSONString());
            i.putExtra("env", env);
            i.putExtra("id", id);
            i.putExtra("remain", remainFlag);

            // Pass the caller's system bar and cutout state so the pay screen can mirror it
            Window window = context.getWindow();
            if (window!= null) {
                // Below API 30 the legacy flag bitmask is sent; from API 30 only the two
                // bar-visibility booleans are sent. onCreate reads all three keys, and absent ones
                // come back as 0 or false, but each branch later reads only its own keys.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    i.putExtra("systemUiVisibility", window.getDecorView().getSystemUiVisibility());
                } else {
                    i.putExtra("statusBar", window.getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
                    i.putExtra("navigationBar", window.getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.navigationBars()));
                }
                // Cutout mode is sent only from API 28; when it is absent onCreate reads 0 and
                // initWebView applies that value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    i.putExtra("cutout", window.getAttributes().layoutInDisplayCutoutMode);
                }
            }

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onPay(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL),
                        IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On a non-closable environment the back key does nothing; otherwise the caller receives
        // PURCHASE_CANCELD.
        if (environment.isClosable() == false) {
            return;
        }
        this.finishWithResponse(IAPResult.IAPResponse.PURCHASE_CANCELD.getResponse());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("PayView", "PayView onCreate");
        super.onCreate(savedInstanceState);
        Intent i = this.getIntent();

        Bundle extra = i.getExtras();
        // Missing or unreadable extras end the screen with PARAMETER_INVALIDATE before any web
        // view exists.
        if (extra == null || !this.readExtras(extra)) {
            this.finishWithResponse(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse());
            return;
        }
        systemUiVisibility = extra.getInt("systemUiVisibility");
        statusBarVisible = extra.getBoolean("statusBar");
        navigationBarVisible = extra.getBoolean("navigationBar");
        // initWebView must run before runRemainFlow, because the remain callback calls
        // requestPurchase, which uses wvHelper.
        initWebView(extra.getInt("cutout"));
        this.runRemainFlow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wvHelper.dismissDialog();
        transaction.finalize();
        transaction = null;

        // A non-closable pay screen that is destroyed without passing through finishWithResponse
        // ends the whole process.
        if (environment.isClosable() == false && finished == false) {
            System.exit(0);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the caller's bar state each time the window regains focus, using the same
        // branches as initWebView.
        if (hasFocus) {
            Window window = getWindow();
            if (window != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    window.getDecorView().setSystemUiVisibility(systemUiVisibility);
                } else {
                    // Lets the content draw behind the system bars, so the hide and show calls
                    // below decide what covers the screen.
                    window.setDecorFitsSystemWindows(false);
                    WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
                    if (controller != null) {
                        if (statusBarVisible) {
                            controller.show(WindowInsets.Type.statusBars());
                        } else {
                            controller.hide(WindowInsets.Type.statusBars());
                        }
                        if (navigationBarVisible) {
                            controller.show(WindowInsets.Type.navigationBars());
                        } else {
                            controller.hide(WindowInsets.Type.navigationBars());
                        }
                    }
                }
            }

        }
    }

    /**
     * Builds the transaction, web helper, bridge and listener. It registers the bridge as the
     * JavaScript object "IAP", mirrors the caller's bars and cutout mode, and shows an empty
     * full-screen layout. Any exception ends the screen with EXCEPTION_OCCURE.
     */
    private void initWebView(int cutoutMode) {
        try {
            transaction = PayTransaction.newInstance();
            wvHelper = new WvHelper(this);
            bridge = new PaymentBridge(this);
            listener = new WebPaymentListener();
            wvHelper.init(this, listener, false, true);
            wvHelper.enableJavascriptInterface(bridge,"IAP");

            Window window = getWindow();
            if (window != null) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    window.getDecorView().setSystemUiVisibility(systemUiVisibility);
                } else {
                    window.setDecorFitsSystemWindows(false);
                    WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
                    if (controller != null) {
                        if (statusBarVisible) {
                            controller.show(WindowInsets.Type.statusBars());
                        } else {
                            controller.hide(WindowInsets.Type.statusBars());
                        }
                        if (navigationBarVisible) {
                            controller.show(WindowInsets.Type.navigationBars());
                        } else {
                            controller.hide(WindowInsets.Type.navigationBars());
                        }
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams param = window.getAttributes();
                    param.layoutInDisplayCutoutMode = cutoutMode;
                    window.setAttributes(param);
                }
            }
            // The -1 values are MATCH_PARENT. The layout stays empty; the web view is laid over it
            // later by onPaymentFinish.
            LinearLayout layout = new LinearLayout(this);
            layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            setContentView(layout);
        } catch (Exception e) {
            e.printStackTrace();
            this.finishWithResponse(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse());
        }
    }

    /**
     * Sends the front URL a GET request built from the transaction data. languageCd is the default
     * locale's toString, for example "en_US". "L" is sent only when the requested orientation is
     * exactly SCREEN_ORIENTATION_LANDSCAPE, so sensor or reverse landscape and unspecified
     * orientations all send "P".
     */
    private void requestPurchase() {
        HashMap<String,String> param = new HashMap();
        param.put("gameCd", transactionData.getGameCode());
        param.put("userAccount", transactionData.getPlatformId());
        param.put("storeType", transactionData.getStoreType());
        param.put("osCd", "AOS");
        param.put("languageCd", Locale.getDefault().toString());
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            param.put("orientaion", "L");
        } else {
            param.put("orientaion", "P");
        }
        wvHelper.purchaseWithGetData(this.environment.getFrontUrl(), param);
    }

    /**
     * Returns false when "tdata" is missing or empty, when "env" is missing, or when anything
     * throws, including JSON parsing. A missing "id" reads as 0.
     */
    private boolean readExtras(Bundle bundle) {
        try {
            String str = bundle.getString("tdata");
            if (str == null || str.length() <= 0) {
                return false;
            }
            this.transactionData = TransactionData.getObject(str);
            this.environment = (PayEnvironment) bundle.getSerializable("env");
            if (this.environment == null) {
                return false;
            }
            this.remainFlag = bundle.getChar("remain", '0');

            this.transactionId = bundle.getLong("id");

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Delivers at most once per id, because the entry is removed after use. For example, if
     * onPaymentError delivers EXCEPTION_OCCURE and the page then calls closeView, that second call
     * only finishes. The message comes from IAPResponse.getMessage for the same code.
     */
    private void finishWithResponse(int response) {
        if (callbacks.get(this.transactionId) != null) {
            IAPResult result = new IAPResult(response, IAPResult.IAPResponse.getMessage(response));
            callbacks.get(this.transactionId).onPay(result, result.getResponse(), null);
            callbacks.remove(transactionId);
        }
        finished = true;
        finish();
    }

    /**
     * Finishes this screen and the caller, brings up the home screen, then kills its own process.
     * No callback is delivered and finished stays false.
     */
    private void exitApp() {
        finish();

        if (activity != null) {
            Log.d("PayView", "Finish App... " + activity);
            activity.finish();
        }
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        // The 300 ms wait runs off the main thread, so the finishes and the home launch are issued
        // before the process is killed.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }).start();
    }

    public class PaymentBridge {
        private final Handler handler;

        PaymentBridge(Context context) {
            // Constructed in initWebView on the main thread, so myLooper is normally the main
            // looper; the fallback covers threads that have no looper.
            Looper looper = Looper.myLooper();
            if (looper == null) {
                looper = Looper.getMainLooper();
            }
            handler = new Handler(looper);
        }

        @JavascriptInterface
        public void closeApp() {
            handler.post(new Runnable() {
                public void run() {
                    Log.d("PayView", "closeApp form javascript");
                    exitApp();
                }
            });
        }

        /**
         * Always reports RESPONSE_OK to the caller, whatever the earlier payment outcomes sent to
         * the page were.
         */
        @JavascriptInterface
        public void closeView() {
            handler.post(new Runnable() {
                public void run() {
                    Log.d("PayView", "closeView form javascript");
                    finishWithResponse(IAPResult.IAPResponse.RESPONSE_OK.getResponse());
                }
            });
        }

        /**
         * platformCode becomes the item id and fraudToken is stored as the "fraudTid" param; see
         * requestPayment.
         */
        @JavascriptInterface
        public void requestPay(final String platformCode, final String fraudToken) {
            handler.post(new Runnable() {
                public void run() {
                    requestPayment(platformCode, fraudToken);
                }
            });
        }
    }

    /**
     * Acts only on errors and on page-finish events; init and complete are logged or ignored.
     */
    private class WebPaymentListener implements WvHelperListener {
        @Override
        public void onInitialize(WvHelperResponse wvHelperResponse, String s) {
            Log.d("PayView", "Payment init " + wvHelperResponse.getResponse() + "|" + wvHelperResponse.getMessage());
        }

        @Override
        public void onPaymentError(WvHelperResponse wvHelperResponse, String s) {
            Log.d("PayView", "Payment Error " + wvHelperResponse.getResponse() + "|" + wvHelperResponse.getMessage());
            // Any helper error ends the whole screen with EXCEPTION_OCCURE.
            finishWithResponse(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse());
        }

        @Override
        public void onPaymentFinish(WvHelperResponse wvHelperResponse, String s) {
            Log.d("PayView", "Payment finish : " + s);
            // Until the first page load finishes, the user sees only the empty layout from
            // initWebView.
            if (!contentAdded) {
                addContentView(wvHelper, new LinearLayout.LayoutParams(-1, -1));
                contentAdded = true;
            }
        }

        @Override
        public void onPaymentComplete(WvHelperResponse wvHelperResponse, String s) {

        }
    }

    /**
     * Maps each payment result to a code for the page: success gives "SDK.PS", RESPONSE_PENDING
     * gives "SDK.PP", BILL_VERIFY_ERROR gives "SDK.PF_01", and anything else gives "SDK.PF". The
     * screen stays open, and the page decides whether to call closeView.
     */
    private void requestPayment(final String platformCode, String fraudToken) {
        transactionData.addParam("fraudTid", fraudToken);
        transactionData.setItemId(platformCode);
        transaction.startPayFlow(this, transactionData, remainFlag, new OnPayCallback() {
            @Override
            public void onPay(IAPResult result, int responseCode, String message) {

                Log.d("PayView", "pay : " + result.getMessage());
                if (result.isSuccess()) {
                    sendPayResponse("SDK.PS");
                } else if (result.getResponse() == IAPResult.IAPResponse.RESPONSE_PENDING.getResponse()) {
                    sendPayResponse("SDK.PP");
                } else if (result.getResponse() == IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
                    sendPayResponse("SDK.PF_01");
                } else {
                    sendPayResponse("SDK.PF");
                }
            }
        });
    }

    /**
     * The remain-flow result is only logged; requestPurchase runs whether that flow succeeded or
     * failed.
     */
    private void runRemainFlow() {
        transaction.startRemainFlow(this, transactionData, remainFlag, new OnPayCallback() {
            @Override
            public void onPay(IAPResult result, int responseCode, String info) {
                Log.d("PayView", "remain : " + result.getMessage());
                requestPurchase();
            }
        });
    }

    /**
     * Calls the page function responsePay with the code and the fraud token, sending "" when no
     * token is stored, so the page always gets two arguments. Script errors are printed and
     * swallowed.
     */
    private void sendPayResponse(String responseCode) {
        try {
            String fraudToken = transactionData.getParam("fraudTid");
            if (fraudToken == null) {
                fraudToken = "";
            }
            wvHelper.execJavaScript("responsePay", responseCode, fraudToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
