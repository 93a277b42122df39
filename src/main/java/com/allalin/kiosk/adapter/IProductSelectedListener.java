/*
 * KioskActivity implements this and opens the product's detail dialog.
 */
package com.allalin.kiosk.adapter;

import com.allalin.kiosk.IAP.model.Product;

/**
 * Told which product a grid cell was tapped for.
 */
public interface IProductSelectedListener {

	void itemSelected(Product product);
}
