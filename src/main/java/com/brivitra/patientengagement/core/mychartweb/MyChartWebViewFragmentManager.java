package com.brivitra.patientengagement.core.mychartweb;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import epic.mychart.android.library.general.DeepLinkDestination;
import epic.mychart.android.library.general.DeepLinkManager;

import java.util.Collections;
import java.util.List;

/**
 * The per-feature hooks of a {@link MyChartWebViewFragment}: a feature subclasses this and overrides
 * the hooks it needs; the defaults give the plain web view behaviour. It travels in the fragment's
 * arguments, so its state belongs in {@link #getArgs()}; a subclass needs a no-argument constructor.
 */
public class MyChartWebViewFragmentManager implements Parcelable {
    private Bundle _args = new Bundle();

    public MyChartWebViewFragmentManager() {
    }

    @NonNull
    public Bundle getArgs() {
        return _args;
    }

    public void setArgs(@NonNull Bundle args) {
        _args = args;
    }

    /** Called when the fragment creates its view, before the page loads. */
    public void onCreateView(@NonNull MyChartWebViewFragment fragment) {
    }

    public void onResume(@NonNull MyChartWebViewFragment fragment) {
    }

    public void onPause(@NonNull MyChartWebViewFragment fragment) {
    }

    public void onPageStarted(@NonNull MyChartWebViewFragment fragment, @NonNull String url) {
    }

    public void onPageFinished(@NonNull MyChartWebViewFragment fragment) {
    }

    /**
     * @param isMainFrameLoaded true once a page has finished loading in the fragment.
     * @return true when the manager handled the URL, so the web view does not load it.
     */
    public boolean shouldOverrideAllowedPageLoad(@NonNull MyChartWebViewFragment fragment, @Nullable Uri url, boolean isMainFrameLoaded) {
        return false;
    }

    /** Whether URLs outside the allowed hosts may be handed to other apps. */
    public boolean allowLaunchOutsideApp() {
        return true;
    }

    /** Whether the page's JavaScript alerts and confirmations may interrupt the user. */
    public boolean allowPopupInterruption() {
        return true;
    }

    /** The page reported a new workflow state through the JavaScript bridge. */
    public void onWebViewStateChanged(@NonNull MyChartWebViewFragment fragment, @Nullable String state) {
    }

    /** The page's workflow completed and asked to close (moworkflow=completeandclose). */
    public void onWorkflowCompleteAndClose(@NonNull MyChartWebViewFragment fragment) {
        fragment.logoutAndClose();
    }

    /** Runs before the web view closes; the listener continues the close once the work is done. */
    public void onWebViewWillClose(@NonNull MyChartWebViewFragment fragment, @Nullable MyChartWebViewFragment.OnAsyncActionCompleteListener listener) {
        if (listener != null) {
            listener.onActionComplete();
        }
    }

    /** The page asked to close its window. */
    public void onCloseWindow(@NonNull MyChartWebViewFragment fragment) {
        fragment.tryLogoutAndClose();
    }

    /** The page failed to load: a server error closes the web view. */
    public void onHttpError(@NonNull MyChartWebViewFragment fragment) {
        if (fragment.getContext() != null) {
            Toast.makeText(fragment.getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
        fragment.logoutAndClose();
    }

    /** The local broadcasts the fragment receives while it exists; each goes to {@link #onBroadcastReceived}. */
    @NonNull
    public List<String> getBroadcastActionsToReceive() {
        return Collections.emptyList();
    }

    public void onBroadcastReceived(@NonNull MyChartWebViewFragment webViewFragment, @Nullable String action) {
    }

    // Health links: the page's epichttp:// deep links.
    /** A deep link the page asked for: by default its screen opens. */
    public void onEpicHttpRequest(@NonNull MyChartWebViewFragment fragment, @NonNull IDeepLink deepLink, @Nullable PEOrganizationInfo orgInfo) {
        if (fragment.getContext() != null && deepLink instanceof DeepLinkDestination) {
            DeepLinkManager.launchDeepLink(fragment.getContext(), (DeepLinkDestination) deepLink);
        }
    }

    //---------------------------------------------------------------------------------------------
    //      Parcelable: the class name, then the args
    //---------------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        dest.writeBundle(_args);
    }

    public static final Parcelable.Creator<MyChartWebViewFragmentManager> CREATOR = new Parcelable.Creator<MyChartWebViewFragmentManager>() {
        @Override
        public MyChartWebViewFragmentManager createFromParcel(Parcel in) {
            String className = in.readString();
            MyChartWebViewFragmentManager manager;
            try {
                manager = (MyChartWebViewFragmentManager) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot recreate " + className, e);
            }
            Bundle args = in.readBundle(manager.getClass().getClassLoader());
            if (args != null) {
                manager.setArgs(args);
            }
            return manager;
        }

        @Override
        public MyChartWebViewFragmentManager[] newArray(int size) {
            return new MyChartWebViewFragmentManager[size];
        }
    };
}
