package com.example.ztherest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, when expanded, measures to the height of all its rows, so that it can sit
 * inside a ScrollView.
 */
public class ExpandableHeightGridView extends GridView
{
    private boolean expanded;

    public ExpandableHeightGridView(Context context) { super(context); }
    public ExpandableHeightGridView(Context context, AttributeSet attrs) { super(context, attrs); }
    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // When expanded, the height spec is AT_MOST with the largest size a MeasureSpec can hold,
        // since its top two bits carry the mode. The grid then measures all its rows.
        super.onMeasure(widthMeasureSpec, expanded ? MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST) : heightMeasureSpec);
    }
}
