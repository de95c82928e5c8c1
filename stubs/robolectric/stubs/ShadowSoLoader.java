/*
 * Stand-in for React Native's native loader under Robolectric: the react-android AAR carries
 * Android .so files only, which a JVM cannot load, so SoLoader.init does nothing here.
 */
package stubs;

import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, ExternalSoMapping mapping) {
    }
}
