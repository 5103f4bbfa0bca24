/*
 * Sends every focus search made through this frame, whether by the frame or by a descendant asking
 * it, past an optional delegate. FrameLayout first finds its usual target. The delegate then gets
 * the direction and that target, and its answer, null included, is returned instead.
 */
package com.obsatec.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose focus searches, from itself or from a view inside it, go through its
 * {@link FocusSearchDelegate} when one is set.
 */
public class AppFrameLayout extends FrameLayout {

    /**
     * Stays null until setFocusSearchDelegate is called, and null keeps plain FrameLayout
     * behaviour.
     */
    private FocusSearchDelegate focusSearchDelegate;

    public AppFrameLayout(Context context) {
        super(context);
    }

    public AppFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FocusSearchDelegate getFocusSearchDelegate() {
        return focusSearchDelegate;
    }

    public void setFocusSearchDelegate(FocusSearchDelegate focusSearchDelegate) {
        this.focusSearchDelegate = focusSearchDelegate;
    }

    @Override
    public View focusSearch(int direction) {
        View result = super.focusSearch(direction);
        FocusSearchDelegate delegate = focusSearchDelegate;
        return delegate != null ? delegate.focusSearch(direction, result) : result;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // The field is read once into a local, so the null check and the call always use the same
        // delegate.
        View result = super.focusSearch(focused, direction);
        FocusSearchDelegate delegate = focusSearchDelegate;
        return delegate != null ? delegate.focusSearch(direction, result) : result;
    }
}
