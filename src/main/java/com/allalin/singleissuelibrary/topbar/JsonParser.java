/*
 * Loads toc.json either from the app's assets or from a file path resolved by FileLocator, and
 * turns its top-level JSON array into JsonArticle objects with their page groups and detail pages.
 * Missing optional fields fall back to empty strings or defaults, or they are skipped. A missing
 * file, malformed JSON or an array element that is not an object makes the whole parse return
 * null, so callers get either a full list or nothing.
 */
package com.allalin.singleissuelibrary.topbar;

import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.JsonArticle;
import com.allalin.singleissuelibrary.model.JsonOrientationPage;
import com.allalin.singleissuelibrary.model.Publication;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the publication's table of contents, the file toc.json beside the descriptor (in the
 * publication folder, or under the "magazine/" assets for magazine apps). It holds an array of
 * articles, in the order of the descriptor's articles:
 *
 * <pre>
 * [ { "title": "...", "tagLine": "...", "showInScrubber": true,
 *     "pages": { "title": "...", "tagline": "...",
 *                "detailPages": [ { "pageNumber": 0, "thumb": "path/of/thumbnail.png" }, ... ] } },
 *   ... ]
 * </pre>
 *
 * pageNumber is the 0-based page of the article; thumb is a publication-relative image path;
 * showInScrubber is true when absent.
 */
public class JsonParser {

  public static final String TOC_FILE = "toc.json";

  /**
   * Returns the articles of the table of contents, or null when the publication has none or it
   * cannot be read.
   */
  public ArrayList<JsonArticle> parse() {
    try {
      InputStream stream;
      // appType picks the source: magazine apps read the bundled asset, and every other type
      // resolves the file for the current reader activity.
      if (ReaderApplication.appType == Publication.Type.magazine) {
        stream = ReaderApplication.getAppContext().getAssets().open("magazine/" + TOC_FILE);
      } else {
        stream = new FileInputStream(FileLocator.getPathForUrl(TOC_FILE, ReaderApplication.readeractivity, 0, 0, 0, false));
      }
      // The whole file is read into one UTF-8 string before parsing, and it must be a JSON array
      // at the top level.
      JSONArray list = new JSONArray(IOUtils.toString(stream, "UTF-8"));
      stream.close();

      ArrayList<JsonArticle> articles = new ArrayList<JsonArticle>();
      for (int i = 0; i < list.length(); i++) {
        JSONObject item = list.getJSONObject(i);
        JsonArticle article = new JsonArticle();
        // optString returns an empty string for a missing key, so titles and taglines here are
        // never null.
        article.setTitle(item.optString("title"));
        article.setTagLine(item.optString("tagLine"));
        article.setShowInScrubber(item.optBoolean("showInScrubber", true));
        JSONObject pages = item.optJSONObject("pages");
        if (pages != null) {
          article.getPages().setTitle(pages.optString("title"));
          article.getPages().setTagline(pages.optString("tagline"));
          JSONArray detailPages = pages.optJSONArray("detailPages");
          // Putting the null check in the loop condition means a missing detailPages array gives
          // an article with no pages instead of failing.
          for (int j = 0; detailPages != null && j < detailPages.length(); j++) {
            JsonOrientationPage page = new JsonOrientationPage();
            // When pageNumber is absent, the element's index is used, so the third entry defaults
            // to 2.
            page.setPageNumber(detailPages.getJSONObject(j).optInt("pageNumber", j));
            page.setThumb(detailPages.getJSONObject(j).optString("thumb"));
            article.getPages().getDetailPages().add(page);
          }
        }
        articles.add(article);
      }
      return articles;
    } catch (Exception e) {
      TMLog.i(getClass(), "No table of contents: " + e);
      return null;
    }
  }
}
