/*
 * Parses one JSON object into a record of two flags and five integers: result, use_item, level,
 * the current, high and mode stage numbers, and a stage time. objectFromJson reads all seven keys
 * first and only then calls the setters, so a missing key or wrong type throws JSONException and
 * nothing half-filled is returned. Null or empty input returns null.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StageInfo {

	/**
	 * The booleans start false and the ints start zero until objectFromJson or the setters assign
	 * them.
	 */
	private boolean result;
	private boolean use_item;
	private int level;
	private int current_stage;
	private int high_stage;
	private int stage_mode;
	private int stage_time;

	public static StageInfo objectFromJson(String stageInfoJson)
			throws JSONException {

		StageInfo stageInfoObj = null;

		// Null or empty input returns null, while whitespace-only text passes and fails in the
		// JSONObject constructor.
		if (stageInfoJson != null && !stageInfoJson.equals("")) {

			stageInfoObj = new StageInfo();

			JSONObject jsonObj = new JSONObject(stageInfoJson);

			boolean result = jsonObj.getBoolean("result");
			boolean use_item = jsonObj.getBoolean("use_item");
			int level = jsonObj.getInt("level");
			int current_stage = jsonObj.getInt("current_stage");
			int high_stage = jsonObj.getInt("high_stage");
			int stage_mode = jsonObj.getInt("stage_mode");
			// stage_time is an int, so getInt truncates a fractional JSON value: 45.8 becomes 45.
			int stage_time = jsonObj.getInt("stage_time");

			stageInfoObj.setResult(result);
			stageInfoObj.setUseItem(use_item);
			stageInfoObj.setLevel(level);
			stageInfoObj.setCurrentStage(current_stage);
			stageInfoObj.setHighStage(high_stage);
			stageInfoObj.setStageMode(stage_mode);
			stageInfoObj.setStageTime(stage_time);
		}

		return stageInfoObj;
	}

	public int getCurrentStage() {
		return current_stage;
	}

	public int getHighStage() {
		return high_stage;
	}

	public int getLevel() {
		return level;
	}

	public int getStageMode() {
		return stage_mode;
	}

	public int getStageTime() {
		return stage_time;
	}

	public boolean isResult() {
		return result;
	}

	public boolean isUseItem() {
		return use_item;
	}

	public StageInfo() {
		super();

	}

	public void setCurrentStage(int current_stage) {
		this.current_stage = current_stage;
	}

	public void setHighStage(int high_stage) {
		this.high_stage = high_stage;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public void setStageMode(int stage_mode) {
		this.stage_mode = stage_mode;
	}

	public void setStageTime(int stage_time) {
		this.stage_time = stage_time;
	}

	public void setUseItem(boolean use_item) {
		this.use_item = use_item;
	}

}
