package com.zalvovan;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.UIViewManager;

/**
 * {@code UIView} 클래스는 광고를 위한 UI를 제공하는 클래스다.
 *
 */
@Deprecated
public class UIView {

    private static final String TAG = UIView.class.getName();

    /**
     * {@code UIViewListener} 인터페이스는 광고 Open, Close, Failed, Rewarded 시 발생하는 콜백 정보를 응답 받는 인터페이스다.
     *
     */
    public interface UIViewListener {

        /**
         * 광고 창이 열렸을 때 호출 된다.
         */
        void onOpened();

        /**
         * 광고 창이 닫혔을 때 호출 된다.
         */
        void onClosed();

        /**
         * 광고 창이 열리지 않았을 때 호출된다.
         */
        void onFailed();

        /**
         * 광고 시청을 완료하여 리워드 되었을 때 호출 된다.
         */
        void onRewarded();
    }

    /**
     * 광고 위치 정보를 넘겨 받아 광고를 화면에 출력한다.
     *
     * @param locationType 광고가 보여질 위치 타입 정보
     * @param listener     UIView 콜백 정보를 응답 받기 위한 리스너
     */
    public static void show(int locationType, final UIViewListener listener) {
        String param = "Parameters\n" + "location : " + locationType + "\n" + "listener : " + listener;
        Log.APICalled("void UiView.show()", param);
        Log.d(TAG, param);

        // Without an Activity from Session.createSession the ad cannot be shown, so the listener
        // gets onFailed at once on the calling thread and UIViewManager is never reached.
        if (ActivityManager.getInstance().getActivity() == null) {
            Log.e(TAG, "Session is not created. call API\n" + "boolean Session.createSession(Activity activity)");

            Log.d(TAG, "UiView.show_callback onFailed");
            Log.APICallback("void UiView.show()", "Activity is null\n" + "onFailed");

            if (listener != null) {
                listener.onFailed();
            }

            return;
        }

        // Each callback logs first and then posts the listener call to the main looper, so the
        // caller always receives results on the UI thread, whatever thread UIViewManager calls
        // back on.
        UIViewListener callback = new UIViewListener() {

            @Override
            public void onOpened() {
                Log.d(TAG, "UiView.show_callback onOpened");
                Log.APICallback("void UiView.show()", "onOpened");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The null check only matters for the wrapper; a null listener never gets
                        // this callback passed on.
                        if (listener != null) {
                            listener.onOpened();
                        }
                    }
                });
            }

            @Override
            public void onClosed() {
                Log.d(TAG, "UiView.show_callback onClosed");
                Log.APICallback("void UiView.show()", "onClosed");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onClosed();
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                Log.d(TAG, "UiView.show_callback onFailed");
                Log.APICallback("void UiView.show()", "onFailed");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }
                });
            }

            @Override
            public void onRewarded() {
                Log.d(TAG, "UiView.show_callback onRewarded");
                Log.APICallback("void UiView.show()", "onRewarded");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRewarded();
                        }
                    }
                });
            }
        };

        // With no listener, null goes to the manager instead of the wrapper, so neither the result
        // logs nor the main-thread posts happen for this call.
        if (listener == null) {
            UIViewManager.getInstance().show(locationType, null);
        } else {
            UIViewManager.getInstance().show(locationType, callback);
        }
    }

}
