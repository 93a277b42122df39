/*
 * Backs the table-of-contents list view. It keeps the full element list and a separate shown list,
 * which filter rebuilds and from which getCount, getItem and getView read. In bookmark mode,
 * notifyDataSetChanged also drops shown rows whose page is no longer bookmarked, using the
 * BookmarkHandler it shares with UITopbar, so the favorites list shrinks when a bookmark is
 * removed. Each row's click handler passes that row's TocElement back to the listener.
 */
package com.allalin.singleissuelibrary.topbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.model.JsonArticle;
import com.allalin.singleissuelibrary.model.TocElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Rows of the TOC panel: every article of the JSON table of contents, narrowed by filter, or the
 * bookmarked pages. Tapping a row hands its element to the TocListener.
 */
public class TOCAdapter extends BaseAdapter {

    /**
     * UITopbar implements this and navigates to the element's article and page.
     */
    public interface TocListener {
        void onJsonArticleSelected(TocElement element);
    }

    private Context context;
    /**
     * elements is never changed after construction, and filter always starts from it, so clearing
     * the query brings every row back.
     */
    private ArrayList<TocElement> elements;
    /**
     * Starts as a copy of elements, so later filtering never touches the caller's list.
     */
    private ArrayList<TocElement> shown;
    private TocListener listener;
    private BookmarkHandler bookmarkHandler;
    private boolean onlyBookmarks;

    public TOCAdapter(Context context, ArrayList<JsonArticle> items, TocListener listener, BookmarkHandler bookmarkHandler) {
        // The JSON articles are expanded into elements by TocElement.listFromArticles, with
        // bookmark pruning off.
        this(context, TocElement.listFromArticles(items), listener, bookmarkHandler, false);
    }

    public TOCAdapter(Context context, ArrayList<TocElement> elements, TocListener listener, BookmarkHandler bookmarkHandler, boolean onlyBookmarks) {
        this.context = context;
        this.elements = elements;
        this.shown = new ArrayList<TocElement>(elements);
        this.listener = listener;
        this.bookmarkHandler = bookmarkHandler;
        this.onlyBookmarks = onlyBookmarks;
    }

    /**
     * Keeps the elements whose title or tagline contains the query, ignoring case. An empty query
     * shows them all.
     */
    public void filter(String query) {
        // The query must not be null. It is lowered once here, and each text is lowered inside
        // contains, so matching ignores case under the default locale.
        String lowered = query.toLowerCase(Locale.getDefault());
        shown.clear();
        for (TocElement element : elements) {
            // Matching on either the title or the tagline is enough. For example, the query "cov"
            // keeps an element titled "Cover Story" even if its tagline is empty.
            if (contains(element.getTitle(), lowered) || contains(element.getTagline(), lowered)) {
                shown.add(element);
            }
        }
        notifyDataSetChanged();
    }

    private static boolean contains(String text, String query) {
        // An empty query matches everything, even elements with no text, while a null text never
        // matches a non-empty query.
        return query.isEmpty() || (text != null && text.toLowerCase(Locale.getDefault()).contains(query));
    }

    /**
     * In the favourites a page whose bookmark was removed leaves the list.
     */
    @Override
    public void notifyDataSetChanged() {
        if (onlyBookmarks) {
            // The iterator's remove drops entries while the list is being walked, without a
            // concurrent-modification failure.
            for (Iterator<TocElement> it = shown.iterator(); it.hasNext(); ) {
                TocElement element = it.next();
                // Only shown is pruned. filter rebuilds shown from elements but then ends in this
                // method, which prunes the removed bookmark again.
                if (!bookmarkHandler.isBookmark(element.getArticleNumber(), element.getPageNumber())) {
                    it.remove();
                }
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the current shown list, so they change whenever the list is
        // filtered or pruned.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so the image, both texts and the click listener are set again
        // for every position.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.toc_item, parent, false);
        final TocElement element = shown.get(position);
        ((ImageView) row.findViewById(R.id.img_page)).setImageDrawable(element.getThumbImage());
        ((TextView) row.findViewById(R.id.txt_title)).setText(element.getTitle());
        ((TextView) row.findViewById(R.id.txt_page)).setText(element.getTagline());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onJsonArticleSelected(element);
            }
        });
        return row;
    }
}
