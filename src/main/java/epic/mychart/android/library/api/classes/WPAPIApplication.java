/*
 * Holds the SDK's single application object and wires the SDK's component APIs into the shared
 * ComponentAPIProvider, so components can look one another up by key. The host calls
 * initializeApplication from its Application. After that, getApplication returns the instance,
 * which also carries the idle-timeout activity class the host sets.
 */
package epic.mychart.android.library.api.classes;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;

import epic.mychart.android.library.general.WPUserManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.onboarding.OnboardingComponentAPI;

import epic.mychart.android.library.general.ApplicationComponentAPI;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.MyChartRefComponentAPI;

/**
 * The SDK inside the host application. {@link #initializeApplication(Application)} sets the SDK
 * up; until then {@link #getApplication()} answers null.
 */
public final class WPAPIApplication {
    /**
     * Null until initializeApplication runs; each call to it replaces this with a fresh instance.
     */
    @Nullable
    private static WPAPIApplication sApplication;

    private final Application mApplication;
    /**
     * Null until the host sets it, and dropped if initializeApplication runs again, because that
     * call builds a new instance.
     */
    @Nullable
    private Class<? extends Activity> mIdleTimeoutActivityClass;

    private WPAPIApplication(Application application) {
        mApplication = application;
    }

    public static void initializeApplication(Application application) {
        sApplication = new WPAPIApplication(application);
        // The user manager becomes the authentication component's hosting application before any
        // component below is registered.
        IAuthenticationComponentHostingApplication.setInstance(WPUserManager.INSTANCE);
        ComponentAPIProvider provider = ComponentAPIProvider.getComponentAPIProvider();
        // Each API is registered under its own ComponentAPIKey; the deep link manager goes in as
        // its shared INSTANCE, while the others are new objects.
        provider.register(ComponentAPIKey.Application, new ApplicationComponentAPI(application));
        provider.register(ComponentAPIKey.MyChartRef, new MyChartRefComponentAPI());
        provider.register(ComponentAPIKey.Onboarding, new OnboardingComponentAPI());
        provider.register(ComponentAPIKey.Authentication, new AuthenticationComponentAPI());
        provider.register(ComponentAPIKey.DeepLinkManager, DeepLinkManager.INSTANCE);
    }

    @Nullable
    public static WPAPIApplication getApplication() {
        return sApplication;
    }

    public Application getAndroidApplication() {
        return mApplication;
    }

    /**
     * The activity that the host shows when the SDK's session times out.
     */
    public void setIdleTimeoutActivityClass(Class<? extends Activity> activityClass) {
        mIdleTimeoutActivityClass = activityClass;
    }

    @Nullable
    public Class<? extends Activity> getIdleTimeoutActivityClass() {
        return mIdleTimeoutActivityClass;
    }
}
