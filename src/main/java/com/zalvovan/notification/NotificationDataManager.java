package com.zalvovan.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>This class is to process the data of the Notification push functions.
 * (\NetmarbleS.NotificationDetails.[플레이어 아이디] : JSONObject(NotificationDetails))</p>
 */
public class NotificationDataManager {
	/**
	 * Each player gets separate preference files named by suffixing the player id, so data never
	 * mixes across players.
	 */
	private final String TAG = NotificationDataManager.class.getCanonicalName();
	private final String FILENAME_NOTIFICATION_DETAILS = "ZalvovanS.NotificationDetails";		// (\NetmarbleS.NotificationDetails.[플레이어 아이디] : JSONObject(NotificationDetails))

	private SharedPreferences notificationDetailsPreferences;		// (\NetmarbleS.NotificationDetails.[플레이어 아이디] : JSONObject(NotificationDetails))

	private final String FILENAME_NOTIFICATION_LAST_SEQUENCE = "ZalvovanS.Notification.LastSequence";	// (\NetmarbleS.Notification.LastSequence.[플레이어 아이디] : long)
	private final String LAST_SEQUENCE = "Notification.LastSequence";

	private SharedPreferences lastSequencePreferences;	

	/**
	 * 생성자
	 * notificationDetailsPreferences = (\NetmarbleS.NotificationDetails.[플레이어 아이디] : String(NotificationDetails))
	 * lastSequencePreferences = (\NetmarbleS.Notification.LastSequence.[플레이어 아이디] : long)
	 */
	public NotificationDataManager(Context context, String pid) {
		// The pid is used as given; a null pid yields a file name ending in ".null".
		notificationDetailsPreferences =  context.getSharedPreferences(FILENAME_NOTIFICATION_DETAILS + "." + pid, Context.MODE_PRIVATE);
		lastSequencePreferences =  context.getSharedPreferences(FILENAME_NOTIFICATION_LAST_SEQUENCE + "." + pid, Context.MODE_PRIVATE);
	}

	/**
	 * get All Notification Details
	 * @return List<NotificationDetails>
	 */
	public List<Notification.NotificationDetails> getAllNotificationDetails() {

		List<Notification.NotificationDetails> list = new ArrayList<Notification.NotificationDetails>();
		// Each stored value is the JSON text of one details object, keyed by its sequence.
		Map<String,?> map = notificationDetailsPreferences.getAll();
		Set<String> keys = map.keySet();
		for(String key : keys)
		{
			Object obj = map.get(key);
			try
			{
				// A non-string value would throw ClassCastException, which is not caught here.
				JSONObject jsonObj = new JSONObject((String)obj);
				Notification.NotificationDetails noti = new Notification.NotificationDetails(jsonObj);
				// An entry that fails to parse is skipped, so one bad record does not drop the
				// rest.
				if(noti != null) { list.add(noti);}
			} catch(JSONException ex) {
				ex.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * get Notification Details with serviceCode
	 * @param serviceCode service code to match, case-insensitive
	 * @return List<NotificationDetails>
	 */
	public List<Notification.NotificationDetails> getNotificationDetails(String serviceCode) {	
		List<Notification.NotificationDetails> list = new ArrayList<Notification.NotificationDetails>();
		// An empty or null serviceCode returns an empty list without reading storage.
		if(!TextUtils.isEmpty(serviceCode)) 
		{		
			Map<String,?> map = notificationDetailsPreferences.getAll();
			Set<String> keys = map.keySet();
			for(String key : keys)
			{
				Object obj = map.get(key);
				try 
				{
					JSONObject jsonObj = new JSONObject((String)obj);
					Notification.NotificationDetails noti = new Notification.NotificationDetails(jsonObj);
					String noticode = noti.serviceCode;
					// The match is case-insensitive; a details object with a null serviceCode
					// never matches.
					if(!TextUtils.isEmpty(serviceCode) && serviceCode.equalsIgnoreCase(noticode)) 
					{
						list.add(noti);
					}
				} catch(JSONException ex) {
					ex.printStackTrace();
				}
			}
			
		} 
		return list;
	}

	/**
	 * Save Notification details to local saved Data
	 * @param details details to save, keyed by sequence
	 * @see Notification.NotificationDetails
	 */
	public void saveNotificationDetails(Notification.NotificationDetails details) {
		Log.v(TAG, "saveNotificationDetails");
		if(details != null)  
		{
			SharedPreferences.Editor sf = notificationDetailsPreferences.edit(); 		
			// Saving a sequence that already exists overwrites the earlier entry.
			sf.putString(String.valueOf(details.sequence), details.toJSONObject().toString()); 	
			// commit writes synchronously, so this blocks until storage is updated.
			sf.commit();
		}
	}

	/**
	 * Delete Notification detail from local saved Data
	 * @param details details to delete
	 */
	public void deleteNotificationDetails(Notification.NotificationDetails details) {
		Log.v(TAG, "deleteNotificationDetails");
		if(details != null) 
		{
			String key = String.valueOf(details.sequence);
			// Nothing is written when the key is absent.
			if( notificationDetailsPreferences.contains(key) ) 
			{
				 SharedPreferences.Editor editor =notificationDetailsPreferences.edit(); 
				 editor.remove(key);
				 editor.commit();
			}
		}
	}

	/**
	 * delete Notification details array from local saved Data
	 * @param details details to delete
	 * @see Notification.NotificationDetails
	 */
	public void deleteNotificationDetails(List<Notification.NotificationDetails> details) {
		Log.v(TAG, "deleteNotificationDetails");
		if(details != null && details.size() != 0 ) 
		{
			// All removals are gathered in one editor and written by one commit.
			SharedPreferences.Editor sf = notificationDetailsPreferences.edit(); 
			for(Notification.NotificationDetails d : details) {
				String key = String.valueOf(d.sequence);
				if( notificationDetailsPreferences.contains(key) ) 
				{
					 sf.remove(key);
				}				
			}
			sf.commit();
		}
	}

	/**
	 * Delete Notification details with serviceCode from local saved Data
	 * @param serviceCode service code of the details to delete
	 */
	public void deleteNotificationDetails(String serviceCode) {
		Log.v(TAG, "deleteNotificationDetails :" + serviceCode );
		if(!TextUtils.isEmpty(serviceCode)) 
		{		
			// This reads the matching entries first, then deletes them by their sequence keys.
			List<Notification.NotificationDetails>list = getNotificationDetails(serviceCode);
			deleteNotificationDetails(list);
		}
	}

	/**
	 * Save Notification Details array to local saved Data
	 * @param details details to save, keyed by sequence
	 */
	public void saveNotificationDetails(List<Notification.NotificationDetails> details) {
		Log.v(TAG, "saveNotificationDetails : " + details);
		if(details != null && details.size() != 0 ) 
		{
			// One commit for the whole list; duplicate sequences keep the last entry in the list.
			SharedPreferences.Editor sf = notificationDetailsPreferences.edit(); 
			for(Notification.NotificationDetails d : details) {
				String json = d.toJSONObject().toString();
				sf.putString(String.valueOf(d.sequence), json);
			}
			sf.commit();
		}
	}

	/**
	 * Save last sequence. Values below 1 are not saved.
	 * 
	 * @param lastSequence last sequence to save
	 * @return true if saved
	 */
	public boolean saveNotificationLastSequence(long lastSequence) {
		Log.v(TAG, "saveNotificationLastSequence :" + lastSequence);

		// Zero and negative values are rejected, so the stored value is always at least 1.
		if( 1 > lastSequence ) return false;
		
		SharedPreferences.Editor sf =lastSequencePreferences.edit(); 
		sf.putLong(LAST_SEQUENCE, lastSequence);
		sf.commit();

		return true;
	}

	/**
	 * get Last Sequence Id
	 * @return last saved sequence, or 0L if none
	 */
	public long getLastSeq() {
		// 0 means nothing has been saved yet, since saving never stores a value below 1.
		return lastSequencePreferences.getLong(LAST_SEQUENCE, 0L);
	}
}
