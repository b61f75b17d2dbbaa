// Stand-in for the expandingview library's ExpandingList (no registry serves it): a ScrollView
// holding a vertical LinearLayout of ExpandingItems.
package com.diegodobelo.expandingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ExpandingList extends ScrollView {
    private final LinearLayout container;

    public ExpandingList(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Removes the items only; the inner container stays. */
    @Override
    public void removeAllViews() {
        container.removeAllViews();
    }

    /** Inflates layoutRes (whose root is an ExpandingItem) into the list and returns it. */
    public ExpandingItem createNewItem(int layoutRes) {
        ExpandingItem item = (ExpandingItem) LayoutInflater.from(getContext()).inflate(layoutRes, container, false);
        container.addView(item);
        return item;
    }
}
