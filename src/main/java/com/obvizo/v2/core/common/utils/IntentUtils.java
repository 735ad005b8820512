/*
 * Adds FLAG_IMMUTABLE to pending intent flags from API 23, where that flag exists, and returns
 * them unchanged below.
 */
package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

public class IntentUtils
{
    public static int getPendingIntentFlags(int flags)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
