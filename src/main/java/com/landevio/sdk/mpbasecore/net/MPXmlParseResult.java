/*
 * Holds an XML response body as text and extracts the text of requested elements on demand. Each
 * getValues call reparses the string with an XmlPullParser, walking events to the end of the
 * document. For each start tag whose name is requested, it records the text of the event that
 * follows. Only the first occurrence of each name is kept, and names never found are absent from
 * the returned map.
 */
package com.landevio.sdk.mpbasecore.net;

import com.landevio.sdk.mpbasecore.util.MPLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MPXmlParseResult extends MPNetParseResult {

    private static final String TAG = "MPXmlParseResult";

    private String mXmlString;

    public MPXmlParseResult(String xmlString)
    {
        mXmlString = xmlString;
    }

    @Override
    public String getContentText() {

        return mXmlString;
    }

    @Override
    public HashMap<String, String> getValues(Set<String> keyList) {

        // A null or empty key set gives null, while a parse with no matches gives an empty map.
        if(keyList == null || keyList.size() == 0)
        {
            return null;
        }

        return parseXmlResponse(keyList);
    }

    private HashMap<String, String> parseXmlResponse(Set<String> keyList) {

        HashMap<String, String> resultMap = new HashMap<String, String>();

        try {
            XmlPullParserFactory factory =  XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(mXmlString));

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {

                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        String strNode = parser.getName();
                        if(keyList.contains(strNode)) {
                            // keep the first value of each requested key
                            if(!resultMap.containsKey(strNode))
                            {
                                // The value is the text of the next event: <id>42</id> stores
                                // "42", while when the next event is a tag, as in <id/> or
                                // <id><x/></id>, getText yields null.
                                parser.next();
                                resultMap.put(strNode, parser.getText());
                                // A child's start tag reached this way is checked too.
                                if (parser.getEventType() == XmlPullParser.START_TAG) continue;
                            }
                        }

                        break;

                    default:
                        break;
                }

                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            MPLog.e(TAG, "parseXmlResponse->e:"+e);
        } catch (IOException e) {
            MPLog.e(TAG, "parseXmlResponse->e:"+e);
        }

        return resultMap;
    }
}
