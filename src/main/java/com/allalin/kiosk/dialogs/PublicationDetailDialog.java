/*
 * Shows a details dialog for one product with its title, description, tagline, file size and
 * cover. The positive button's label and action depend on whether the product is downloaded, free
 * or paid. Construction does all the work: it tags the screen, then builds and shows the dialog at
 * once and keeps it so show can bring it back. Both buttons route to this object's onClick, where
 * the positive button hands the product to a DownloadHandler created with the same online flag.
 */
package com.allalin.kiosk.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.allalin.kiosk.analytics.LocalyticsHelper;

import java.io.File;

public class PublicationDetailDialog implements DialogInterface.OnClickListener {
    /**
     * This product's dialog, which show() re-shows.
     */
    public AlertDialog alertDialog;
    private final Product mProduct;
    private final DownloadHandler downloadHandler;
    private KioskActivity mActivity;
    /**
     * Online flag from the caller; it chooses between "update" and "read" for an outdated download
     * and is also passed to the DownloadHandler.
     */
    private boolean mIsOnline;

    public PublicationDetailDialog(KioskActivity activity, Product product, boolean isOnline) {
        this.mProduct = product;
        this.mActivity = activity;
        this.mIsOnline = isOnline;
        this.downloadHandler = new DownloadHandler(activity, isOnline);

        // Tagged once per construction, before the dialog is built.
        LocalyticsHelper.tagScreen("IssueDetails");

        initGui();
    }

    private void initGui(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View root = inflater.inflate(R.layout.publication_detail_dialog, null);
        TextView title = root.findViewById(R.id.textViewPublicationTitle);
        TextView text = root.findViewById(R.id.textViewPublicationDetail);
        TextView date = root.findViewById(R.id.textViewPublicationSizeAndDate);
        ImageView cover = root.findViewById(R.id.imageViewPublicationCover);

        title.setText(mProduct.getTitle());
        text.setText(mProduct.getDescription());
        // Tagline and file size are joined with a bullet character between spaces.
        date.setText(String.format("%s \u2022 %s", mProduct.getTagline(), mProduct.getFileSize()));

        File coverFile = mProduct.getImageUrl();
        // Without a cover file, the image view keeps whatever the layout defines.
        if(coverFile != null){
            Picasso.get().load(coverFile).into(cover);
        }

        builder.setView(root);

        alertDialog = builder.create();
        // Buttons are set after create and before show, and both use this object as their
        // listener.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getDownloadBuyText(), this);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.done), this);
        alertDialog.show();
    }


    private String getDownloadBuyText() {
        // A downloaded product that is not still downloading shows "read", unless its stored
        // version differs from the current one. In that case it shows "update" when online and
        // still "read" when offline; e.g. stored 2 and current 3 gives "update" online. A product
        // still downloading falls through to the free or buy labels.
        if (mProduct.downloaded() && !DownloadHandler.isBusyDownloading(mProduct.getIdentifier())) {

            String version = mProduct.getVersion();
            if (!mProduct.getDownloadedPublicationVersion().equals(version)) {
                // New version available
                if (mIsOnline) {
                    return mActivity.getResources().getString(R.string.update);
                } else {
                    return mActivity.getResources().getString(R.string.read);
                }
            } else {
                return mActivity.getResources().getString(R.string.read);
            }
        } else if (mProduct.isFree()) {
            return mActivity.getResources().getString(R.string.download);
        } else {
            // An empty price strips every colon from the buy label, e.g. "Buy:" becomes "Buy";
            // otherwise the price is appended after a space.
            if (mProduct.getPrice().equals(""))
                return mActivity.getResources().getString(R.string.buy).replace(":", "");
            return mActivity.getResources().getString(R.string.buy) + " " + mProduct.getPrice();
        }
    }


    /**
     * Re-shows the dialog built in the constructor without rebuilding it, so the button label is
     * not recomputed.
     */
    public void show() {
        if (alertDialog != null) {
            alertDialog.show();
        }
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The handler chooses between reading, buying and downloading this product.
                downloadHandler.readBuyDownloadItem(mProduct, mActivity);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
        }
    }
}
