/*
 * Reads the whole response as text in the given charset, with each line ending turned into a
 * newline, and wraps it for later key lookup.
 */
package com.landevio.sdk.mpbasecore.net;

public class MPXmlParser  implements IMPNetResponseParser {

    private String mEncodeSetName;

    public MPXmlParser(String encodeSet)
    {
        mEncodeSetName = encodeSet;
    }

    @Override
    public MPNetParseResult parseResponse(MPNetResponse response) {

        if(response == null) {
            // no response, no result.
            return null;
        }

        String result = response.getMultiLinesResponse(mEncodeSetName);

        return new MPXmlParseResult(result);
    }
}
