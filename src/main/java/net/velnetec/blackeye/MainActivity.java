package net.velnetec.blackeye;

import android.app.Activity;

/** The app's start. */
public final class MainActivity extends Activity {
}
