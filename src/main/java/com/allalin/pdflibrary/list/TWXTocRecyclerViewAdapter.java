/*
 * Lists one level of the document's outline as table-of-contents rows, each showing the bookmark
 * title, a one-based page label and a Picasso-loaded thumbnail of the target page. The bookmark
 * list is filled once in the constructor from the options' document; binding only reads it.
 * Tapping a row passes its Bookmark to the TocItemListener.
 */
package com.allalin.pdflibrary.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.pdf.Bookmark;
import com.foxit.sdk.pdf.action.Destination;
import com.squareup.picasso.Picasso;
import com.allalin.pdflibrary.R;
import com.allalin.pdflibrary.models.TWXPdfReaderOptions;

import java.util.ArrayList;
import java.util.List;

public class TWXTocRecyclerViewAdapter extends RecyclerView.Adapter<TWXTocRecyclerViewAdapter.ViewHolder> {

    private final List<Bookmark> mValues;
    private final TocItemListener listener;
    private final TWXPdfReaderOptions options;

    /**
     * Collects only the direct children of the bookmark returned by getFirstBookmark, following
     * sibling links, so deeper levels are not listed and a document with no outline gives an empty
     * list. If a PDFException interrupts the walk, the rows gathered so far are kept and the error
     * goes to the handler when one is set; context is used only for that call.
     */
    public TWXTocRecyclerViewAdapter(Context context, TocItemListener listener, TWXPdfReaderOptions options) {
        this.listener = listener;
        this.options = options;
        mValues = new ArrayList<>();

        try {
            Bookmark bookMark = options.getDoc().getFirstBookmark();
            if (bookMark != null) {
                Bookmark child = bookMark.getFirstChild();
                while (child != null) {
                    mValues.add(child);
                    child = child.getNextSibling();
                }
            }
        } catch (PDFException e) {
            if (options.getHandler() != null){
                options.getHandler().onPDFException(e, context);
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mTitle;
        final TextView mPage;
        final ImageView mImage;
        /**
         * Reassigned on each bind to the row's current bookmark.
         */
        Bookmark mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mTitle = view.findViewById(R.id.txt_title);
            mPage = view.findViewById(R.id.txt_page);
            mImage = view.findViewById(R.id.img_page);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.toc_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        final Bookmark bookMark = mValues.get(position);

        try {
            holder.mTitle.setText(bookMark.getTitle());

            // Without a destination, the page text and thumbnail a recycled row held are cleared.
            Destination dest = bookMark.getDestination();
            if (dest != null) {
                // The label is the txt_page string followed by the one-based page, e.g. page index
                // 4 shows that string plus "5".
                holder.mPage.setText(holder.itemView.getResources().getString(R.string.txt_page)
                        + Integer.toString(dest.getPageIndex()+1));

                // Set thumbnail image
                Uri.Builder builder = new Uri.Builder();
                builder.path(options.getPath());
                builder.appendQueryParameter("page", Integer.toString(dest.getPageIndex()));
                builder.appendQueryParameter("password", options.getPassword());

                Uri uri = builder.build();
                // error() shows ic_close if no thumbnail can be produced; fit() waits for the
                // ImageView's measured size before loading.
                Picasso.get()
                        .load(uri)
                        .config(Bitmap.Config.RGB_565)
                        .error(R.drawable.ic_close)
                        .fit()
                        .centerInside()
                        .into(holder.mImage);
            } else {
                holder.mPage.setText(null);
                // Cancelling stops a load started by an earlier bind of this recycled row from
                // landing after it is cleared.
                Picasso.get().cancelRequest(holder.mImage);
                holder.mImage.setImageDrawable(null);
            }
        } catch (PDFException e) {
            // A PDFException from the title or destination is only printed. The row keeps whatever
            // was set before the failure, and the click listener below is still attached.
            e.printStackTrace();
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTocItemListenerClicked(bookMark);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public interface TocItemListener {
        void onTocItemListenerClicked(Bookmark mItem);
    }
}
