/*
 * Lists the batches waiting for rebinning in the selected warehouse and opens one when its row is
 * tapped or its barcode is scanned. onCreate and onRefresh both call retrieveBatchesToReBin, whose
 * success callback rebuilds the row container in handleBatchesToReBinResults. Each row stores its
 * batch id and assigned user as view tags, and its click listener reads them back. Scans arrive as
 * key events forwarded to the prompt fragment or through onActivityResult, and handleBarcode looks
 * the batch up. Both paths end in navigateToBatchType, which posts an assignment first for batches
 * held by "ALL" and then launches the rebinning picker, finishing this screen.
 */
package com.eldatia.mintsoftwms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.oms.Batch;
import com.eldatia.mintsoftwms.oms.BatchBreakdown;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.pickers.ReBinningPickerActivity;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.zxing.IntentIntegrator;
import com.eldatia.mintsoftwms.zxing.IntentResult;
import com.raldetia.tagview.TagView;

import java.util.Arrays;
import java.util.List;

public class BatchesToReBinListActivity extends ScannerActivityBase implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Read from the default shared preferences, so it is null when the preference is missing; the
	 * list and scan requests send it as their key.
	 */
	private String API_KEY;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayout openBatchesToReBinListView;
	/**
	 * Shown when no warehouse is selected or the server returns no batches; onRefresh hides it
	 * before fetching again.
	 */
	private RelativeLayout batchListEmptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_batches_to_rebin_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		m_VOICE = sharedPreferences.getBoolean(getString(R.string.voice_picking_pref_key), false);
		API_KEY = settings.getString(getResources().getString(R.string.api_key), null);

		openBatchesToReBinListView = (LinearLayout) findViewById(R.id.open_batches_to_rebin_list_container);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.batches_to_rebin_list_swipe_refresh_content);
		batchListEmptyView = (RelativeLayout) findViewById(R.id.batches_to_rebin_list_empty_view);
		swipeRefreshLayout.setOnRefreshListener(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		    scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager()
				    .findFragmentById(R.id.scanning_prompt_fragment);

		    setTitle(getResources().getString(R.string.title_activity_batches_to_re_bin_list));

		// Without a warehouse id the list request is never sent, so the empty view and an error
		// (spoken if voice picking is on) take its place.
		if (!ApiManager.getInstance().validWarehouseId()) {
			batchListEmptyView.setVisibility(View.VISIBLE);
			scanningPromptFragment.displayError("No Warehouse Selected - Select one in Settings!", m_VOICE);
		} else {
			retrieveBatchesToReBin();
		}
	}




	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only key-down events are handled here, and they never reach super. Back leaves the
		// screen, and every other key goes to the prompt fragment, which receives scanner input.
		// Key-up events go to super, and the method returns false in every case.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					onBackPressed();
					finish();
					break;
				default:
					scanningPromptFragment.onKeyEvent(event);
					break;
			}
			return false;
		}
		super.dispatchKeyEvent(event);
		return false;
	}

	/**
	 * Progress is shown before the request. On success, handleBatchesToReBinResults hides it; on
	 * error, this callback hides it and shows a toast.
	 */
	private void retrieveBatchesToReBin() {
		showProgress(true);
		final APITask getBatchesToReBinAPI =
				new APITask(
						this,
						APITask.ApiMethod.GET,
						API_KEY,
						getResources().getString(R.string.api_GetBatchesToReBin),
						new TaskListener() {
							@Override
							public void onSuccess(final String results) {
								handleBatchesToReBinResults(results);
							}

							@Override
							public void onError(final String error) {
								showProgress(false);
								Toast.makeText(getApplicationContext(), "Unable to retrieve batches ready for ReBinning",
										Toast.LENGTH_LONG).show();
							}
						});
		getBatchesToReBinAPI.addParams("warehouseId", String.valueOf(ApiManager.getInstance().getWarehouseId()));
		getBatchesToReBinAPI.execute((Void) null);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A result that did not come from the scanner intent parses to null; scanned content is
		// passed on with scanType 0.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

		if (scanningResult != null && scanningResult.getContents() != null) {
			String barcode = scanningResult.getContents();
			handleBarcode(barcode, 0);
		}
	}

	/**
	 * show=true hides the list and starts the refresh spinner, and show=false reverses both. The
	 * visibility is set at once and set again when the alpha fade ends.
	 */
	private void showProgress(final boolean show) {
		int shortAnimTime = this.getResources().getInteger(android.R.integer.config_shortAnimTime);
		openBatchesToReBinListView.setVisibility(show ? View.GONE : View.VISIBLE);
		openBatchesToReBinListView.animate().setDuration(shortAnimTime).alpha(
				show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				openBatchesToReBinListView.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		});
		swipeRefreshLayout.setRefreshing(show);
	}

	private void handleBatchesToReBinResults(String resultString) {
		showProgress(false);
		// Old rows are cleared first so that a refresh does not append duplicates.
		openBatchesToReBinListView.removeAllViews();

		// The response is a JSON array; an empty array "[]" gives size 0 and shows the empty view.
		List<BatchBreakdown> batchToReBinBreakdown = Arrays.asList(new Gson().fromJson(resultString, BatchBreakdown[].class));

		if (batchToReBinBreakdown.size() == 0) {
			batchListEmptyView.setVisibility(View.VISIBLE);
		} else {
			for (BatchBreakdown breakdown : batchToReBinBreakdown) {
				View listItem = getLayoutInflater().inflate(
						R.layout.open_order_list_item, openBatchesToReBinListView, false);
				TextView mainText = (TextView) listItem.findViewById(R.id.open_order_list_main_text);
				TextView numItemsText = (TextView) listItem.findViewById(R.id.open_order_num_items_text);
				TextView subText = (TextView) listItem.findViewById(R.id.open_order_list_sub_text);
				GridLayout itemLayout = (GridLayout) listItem.findViewById(R.id.open_order_item_tag_layout);

				// A reference that is null, the literal text "null" or empty is shown with a
				// placeholder string.
				if (breakdown.BatchReference == null || breakdown.BatchReference.equals("null") || breakdown.BatchReference.isEmpty())
					breakdown.BatchReference = getString(R.string.order_list_unknown_batch_reference);

				String locationText = getResources().getString(R.string.batch_reference, breakdown.BatchReference) + "\n"
						+ getResources().getString(R.string.location_name, breakdown.AssignedTote);

				mainText.setText(locationText);
				numItemsText.setText(String.valueOf(breakdown.NoOfOrders));
				// A green count badge marks batches assigned to "ALL", which are the ones assigned
				// before they open.
				if (breakdown.AssignedUser.equals("ALL"))
					numItemsText.setBackgroundColor(ContextCompat.getColor(this, R.color.green_400));

				//	Store batch details on the item so they can be read back when it is clicked
				listItem.setTag(R.string.batch_id_tag, breakdown.BatchId.toString());
				listItem.setTag(R.string.mobile_picking_type, breakdown.MobilePickingType);
				listItem.setTag(R.string.assigned_user, breakdown.AssignedUser);

				subText.setText(getResources().getString(R.string.order_list_batch_id, breakdown.BatchId.toString()) + "\n" +
						getResources().getString(R.string.client_id_prefix, breakdown.Client));

				// Every row gets the same fixed tag from createMobilePickingTypeTag.
				itemLayout.addView(createMobilePickingTypeTag(itemLayout));

				//	Attaches a listener to the item so we can open the batch when clicked
				listItem.setOnClickListener(view -> {
					// For example, a row tagged with assigned user "ALL" calls assignBatchToUser,
					// and any other user opens the picker directly.
					navigateToBatchType((String) view.getTag(R.string.batch_id_tag), ((String) view.getTag(R.string.assigned_user)).equals("ALL"));
				});

				//	Add view to list
				openBatchesToReBinListView.addView(listItem);
			}
		}
	}

	/**
	 * The tag is inflated without attaching it to parent, so the caller must add it.
	 */
	private TagView createMobilePickingTypeTag(ViewGroup parent) {
		TagView tag = (TagView) getLayoutInflater().inflate(
				R.layout.tag_item, parent, false);
		tag.setTagColor(ContextCompat.getColor(this, R.color.teal_400));
		tag.setText("Bulk With ReBinning");
		return tag;
	}

	/**
	 * With assignedToAll true, this only starts the assignment; its success callback calls back
	 * here with false, so the picker opens only after the server accepts the assignment.
	 */
	public void navigateToBatchType(String batchId, boolean assignedToAll) {
		if (assignedToAll)
			assignBatchToUser(batchId);
		else {
			Intent intent = new Intent(BatchesToReBinListActivity.this, ReBinningPickerActivity.class);
			intent.putExtra(getResources().getString(R.string.batch_id_tag), batchId);
			intent.putExtra(getResources().getString(R.string.tote_id_tag), true);
			intent.putExtra(getResources().getString(R.string.mobile_picking_type), "BulkWithReBinning");
			// Finishing before starting the picker keeps this list out of the back stack.
			finish();
			startActivity(intent);
		}
	}

	/**
	 * The batch id is formatted into the endpoint path; ToolkitResult.Success decides between
	 * opening the batch and showing its Message.
	 */
	public void assignBatchToUser(String batchId) {
		APITask assignBatchReq = new APITask(this, APITask.ApiMethod.POST, getAPIKey(),
				String.format(getString(R.string.api_assign_batch_to_user), batchId), new TaskListener() {
					@Override
					public void onSuccess(String result) {
						showProgress(false);
						ToolkitResult resp = new Gson().fromJson(result, ToolkitResult.class);
						if (resp.Success)
							navigateToBatchType(batchId, false);
						else scanningPromptFragment.displayError(resp.Message);
					}

					@Override
					public void onError(String errorMsg) {
						scanningPromptFragment.displayError(errorMsg);
					}
				});

		assignBatchReq.execute((Void) null);
	}

	@Override
	public void handleBarcode(final String barcode, Integer scanType) {
		// The scanned barcode is sent as a query parameter. The server's reply is a single batch
		// or an empty or "null" body.
		APITask getBatchReq = new APITask(this, APITask.ApiMethod.GET, API_KEY, getResources().getString(R.string.api_GetBatchFromScan), new TaskListener() {
			@Override
			public void onSuccess(String results) {
				if (results != null && !results.equals("null") && !results.isEmpty()) {
					Batch scannedBatch = new Gson().fromJson(results, Batch.class);
					// A batch whose picking is already complete is rejected instead of opened.
					if (scannedBatch.PickingComplete) {
						scanningPromptFragment.displayError("Picking already complete on Batch ID:" + scannedBatch.ID);
					} else {
						// As with tapped rows, a batch held by "ALL" is assigned before the picker
						// opens.
						navigateToBatchType(scannedBatch.ID.toString(), scannedBatch.AssignedUser.equals("ALL"));
					}
				} else {
					scanningPromptFragment.displayError("Unable to Find Batch from Scan:" + barcode);
				}
			}

			@Override
			public void onError(String error) {
				scanningPromptFragment.displayError("Unable to Find Batch from Scan:" + barcode);
			}
		});

		getBatchReq.addParams("barcode", barcode);
		getBatchReq.execute((Void) null);
	}


	@Override
	public void onRefresh() {
		// Without a valid warehouse nothing is fetched, as in onCreate, and the empty view stays.
		if (!ApiManager.getInstance().validWarehouseId()) {
			swipeRefreshLayout.setRefreshing(false);
			return;
		}
		// The empty view is hidden so that rows from a non-empty result are visible; an empty
		// result shows it again.
		batchListEmptyView.setVisibility(View.GONE);
		retrieveBatchesToReBin();
	}
}
