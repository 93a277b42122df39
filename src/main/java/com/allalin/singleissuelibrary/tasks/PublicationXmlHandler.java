/*
 * Builds the model from SAX callbacks. startElement creates the model object for each known
 * element, fills it from its attributes through text(), number(), flag() and place(), and attaches
 * it to the object of the enclosing element; endElement drops that entry again. The open stack is
 * the only link between callbacks, so the handler depends on startElement and endElement arriving
 * in matched pairs. articles and publication are never cleared, so a second parse with the same
 * handler appends to the first one's results. endDocument then sets the validity verdict, after
 * which the getters return the live objects.
 */
package com.allalin.singleissuelibrary.tasks;

import android.app.Activity;
import android.content.Context;

import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.model.Action;
import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.ImageSequence;
import com.allalin.singleissuelibrary.model.Movie;
import com.allalin.singleissuelibrary.model.Multistate;
import com.allalin.singleissuelibrary.model.Page;
import com.allalin.singleissuelibrary.model.Publication;
import com.allalin.singleissuelibrary.model.Scrollable;
import com.allalin.singleissuelibrary.model.Sound;
import com.allalin.singleissuelibrary.model.State;
import com.allalin.singleissuelibrary.model.TMButton;
import com.allalin.singleissuelibrary.model.TwixlElement;
import com.allalin.singleissuelibrary.model.Webviewer;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Reads the publication descriptor (publication.xml, or one of Constants.publicationXmls) into
 * articles, pages and page elements. Elements are named after the model classes and attributes
 * after their properties; a missing attribute leaves the property's default ("", 0, false).
 *
 * <pre>
 * publication     name readingStyle horizontalOnly dataModel allowSharing coverFile scrollEnabled version
 *   article       name title articleUrlString backgroundMusicPlaylist
 *     portraitPages | landscapePages     (the article's pages for each orientation)
 *       page      full number width height title longPage
 *         button        x y w h normal click
 *           action      actionWidget option url article page movie sound slideshow slide loop
 *                       analyticsName backgroundColor backgroundOpacity popupX popupY popupW popupH
 *         movie         x y w h id url autoplay loop returnToPosterFrame analyticsName
 *         sound         x y w h id url auto loop delay analyticsName
 *         webviewer     x y w h url userInteractionAllowed transparent scaleToFit showScrollbars
 *                       openLinksInline showLoadingIndicator
 *         imageSequence x y w h basepath format firstImageUrl count interval delay autoPlay loop
 *                       reverse allowSwiping tapPlayPause analyticsName
 *         multistate    x y w h id initialSlide delay interval transitionDuration transitionStyle
 *                       autoPlay loop showFullscreen showScrollViewIndicator tapPlayPause
 *                       userInteractionAllowed fullScreenBackgroundColor scrollViewIndicatorActiveColor
 *                       scrollViewIndicatorInactiveColor scrollViewIndicatorBackgroundColor
 *                       scrollViewIndicatorOpacity analyticsName
 *           state       name file full          (holds button, movie, sound, webviewer)
 *         scrollable    x y w h file contentX contentY contentW contentH enableZooming enablePaging
 *                       showScrollbars analyticsName          (holds movie, sound, webviewer)
 * </pre>
 *
 * Positions and sizes are unscaled page units (inside a scrollable: content units, inside a state:
 * multistate units). Booleans are "true" or "false"; colours are hex without '#'. The values of
 * action's actionWidget and option are the constants of Action, Movie, Sound and Multistate.
 * The publication is valid when every article has pages for the screen's orientation.
 */
public class PublicationXmlHandler extends DefaultHandler {

  /**
   * Used only to resolve coverFile, where it is cast to Activity. A descriptor with a coverFile
   * therefore needs an Activity here, or parsing fails with a ClassCastException.
   */
  private final Context context;
  private final Publication publication = new Publication();
  /**
   * Articles in document order; getArticle returns this list itself, not a copy.
   */
  private final ArrayList<Article> articles = new ArrayList<Article>();
  // The model objects of the open elements, innermost last (null for unknown elements)
  private final ArrayList<Object> open = new ArrayList<Object>();

  public PublicationXmlHandler(Context context) {
    this.context = context;
  }

  public ArrayList<Article> getArticle() {
    return articles;
  }

  public Publication getPublicationSettings() {
    return publication;
  }

  /**
   * The unchecked cast is in the page case: portraitPages and landscapePages push the article's
   * list itself, so a page adds itself straight into it.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void startElement(String uri, String localName, String qName, Attributes a) {
    // The innermost open element's model, or null at the root or below an element that pushed
    // null. The cases that need a parent cast it, so a child nested under the wrong element fails
    // with a ClassCastException, or with a NullPointerException when that element pushed null.
    Object parent = open.isEmpty() ? null : open.get(open.size() - 1);
    // Stays null for elements whose children the handler does not read (action, movie, sound,
    // webviewer, imageSequence) and for unknown names. It is still pushed, so every end tag pops
    // its own entry.
    Object item = null;
    // Names are matched exactly and case-sensitively against qName. publication and article read
    // no parent, so they still parse inside an unknown wrapper element; every other element
    // expects the model of the element its table entry nests it in.
    switch (qName) {
      case "publication":
        publication.setName(text(a, "name"));
        // Guarded so that the default "left-to-right" survives a missing attribute, which text()
        // would replace with "".
        if (a.getValue("readingStyle") != null) {
          publication.setReadingStyle(a.getValue("readingStyle"));
        }
        publication.setHorizontalOnly(flag(a, "horizontalOnly"));
        publication.setDataModel((int) number(a, "dataModel"));
        publication.setAllowSharing(flag(a, "allowSharing"));
        // Resolved only when the attribute exists, so coverFile otherwise stays null.
        if (a.getValue("coverFile") != null) {
          publication.setCoverFile(FileLocator.getPathForUrl(a.getValue("coverFile"), (Activity) context, 0, 0, 0, false));
        }
        publication.setScrollEnabled(flag(a, "scrollEnabled"));
        publication.setVersion(text(a, "version"));
        item = publication;
        break;
      case "article":
        Article article = new Article();
        article.setName(text(a, "name"));
        article.setTitle(text(a, "title"));
        article.setArticleUrlString(text(a, "articleUrlString"));
        article.setBackgroundMusicPlaylist(text(a, "backgroundMusicPlaylist"));
        // Added before its pages are read; the pages arrive later through the pushed article.
        articles.add(article);
        item = article;
        break;
      // Pushes the article's own list rather than a wrapper, so the page case can add to it
      // without knowing the orientation.
      case "portraitPages":
        item = ((Article) parent).getPortraitPages();
        break;
      case "landscapePages":
        item = ((Article) parent).getLandscapePages();
        break;
      case "page":
        Page page = new Page();
        page.setFull(text(a, "full"));
        // Same guard as readingStyle: keeps "1" when the attribute is missing, while an empty
        // attribute still stores "".
        if (a.getValue("number") != null) {
          page.setNumber(a.getValue("number"));
        }
        page.setWidth(number(a, "width"));
        page.setHeight(number(a, "height"));
        page.setTitle(text(a, "title"));
        page.setLongPage(flag(a, "longPage"));
        ((ArrayList<Page>) parent).add(page);
        item = page;
        break;
      // A button belongs to a page unless its parent is something else, in which case it is cast
      // to State and fails for any other type.
      case "button":
        TMButton button = place(new TMButton(), a);
        button.setNormal(text(a, "normal"));
        button.setClick(text(a, "click"));
        (parent instanceof Page ? ((Page) parent).getButtons() : ((State) parent).getButtons()).add(button);
        item = button;
        break;
      // Attached to the enclosing button while item stays null, so an action outside a button
      // fails at the TMButton cast.
      case "action":
        Action action = new Action();
        action.setActionWidget(text(a, "actionWidget"));
        action.setOption(text(a, "option"));
        action.setUrl(text(a, "url"));
        action.setArticle(text(a, "article"));
        action.setPage(text(a, "page"));
        action.setMovie(number(a, "movie"));
        // Truncates, like every (int) and (long) cast of number() here, so "2.9" gives 2.
        action.setSound((int) number(a, "sound"));
        action.setSlideshow(text(a, "slideshow"));
        action.setSlide(text(a, "slide"));
        action.setLoop(flag(a, "loop"));
        action.setAnalyticsName(text(a, "analyticsName"));
        action.setBackgroundColor(text(a, "backgroundColor"));
        action.setBackgroundOpacity(number(a, "backgroundOpacity"));
        action.setPopupX(number(a, "popupX"));
        action.setPopupY(number(a, "popupY"));
        action.setPopupW(number(a, "popupW"));
        action.setPopupH(number(a, "popupH"));
        ((TMButton) parent).getActions().add(action);
        break;
      // movie, sound and webviewer choose their list by the parent's type: page first, then state,
      // and anything else is taken to be a scrollable.
      case "movie":
        Movie movie = place(new Movie(), a);
        movie.setId((int) number(a, "id"));
        movie.setUrl(text(a, "url"));
        movie.setAutoplay(flag(a, "autoplay"));
        movie.setLoop(flag(a, "loop"));
        movie.setReturnToPosterFrame(flag(a, "returnToPosterFrame"));
        movie.setAnalyticsName(text(a, "analyticsName"));
        (parent instanceof Page ? ((Page) parent).getMovies()
            : parent instanceof State ? ((State) parent).getMovies() : ((Scrollable) parent).getMovies()).add(movie);
        break;
      case "sound":
        Sound sound = place(new Sound(), a);
        sound.setId((int) number(a, "id"));
        sound.setUrl(text(a, "url"));
        sound.setAuto(flag(a, "auto"));
        sound.setLoop(flag(a, "loop"));
        sound.setDelay(number(a, "delay"));
        sound.setAnalyticsName(text(a, "analyticsName"));
        (parent instanceof Page ? ((Page) parent).getSounds()
            : parent instanceof State ? ((State) parent).getSounds() : ((Scrollable) parent).getSounds()).add(sound);
        break;
      case "webviewer":
        Webviewer webviewer = place(new Webviewer(), a);
        webviewer.setUrl(text(a, "url"));
        webviewer.setUserInteractionAllowed(flag(a, "userInteractionAllowed"));
        webviewer.setTransparent(flag(a, "transparent"));
        webviewer.setScaleToFit(flag(a, "scaleToFit"));
        webviewer.setShowScrollbars(flag(a, "showScrollbars"));
        webviewer.setOpenLinksInline(flag(a, "openLinksInline"));
        webviewer.setShowLoadingIndicator(flag(a, "showLoadingIndicator"));
        (parent instanceof Page ? ((Page) parent).getWebviewers()
            : parent instanceof State ? ((State) parent).getWebviewers() : ((Scrollable) parent).getWebviewers()).add(webviewer);
        break;
      // imageSequence, multistate and scrollable attach only to a page.
      case "imageSequence":
        ImageSequence sequence = place(new ImageSequence(), a);
        sequence.setBasepath(text(a, "basepath"));
        sequence.setFormat(text(a, "format"));
        sequence.setFirstImageUrl(text(a, "firstImageUrl"));
        sequence.setCount((int) number(a, "count"));
        sequence.setInterval(number(a, "interval"));
        sequence.setDelay(number(a, "delay"));
        sequence.setAutoPlay(flag(a, "autoPlay"));
        sequence.setLoop(flag(a, "loop"));
        sequence.setReverse(flag(a, "reverse"));
        sequence.setAllowSwiping(flag(a, "allowSwiping"));
        sequence.setTapPlayPause(flag(a, "tapPlayPause"));
        sequence.setAnalyticsName(text(a, "analyticsName"));
        ((Page) parent).getImagessequences().add(sequence);
        break;
      case "multistate":
        Multistate multistate = place(new Multistate(), a);
        multistate.setId((int) number(a, "id"));
        multistate.setInitialSlide(text(a, "initialSlide"));
        // Delay and interval are cast to long, dropping fractions: "250.7" gives 250.
        multistate.setDelay((long) number(a, "delay"));
        multistate.setInterval((long) number(a, "interval"));
        multistate.setTransitionDuration(number(a, "transitionDuration"));
        multistate.setTransitionStyle(text(a, "transitionStyle"));
        multistate.setAutoPlay(flag(a, "autoPlay"));
        multistate.setLoop(flag(a, "loop"));
        multistate.setShowFullscreen(flag(a, "showFullscreen"));
        multistate.setShowScrollViewIndicator(flag(a, "showScrollViewIndicator"));
        multistate.setTapPlayPause(flag(a, "tapPlayPause"));
        multistate.setUserInteractionAllowed(flag(a, "userInteractionAllowed"));
        multistate.setFullScreenBackgroundColor(text(a, "fullScreenBackgroundColor"));
        multistate.setScrollViewIndicatorActiveColor(text(a, "scrollViewIndicatorActiveColor"));
        multistate.setScrollViewIndicatorInactiveColor(text(a, "scrollViewIndicatorInactiveColor"));
        multistate.setScrollViewIndicatorBackgroundColor(text(a, "scrollViewIndicatorBackgroundColor"));
        multistate.setScrollViewIndicatorOpacity(number(a, "scrollViewIndicatorOpacity"));
        multistate.setAnalyticsName(text(a, "analyticsName"));
        ((Page) parent).getMultistates().add(multistate);
        item = multistate;
        break;
      // States keep their document order in the multistate's list.
      case "state":
        State state = new State();
        state.setName(text(a, "name"));
        state.setFile(text(a, "file"));
        state.setFull(text(a, "full"));
        ((Multistate) parent).getStates().add(state);
        item = state;
        break;
      case "scrollable":
        Scrollable scrollable = place(new Scrollable(), a);
        scrollable.setFile(text(a, "file"));
        scrollable.setContentX(number(a, "contentX"));
        scrollable.setContentY(number(a, "contentY"));
        scrollable.setContentW(number(a, "contentW"));
        scrollable.setContentH(number(a, "contentH"));
        scrollable.setEnableZooming(flag(a, "enableZooming"));
        scrollable.setEnablePaging(flag(a, "enablePaging"));
        scrollable.setShowScrollbars(flag(a, "showScrollbars"));
        scrollable.setAnalyticsName(text(a, "analyticsName"));
        ((Page) parent).getScrollables().add(scrollable);
        item = scrollable;
        break;
    }
    // Pushed for every start tag, null included, so the stack depth always equals the element
    // depth.
    open.add(item);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    // Pops exactly one entry per end tag. The name is not checked; the code relies on the SAX
    // parser to report well-formed nesting.
    open.remove(open.size() - 1);
  }

  @Override
  public void endDocument() {
    // Any single article without pages from Util.getCorrectPages makes the whole publication
    // invalid. The loop never sets the flag back to true and writes no validationError, and with
    // no articles the default of true stays.
    for (Article article : articles) {
      if (Util.getCorrectPages(article).isEmpty()) {
        publication.setValidPublication(false);
      }
    }
  }

  /**
   * Sets the frame rectangle that every positioned element shares and returns the same object
   * typed as its own class, so callers can go on using subclass setters. Values are unscaled and 0
   * when missing.
   */
  private static <T extends TwixlElement> T place(T element, Attributes a) {
    element.setX(number(a, "x"));
    element.setY(number(a, "y"));
    element.setW(number(a, "w"));
    element.setH(number(a, "h"));
    return element;
  }

  /**
   * Turns a missing attribute into "" so that model Strings never become null; a present but empty
   * attribute stays "".
   */
  private static String text(Attributes a, String name) {
    String value = a.getValue(name);
    return value == null ? "" : value;
  }

  /**
   * Missing or empty gives 0; any other text goes to Double.parseDouble, so "12.5" gives 12.5 and
   * "abc" throws a NumberFormatException out of startElement.
   */
  private static double number(Attributes a, String name) {
    String value = a.getValue(name);
    return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
  }

  /**
   * Case-insensitive: "true" and "TRUE" give true, while "1", "yes", "" or a missing attribute
   * give false, since equalsIgnoreCase returns false for a null argument.
   */
  private static boolean flag(Attributes a, String name) {
    return "true".equalsIgnoreCase(a.getValue(name));
  }
}
