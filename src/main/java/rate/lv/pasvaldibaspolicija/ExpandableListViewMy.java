/*
 * A ListView that, while its expanded flag is set, measures itself to the full height of all its
 * rows instead of the height its parent offers; otherwise it measures as a normal ListView.
 */
package rate.lv.pasvaldibaspolicija;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandableListViewMy extends ListView{

    boolean expanded = false;

    public ExpandableListViewMy(Context context) {
        super(context);
    }

    public ExpandableListViewMy(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableListViewMy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isExpanded())
        {
            // Calculate entire height by providing a very large height hint.
            // But do not use the highest 2 bits of this integer; those are
            // reserved for the MeasureSpec mode.
            int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                            View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // The measured height is also written into the layout params, so later layout passes
            // keep that fixed height even if expanded is turned off afterwards.
            params.height = getMeasuredHeight();
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Does not call requestLayout; the new mode takes effect at the next measure pass.
     */
    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }
}
