/*
 * Parses one JSON object into a record of a module name, two level and experience pairs
 * (lv1/lv1_exp and lv2/lv2_exp), a source string and a date_time string. objectFromJson reads all
 * seven keys before any setter runs, so one missing key throws JSONException and nothing is
 * returned, while null or empty input returns null.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelUp {

	private String module;
	private int lv1;
	private int lv1_exp;
	private int lv2;
	private int lv2_exp;
	private String source;
	/**
	 * Kept as the raw JSON string, with no date parsing or format check here.
	 */
	private String date_time;

	public static LevelUp objectFromJson(String levelupJson)
			throws JSONException {

		LevelUp levelupObj = null;

		if (levelupJson != null && !levelupJson.equals("")) {

			levelupObj = new LevelUp();

			JSONObject jsonObj = new JSONObject(levelupJson);

			// The keys are read in a different order from the fields, which has no effect because
			// each value goes to its own setter.
			int lv1 = jsonObj.getInt("lv1");
			int lv1_exp = jsonObj.getInt("lv1_exp");
			int lv2 = jsonObj.getInt("lv2");
			int lv2_exp = jsonObj.getInt("lv2_exp");
			String source = jsonObj.getString("source");
			String date_time = jsonObj.getString("date_time");
			String module = jsonObj.getString("module");

			levelupObj.setLv1(lv1);
			levelupObj.setLv1_exp(lv1_exp);
			levelupObj.setLv2(lv2);
			levelupObj.setLv2_exp(lv2_exp);
			levelupObj.setSource(source);
			// The setter and getter use the name Datetime while the JSON key is date_time.
			levelupObj.setDatetime(date_time);
			levelupObj.setModule(module);
		}

		return levelupObj;
	}



	public String getDatetime() {
		return date_time;
	}



	public int getLv1() {
		return lv1;
	}



	public int getLv1_exp() {
		return lv1_exp;
	}



	public int getLv2() {
		return lv2;
	}



	public int getLv2_exp() {
		return lv2_exp;
	}



	public String getModule() {
		return module;
	}



	public String getSource() {
		return source;
	}



	public LevelUp() {
		super();
	}

	public void setDatetime(String date_time) {
		this.date_time = date_time;
	}

	public void setLv1(int lv1) {
		this.lv1 = lv1;
	}

	public void setLv1_exp(int lv1_exp) {
		this.lv1_exp = lv1_exp;
	}

	public void setLv2(int lv2) {
		this.lv2 = lv2;
	}

	public void setLv2_exp(int lv2_exp) {
		this.lv2_exp = lv2_exp;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public void setSource(String source) {
		this.source = source;
	}

}
