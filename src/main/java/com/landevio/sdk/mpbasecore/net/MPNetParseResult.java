package com.landevio.sdk.mpbasecore.net;

import java.util.HashMap;
import java.util.Set;

/**
 * A parsed server answer: its text, and the values of named keys where the format has them.
 */
public abstract class MPNetParseResult {
    public abstract String getContentText();

    public abstract HashMap<String, String> getValues(Set<String> keyList);
}
