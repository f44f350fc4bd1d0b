/*
 * Sets up the crash-reporting SDK with an app ID and debug mode on, both when the uni-app
 * application is created and when a sub-process starts.
 */
package com.pelrevex.plugin.bugly;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * 崩溃上传bugly
 */

public class XmBuglyProxy implements UniAppHookProxy {

  @Override
  public void onSubProcessCreate(Application application) {
    CrashReport.initCrashReport(application, "YOUR_BUGLY_APP_ID", true);//初始化SDK
  }

  @Override
  public void onCreate(Application application) {
    CrashReport.initCrashReport(application, "YOUR_BUGLY_APP_ID", true);//初始化SDK
  }
}
