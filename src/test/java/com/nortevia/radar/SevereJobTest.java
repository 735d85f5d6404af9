/*
 * Tests the alert details screen, which is opened with an intent whose "URL" extra holds an alert
 * address. open() builds the activity for an alert id, and alert() reads the expected fields for
 * that id from stubs/data/alerts.txt, so the headline and details views can be compared with them.
 * One test serves a fixed alert from a local HttpServer to count requests. Another covers an alert
 * with no instruction and an id the server does not know.
 */
package com.nortevia.radar;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.nortevia.radar.activities.SevereActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 10: alert details (SevereActivity), opened from a tapped warning with the feed entry's id as "URL". */
@RunWith(RobolectricTestRunner.class)
public class SevereJobTest extends JobTestSupport {

    /**
     * The activity from the latest open() or build; text() reads from it.
     */
    private SevereActivity a;

    private void open(String id) {
        // The tests read the views as soon as this returns, so they expect the download to have
        // finished during setup().
        a = Robolectric.buildActivity(SevereActivity.class, new Intent(app, SevereActivity.class)
                .putExtra("URL", "https://alerts.weather.gov/cap/wwacapget.php?x=" + id)).setup().get();
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** The alert's fields as the replacement server publishes them: id, event, polygon, headline, description, instruction. */
    private static String[] alert(String id) throws Exception {
        // Each line has the form id|event|polygon|headline|description|instruction, and literal
        // backslash-n sequences are turned into real newlines before the line is split.
        for (String line : Files.readAllLines(Paths.get("stubs/data/alerts.txt")))
            if (line.startsWith(id + "|")) return line.replace("\\n", "\n").split("\\|", -1);
        // An id with no line fails the test, with the id as the message.
        throw new AssertionError(id);
    }

    @Test
    public void showsHeadlineDescriptionAndInstructionInCapitals() throws Exception {
        String[] tor = alert("TOR1");
        open("TOR1");
        assertEquals(tor[3].trim(), text(R.id.severeHeadline));
        // The details are expected to be the description, a blank line, and then the instruction
        // in capitals.
        assertEquals(tor[4].trim() + "\n\n" + tor[5].trim().toUpperCase(), text(R.id.severeDetails));
        // No dialog means no error message box was shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void alertIsRequestedOnce() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort();
        // a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A minimal alert with a headline and a description but no instruction.
            byte[] body = "<alert><headline>Test</headline><description>Once</description></alert>".getBytes();
            // The status and content length must be sent before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            a = Robolectric.buildActivity(SevereActivity.class, new Intent(app, SevereActivity.class)
                    .putExtra("URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/alert")).setup().get();
            assertEquals("Test", text(R.id.severeHeadline));
            // Exactly one request shows that the screen downloads the alert only once while it
            // goes through create, start and resume.
            assertEquals(1, requests.get());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void alertWithoutInstructionAndMissingAlert() throws Exception {
        String[] watch = alert("WSA1");
        open("WSA1");
        // With no instruction, the blank-line separator is still appended, and nothing follows it.
        assertEquals(watch[4].trim() + "\n\n", text(R.id.severeDetails));

        // Replaces the previous activity in a, so the checks below read the failed screen.
        open("NOPE"); // the server answers 404
        assertEquals("Failed to download severe weather alert. Please check your internet connection and try again.",
                messageBoxText());
        // The details view stays empty after a failed download.
        assertEquals("", text(R.id.severeDetails));
    }
}
