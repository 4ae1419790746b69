package com.mitetia.mobile.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Request paths of the intercepted host that are served from another asset path; a path that is
 * not listed is looked up in the assets as it is. None is listed yet.
 */
public class UrlMap {
    public static final Map<String, String> urlMap = new HashMap<>();
}
