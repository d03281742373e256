/*
 * Shares one Confluence server among the tests of each subclass. start builds the server from
 * stubs/content before the first test, and stop shuts it down after the last. The static helpers
 * send requests to the server's port or look up pages through its page manager, and logged
 * captures standard error around a job, which is how the tests read analytics events. The server
 * and the HTTP client are static, so anything one test stores stays there for the next test.
 */
package com.galveza.confluence.plugins.imageslider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.Confluence;

/** Starts the stand-in Confluence with the sample content on a free port of localhost, as the README's start command does. */
abstract class ConfluenceTestBase {
    static Confluence confluence;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        confluence = new Confluence(Paths.get("stubs/content"));
        // Because 0 is passed here, the port is not known in advance, so uri asks getPort for it
        // on every request.
        confluence.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        confluence.stop();
    }

    static long pageId(String title) {
        return confluence.pageManager.getPage("DS", title).getId();
    }

    static HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
        // Values are URL-encoded in UTF-8 but keys are not, so keys must be plain; for example,
        // title=Sliders on is sent as title=Sliders+on.
        String body = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        return HTTP.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static URI uri(String path) {
        return URI.create("http://localhost:" + confluence.getPort() + path);
    }

    /** What the plug-in logs (slf4j-simple writes to standard error) while the job runs. */
    static String logged(Job job) throws Exception {
        // The old stream is restored in finally, so a job that throws still leaves standard error
        // as it was. The capturing PrintStream flushes automatically, and the captured text is
        // read only after the job ends.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            job.run();
        } finally {
            System.setErr(err);
        }
        return log.toString(StandardCharsets.UTF_8);
    }

    interface Job {
        void run() throws Exception;
    }
}
