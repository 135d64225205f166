/*
 * The view is built from layout XML only, since it has just the attribute constructor, and that
 * constructor switches nested scrolling on.
 */
package com.dorlera.cashfreesdk.ui.upi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The app list of the UPI chooser. As a nested scrolling child it scrolls inside the bottom sheet
 * instead of dragging the sheet.
 */
public class BottomSheetListView extends ListView {
    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }
}
