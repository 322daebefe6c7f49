/*
 * Shows a two-button confirmation popup. For a game, given either a package name or a game code
 * looked up over HTTP, it offers to launch the installed app or opens the store page through a
 * referral URL. All entry points share the static isShowPopup flag as a one-at-a-time guard: each
 * public method returns early while it is set, and it is cleared when a dialog is dismissed or
 * when a path ends without showing one. isPositive carries the pressed button from the button
 * handler to the dismiss listener. The game-code path runs requestGameInfo, parses the reply in
 * its callback, then hands off to showStartGamePrompt, which builds the dialog through
 * showConfirmDialog on the UI thread.
 */
package com.zalvovan.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.analytics.ReferralReceiver;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.HttpAsyncTask.HttpAsyncTaskListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class DialogUtility {

	private static final String TAG = DialogUtility.class.getCanonicalName();
	/**
	 * Set by the right button before cancel() and read by the dismiss listener to pick which
	 * callback runs; reset to false afterwards so the next dialog starts on the negative side.
	 */
	public static volatile boolean isPositive = false;
	/**
	 * True while a popup or store hand-off is in progress; set by each public entry point, cleared
	 * by dismiss listeners or at the end of paths that show nothing.
	 */
	public static volatile boolean isShowPopup = false;
	
	
	
	private static void showNetworkErrorToast( final Activity activity ) {
		// Posted to the UI thread so it can be called from any thread, including the HTTP callback
		// in showRunorInstallGame.
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				int dialog_message_text = Utils.getResourceId( activity.getApplicationContext(), "string", "nm_uiview_network_error" );
				String dialog_message_string = activity.getApplicationContext().getResources().getString(dialog_message_text);
				
				Toast.makeText( activity, dialog_message_string, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Both listeners must be non-null, since the dismiss listener calls one of them
	 * unconditionally with which set to 0. The Dialog is built directly here, so callers must be
	 * on the UI thread.
	 */
	public static void showAlertDialog( final Activity activity, final String message, final String positiveText, final String negativeText, 
											final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
		// A second call while any popup is up is dropped, not queued.
		if( true == isShowPopup ) {
			Log.d( TAG, "Already popup is showing" );
			return;
		}
		// Cleared only in the dismiss listener below, so every way this dialog closes must end in
		// dismissal.
		isShowPopup = true;
		
		final Dialog dialog = new Dialog( activity );   
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		int dialog_layout = Utils.getLayoutId(activity.getApplicationContext(), "nm_confirm_dialog_no_titlebar");
		dialog.setContentView( dialog_layout );
		// fully transparent background (alpha 0)
		dialog.getWindow().setBackgroundDrawable( new ColorDrawable( 0x0000FF00 ) );
		
		TextView dialog_message = (TextView) dialog.findViewById( Utils.getViewId( activity, "dialog_message_text" ) );
		dialog_message.setText( message );
		
		// dialog_right_button
		final Button dialog_right_btn = (Button) dialog.findViewById( Utils.getViewId( activity, "dialog_right_button" ) );
		dialog_right_btn.setText( positiveText );
		dialog_right_btn.setOnClickListener( new OnClickListener () {
			@Override
			public void onClick( View v ) {
				// cancel() ends in dismissal, so the choice is recorded first and reaches
				// onDismiss through isPositive.
				isPositive = true;
				dialog.cancel();
			}
		});
		
		// dialog_left_button
		final Button dialog_left_btn = (Button) dialog.findViewById( Utils.getViewId( activity, "dialog_left_button" ) );
		dialog_left_btn.setText( negativeText );
		dialog_left_btn.setOnClickListener( new OnClickListener () {
			@Override
			public void onClick( View v ) {
				isPositive = false;
				dialog.cancel();
			}
		});
		
		// Cancel
		dialog.setOnDismissListener( new DialogInterface.OnDismissListener () {
			@Override
			public void onDismiss( DialogInterface dialog ) {
				
				// A close without either button, such as a back press on a cancelable dialog,
				// leaves isPositive false and runs the negative listener.
				if( true == isPositive ) {
					positiveListener.onClick( dialog, 0 );
				}else {
					negativeListener.onClick( dialog, 0 );
				}
				// Both flags are cleared only after the callback, so a public popup method called
				// from inside the callback still sees isShowPopup true and returns early.
				isPositive = false;
				isShowPopup = false;
			}
		});
		
		dialog.show();
	}

    
	@Deprecated
    public static void showRunOrInstallGame(final Activity activity, final String packageName, int adKey) {
        if (true == isShowPopup) {
            Log.d(TAG, "Already popup is showing");
            return;
        }
		isShowPopup = true;
		
		// Installed: ask whether to launch, with no action on decline. Not installed: open the
		// store page at once with no dialog, then clear the guard since nothing stays on screen.
		if (true == Utils.isInstalledPackage(activity.getApplicationContext(), packageName)) {
			
			showStartGamePrompt(activity, packageName, null);
			
		} else {
			try {
				String url = ReferralReceiver.makeReferralUrl("market://details?id=" + packageName, adKey);
				
				// 설치 이동
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);
            } catch ( Exception e ) { 
                e.printStackTrace();
            }
			isShowPopup = false;
		}
	}
	
	
	/**
	 * Looks the game up by gameCode, then launches or installs; runnable runs only if the user
	 * declines the launch prompt.
	 */
	public static void showRunorInstallGame(final Activity activity, final String baseUrl, final String gameCode, final int adKey, final Runnable runnable) {
		if (true == isShowPopup) {
			Log.d(TAG, "Already popup is showing");
			return;
		}
		isShowPopup = true;

		requestGameInfo(baseUrl, gameCode, new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {

				// A failed request clears the guard here because no dialog will follow.
				if ( !result.isSuccess() ) {
					showNetworkErrorToast(activity);
					isShowPopup = false;
					return;
				}

				try {
					
					JSONObject jsonResponse = new JSONObject( response );
					JSONArray jsonArrayGames = jsonResponse.getJSONArray( "games" );
					// Only the first game entry is used; an empty array throws JSONException and
					// ends in the error toast.
					JSONObject jsonGamesObject = jsonArrayGames.getJSONObject( 0 );
					// packageName
					JSONObject jsonPackageNameObject = jsonGamesObject.getJSONObject( "packageName" );
					String market = Configuration.getMarket();
					String packageName = null;
					// The key uses market as Configuration returns it, before the tStore rename
					// below, so tStore reads tStorePackage.
					if ( jsonPackageNameObject.has( (market + "Package") ) ) {
						packageName = jsonPackageNameObject.getString( ( market + "Package" ) );
					}
					// Falls back to googlePackage when the market key is absent or empty; if that
					// key is absent too, getString throws and the error toast shows.
					if ( TextUtils.isEmpty( packageName ) ) {
						// 패키지 이름이 비어 있다면 구글 패키지 이름을 넣어준다.
						packageName = jsonPackageNameObject.getString( "googlePackage" );
					}
					
					boolean isInstalledPackage = Utils.isInstalledPackage(activity.getApplicationContext(), packageName);
					
					// appStores
					String starUrl = null;
					JSONArray jsonArrayAppStores = jsonGamesObject.getJSONArray( "appStores" );
					
					if ( !TextUtils.isEmpty( market ) ) {
						
						// Renamed only for matching appStoreType below: tStore becomes tstore, so
						// an entry whose type contains tstore and Mobile is chosen.
						if  ( true == market.equals( "tStore" ) ) {
							market = "tstore"; // tstore
						}
					}
					
					for ( int i = 0; i < jsonArrayAppStores.length(); i++ ) {
						JSONObject jsonAppStore = jsonArrayAppStores.getJSONObject( i );
						
						String appStoreType	= jsonAppStore.getString( "appStoreType" );
						String appStoreUrl	= jsonAppStore.getString( "appStoreUrl" );
						// The first entry whose type contains both market and Mobile wins; an
						// empty market matches any entry containing Mobile.
						if( true == appStoreType.contains( market ) && appStoreType.contains( "Mobile") ) {
							starUrl = appStoreUrl;
							break;
						}
					}

					
					// An empty googlePackage value reaches here and is reported with the same
					// toast as a network error.
					if ( TextUtils.isEmpty( packageName ) ) {

						showNetworkErrorToast(activity);

					} else {

						if (true == isInstalledPackage) { // 게임 실행 확인 팝업
							
							// Returns without clearing the guard: showStartGamePrompt sets it
							// again and the prompt's dismissal clears it.
							showStartGamePrompt(activity, packageName, runnable);
							return;

						} else {
							
							// 설치 화면을 보여준다.
							if ( TextUtils.isEmpty( starUrl ) ) {
								// With no matching store entry, the market details URI for the
								// package is used instead.
								starUrl = ("market://details?id=" + packageName);
							}

							try {
								String url = ReferralReceiver.makeReferralUrl( starUrl, adKey );
								// 설치 이동
								Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
								activity.startActivity( intent );
							} catch ( Exception e ) { 
                                e.printStackTrace();
                            }

						}
					}

				} catch ( JSONException e ) {
					e.printStackTrace();
					showNetworkErrorToast( activity );
				}
				// Reached on every path except the launch prompt, including the store hand-off and
				// parse errors.
				isShowPopup = false;
			}
		});

	}

	/**
	 * Same layout and dismiss flow as showAlertDialog, but it neither checks nor sets the guard,
	 * leaving that to showStartGamePrompt; its dismiss listener still clears it.
	 */
	private static void showConfirmDialog(final Activity activity, final String message, final String positiveText, final String negativeText,
											final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
		
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		int dialog_layout = Utils.getLayoutId(activity.getApplicationContext(), "nm_confirm_dialog_no_titlebar");
		dialog.setContentView(dialog_layout);

		// fully transparent background (alpha 0)
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));

		TextView dialog_message = (TextView) dialog.findViewById(Utils.getViewId(activity, "dialog_message_text"));
		dialog_message.setText(message);

		// dialog_right_button
		final Button dialog_right_btn = (Button) dialog.findViewById(Utils.getViewId(activity, "dialog_right_button"));
		dialog_right_btn.setText(positiveText);
		dialog_right_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				isPositive = true;
				dialog.cancel();
			}
		});

		// dialog_left_button
		final Button dialog_left_btn = (Button) dialog.findViewById(Utils.getViewId(activity, "dialog_left_button"));
		dialog_left_btn.setText(negativeText);
		dialog_left_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				isPositive = false;
				dialog.cancel();
			}
		});

		// Cancel
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (isPositive) {
					positiveListener.onClick(dialog, 0);
				} else {
					negativeListener.onClick(dialog, 0);
				}
				isPositive = false;
				isShowPopup = false;
			}
		});

		dialog.show();

	}

	private static void requestGameInfo(String baseUrl, String gameCode, HttpAsyncTaskListener listener) {
		
		StringBuffer sb = new StringBuffer();
		// Example: baseUrl base and gameCode G1 give base/extend?gameCode=G1; gameCode is appended
		// as is.
		sb.append( baseUrl ).append( "/extend?gameCode=" ).append( gameCode );
		
		// Sent empty; the only request data is the query string built above.
		HashMap<String, String> params = new HashMap<String, String>();
		HttpAsyncTask task = new HttpAsyncTask( sb.toString(), "GET"  );
		
		Log.d( TAG, "requestGameInfo" );
		
		task.execute( params, listener );
	}

	private static void showStartGamePrompt(final Activity activity, final String packageName, final Runnable runnable) {
		
		final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Launches only if the package manager returns a launch intent for the package;
				// otherwise the prompt just closes.
				dialog.dismiss();
				PackageManager pkManager = activity.getApplicationContext().getPackageManager();
				Intent i = pkManager.getLaunchIntentForPackage(packageName);
				if (i != null) {
					activity.startActivity(i);
				}
				isShowPopup = false;
			}
		};
		
		final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// runnable may be null, as when called from showRunOrInstallGame.
				if (runnable != null) {
					runnable.run();
				}
				isShowPopup = false;
			}
		};
		
		// UI 스레드에서 다이얼로그를 띄운다.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			
				int dialog_message_text = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_desc");
				String dialog_message_string = activity.getApplicationContext().getResources().getString(dialog_message_text);
				
				int dialog_positive_text = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_confirm");
				String dialog_positive_string = activity.getApplicationContext().getResources().getString(dialog_positive_text);		
				
				int dialog_negative_text = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_cancle");
				String dialog_negative_string = activity.getApplicationContext().getResources().getString(dialog_negative_text);		
				
				showConfirmDialog(activity, dialog_message_string, dialog_positive_string, dialog_negative_string, positiveListener, negativeListener);

				// Reasserts the guard on the UI thread once the dialog is shown; dismissal clears
				// it again through these listeners and showConfirmDialog.
				isShowPopup = true;
			}
		});
	}
}
