/*
 * Requests exit-view information with a GET call and loads promotional images through a file cache
 * in the app's internal files directory. The cache is keyed by the URL's last path segment.
 * getBitmap returns a cached image at once. On a miss it returns null and starts an asynchronous
 * download, which saves the file and reports through GetBitmapListener, so the image is only
 * available on a later call.
 */
package com.zalvovan.uiview.exit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class ExitNetwork {
    private static final String TAG = ExitNetwork.class.getName();

    public static void requestExitViewInfo(Context context, String reqUrl, String playerServerID, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request popupInfo");

        // Create url
        StringBuffer url = new StringBuffer();
        url.append(reqUrl);
        // All request data goes into the query string; the parameter map passed to execute stays
        // empty.
        url.append("?gameCode=").append(Configuration.getGameCode());
        url.append("&version=").append(Utils.getAppVersion(context));
        url.append("&market=").append(Configuration.getMarket());
        url.append("&userId=").append(playerServerID);
        url.append("&platform=").append("NMP");

        HttpAsyncTask task = new HttpAsyncTask(url.toString(), "GET");
        HashMap<String, String> parameter = new HashMap<String, String>();

        task.execute(parameter, httpAsyncTaskListener);
    }

    public static Bitmap getBitmap(Context context, String url, GetBitmapListener listner) {
        Bitmap bitmap = null;

        // Create bitmap file name
        int idx = url.lastIndexOf('/');
        String fileName = url.substring(idx + 1);

        // Check bitmap file name in document directory.
        File bitmapFile = new File(context.getFilesDir(), fileName);
        if (bitmapFile != null && bitmapFile.exists()) {
            // Decode bitmap file by specified path.
            bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + fileName);
            // On a cache hit the listener gets -1 and null; the decoded bitmap is delivered only
            // through the return value.
            listner.onGet(-1, null);
        } else {
            // The download is asynchronous, so this call still returns null.
            requestBitmap(context, url, listner);
        }

        return bitmap;
    }

    public interface GetBitmapListener {
        /**
         * The code is 0 with a bitmap after a successful download, and -1 with null otherwise.
         */
        public void onGet(int pType, Bitmap bitmap);
    }

    private static void requestBitmap(final Context context, final String url, final GetBitmapListener listner) {
        HttpAsyncTask task = new HttpAsyncTask(url, "GET");

        task.executeBitmap(new HttpAsyncTask.HttpAsyncTaskBitmapListener() {
            @Override
            public void onReceive(Result result, Bitmap bitmap) {
                // On success the bitmap is written to the cache before the listener is notified
                // with code 0.
                if (true == result.isSuccess()) {
                    int idx = url.lastIndexOf('/');

                    String fileName = url.substring(idx + 1);
                    ExitNetwork.saveBitmapToFile(context, fileName, bitmap);
                    listner.onGet(0, bitmap);
                } else {
                    listner.onGet(-1, null);
                }
            }
        });
    }

    private static void saveBitmapToFile(Context context, String pFileName, Bitmap bitmap) {
        try {
            File bitmapFile = new File(context.getFilesDir(), pFileName);

            OutputStream outStream;
            outStream = new FileOutputStream(bitmapFile);
            // The image is always written as JPEG at quality 100, whatever extension the file name
            // has. Any exception is printed and the file is left as it is.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);        // save.
            outStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
