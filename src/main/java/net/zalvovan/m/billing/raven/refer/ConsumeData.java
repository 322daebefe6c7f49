/*
 * Parses a billing server's verification response into a status code, a list of per-transaction
 * Result entries and a filtered list of purchases. The constructor runs parseServerResponse once,
 * and that call sets every getter's value; afterwards only setConsumeData changes anything.
 * parseResCode reads the status first, then parseResults reads the results array, and the
 * isPurchase flag decides which entries also become PurchaseImpl objects.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeData {
	public static final String TAG = "ConsumeData";
	
	/**
	 * Inner (non-static) class, so instances need an enclosing ConsumeData; parseResults sets
	 * originalTransactionId after construction because the constructor has no slot for it.
	 */
	public class Result {
		public long transactionId;
		public long originalTransactionId;
		public int result;
		//subscription
		public String expiryDatetime;
		public int paymentState;
		
		public Result(long id, int result, String expiryDatetime, int paymentState){
			transactionId = id;
			this.result = result;
			this.expiryDatetime = expiryDatetime;
			this.paymentState = paymentState;
		}
	}
	
	private boolean purchase = true;
	private List<Purchase> purchases;
	/**
	 * Status code: the server's resCode, -1 when that key is absent, -9000 for an empty response,
	 * -9999 when the response is not valid JSON, and -999 when the results array can't be read.
	 */
	private int result = -1;
	
	private List<Result> results;
	
	public ConsumeData(boolean isPurchase, String serverData) {
	    Log.d(TAG, "isPurchase : " + isPurchase + "\n" + "serverResponse : " + serverData);
		purchases = new ArrayList<Purchase>();
		results = new ArrayList<Result>();
		purchase = isPurchase;
		parseServerResponse(serverData);
	}

    /***********************************************
     * JSONObject를 ConsumeData 객체로 변환함.
     ***********************************************
      @param jsonStr : JSONString.
      @return ConsumeData
     ***********************************************/
	public static ConsumeData getObject(String jsonStr) {
		try {
			JSONObject root = new JSONObject(jsonStr);
			
			// A missing isPurchased gives false and a missing serverResponse gives "", which the
			// constructor turns into result -9000.
			boolean isPurchased = root.optBoolean("isPurchased");
			String serverResponse = root.optString("serverResponse");
			
			return new ConsumeData(isPurchased, serverResponse);
			
		} catch (Throwable t) {
			// A malformed jsonStr comes out as the JSONException itself, thrown unchecked, not as
			// a ConsumeData holding an error code.
			throw sneakyThrow(t);
		}
	}

    /***********************************************
     * 서버 인증 결과에 따른 구매내역.
     ***********************************************
      @return List<Purchase> : 구매데이터.
     ***********************************************/
	public List<Purchase> getConsumeData() {
		return purchases;
	}
	
	/***********************************************
     * 서버인증 결과.
     ***********************************************
      @return result 서버 인증 응답 정보를 int값으로 반환. 0일 경우 성공 그외 오류.
     ***********************************************/
	public int getResult() {
		return result;
	}
	
	public List<Result> getResults() {
		return results;
	}
	
	/***********************************************
     * 서버인증 결과.
     ***********************************************
      @return 서버 인증에 대한 결과값.
         구매인증 결과일 경우 true.
         구매확인 인증 결과일 경우 false.
     ***********************************************/
	public boolean isPurchase() {
		return purchase;
	}
	
	public void setConsumeData(List<Purchase> datas ) {
		// Clears and refills the same list object, so a list already taken from getConsumeData
		// sees the new contents.
		purchases.clear();
		purchases.addAll(datas);
	}

	private int parseResCode(String response) throws JSONException {
		int resCode = -1;
		
		if(null != response || response.length() > 0) {
			JSONObject root = new JSONObject(response);
			if(root.has("resCode")) {
				resCode = root.optInt("resCode", -1);
			}
		}
		
		return resCode;
	}
	
	private List<Result> parseResults(String response) {
		List<Result> list = new ArrayList<Result>();
		try {
			JSONObject root = new JSONObject(response);
			JSONArray array = root.getJSONArray("results");
			for (int i = 0; i < array.length(); i++) {
				JSONObject node = array.getJSONObject(i);
				
				long transactionId = 0;
				// originTransactionId wins over transactionId when both exist; with neither, the
				// id stays 0.
				if(node.has("originTransactionId")) {
					// For compatibility
					transactionId = Long.parseLong(node.optString("originTransactionId", "0"));
				}else if(node.has("transactionId")) {
					transactionId = Long.parseLong(node.optString("transactionId", "0"));
				}
				
				int result = node.optInt("result", -1);
				
				String expiryDatetime = node.optString("expiryTimeMillis", "0");
				int paymentState = node.optInt("paymentState", -1);

				Result data = new Result(transactionId, result, expiryDatetime, paymentState);
				data.originalTransactionId = Long.parseLong(node.optString("originalTransactionId", "0"));
				
				list.add(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Runs after parseServerResponse has stored resCode, so it overwrites the 0:
			// {"resCode":0} with no results array ends with result -999 and empty lists.
			result = -999; // result code for JSON Parsing error
		}
		return list;
	}
	
	private void parseServerResponse(String response) {
		if(TextUtils.isEmpty(response)) { // empty response
			result = -9000;
		} else {
			try {
				int resCode = parseResCode(response);
				result = resCode;
	
				if( resCode == 0 ) {
					// ok
					List<Result> resultList = parseResults(response);
					
					if( resultList.size() > 0 ) {
						for(Result iterator : resultList) {
							// An entry joins purchases when its result is 0, 2, 8 or 800 to 810,
							// or always when isPurchase is false; results 0, 5 and 805 with
							// isPurchase true give two purchases and three results.
							if(iterator.result == 0 || iterator.result == 2 || iterator.result == 8
					             || (iterator.result >= 800 && iterator.result <= 810) || !purchase) { // 성공 계열 결과이거나 구매확인 인증일 경우 구매 목록에 추가한다.
								// This local named purchase hides the boolean field inside the
								// block; the field was already read in the condition above.
								PurchaseImpl purchase = new PurchaseImpl();
								purchase.setTransactionId(iterator.transactionId);

								purchase.setPaymentState(iterator.paymentState);

								purchases.add(purchase);
							}

							results.add(iterator);
						}
					}
				// 실패 시 구매확인 인증이면 모든 결과를 구매 목록에 저장.
				} else if (resCode != 0 && purchase == false) {
					// Only reached when isPurchase is false; with isPurchase true a nonzero
					// resCode leaves both lists empty.
					List<Result> resultList = parseResults(response);

					if (resultList.size() > 0) {
						for (Result iterator : resultList) {

							PurchaseImpl purchase = new PurchaseImpl();
							purchase.setTransactionId(iterator.transactionId);

							purchase.setPaymentState(iterator.paymentState);

							purchases.add(purchase);
							results.add(iterator);
						}
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Only parseResCode's JSONException gets here, since parseResults catches its own;
				// both lists stay empty.
				result = -9999; // result code for response parsing error
			}
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
	
}
