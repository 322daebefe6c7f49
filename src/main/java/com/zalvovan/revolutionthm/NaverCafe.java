/*
 * Bridges the game's native code to Glink SDK screens. Initialize sets up the SDK and routes
 * widget screenshot clicks back to native code. The other static methods open SDK screens on the
 * current game activity, and some of them first hop onto the UI thread. StartImageWrite flips a
 * saved screenshot upside down in place before handing it to the image-writing screen.
 */
package com.zalvovan.revolutionthm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.epicgames.ue4.GameActivity;
import com.naver.glink.android.sdk.Glink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NaverCafe {
	
    public static void Initialize(String clientId, String clientSecret, int cafeId) {
        Glink.init(clientId, clientSecret, cafeId);
		
        // The listener is registered here, so native code only gets screenshot-click callbacks
        // after Initialize has run.
        Glink.setOnWidgetScreenshotClickListener(new Glink.OnWidgetScreenshotClickListener()
        {
			@Override 
            public void onScreenshotClick(){
				Log.i("java", "OnScreenshotClick");
				nativeOnWidgetScreenshotClick();
			}
        });
	}
	
    public static void StartWidget() {
        GameActivity.Get().runOnUiThread(new Runnable() {
        @Override
        public void run() {
             Glink.startWidget( GameActivity.Get() );
        }
		});
    }

    /**
     * Index 0 to 4 picks home, notice, event, menu or profile, and any other value, such as -1 or
     * 5, falls back to home. It runs on the caller's thread, unlike StartWidget.
     */
    public static void ShowMainView(int menuIndex) {
		Log.i("java", "StartWidget");
		switch(menuIndex)
		{
			case 0:
				Glink.startHome(GameActivity.Get());
				break;
			case 1:
				Glink.startNotice(GameActivity.Get());
				break;
			case 2:
				Glink.startEvent(GameActivity.Get());
				break;
			case 3:
				Glink.startMenu(GameActivity.Get());
				break;
			case 4:
				Glink.startProfile(GameActivity.Get());
				break;
			default:
                Glink.startHome(GameActivity.Get());
        }
    }
	
	public static void ShowMainViewWithLocationType(int locationType)
	{
		Glink.startArticle(GameActivity.Get(), locationType);
	}

	public static void SetGameUserId(final String gameUserId )
	{
	    GameActivity.Get().runOnUiThread(new Runnable() {
        @Override
        public void run() {
			Glink.syncGameUserId(GameActivity.Get(), gameUserId);
        }
    	});
	}
	
	public static void StartImageWrite(final String imgUri )
	{
		GameActivity.Get().runOnUiThread(new Runnable() {
        @Override
        public void run() {
			Log.i("java", "StartImageWrite imgUri=" + imgUri);
			
			File imagefile = new File(imgUri); 
			FileInputStream fis = null; 
			
			try { 
				fis = new FileInputStream(imagefile); 
			} catch (FileNotFoundException e) { 
				e.printStackTrace(); 
				return;
			}
			
			// The stream was opened above, so decoding reads the image file.
			Bitmap bm = BitmapFactory.decodeStream(fis);
			// Scaling x by -1 and then rotating 180 degrees maps a point (x, y) to (x, -y), so the
			// net result is a vertical flip with no horizontal mirror.
			Matrix matrix = new Matrix(); 
			matrix.setScale(-1, 1); 
			matrix.postRotate(180);  
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false); 
			
			// Overwrites the source file with the flipped image as PNG, so the path passed to
			// Glink below names the corrected image.
			NaverCafe.saveBitmaptoPng(resizedBitmap, imgUri);
			resizedBitmap.recycle();
			bm.recycle();
			
			Glink.startImageWrite(GameActivity.Get(), -1, "", "", "file://" + imgUri);
        }
    	});
	}
	
	public static void saveBitmaptoPng(Bitmap bitmap, String filename) {
		Log.i("java", "StartImageWrite saveBitmapToJpge filename=" + filename);
		try {
			FileOutputStream out = new FileOutputStream(filename);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch(FileNotFoundException e) {
			Log.e("FileNotFoundException", e.getMessage());
		} catch(IOException e) {
			Log.e("IOException", e.getMessage());
		}
	}	
	
	/**
	 * Implemented in the game's native library and called from the screenshot listener registered
	 * in Initialize.
	 */
	private native static void nativeOnWidgetScreenshotClick();
}
