/*
 * RecyclerView adapter for a text menu. setMenuItem swaps in the labels and the listener, and each
 * row reports its label to that listener when tapped. Colour and listener are handed to each
 * holder only when it is created, so setForegroundColor and setMenuItem must come first for new
 * rows to use them.
 */
package com.allalin.kiosk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allalin.kiosk.R;

import java.util.ArrayList;
import java.util.List;

public class KioskMenuAdapter extends RecyclerView.Adapter<KioskMenuAdapter.MenuViewHolder> {
	private List<String> menuItems = new ArrayList<>();
	private Context context;
	private MenuItemSelectedListener menuItemSelectedListener;
	private int foregroundColor;


	public KioskMenuAdapter(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Accepted for callers but has no effect; rows keep the background from their layout.
	 */
	public void setBackgroundColor(int color){
		//noop
	}


	public void setForegroundColor(int foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	public void setMenuItem(List<String> menuItems, MenuItemSelectedListener menuItemSelectedListener) {
		// The caller's list is kept rather than copied, and notifyDataSetChanged rebinds every
		// row.
		this.menuItems = menuItems;
		this.menuItemSelectedListener = menuItemSelectedListener;
		notifyDataSetChanged();
	}

	@Override
	public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Holders that already exist keep the colour and listener they were built with.
		return new MenuViewHolder(foregroundColor, menuItemSelectedListener,
				LayoutInflater.from(context).inflate(R.layout.menu_item_cell, parent, false));
	}


	@Override
	public void onBindViewHolder(MenuViewHolder holder, int position) {
		String menuItem = menuItems.get(position);
		holder.textView.setText(menuItem);
	}


	@Override
	public int getItemCount() {
		return menuItems.size();
	}


	public static class MenuViewHolder extends RecyclerView.ViewHolder {
		public TextView textView;

		public MenuViewHolder(int foregroundColor, final MenuItemSelectedListener menuItemSelectedListener,
				View itemView) {
			super(itemView);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reports the row's displayed text, so the listener tells items apart by
					// label.
					menuItemSelectedListener.menuItemSelected(textView.getText().toString());
				}
			});
			textView = itemView.findViewById(R.id.menuTextview);
			textView.setTextColor(foregroundColor);

			View divider = itemView.findViewById(R.id.menuDivider);
			// Any failure while setting the divider colour falls back to white.
			try {
				divider.setBackgroundColor(foregroundColor);
			} catch (Throwable e) {
				divider.setBackgroundColor(Color.WHITE);
			}
		}
	}

	public interface MenuItemSelectedListener {

		public void menuItemSelected(String itemName);

	}
}
