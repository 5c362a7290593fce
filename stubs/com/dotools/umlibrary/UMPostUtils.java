/*
 * Each call appends one tag string, mostly with its event or flag, to the shared static list in
 * call order; the appKey and contexts are not kept.
 */
package com.dotools.umlibrary;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's Umeng analytics library (com.dotools.umlibrary), which cannot be had.
 * Every call is recorded in {@link #recorded}; nothing is sent. onKillProcess ends the process.
 */
public class UMPostUtils {
  public static final List<String> recorded = new ArrayList<>();

  private static void record(String call) {
    recorded.add(call);
  }

  public static void preInit(Context context, String appKey, String channel) {
    record("preInit:" + channel);
  }

  public static void init(Context context) {
    record("init");
  }

  public static void setDebugLog(boolean debug) {
    record("setDebugLog:" + debug);
  }

  public static void onEvent(Context context, String event) {
    record("onEvent:" + event);
  }

  public static void onEventMap(Context context, String event, Map<String, String> map) {
    record("onEventMap:" + event + ":" + map);
  }

  public static void onActivityResume(Context context) {
    record("onActivityResume");
  }

  public static void onActivityPause(Context context) {
    record("onActivityPause");
  }

  public static void submitPolicyGrant(Context context, boolean granted) {
    record("submitPolicyGrant:" + granted);
  }

  public static void onKillProcess(Context context) {
    record("onKillProcess");
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
