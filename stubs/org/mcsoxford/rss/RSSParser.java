// Stand-in for android-rss (org.mcsoxford.rss), which no registry here serves: the SAX parser of RSS 2.0
// documents (channel title; item title, link, description, pubDate (RFC 822) and content:encoded).
package org.mcsoxford.rss;

import android.net.Uri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

class RSSParser {

    private static final String CONTENT_NAMESPACE = "http://purl.org/rss/1.0/modules/content/";
    private static final String[] RFC822_PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss z",
            "dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss z",
    };

    RSSFeed parse(InputStream feed) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            Handler handler = new Handler();
            factory.newSAXParser().parse(feed, handler);
            return handler.feed;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RSSFault(e);
        }
    }

    static Date parseRfc822(String text) {
        // android-rss parses pubDate with a single form that starts with the day name; this stub
        // also accepts dates without the day name. It tries the forms in order and throws RSSFault
        // only when none of them fits.
        for (String pattern : RFC822_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        throw new RSSFault("Not an RFC 822 date: " + text);
    }

    private static class Handler extends DefaultHandler {

        private final RSSFeed feed = new RSSFeed();
        private final StringBuilder text = new StringBuilder();
        private RSSItem item;
        private int depthInItem;
        private boolean inChannel;
        private int depthInChannel;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            String name = localName != null && !localName.isEmpty() ? localName : qName;
            text.setLength(0);
            if (item != null) {
                depthInItem++;
            } else if (inChannel) {
                depthInChannel++;
                if ("item".equals(name)) {
                    item = new RSSItem();
                    depthInItem = 0;
                }
            } else if ("channel".equals(name)) {
                inChannel = true;
                depthInChannel = 0;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String name = localName != null && !localName.isEmpty() ? localName : qName;
            String value = text.toString().trim();
            if (item != null) {
                if (depthInItem == 0) {
                    // </item>
                    feed.addItem(item);
                    item = null;
                    depthInChannel--;
                } else {
                    if (depthInItem == 1) {
                        if ("title".equals(name) && uri.isEmpty()) {
                            item.setTitle(value);
                        } else if ("link".equals(name) && uri.isEmpty()) {
                            item.setLink(Uri.parse(value));
                        } else if ("description".equals(name) && uri.isEmpty()) {
                            item.setDescription(value);
                        } else if ("pubDate".equals(name)) {
                            item.setPubDate(parseRfc822(value));
                        } else if ("encoded".equals(name) && CONTENT_NAMESPACE.equals(uri)) {
                            item.setContent(value);
                        }
                    }
                    depthInItem--;
                }
            } else if (inChannel) {
                if (depthInChannel == 0) {
                    inChannel = false;
                } else {
                    if (depthInChannel == 1 && "title".equals(name) && uri.isEmpty()) {
                        feed.setTitle(value);
                    }
                    depthInChannel--;
                }
            }
            text.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }
    }
}
