/*
 * Holds an application's id and key as two mutable strings, filled by the constructor and
 * changeable through the setters.
 */
package com.misarel.gsp.android.base.entity;

/**
 * 数据实体类 - 应用信息
 */
public class GspApplication implements Cloneable {

  private String gspAppId = null;
  private String gspAppKey = null;

  public GspApplication(String gspAppId, String gspAppKey) {
    super();
    this.gspAppId = gspAppId;
    this.gspAppKey = gspAppKey;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Object.clone makes a shallow copy, so the clone points at the same immutable String objects.
    return (GspApplication) super.clone();
  }

  public String getGspAppId() {
    return gspAppId;
  }

  public String getGspAppKey() {
    return gspAppKey;
  }

  public void setGspAppId(String gspAppId) {
    this.gspAppId = gspAppId;
  }

  public void setGspAppKey(String gspAppKey) {
    this.gspAppKey = gspAppKey;
  }

}
