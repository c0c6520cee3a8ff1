/*
 * A SwipeRefreshLayout subclass whose only constructor takes a context and XML attributes, so it
 * can be inflated from a layout but not built in code.
 */
package com.dralevik.xdd_10;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The pull-to-refresh container of the My-center page, inflated from its layout.
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
