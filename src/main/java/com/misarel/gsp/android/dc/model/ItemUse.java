/*
 * Parses one JSON object into a record of nine values: category, item id and name, a use string, a
 * count, a level and three stage numbers. All keys are read before any setter is called, so a
 * missing key makes objectFromJson throw JSONException and no partly filled object is returned.
 * Null or empty input returns null, so callers must check the result before use.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemUse {

	private String category;
	private String item_id;
	private String item_name;
	private String use;
	private int num;
	private int level;
	/**
	 * Every successful objectFromJson call overwrites these because the keys are required, so the
	 * zeros only show on instances built with the constructor.
	 */
	private int current_stage = 0;
	private int high_stage = 0;
	private int stage_mode = 0;

	public static ItemUse objectFromJson(String itemuseJson)
			throws JSONException {

		ItemUse itemuseObj = null;

		// Null and empty input are handled here, while whitespace-only text passes and fails in
		// the JSONObject constructor.
		if (itemuseJson != null && !itemuseJson.equals("")) {

			itemuseObj = new ItemUse();

			JSONObject jsonObj = new JSONObject(itemuseJson);

			String category = jsonObj.getString("category");
			String item_id = jsonObj.getString("item_id");
			String item_name = jsonObj.getString("item_name");
			// The JSON key is exactly use, and getString throws JSONException if it is absent.
			String use = jsonObj.getString("use");
			int num = jsonObj.getInt("num");
			int level = jsonObj.getInt("level");
			int current_stage = jsonObj.getInt("current_stage");
			int high_stage = jsonObj.getInt("high_stage");
			int stage_mode = jsonObj.getInt("stage_mode");

			itemuseObj.setCategory(category);
			itemuseObj.setItemId(item_id);
			itemuseObj.setItemName(item_name);
			itemuseObj.setUse(use);
			itemuseObj.setNum(num);
			itemuseObj.setLevel(level);
			itemuseObj.setCurrentStage(current_stage);
			itemuseObj.setHighStage(high_stage);
			itemuseObj.setStageMode(stage_mode);
		}

		return itemuseObj;
	}

	public String getCategory() {
		return category;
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

	public int getNum() {
		return num;
	}

	public int getStageMode() {
		return stage_mode;
	}

	public String getUse() {
		return use;
	}

	public ItemUse() {
		super();
	}

	public void setCategory(String category) {
		this.category = category;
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

	public void setNum(int num) {
		this.num = num;
	}

	public void setStageMode(int stage_mode) {
		this.stage_mode = stage_mode;
	}

	public void setUse(String use) {
		this.use = use;
	}

}
