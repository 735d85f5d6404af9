/*
 * Fetches the national alerts Atom feed on a background thread and pull-parses each entry into a
 * Warning. Results go into the shared static warnings list, and onParsed runs once the whole
 * document has been read. download sets warnings to null at once, and parse sets a new empty list
 * before reading, so the list grows while parsing runs. Any failure to download or parse shows a
 * toast on the main thread.
 */
package com.nortevia.radar.warnings;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.Toast;

import com.nortevia.radar.RadarUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WarningsDownloader {

    /**
     * Shared across callers and written from the download thread: null from the start of a
     * download until parsing begins.
     */
    public static ArrayList<Warning> warnings = null;
    /**
     * Runs on the download thread only after a complete parse; it is skipped when parsing fails,
     * and any UI work it does must be posted to the main thread.
     */
    public static Runnable onParsed = null;

    public static void download(final Context context) {

        // The random query value makes the URL differ on each call; it can be negative.
        final String url = "https://alerts.weather.gov/cap/us.atom?r=" + (new Random()).nextInt();

        RadarUtils.logDebug("WarningsDownloader: Downloading Warnings From URL '" + url + "'...", context);

        // The previous results are dropped before the new download starts, so after a failed
        // download the list stays null.
        if (warnings != null) { warnings.clear(); warnings = null; }

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The network read happens on a new thread because Android rejects network access
                // on the main thread.
                try {
                    InputStream stream = new URL(url).openStream();
                    try {
                        parse(stream, context);
                    } finally {
                        stream.close();
                    }
                } catch (Exception e) {
                    RadarUtils.logDebug("WarningsDownloader: Download Failed.", context);
                    showToast(context, "IMPORTANT NOTICE: COULD NOT DOWNLOAD SEVERE WEATHER WARNINGS!");
                }
            }
        })).start();

    }

    private static void parse(InputStream stream, final Context context) {

        XmlPullParser xmlParser = Xml.newPullParser();

        try {

            warnings = new ArrayList<Warning>();

            // With namespaces off, names keep their prefix, such as "cap:event", which the
            // comparisons below depend on.
            xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document.
            xmlParser.setInput(stream, null);

            int eventType = xmlParser.getEventType();

            // These hold one entry's values between its start and end tags and are reset at every
            // closing entry tag.
            String event = null;
            String id = null;
            String polygon = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_DOCUMENT) {

                    RadarUtils.logDebug("---WarningsDownloader: Start XML Document---", context);

                } else if (eventType == XmlPullParser.START_TAG) {

                    String tag = xmlParser.getName();

                    // next() moves onto the element's text; for an empty element it lands on the
                    // end tag, getText gives null, and the entry is later dropped.
                    if (tag.equals("cap:event")) {
                        xmlParser.next();
                        event = xmlParser.getText();
                    }

                    if (tag.equals("cap:polygon")) {
                        xmlParser.next();
                        String temp = xmlParser.getText();

                        // An empty or one-character polygon leaves the value null, so the entry is
                        // skipped.
                        if (temp != null && temp.length() > 1) {
                            polygon = temp;
                        }
                    }

                    if (tag.equals("id")) {
                        xmlParser.next();
                        id = xmlParser.getText();
                    }


                } else if (eventType == XmlPullParser.END_TAG) {

                    String tag = xmlParser.getName();

                    if (tag.equals("entry")) {
                        if (event != null && id != null && polygon != null) {

                            Warning warning = new Warning(event, id, polygon);

                            // Unhandled events (type 0) and plain floods (type 5) are dropped,
                            // while flash floods (type 4) are kept; inserting at index 0 stores
                            // entries in reverse feed order.
                            if (warning.type != 0 && warning.type != 5) {
                                warnings.add(0, warning);
                            }
                        }

                        // The reset keeps an entry that lacks a field from inheriting it from the
                        // previous one.
                        event = null;
                        id = null;
                        polygon = null;
                    }

                }

                // After a branch that called next() to read text, this step moves on to that
                // element's end tag.
                eventType = xmlParser.next();

            }

            if (onParsed != null) {
                onParsed.run();
            }

            RadarUtils.logDebug("---WarningsDownloader: End XML Document---", context);

        } catch (XmlPullParserException e1) {
            RadarUtils.logDebug("WarningsDownloader: Failed to parse XML at line: parser.setInput(stream, null);", context);
            showToast(context, "IMPORTANT NOTICE: COULD NOT SHOW SEVERE WEATHER WARNINGS!");
            e1.printStackTrace();
        } catch (IOException e) {
            RadarUtils.logDebug("WarningsDownloader: IOException occurred while parsing XML. Printing Stack Trace.", context);
            showToast(context, "IMPORTANT NOTICE: FAILED TO LOAD SEVERE WEATHER WARNINGS!");
            e.printStackTrace();
        }

    }

    /**
     * A Toast needs a running Looper on the thread that shows it, and the download thread has none,
     * so the message is shown from the main thread.
     */
    private static void showToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
