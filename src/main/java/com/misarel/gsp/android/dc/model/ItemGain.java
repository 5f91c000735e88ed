/*
 * Parses one JSON object into a record of nine values: category, item id and name, a source
 * string, a count, a level and three stage numbers. objectFromJson reads every key before any
 * setter runs, so a missing key or an unconvertible number throws JSONException and the half-built
 * instance is discarded. Null or empty input returns null instead.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemGain {

	private String category;
	private String item_id;
	private String item_name;
	private String source;
	private int num;
	private int level;
	/**
	 * The zero defaults apply only to instances built by hand, because objectFromJson always
	 * overwrites them from the three required stage keys.
	 */
	private int current_stage = 0;
	private int high_stage = 0;
	private int stage_mode = 0;

	public static ItemGain objectFromJson(String itemGainJson)
			throws JSONException {

		ItemGain itemGainObj = null;

		// This check does not catch whitespace-only input, which makes the JSONObject constructor
		// throw.
		if (itemGainJson != null && !itemGainJson.equals("")) {

			itemGainObj = new ItemGain();

			JSONObject jsonObj = new JSONObject(itemGainJson);

			String category = jsonObj.getString("category");
			String item_id = jsonObj.getString("item_id");
			String item_name = jsonObj.getString("item_name");
			String source = jsonObj.getString("source");
			// getInt truncates a fractional value, so a num of 3.7 in the JSON is stored as 3.
			int num = jsonObj.getInt("num");
			int level = jsonObj.getInt("level");
			int current_stage = jsonObj.getInt("current_stage");
			int high_stage = jsonObj.getInt("high_stage");
			int stage_mode = jsonObj.getInt("stage_mode");

			itemGainObj.setCategory(category );
			itemGainObj.setItemId(item_id );
			itemGainObj.setItemName(item_name );
			itemGainObj.setSource(source);
			itemGainObj.setNum(num);
			itemGainObj.setLevel(level );
			itemGainObj.setCurrentStage(current_stage );
			itemGainObj.setHighStage(high_stage);
			itemGainObj.setStageMode(stage_mode);
		}

		return itemGainObj;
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
	public String getSource() {
		return source;
	}

	public int getStageMode() {
		return stage_mode;
	}
	/**
	 * Leaves strings null and numbers zero, so fill it through the setters or use objectFromJson.
	 */
	public ItemGain() {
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

	public void setSource(String source) {
		this.source = source;
	}

	public void setStageMode(int stage_mode) {
		this.stage_mode = stage_mode;
	}
}
