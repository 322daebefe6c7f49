/*
 * Sends the two good-review requests to the API host and loads review images, caching each image
 * in the app's files directory under the last path segment of its URL. Both requests target the
 * same /v2/goodReview path, one as GET and one as POST, and pass the outcome to the caller's
 * HttpAsyncTask listener. getBitmap decodes an already cached file on the calling thread;
 * otherwise it hands off to downloadBitmap, which streams the image to a temporary file on a pool
 * or fresh thread and reports back through GetBitmapListener.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The type Game review network.
 */
public class GameReviewNetwork {
    private final static String LOG_TAG = GameReviewNetwork.class.getName();

    /**
     * The interface Get bitmap listener.
     */
    public interface GetBitmapListener {
        /**
         * On get.
         *
         * @param result the result
         * @param bitmap the bitmap
         */
        void onGet(int result, Bitmap bitmap);
    }

    /**
     * Request good review.
     *
     * @param apiHost   the api host
     * @param userKey   the user key
     * @param gameToken the game token
     * @param nmKitVer  the nm kit ver
     * @param listener  the listener
     */
    static public void requestGoodReview(String apiHost, String userKey, String gameToken, String nmKitVer, HttpAsyncTask.HttpAsyncTaskListener listener) {
        // apiHost is used exactly as given, so a trailing slash on it produces a double slash
        // before v2 in the request path.
        StringBuffer apiPath = new StringBuffer();
        apiPath.append(apiHost);
        apiPath.append("/v2/goodReview");

        Log.d(LOG_TAG, "requestGoodReview");
        HttpAsyncTask httpTask = new HttpAsyncTask(apiPath.toString(), "GET");
        // The game token travels as a header, while everything in paramsMap is passed to execute
        // as request parameters.
        httpTask.addHeader("gameToken", gameToken);

        Map<String, String> paramsMap = new HashMap<String, String>();
        // The channel code is the fixed "100" and serviceCode is the configured game code;
        // kitVersion is sent only by this GET, not by the reward POST below.
        paramsMap.put("channelCode", "100");
        paramsMap.put("serviceCode", Configuration.getGameCode());
        paramsMap.put("userKey", userKey);
        paramsMap.put("kitVersion", nmKitVer);

        httpTask.execute(paramsMap, listener);
    }

    /**
     * Request reward good review.
     *
     * @param apiHost   the api host
     * @param userKey   the user key
     * @param gameToken the game token
     * @param listener  the listener
     */
    static public void requestRewardGoodReview(String apiHost, String userKey, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        StringBuffer apiPath = new StringBuffer();
        apiPath.append(apiHost);
        apiPath.append("/v2/goodReview");

        Log.d(LOG_TAG, "requestRewardGoodReview");
        // Same path as requestGoodReview but sent as POST, with the same header and parameters
        // minus kitVersion.
        HttpAsyncTask httpTask = new HttpAsyncTask(apiPath.toString(), "POST");
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userKey", userKey);
        paramsMap.put("channelCode", "100");
        paramsMap.put("serviceCode", Configuration.getGameCode());

        httpTask.addHeader("gameToken", gameToken);

        httpTask.execute(paramsMap, listener);
    }

    /**
     * Downloads imageUrl into fileName plus "_temp" in the files directory, moves it to file,
     * decodes the bitmap from the files directory and calls listener with 0 and the bitmap, or
     * with -1 and null on IOException. The listener runs on the worker thread, not on the
     * caller's.
     */
    private static void downloadBitmap(final Context context, final String imageUrl, final String fileName, final File file,
                                final GetBitmapListener listener) {
        Runnable task = new Runnable() {

            @Override
            public void run() {

                try {
                    File tempFile = new File(context.getFilesDir(), fileName + "_temp");

                    InputStream input = new URL(imageUrl).openStream();
                    OutputStream output = new FileOutputStream(tempFile);
                    // Copies in 2048-byte chunks until read returns -1 at end of stream.
                    byte data[] = new byte[2048];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    input.close();
                    output.close();

                    boolean validFile = false;
                    if (tempFile.canRead()) {
                        // Moving the download to the final name is what lets later getBitmap calls
                        // find it as a cached file.
                        validFile = tempFile.renameTo(file);
                    }

                    if (validFile) {
                        tempFile.delete();
                    }

                    Bitmap bitmap = null;
                    // decodeFile returns null when the file is missing or not a decodable image,
                    // so result 0 can still arrive with a null bitmap.
                    bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + fileName);
                    listener.onGet(0, bitmap);
                } catch (IOException e) {
                    listener.onGet(-1, null);
                }
            }
        };

        // Uses the shared thread pool when one exists, otherwise starts a new thread for this one
        // download.
        ThreadPoolExecutor executor = ThreadPoolManager.getInstance().getThreadPool();
        if(executor == null) {
            new Thread(task).start();
        }else {
            executor.execute(task);
        }
    }

    /**
     * Get bitmap.
     *
     * @param context     the context
     * @param imageUrl    the image url
     * @param getListener the get listener
     */
    static public void getBitmap(Context context, String imageUrl, GetBitmapListener getListener) {

        int lastIndex = imageUrl.lastIndexOf('/');
        String fileName = imageUrl.substring(lastIndex + 1);
        File file = new File(context.getFilesDir(), fileName);
        // A cached file is decoded and reported with result 0 synchronously, on the caller's
        // thread, before any network work.
        if (file.exists()) {
            Bitmap bitmap = null;
            bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + fileName);
            getListener.onGet(0, bitmap);
            return;
        }

        downloadBitmap(context, imageUrl, fileName, file, getListener);
    }
}
