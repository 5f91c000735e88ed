/*
 * Parses one JSON object into a snapshot of fourteen values: a new-user flag, VIP level, two coin
 * balances, level, friendship, energy, exp, friend and active-friend counts, two login counts and
 * two stage numbers. objectFromJson reads all fourteen keys before any setter runs, so a missing
 * key throws JSONException and no partly filled object is returned, while null or empty input
 * returns null. Each value has a plain getter and a companion _S getter that returns the same
 * value as text, for callers that need strings.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 数据分析口记录的用户状态统计模型 
 */

public class UserStatus {

	/**
	 * None of these fields has an initialiser, so an instance built by hand reports false and zero
	 * until the setters run.
	 */
	private boolean is_new;
	private int vip_level;
	private int game_coin; // 主货币
	private int happy_coin; // 第二货币
	private int level;
	private int friendship; // 友情点
	private int energy; // 精力
	private int exp; // 体验
	private int friend_num; // 好友数量
	private int friend_active_num;
	private int login_num; // 登陆数
	private int total_num; // 累计登陆数
	private int current_stage; // 当前关卡
	private int high_stage; // 最高关卡

	public static UserStatus objectFromJson(String userStatusJson)
			throws JSONException {

		UserStatus userStatusObj = null;

		// Null or empty input returns null, while whitespace-only text passes and fails in the
		// JSONObject constructor.
		if (userStatusJson != null && !userStatusJson.equals("")) {

			userStatusObj = new UserStatus();

			JSONObject jsonObj = new JSONObject(userStatusJson);

			// getBoolean needs the is_new key to be present, and each getInt below likewise throws
			// JSONException for a missing key and truncates a fractional number: an energy of 7.5
			// becomes 7.
			boolean is_new = jsonObj.getBoolean("is_new");
			int vip_level = jsonObj.getInt("vip_level");
			int game_coin = jsonObj.getInt("game_coin");
			int happy_coin = jsonObj.getInt("happy_coin");
			int level = jsonObj.getInt("level");
			int friendship = jsonObj.getInt("friendship");
			int energy = jsonObj.getInt("energy");
			int exp = jsonObj.getInt("exp");
			int friend_num = jsonObj.getInt("friend_num");
			int friend_active_num = jsonObj.getInt("friend_active_num");
			int login_num = jsonObj.getInt("login_num");
			int total_num = jsonObj.getInt("total_num");
			int current_stage = jsonObj.getInt("current_stage");
			int high_stage = jsonObj.getInt("high_stage");

			userStatusObj.setIsNew(is_new);
			userStatusObj.setVipLevel(vip_level);
			userStatusObj.setGameCoin(game_coin);
			userStatusObj.setHappyCoin(happy_coin);
			userStatusObj.setLevel(level);
			userStatusObj.setFriendship(friendship);
			userStatusObj.setEnergy(energy);
			userStatusObj.setExp(exp);
			userStatusObj.setFriendNum(friend_num);
			userStatusObj.setFriendActiveNum(friend_active_num);
			userStatusObj.setLoginNum(login_num);
			userStatusObj.setTotalNum(total_num);
			userStatusObj.setCurrentStage(current_stage);
			userStatusObj.setHighStage(high_stage);
		}

		return userStatusObj;
	}

	public int getCurrentStage() {
		return current_stage;
	}

	/**
	 * String.valueOf gives the plain decimal form, so 120 becomes "120" and -3 becomes "-3", and
	 * the same holds for each _S getter below.
	 */
	public String getCurrentStage_S() {
		return String.valueOf(current_stage);
	}

	public int getEnergy() {
		return energy;
	}

	public String getEnergy_S() {
		return String.valueOf(energy);
	}

	public int getExp() {
		return exp;
	}

	public String getExp_S() {
		return String.valueOf(exp);
	}

	public int getFriendActiveNum() {
		return friend_active_num;
	}

	public String getFriendActiveNum_S() {
		return String.valueOf(friend_active_num);
	}

	public int getFriendNum() {
		return friend_num;
	}

	public String getFriendNum_S() {
		return String.valueOf(friend_num);
	}

	public int getFriendship() {
		return friendship;
	}

	public String getFriendship_S() {
		return String.valueOf(friendship);
	}

	public int getGameCoin() {
		return game_coin;
	}

	public String getGameCoin_S() {
		return String.valueOf(game_coin);
	}

	public int getHappyCoin() {
		return happy_coin;
	}

	public String getHappyCoin_S() {
		return String.valueOf(happy_coin);
	}

	public int getHighStage() {
		return high_stage;
	}

	public String getHighStage_S() {
		return String.valueOf(high_stage);
	}

	public int getLevel() {
		return level;
	}

	public String getLevel_S() {
		return String.valueOf(level);
	}

	public int getLoginNum() {
		return login_num;
	}

	public String getLoginNum_S() {
		return String.valueOf(login_num);
	}

	public int getTotalNum() {
		return total_num;
	}

	public String getTotalNum_S() {
		return String.valueOf(total_num);
	}

	public int getVipLevel() {
		return vip_level;
	}

	public String getVipLevel_S() {
		return String.valueOf(vip_level);
	}

	public boolean isNew() {
		return is_new;
	}

	/**
	 * Produces the same text that String.valueOf(is_new) would: "true" or "false".
	 */
	public String isNew_S() {
		return is_new ? "true" : "false";
	}

	public void setCurrentStage(int current_stage) {
		this.current_stage = current_stage;
	}

	public void setEnergy(int energy) {
		this.energy = energy;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

	public void setFriendActiveNum(int friend_active_num) {
		this.friend_active_num = friend_active_num;
	}

	public void setFriendNum(int friend_num) {
		this.friend_num = friend_num;
	}

	public void setFriendship(int friendship) {
		this.friendship = friendship;
	}

	public void setGameCoin(int game_coin) {
		this.game_coin = game_coin;
	}

	public void setHappyCoin(int happy_coin) {
		this.happy_coin = happy_coin;
	}

	public void setHighStage(int high_stage) {
		this.high_stage = high_stage;
	}

	public void setIsNew(boolean is_new) {
		this.is_new = is_new;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLoginNum(int login_num) {
		this.login_num = login_num;
	}

	public void setTotalNum(int total_num) {
		this.total_num = total_num;
	}

	public void setVipLevel(int vip_level) {
		this.vip_level = vip_level;
	}

	/**
	 * Leaves every field at its Java default, so use objectFromJson or the setters to fill it.
	 */
	public UserStatus() {
		super();

	}
}
