/*
 * A plain data holder for one product: string fields with getters and setters, plus orgData, which
 * holds an untyped object.
 */
package com.misarel.gsp.android.payment;

/** 商品的相关数据
 *
 */
public class Sku {
	/**
	 * Package-private, so code in this package can fill the fields directly without the setters.
	 */
	String currency,
	description,
	price,
	priceLabel,
	skuId,
	title,
	type;
	/**
	 * Untyped, and returned exactly as set.
	 */
	Object orgData;
	
	public String getCurrency() {
		return currency;
	}
	public String getDescription() {
		return description;
	}
	public Object getOrgData() {
		return orgData;
	}
	public String getPrice() {
		return price;
	}
	public String getPriceLabel() {
		return priceLabel;
	}
	public String getSkuId() {
		return skuId;
	}
	public String getTitle() {
		return title;
	}
	public String getType() {
		return type;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setOrgData(Object orgData) {
		this.orgData = orgData;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public void setPriceLabel(String priceLabel) {
		this.priceLabel = priceLabel;
	}
	public void setSkuId(String skuId) {
		this.skuId = skuId;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setType(String type) {
		this.type = type;
	}
}
