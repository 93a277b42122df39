/*
 * Feeds a RecyclerView of page thumbnails for the document held by a TWXPdfReaderOptions, with one
 * full-width row of fixed height per item. In two-up mode a blank placeholder takes adapter
 * position 0, so rows pair as (placeholder, page 0), (1, 2), (3, 4) and so on. Even adapter
 * positions use the left layout and odd ones the right layout; otherwise every page uses the
 * centre layout. Binding highlights the focused page or pair from options.getPage(), sets the page
 * number and asks Picasso for a thumbnail keyed by path, page and password. Taps and document
 * errors go back through TWXPageViewListener.
 */
package com.allalin.pdflibrary.list;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.pdf.PDFPage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.allalin.pdflibrary.R;
import com.allalin.pdflibrary.models.TWXPdfReaderOptions;

public class TWXPageViewAdapter extends RecyclerView.Adapter<TWXPageViewAdapter.ViewHolder> {

    private final TWXPageViewListener listener;
    private final TWXPdfReaderOptions options;
    /**
     * Height in pixels given to every row, and the square bound Picasso resizes thumbnails into;
     * it is also the fallback aspect ratio when a page's size can't be read.
     */
    private int itemSize;

    public TWXPageViewAdapter(TWXPageViewListener listener, TWXPdfReaderOptions options, int itemSize) {
        this.listener = listener;
        this.options = options;
        this.itemSize = itemSize;
    }

    /**
     * For the placeholder row, a bare LinearLayout with no children, the three lookups return null
     * and layoutId is -1, which is why onBindViewHolder null-checks the views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        final View view;
        final ImageView imageView;
        final TextView numberText;
        final ProgressBar progressBar;
        @LayoutRes
        final int layoutId;

        ViewHolder(View view, int layoutId) {
            super(view);
            this.view = view;
            imageView = view.findViewById(R.id.imageView);
            numberText = view.findViewById(R.id.page_number);
            progressBar = view.findViewById(R.id.progressBar);
            this.layoutId = layoutId;
        }
    }

    /**
     * Example in two-up: positions 0, 1, 2, 3, 4 give types 0, 2, 1, 2, 1; with two-up off every
     * position gives 3. These numbers are the contract with onCreateViewHolder, and isTwoUp throws
     * if the mode is still unknown.
     */
    @Override
    public int getItemViewType(int position) {
        if (options.isTwoUp()){
            if (position == 0) {
                return 0;
            }
            if (position % 2 == 0) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return 3;
        }
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId;
        View view;
        if (viewType == 0) {
            // Type 0 is the empty leading cell that puts page 0 on the right of its pair; its
            // imageView is null, so layoutId -1 is never loaded into a ConstraintSet.
            view = new LinearLayout(parent.getContext());
            layoutId = -1;
        } else if ( viewType == 1){
            layoutId = R.layout.fragment_page_item_left;
            view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
        } else if (viewType == 2) {
            layoutId = R.layout.fragment_page_item_right;
            view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
        } else {
            layoutId = R.layout.fragment_page_item_center;
            view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
        }

        // Every item is full width and itemSize tall.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.itemSize));

        return new ViewHolder(view, layoutId);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // In two-up the adapter position is shifted back by one to get the zero-based page index,
        // so the placeholder ends up with position -1.
        int page = options.getPage();
        int adapterPosition = position;
        if (options.isTwoUp()) {
            position = position - 1;
        }

        final int pagenumber = position;
        // Highlight the focused page(s)
        if (position == page) {
            holder.view.setBackground(new ColorDrawable(options.getFocusBackground()));
        } else if (page == 0 && adapterPosition == 0 && options.isTwoUp()) {
            holder.view.setBackground(new ColorDrawable(options.getFocusBackground()));
        } else if (position == (page + 1) && position % 2 == 0 && options.isTwoUp()) {
            holder.view.setBackground(new ColorDrawable(options.getFocusBackground()));
        } else if (position == (page - 1) && position % 2 == 1 && options.isTwoUp()) {
            holder.view.setBackground(new ColorDrawable(options.getFocusBackground()));
        } else {
            holder.view.setBackground(new ColorDrawable(Color.TRANSPARENT));
        }
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pagenumber is the page index after the two-up shift, so the placeholder row
                // reports -1.
                listener.onPagePressed(pagenumber);
            }
        });

        // Set page Number
        if (holder.numberText != null) {
            // Shown numbers are one-based, so page index 0 is labelled 1.
            holder.numberText.setText(Integer.toString(position + 1));
        }

        if (holder.imageView != null) {
            // Set thumbnail image
            Uri.Builder builder = new Uri.Builder();
            // The Uri carries the path, the zero-based page and the password as query parameters,
            // so each page of each document gives Picasso a distinct request.
            builder.path(options.getPath());
            builder.appendQueryParameter("page", Integer.toString(position));
            builder.appendQueryParameter("password", options.getPassword());

            Uri uri = builder.build();
            // Clears a recycled row's previous thumbnail so it doesn't show until the new load
            // arrives.
            holder.imageView.setImageBitmap(null);

            // Get ratio
            double width = this.itemSize;
            double height = this.itemSize;
            try {
                PDFPage pdfPage = options.getDoc().getPage(position);
                width = pdfPage.getWidth();
                height = pdfPage.getHeight();
            } catch (PDFException e) {
                e.printStackTrace();
            }

            // Set ratio
            ConstraintSet set = new ConstraintSet();
            set.load(holder.view.getContext(), holder.layoutId);
            // The ratio string is width:height, e.g. a 612 by 792 page gives "612.0:792", because
            // width stays a double while height is cast to int.
            set.setDimensionRatio(holder.imageView.getId(), width + ":" + (int) height);

            RequestCreator creator = Picasso.get()
                    .load(uri)
                    .config(Bitmap.Config.RGB_565);
            // RGB_565 uses 2 bytes per pixel instead of 4. centerInside keeps the page aspect
            // within the itemSize square.
            creator.resize(this.itemSize, this.itemSize)
                    .centerInside()
                    .into(holder.imageView);
            ((ConstraintLayout) holder.view).setConstraintSet(set);
        }
    }

    @Override
    public int getItemCount() {
        // In two-up the count includes the placeholder, so N pages give N+1 items. A PDFException
        // is passed to the listener and the list shows as empty.
        try {
            if (options.isTwoUp()){
                return options.getDoc().getPageCount()+1;
            } else {
                return options.getDoc().getPageCount();
            }
        } catch (PDFException e) {
            listener.onPDFError(e);
            return 0;
        }

    }

    /**
     * Implemented by the host to open a tapped page and to receive document errors raised while
     * counting items.
     */
    public interface TWXPageViewListener {
        void onPagePressed(int page);

        void onPDFError(PDFException e);
    }
}
