/*
 * List adapter that shows each Subscription with its name, description and a buy button labelled
 * with the price. The button carries its Subscription as a tag, and this adapter, its click
 * handler, reads that tag. An empty price opens an information dialog saying the subscription is
 * not available; otherwise KioskActivity.purchaseSubscription starts the purchase.
 */
package com.allalin.kiosk.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsAdapter extends ArrayAdapter<Subscription> implements View.OnClickListener {

	ArrayList<Subscription> mSubscriptions = new ArrayList<>();

	private String TAG = SubscriptionsAdapter.class.getName();

	KioskActivity kioskActivity;

	public SubscriptionsAdapter(KioskActivity activity, int resource, int textViewResourceId, List<Subscription> objects) {
		super(activity, resource, textViewResourceId, objects);

		// The cast requires an ArrayList; the list is shared with ArrayAdapter rather than copied.
		mSubscriptions = (ArrayList<Subscription>) objects;

		this.kioskActivity = activity;

	}

	@Override
	public int getCount() {
		return mSubscriptions.size();
	}

	static class ViewHolder {
		TextView tvTitle;
		TextView tvDuration;
		Button bBuy;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		LayoutInflater inflater;
		ViewHolder holder;
		View rowView = convertView;
		if (rowView == null) {
			holder = new ViewHolder();
			inflater = LayoutInflater.from(getContext());
			rowView = inflater.inflate(R.layout.subscription_cell, null);

			holder.bBuy = rowView.findViewById(R.id.bBuySubscription);
			// The listener is attached once per inflated row; later binds only change the button's
			// tag.
			holder.bBuy.setOnClickListener(this);
			holder.tvTitle = rowView.findViewById(R.id.tvSubscriptionTitle);
			holder.tvDuration = rowView.findViewById(R.id.tvSubscriptionDuration);

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		Subscription subscription = mSubscriptions.get(position);

		holder.tvTitle.setText(subscription.getName());
		holder.tvDuration.setText(subscription.getDescription());

		// Setting the tag again on every bind keeps a recycled button pointing at the subscription
		// it now shows.
		holder.bBuy.setTag(subscription);

		if (subscription.getPrice().equals("")) {
			// Without a price the label is the buy string with its colons removed, so a string
			// such as "Buy:" shows as "Buy"; with a price it reads "Buy: 4.99".
			holder.bBuy.setText(kioskActivity.getResources().getString(R.string.buy).replace(":", ""));
		} else {
			holder.bBuy.setText(kioskActivity.getResources().getString(R.string.buy) + " " + subscription.getPrice());
		}

		return rowView;
	}

	@Override
	public void onClick(final View v) {

		// Only the buy button's id is handled; clicks on any other view passed to this listener do
		// nothing.
		switch (v.getId()) {
			case R.id.bBuySubscription:
				final Subscription subscription = (Subscription) v.getTag();

				if (subscription.getPrice().equals("")) {

					AlertDialog.Builder builder = new AlertDialog.Builder(kioskActivity);
					builder.setMessage(R.string.subscription_not_available);
					builder.setTitle("Info");
					builder.setCancelable(true);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

					builder.create().show();
				} else {
					kioskActivity.purchaseSubscription(subscription);
				}
				break;

		}
	}
}
