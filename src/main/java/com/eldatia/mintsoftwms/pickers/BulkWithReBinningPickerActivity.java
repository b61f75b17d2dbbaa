/*
 * Runs picking of one sub-batch. onCreate reads the sub-batch ID and a tote flag from the intent,
 * then fetches the picking breakdown; loadSubBatchItem walks its entries and skips those marked
 * Complete. handleBarcode acts on the current picking stage: location, then product, with a tote
 * stage reached from the toolbar button or, on the first entry loaded, when that entry has no
 * tote. The first correct product scan starts the pick on the server; accepted scans add to the
 * picked count, and a finished entry posts progress and loads the next one. When no entries
 * remain, the sub-batch is marked picked and a full-screen message replaces this activity.
 */
package com.eldatia.mintsoftwms.pickers;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.FullScreenMessageActivity;
import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.bases.PickerActivityBase;
import com.eldatia.mintsoftwms.oms.PickedItem;
import com.eldatia.mintsoftwms.oms.PickingBreakdown;
import com.eldatia.mintsoftwms.oms.PickingStage;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.voice.VoiceManager;

import java.util.Arrays;
import java.util.List;

public class BulkWithReBinningPickerActivity extends PickerActivityBase
{
	private final String TAG = "BulkWithReBinningPicker";

	/**
	 * Parsed from the intent's string extra and formatted into every API path used here; it stays
	 * null if parsing throws.
	 */
	private Integer SUB_BATCH_ID;

	private List<PickingBreakdown> orderContents;
	/**
	 * Starts at -1 because loadSubBatchItem increments before reading, so the first entry examined
	 * is index 0.
	 */
	private int currentOrderItemIndex = -1;

	/**
	 * Comes from the intent, defaulting to true. loadSubBatchItem reads it only for the first
	 * entry it loads, then clears it so later entries never re-check the tote.
	 */
	private boolean ScanTote = false;

	/**
	 * Set only by the start task's success; handleBarcode also checks the task status, so a
	 * pending start call is not executed twice.
	 */
	private boolean pickStarted = false;

	private APITask mStartPickTask = null;

	/**
	 * While true, product scans are rejected as duplicates; loadSubBatchItem resets it to false
	 * each time an entry is loaded.
	 */
	private Boolean printingInProgress = false;

	/**
	 * Stage saved by activateToteScan and restored by deactivateToteScan when the tote button is
	 * pressed again.
	 */
	private PickingStage mLastPickingStage = PickingStage.SCAN_LOCATION;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setOwner(TAG);
		setUpMenu();
		modifyToolbar();

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		Intent intent = getIntent();
		try
		{
			// Integer.parseInt throws NumberFormatException on a missing or non-numeric extra,
			// which the catch below turns into an error.
			SUB_BATCH_ID = Integer.parseInt(intent.getStringExtra(getString(R.string.sub_batch_id_tag)));
			ScanTote = intent.getBooleanExtra(getString(R.string.tote_id_tag),true);
		}
		catch (NumberFormatException ignored)
		{
			handleError("Invalid batch ID");
		}

		// Built here but not executed; handleBarcode runs it on the first correct product scan.
		mStartPickTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_start_picking_sub_batch_func), SUB_BATCH_ID), new TaskListener()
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

		APITask mSearchTask = new APITask(this, APITask.ApiMethod.GET, getAPIKey(), String.format(getString(R.string.api_get_sub_batch_picking_breakdown), SUB_BATCH_ID), new TaskListener()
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

		// Only this fetch is run at startup; its success path loads the first entry through
		// handleSearchResults.
		mSearchTask.execute((Void) null);
	}

	/**
	 * Shows the add-tote item and routes its clicks to handleToteButtonClick; returning true tells
	 * Android the click was consumed.
	 */
	protected void modifyToolbar()
	{
		Menu m = getToolbar().getMenu();
		for (int i = 0; i < m.size(); i++)
		{
			MenuItem item = m.getItem(i);
			if (item.getItemId() == R.id.action_add_tote)
			{
				item.setOnMenuItemClickListener(menuItem -> {
					handleToteButtonClick();
					return true;
				});
				item.setVisible(true);
			}
		}
	}

	/**
	 * Toggles tote scanning: from the location or product stage it enters SCAN_TOTE and remembers
	 * the stage, from SCAN_TOTE it restores that stage, and in any other stage it does nothing.
	 */
	private void handleToteButtonClick()
	{
		PickingStage stage = getPickingStage();
		if (stage == PickingStage.SCAN_PRODUCT || stage == PickingStage.SCAN_LOCATION)
		{
			activateToteScan(stage);
			scanningPromptFragment.displaySuccess("Please Scan Tote");
		}
		else if (stage == PickingStage.SCAN_TOTE)
		{
			deactivateToteScan();
			scanningPromptFragment.displaySuccess("Please Scan Product");
		}
	}

	private void activateToteScan(PickingStage stageToReturnTo)
	{
		mLastPickingStage = stageToReturnTo;
		setPickingStage(PickingStage.SCAN_TOTE, true, m_VOICE);
		scanningPromptFragment.displaySuccess("Please Scan Tote");
	}

	private void deactivateToteScan()
	{
		setPickingStage(mLastPickingStage, true, m_VOICE);
		scanningPromptFragment.displaySuccess("Cancelled Scanning Tote");
	}

	/**
	 * callingFromApi is true only when updateItemsPicked finished an entry, so progress is posted
	 * before loadProduct is called for the next one; the first load from the search results posts
	 * nothing.
	 */
	private void loadSubBatchItem(boolean callingFromApi)
	{
		if (callingFromApi)
		{
			updateBulkProgress();
		}

		PickingBreakdown oContent;
		// With entries [Complete, open, Complete], the first call moves from -1 to 0, skips it and
		// loads 1; the next call skips 2, reaches 3, which is not below the size of 3, and
		// finishes the pick.
		do
		{
			currentOrderItemIndex++;
			if (currentOrderItemIndex >= orderContents.size())
			{
				finishPick();
				return;
			}

			oContent = orderContents.get(currentOrderItemIndex);
		} while (oContent.Complete);

		// The picked-item record is added before loading the product because updateItemsPicked
		// always adds to the last record in the list.
		addPickedItem(oContent);
		loadProduct(oContent);
		printingInProgress = false;

		// With no tote on the entry the picker must scan one first; otherwise the existing tote is
		// announced and picking goes straight to location or product.
		if (ScanTote)
		{
			ScanTote = false;
			if (oContent.Tote == null || oContent.Tote.isEmpty())
			{
				setPickingStage(PickingStage.SCAN_TOTE, true, m_VOICE);
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Using Tote:" + oContent.Tote, Toast.LENGTH_LONG).show();
				setNextStageLocationOrProduct(true, m_VOICE);
			}
		}
	}

	/**
	 * Posts the current product and location IDs; a successful reply is ignored and failures go to
	 * handleError.
	 */
	private void updateBulkProgress()
	{
		APITask mUpdateBulkProgressTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_sub_batch_progress), SUB_BATCH_ID), new TaskListener()
		{
			@Override
			public void onError(String response)
			{
				handleError(response);
			}

			@Override
			public void onSuccess(String response) { }
		});
		mUpdateBulkProgressTask.addParams("productId", getProductId().toString());
		mUpdateBulkProgressTask.addParams("locationId", getLocationId().toString());
		mUpdateBulkProgressTask.execute((Void) null);
	}

	/**
	 * Example: entry quantity 6, already picked 4, a scan worth 2 brings the total to 6, meeting
	 * the quantity, so the next entry loads; at 5 the quantity view would just update.
	 * Overshooting also counts as complete.
	 */
	private void updateItemsPicked(Integer quantity)
	{
		setItemsPicked(getItemsPicked() + quantity);
		PickedItem lastItem = getPickedItems().get(getPickedItems().size() - 1);
		lastItem.addPickedItem(quantity);
		if (getItemsPicked() >= getItemQuantity())
		{
			loadSubBatchItem(true);
		}
		else
		{
			setQuantityView(getItemsPicked(), getItemQuantity());
		}
	}

	private void handleSearchResults(final String result)
	{
		try
		{
			Gson gson = new Gson();
			// Gson maps the JSON array onto PickingBreakdown objects; any parse failure falls into
			// the catch below, which shows the message and logs the raw response.
			orderContents = Arrays.asList(gson.fromJson(result, PickingBreakdown[].class));
			if (orderContents.isEmpty())
			{
				handleError(String.format(getString(R.string.batch_picker_no_items), SUB_BATCH_ID));
			}
			else
			{
				loadSubBatchItem(false);
			}
		}
		catch (Exception e)
		{
			handleError(e.getMessage());
			Log.e(TAG, String.format("handleSearchResults JSONException: %s\n\n%s", result, e.getMessage()));
		}
	}

	/**
	 * Speaks the message and opens the full-screen message with a button leading to the sub-batch
	 * list, finishing this activity first.
	 */
	protected void handlePickSuccess(String result)
	{
		VoiceManager.getInstance().speak(result);

		Intent intent = new Intent(this, FullScreenMessageActivity.class);
		intent.putExtra(getString(R.string.message_text_key), result);
		intent.putExtra(getString(R.string.button_activity_key), "com.eldatia.mintsoftwms.SubBatchListActivity");
		intent.putExtra(getString(R.string.button_text_key), getString(R.string.start_picking_new_batch_message));
		finish();
		startActivity(intent);
	}

	/**
	 * Only a reply whose Success is true leads to the success screen; a false Success shows its
	 * Message through handleError.
	 */
	protected void finishPick()
	{
		APITask mFinishPickTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_mark_sub_batch_picked), SUB_BATCH_ID), new TaskListener()
		{
			@Override
			public void onSuccess(String response)
			{
				Gson gson = new Gson();
				ToolkitResult result = gson.fromJson(response, ToolkitResult.class);
				if (result.Success)
				{
					handlePickSuccess(getString(R.string.batch_completely_finished_message));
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
		mFinishPickTask.execute((Void) null);
	}

	@Override
	public void handleUnpickable()
	{

	}

	@Override
	public void handleBarcode(String result, Integer qty)
	{
		try
		{
			switch (getPickingStage())
			{
				case SCAN_TOTE:
					assignToteBarcode(result);
					break;
				case SCAN_PRODUCT:
					// The units added are the scanned quantity times getLAST_CARTON_QTY, so a qty
					// of 2 with a carton quantity of 6 adds 12.
					if (correctBarcode(result) && !this.printingInProgress)
					{
						if (!pickStarted && mStartPickTask.getStatus() == APITask.Status.PENDING)
							mStartPickTask.execute((Void) null);

						scanningPromptFragment.displaySuccess(getResources().getString(R.string.scanning_fragment_awaiting_scan));
						updateItemsPicked(qty * getLAST_CARTON_QTY());
					}
					else if (this.printingInProgress)
					{
						scanningPromptFragment.displayError(getString(R.string.order_picker_duplicate_scan_error));
					}
					else
					{
						scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_barcode));
					}
					break;
				case SCAN_LOCATION:
					if (correctLocation(result))
					{
						setPickingStage(PickingStage.SCAN_PRODUCT, true, m_VOICE);
					}
					else
					{
						scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location));
					}
					break;
			}
		}
		catch (Exception e)
		{
			// Any exception thrown while handling a scan is shown in the prompt instead of
			// propagating.
			scanningPromptFragment.displayError(e.getMessage());
		}
	}

	/**
	 * Posts the scanned tote barcode to the sub-batch. On success it speaks the current pick and
	 * moves to location or product; on failure the stage stays SCAN_TOTE, so the next scan is
	 * again treated as a tote.
	 */
	private void assignToteBarcode(String toteBarcode)
	{
		APITask mAssignToteBarcode = new APITask(BulkWithReBinningPickerActivity.this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_assign_tote_to_sub_batch), SUB_BATCH_ID), new TaskListener()
		{
			@Override
			public void onSuccess(String response)
			{
				showProgress(false);
				Gson gson = new Gson();
				ToolkitResult result = gson.fromJson(response, ToolkitResult.class);
				if (result.Success)
				{
					scanningPromptFragment.displaySuccess(result.Message);

					speakCurrentPick();

					setNextStageLocationOrProduct(true, m_VOICE);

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
		mAssignToteBarcode.addParams("toteBarcode", toteBarcode);
		mAssignToteBarcode.execute((Void) null);
	}
}
