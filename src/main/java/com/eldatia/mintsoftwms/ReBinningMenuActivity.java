/*
 * Menu screen that opens one of three re-binning screens: the sub-batch list, the
 * batches-to-re-bin list or the tote consolidation list. Each button starts its screen on top of
 * this one, so Back from any of them returns here. No extras are added to the intents.
 */
package com.eldatia.mintsoftwms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Menu of the re-binning jobs: picking sub-batches into totes, re-binning picked batches into
 * slots, and consolidating sub-batch totes into buffer locations.
 */
public class ReBinningMenuActivity extends AppCompatActivity {
    private Button mSubBatchPicking;
    private Button mReBin;
    private Button mToteConsolidation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_re_binning_menu);
        setTitle(getString(R.string.re_binning_menu_title));

        // These ids sit in activity_re_binning_menu, the layout set just above, despite their
        // main_ prefix.
        mSubBatchPicking = findViewById(R.id.main_sub_batch_picking_button);
        mSubBatchPicking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SubBatchListActivity.class);
                startActivity(intent);
            }
        });

        mReBin = findViewById(R.id.main_rebin_button);
        mReBin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), BatchesToReBinListActivity.class);
                startActivity(intent);
            }
        });

        mToteConsolidation = findViewById(R.id.main_tote_consolidation_button);
        mToteConsolidation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ToteConsolidationListActivity.class);
                startActivity(intent);
            }
        });
    }
}
