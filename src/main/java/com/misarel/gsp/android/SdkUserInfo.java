/*
 * Holds one user's profile and session data in mutable form, filled through setters and read
 * through getters. No validation or conversion happens, so each getter returns exactly what the
 * last matching setter stored, and an instance reflects only the values that were explicitly set
 * on it.
 */
package com.misarel.gsp.android;

public class SdkUserInfo {
    /**
     * String fields stay null until their setter is called, so readers should expect null for
     * anything the producer did not fill in.
     */
    private String id;
    private String userName;
    private String token;
    private String nickName;
    private String avatar;
    private String gender;
    private String area;
    /**
     * Primitive fields default to 0 until set. Nothing in this class fixes the unit of
     * created_date, so keep whatever unit the code that fills it uses.
     */
    private long   created_date;
    private int    level;

    public String getArea() {
        return area;
    }

    public String getAvatar() {
        return avatar;
    }

    public long getCreated_date() {
        return created_date;
    }

    public String getGender() {
        return gender;
    }

    public String getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public String getNickName() {
        return nickName;
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCreated_date(long created_date) {
        this.created_date = created_date;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
