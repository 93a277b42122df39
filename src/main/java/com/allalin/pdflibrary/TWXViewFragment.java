/*
 * Builds the document view from the TWXPdfReaderOptions passed in its arguments. onCreateView
 * opens the document at the start page, wires page and tap events, and sets up the table of
 * contents and search lists. The host activity must implement ViewFragmentListener, which hears
 * about every page change, tap, and panel opening or closing. The host in turn drives the fragment
 * through goToPage, setVisibilityToc, onSearchUpdated, closeSearch and the page numbering calls.
 * Those calls check for their views, so a call made before the view exists does nothing.
 */
package com.allalin.pdflibrary;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.foxit.sdk.PDFViewCtrl;
import com.foxit.sdk.common.PDFException;
import com.allalin.pdflibrary.list.TWXTocRecyclerViewAdapter;
import com.allalin.pdflibrary.models.TWXPdfReaderOptions;
import com.allalin.pdflibrary.models.TWXPdfSearchItem;
import com.allalin.pdflibrary.view.TWXPdfViewer;

import java.util.List;

/**
 * Shows the document, with the table of contents panel, the search result list and the page
 * numbering on top of it, and reports pages, taps and choices to the hosting activity.
 */
public class TWXViewFragment extends Fragment {

    /**
     * Bundle key for the options; newInstance writes it and onCreateView reads it back.
     */
    private static final String ARG_TWX_OPTIONS = "com.allalin.ARG_OPTIONS";

    private TWXPdfReaderOptions options;
    private ViewFragmentListener mListener;
    private TWXPdfViewer pdfViewer;
    private TextView pageNumbering;
    private RecyclerView tocList;
    private View searchPanel;
    private ProgressBar searchProgress;
    private ArrayAdapter<TWXPdfSearchItem> searchAdapter;
    /**
     * Kept apart from the view, so a show or hide requested before the view exists takes effect
     * when onCreateView first updates the numbering.
     */
    private boolean pageNumberingVisible;

    public interface ViewFragmentListener extends TWXTocRecyclerViewAdapter.TocItemListener {
        void onCloseSearchView();

        void onSearchItemClicked(TWXPdfSearchItem item);

        void onOpenTocView();

        void onCloseTocView();

        void onOpenSearchView();

        void onPageChanged(int newPage);

        void onDocumentClicked();
    }

    /**
     * The platform recreates fragments through an empty constructor, which is why the options
     * travel in the arguments and not as a constructor parameter.
     */
    public TWXViewFragment() {
    }

    public static TWXViewFragment newInstance(TWXPdfReaderOptions options) {
        TWXViewFragment fragment = new TWXViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TWX_OPTIONS, options);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so every later mListener call can count on a listener being there.
        if (context instanceof ViewFragmentListener) {
            mListener = (ViewFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ViewFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Precondition: the fragment was made by newInstance, so the arguments hold the options.
        options = getArguments().getParcelable(ARG_TWX_OPTIONS);
        View view = inflater.inflate(R.layout.fragment_view, container, false);
        pdfViewer = view.findViewById(R.id.pdf_viewer);
        pageNumbering = view.findViewById(R.id.page_numbering);
        tocList = view.findViewById(R.id.toc_list);
        searchPanel = view.findViewById(R.id.search_panel);
        searchProgress = view.findViewById(R.id.search_progress);
        ListView searchList = view.findViewById(R.id.search_list);

        try {
            // A PDFException goes to the host's handler with the activity as context, and any
            // other failure is only printed. Either way, the listeners and page setup below still
            // run.
            pdfViewer.init(options.getHandler(), options.getPath(), options.getPassword());
        } catch (PDFException e) {
            if (options.getHandler() != null) {
                options.getHandler().onPDFException(e, getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each page change refreshes the numbering, then passes the new zero-based index to the
        // host.
        pdfViewer.registerPageEventListener(new PDFViewCtrl.IPageEventListener() {
            @Override
            public void onPageChanged(int oldPageIndex, int curPageIndex) {
                updatePageNumbering();
                mListener.onPageChanged(curPageIndex);
            }
        });
        pdfViewer.registerGestureEventListener(new PDFViewCtrl.IGestureEventListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                mListener.onDocumentClicked();
                return true;
            }
        });
        // Opens at the options' start page. The numbering is also drawn here, so it is right even
        // if no page change is reported.
        pdfViewer.gotoPage(options.getPage());
        updatePageNumbering();

        tocList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Table of contents taps go straight to the host, since ViewFragmentListener extends the
        // adapter's item listener.
        tocList.setAdapter(new TWXTocRecyclerViewAdapter(getActivity(), mListener, options));

        // Each row has two text lines: the hit's text, and below it the page label plus the
        // zero-based page number plus one, so page index 0 shows as 1.
        searchAdapter = new ArrayAdapter<TWXPdfSearchItem>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TWXPdfSearchItem item = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.getText());
                ((TextView) row.findViewById(android.R.id.text2)).setText(getString(R.string.txt_page) + (item.getPageNumber() + 1));
                return row;
            }
        };
        searchList.setAdapter(searchAdapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The host learns which hit was picked first, then that the search view closed.
                mListener.onSearchItemClicked(searchAdapter.getItem(position));
                mListener.onCloseSearchView();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the viewer's document when the view is torn down.
        pdfViewer.clear();
    }

    public void goToPage(int pageIndex) {
        // Ignored until onCreateView has created the viewer.
        if (pdfViewer != null) {
            pdfViewer.gotoPage(pageIndex);
        }
    }

    public void setVisibilityToc(boolean visible) {
        // Asking for the state the panel is already in does nothing, so the host hears
        // onOpenTocView or onCloseTocView only on a real change and never twice in a row.
        if (tocList == null || visible == isTocVisible()) {
            return;
        }
        tocList.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            mListener.onOpenTocView();
        } else {
            mListener.onCloseTocView();
        }
    }

    public boolean isTocVisible() {
        return tocList != null && tocList.getVisibility() == View.VISIBLE;
    }

    /**
     * null: a search has started and its results are pending; otherwise the results to list.
     */
    public void onSearchUpdated(List<TWXPdfSearchItem> items) {
        if (searchPanel == null) {
            return;
        }
        // The host is told the search view opened only when the panel goes from hidden to shown,
        // not on every update.
        if (searchPanel.getVisibility() != View.VISIBLE) {
            searchPanel.setVisibility(View.VISIBLE);
            mListener.onOpenSearchView();
        }
        // While results are pending, the spinner shows over an empty list; a real result hides it.
        // An empty result list leaves no rows and no spinner.
        searchProgress.setVisibility(items == null ? View.VISIBLE : View.GONE);
        searchAdapter.clear();
        if (items != null) {
            searchAdapter.addAll(items);
        }
    }

    /**
     * Ends the search. With keepResults the hits found stay listed (the table of contents opens
     * over them); without it the list is cleared and hidden.
     */
    public void closeSearch(boolean keepResults) {
        if (searchPanel == null) {
            return;
        }
        // The spinner is always hidden, so a search closed while still pending stops showing
        // progress.
        searchProgress.setVisibility(View.GONE);
        if (!keepResults) {
            searchAdapter.clear();
            searchPanel.setVisibility(View.GONE);
        }
    }

    public void showPageNumbering() {
        pageNumberingVisible = true;
        updatePageNumbering();
    }

    public void hidePageNumbering() {
        pageNumberingVisible = false;
        updatePageNumbering();
    }

    private void updatePageNumbering() {
        if (pageNumbering != null) {
            // Shown one-based: a current index of 4 in a 10-page document passes 5 and 10 to the
            // page_numbering string. The label's visibility then follows the stored flag.
            pageNumbering.setText(getString(R.string.page_numbering, pdfViewer.getCurrentPage() + 1, pdfViewer.getPageCount()));
            pageNumbering.setVisibility(pageNumberingVisible ? View.VISIBLE : View.GONE);
        }
    }
}
