/*
 * Lets a user scan a location barcode, lists the products stored there and posts stock adjustments
 * for them. A scan, whether from the hardware key stream or from a camera scan result, goes to
 * handleBarcode. It looks up the location for the current warehouse, stores its ID through
 * setLocation and then calls getLocationContents. That method fetches the contents and hands them
 * to handleLocationContents, which builds one row per product with plus, minus and save buttons.
 * LOCATION_ID is the shared state: a zero value means no location has been chosen yet, and
 * onResume and onRefresh reload from it.
 */
package com.eldatia.mintsoftwms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.oms.Location;
import com.eldatia.mintsoftwms.oms.MobileProductInLocation;
import com.eldatia.mintsoftwms.oms.StockMovement;
import com.eldatia.mintsoftwms.oms.StockMovementType;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.zxing.IntentIntegrator;
import com.eldatia.mintsoftwms.zxing.IntentResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StockInLocationActivity extends ScannerActivityBase implements SwipeRefreshLayout.OnRefreshListener {
	private final String TAG = "StockInLocationActivity";
	private LinearLayout openOrderListView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private RelativeLayout orderListEmptyView;

	/**
	 * Zero means no location has been chosen yet, so getLocationContents fetches nothing.
	 * setLocation replaces it after a successful lookup, and the stock movement posts read it.
	 */
	private Integer LOCATION_ID = 0;
	private APITask mSearchTask = null;
	private APITask mLocationLookupTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOwner(TAG);
		setContentView(R.layout.activity_stock_in_location);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		openOrderListView = findViewById(R.id.open_order_list_container);
		swipeRefreshLayout = findViewById(R.id.order_list_swipe_refresh_content);
		orderListEmptyView = findViewById(R.id.location_empty_view);
		swipeRefreshLayout.setOnRefreshListener(this);

		// enable the "home" button with the correct
		// up arrow direction depending on device language
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The prompt fragment must be found here because every later scan result, error and reset
		// message is written to it.
		scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);
		setTitle("Stock In Location ");
		scanningPromptFragment.resetDisplay("Scan Location...");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events are handled here. Back leaves the screen, and every other key goes
		// to the prompt fragment, which gathers scanner input.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				onBackPressed();
				finish();
			} else {
				scanningPromptFragment.onKeyEvent(event);
			}

			return false; // Always pass on key Event
		} else {
			// Other key actions get the default dispatch, but its result is dropped and false is
			// returned.
			super.dispatchKeyEvent(event);
		}

		return false;
	}

	/**
	 * Loads the product list for LOCATION_ID, or updates the prompt when no location is set yet. A
	 * missing warehouse outranks the plain scan prompt.
	 */
	private void getLocationContents() {
		if (LOCATION_ID != 0) {
			showProgress(true);
			// The contents URL comes from formatting the location ID into a resource template, so
			// the request targets only the current LOCATION_ID.
			mSearchTask = new APITask(StockInLocationActivity.this, APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), String.format(getResources().getString(R.string.api_location_contents), LOCATION_ID), new TaskListener() {
				@Override
				public void onSuccess(String s) {
					// An empty body or the literal text "null" counts as no contents.
					if (s != null && !s.isEmpty() && !s.equals("null")) {
						Gson gson = new Gson();
						MobileProductInLocation[] productsInLocation = gson.fromJson(s, MobileProductInLocation[].class);
						List<MobileProductInLocation> productInLocationList = Arrays.asList(productsInLocation);

						handleLocationContents(productInLocationList);
					} else {
						// Passing an empty list still clears old rows, shows the empty view and
						// stops the spinner.
						handleLocationContents(new ArrayList<MobileProductInLocation>());
						Toast.makeText(getApplicationContext(), "Unable to retrieve Location contents!", Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onError(String s) {
					// On failure only the spinner stops, so the rows from the previous load stay
					// on screen.
					showProgress(false);
					Toast.makeText(getApplicationContext(), "Unable to retrieve Location contents!", Toast.LENGTH_LONG).show();
				}

			});
			mSearchTask.execute((Void) null);
		} else {
			if (ApiManager.getInstance().validWarehouseId()) {
				scanningPromptFragment.resetDisplay("Scan Location ...");
			} else {
				scanningPromptFragment.displayError("No Warehouse Selected - Select one in Settings!");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled or unparsed camera scan gives null or empty contents and is ignored. Camera
		// scans reach handleBarcode with source 0.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (result != null && result.getContents() != null) {
			String barcode = result.getContents();
			handleBarcode(barcode, 0);
		}
	}

	/**
	 * While a request runs, the list is hidden and the pull-to-refresh spinner is shown; show
	 * false reverses both.
	 */
	private void showProgress(final boolean show) {
		int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// Visibility is set before the fade and again when it ends, so the list cannot stay
		// visible halfway through.
		openOrderListView.setVisibility(show ? View.GONE : View.VISIBLE);
		openOrderListView.animate().setDuration(duration).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				openOrderListView.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		});

		swipeRefreshLayout.setRefreshing(show);
	}

	/**
	 * Rebuilds the list from scratch, one inflated row per product, in the order the API returned
	 * them.
	 */
	private void handleLocationContents(List<MobileProductInLocation> productInLocationList) {
		showProgress(false);
		openOrderListView.removeAllViews();
		orderListEmptyView.setVisibility(productInLocationList.isEmpty() ? View.VISIBLE : View.GONE);
		for (final MobileProductInLocation productLocation : productInLocationList) {
			View view = getLayoutInflater().inflate(R.layout.location_list_item, openOrderListView, false);
			TextView productName = view.findViewById(R.id.location_list_item_product_name);
			productName.setText(productLocation.ProductName);


			TextView productSku = view.findViewById(R.id.location_list_item_sku);
			productSku.setText(productLocation.ProductSKU);

			TextView stockQty = view.findViewById(R.id.location_list_item_stock_qty);
			stockQty.setText(productLocation.OnHand.toString());
			// The quantity view carries three tags. The product ID and allocated count stay fixed.
			// The quantity tag starts at OnHand and is the edited count that the plus and minus
			// buttons change.
			stockQty.setTag(R.string.product_id_tag, productLocation.ProductId);
			stockQty.setTag(R.string.quantity_id_tag, productLocation.OnHand);
			stockQty.setTag(R.string.allocated_quantity_id_tag, productLocation.Allocated);

			TextView stockInfo = view.findViewById(R.id.location_list_item_stock_info);
			stockInfo.setText(productLocation.OnHand.toString() + " Available - " + productLocation.Allocated.toString() + " Allocated");

			final Button saveButton = view.findViewById(R.id.location_list_item_save_button);
			saveButton.setVisibility(View.GONE);
			// The save button's quantity tag holds the last saved count. The movement posted is
			// the difference between it and the edited count on the quantity view.
			saveButton.setTag(R.string.quantity_id_tag, productLocation.OnHand);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// The row layout is assumed to be a RelativeLayout holding the buttons and
					// quantity, nested two levels inside a LinearLayout that holds the stock info
					// text.
					RelativeLayout relativeLayout = (RelativeLayout) view.getParent();
					TextView quantity = relativeLayout.findViewById(R.id.location_list_item_stock_qty);
					final Integer updatedQty = (Integer) quantity.getTag(R.string.quantity_id_tag);
					final Integer allocatedQty = (Integer) quantity.getTag(R.string.allocated_quantity_id_tag);
					final Integer productId = (Integer) quantity.getTag(R.string.product_id_tag);

					Integer originalQty = (Integer) view.getTag(R.string.quantity_id_tag);

					LinearLayout linearLayout = (LinearLayout) relativeLayout.getParent().getParent();
					final TextView stockInfoItem = linearLayout.findViewById(R.id.location_list_item_stock_info);

					// The movement size is the absolute difference. For example, saved 5 and
					// edited 7 posts StockIn of 2, while saved 5 and edited 3 posts StockOut of 2.
					if (!originalQty.equals(updatedQty)) {
						// The movement type is sent as its enum ordinal in the Action parameter,
						// not inside the JSON body.
						Integer action = StockMovementType.StockIn.ordinal();
						StockMovement stockMovement = new StockMovement();

						Log.d(TAG, "Quantity has changed!");
						if (updatedQty > originalQty) {
							Integer increaseQty = updatedQty - originalQty;
							Log.d(TAG, "Increasing Quantity by:" + increaseQty);
							stockMovement.Quantity = increaseQty;
						} else {
							Integer decreaseQty = originalQty - updatedQty;
							Log.d(TAG, "Decreasing Quantity by:" + decreaseQty);
							action = StockMovementType.StockOut.ordinal();
							stockMovement.Quantity = decreaseQty;
						}
						stockMovement.LocationId = LOCATION_ID;
						stockMovement.ProductId = productId;
						stockMovement.WarehouseId = ApiManager.getInstance().getWarehouseId();

						final Gson gson = new Gson();
						final String json = gson.toJson(stockMovement);

						APITask stockMovementTask = new APITask(StockInLocationActivity.this, APITask.ApiMethod.POST, getAPIKey()
										, getString(R.string.api_stock_movement), json, new TaskListener() {
							@Override
							public void onSuccess(String s) {
								ToolkitResult toolkitResult = gson.fromJson(s, ToolkitResult.class);

								// Only a Success result moves the save button's baseline to the
								// new count, so the next save diffs from the stored figure. A
								// failure leaves the baseline as it was.
								if (toolkitResult.Success) {
									scanningPromptFragment.displaySuccess(toolkitResult.Message);
									// The stock info text changes only after the server accepts
									// the movement.
									stockInfoItem.setText(updatedQty.toString() + " Available - " + allocatedQty.toString() + " Allocated");
									view.setTag(R.string.quantity_id_tag, updatedQty);
								} else {
									scanningPromptFragment.displayError(toolkitResult.Message);
								}
							}

							@Override
							public void onError(String s) {
								Log.d(TAG, "Error Back From API:" + s);
								scanningPromptFragment.displayError(s);
								// On error the save button reappears so the same change can be
								// retried.
								view.setVisibility(View.VISIBLE);
							}
						});
						stockMovementTask.addParams("Action", action.toString());
						stockMovementTask.execute();

						// The button hides as soon as the request is sent, before any reply. A
						// failed post shows the error and the button again, and the saved figure
						// stays unchanged.
						view.setVisibility(View.GONE);
					} else {
						Log.d(TAG, "Quantity hasn't changed!");
						// The edit returned to the saved count, so nothing is posted and the
						// button just hides.
						scanningPromptFragment.displayError("Quantity hasn't changed!");
						view.setVisibility(View.GONE);
					}
				}
			});

			Button plusButton = view.findViewById(R.id.location_list_item_plus_button);
			plusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					RelativeLayout relativeLayout = (RelativeLayout) view.getParent();

					TextView quantity = relativeLayout.findViewById(R.id.location_list_item_stock_qty);
					// Plus has no upper bound; each tap adds one to the edited count and reveals
					// the row's save button.
					Integer qty = (Integer) quantity.getTag(R.string.quantity_id_tag);
					Log.d(TAG, qty.toString());
					qty += 1;
					quantity.setTag(R.string.quantity_id_tag, qty);
					quantity.setText(qty.toString());

					Button rowSaveButton = relativeLayout.findViewById(R.id.location_list_item_save_button);
					rowSaveButton.setVisibility(View.VISIBLE);
				}
			});

			Button minusButton = view.findViewById(R.id.location_list_item_minus_button);
			minusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					RelativeLayout relativeLayout = (RelativeLayout) view.getParent();

					TextView quantity = relativeLayout.findViewById(R.id.location_list_item_stock_qty);
					Integer qty = (Integer) quantity.getTag(R.string.quantity_id_tag);
					Log.d(TAG, qty.toString());
					// The edited count is floored at 0, and a tap at 0 leaves the save button as
					// it is.
					if (qty != 0) {
						qty -= 1;
						quantity.setTag(R.string.quantity_id_tag, qty);
						quantity.setText(qty.toString());

						Button rowSaveButton = relativeLayout.findViewById(R.id.location_list_item_save_button);
						rowSaveButton.setVisibility(View.VISIBLE);
					}
				}
			});

			openOrderListView.addView(view);
		}
	}

	@Override
	public void handleBarcode(final String barcode, Integer source) {
		// The warehouse ID is formatted into the lookup URL and the scanned text goes as the
		// Location parameter. The source argument is not used.
		mLocationLookupTask = new APITask(StockInLocationActivity.this, APITask.ApiMethod.GET, getAPIKey()
				, String.format(getString(R.string.api_location_LookupId), ApiManager.getInstance().getWarehouseId())
				, new TaskListener() {
			@Override
			public void onSuccess(String s) {
				Gson gson = new Gson();
				Location location = gson.fromJson(s, Location.class);

				// The lookup reports an unknown barcode as a location with ID 0, not as an error.
				if (location.ID.equals(0)) {
					Log.i(TAG, "Unable to find location from Location Barcode: " + barcode);
					scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location));
				} else {
					// setLocation must run first: it clears the old rows and sets LOCATION_ID,
					// which getLocationContents reads to build its URL.
					setLocation(location.ID, location.LocationName);
					scanningPromptFragment.displaySuccess("Location Found!");
					scanningPromptFragment.resetDisplay("Scan Location ...");
					getLocationContents();
				}
			}

			@Override
			public void onError(String s) {
				scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_barcode));
			}
		});
		mLocationLookupTask.addParams("Location", barcode);
		mLocationLookupTask.execute();

	}

	@Override
	public void onRefresh() {
		// The empty view is hidden before reloading, and handleLocationContents shows it again if
		// the location turns out empty.
		orderListEmptyView.setVisibility(View.GONE);
		getLocationContents();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The contents reload each time the screen comes back to the front, so the counts reflect
		// changes made elsewhere.
		orderListEmptyView.setVisibility(View.GONE);
		getLocationContents();
	}

	/**
	 * Called after a successful lookup. It updates the title and the current location ID that
	 * later loads and stock movements use.
	 */
	public void setLocation(Integer id, String name) {
		setTitle(name);
		LOCATION_ID = id;
		// Rows of the previous location must not be saved against this one.
		openOrderListView.removeAllViews();
		Log.i(TAG, String.format("Setting LOCATION_ID: %d", id));
	}
}
