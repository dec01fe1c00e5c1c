/*
 * Static helpers that describe the device and build for the crash and usage uploads. Text values
 * pass through valueOrDefault or truncate, so null and empty inputs become fixed markers instead
 * of blanks. The Build fields are read once, when the class loads.
 */
package com.ralronia.aegis.workers;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;

import java.lang.reflect.Field;

abstract class DeviceInfo {

  public static final String manufacturer = valueOrDefault(Build.MANUFACTURER);
  public static final String brand = valueOrDefault(Build.BRAND);
  public static final String model = valueOrDefault(Build.MODEL);
  public static final String device = valueOrDefault(Build.DEVICE);
  public static final String product = valueOrDefault(Build.PRODUCT);

  public static String valueOrDefault(String data) {
    // E.g. null gives NULLSTR, an empty string gives EMPTYSTR, and any other value is returned as
    // is.
    return data == null ? "NULLSTR" : data.isEmpty() ? "EMPTYSTR" : data;
  }

  public static String getPrimaryAbi() {
    String abi = null;
    try {
      // With no listed ABI the index throws, abi stays null, and truncate reports NULLSTR.
      abi = Build.SUPPORTED_ABIS[0];
    } catch (Exception ignore) {
    }
    return DeviceInfo.truncate(abi, 20);
  }

  public static String getDeviceType(Context context) {
    if (isTelevision(context)) {
      return "television";
    }

    return "mobile";
  }

  public static String truncate(String text, int maxLength) {
    if (text == null) {
      return "NULLSTR";
    }
    if (maxLength <= 0) {
      return "INVALIDINDEX";
    }
    // Keeps at most maxLength characters, e.g. a 25-character value with limit 20 keeps the first
    // 20.
    return text.substring(0, Math.min(text.length(), maxLength));
  }

  public static String getSecondaryAbi() {
    String abi = null;
    try {
      // A device with a single supported ABI has no index 1, so this reports NULLSTR.
      abi = Build.SUPPORTED_ABIS[1];
    } catch (Exception ignore) {
    }
    return DeviceInfo.truncate(abi, 20);
  }

  public static String getInstallerPackage(Context context) {
    try {
      String packageName = context.getPackageName();
      String vendor = context.getPackageManager().getInstallerPackageName(packageName);
      return valueOrDefault(vendor);
    } catch (Exception e) {
      // Any exception from the lookup reports NA.
      return "NA";
    }
  }

  /**
   * Reads the DEBUG constant from the BuildConfig class named after the package, using reflection;
   * a null context or any lookup failure reports true.
   */
  public static boolean isDebugBuild(Context context) {
    if (context == null) {
      return true;
    }
    try {
      Class<?> clazz;
      String packageName = context.getPackageName();
      String buildConfigPath = packageName + ".BuildConfig";

      clazz = Class.forName(buildConfigPath);
      Field field = clazz.getField("DEBUG");
      return field.getBoolean(null);
    } catch (Exception ignore) {
    }
    return true;
  }

  /**
   * Compares the current UI mode type with the television type; getDeviceType turns the result
   * into one of its two labels.
   */
  public static boolean isTelevision(Context context) {
    return ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType()
        == Configuration.UI_MODE_TYPE_TELEVISION;
  }

  // reported as signed when the app is not debuggable
  public static boolean isSigned(Context context) {
    if (context == null) {
      return false;
    }
    return !((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
  }
}
