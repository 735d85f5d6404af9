/*
 * Reads a URL's whole body as text, one line at a time, using the platform default charset. A
 * newline is appended after each line, so any non-empty result ends with "\n", carriage returns
 * are dropped, and an empty body gives "".
 */
package com.nortevia.radar.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class TextFetcher {
    public static String fetchText(String urlString) throws IOException
    {
        URL url = new URL(urlString);
        BufferedReader httpResponse = new BufferedReader(new InputStreamReader(url.openStream()));
        String text = "";
        String line;
        try {
            while ((line = httpResponse.readLine()) != null) {
                text += line + "\n";
            }
        } finally {
            httpResponse.close();
        }
        return text;
    }
}
