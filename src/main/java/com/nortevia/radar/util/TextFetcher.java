package com.nortevia.radar.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class TextFetcher {
    public static String fetchText(String urlString) throws IOException
    {
        URL url = new URL(urlString);
        url.openStream();
        BufferedReader httpResponse = new BufferedReader(new InputStreamReader(url.openStream()));
        String text = "";
        String line;
        while ((line = httpResponse.readLine()) != null) {
            text += line + "\n";
        }
        httpResponse.close();
        return text;
    }
}
