package com.brivitra.patientengagement.core.mychartweb;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brivitra.patientengagement.core.utilities.SystemBarsUtils;

/**
 * Inherits from MyChartChromeClient. An extension of the Chrome Client base class to handle WebViewFragment-specific interactions.
 *
 * @see MyChartChromeClient
 */

class MyChartWebChromeClient extends MyChartChromeClient {

	private MyChartWebViewFragment _myChartWebViewFragment;
	private View _fullscreenView;
	/**
	 * _fullscreenView and _callback are non-null only while a custom view is on screen.
	 */
	private WebChromeClient.CustomViewCallback _callback;

	MyChartWebChromeClient(MyChartWebViewFragment fragment) {
		super(fragment);
		_myChartWebViewFragment = fragment;
	}

	/**
	 * Called when the page asks for its window to be closed.
	 * Within the WebViewFragment, <div>onCloseWindow</div> calls the passed in <div>IMyChartWebViewManager</div>'s method <body>onCloseWindow</body>.
	 * @param window The webview whose window should be closed.
     */
	@Override
	public void onCloseWindow(WebView window) {
		super.onCloseWindow(window);
		// The base class runs first, then the manager is told this fragment's window should close.
		_myChartWebViewFragment._manager.onCloseWindow(_myChartWebViewFragment);
	}

	/**
	 * Called after the page's document title is set.
	 * Within the WebViewFragment, <div>onReceivedTitle</div> calls the passed in <div>IMyChartWebViewManager</div>'s method <body>onHttpError</body>,
	 * given that the passed in <div>title</div> represents an HTTP error.
	 * @param view The webview that contains the page which has the set title.
	 * @param title The new title of the passed in view.
     */
	@Override
	public void onReceivedTitle (WebView view, String title)
	{
		super.onReceivedTitle(view, title);
		// (^|.*\D)[45]\d\d(\D.*|$) matches a standalone three-digit 4xx/5xx number, like "404" or "Error 404 in MyChart",
		// but not one that is part of a longer number, like "1404" or "4040".
		if(title.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)") || title.equalsIgnoreCase("Service Unavailable"))
		{
			_myChartWebViewFragment._manager.onHttpError(_myChartWebViewFragment);
		}
	}

	/**
	 * As used by WebChromeClient to show a placeholder picture for videos.
	 * @return The default Video Poster as a blank square, 50x50 pixels.
     */
	@Override
	public Bitmap getDefaultVideoPoster()
	{
		// Returns a blank, transparent 50x50 bitmap rather than null, so no poster image is drawn.
		return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
	}

	/**
	 * As used by WebChromeClient to make the web view enter fullscreen.
	 * @param fullscreenView The view to show in fullscreen.
	 * @param callback The the callback for fullscreen view items.
     */
	@Override
	public void onShowCustomView(View fullscreenView, WebChromeClient.CustomViewCallback callback) {

		// Removes a fullscreen view that is still attached before a new one is added, so two never
		// stack.
		if (_fullscreenView != null) {
			((ViewGroup)_fullscreenView.getParent()).removeView(_fullscreenView);
		}

		// With no activity there is no window to attach to, so the view and callback are not kept.
		if (_myChartWebViewFragment.getActivity() == null) {
			return;
		}
		//Preserves the view and callback for fullscreen 
		_callback = callback;
		_fullscreenView = fullscreenView;
		// Hides the status bar while the custom view shows. onHideCustomView clears this flag.
		_myChartWebViewFragment.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Adds in the fullscreen view
		_myChartWebViewFragment.getActivity().getWindow().addContentView(_fullscreenView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		// Apply the edge-to-edge insets padding to the fullscreen view to ensure
		// that it is displayed correctly and that its edges are not
		// obscured by system bars.
		SystemBarsUtils.applyEdgeToEdgePaddingAll(_fullscreenView, true);
	}

	/**
	 * As used by WebChromeClient to hide the custom view and return to the previous view.
	 */
	@Override
	public void onHideCustomView() {

		// Removes the fullscreen view once it is hidden
		if (_fullscreenView == null) {
			// Nothing is shown, so there is nothing to undo.
			return;

		} else if (_myChartWebViewFragment.getActivity() == null) {
			// With no activity the flag cannot be cleared. The view and callback stay stored.
			return;
		}

		// The window is restored and the view detached before the callback runs, so the WebView
		// resumes on a normal window.
		_myChartWebViewFragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		((ViewGroup)_fullscreenView.getParent()).removeView(_fullscreenView);

		_fullscreenView = null;

		if (_callback != null) {
			_callback.onCustomViewHidden();
			// Cleared so a later hide cannot notify the same callback twice.
			_callback = null;
		}
	}
}
