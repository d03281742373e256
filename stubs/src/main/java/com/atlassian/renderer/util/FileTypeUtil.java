package com.atlassian.renderer.util;

import java.net.URLConnection;

/** Stand-in for the Atlassian renderer's FileTypeUtil: guesses a content type from a file name with the JDK's table. */
public class FileTypeUtil {
    public static String getContentType(String fileName) {
        return URLConnection.guessContentTypeFromName(fileName);
    }
}
