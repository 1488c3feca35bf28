/*
 * A LinearLayout that passes the height offered by each measure pass to an optional listener,
 * before the layout measures itself.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class CompanionUtilSoftKeyListenerLinearLayout extends LinearLayout {
    public OnSoftKeyShownListener listener;
    public CompanionUtilSoftKeyListenerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnSoftKeyShownListener listener){
        this.listener = listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size is read; the measure mode is ignored.
        int proposedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if(listener != null){
            // Called on every measure pass, so the listener can get the same height several times.
            listener.onSoftKeyShown(proposedHeight);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnSoftKeyShownListener{
        void onSoftKeyShown(int height);
    }
}
