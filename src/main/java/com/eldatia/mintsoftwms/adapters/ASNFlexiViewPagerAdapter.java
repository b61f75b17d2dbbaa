/*
 * Gives ViewPager2 three fragments for one ASN. Positions 0 and 1 are both ASN line lists that
 * differ only in their boolean flag. Any other position is the action page. The ASN and listeners
 * captured in the constructor are handed to every fragment it creates.
 */
package com.eldatia.mintsoftwms.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.eldatia.mintsoftwms.fragment.ASNActionFragment;
import com.eldatia.mintsoftwms.fragment.ASNListFragment;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.listeners.ASNActionListener;
import com.eldatia.mintsoftwms.oms.asn.ASN;

/**
 * View pager adapter that handles the 3 pages to allow user to Book product into ASN [ two ASN line lists, Action Page ]
 */

public class ASNFlexiViewPagerAdapter extends FragmentStateAdapter {

    // Member fields
    private ScanningPromptFragment m_ScanningPrompt;
    /**
     * The same ASN instance is passed to all three pages.
     */
    private ASN m_ASN;
    private ASNActionListener m_ASNActionListener;
    private ASNActionFragment.ASNActionPageListener m_ASNActionPageListener;

    public ASNFlexiViewPagerAdapter(FragmentActivity fragmentActivity, ASN ASN, ScanningPromptFragment scanningPrompt, ASNActionListener asnActionListener, ASNActionFragment.ASNActionPageListener asnActionPageListener) {
        super(fragmentActivity);
        m_ASN = ASN;
        m_ScanningPrompt = scanningPrompt;
        m_ASNActionListener = asnActionListener;
        m_ASNActionPageListener = asnActionPageListener;
    }

    @Override
    public Fragment createFragment(int position) {
        // Position 0 passes false and position 1 passes true to the same list fragment.
        if (position == 0) {
            // Show ASN lines
            return ASNListFragment.newInstance(false, m_ASN, m_ASNActionListener);
        } else if (position == 1) {
            return ASNListFragment.newInstance(true, m_ASN, m_ASNActionListener);
        } else {
            // Show action screen
            return ASNActionFragment.newInstance(m_ScanningPrompt, m_ASN, m_ASNActionPageListener);
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at 3, so the final else branch only ever serves position 2.
        return 3;
    }
}
