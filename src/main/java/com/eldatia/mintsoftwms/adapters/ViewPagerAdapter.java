/*
 * Gives ViewPager2 three fragments for one order. Positions 0 and 1 are both picking lists that
 * differ only by a boolean flag, and share the breakdown and picking listener. Any other position
 * is the despatch page. That page gets the scanning prompt, order id, local-printer flag, context
 * and both despatch listeners. Every value is captured once in the constructor and handed to each
 * fragment the adapter creates, so all pages share the same objects.
 */
package com.eldatia.mintsoftwms.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.eldatia.mintsoftwms.fragment.DespatchActionFragment;
import com.eldatia.mintsoftwms.fragment.PickingListFragment;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.listeners.PickingActionListener;
import com.eldatia.mintsoftwms.oms.OrderPickingBreakdown;

/**
 * View pager adapter that handles the 3 pages for an order [ Open Items, Completed Items, Despatch screen ]
 */
public class ViewPagerAdapter extends FragmentStateAdapter {

    // Member fields
    private ScanningPromptFragment m_ScanningPrompt;
    private OrderPickingBreakdown m_Breakdown;
    private PickingActionListener m_PickingActionListener;
    private DespatchActionFragment.DespatchActionListener m_DespatchActionListener;
    private DespatchActionFragment.ShowNumberOfParcelsListener m_ChangeNumberOfParcelsListener;

    /**
     * Order id passed only to the despatch page.
     */
    private Integer m_OrderId;
    private Boolean m_LocalPrinter;
    /**
     * Context kept only to pass to the despatch page.
     */
    private Context m_Context;


    public ViewPagerAdapter(FragmentActivity fragmentActivity, OrderPickingBreakdown breakDown, ScanningPromptFragment scanningPrompt,
                            Integer orderId, boolean localPrinter, Context context, PickingActionListener pickingActionListener,
                            DespatchActionFragment.DespatchActionListener despatchActionListener, DespatchActionFragment.ShowNumberOfParcelsListener changeNumberOfParcelsListener) {
        super(fragmentActivity);
        m_Breakdown = breakDown;
        m_ScanningPrompt = scanningPrompt;
        m_OrderId = orderId;
        // The primitive localPrinter argument is boxed into the Boolean field.
        m_LocalPrinter = localPrinter;
        m_Context = context;
        m_PickingActionListener = pickingActionListener;
        m_DespatchActionListener = despatchActionListener;
        m_ChangeNumberOfParcelsListener = changeNumberOfParcelsListener;
    }

    @Override
    public Fragment createFragment(int position) {
        // Position 0 passes false and position 1 passes true to the same picking list fragment.
        if (position == 0) {
            // Show open items
            return PickingListFragment.newInstance(false, m_Breakdown, m_PickingActionListener);
        } else if (position == 1) {
            // Show completed items
            return PickingListFragment.newInstance(true, m_Breakdown, m_PickingActionListener);
        } else {
            // Show despatch screen
            return DespatchActionFragment.newInstance(m_ScanningPrompt, m_OrderId, m_LocalPrinter, m_Context, m_DespatchActionListener, m_ChangeNumberOfParcelsListener);
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at 3, so the despatch branch only serves position 2.
        return 3;
    }
}
