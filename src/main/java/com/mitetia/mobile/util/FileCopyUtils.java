package com.mitetia.mobile.util;

import java.io.IOException;
import java.io.Reader;

public class FileCopyUtils {

    /** Reads all that the reader holds, then closes it. */
    public static String copyToString(Reader reader) throws IOException {
        StringBuilder out = new StringBuilder();
        try {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                out.append(buffer, 0, read);
            }
        } finally {
            reader.close();
        }
        return out.toString();
    }
}
