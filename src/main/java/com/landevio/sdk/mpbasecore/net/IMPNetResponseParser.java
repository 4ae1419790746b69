/*
 * Contract turning a raw network response into a parsed result.
 */
package com.landevio.sdk.mpbasecore.net;

public interface IMPNetResponseParser {
    MPNetParseResult parseResponse(MPNetResponse response);
}
