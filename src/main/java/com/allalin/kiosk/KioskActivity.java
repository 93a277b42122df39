/*
 * Runs the kiosk screen. onCreate builds the product grid, the drawer and its menu. takeoff then
 * fetches the inventory, attaches store prices, refills the grid and rebuilds the menu. Menu
 * entries are plain strings, and menuItemSelected routes a tap by comparing its name with the
 * categories and the fixed labels. Purchases go through Billing: a paid issue is downloaded, while
 * a paid subscription is reported to the platform and the store reloads, as it also does after
 * each finished download. The static adapter and KioskLocation.kioskActivity let other code reach
 * the open screen.
 */
package com.allalin.kiosk;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.IAP.tasks.InventoryTask;
import com.allalin.kiosk.IAP.tasks.SubscriptionTask;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.adapter.IProductSelectedListener;
import com.allalin.kiosk.adapter.KioskAdapter;
import com.allalin.kiosk.adapter.KioskMenuAdapter;
import com.allalin.kiosk.adapter.SubscriptionsAdapter;
import com.allalin.kiosk.dialogs.DebugDialog;
import com.allalin.kiosk.dialogs.EntitlementsDialog;
import com.allalin.kiosk.dialogs.PublicationDetailDialog;
import com.allalin.kiosk.utils.DebugUtil;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.extra.PlistProperties;

import java.util.ArrayList;

import appstore.billing.Billing;

/**
 * The store: a grid of the platform's publications with a side menu of categories and screens.
 */
public class KioskActivity extends AppCompatActivity implements IProductSelectedListener, KioskMenuAdapter.MenuItemSelectedListener {

	/**
	 * The grid's adapter; download tasks refresh it.
	 */
	public static KioskAdapter adapter;

	/**
	 * Final because the grid adapter keeps this very list object; takeoff refills it in place
	 * rather than replacing it, so the adapter sees the new products.
	 */
	private final ArrayList<Product> products = new ArrayList<>();
	/**
	 * Replaced whole on each successful load; the subscriptions dialog gets whichever list is
	 * current when it opens.
	 */
	private ArrayList<Subscription> subscriptions = new ArrayList<>();
	/**
	 * The categories as they appear in the menu, including the download title when the inventory
	 * gives one; menuItemSelected tests this list before any fixed label.
	 */
	private ArrayList<String> categories = new ArrayList<>();
	/**
	 * These three stay empty until a load succeeds, so the report screen gets an empty address
	 * before then.
	 */
	private String supportEmail = "";
	private String privacyPolicyTitle = "";
	private String privacyPolicyUrl = "";

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private KioskMenuAdapter menuAdapter;
	private GridView gridView;
	private TextView errorView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published first, so static helpers such as showGridView can find this screen.
		KioskLocation.kioskActivity = this;
		KioskUtil.setOrientationAndWidthHeight(this);
		setContentView(R.layout.kiosk);
		// the channel that DownloadTask posts its progress on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channels exist only from API 26 on. Creating a channel again with the
			// same id is allowed, so this can run on every onCreate.
			getSystemService(NotificationManager.class).createNotificationChannel(
					new NotificationChannel("Channel-1", getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_LOW));
		}

		gridView = findViewById(R.id.gvProducts);
		errorView = findViewById(R.id.tvKioskError);
		adapter = new KioskAdapter(this, R.layout.gridcell, products, this);
		gridView.setAdapter(adapter);

		drawerLayout = findViewById(R.id.drawerLayout);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.menu_open, R.string.menu_close);
		drawerLayout.addDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Called after the listener is added, so the drawer icon matches the drawer's current
		// state.
		drawerToggle.syncState();

		RecyclerView menu = findViewById(R.id.rvMenu);
		menu.setLayoutManager(new LinearLayoutManager(this));
		menu.setBackgroundColor(Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(), 1.0));
		menuAdapter = new KioskMenuAdapter(this);
		menuAdapter.setForegroundColor(Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1.0));
		menu.setAdapter(menuAdapter);

		// Runs only after the grid and menu adapters exist, because the load's result handler
		// writes to both.
		takeoff();
		// A required sign-in comes up at start and cannot be cancelled.
		if (PlistProperties.isEntitlementsRequired()) {
			EntitlementsDialog.show(this, true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle takes the home button tap to open or close the drawer; any other item goes to
		// the default handling.
		return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Loads the store from the platform for the selected category.
	 */
	public void takeoff() {
		// Every call starts a new load. The title, categories, prices and menu all come from its
		// result, and selectCategory stores the choice before calling here.
		new InventoryTask(this) {
			@Override
			protected void onPostExecute(Void result) {
				// On failure the error text replaces the grid, and the previous products, menu and
				// settings stay as they were.
				if (!success) {
					String message = ErrorCodes.getMessage(InventoryTask.error_code);
					// The server's own message, when there is one, goes on a second line under the
					// text for the error code.
					errorView.setText(iErrorMessage.isEmpty() ? message : message + "\n" + iErrorMessage);
					errorView.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
					return;
				}
				errorView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				setTitle(iStoreTitle);
				// The reader's error screen mails its reports to the store's support address
				supportEmail = ReaderApplication.supportEmail = iSupportEmail;
				privacyPolicyTitle = iPrivacyPolicyButtonTitle;
				privacyPolicyUrl = iPrivacyPolicyUrl;

				// Prices come from the app store; without one a paid issue is not available.
				for (Product product : iProducts) {
					// Free products keep the price they came with; only paid ones are looked up by
					// identifier.
					if (!product.isFree()) {
						product.setPrice(Billing.getPrice(product.getIdentifier()));
					}
				}
				for (Subscription subscription : iSubscriptions) {
					// Subscriptions have no free case: each one is looked up, and Billing's answer
					// replaces the "" default.
					subscription.setPrice(Billing.getPrice(subscription.getIdentifier()));
				}
				subscriptions = iSubscriptions;
				products.clear();
				products.addAll(iProducts);
				// The adapter must be told after the list changes, or the grid keeps drawing its
				// old cells.
				adapter.notifyDataSetChanged();

				// A copy, so that appending the download title leaves the task's list untouched.
				// The title is added once, only when it is non-empty and not already a category.
				// Because it sits in categories, a tap on it is handled as a category choice.
				categories = new ArrayList<>(iCategories);
				if (!iCategoriesDownloadTitle.isEmpty() && !categories.contains(iCategoriesDownloadTitle)) {
					categories.add(iCategoriesDownloadTitle);
				}
				// Menu order: categories, then subscriptions when any exist, the privacy policy
				// when it has a URL, report a problem always, sign in when an entitlements URL is
				// set, and debug in debug mode.
				ArrayList<String> menuItems = new ArrayList<>(categories);
				if (!subscriptions.isEmpty()) {
					menuItems.add(getString(R.string.menu_subscriptions));
				}
				if (!privacyPolicyUrl.isEmpty()) {
					menuItems.add(privacyPolicyTitle);
				}
				menuItems.add(getString(R.string.menu_report_a_problem));
				if (!PlistProperties.getEntitlementsUrl().isEmpty()) {
					menuItems.add(getString(R.string.menu_sign_in));
				}
				if (DebugUtil.isDebugMode()) {
					menuItems.add(getString(R.string.menu_debug));
				}
				menuAdapter.setMenuItem(menuItems, KioskActivity.this);
			}
		}.execute();
	}

	@Override
	public void menuItemSelected(String itemName) {
		drawerLayout.closeDrawers();
		// Categories are matched first, so a category named like one of the fixed labels opens
		// that category. Fixed labels are compared with the same string resources takeoff used to
		// add them.
		if (categories.contains(itemName)) {
			selectCategory(itemName);
		} else if (itemName.equals(getString(R.string.menu_subscriptions))) {
			// Passing null as the listener means the dialog itself does nothing when a row is
			// tapped.
			new AlertDialog.Builder(this).setTitle(R.string.menu_subscriptions)
					.setAdapter(new SubscriptionsAdapter(this, R.layout.subscription_cell, R.id.tvSubscriptionTitle, subscriptions), null)
					.show();
		} else if (itemName.equals(privacyPolicyTitle)) {
			// The title and URL come from the last successful load.
			startActivity(new Intent(this, MoreInfoActivity.class).putExtra("title", privacyPolicyTitle).putExtra("url", privacyPolicyUrl));
		} else if (itemName.equals(getString(R.string.menu_report_a_problem))) {
			startActivity(new Intent(this, ReportAProblemActivity.class).putExtra("invSupportEmail", supportEmail));
		} else if (itemName.equals(getString(R.string.menu_sign_in))) {
			// Opened with false here, where the sign-in required at start uses true.
			EntitlementsDialog.show(this, false);
		} else if (itemName.equals(getString(R.string.menu_debug))) {
			new DebugDialog(this).show();
		}
	}

	/**
	 * Shows the store for a category, from the menu or a tp-category:// link.
	 */
	void selectCategory(String category) {
		// The category is stored first, so the reload that follows loads that category's store.
		KioskUtil.setSelectedCategory(this, category);
		takeoff();
	}

	/**
	 * Static so code without a reference to this screen can hide or show the grid. It does nothing
	 * when there is no kiosk screen or its grid is not set up yet.
	 */
	public static void showGridView(int visibility) {
		KioskActivity activity = KioskLocation.kioskActivity;
		if (activity != null && activity.gridView != null) {
			activity.gridView.setVisibility(visibility);
		}
	}

	@Override
	public void itemSelected(Product product) {
		// The network state is checked at the moment of the tap and handed to the dialog.
		new PublicationDetailDialog(this, product, KioskUtil.haveNetworkConnection(this));
	}

	public void purchaseProduct(final Product product) {
		Billing.purchase(product.getIdentifier(), new Billing.PurchaseListener() {
			@Override
			public void onPurchaseFinished(String sku, String receipt) {
				// A null receipt means the payment did not go through, so the user is told and
				// nothing is downloaded.
				if (receipt == null) {
					showNotPaid();
				} else {
					DownloadHandler.downloadPublication(KioskActivity.this, product);
				}
			}
		});
	}

	/**
	 * A paid subscription is reported to the platform, then the store reloads.
	 */
	public void purchaseSubscription(Subscription subscription) {
		Billing.purchase(subscription.getIdentifier(), new Billing.PurchaseListener() {
			@Override
			public void onPurchaseFinished(String sku, String receipt) {
				if (receipt == null) {
					showNotPaid();
					return;
				}
				// The SKU and receipt from the purchase go to the task. The store reloads only on
				// success, so the new subscription shows in the store.
				new SubscriptionTask(KioskActivity.this, sku, receipt) {
					@Override
					protected void onPostExecute(Void result) {
						if (success) {
							takeoff();
						} else {
							// On failure the message for the task's error code is shown, and the
							// store is not reloaded.
							Toast.makeText(KioskActivity.this, ErrorCodes.getMessage(error_code), Toast.LENGTH_LONG).show();
						}
					}
				}.execute();
			}
		});
	}

	private void showNotPaid() {
		new AlertDialog.Builder(this).setTitle("Info").setMessage(R.string.purchase_not_paid)
				.setPositiveButton("OK", null).show();
	}

	/**
	 * Reloads the store once a download has installed, so the cells show its new state.
	 */
	public void productDownloadCompleted(Product product) {
		takeoff();
	}
}
