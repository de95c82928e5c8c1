package com.brivitra.patientengagement.authentication.login.utilities;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the view's window for the soft keyboard: it counts as shown while it covers more than a
 * sixth of the screen.
 */
public class KeyboardObserver implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Hears the keyboard appear and go.
     */
    public interface IKeyboardListener {
        void onKeyboardVisibilityChanged(boolean keyboardIsVisible);
    }

    private final View _view;
    private final IKeyboardListener _listener;
    private boolean _keyboardIsVisible = false;

    public KeyboardObserver(View view, IKeyboardListener listener) {
        _view = view;
        _listener = listener;
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        _view.getWindowVisibleDisplayFrame(visible);
        int screenHeight = _view.getRootView().getHeight();
        boolean isVisible = screenHeight > 0 && screenHeight - visible.bottom > screenHeight / 6;
        if (isVisible != _keyboardIsVisible) {
            _keyboardIsVisible = isVisible;
            _listener.onKeyboardVisibilityChanged(isVisible);
        }
    }
}
