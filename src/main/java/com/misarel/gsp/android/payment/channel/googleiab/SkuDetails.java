/*
 * Parses one Google Play product-details JSON string into fields that the getters return, and
 * keeps the raw text for getOrgData and toString. The one-argument constructor passes the item
 * type "inapp" to the two-argument one. That constructor reads each field with optString and
 * derives the numeric price from the micros string.
 */
package com.misarel.gsp.android.payment.channel.googleiab;

import org.json.JSONException;
import org.json.JSONObject;

/**商品信息
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPriceLable;
    String mTitle;
    String mDescription;
    String mJson;
    String mCurrency=null;
    String mAmountMicros=null;
    double mPrice=0;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        // Only malformed JSON throws JSONException here. Missing keys do not, because optString
        // substitutes a default.
        JSONObject o = new JSONObject(mJson);

        mSku = o.optString("productId"); //商品ID
        mType = o.optString("type");    //类型(inapp)
        mPriceLable = o.optString("price"); //格式化的价格标签. 如:￥1
        mTitle = o.optString("title"); //标题
        mDescription = o.optString("description"); //描述

        mCurrency=o.optString("price_currency_code");
        mAmountMicros=o.optString("price_amount_micros");
        // Micros are millionths of the currency unit, so "1990000" gives 1990000 / 1000000.0 =
        // 1.99. A non-numeric or absent value makes Long.valueOf throw NumberFormatException
        // rather than JSONException.
        mPrice=Long.valueOf(mAmountMicros)/1000000.0;
    }

    public String getAmountMicros() {
        return mAmountMicros;
    }
    public String getCurrency() {
        return mCurrency;
    }
    public String getDescription() {
        return mDescription;
    }
    public String getOrgData() {
        return mJson;
    }
    public double getPrice() {
        return mPrice;
    }
    public String getPriceLable() {
        return mPriceLable;
    }
    public String getSku() {
        return mSku;
    }
    public String getTitle() {
        return mTitle;
    }
    public String getType() {
        return mType;
    }

    @Override
    public String toString(){
        return "SkuDetails:" + mJson;
    }
}
