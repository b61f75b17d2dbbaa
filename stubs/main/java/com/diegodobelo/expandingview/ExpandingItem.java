// Stand-in for the expandingview library's ExpandingItem (no registry serves it): a vertical
// LinearLayout whose inflated children (the app's collapsible_layout) are the header; below them a
// sub-item container, hidden until expanded, filled with R.layout.collapsible_item_content rows. A tap
// on the header toggles it and tells the listener. It uses this app's R
// (com.eldatia.mintsoftwms.R: collapsible_item_content, collapsible_header_icon), which is fine for
// a stand-in compiled into this app.
package com.diegodobelo.expandingview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.eldatia.mintsoftwms.R;

public class ExpandingItem extends LinearLayout {

    public interface OnItemStateChanged {
        void itemCollapseStateChanged(boolean expanded);
    }

    private LinearLayout subItems;
    private boolean expanded;
    private OnItemStateChanged listener;

    public ExpandingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        OnClickListener toggle = new OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                subItems.setVisibility(expanded ? VISIBLE : GONE);
                if (listener != null) {
                    listener.itemCollapseStateChanged(expanded);
                }
            }
        };
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(toggle);
        }
        subItems = new LinearLayout(getContext());
        subItems.setOrientation(VERTICAL);
        subItems.setVisibility(GONE);
        addView(subItems, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setStateChangedListener(OnItemStateChanged listener) {
        this.listener = listener;
    }

    /** Tints the header's indicator icon with the given colour resource. */
    public void setIndicatorColorRes(int colorRes) {
        ImageView icon = findViewById(R.id.collapsible_header_icon);
        icon.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
    }

    /** Adds count rows of R.layout.collapsible_item_content to the sub-item container. */
    public void createSubItems(int count) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < count; i++) {
            inflater.inflate(R.layout.collapsible_item_content, subItems, true);
        }
    }

    public View getSubItemView(int index) {
        return subItems.getChildAt(index);
    }
}
