/*
 * Reads the bundled tm_settings.plist asset into a flat map from key to value, and does so within
 * the constructor. The SAX callbacks treat every element except plist and dict as either a key or
 * a value. A key element's text becomes the pending key, and the next value element is stored
 * under it: as a Boolean for true and false elements, and as its text otherwise. For example,
 * <key>Title</key><string>Issue</string> maps "Title" to "Issue", and <key>Debug</key><true/> maps
 * "Debug" to true.
 */
package com.allalin.singleissuelibrary.tasks;

import android.content.Context;

import com.allalin.singleissuelibrary.extra.TMLog;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SettingsPlistHandler extends DefaultHandler {

  StringBuffer buff = null;
  boolean buffering = false;
  private boolean isKey = true;
  private String key = "";
  private HashMap<String, Object> props = new HashMap<String, Object>();

  public SettingsPlistHandler(Context context) {
    try {
      SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
      // The handler reads local names, which a parser gives only with namespaces on.
      mySAXParserFactory.setNamespaceAware(true);
      SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
      XMLReader myXMLReader = mySAXParser.getXMLReader();
      myXMLReader.setContentHandler(this);
      // Any failure here or during parsing is only logged, so get() returns whatever entries were
      // stored before it, possibly none.
      InputStream stream = context.getAssets().open("tm_settings.plist");

      InputSource is = new InputSource(stream);
      is.setEncoding("UTF-8");
      myXMLReader.parse(is);
    } catch (Exception e) {
      TMLog.e(getClass(), e.getMessage());
    }
  }

  public Map<String, Object> get() {
    return props;
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    if (buffering) {
      buff.append(ch, start, length);
    }
  }

  public void endElement(String uri, String name, String qName) throws SAXException {
    if (!name.equals("plist") && !name.equals("dict")) {
      buffering = false;
      if (isKey) {
        key = buff.toString();
      } else {
        // Number and date elements are kept as strings, e.g. <integer>3</integer> is stored as
        // "3". A repeated key overwrites the earlier value.
        switch (name) {
          case "true":
            props.put(key, true);
            break;
          case "false":
            props.put(key, false);
            break;
          default:
            String text = buff.toString();
            props.put(key, text);
            break;
        }
      }
    }

  }

  public void startElement(String uri, String name, String qName, Attributes attrs)
      throws SAXException {
    if (!name.equals("plist") && !name.equals("dict")) {
      buffering = true;
      buff = new StringBuffer("");
      isKey = name.equals("key");
    }
  }

}
