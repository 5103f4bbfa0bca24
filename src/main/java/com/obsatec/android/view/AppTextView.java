package com.obsatec.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose focus searches go through its {@link FocusSearchDelegate} when one is set
 * (KeyboardView's keys use it to send focus from the first column to the voice button).
 */
public class AppTextView extends AppCompatTextView {

    private FocusSearchDelegate focusSearchDelegate;

    public AppTextView(Context context) {
        super(context);
    }

    public AppTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FocusSearchDelegate getFocusSearchDelegate() {
        return focusSearchDelegate;
    }

    /** Null is allowed: the view then keeps the framework's result. */
    public void setFocusSearchDelegate(FocusSearchDelegate focusSearchDelegate) {
        this.focusSearchDelegate = focusSearchDelegate;
    }

    @Override
    public View focusSearch(int direction) {
        View result = super.focusSearch(direction);
        FocusSearchDelegate delegate = focusSearchDelegate;
        return delegate != null ? delegate.focusSearch(direction, result) : result;
    }
}
