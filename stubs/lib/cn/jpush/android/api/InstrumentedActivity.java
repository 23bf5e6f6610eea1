/*
 * Stand-in for the JPush Android SDK's cn.jpush.android.api.InstrumentedActivity (the SDK is not served):
 * the Activity base class the SDK gives to apps; StartActivity extends it and uses only Activity members.
 */
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
