/*
 * Shows a grid of pages for a PDF reader. newInstance stores the reader options in the fragment
 * arguments, and onCreateView reads them back, so the fragment has to be created through
 * newInstance. The host must implement TWXPageViewListener; onAttach throws otherwise, and the
 * listener is handed to the grid adapter, which receives the clicks.
 */
package com.allalin.pdflibrary;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allalin.pdflibrary.list.TWXPageViewAdapter;
import com.allalin.pdflibrary.models.TWXPdfReaderOptions;

public class TWXPageFragment extends Fragment{

    private static final String ARG_TWX_OPTIONS = "com.allalin.ARG_OPTIONS";

    private TWXPdfReaderOptions options;
    private RecyclerView recyclerView;

    private TWXPageViewAdapter.TWXPageViewListener mListener;

    public TWXPageFragment() {
    }

    public static TWXPageFragment newInstance(TWXPdfReaderOptions options) {
        TWXPageFragment fragment = new TWXPageFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TWX_OPTIONS, options);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads run the same check, so whichever attach path the platform takes,
        // the listener gets set or the host is rejected.
        if (context instanceof TWXPageViewAdapter.TWXPageViewListener) {
            mListener = (TWXPageViewAdapter.TWXPageViewListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof TWXPageViewAdapter.TWXPageViewListener) {
            mListener = (TWXPageViewAdapter.TWXPageViewListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is only set by newInstance; a fragment built with the bare constructor
        // has no options here.
        options = getArguments().getParcelable(ARG_TWX_OPTIONS);
        options.getDoc();
        View view = inflater.inflate(R.layout.fragment_page_list, container, false);

        // The inflated layout root must itself be the RecyclerView, or this cast fails.
        recyclerView = (RecyclerView) view;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        double width = displaymetrics.widthPixels;
        // Landscape gets 3 columns and portrait gets 2; two-up mode doubles these to 6 or 4.
        int columns = (displaymetrics.widthPixels > displaymetrics.heightPixels) ? 3 : 2;
        if (options.isTwoUp()) columns *= 2;

        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columns));
        // Each cell gets an equal share of the screen width, for example 1080 px in portrait
        // two-up mode gives 1080 / 4 = 270 px per page.
        recyclerView.setAdapter(new TWXPageViewAdapter(mListener, options, (int) (width / columns)));
        // Opens the grid at the current page, behind the two-up spacer.
        recyclerView.scrollToPosition(options.getPage() + (options.isTwoUp() ? 1 : 0));

        // Sets the background behind the page cells.
        recyclerView.setBackgroundResource(R.color.background);
        return recyclerView;
    }

}
