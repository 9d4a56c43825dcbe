/*
 * Empty activity that adds no behaviour to the Activity defaults.
 */
package com.brivazo.wear.launcher;

import android.app.Activity;

public class FakeHome extends Activity {
}
