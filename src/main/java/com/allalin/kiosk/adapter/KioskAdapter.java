/*
 * Grid adapter that turns Product objects into cells showing title, tagline with price, cover
 * image, download progress and a download icon. getView reuses cell views through a ViewHolder,
 * tags the progress bar and icon with the product identifier so they can be found by product, and
 * forwards taps to the IProductSelectedListener. Covers are loaded from files through Picasso.
 * When a cell has no cover yet, or the product's metadata version differs from its downloaded
 * thumbnails, a CoverTask fetches one first, and loadCover runs only if the cell still shows that
 * product. The backing list belongs to the caller and removeProduct edits it in place.
 */
package com.allalin.kiosk.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.CoverTask;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.R;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.extra.PlistProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KioskAdapter extends ArrayAdapter<Product> implements View.OnClickListener {

	public static final String PROGRESS_TAG = "progress", DOWNLOADICON_TAG = "downloadicon";


	private ArrayList<Product> mProducts = new ArrayList<>();
	private Context mContext;
	Activity mActivity;

	IProductSelectedListener productSelectedListener;

	public KioskAdapter(Activity activity, int resource, List<Product> objects, IProductSelectedListener productSelectedListener) {
		super(activity.getApplicationContext(), resource, objects);

		// The cast requires callers to pass an ArrayList. The same list object is shared with
		// ArrayAdapter, so removeProduct changes both.
		mProducts = (ArrayList<Product>) objects;
		mContext = activity.getApplicationContext();
		mActivity = activity;
		this.productSelectedListener = productSelectedListener;
	}

	@Override
	public int getCount() {
		return mProducts.size();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;

		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.gridcell, null);

			holder = new ViewHolder();
			holder.bindWithView(mContext, view);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final Product product = mProducts.get(position);
		boolean busyDownloading = DownloadHandler.isBusyDownloading(product.getIdentifier());
		// A product that is still downloading is not treated as ready, even if its files exist.
		boolean downloadedReady = product.downloaded() && !busyDownloading;

		int labelTextColor = Util.getColorFromStringWithOpacity(PlistProperties.getStoreTextColor(), 1.0);

		holder.pubName.setText(product.getTitle());
		holder.pubName.setTextColor(labelTextColor);
		holder.downloadIcon.setColorFilter(labelTextColor);

		// Tags carry the identifier so a view can be found by product; getCover compares the
		// progress tag to detect a recycled cell.
		holder.pbProgress.setTag(PROGRESS_TAG + product.getIdentifier());
		holder.downloadIcon.setTag(DOWNLOADICON_TAG + product.getIdentifier());


		// This sets the icon only as a first pass; the price checks further down may hide it
		// again.
		holder.pbProgress.setVisibility(busyDownloading ? View.VISIBLE : View.GONE);
		holder.downloadIcon.setVisibility(busyDownloading ? View.GONE : View.VISIBLE);

		// A paid product with a price shows e.g. "Tagline • 2.99"; a free or unpriced one shows
		// the tagline alone.
		if (!product.isFree() && !product.getPrice().equals("")) {
			holder.pubPublishDateAndStatus.setText(product.getTagline() + " \u2022 " + product.getPrice());
		} else {
			holder.pubPublishDateAndStatus.setText(product.getTagline());
		}

		holder.pubPublishDateAndStatus.setTextColor(labelTextColor);
		// Clearing the drawable first stops a recycled cell from showing the previous product's
		// cover, and makes setImageToPoster see an empty poster.
		holder.poster.setImageDrawable(null);

		setImageToPoster(holder, product);

		// Net effect of this and the next check: any non-empty price hides the icon; with no price
		// it shows unless the product is downloaded and not downloading.
		if (!product.isFree() && !TextUtils.isEmpty(product.getPrice())) {
			holder.downloadIcon.setVisibility(View.GONE);
		} else {
			holder.downloadIcon.setVisibility(downloadedReady ? View.GONE : View.VISIBLE);
		}

		if (!TextUtils.isEmpty(product.getPrice())) {
			holder.downloadIcon.setVisibility(View.GONE);
		}

		// The poster and the whole cell share this listener, which captures the product of this
		// bind, so a recycled view reports its new product.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KioskAdapter.this.productSelectedListener.itemSelected(product);
			}
		};

		holder.poster.setOnClickListener(clickListener);
		view.setOnClickListener(clickListener);

		return view;
	}


	private void setImageToPoster(final ViewHolder holder, final Product product) {
		// A cover is fetched when the cell is blank and the product has no cover file, or when the
		// metadata version is null or differs from a non-empty thumbnails version; otherwise the
		// existing file is loaded directly.
		if (holder.poster.getDrawable() == null && product.getCoverImageFile() == null) {

			getCover(holder, product);
		} else {
			String versionMetadata = product.getVersionMetadata();
			String versionThumbnail = product.getDownloadedThumbnailsVersion();

			if (versionMetadata != null && (versionMetadata.equals(versionThumbnail) || versionThumbnail.equals(""))) {

				loadCover(holder.poster, product);
			} else {
				getCover(holder, product); // Product has updated, so we must load the cover again this time
			}
		}
	}

	static class ViewHolder {
		public RelativeLayout rootContainer;
		RelativeLayout posterContainer;
		TextView pubName;
		ProgressBar pbProgress;
		ImageView poster;
		TextView pubPublishDateAndStatus;
		ImageView downloadIcon;

		public void bindWithView(Context context, View view) {
			rootContainer = view.findViewById(R.id.relativeLayoutProductGridRoot);
			posterContainer = view.findViewById(R.id.relativeLayoutPosterContainer);
			pubName = view.findViewById(R.id.tvPubName);
			pbProgress = view.findViewById(R.id.pbDownloadProgressKiosk);
			poster = view.findViewById(R.id.ivGridCell);
			pubPublishDateAndStatus = view.findViewById(R.id.tvPubDateAndStatus);
			downloadIcon = view.findViewById(R.id.gridCellDownloadIcon);
		}
	}

	@Override
	public void onClick(View view) {
		// Handles views whose tag is a Product; the cells built in getView carry a ViewHolder tag
		// and use their own listener instead.
		if (productSelectedListener != null) {
			Object tag = view.getTag();
			if (tag instanceof Product) {
				productSelectedListener.itemSelected((Product) tag);
			}
		}
	}

	/**
	 * Removes a product from the adapter.
	 *
	 * @param product
	 *            The Product to be removed
	 * @return whether the product adapter now only has 0 items
	 */
	public boolean removeProduct(Product product) {
		// Returns true when the list is empty afterwards; removing a product that is not present
		// leaves the list unchanged.
		if (mProducts != null) {
			mProducts.remove(product);
			return mProducts.isEmpty();
		} else
			return true;
	}

	/**
	 * Returns the Product instance with the given identifier (or null if no match is found)
	 *
	 * @param identifier
	 *            The identifier of the product
	 * @return the product
	 */
	public Product getProductByIdentifier(String identifier) {
		if (mProducts != null) {
			for (Product product : mProducts) {
				// Matching ignores case, so "Issue1" finds "issue1".
				if (product.getIdentifier().equalsIgnoreCase(identifier)) return product;
			}
		}
		return null;
	}

	private void loadCover(final ImageView posterImageView, final Product product) {

		File coverFile = product.getImageUrl();

		if (coverFile != null) {
			Picasso.get().load("file://" + coverFile.toString()).into(posterImageView);
		}
	}

	private void getCover(final ViewHolder holder, final Product product) {
		// The anonymous subclass fills CoverTask's fields in onPreExecute, on the UI thread before
		// the background work starts. It runs on the thread pool so several covers can be fetched
		// at once.
		new CoverTask() {
			protected void onPreExecute() {
				this.mContext = KioskAdapter.this.mContext;
				this.mProduct = product;
				this.progressBar = holder.pbProgress;
			}

			protected void onPostExecute(Void result) {
				// Only while the cell still shows this product: a recycled cell shows another one.
				if ((PROGRESS_TAG + product.getIdentifier()).equals(holder.pbProgress.getTag()))
					KioskAdapter.this.loadCover(holder.poster, product);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
