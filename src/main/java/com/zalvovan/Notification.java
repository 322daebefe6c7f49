/*
 * Offers notification queries as static calls that delegate to the shared NotificationManager
 * instance. The count query logs its call and return through Log. NotificationDetails is the
 * record for one notification. It is filled from a server JSON object with lenient opt lookups and
 * turned back into JSON under the same keys, so values read by the JSON constructor can be written
 * out again by toJSONObject.
 */
package com.zalvovan;

import android.text.TextUtils;

import com.zalvovan.notification.NotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
    private static final String TAG = Notification.class.getCanonicalName();

    /**
     * Returns the number of new notifications for the given service.
     *
     * @param serviceName Service name of the notifications to count
     * @return The number of new notifications
     */
    public static int getNewNotificationCount(String serviceName) {
        // whoIsCalled labels both the call and the return log, so the two entries can be paired.
        String whoIsCalled = "void Notification.getNewNotificationCount()";
        String param = "Parameters" + "\n" +
                "serviceName : " + serviceName;

        Log.APICalled(whoIsCalled, param);
        Log.d(TAG, param);

        int count = NotificationManager.getInstance().getNewNotificationCount(serviceName);

        String log = "getNewNotificationCount : " + count;
        Log.d(TAG, log);
        Log.APIReturn(whoIsCalled, log);

        return count;
    }

    /**
     * Returns the notification details list.
     *
     * @return Notification list
     */
    public static List<NotificationDetails> getNotificatonDetailsList() {
        // Passes straight through with no logging, unlike the count method.
        return NotificationManager.getInstance().getNotificationDetailsList();
    }

    /**
     *  A class for notification details
     */
    public static class NotificationDetails {
        private static final String TAG = NotificationDetails.class.getCanonicalName();

        /**
         * message sequence
         */
        public long sequence;

        /**
         * message type
         */
        public int type;

        public String serviceCode;

        public String serviceDataKey;

        public long startDate;

        public long endDate;

        /**
         * filter key mapped to its list of values
         */
        public Map<String, List<String>> filter;

        public String extraData;

        public boolean deleted;

        public boolean read;

        /**
         * Fields not set here keep Java defaults: zero numbers, false flags, and null strings and
         * filter.
         */
        public NotificationDetails() {
            read = false;
        }

        /**
         * Builds the details from a JSON object.
         */
        public NotificationDetails(JSONObject jsonObject) {
            // A null object leaves every field at its default, so read stays false and filter
            // stays null.
            if(null == jsonObject) {
                Log.e(TAG, "jsonObject is null");
                return;
            }

            // opt lookups never throw. Missing or mistyped numbers become 0, strings become ""
            // rather than null, and booleans become false.
            sequence = jsonObject.optLong("Sequence");
            type = jsonObject.optInt("Type");
            serviceCode = jsonObject.optString("ServiceCode");
            serviceDataKey = jsonObject.optString("ServiceDataKey");
            startDate = jsonObject.optLong("StartDate");
            endDate = jsonObject.optLong("EndDate");
            JSONObject jsonObjectFilter = jsonObject.optJSONObject("Filter");
            // Keys whose value is not an array are dropped, and empty strings inside an array are
            // skipped, so {"os":["a",""],"x":1} becomes {os=[a]}. An array holding only empty
            // strings keeps its key with an empty list.
            if (null != jsonObjectFilter) {
                Map<String, List<String>> mapFilter = new HashMap<>();

                for (Iterator<String> iter = jsonObjectFilter.keys(); iter.hasNext();) {
                    String key = iter.next();
                    JSONArray jsonArray = jsonObjectFilter.optJSONArray(key);
                    List<String> listDevice = new ArrayList<>();
                    if (null != jsonArray) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String device = jsonArray.optString(i);
                            if (!TextUtils.isEmpty(device)) {
                                listDevice.add(device);
                            }
                        }

                        mapFilter.put(key, listDevice);
                    }
                }
                filter = mapFilter;
            }

            extraData = jsonObject.optString("ExtraData");

            deleted = jsonObject.optBoolean("Deleted");
            read = jsonObject.optBoolean("Read");
        }

        @Override
        public String toString() {
            return "NotificationDetails{" +
                    "sequence=" + sequence +
                    ", type=" + type +
                    ", serviceCode='" + serviceCode + '\'' +
                    ", serviceDataKey='" + serviceDataKey + '\'' +
                    ", startDate=" + startDate +
                    ", endDate=" + endDate +
                    ", filter=" + filter +
                    ", extraData='" + extraData + '\'' +
                    ", deleted='" + deleted + '\'' +
                    ", read='" + read + '\'' +
                    '}';
        }

        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("Sequence", sequence);
                jsonObject.put("Type", type);
                // A null string, such as one left by the no-argument constructor, removes its key
                // instead of setting it, so that key is absent from the output.
                jsonObject.put("ServiceCode", serviceCode);
                jsonObject.put("ServiceDataKey", serviceDataKey);
                jsonObject.put("StartDate", startDate);
                jsonObject.put("EndDate", endDate);
                // The raw map is written first and replaced below when present. A null filter
                // removes the key, so Filter is absent.
                jsonObject.put("Filter", filter);
                if (null != filter) {
                    JSONObject jsonObjectFilter = new JSONObject();
                    Set<String> keySet = filter.keySet();
                    for (String key : keySet) {
                        List<String> devices = filter.get(key);
                        // Keys with a null or empty list are left out, so an empty list read by
                        // the constructor is dropped on the way back out.
                        if (null != devices && devices.size() > 0) {
                            JSONArray jsonArray = new JSONArray();
                            for (String device : devices) {
                                jsonArray.put(device);
                            }
                            jsonObjectFilter.put(key, jsonArray);
                        }
                    }

                    jsonObject.put("Filter", jsonObjectFilter);
                }
                jsonObject.put("ExtraData", extraData);
                jsonObject.put("Deleted", deleted);
                jsonObject.put("Read", read);
            } catch (JSONException e) {
                // On failure the partly built object is still returned.
                e.printStackTrace();
            }
            return jsonObject;
        }

    }
}
