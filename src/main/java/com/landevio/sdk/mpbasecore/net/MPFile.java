/*
 * A File that also carries an alias, which the HTTP client writes as the multipart field name when
 * uploading it.
 */
package com.landevio.sdk.mpbasecore.net;

import java.io.File;

public class MPFile extends File {

    private static final long serialVersionUID = 1L;

    private String mAliaName;

    public MPFile(String path, String aliaName) {
        super(path);
        mAliaName = aliaName;
    }

    public String getAliaName() {
        return mAliaName;
    }

}
