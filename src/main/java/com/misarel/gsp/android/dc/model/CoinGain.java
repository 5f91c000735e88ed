/*
 * Parses one JSON object into a flat record of thirteen values: module, category, item id and
 * name, cost, count, two coin amounts, currency, level and three stage numbers. objectFromJson
 * reads all thirteen keys before calling any setter, so a missing key or a value getInt cannot
 * convert throws JSONException and no partly filled object escapes. Null or empty input returns
 * null, so callers must null-check the result. Unlike CoinConsume there is no revenue_cost and
 * there are no account amounts, and every numeric field is an int.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinGain {

	private String module;
	private String category;
	private String item_id;
	private String item_name;
	private int cost;
	private int num;
	private int coin1;
	private int coin2;
	private String currency;
	private int level;
	/**
	 * These zero defaults are never visible after objectFromJson, which always sets the stage
	 * fields from required keys; they apply only to instances built by hand.
	 */
	private int current_stage = 0;
	private int high_stage = 0;
	private int stage_mode = 0;

	public static CoinGain objectFromJson(String coingainJson)
			throws JSONException {

		CoinGain coingainObj = null;

		// The guard returns null rather than throwing, and whitespace-only text passes it and then
		// fails in the JSONObject constructor.
		if (coingainJson != null && !coingainJson.equals("")) {

			coingainObj = new CoinGain();

			JSONObject jsonObj = new JSONObject(coingainJson);

			String module = jsonObj.getString("module");
			String category = jsonObj.getString("category");
			String item_id = jsonObj.getString("item_id");
			String item_name = jsonObj.getString("item_name");
			// getInt truncates a fractional JSON number, so 12.9 becomes 12.
			int cost = jsonObj.getInt("cost");
			int num = jsonObj.getInt("num");
			int coin1 = jsonObj.getInt("coin1");
			int coin2 = jsonObj.getInt("coin2");
			String currency = jsonObj.getString("currency");
			int level = jsonObj.getInt("level");
			int current_stage = jsonObj.getInt("current_stage");
			int high_stage = jsonObj.getInt("high_stage");
			int stage_mode = jsonObj.getInt("stage_mode");

			coingainObj.setModule(module);
			coingainObj.setCategory(category);
			coingainObj.setItemId(item_id);
			coingainObj.setItemName(item_name);
			coingainObj.setCost(cost);
			coingainObj.setNum(num);
			coingainObj.setCoin1(coin1);
			coingainObj.setCoin2(coin2);
			coingainObj.setCurrency(currency);
			coingainObj.setLevel(level);
			coingainObj.setCurrentStage(current_stage);
			coingainObj.setHighStage(high_stage);
			coingainObj.setStageMode(stage_mode);
		}

		return coingainObj;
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

	public String getModule() {
		return module;
	}

	public int getNum() {
		return num;
	}

	public int getStageMode() {
		return stage_mode;
	}

	public CoinGain() {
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

	public void setModule(String module) {
		this.module = module;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setStageMode(int stage_mode) {
		this.stage_mode = stage_mode;
	}
}
