package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The launcher activity; the notification opens it with a deep link as its data.
 */
public class SplashscreenActivity extends Activity
{
}
