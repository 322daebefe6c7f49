/*
 * Holds one store catalog product and converts it to and from an uppercase-key JSON form.
 * IAPSku(JSONObject) fills fields from a catalog object, deriving itemType from PRODUCT_TYPE_CD
 * and dispAmount from the currency symbol and amount, while setters and the copy constructor fill
 * or adjust the rest. Two serializers write the fields back out: the instance getJSONObject
 * URL-encodes the symbol and display amount and writes the product type, and the static
 * getJSONObject writes raw values plus SOURCE and the reward array.
 */
package net.zalvovan.m.billing.raven.refer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product catalog entry. Every string field defaults to "" rather than null. source defaults to
 * "zalvovan" and kindType to "D", and subscription fields are only emitted in JSON when kindType
 * is "P".
 */
public class IAPSku {
	/**
	 * Inner (non-static) class, so each Reward needs an enclosing IAPSku; addRewards creates them
	 * from REWARD_ITEM elements.
	 */
	public class Reward {
		private String itemId = "";
		private String itemName = "";
		
		public Reward(String itemId, String itemName) {
			this.itemId = itemId;
			this.itemName = itemName;
		}

        /***********************************************
         * 보상 아이템 아이디.
         ***********************************************
         @return String 보상 아이템 아이디.
         ***********************************************/
		public String getItemId() {
			return itemId;
		}

        /***********************************************
         * 보상 아이템 이름.
         ***********************************************
         @return String 보상 아이템 이름.
         ***********************************************/
		public String getItemName() {
			return itemName;
		}
		
		/**
		 * Uses the same ITEMID and ITEMNAME keys that addRewards reads, so a reward written here
		 * reads back unchanged. A JSONException from put is only printed, and the object is
		 * returned with whatever was added before it.
		 */
		public JSONObject getJSONObject() {
			JSONObject object = new JSONObject();
			try {
				object.put("ITEMID", itemId);
				object.put("ITEMNAME", itemName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}
	}
	
	private String itemId = "";
	private String productId = "";
	private String amount = "";
	private String currencyCd = "";
	private String currencySymbol = "";
	private String dispAmount = "";
	private String dispName = "";
	private String dispNote = "";
	private String discountRate = "";
	private String imgUrl = "";
	/**
	 * Written out only by the static serializer under SOURCE.
	 */
	private String source = "zalvovan";
	private String itemType = "";
    /**
     * Only "P", in any case, makes the serializers emit the subscription keys. No setter exists,
     * so this changes only through the JSON or copy constructor.
     */
    private String kindType = "D";
	/**
	 * Mutable list handed out as is by getRewards and shared, not duplicated, by the copy
	 * constructor.
	 */
	private List<Reward> rewards = new ArrayList<>();

    /**
     * The JSON constructor never reads subscriptionPeriod or the four introductory fields below;
     * they get values only from their setters or the copy constructor.
     */
    private String subscriptionPeriod = "";
	private String freeTrialPeriod = "";
	private String dispIntroductoryAmount = "";
	private String introductoryAmount = "";
	private String introductoryPriceCycles = "";
	private String introductoryPricePeriod = "";

    /**
     * The group fields and the upgrade and downgrade options have no setters; only the JSON
     * constructor, when KIND_TYPE is present, and the copy constructor fill them.
     */
    private String subscriptionGroupId = "";
    private String subscriptionGroupName = "";
    private int subscriptionGroupLevel = 0;
    private String subscriptionUpgradeOption = "";
    private String subscriptionDowngradeOption = "";
	
	/**
	 * Every field keeps its declared default, and with no kindType setter this object stays "D",
	 * so neither serializer ever writes its subscription keys.
	 */
	public IAPSku(){
		
	}
	
	/**
	 * A null array, as when REWARD_ITEM is missing or not an array, adds nothing. Elements are
	 * read one at a time: an element that is not an object is printed and skipped while the others
	 * are kept, and a missing ITEMID or ITEMNAME becomes "".
	 */
	private void addRewards(JSONArray array) {		
		if(array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject rewardItem = array.getJSONObject(i);
					Reward item = new Reward(rewardItem.optString("ITEMID"), 
							rewardItem.optString("ITEMNAME"));
					rewards.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

    /***********************************************
     * 상품가.
     ***********************************************
     @return String 상품 가격.
     ***********************************************/
	public String getAmount(){
		return amount;
	}

    /***********************************************
     * 통화 코드.
     ***********************************************
     @return String 통화 코드.
     ***********************************************/
	public String getCurrencyCd(){
		return currencyCd;
	}

    /***********************************************
     * 인앱상품 통화 기호.
     ***********************************************
     @return String 인앱 통화기호.
     ***********************************************/
	public String getCurrencySymbol(){
		return currencySymbol;
	}

    /***********************************************
     * dispAmount 상품 표시금액.
     ***********************************************
     @return String 표시금액.
     ***********************************************/
	public String getDispAmount(){
		return dispAmount;
	}

    /***********************************************
     * 표시용 초기 할인 가격.
     ***********************************************
     @return String 표시용 초기 할인 가격.
     ***********************************************/
	public String getDispIntroductoryAmount(){
		return dispIntroductoryAmount;
	}

    /***********************************************
     * 상품명.
     ***********************************************
     @return String 상품명.
     ***********************************************/
	public String getDispName(){
		return dispName;
	}

    /***********************************************
     * 상품설명.
     ***********************************************
     @return String 상품설명.
     ***********************************************/
	public String getDispNote(){
		return dispNote;
	}

    /***********************************************
     * 할인율.
     ***********************************************
     @return String 할인율.
     ***********************************************/
	public String getDsntRate(){
		return discountRate;
	}

    /***********************************************
     * 무료 체험 기간.
     ***********************************************
     @return String 무료 체험 기간.
     ***********************************************/
	public String getFreeTrialPeriod(){
		return freeTrialPeriod;
	}

    /***********************************************
     * 상품 이미지.
     ***********************************************
     @return String 상품에 표시할 이미지 URL.
     ***********************************************/
	public String getImgUrl(){
		return imgUrl;
	}

    /***********************************************
     * 초기 할인 가격.
     ***********************************************
     @return String 초기 할인 가격.
     ***********************************************/
	public String getIntroductoryAmount(){
		return introductoryAmount;
	}

    /***********************************************
     * 초기 할인 가격 적용 횟수.
     ***********************************************
     @return String 초기 할인 가격 적용 횟수.
     ***********************************************/
	public String getIntroductoryPriceCycles(){
		return introductoryPriceCycles;
	}

    /***********************************************
     * 초기 할인 가격 적용 기간.
     ***********************************************
     @return String 초기 할인 가격 적용 기간.
     ***********************************************/
	public String getIntroductoryPricePeriod(){
		return introductoryPricePeriod;
	}

    /***********************************************
     * 인앱상품 번호.
     ***********************************************
     @return String 인앱상품 번호.
     ***********************************************/
	public String getItemId(){
		return itemId;
	}

    /***********************************************
     * 인앱상품 타입.
     ***********************************************
     @return String 상품 타입.
     ***********************************************/
	public String getItemType(){
		return itemType;
	}

    /***********************************************
     * JSONObject로 변환함.
     ***********************************************
     @return JSONObject : JSONObject 데이터.
     ***********************************************/
	public JSONObject getJSONObject() {
		// Differs from the static getJSONObject: it URL-encodes two values and writes
		// PRODUCT_TYPE_CD, but it writes neither SOURCE nor REWARD_ITEM.
		JSONObject object = new JSONObject();
		
		try {
			object.put("PRODUCT_NO", itemId);
			object.put("STORE_PRODUCT_NO", productId);
			object.put("AMOUNT", amount);
			object.put("CURRENCY_CD", currencyCd);
			// URLEncoder turns characters other than letters, digits and . - * _ into %XX UTF-8
			// escapes and spaces into +, so a dispAmount of "$1.99" is written as "%241.99". Every
			// Java platform must support UTF-8, so the checked encoding exception is not expected
			// here.
			object.put("CURRENCY_SYMBOL", URLEncoder.encode(currencySymbol, "UTF-8"));
			object.put("DISP_AMOUNT", URLEncoder.encode(dispAmount, "UTF-8"));
			object.put("PRODUCT_NAME", dispName);
			object.put("PRODUCT_NOTE", dispNote);
			object.put("DISCOUNT_RATE", discountRate);
			object.put("IMG_URL", imgUrl);
			// Writes the mapped itemType ("subs", "inapp", or "" when never set), not the code
			// first read from PRODUCT_TYPE_CD.
			object.put("PRODUCT_TYPE_CD", itemType);
            object.put("KIND_TYPE", kindType);
            // equalsIgnoreCase, so "p" counts too; for the default "D" the object ends at
            // KIND_TYPE.
            if(kindType.equalsIgnoreCase("P")) {
				object.put("SUBSCRIPTION_GROUP_NAME", subscriptionGroupName);
				object.put("SUBSCRIPTION_GROUP_ID", subscriptionGroupId);
				object.put("SUBSCRIPTION_GROUP_LEVEL", subscriptionGroupLevel);
				object.put("UPGRADE_TYPE", subscriptionUpgradeOption);
				object.put("DOWNGRADE_TYPE", subscriptionDowngradeOption);
				object.put("SUBSCRIPTION_PERIOD", subscriptionPeriod);
                object.put("FREE_TRIAL_PERIOD", freeTrialPeriod);
                object.put("DISP_INTRODUCTORY_AMOUNT", dispIntroductoryAmount);
                object.put("INTRODUCTORY_AMOUNT", introductoryAmount);
                object.put("INTRO_CYCLES", introductoryPriceCycles);
                object.put("INTRO_PERIOD", introductoryPricePeriod);
			}
			
		} catch (Throwable t) {
			// A failure from put or encode leaves the method as the original throwable, unchecked,
			// instead of returning a partial object.
			throw sneakyThrow(t);
		} 
		return object;
	}

    /***********************************************
     * 인앱상품 구분.
     ***********************************************
     @return String 인앱상품 구분값.
     ***********************************************/
	public String getKindType(){
		return kindType;
	}

    /***********************************************
     * 상품 코드 : 스토어 인앱상품 코드.
     ***********************************************
     @return String 인앱상품 코드.
     ***********************************************/
	public String getProductId(){
		return productId;
	}

    /***********************************************
     * 보상 정보.
     ***********************************************
     @return List<IAPSku.Reward> 보상 정보 값.
     ***********************************************/
	public List<IAPSku.Reward> getRewards(){
		// Returns the internal list itself, so adding to or clearing it changes this product and
		// any IAPSku copied from it.
		return rewards;
	}

    /***********************************************
     * 상점정보.
     ***********************************************
     @return String 상품 구분 정보.
     ***********************************************/
	public String getSource(){
		return source;
	}

    /***********************************************
     * 다운그레이드 방법.
     ***********************************************
     @return String 다운그레이드 방법.
     ***********************************************/
	public String getSubscriptionDowngradeOption() { return subscriptionDowngradeOption; }

    /***********************************************
     * 구독그룹 ID.
     ***********************************************
     @return String 구독그룹 ID값.
     ***********************************************/
    public String getSubscriptionGroupId() { return subscriptionGroupId; }

    /***********************************************
     * 구독그룹 레벨.
     ***********************************************
     @return int 구독그룹 레벨값.
     ***********************************************/
	public int getSubscriptionGroupLevel() { return subscriptionGroupLevel; }

    /***********************************************
     * 구독그룹 명.
     ***********************************************
     @return String 구독그룹 명.
     ***********************************************/
	public String getSubscriptionGroupName() { return subscriptionGroupName; }

    /***********************************************
     * 정기결제결제간격.
     ***********************************************
     @return String 구독 주기 정보.
     ***********************************************/
	public String getSubscriptionPeriod(){
        return subscriptionPeriod;
    }

    /***********************************************
     * 업그레이드 방법.
     ***********************************************
     @return String 업그레이드 방법.
     ***********************************************/
	public String getSubscriptionUpgradeOption() { return subscriptionUpgradeOption; }

    /***********************************************
     * 인앱상품 결제 금액 설정.
     ***********************************************
     @param amount 인앱상품 금액.
     ***********************************************/
	public void setAmount(String amount){
		this.amount = amount;
	}

    /***********************************************
     * 통화코드.
     ***********************************************
     @param currencyCd 통화 코드.
     ***********************************************/
	public void setCurrencyCd(String currencyCd){
		this.currencyCd = currencyCd;
	}
	
	public void setCurrencySymbol(String currencySymbol){
		this.currencySymbol = currencySymbol;
	}

    /***********************************************
     * dispAmount : 상품 정보에 대한 표시금액을 설정함.
     ***********************************************
     @param dispAmount 상품 정보에 대한 표시금액.
     ***********************************************/
	public void setDispAmount(String dispAmount){
		this.dispAmount = dispAmount;
	}

    /***********************************************
     * dispIntroductoryAmount : 표시용 초기 할인 가격을 설정함.
     ***********************************************
     @param dispIntroductoryAmount 표시용 초기 할인 가격.
     ***********************************************/
	public void setDispIntroductoryAmount(String dispIntroductoryAmount){
		this.dispIntroductoryAmount = dispIntroductoryAmount;
	}

    /***********************************************
     * 상품명을 설정함.
     ***********************************************
     @param dispName 상품명.
     ***********************************************/
	public void setDispName(String dispName){
		this.dispName = dispName;
	}

    /***********************************************
     * 상품 정보.
     ***********************************************
     @param dispNote 설정할 상품 정보.
     ***********************************************/
	public void setDispNote(String dispNote){
		this.dispNote = dispNote;
	}

    /***********************************************
     * 할인율.
     ***********************************************
     @param discountRate 설정할 할인율.
     ***********************************************/
	public void setDsntRate(String discountRate){
		this.discountRate = discountRate;
	}

    /***********************************************
     * 무료 체험 기간을 설정함.
     ***********************************************
     @param freeTrialPeriod 무료 체험 기간.
     ***********************************************/
	public void setFreeTrialPeriod(String freeTrialPeriod){
		this.freeTrialPeriod = freeTrialPeriod;
	}

    /***********************************************
     * 상품에 표시할 이미지 URL.
     ***********************************************
     @param imgUrl 설정할 이미지 URL.
     ***********************************************/
	public void setImgUrl(String imgUrl){
		this.imgUrl = imgUrl;
	}

    /***********************************************
     * 초기 할인 가격을 설정함.
     ***********************************************
     @param introductoryAmount 초기 할인 가격.
     ***********************************************/
	public void setIntroductoryAmount(String introductoryAmount){
		this.introductoryAmount = introductoryAmount;
	}

    /***********************************************
     * 초기 할인 가격 적용 횟수를 설정함.
     ***********************************************
     @param introductoryPriceCycles 초기 할인 가격 적용 횟수.
     ***********************************************/
	public void setIntroductoryPriceCycles(String introductoryPriceCycles){
		this.introductoryPriceCycles = introductoryPriceCycles;
	}

    /***********************************************
     * 초기 할인 가격 적용 기간을 설정함.
     ***********************************************
     @param introductoryPricePeriod 초기 할인 가격 적용 기간.
     ***********************************************/
	public void setIntroductoryPricePeriod(String introductoryPricePeriod){
		this.introductoryPricePeriod = introductoryPricePeriod;
	}
	
	public void setItemId(String itemId){
		this.itemId = itemId;
	}

    /***********************************************
     * 스토어 인앱상품코드를 설정함.
     ***********************************************
     @param productId 상품코드.
     ***********************************************/
	public void setProductId(String productId){
		this.productId = productId;
	}

    /***********************************************
     * 상점정보.
     ***********************************************
     @param source 상품 구분 정보.
     ***********************************************/
	public void setSource(String source){
		// Apart from the copy constructor, the only way to change source from its default.
		this.source = source;
	}

    /***********************************************
     * 구독주기 설정.
     ***********************************************
     @param subscriptionPeriod 구독 주기.
     ***********************************************/
	public void setSubscriptionPeriod(String subscriptionPeriod){
        this.subscriptionPeriod = subscriptionPeriod;
    }
	
	/**
	 * Reads everything through the getters and writes values raw, so a symbol such as "$" stays
	 * "$" here while the instance method writes "%24".
	 */
	public static JSONObject getJSONObject(IAPSku sku) {
		JSONObject object = new JSONObject();
		
		try {
			object.put("PRODUCT_NO", sku.getItemId());
			object.put("STORE_PRODUCT_NO", sku.getProductId());
			object.put("AMOUNT", sku.getAmount());
			object.put("CURRENCY_CD", sku.getCurrencyCd());
			object.put("CURRENCY_SYMBOL", sku.getCurrencySymbol());
			object.put("DISP_AMOUNT", sku.getDispAmount());
			object.put("PRODUCT_NAME", sku.getDispName());
			object.put("PRODUCT_NOTE", sku.getDispNote());
			object.put("IMG_URL", sku.getImgUrl());
			object.put("DISCOUNT_RATE", sku.getDsntRate());
			// SOURCE appears only in this serializer's output.
			object.put("SOURCE", sku.getSource());
            object.put("KIND_TYPE", sku.getKindType());
            // Same case-insensitive P test as the instance method, so both serializers agree on
            // when the subscription keys appear.
            if(sku.getKindType().equalsIgnoreCase("P")) {
				object.put("SUBSCRIPTION_GROUP_NAME", sku.getSubscriptionGroupName());
				object.put("SUBSCRIPTION_GROUP_ID", sku.getSubscriptionGroupId());
				object.put("SUBSCRIPTION_GROUP_LEVEL", sku.getSubscriptionGroupLevel());
				object.put("UPGRADE_TYPE", sku.getSubscriptionUpgradeOption());
				object.put("DOWNGRADE_TYPE", sku.getSubscriptionDowngradeOption());
				object.put("SUBSCRIPTION_PERIOD", sku.getSubscriptionPeriod());
                object.put("FREE_TRIAL_PERIOD", sku.getFreeTrialPeriod());
                object.put("DISP_INTRODUCTORY_AMOUNT", sku.getDispIntroductoryAmount());
                object.put("INTRODUCTORY_AMOUNT", sku.getIntroductoryAmount());
                object.put("INTRO_CYCLES", sku.getIntroductoryPriceCycles());
                object.put("INTRO_PERIOD", sku.getIntroductoryPricePeriod());
			}
			
			// Always written, as an empty array when there are no rewards, in the ITEMID/ITEMNAME
			// form that addRewards reads back.
			JSONArray array = new JSONArray();
			for (Reward reward : sku.getRewards()) {
				array.put(reward.getJSONObject());
			}
			object.put("REWARD_ITEM", array);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
		
		return object;
	}
	
	/**
	 * Reads the uppercase catalog keys. Missing strings become "" through optString. source is not
	 * read, so it keeps "zalvovan".
	 */
	public IAPSku(JSONObject root) {
		// optString gives "" for a missing key and turns a non-string value, such as a number,
		// into its text.
		itemId = root.optString("PRODUCT_NO"); 
		productId = root.optString("STORE_PRODUCT_NO");
		dispName = root.optString("PRODUCT_NAME");
		dispNote = root.optString("PRODUCT_NOTE"); 
		amount = root.optString("AMOUNT");
		
		currencyCd = root.optString("CURRENCY_CD");
		currencySymbol = root.optString("CURRENCY_SYMBOL");
		discountRate = root.optString("DISCOUNT_RATE");
		imgUrl = root.optString("IMG_URL");
		
		addRewards(root.optJSONArray("REWARD_ITEM"));
		
		// Without PRODUCT_TYPE_CD, itemType stays "". With it, only "SSP" in any case maps to
		// "subs", and every other value, even an empty one, maps to "inapp".
		if(root.has("PRODUCT_TYPE_CD")) {
			String type = root.optString("PRODUCT_TYPE_CD");
			if(type.equalsIgnoreCase("SSP")) {
				itemType = "subs";
			} else {
				itemType = "inapp";
			}
		}
		
		// Computed once, after both parts are read: symbol "$" and amount "1.99" give "$1.99", and
		// two missing keys give "". Later setAmount or setCurrencySymbol calls do not recompute
		// it.
		dispAmount = currencySymbol + amount;

        // Without KIND_TYPE the group fields keep their defaults and kindType stays "D", so the
        // serializers omit the subscription keys.
        if(root.has("KIND_TYPE")) {
            this.kindType = root.optString("KIND_TYPE", "D");
            this.subscriptionGroupId = root.optString("SUBSCRIPTION_GROUP_ID");
            this.subscriptionGroupName = root.optString("SUBSCRIPTION_GROUP_NAME");
            // A missing or non-numeric value gives 0.
            this.subscriptionGroupLevel = root.optInt("SUBSCRIPTION_GROUP_LEVEL");
            this.subscriptionUpgradeOption = root.optString("UPGRADE_TYPE");
            this.subscriptionDowngradeOption = root.optString("DOWNGRADE_TYPE");
            freeTrialPeriod = root.optString("INTRO_PERIOD");
        }
	}
	
	/**
	 * Copies field by field through the getters. Strings cannot change, so sharing them has no
	 * effect, but rewards ends up as the same list object, so reward changes show in both
	 * products.
	 */
	public IAPSku(IAPSku sku){
		itemId = sku.getItemId();
		productId = sku.getProductId();
		amount = sku.getAmount();
		currencyCd = sku.getCurrencyCd();
		currencySymbol = sku.getCurrencySymbol();
		dispAmount = sku.getDispAmount();
		dispName = sku.getDispName();
		dispNote = sku.getDispNote();
		discountRate = sku.getDsntRate();
		imgUrl = sku.getImgUrl();
		rewards = sku.getRewards();
		source = sku.getSource();
		itemType = sku.getItemType();
        kindType = sku.getKindType();
		subscriptionPeriod = sku.getSubscriptionPeriod();
		freeTrialPeriod = sku.getFreeTrialPeriod();
		dispIntroductoryAmount = sku.getDispIntroductoryAmount();
		introductoryAmount = sku.getIntroductoryAmount();
		introductoryPriceCycles = sku.getIntroductoryPriceCycles();
		introductoryPricePeriod = sku.getIntroductoryPricePeriod();
        subscriptionGroupId = sku.getSubscriptionGroupId();
        subscriptionGroupName = sku.getSubscriptionGroupName();
        subscriptionGroupLevel = sku.getSubscriptionGroupLevel();
        subscriptionUpgradeOption = sku.getSubscriptionUpgradeOption();
        subscriptionDowngradeOption = sku.getSubscriptionDowngradeOption();
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to T is erased at run time, so t is thrown unchanged. The RuntimeException
		// return type lets callers write throw sneakyThrow(t), so the compiler treats the catch
		// branch as ending.
		throw (T) t;
	}
}
