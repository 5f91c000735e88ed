/*
 * Parses one JSON object into a flat record of fifteen values: item identity, cost, counts, two
 * integer coin amounts, currency, two float account amounts, level and three stage numbers.
 * objectFromJson reads every key before it calls any setter, so a missing or unconvertible key
 * throws JSONException and the new object is never returned. Null or empty input yields null
 * instead of an object, so callers need to check for that.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinConsume {

	private String category;
	private String item_id;
	private String item_name;
	private int cost;
	private int revenue_cost;
	private int num;
	private int coin1;
	private int coin2;
	private String currency;
	/**
	 * Stored as a float even though the JSON value is read as a double, so large or finely
	 * fractional amounts lose precision.
	 */
	private float main_account;
	private float second_accound;
	private int level;
	/**
	 * The zero defaults only matter for instances built with the constructor and setters, because
	 * objectFromJson always overwrites these three from required JSON keys.
	 */
	private int current_stage = 0;
	private int high_stage = 0;
	private int stage_mode = 0;

	public static CoinConsume objectFromJson(String coinconsumeJson)
			throws JSONException {

		CoinConsume coinconsumeObj = null;

		// Null and the empty string both yield null, while whitespace-only text gets past here and
		// fails in the JSONObject constructor.
		if (coinconsumeJson != null && !coinconsumeJson.equals("")) {

			coinconsumeObj = new CoinConsume();

			JSONObject jsonObj = new JSONObject(coinconsumeJson);

			String category = jsonObj.getString("category");
			String item_id = jsonObj.getString("item_id");
			String item_name = jsonObj.getString("item_name");
			int cost = jsonObj.getInt("cost");
			int revenue_cost = jsonObj.getInt("revenue_cost");
			int num = jsonObj.getInt("num");
			int coin1 = jsonObj.getInt("coin1");
			int coin2 = jsonObj.getInt("coin2");
			String currency = jsonObj.getString("currency");
			// The JSON keys must match these spellings exactly, including second_accound, and a
			// missing key makes getDouble or getInt throw.
			double main_account = jsonObj.getDouble("main_account");
			double second_accound = jsonObj.getDouble("second_accound");
			int level = jsonObj.getInt("level");
			int current_stage = jsonObj.getInt("current_stage");
			int high_stage = jsonObj.getInt("high_stage");
			int stage_mode = jsonObj.getInt("stage_mode");

			coinconsumeObj.setCategory(category);
			coinconsumeObj.setItemId(item_id);
			coinconsumeObj.setItemName(item_name);
			coinconsumeObj.setCost(cost);
			coinconsumeObj.setRevenueCost(revenue_cost);
			coinconsumeObj.setNum(num);
			coinconsumeObj.setCoin1(coin1);
			coinconsumeObj.setCoin2(coin2);
			coinconsumeObj.setCurrency(currency);
			// This narrowing cast from double to float can change values: 16777217.0, for example,
			// is stored as 16777216.0f because a float keeps only 24 significant bits.
			coinconsumeObj.setMainAccount((float) main_account);
			coinconsumeObj.setSecondAccound((float) second_accound);
			coinconsumeObj.setLevel(level);
			coinconsumeObj.setCurrentStage(current_stage);
			coinconsumeObj.setHighStage(high_stage);
			coinconsumeObj.setStageMode(stage_mode);

		}

		return coinconsumeObj;
	}

	public String getCategory() {
		return category;
	}



	public int getCoin1() {
		return coin1;
	}

	public int getCoin2() {
		return coin2;
	}

	public int getCost() {
		return cost;
	}

	public String getCurrency() {
		return currency;
	}

	public int getCurrentStage() {
		return current_stage;
	}

	public int getHighStage() {
		return high_stage;
	}

	public String getItemId() {
		return item_id;
	}

	public String getItemName() {
		return item_name;
	}

	public int getLevel() {
		return level;
	}

	public float getMainAccount() {
		return main_account;
	}

	public int getNum() {
		return num;
	}

	public int getRevenueCost() {
		return revenue_cost;
	}

	public float getSecondAccound() {
		return second_accound;
	}

	public int getStageMode() {
		return stage_mode;
	}

	/**
	 * Leaves strings null and numbers zero until the setters run.
	 */
	public CoinConsume() {
		super();
	}

	public void setCategory(String category) {
		this.category = category;
	}


	public void setCoin1(int coin1) {
		this.coin1 = coin1;
	}

	public void setCoin2(int coin2) {
		this.coin2 = coin2;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setCurrentStage(int current_stage) {
		this.current_stage = current_stage;
	}

	public void setHighStage(int high_stage) {
		this.high_stage = high_stage;
	}

	public void setItemId(String item_id) {
		this.item_id = item_id;
	}

	public void setItemName(String item_name) {
		this.item_name = item_name;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setMainAccount(float main_account) {
		this.main_account = main_account;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setRevenueCost(int revenue_cost) {
		this.revenue_cost = revenue_cost;
	}

	public void setSecondAccound(float second_accound) {
		this.second_accound = second_accound;
	}

	public void setStageMode(int stage_mode) {
		this.stage_mode = stage_mode;
	}

}
