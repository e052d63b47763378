package ru.raltevio.android;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the banner server's answer into RalteVioData. The answer is one {@code <banner>} element
 * whose child elements are named after the RalteVioData setters; each is optional, unknown ones
 * are skipped, and so are empty ones except {@code noBanner}:
 * <pre>
 * &lt;banner&gt;
 *   &lt;noBanner/&gt;                                 no ad for this place (or true / false as text)
 *   &lt;staticBannerUrl&gt;URL&lt;/staticBannerUrl&gt;       image banner (format V1)
 *   &lt;animatedBannerUrl&gt;URL&lt;/animatedBannerUrl&gt;   animated GIF variant
 *   &lt;flashBannerUrl&gt;URL&lt;/flashBannerUrl&gt;         flash variant
 *   &lt;expStaticBannerUrl&gt;URL&lt;/expStaticBannerUrl&gt; the expanded banner, and its variants:
 *   &lt;expAnimatedBannerUrl&gt;URL&lt;/expAnimatedBannerUrl&gt;
 *   &lt;expFlashBannerUrl&gt;URL&lt;/expFlashBannerUrl&gt;
 *   &lt;clickUrl&gt;URL&lt;/clickUrl&gt;                     opened on a click
 *   &lt;loadControlUrl&gt;URL&lt;/loadControlUrl&gt;         pixel fetched when the banner is shown
 *   &lt;expandControlUrl&gt;URL&lt;/expandControlUrl&gt;     pixel fetched when it is expanded
 *   &lt;closeControlUrl&gt;URL&lt;/closeControlUrl&gt;       pixel fetched when it is closed
 *   &lt;htmlResource&gt;HTML&lt;/htmlResource&gt;           HTML body of the banner (format V2; CDATA)
 *   &lt;timeout&gt;SECONDS&lt;/timeout&gt;                   show time, then the banner closes itself
 *   &lt;timerText&gt;TEXT&lt;/timerText&gt;                  text before the seconds left
 *   &lt;bkgColor&gt;#RRGGBB&lt;/bkgColor&gt;                 background colour
 *   &lt;textColor&gt;#RRGGBB&lt;/textColor&gt;               timer text colour
 *   &lt;fsBannerWidth&gt;PX&lt;/fsBannerWidth&gt;             full-screen banner size
 *   &lt;fsBannerHeight&gt;PX&lt;/fsBannerHeight&gt;
 * &lt;/banner&gt;
 * </pre>
 * Text is trimmed. Malformed XML, another root element or a bad value (URL, number, colour)
 * gives a SAXException.
 */
class RalteVioXmlParser {

    private RalteVioXmlParser() {
    }

    static RalteVioData parseAdsData(String xml) throws SAXException {
        if (xml == null) {
            throw new SAXException("No banner data");
        }
        Document document;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Errors are thrown to the caller only, not printed as well.
            builder.setErrorHandler(new DefaultHandler());
            // External entities and DTDs are read as empty, never fetched.
            builder.setEntityResolver(new DefaultHandler() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            document = builder.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        }
        Element root = document.getDocumentElement();
        if (!"banner".equals(root.getTagName())) {
            throw new SAXException("Unexpected root element <" + root.getTagName() + ">");
        }

        RalteVioData data = new RalteVioData();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String tag = ((Element) node).getTagName();
            String value = node.getTextContent().trim();
            try {
                setValue(data, tag, value);
            } catch (Exception e) {
                throw new SAXException("Bad value of <" + tag + ">: " + value, e);
            }
        }
        return data;
    }

    private static void setValue(RalteVioData data, String tag, String value) throws Exception {
        if ("noBanner".equals(tag)) {
            data.setNoBanner(value.length() == 0 || Boolean.parseBoolean(value));
            return;
        }
        if (value.length() == 0) {
            return;
        }
        if ("staticBannerUrl".equals(tag)) {
            data.setStaticBannerUrl(value);
        } else if ("animatedBannerUrl".equals(tag)) {
            data.setAnimatedBannerUrl(value);
        } else if ("flashBannerUrl".equals(tag)) {
            data.setFlashBannerUrl(value);
        } else if ("expStaticBannerUrl".equals(tag)) {
            data.setExpStaticBannerUrl(value);
        } else if ("expAnimatedBannerUrl".equals(tag)) {
            data.setExpAnimatedBannerUrl(value);
        } else if ("expFlashBannerUrl".equals(tag)) {
            data.setExpFlashBannerUrl(value);
        } else if ("clickUrl".equals(tag)) {
            data.setClickUrl(value);
        } else if ("loadControlUrl".equals(tag)) {
            data.setLoadControlUrl(value);
        } else if ("expandControlUrl".equals(tag)) {
            data.setExpandControlUrl(value);
        } else if ("closeControlUrl".equals(tag)) {
            data.setCloseControlUrl(value);
        } else if ("htmlResource".equals(tag)) {
            data.setHtmlResource(value);
        } else if ("timeout".equals(tag)) {
            data.setTimeout(value);
        } else if ("timerText".equals(tag)) {
            data.setTimerText(value);
        } else if ("bkgColor".equals(tag)) {
            data.setBkgColor(value);
        } else if ("textColor".equals(tag)) {
            data.setTextColor(value);
        } else if ("fsBannerWidth".equals(tag)) {
            data.setFSBannerWidth(Integer.parseInt(value));
        } else if ("fsBannerHeight".equals(tag)) {
            data.setFSBannerHeight(Integer.parseInt(value));
        }
    }
}
