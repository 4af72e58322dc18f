/*
 * Static wrappers that create an Android keystore key-generation spec builder and fetch an
 * activity's back-navigation dispatcher by calling the platform APIs directly.
 */
package net.velnetec.blackeye;

import android.security.keystore.KeyGenParameterSpec;
import android.window.OnBackInvokedDispatcher;

public final class ApiHelper {
    /**
     * The purposes value is a bitmask of KeyProperties purpose flags, such as encrypt combined
     * with decrypt.
     */
    public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String keystoreAlias, int purposes){
        return new KeyGenParameterSpec.Builder(keystoreAlias,purposes);
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(MainActivity activity){
        return activity.getOnBackInvokedDispatcher();
    }
}
