/*
 * Reads the text size and text color of the ct_account_webview_title element by walking a whole
 * XML resource itself, rather than through CmXmlParser. parseXmlSafely wraps parseXml and discards
 * parse and IO errors.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import com.mivaria.operate.support.Res;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 协议页面
 */
class CmPrivacyActivity extends CmAttr {
    public int titleTvSize, titleTvColor;

    @Override
    public boolean matchesId(int id) {
        return Res.id("ct_account_webview_title") == id;
    }

    /**
     * On an error, any attributes applied before it stay set.
     */
    public void parseXmlSafely(int id) {
        try {
            parseXml(id);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Visits every event until END_DOCUMENT. Only start tags whose id attribute matches the title
     * id have their attributes applied, and when several tags match, each one overwrites the
     * fields.
     */
    public void parseXml(int id) throws XmlPullParserException, IOException {
        final XmlResourceParser parser = Res.resource().getXml(id);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    int attrId = CmXmlParser.getIdAttribute(parser);
                    if (attrId != 0 && this.matchesId(attrId)) {
                        applyAttributes(parser);
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    @Override
    public String toString() {
        return "CmPrivacyActivity{" +
                "titleTvSize=" + titleTvSize +
                ", titleTvColor=" + titleTvColor +
                '}';
    }

    @Override
    public void setAttribute(String key, String value, int id) {
        if ("textSize".equals(key)) {
            titleTvSize = parseTextSize(value, 16);
        } else if ("textColor".equals(key)) {
            // The default is an opaque dark grey.
            titleTvColor = parseColor(value, 0xFF333333);
        }
    }
}
