package com.ido.news.splashlibrary.bean;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the splash library's bean of the ad server's JSON reply (read through Gson): the
 * fields the presenter reads.
 */
public class BeanResponse {
  private int statusCode;
  private String errorMsg;
  private List<Data> data;

  public int getStatusCode() {
    return statusCode;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  public List<Data> getData() {
    return data;
  }

  public static class Data {
    private boolean adIsOpen;
    private String adSupportType;
    private String adVid;
    private Map<String, Object> extendDataMap;
    private Map<String, String> oldSelfDataMap;

    public boolean isAdIsOpen() {
      return adIsOpen;
    }

    public String getAdSupportType() {
      return adSupportType;
    }

    public String getAdVid() {
      return adVid;
    }

    public Map<String, Object> getExtendDataMap() {
      return extendDataMap;
    }

    public Map<String, String> getOldSelfDataMap() {
      return oldSelfDataMap;
    }
  }
}
