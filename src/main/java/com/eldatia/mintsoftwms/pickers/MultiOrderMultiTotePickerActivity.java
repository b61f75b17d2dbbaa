/*
 * Runs batch picking where every picked unit is moved into a tote. onCreate parses the batch ID
 * and prepares the start call; loadBatch fetches the breakdowns and loadBatchItem walks them,
 * skipping Complete ones. Scans go location, then product, then tote, and each tote scan posts a
 * one-unit ToteMove for the current associated product-in-location; infinite-stock products are
 * moved right after the product scan with an empty tote barcode. Picked counts rise only on server
 * success, and within an entry the product-in-location index advances after its Quantity units,
 * keeping the shown order number current. A skipped item marks the batch as partially finished
 * when it is marked picked at the end.
 */
package com.eldatia.mintsoftwms.pickers;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.FullScreenMessageActivity;
import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.bases.PickerActivityBase;
import com.eldatia.mintsoftwms.fragment.dialogs.InfoDialogFragment;
import com.eldatia.mintsoftwms.misc.ExtraInfo;
import com.eldatia.mintsoftwms.oms.PickedItem;
import com.eldatia.mintsoftwms.oms.PickingBreakdown;
import com.eldatia.mintsoftwms.oms.PickingStage;
import com.eldatia.mintsoftwms.oms.SimpleProductInLocation;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.oms.ToteMove;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.voice.VoiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiOrderMultiTotePickerActivity extends PickerActivityBase
{
	private final String TAG = "MOMTPickerActivity";

	private Integer batchId;

	private List<PickingBreakdown> pickingBreakdowns;
	/**
	 * Starts at -1 so the first increment in loadBatchItem reaches index 0.
	 */
	private int currentBreakdownIndex = -1;

	/**
	 * Units moved for the current product-in-location since its index last advanced; reset
	 * whenever loadBatchItem steps to another breakdown.
	 */
	private int pickedSinceLastAPILIndexIncrease = 0;

	/**
	 * Set by handleUnpickable; finishPick sends it as ItemsSkipped and uses it to pick the closing
	 * message.
	 */
	private Boolean hasSkippedItem = false;

	private boolean pickStarted = false;

	/**
	 * Limits the infinite-stock dialog to once per breakdown; reset with each step in
	 * loadBatchItem.
	 */
	private boolean infiniteStockMessageShown = false;

	private APITask mStartPickTask = null;
	private APITask mUnpickableTask = null;
	private APITask mMarkBatchItemPicked = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setOwner(TAG);
		setUpMenu();

		Intent intent = getIntent();

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		try
		{
			batchId = Integer.parseInt(intent.getStringExtra(getString(R.string.batch_id_tag)));
		}
		catch (NumberFormatException ignored)
		{
			handleError("Invalid batch ID");
		}

		// Executed from handleBarcode on the first correct product scan, only while its status is
		// still PENDING.
		mStartPickTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_start_picking_batch_func), batchId), new TaskListener()
		{
			@Override
			public void onSuccess(String response)
			{
				pickStarted = true;
			}

			@Override
			public void onError(String response)
			{
				handleError(response);
			}
		});

		loadBatch();
	}

	protected void loadBatch()
	{
		APITask mSearchTask = new APITask(this, APITask.ApiMethod.GET, getAPIKey(), String.format(getString(R.string.api_get_batch_picking_breakdown), batchId), new TaskListener()
		{
			@Override
			public void onSuccess(String response)
			{
				showProgress(false);
				handleSearchResults(response);
			}

			@Override
			public void onError(String response)
			{
				handleError(response);
			}
		});
		mSearchTask.execute((Void) null);
	}

	/**
	 * The flag is set before the request is sent, so it stays true whatever the reply. A
	 * successful reply moves to the next breakdown without adding to the picked count.
	 */
	@Override
	public void handleUnpickable()
	{
		hasSkippedItem = true;

		mUnpickableTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_mark_unpickable), 0), new TaskListener()
		{
			@Override
			public void onSuccess(String response)
			{
				showProgress(false);
				Gson gson = new Gson();
				ToolkitResult result = gson.fromJson(response, ToolkitResult.class);
				if (result.Success)
				{
					loadBatchItem();
					scanningPromptFragment.displaySuccess(result.Message, m_VOICE);
				}
				else
				{
					scanningPromptFragment.displayError(result.Message);
				}
			}

			@Override
			public void onError(String response)
			{
				scanningPromptFragment.displayError(response);
			}
		});
		// Uses the product and location of the entry currently loaded, plus the batch ID.
		mUnpickableTask.addParams("ProductId", getProductId().toString());
		mUnpickableTask.addParams("LocationId", getLocationId().toString());
		mUnpickableTask.addParams("BatchId", batchId.toString());

		mUnpickableTask.execute((Void) null);
	}

	private void handleSearchResults(final String result)
	{
		try
		{
			Gson gson = new Gson();
			pickingBreakdowns = Arrays.asList(gson.fromJson(result, PickingBreakdown[].class));
			if (pickingBreakdowns.isEmpty())
			{
				handleError(String.format(getString(R.string.batch_picker_no_items), batchId));
			}
			else
			{
				loadBatchItem();
			}
		}
		catch (Exception e)
		{
			handleError(e.getMessage());
			Log.e(TAG, String.format("handleSearchResults JSONException: %s\n\n%s", result, e.getMessage()));
		}
	}

	/**
	 * The counters are reset for every index visited, including Complete entries that are skipped.
	 */
	private void loadBatchItem()
	{
		PickingBreakdown oContent;
		do
		{
			currentBreakdownIndex++;
			pickedSinceLastAPILIndexIncrease = 0;
			infiniteStockMessageShown = false;
			if (currentBreakdownIndex >= pickingBreakdowns.size())
			{
				finishPick();
				return;
			}

			oContent = getCurrentBreakdown();
		} while (oContent.Complete);

		// The picked-item record comes before loadProduct because updateItemsPicked adds to the
		// last record; the order number is set last, from the breakdown's current
		// product-in-location.
		scanningPromptFragment.resetDisplay();
		addPickedItem(oContent);
		loadProduct(oContent);
		updateExtraInfoWithCurrentOrderNo();
	}

	@Override
	public void handleBarcode(String result, Integer qty)
	{
		try
		{
			switch (getPickingStage())
			{
				case SCAN_LOCATION:
					if (correctLocation(result))
					{
						setPickingStage(PickingStage.SCAN_PRODUCT, true, true);
					}
					else
					{
						scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location));
					}
					break;
				case SCAN_PRODUCT:
					if (correctBarcode(result))
					{
						lastScannedProductBarcode = result;
						if (!pickStarted && mStartPickTask.getStatus() == APITask.Status.PENDING)
						{
							mStartPickTask.execute((Void) null);
						}

						// Infinite-stock units skip the tote stage and are moved at once with an
						// empty tote barcode; passing true keeps updateItemsPicked from resetting
						// the stage.
						if (getCurrentBreakdown().IsInfiniteStockProduct)
						{
							if (!infiniteStockMessageShown)
							{
								new InfoDialogFragment(R.string.infinite_stock_cannot_be_put_in_tote).show(getSupportFragmentManager(), "infinite_stock_cannot_be_put_in_tote");
								infiniteStockMessageShown = true;
							}
							sendToteMovement(new ToteMove(getCurrentAPIL().ID, 1, ""), qty, true);
						}
						else
						{
							setPickingStage(PickingStage.SCAN_TOTE, true, true);
						}
					}
					else
					{
						scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_barcode));
					}
					break;
				case SCAN_TOTE:
					// Any scan in this stage is taken as a tote barcode; the units added on
					// success come from the move itself, not from qty.
					sendToteMovement(new ToteMove(getCurrentAPIL().ID, 1, result), qty, false);
					break;
			}
		}
		catch (Exception e)
		{
			scanningPromptFragment.displayError(e.getMessage());
		}
	}

	/**
	 * Example: a breakdown of quantity 4 with two product-in-locations of Quantity 2. The second
	 * unit advances the index to the second location and updates the order number; the fourth
	 * meets 4 and loads the next breakdown. Otherwise the stage returns to SCAN_PRODUCT when
	 * requested.
	 */
	private void updateItemsPicked(Integer quantity, boolean returnResultsToProductStage)
	{
		setItemsPicked(getItemsPicked() + quantity);
		PickedItem lastItem = getPickedItems().get(getPickedItems().size() - 1);
		lastItem.addPickedItem(quantity);
		if (getItemsPicked() >= getItemQuantity())
		{
			loadBatchItem();
		}
		else
		{
			setQuantityView(getItemsPicked(), getItemQuantity());
			pickedSinceLastAPILIndexIncrease++;
			if (pickedSinceLastAPILIndexIncrease >= getCurrentAPIL().Quantity)
			{
				getCurrentBreakdown().currentAPILIndex++;
				pickedSinceLastAPILIndexIncrease = 0;
				updateExtraInfoWithCurrentOrderNo();
			}
			if (returnResultsToProductStage)
			{
				setPickingStage(PickingStage.SCAN_PRODUCT, true, true);
			}
		}
	}

	/**
	 * Returns at once; the reply is handled when it arrives. Picked counts change only when the
	 * server reports Success.
	 */
	private void sendToteMovement(ToteMove toteMove, Integer quantity, boolean scanToPickOncePicked)
	{
		Gson gson = new Gson();
		String jsonString = gson.toJson(toteMove);

		// The move is posted as a JSON body to a fixed endpoint, not formatted into the path.
		APITask toteTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), getString(R.string.api_move_to_tote_location), jsonString, new TaskListener()
		{
			@Override
			public void onSuccess(String response)
			{
				showProgress(false);
				Gson gson = new Gson();
				ToolkitResult result = gson.fromJson(response, ToolkitResult.class);
				if (result.Success)
				{
					// Counts what the server moved: one unit per move.
					updateItemsPicked(toteMove.Quantity, !scanToPickOncePicked);
				}
				else
				{
					// A rejected move changes no counts and leaves the stage as it was.
					scanningPromptFragment.displayError(result.Message);
				}
			}

			@Override
			public void onError(String response)
			{
				handleError(response);
			}
		});
		toteTask.execute((Void)null);
	}

	protected void finishPick()
	{
		// Sends ItemsSkipped; on Success the message is partial if any item was skipped, complete
		// otherwise.
		APITask mFinishPickTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_mark_batch_picked), batchId), new TaskListener()
		{
			@Override
			public void onSuccess(String response)
			{
				Gson gson = new Gson();
				ToolkitResult result = gson.fromJson(response, ToolkitResult.class);
				if (result.Success)
				{
					if (hasSkippedItem)
					{
						handlePickSuccess(getString(R.string.batch_partially_finished_message));
					}
					else
					{
						handlePickSuccess(getString(R.string.batch_completely_finished_message));
					}
				}
				else
				{
					handleError(result.Message);
				}
			}

			@Override
			public void onError(String response)
			{
				handleError(response);
			}
		});
		mFinishPickTask.addParams("ItemsSkipped", hasSkippedItem.toString());
		mFinishPickTask.execute((Void) null);
	}

	protected void handlePickSuccess(String result)
	{
		VoiceManager.getInstance().speak(result);

		// The message screen's button leads to the main activity; this activity is finished before
		// the new one starts.
		Intent intent = new Intent(this, FullScreenMessageActivity.class);
		intent.putExtra(getString(R.string.message_text_key), result);
		intent.putExtra(getString(R.string.button_activity_key), "com.eldatia.mintsoftwms.MainActivity");
		intent.putExtra(getString(R.string.button_text_key), getString(R.string.start_picking_new_batch_message));
		finish();
		startActivity(intent);
	}

	/**
	 * Valid only while the index is inside the list; once loadBatchItem has run past the last
	 * entry it equals the list size.
	 */
	private PickingBreakdown getCurrentBreakdown()
	{
		return pickingBreakdowns.get(currentBreakdownIndex);
	}

	/**
	 * Reads the breakdown's own currentAPILIndex, which updateItemsPicked advances as units are
	 * moved.
	 */
	private SimpleProductInLocation getCurrentAPIL()
	{
		PickingBreakdown breakdown = getCurrentBreakdown();
		return breakdown.AssociatedProductInLocations.get(breakdown.currentAPILIndex);
	}

	/**
	 * Replaces the expanding list with a single entry holding the current product-in-location's
	 * order number.
	 */
	private void updateExtraInfoWithCurrentOrderNo()
	{
		List<ExtraInfo> infoList = new ArrayList<>();
		infoList.add(new ExtraInfo(getString(R.string.product_info_order_no_label), getCurrentAPIL().OrderNumber));
		updateExpandingList(infoList);
	}
}
