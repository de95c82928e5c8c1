package com.brivitra.patientengagement.core.ui.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

/**
 * A set of {@link CoreButton}s in a row, stacked when they do not fit in one row or when vertical
 * orientation is forced; with equal width, every button takes the width of the widest share.
 */
public class CoreButtonSet extends LinearLayout {

    private boolean _forceVerticalOrientation;
    private boolean _equalWidth;

    public CoreButtonSet(Context context) {
        this(context, null);
    }

    public CoreButtonSet(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setForceVerticalOrientation(boolean forceVerticalOrientation) {
        _forceVerticalOrientation = forceVerticalOrientation;
        requestLayout();
    }

    public void setEqualWidth(boolean equalWidth) {
        _equalWidth = equalWidth;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean vertical = _forceVerticalOrientation || !fitsInOneRow(widthMeasureSpec);
        setOrientation(vertical ? VERTICAL : HORIZONTAL);
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
            if (vertical) {
                params.width = _equalWidth ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
                params.weight = 0;
            } else {
                params.width = _equalWidth ? 0 : LayoutParams.WRAP_CONTENT;
                params.weight = _equalWidth ? 1 : 0;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private boolean fitsInOneRow(int widthMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return true;
        }
        int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int total = 0;
        int widest = 0;
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(unspecified, unspecified);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            total += width;
            widest = Math.max(widest, width);
            count++;
        }
        return (_equalWidth ? widest * count : total) <= available;
    }
}
