/*
 * Combines several environment checks into a one-byte status encoded in Base64. A static block
 * tries to load the native library vdomain and records the outcome in nativeLoaded. The lists
 * returned by the native methods a, b and c are used as package names to look up, and the result
 * of q is ORed into isFlagged. The method t is only called to see whether it links. getStatusCode
 * runs isFlagged, which does work only after a successful load, and adds a netstat scan for two
 * port strings.
 */
package com.ralronia.aegis.analytics.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppAnalytics {
    /**
     * Only the static initializer sets this field. It stays false if loadLibrary threw, and
     * isFlagged then returns false at once.
     */
    public static boolean nativeLoaded;

    static {
        try {
            System.loadLibrary("vdomain");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError ex) {
            // A load failure is logged and swallowed, so class initialization still succeeds.
            Log.d("AppAnalytics", Log.getStackTraceString(ex));
        }
    }

    // Looks for any of the listed ports in the netstat output.
    public static boolean hasDebugPortOpen() {
        String[] ports = new String[]{"27042", "27043"};
        // Each output line is matched as plain text, so a port string anywhere in a line counts.
        // The method returns true on the first hit, and any exception, including a failed exec,
        // gives false.
        try {
            Process process = Runtime.getRuntime().exec("netstat -an");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                for (int i = 0; i < 2; ++i) {
                    String port = ports[i];
                    if (!line.contains(port)) continue;
                    return true;
                }
            }
            bufferedReader.close();
        }
        catch (Exception ex) {}
        return false;
    }

    @Keep
    private static native ArrayList<String> a();

    @Keep
    private static native ArrayList<String> b();

    @Keep
    private static native ArrayList<String> c();

    @Keep
    private static native boolean q();

    @Keep
    private static native String t();

    public final boolean hasGroupBPackages(Context context) {
        ArrayList<String> packages = AppAnalytics.b();
        // Copying into a fresh list turns a null or empty native result into an empty list, for
        // which anyPackageInstalled returns false.
        ArrayList<String> obfuscated = new ArrayList<String>(Collections.emptyList());
        if (packages != null && !packages.isEmpty()) {
            obfuscated.addAll(packages);
        }
        return this.anyPackageInstalled(context, obfuscated);
    }

    /**
     * A package counts as installed when getPackageInfo returns without NameNotFoundException. The
     * loop does not stop at the first match, so every name is queried, and an empty list gives
     * false.
     */
    public final boolean anyPackageInstalled(Context context, List<String> packages) {
        PackageManager pm = context.getPackageManager();
        boolean found = false;
        for (String pkg : packages) {
            try {
                pm.getPackageInfo(pkg, 0);
                found = true;
            }
            catch (PackageManager.NameNotFoundException ignored) {}
        }
        return found;
    }

    public final boolean isFlagged(Context context) {
        // The checks call the native library, so they run only when it loaded; otherwise the
        // result is false.
        if (!this.isNativeLoaded()) {
            return false;
        }
        // All four checks run before the OR, so none is skipped even when an earlier one already
        // flags.
        boolean isFlagged = this.isFlaggedByNativeCheck(context);
        boolean isFlaggedByPackageC = this.hasGroupBPackages(context);
        boolean isFlaggedByPackageD = this.hasGroupCPackages(context);
        boolean isFlaggedByDebugCheck = AppAnalytics.q();
        return isFlagged || isFlaggedByPackageC || isFlaggedByPackageD || isFlaggedByDebugCheck;
    }

    public final boolean isFlaggedByNativeCheck(Context context) {
        // When called from isFlagged, isNativeLoaded is already true, so the second operand is
        // true exactly when calling t throws UnsatisfiedLinkError.
        return this.hasGroupAPackages(context) || this.isNativeLoaded() && !this.isNativeAvailable();
    }

    public final boolean hasGroupAPackages(Context context) {
        ArrayList<String> packages = AppAnalytics.c();
        ArrayList<String> obfuscated = new ArrayList<String>(Collections.emptyList());
        if (packages != null && !packages.isEmpty()) {
            obfuscated.addAll(packages);
        }
        return this.anyPackageInstalled(context, obfuscated);
    }

    public final boolean isNativeAvailable() {
        try {
            // The return value is discarded; only whether the call links matters.
            AppAnalytics.t();
            return true;
        }
        catch (UnsatisfiedLinkError ex) {
            return false;
        }
    }

    public final boolean hasGroupCPackages(Context context) {
        ArrayList<String> packages = AppAnalytics.a();
        ArrayList<String> obfuscated = new ArrayList<String>(Collections.emptyList());
        if (packages != null && !packages.isEmpty()) {
            obfuscated.addAll(packages);
        }
        return this.anyPackageInstalled(context, obfuscated);
    }

    public String getStatusCode(Context context) {
        // Bit 0 holds the port check and bit 1 holds isFlagged, so the value ranges from 0 to 3.
        // For example, flagged with no open port gives 2, the byte 0x02, which encodes as "Ag==".
        int flagged = this.isFlagged(context) ? 1 : 0;
        int portOpen = AppAnalytics.hasDebugPortOpen() ? 1 : 0;
        int status = portOpen | flagged << 1;
        // Masking with 0xFF keeps the low byte, which changes nothing for values 0 to 3.
        byte statusByte = (byte)(status & 0xFF);
        byte[] bytes = new byte[]{statusByte};
        // Flag 2 is Base64.NO_WRAP, so no line terminator is appended.
        return Base64.encodeToString(bytes, 2);
    }

    public final boolean isNativeLoaded() {
        return nativeLoaded;
    }
}
