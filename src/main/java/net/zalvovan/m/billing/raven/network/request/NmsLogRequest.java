/*
 * Sends a log text as a POST request to a given URL on a caller-supplied thread pool, then logs
 * whether a reply came back. setParameters must run before send, because send posts the map it
 * builds and the callback prints that same map.
 */
package net.zalvovan.m.billing.raven.network.request;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.billing.raven.network.NetworkCallback;
import net.zalvovan.m.billing.raven.network.NetworkEnvironment;
import net.zalvovan.m.billing.raven.network.NetworkThread;

public class NmsLogRequest {
	private static final String TAG = "NMSLOG";

	private String url;	
	private Map<String, String> content;
	
	public NmsLogRequest(String url) {
		this.url = url;
	}
	
	/**
	 * Each call replaces the map, so only the latest log text is sent, under the "body" key.
	 */
	public void setParameters(String logInfo) {
		content = new HashMap<String, String>();
		content.put("body", logInfo);
	}
	
	public boolean send(ThreadPoolExecutor threadPool) {
	    NetworkCallback callback = new NetworkCallback() {
			@Override
			public void onReceive(int errorCode, String result) {
				// A nonzero error code and a null reply both count as failure.
				if( errorCode != 0 || result == null )
				{
            		Log.d(TAG, "nmslog send fail : " + content.toString()) ;
				}
				else
            		Log.d(TAG, "nmslog send success : " + content.toString()) ;
			}	    	
	    };

	    NetworkEnvironment environment = new NetworkEnvironment(url, "POST");
	    NetworkThread thread = new NetworkThread(environment, threadPool, callback);
	    thread.start(content);
	    // Returns true as soon as the request is handed to the thread, before any reply arrives;
	    // the outcome only shows in the log.
	    return true;
	}
}
