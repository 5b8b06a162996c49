/*
 * Reads the subscriber ID, SIM state and line number from the TelephonyManager system service,
 * which each method fetches anew from the given context.
 */
package com.welmelio.app.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimCardUtils {
    public static String getIMSI(Context context){
        // 获取手机的IMSI码
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The platform returns null when the subscriber ID is unavailable, for example with no SIM
        // present.
        return tm.getSubscriberId();
    }

    /**  判断sim卡是否已准备好 */
    public static boolean isReady(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // 获取手机卡状态码
        // Any state other than ready, including absent or locked, gives false.
        return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**  获取本机号码 */
    public static String getLocalNumber(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Returns the number stored on the SIM, which can be null or empty when none is stored.
        return tm.getLine1Number();
    }

}
