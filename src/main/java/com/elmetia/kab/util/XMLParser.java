package com.elmetia.kab.util;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a server reply once; the getters then read elements by tag name anywhere in the document.
 */
public class XMLParser {
    private static final MyLogger logger = MyLogger.getLogger("XMLParser");

    private Element mRoot = null;

    public XMLParser(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references stay as nodes and are not replaced by their text.
            factory.setExpandEntityReferences(false);
            try {
                // Server replies never carry a DOCTYPE; refusing one keeps external entities out.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
                // A parser without this feature still parses, just without refusing a DOCTYPE.
                logger.d("XMLParser(), parser does not know the doctype feature");
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Reports bad input by the exception below only, not on the console as well.
            builder.setErrorHandler(new DefaultHandler());
            mRoot = builder.parse(new ByteArrayInputStream(data)).getDocumentElement();
        } catch (Exception e) {
            logger.e("XMLParser(), content is no XML: ", e);
            // A null root is what makes every getter return null afterwards.
            mRoot = null;
        }
    }

    /**
     * @return the document element, or null when the bytes were no XML
     */
    public Element getRoot() {
        return mRoot;
    }

    /**
     * @return the text of the first element named tag, or null when there is none
     */
    public String getValueByTag(String tag) {
        if (mRoot == null) {
            return null;
        }
        Element e = firstByTag(mRoot, tag);
        return e == null ? null : e.getTextContent();
    }

    /**
     * One object of clazz per element named tag; each public String field takes the text of that
     * element's child of the same name (left null when the child is missing).
     *
     * @return the objects in document order, or null when the bytes were no XML
     */
    public <T> List<T> getListByTag(String tag, Class<T> clazz) {
        if (mRoot == null) {
            return null;
        }
        List<T> res = new ArrayList<T>();
        List<Element> items = new ArrayList<Element>();
        // getElementsByTagName finds only descendants, so a matching root is added by hand.
        if (tag.equals(mRoot.getTagName())) {
            items.add(mRoot);
        }
        NodeList nodes = mRoot.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            // Matches nested inside other matches are included too, each as its own object.
            items.add((Element) nodes.item(i));
        }
        try {
            for (Element item : items) {
                // clazz needs a public no-argument constructor. If filling any object fails, the
                // objects made so far are returned.
                T obj = clazz.newInstance();
                for (Field f : clazz.getFields()) {
                    // getFields also returns inherited public fields. Only instance String fields
                    // are filled.
                    if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    // Only direct children count here, unlike the tag search over the whole
                    // document above.
                    Element child = childByTag(item, f.getName());
                    if (child != null) {
                        // getTextContent joins the text of all descendants of the child, not only
                        // its own text.
                        f.set(obj, child.getTextContent());
                    }
                }
                res.add(obj);
            }
        } catch (Exception e) {
            logger.e("getListByTag(), can not fill " + clazz.getName() + ": ", e);
        }
        return res;
    }

    private static Element firstByTag(Element root, String tag) {
        // Checked first, because getElementsByTagName never returns the element it is called on.
        if (tag.equals(root.getTagName())) {
            return root;
        }
        NodeList nodes = root.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private static Element childByTag(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(((Element) n).getTagName())) {
                return (Element) n;
            }
        }
        return null;
    }
}
