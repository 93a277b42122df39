/*
 * Stores bookmarks as strings of the form article/page in one string set per publication in the
 * shared preferences. UITopbar and TOCAdapter query and change that set through isBookmark,
 * addBookmark and removeBookmark, and always pass the current article index and its 0-based page.
 */
package com.allalin.singleissuelibrary.topbar;

import android.content.Context;
import android.content.SharedPreferences;

import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.extra.TMLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Bookmarked pages of the open publication, kept in the shared preferences "bookmarks" under the
 * publication's folder (ReaderApplication.subPath), so they last across runs. A bookmark is an
 * article index and a 0-based page index within that article.
 */
public class BookmarkHandler {

    private SharedPreferences preferences;
    private String key;

    public BookmarkHandler(Context context) {
        preferences = context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
        // The key is fixed at construction, so this handler keeps reading the set of whichever
        // publication was open when it was built.
        key = String.valueOf(ReaderApplication.subPath);
    }

    public boolean isBookmark(int article, int page) {
        // Article 3, page 12 is stored as "3/12". The separator keeps 1/23 and 12/3 apart, which
        // plain concatenation would merge.
        return preferences.getStringSet(key, new HashSet<String>()).contains(article + "/" + page);
    }

    public void addBookmark(int article, int page) {
        TMLog.ed(getClass(), "addBookmark");
        // The set from getStringSet must not be changed in place, so a copy is edited and then
        // written back whole.
        Set<String> bookmarks = new HashSet<String>(preferences.getStringSet(key, new HashSet<String>()));
        bookmarks.add(article + "/" + page);
        preferences.edit().putStringSet(key, bookmarks).apply();
    }

    public void removeBookmark(int article, int page) {
        TMLog.ed(getClass(), "removeBookmark");
        Set<String> bookmarks = new HashSet<String>(preferences.getStringSet(key, new HashSet<String>()));
        // Removing an entry that is absent leaves the copy unchanged, but it is still written
        // back.
        bookmarks.remove(article + "/" + page);
        preferences.edit().putStringSet(key, bookmarks).apply();
    }
}
