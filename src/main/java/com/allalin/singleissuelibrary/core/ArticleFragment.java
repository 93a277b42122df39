/*
 * Shows one article as pages stacked vertically inside an ArticleScrollview. newInstance stores
 * the article id, the starting page and an immediate-start flag in the argument Bundle.
 * onCreateView reads these back, looks up the article's pages, sizes the root to the screen width
 * by one screen height per page, and adds the scroll view. processOnStart renders a page, moves to
 * it and starts autoplay. It needs onCreateView to have run first, because articleScrollview is
 * created there.
 */
package com.allalin.singleissuelibrary.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.model.Page;

import java.util.ArrayList;

public class ArticleFragment extends Fragment {
    int articleId;
    public ArticleScrollview articleScrollview;
    int initialPageIdx;
    boolean processOnInstantiateItem;

    /**
     * Kept empty and public because the framework recreates fragments through it. The state comes
     * from the arguments Bundle instead.
     */
    public ArticleFragment() {
    }

    public static ArticleFragment newInstance(int articleId, boolean processOnInstantiateItem, int initialPageIdx) {
        ArticleFragment f = new ArticleFragment();
        Bundle args = new Bundle();
        args.putInt("articleId", articleId);
        args.putInt("initialPageIdx", initialPageIdx);
        args.putBoolean("processOnInstantiateItem", processOnInstantiateItem);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout root = (RelativeLayout) inflater.inflate(
                R.layout.fragment_page, container, false);
        articleId = getArguments().getInt("articleId");
        initialPageIdx = getArguments().getInt("initialPageIdx");
        processOnInstantiateItem = getArguments().getBoolean("processOnInstantiateItem");

        ArrayList<Page> pages = Util.getCorrectPages(TwixlReaderAndroidActivity.articles.get(articleId));
        // With 3 pages and a height of 1920, the root is 1920 * 3 = 5760 tall.
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams((int) ReaderApplication.width, (int) (ReaderApplication.height * pages.size()));
        root.setLayoutParams(rootParams);
        articleScrollview = new ArticleScrollview((TwixlReaderAndroidActivity) getActivity(), articleId, pages, ReaderApplication.height, TwixlReaderAndroidActivity.publicationsettings.isScrollEnabled());
        root.addView(articleScrollview, rootParams);

        // The start page is shown here only if the caller asked for it at creation. Otherwise the
        // caller must invoke processOnStart itself after the view exists.
        if (processOnInstantiateItem) {
            processOnInstantiateItem = false;
            processOnStart(initialPageIdx);
        }
        return root;
    }

    public void processOnStart(final int page) {
        articleScrollview.renderPage(page, null);
        articleScrollview.movetoPage(page);
        articleScrollview.runAutoPlay(false);
    }
}
