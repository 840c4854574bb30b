package com.example.ztherest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that, when expanded, measures to the height of all its rows, so that it can sit
 * inside a ScrollView.
 */
public class ExpandableHeightListView extends ListView
{
    private boolean expanded;

    public ExpandableHeightListView(Context context) { super(context); }
    public ExpandableHeightListView(Context context, AttributeSet attrs) { super(context, attrs); }
    public ExpandableHeightListView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // When expanded, the height spec is AT_MOST with the largest size a MeasureSpec can hold,
        // since its top two bits carry the mode. The list then measures all its rows.
        super.onMeasure(widthMeasureSpec, expanded ? MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST) : heightMeasureSpec);
    }
}
