/*
 * Robolectric tests of the publication descriptor parsing and the related helpers, run on the
 * sample publication. setUp sets the static reader state that FileLocator and the parser read,
 * asks FileLocator where publication.xml belongs and copies the sample there. parse runs
 * PublicationParsingTask's background step directly and returns its handler, so the model can be
 * inspected without onPostExecute. The tests cover a full parse, missing or malformed descriptors,
 * the portrait-only check, the split into one article per page and the choice of descriptor by
 * screen size. The table of contents is read by JsonParser from the same folder, and Webviewer's
 * url decoding is checked at the end.
 */
package com.allalin.singleissuelibrary.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.model.Action;
import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.JsonArticle;
import com.allalin.singleissuelibrary.model.Movie;
import com.allalin.singleissuelibrary.model.Multistate;
import com.allalin.singleissuelibrary.model.Page;
import com.allalin.singleissuelibrary.model.Publication;
import com.allalin.singleissuelibrary.model.Scrollable;
import com.allalin.singleissuelibrary.model.TMButton;
import com.allalin.singleissuelibrary.model.Webviewer;
import com.allalin.singleissuelibrary.topbar.JsonHelper;
import com.allalin.singleissuelibrary.topbar.JsonParser;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/**
 * The descriptor and table-of-contents parsing that PublicationParsingTask runs, on the sample
 * publication of stubs/platform/content/sample/publication copied into a downloaded issue's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationParsingTaskTest {

  private TwixlReaderAndroidActivity activity;
  private File folder;

  @Before
  public void setUp() throws Exception {
    // The activity is only instantiated and never created; it serves as a context and as the
    // static reader reference.
    activity = Robolectric.buildActivity(TwixlReaderAndroidActivity.class).get();
    // FileLocator and the parser read these static fields, so they must be set before the folder
    // is resolved below.
    ReaderApplication.readeractivity = activity;
    ReaderApplication.appType = Publication.Type.kiosk;
    ReaderApplication.subPath = ".sample/publication/";
    TwixlReaderAndroidActivity.isPortrait = true;
    // The folder is taken from where FileLocator resolves publication.xml, so the copy lands
    // exactly where the task reads.
    folder = FileLocator.getPathForUrl("publication.xml", activity, 0, 0, 0, false).getParentFile();
    FileUtils.copyDirectory(new File("stubs/platform/content/sample/publication"), folder);
  }

  // The parsing PublicationParsingTask runs in the background; its result is null when the
  // descriptor can't be opened, false when it can't be parsed
  private PublicationXmlHandler parse(String descriptor, Boolean expected) {
    PublicationParsingTask task = new PublicationParsingTask(activity, descriptor);
    // doInBackground runs on the test thread, so onPostExecute never runs; comparing as a Boolean
    // lets a null result match null.
    assertEquals(expected, task.doInBackground(activity));
    return task.myPublicationXmlHandler;
  }

  @Test
  public void sampleYieldsArticlesPagesAndElements() throws Exception {
    PublicationXmlHandler handler = parse("publication.xml", true);
    Publication publication = handler.getPublicationSettings();
    assertEquals("Sample Publication", publication.getName());
    assertEquals("left-to-right", publication.getReadingStyle());
    assertEquals(3, publication.getDataModel());
    assertTrue(publication.isAllowSharing() && publication.isScrollEnabled() && publication.isValidPublication());
    // The cover resolves to the first portrait page's image inside the issue folder.
    assertEquals(new File(folder, "pages/intro_1.png"), publication.getCoverFile());

    ArrayList<Article> articles = handler.getArticle();
    assertEquals(3, articles.size());
    Article intro = articles.get(0);
    assertEquals("music", intro.getBackgroundMusicPlaylist());
    assertEquals(3, intro.getPortraitPages().size());
    assertTrue(intro.getLandscapePages().isEmpty());

    Page first = intro.getPortraitPages().get(0);
    assertEquals("pages/intro_1.png", first.getFull());
    assertEquals(1024, first.getHeight(), 0);
    TMButton pagelink = first.getButtons().get(0);
    assertEquals(160, pagelink.getW(), 0);
    assertEquals("images/button_pagelink_click.png", pagelink.getClick());
    Action action = pagelink.getActions().get(0);
    assertEquals(Action.PAGELINK, action.getActionWidget());
    // Article and page are joined only for a single comparison: the link goes to page 1 of the
    // story article.
    assertEquals("story/1", action.getArticle() + "/" + action.getPage());
    assertEquals(Action.WEBLINK, first.getButtons().get(1).getActions().get(0).getActionWidget());
    assertEquals(2, first.getButtons().get(2).getActions().get(0).getSound());
    assertEquals(1, (int) first.getButtons().get(4).getActions().get(0).getMovie());
    Movie movie = first.getMovies().get(0);
    assertTrue(movie.isAutoplay() && !movie.isLoop());
    assertEquals("movies/clip.mp4", movie.getUrl());
    assertEquals("sounds/beep.wav", first.getSounds().get(0).getUrl());
    assertEquals(3, first.getImagessequences().get(0).getCount());
    assertEquals(500, first.getImagessequences().get(0).getInterval(), 0);

    Page second = intro.getPortraitPages().get(1);
    Multistate multistate = second.getMultistates().get(0);
    assertEquals(3, multistate.getId());
    // Only the sum of delay and interval is checked, 4000 in all.
    assertEquals(4000, multistate.getDelay() + multistate.getInterval());
    assertEquals("second", multistate.getStates().get(1).getName());
    assertEquals(4, multistate.getStates().get(1).getSounds().get(0).getId());
    assertEquals(Multistate.GO_TO_NEXT_STATE, second.getButtons().get(0).getActions().get(0).getOption());
    assertEquals(600, second.getButtons().get(1).getActions().get(0).getPopupW(), 0);
    // The webresource url is kept as written; the reader later maps it to the WebResources folder.
    assertEquals("webresource://index.html", second.getWebviewers().get(0).getUrl());

    ArrayList<Scrollable> scrollables = intro.getPortraitPages().get(2).getScrollables();
    assertEquals(3, scrollables.size());
    assertEquals(5, scrollables.get(0).getMovies().get(0).getId());
    assertEquals(1, scrollables.get(0).getWebviewers().size());
    assertEquals(0.5f, scrollables.get(2).getFullVisibleScale(), 0);
    assertTrue(scrollables.get(2).isEnableZooming());

    // The third article's single page is parsed as a long page.
    assertTrue(articles.get(2).getPortraitPages().get(0).isLongPage());

    // JsonParser takes no path; it reads the table of contents from the folder the static reader
    // state points to.
    ArrayList<JsonArticle> toc = new JsonParser().parse();
    assertEquals(3, toc.size());
    assertEquals("Buttons, movie, sound and more", toc.get(0).getTagLine());
    assertEquals(2, toc.get(0).getPages().getDetailPages().get(2).getPageNumber());
    assertEquals("pages/story_1.png", toc.get(1).getPages().getDetailPages().get(0).getThumb());
    assertFalse(toc.get(2).isShowInScrubber());
  }

  @Test
  public void missingOrBrokenDescriptorGivesNullOrFalse() throws Exception {
    // Even when the descriptor is missing, the handler keeps a default reading style and an empty
    // article list.
    PublicationXmlHandler handler = parse("publication_missing.xml", null);
    // onPostExecute reads these before it shows the error
    assertEquals("left-to-right", handler.getPublicationSettings().getReadingStyle());
    assertTrue(handler.getArticle().isEmpty());

    // An unclosed element makes the parse fail, so the task returns false rather than null.
    FileUtils.writeStringToFile(new File(folder, "broken.xml"), "<publication><article name=\"a\">", "UTF-8");
    parse("broken.xml", false);
    // A non-numeric width is also a parse failure, giving false.
    FileUtils.writeStringToFile(new File(folder, "badnumber.xml"), "<publication><article><portraitPages><page width=\"wide\"/></portraitPages></article></publication>", "UTF-8");
    parse("badnumber.xml", false);

    // Without the table-of-contents file, JsonParser returns null.
    new File(folder, JsonParser.TOC_FILE).delete();
    assertNull(new JsonParser().parse());
  }

  @Test
  public void landscapeScreenMakesPortraitOnlyPublicationInvalid() throws Exception {
    // The parse still succeeds; only validity drops, because the sample has no landscape pages for
    // a landscape screen.
    TwixlReaderAndroidActivity.isPortrait = false;
    assertFalse(parse("publication.xml", true).getPublicationSettings().isValidPublication());
  }

  @Test
  public void horizontalOnlySplitsArticlesIntoPages() throws Exception {
    // The intro's three pages each become an article of their own; the story becomes article 3,
    // the first of its converted articles.
    ArrayList<Article> articles = Article.convertToHorizontalOnly(parse("publication.xml", true).getArticle());
    assertEquals(5, articles.size());
    Article third = articles.get(2);
    assertEquals(1, third.getPortraitPages().size());
    assertEquals("pages/intro_3.png", third.getPortraitPages().get(0).getFull());
    // Analytics reads the article's name and page back from the converted name
    String name = third.getName();
    // Worked example: dropping the last five characters leaves "intro", and the last four digits
    // minus 1000 give 2, the zero-based index of the intro's third page.
    assertEquals("intro", name.substring(0, name.length() - 5));
    assertEquals(2, Integer.parseInt(name.substring(name.length() - 4)) - 1000);
    assertEquals("story_1000", articles.get(3).getName());

    ArrayList<JsonArticle> toc = JsonHelper.convertToHorizontalOnly(new JsonParser().parse());
    assertEquals(5, toc.size());
    assertEquals("pages/intro_3.png", toc.get(2).getPages().getDetailPages().get(0).getThumb());
    // In the converted table of contents every entry's pages start again at 0.
    assertEquals(0, toc.get(2).getPages().getDetailPages().get(0).getPageNumber());
  }

  @Test
  public void descriptorSuitsTheScreen() throws Exception {
    // With no size-specific descriptor present, the plain publication.xml is used.
    assertEquals("publication.xml", Util.getPublicationXml(activity));
    // The touched files are empty; only their names matter when a descriptor is chosen.
    FileUtils.touch(new File(folder, "publication_1280x800.xml"));
    FileUtils.touch(new File(folder, "publication_2560x1600.xml"));
    FileUtils.touch(new File(folder, "publication_667x375.xml"));
    ReaderApplication.width = 800;
    ReaderApplication.height = 1280;
    // An 800×1280 screen gets the 1280x800 file, whose sides match the screen's with the larger
    // side named first.
    assertEquals("publication_1280x800.xml", Util.getPublicationXml(activity));
    ReaderApplication.width = 1920;
    ReaderApplication.height = 1080;
    // 1920/1080 ≈ 1.78 matches 667/375 ≈ 1.78 rather than the 1.6 of the other two files, so a
    // smaller descriptor of the screen's shape wins over larger ones.
    assertEquals("publication_667x375.xml", Util.getPublicationXml(activity));
  }

  @Test
  public void webviewerUrlKeepsLiteralPercentAndPlus() {
    Webviewer webviewer = new Webviewer();
    webviewer.setUrl("https://example.com/a%20b?q=50%+off");
    // %20 is decoded to a space, while the percent sign followed by a plus stays literal and the
    // plus does not become a space.
    assertEquals("https://example.com/a b?q=50%+off", webviewer.getUrl());
  }
}
