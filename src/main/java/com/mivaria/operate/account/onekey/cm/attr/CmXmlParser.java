/*
 * Walks a compiled XML resource and applies attributes to every CmAttr whose matchesId accepts an
 * element's id, so one pass over a layout can fill several holders.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import com.mivaria.operate.support.Res;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CmXmlParser {
    /**
     * Returns the resource id of the first attribute named "id", or 0 when there is none or it is
     * not a reference.
     */
    public static int getIdAttribute(final XmlResourceParser parser) {
        for (int i = 0, length = parser.getAttributeCount(); i < length; i++) {
            if (parser.getAttributeName(i).equals("id")) {
                return parser.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    public final void parseAttrs(int id, CmAttr... instances) throws XmlPullParserException, IOException {
        XmlResourceParser parser = Res.resource().getXml(id);
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                int attrId = CmXmlParser.getIdAttribute(parser);
                if (attrId != 0) {
                    // More than one instance may match the same tag, and each one gets the full
                    // attribute set.
                    for (CmAttr attr : instances) {
                        if (attr.matchesId(attrId)) {
                            attr.applyAttributes(parser);
                        }
                    }
                }
            }
            parser.next();
        }
    }

    /**
     * Swallows parse and IO errors; the holders keep whatever was applied before the failure.
     */
    public void parse(int id, CmAttr... instances) {
        try {
            this.parseAttrs(id, instances);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
