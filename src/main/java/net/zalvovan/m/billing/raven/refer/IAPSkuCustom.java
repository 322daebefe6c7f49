package net.zalvovan.m.billing.raven.refer;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Alternate product model with flat display fields. Rewards are held as one raw string, and score
 * defaults to 0.
 */
@Deprecated
public class IAPSkuCustom {
	private String itemId = "";
	private String productId = "";
	private String amount = "";
	private String currencyCd = "";
	private String currencySymbol = "";
	private String dispAmount = "";
	private String dispName = "";
	private String dispNote = "";
	private String dispDeco = "";
	private String dispDesc = "";
	private String boldFlag = "";
	private String markCode = "";
	private String discountRate = "";
	private String imgUrl = "";
	private String itemType = "";
	private String rewards = "";

	private String productTypeCd = "";
	private Float score = 0f;
	
	public IAPSkuCustom(){
		
	}

    /***********************************************
     * 인앱상품의 결제 금액.
     ***********************************************
     @return String 인앱상품의 결제금액.
     ***********************************************/
	public String getAmount() {
		return amount;
	}

    /***********************************************
     * 인앱상품의 굵은 글씨 여부.
     ***********************************************
     @return String 인앱상품의 굵은글씨 여부 값.
     ***********************************************/
	public String getBoldFlag() {
		return boldFlag;
	}

    /***********************************************
     * 인앱상품의 통화 코드.
     ***********************************************
     @return String 인앱상품의 통화 코드.
     ***********************************************/
	public String getCurrencyCd() {
		return currencyCd;
	}

    /***********************************************
     * 인앱상품 결제금액의 통화기호.
     ***********************************************
     @return String 인앱상품의 통화기호.
     ***********************************************/
	public String getCurrencySymbol() {
		return currencySymbol;
	}

    /***********************************************
     * 인앱상품의 표시금액 .
     ***********************************************
     @return String 인앱상품의 표시금액 .
     ***********************************************/
	public String getDispAmount() {
		return dispAmount;
	}

    /***********************************************
     * 인앱상품의 꾸미기.
     ***********************************************
     @return String 인앱상품등록시 설정된 꾸미기 값.
     ***********************************************/
	public String getDispDeco() {
		return dispDeco;
	}

    /***********************************************
     * 인앱상품의 상품 설명.
     ***********************************************
     @return String 인앱상품등록시 설정된 상품 설명 값.
     ***********************************************/
	public String getDispDesc() {
		return dispDesc;
	}

    /***********************************************
     * 인앱상품의 이름.
     ***********************************************
     @return String 인앱상품등록시 사용된 이름.
     ***********************************************/
	public String getDispName() {
		return dispName;
	}

    /***********************************************
     * 상품에 대한 설명.
     ***********************************************
     @return String 인앱상품등록시 사용된 설명.
     ***********************************************/
	public String getDispNote() {
		return dispNote;
	}

    /***********************************************
     * 상품의 할인율. 
     ***********************************************
     @return String 인앱상품등록시 사용된 할인율 값.
     ***********************************************/
	public String getDsntRate() {
		return discountRate;
	}

    /***********************************************
     * 상품에 표시할 이미지 URL.
     ***********************************************
     @return String 인앱상품등록시 사용된 URL값.
     ***********************************************/
	public String getImgUrl() {
		return imgUrl;
	}

    /***********************************************
     * 인앱상품의 아이템 아이디.
     ***********************************************
     @return String 인앱상품의 아이템 아이디 값.
     ***********************************************/
	public String getItemId() {
		return itemId;
	}

    /***********************************************
     * 상품 타입.
     ***********************************************
     @return String 상품 타입 값 (subs 또는 inapp).
     ***********************************************/
	public String getItemType() {
		return itemType;
	}

    /***********************************************
     * JSONObject로 변환한다.
     ***********************************************
     @return JSONObject : JSONObject 데이터.
     ***********************************************/
	public JSONObject getJSONObject() {
		JSONObject item = new JSONObject();
		try {
			item.put("PRODUCT_NO", itemId);
			item.put("CURRENCY_CD", currencyCd);
			item.put("CURRENCY_SYMBOL", URLEncoder.encode(currencySymbol, "UTF-8"));
			item.put("AMOUNT", amount);
			item.put("DISP_AMOUNT", URLEncoder.encode(dispAmount, "UTF-8"));
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
		return item;
	}

    /***********************************************
     * 상품의 마크 코드.
     ***********************************************
     @return String 상품등록시 사용된 마크 코드 값.
     ***********************************************/
	public String getMarkCd() {
		return markCode;
	}

    /***********************************************
     * 인앱상품의 등록코드 값을 리턴한다.
     ***********************************************
     @return String 인앱상품의 등록코드.
     ***********************************************/
	public String getProductId() {
		return productId;
	}

	public String getProductTypeCd() {
		return productTypeCd;
	}

    /***********************************************
     * 보상 아이템.
     ***********************************************
     @return String 상품등록시 사용된 보상아이템.
     ***********************************************/
	public String getRewards() {
		return rewards;
	}

	public Float getScore() {
		return score;
	}

    /***********************************************
     * 인앱상품의 결제금액을 설정한다.
     ***********************************************
     @param amount 인앱상품의 결제 금액 값.
     ***********************************************/
	public void setAmount(String $amount) {
		amount = $amount;
	}

    /***********************************************
     * 인앱상품의 통화코드값을 설정한다.
     ***********************************************
     @param currencyCd 결제 금액에 대한 통화코드.
     ***********************************************/
	public void setCurrencyCd(String currencyCd1) {
		currencyCd = currencyCd1;
	}

    /***********************************************
     * 인앱상품의 통화기호를 설정한다.
     ***********************************************
     @param currencySymbol 결제 금액에 대한 통화 기호.
     ***********************************************/
	public void setCurrencySymbol(String currencySymbol1) {
		currencySymbol = currencySymbol1;
	}

    /***********************************************
     * 인앱상품의 표시 금액값을 설정한다.
     ***********************************************
     @param dispAmount 상품 등록 정보에 대한 표시 금액.
     ***********************************************/
	public void setDispAmount(String $dispAmount) {
		dispAmount = $dispAmount;
	}

    /***********************************************
     * 인앱상품의 아이템 아이디를 설정함.
     ***********************************************
     @param itemId 아이템 아이디 값.
     ***********************************************/
	public void setItemId(String itemId1) {
		itemId = itemId1;
	}

    /***********************************************
     * 마켓 인앱상품코드를 설정함.
     ***********************************************
     @param productId 상품코드.
     ***********************************************/
	public void setProductId(String productId1) {
		productId = productId1;
	}
	
	/**
	 * The full static form. Values are written raw, and REWARD_ITEM is the raw rewards string
	 * rather than an array.
	 */
	public static JSONObject getJSONObject(IAPSkuCustom iapSkuCustom) {
		JSONObject object = new JSONObject();
		
		try {
			object.put("PRODUCT_NO", iapSkuCustom.getItemId());
			object.put("STORE_PRODUCT_NO", iapSkuCustom.getProductId());
			object.put("AMOUNT", iapSkuCustom.getAmount());
			object.put("CURRENCY_CD", iapSkuCustom.getCurrencyCd());
			object.put("CURRENCY_SYMBOL", iapSkuCustom.getCurrencySymbol());
			object.put("DISP_AMOUNT", iapSkuCustom.getDispAmount());
			object.put("PRODUCT_NAME", iapSkuCustom.getDispName());
			object.put("PRODUCT_NOTE", iapSkuCustom.getDispNote());
			object.put("PRODUCT_DECO", iapSkuCustom.getDispDeco());
			object.put("PRODUCT_DESC", iapSkuCustom.getDispDesc());
			object.put("BOLD_FLAG", iapSkuCustom.getBoldFlag());
			object.put("MARK_CD", iapSkuCustom.getMarkCd());
			object.put("IMG_URL", iapSkuCustom.getImgUrl());
			object.put("DISCOUNT_RATE", iapSkuCustom.getDsntRate());

			// PRODUCT_TYPE_CD carries itemType ("subs", "inapp" or ""), not the productTypeCd
			// field.
			object.put("PRODUCT_TYPE_CD", iapSkuCustom.getItemType());
			object.put("SCORE", iapSkuCustom.getScore());
			
			object.put("REWARD_ITEM", iapSkuCustom.getRewards());
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
		
		return object;
	}
	
	/**
	 * Reads camelCase keys, and each field is assigned only when its key exists, so absent keys
	 * keep the "" or 0 defaults.
	 */
	public IAPSkuCustom(JSONObject root) {
		if(true == root.has("productCode")){
			itemId = root.optString("productCode");
		}
		if(true == root.has("marketProductCode")){
			productId = root.optString("marketProductCode");
		}
		if(true == root.has("amount")){
			amount = root.optString("amount");
		}
		if(true == root.has("currencyCode")){
			currencyCd = root.optString("currencyCode");
		}
		if(true == root.has("currencySymbol")){
			currencySymbol = root.optString("currencySymbol");
		}
		if(true == root.has("languageCode")){
			root.optString("languageCode");
		}
		if(true == root.has("productName")){
			dispName = root.optString("productName");
		}
		if(true == root.has("productNote")){
			dispNote = root.optString("productNote");
		}
		
		if(true == root.has("productDeco")){
			dispDeco = root.optString("productDeco");
		}
		if(true == root.has("productDesc")){
			dispDesc = root.optString("productDesc");
		}
		if(true == root.has("boldFlag")){
			boldFlag = root.optString("boldFlag");
		}
		if(true == root.has("markCode")){
			markCode = root.optString("markCode");
		}
		if(true == root.has("discountRate")){
			discountRate = root.optString("discountRate");
		}
		if(true == root.has("imgUrl")){
			imgUrl = root.optString("imgUrl");
		}
		if(true == root.has("supplyItems")){
			rewards = root.optString("supplyItems");
		}
		// The score is parsed from its string form. A non-numeric value throws
		// NumberFormatException out of the constructor, and a JSON null becomes the text "null",
		// which also fails to parse.
		if(true == root.has("score")){
			score = Float.parseFloat(root.optString("score"));
		}
		// Presence of "productTypeCode" drives both assignments, but productTypeCd is taken from
		// the uppercase "PRODUCT_TYPE_CD" key and becomes "" when that key is missing.
		if(true == root.has("productTypeCode")){
			productTypeCd = root.optString("PRODUCT_TYPE_CD");
			String type = root.optString("productTypeCode");
			if(type.equalsIgnoreCase("SSP")) {
				itemType = "subs";
			} else {
				itemType = "inapp";
			}
		}
		
		// Always derived from symbol plus amount, so a "$" symbol with amount "4.99" shows
		// "$4.99". Either part can be "" when its key was absent.
		dispAmount = currencySymbol + amount;
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
