/*
 * Supplies one fragment per article to a ViewPager, choosing a long-page or paged article fragment
 * from each article's first page. instantiateItem and destroyItem keep registeredFragments in step
 * with the fragments currently attached, so getRegisteredFragment returns a live fragment or null.
 * getItem reads initialArticleName and initialPageIdx when it creates fragments, so they take
 * effect only if set before those pages are built.
 */
package com.allalin.singleissuelibrary.viewpager;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.allalin.singleissuelibrary.UIBase.longpage.LongpageFragment;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.core.ArticleFragment;
import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.Page;

import java.util.ArrayList;

public class MyPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Article> articles;
    /**
     * Keyed by pager position; filled in instantiateItem and cleared in destroyItem.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public ArrayList<Article> getArticles() {
        return articles;
    }

    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
        notifyDataSetChanged();
    }

    public MyPagerAdapter(FragmentManager fm, ArrayList<Article> articles) {
        super(fm);

        this.articles = articles;
    }

    /**
     * Every item counts as changed, so a notify (setArticles) rebuilds the pages already made.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // articles must not be null, or this throws.
        return articles.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The base adapter may return a fragment restored from saved state instead of calling
        // getItem; it is registered either way.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);

        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        if (registeredFragments.get(position) != null) {
            return registeredFragments.get(position);
        }

        Article article = articles.get(position);
        boolean showTap;
        // Only the article named by initialArticleName gets showTap true. The name is then
        // cleared, so a fragment built later for that article gets false.
        if (TextUtils.isEmpty(initialArticleName) || !initialArticleName.equals(article.getName())) {
            showTap = false;
        } else {
            showTap = true;
            initialArticleName = "";
        }

        ArrayList<Page> pages = Util.getCorrectPages(article);
        Fragment fragment;
        if (pages.size() > 0) {
            Page firstPage = pages.get(0);
            if (firstPage.isLongPage()) {
                fragment = LongpageFragment.newInstance(position, showTap);
            } else {
                // initialPageIdx is passed to every paged article fragment built, not only to the
                // initial article's.
                fragment = ArticleFragment.newInstance(position, showTap, initialPageIdx);
            }
        } else {
            // An article with no pages gets an empty placeholder fragment.
            fragment = new Fragment();
        }
        return fragment;
    }

    public String initialArticleName;
    public int initialPageIdx;
}
