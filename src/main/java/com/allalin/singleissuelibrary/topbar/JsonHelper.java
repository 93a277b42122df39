/*
 * Flattens a table of contents so that every detail page becomes an article of its own with one
 * page. Each new article carries its parent's title, tagline, scrubber flag and page-group texts.
 * The output follows article order and then page order, so output index n is the n-th detail page
 * overall.
 */
package com.allalin.singleissuelibrary.topbar;

import com.allalin.singleissuelibrary.model.JsonArticle;
import com.allalin.singleissuelibrary.model.JsonOrientationPage;

import java.util.ArrayList;

/**
 * Helpers for the JSON table of contents.
 */
public class JsonHelper {

  /**
   * The counterpart of Article.convertToHorizontalOnly: every page becomes an article of its own
   * with that single page (page 0), so that the indices match the converted articles.
   */
  public static ArrayList<JsonArticle> convertToHorizontalOnly(ArrayList<JsonArticle> articles) {
    ArrayList<JsonArticle> converted = new ArrayList<JsonArticle>();
    for (JsonArticle article : articles) {
      // An article with three detail pages yields three entries, all with the same title and
      // tagline.
      for (JsonOrientationPage page : article.getPages().getDetailPages()) {
        JsonArticle single = new JsonArticle();
        single.setTitle(article.getTitle());
        single.setTagLine(article.getTagLine());
        single.setShowInScrubber(article.isShowInScrubber());
        single.getPages().setTitle(article.getPages().getTitle());
        single.getPages().setTagline(article.getPages().getTagline());
        // Only the thumbnail is carried over, and pageNumber is not set on the new page.
        JsonOrientationPage first = new JsonOrientationPage();
        first.setThumb(page.getThumb());
        single.getPages().getDetailPages().add(first);
        converted.add(single);
      }
    }
    return converted;
  }
}
