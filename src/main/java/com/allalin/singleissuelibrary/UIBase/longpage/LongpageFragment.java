/*
 * Hosts one longpage article in a fragment. newInstance packs the article index and a start flag
 * into the arguments. onCreateView reads them back, sizes the root layout from the article's first
 * page and adds a LongpageScrollview for that page. Rendering and autoplay happen in
 * processOnStart, which runs once on its own in onStart when the flag is set, or when another
 * caller invokes it.
 */
package com.allalin.singleissuelibrary.UIBase.longpage;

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

public class LongpageFragment extends Fragment {

    int articleId;
    boolean processOnInstantiateItem;
    public LongpageScrollview longpageScrollview;

    /**
     * The value passed as pageNumber is stored under the "articleId" key, and onCreateView later
     * uses it as an index into TwixlReaderAndroidActivity.articles.
     */
    public static LongpageFragment newInstance(int pageNumber, boolean processOnInstantiateItem){
        LongpageFragment pageFragment = new LongpageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("articleId", pageNumber);
        arguments.putBoolean("processOnInstantiateItem", processOnInstantiateItem);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout returnView = (RelativeLayout) inflater.inflate(R.layout.fragment_page, container, false);
        articleId = getArguments().getInt("articleId");
        processOnInstantiateItem = getArguments().getBoolean("processOnInstantiateItem");
        ArrayList<Page> pages = Util.getCorrectPages(TwixlReaderAndroidActivity.articles.get(articleId));
        // With no pages the empty root is returned and longpageScrollview stays null, so
        // processOnStart then does nothing.
        if (pages != null && pages.size() > 0) {
            Page page = pages.get(0);
            // The height is the page height times the scale, rounded, plus the vertical offset: a
            // 2000-high page at scale 0.5 with offsetY 40 gives 1040 pixels.
            returnView.setLayoutParams(new RelativeLayout.LayoutParams((int) ReaderApplication.width, (int) (Math.round(page.getHeight() * ReaderApplication.scale) + ReaderApplication.offsetY)));
            longpageScrollview = new LongpageScrollview(getContext(), page);
            returnView.addView(longpageScrollview);
        }
        return returnView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (processOnInstantiateItem) {
            // The flag is cleared first so that a later onStart of the same fragment does not
            // render or start autoplay a second time.
            processOnInstantiateItem = false;
            processOnStart();
        }
    }

    public void processOnStart() {
        if(longpageScrollview != null) {
            longpageScrollview.render();
            longpageScrollview.runAutoPlay(false);
        }
    }

}
