/*
 * Parses a publication's XML description on a background thread. Then, on the main thread, it
 * installs the result as the reader's article list and settings and opens either the rendered
 * publication or an error screen. doInBackground reads from the "magazine" assets for magazine
 * apps and from a located file otherwise, feeding a SAX parser that uses PublicationXmlHandler.
 * Its result is null when the source cannot be opened, false when parsing fails and true on
 * success. onPostExecute reshapes the parsed articles and parses the JSON article list before it
 * checks that result.
 */
package com.allalin.singleissuelibrary.tasks;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.extra.ActivityLauncher;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.Publication;
import com.allalin.singleissuelibrary.topbar.JsonHelper;
import com.allalin.singleissuelibrary.topbar.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.apache.commons.io.IOUtils;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PublicationParsingTask extends AsyncTask<Context, Void, Boolean> {

  TwixlReaderAndroidActivity mActivity;
  PublicationXmlHandler myPublicationXmlHandler;
  String publication_filename;


  public PublicationParsingTask(TwixlReaderAndroidActivity activity,
      String file_name) {
    this.mActivity = activity;
    this.publication_filename = file_name;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected void onPostExecute(Boolean result) {
    // Articles and settings are read from the handler before the result is checked, so these
    // static fields are filled even on failure. For a null result the handler exists, because it
    // is created before the source is opened.
    TwixlReaderAndroidActivity.articles = myPublicationXmlHandler.getArticle();
    TwixlReaderAndroidActivity.publicationsettings = myPublicationXmlHandler.getPublicationSettings();

    if (horizontalOnlyConversionNeeded()) {
      long start = System.currentTimeMillis();
      TwixlReaderAndroidActivity.articles = Article.convertToHorizontalOnly(TwixlReaderAndroidActivity.articles);
      long end = System.currentTimeMillis();
      TMLog.d(getClass(), "Horizontal only convertion done in " + (end - start) + " ms");
    }

    // Reversal runs after any horizontal-only conversion, so it is the converted list that gets
    // reversed.
    if (TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equalsIgnoreCase("right-to-left")) {
      Collections.reverse(TwixlReaderAndroidActivity.articles);
    }

    //  new articles parsing
    JsonParser jsonParser = new JsonParser();
    // Parsed whatever the XML result was. It may be null, which the check below allows for.
    TwixlReaderAndroidActivity.json_articles = jsonParser.parse();

    this.mActivity.revalidateOptionsMenu();

    if (TwixlReaderAndroidActivity.json_articles != null && horizontalOnlyConversionNeeded()) {
      TwixlReaderAndroidActivity.json_articles = JsonHelper.convertToHorizontalOnly(TwixlReaderAndroidActivity.json_articles);
    }

    // The checks run in order: missing source, parse failure, no articles, then invalid settings.
    // Only a publication that passes all four is rendered.
    if (result == null) {
      ActivityLauncher.launchError(mActivity,
          mActivity.getString(R.string.errorPublicationNotFound));
    } else if (!result) {
      showParsingErrorScreen(R.string.errorwhileparsing);
    } else if (TwixlReaderAndroidActivity.articles.isEmpty()) {
      showParsingErrorScreen(R.string.noarticlesfound);
    } else if (!TwixlReaderAndroidActivity.publicationsettings.isValidPublication()) {
      String error = TwixlReaderAndroidActivity.publicationsettings.getValidationError();
      if (error == null || error.isEmpty()) {
        // Fall back to the incorrect orientation error message
        error = this.mActivity.getResources().getString(R.string.incorrectorientations);
      }
      showParsingErrorScreen(error);
    } else {
      Util.resetSensorToOrientation(mActivity);
      Util.createEmptyHashMap();
      // Jump targets are applied before renderXML, so currentArticle and articlemap are already
      // set when rendering starts.
      if (ReaderApplication.appType == Publication.Type.library) {
        staticLibGoToArticleAndPageCheck();
      }
      mActivity.renderXML();
    }
  }

  /**
   * An id of 0 keeps the generic message, and any other id is loaded as a string resource.
   */
  private void showParsingErrorScreen(int idError) {
    TMLog.ed(getClass(), "showParsingErrorScreen");
    String error = "An unknown error has occurred while parsing the publication.";
    if (idError != 0) {
      error = this.mActivity.getResources().getString(idError);
    }
    showParsingErrorScreen(error);
  }

  private void showParsingErrorScreen(String error) {
    TMLog.ed(getClass(), "showParsingErrorScreen");
    if (error == null || error.isEmpty()) {
      error = "An unknown error has occurred while parsing the publication.";
    }
    ActivityLauncher.launchError(mActivity, error);
  }

  /**
   * Reads jump targets from the launching intent. A value of -1 in either int extra means that
   * target was not given.
   */
  private void staticLibGoToArticleAndPageCheck() {
    TMLog.ed(getClass(), "staticLibGoToArticleAndPageCheck");

    int gotoArticle = mActivity.getIntent().getExtras().getInt("gotoIntArticle",
        -1); // -1 means don't process
    int gotoPage = mActivity.getIntent().getExtras().getInt("gotoPage", -1);
    String gotoStrArticle = mActivity.getIntent().getExtras().getString("gotoStringArticle");

    // Check string article if present get index
    if (gotoStrArticle != null) {
      // Names match ignoring case, and the loop does not stop at a match, so the last matching
      // article wins. For a single match, a given page is lowered by one: article "Intro" at index
      // 2 with gotoPage 3 gives article 2, page 2.
      for (int i = 0; i < TwixlReaderAndroidActivity.articles.size(); i++) {
        if (TwixlReaderAndroidActivity.articles.get(i).getName().equalsIgnoreCase(gotoStrArticle)) {
          // 1 based indexes
          gotoArticle = i;
          if (gotoPage != -1) {
            gotoPage--;
          }
        }
      }
    }

    // No index, or one outside the list, falls back to the first article. A page is stored only if
    // it is below the page count for the current orientation: with 5 portrait pages, page 4 is
    // kept and page 5 is dropped.
    if (gotoArticle != -1 && TwixlReaderAndroidActivity.articles.size() > gotoArticle) {
      ReaderApplication.currentArticle = gotoArticle;
      if (gotoPage != -1) {
        int pageCount;
        if (TwixlReaderAndroidActivity.isPortrait) {
          pageCount = TwixlReaderAndroidActivity.articles.get(gotoArticle).getPortraitPages().size();

        } else {
          pageCount = TwixlReaderAndroidActivity.articles.get(gotoArticle).getLandscapePages().size();
        }

        if (pageCount > gotoPage) {
          ReaderApplication.articlemap.put(gotoArticle, gotoPage);
        }
      }
    } else {
      ReaderApplication.currentArticle = 0;
    }
  }

  @Override
  protected Boolean doInBackground(Context... params) {
    InputStream stream = null;

    // need to cast back to TwixlReaderAndroidActivity for execution
    mActivity = (TwixlReaderAndroidActivity) params[0];


    try {
      SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
      SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
      XMLReader myXMLReader = mySAXParser.getXMLReader();
      myPublicationXmlHandler = new PublicationXmlHandler(mActivity);
      myXMLReader.setContentHandler(myPublicationXmlHandler);

      // Magazine apps ship the publication inside the APK under "magazine/", while other app types
      // read it from the location FileLocator gives for the file name.
      if (ReaderApplication.appType == Publication.Type.magazine) {
        AssetManager am = ReaderApplication.getAppContext().getAssets();
        try {
          stream = am.open("magazine/" + this.publication_filename);
        } catch (IOException ioe) {
          TMLog.e(getClass(), "Parsing failed", ioe);
          // Returns null rather than false, so onPostExecute shows the not-found message instead
          // of the parse error.
          return null;
        }
      } else {
        try {
          TMLog.i(getClass(), "Publication filename: " + this.publication_filename);
          File f = FileLocator.getPathForUrl(this.publication_filename, mActivity, 0, 0, 0, false);
          TMLog.i(getClass(), "Trying to parse: " + f.getAbsolutePath());
          stream = new FileInputStream(f);
        } catch (FileNotFoundException ioe) {
          TMLog.e(getClass(), "Parsing failed", ioe);
          return null;
        }
      }

      InputSource is = new InputSource(stream);
      is.setEncoding("UTF-8");
      myXMLReader.parse(is);
      stream.close();
    } catch (Exception e) {
      TMLog.e(getClass(), "IOException", e);
      // The stream is still null if the failure came before it was opened, and closeQuietly
      // accepts null.
      IOUtils.closeQuietly(stream);
      return false;
    }
    return true;
  }

  /**
   * True only for data model 3 with the horizontal-only flag set. The same test governs both the
   * XML and the JSON article lists.
   */
  private boolean horizontalOnlyConversionNeeded() {
    Publication settings = TwixlReaderAndroidActivity.publicationsettings;
    return settings.getDataModel() == 3 && settings.isHorizontalOnly();
  }
}
