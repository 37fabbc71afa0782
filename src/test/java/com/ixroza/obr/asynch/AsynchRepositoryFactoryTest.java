/*
 * Checks that AsynchRepositoryFactory hands back the same Repository object for a URL until its
 * source reports a newer modification time. One test uses a local HTTP server that honours
 * If-Modified-Since, and the other uses a file whose timestamp is set by hand. Each index is
 * generated into a fresh folder, so it holds exactly the named bundles.
 */
package com.ixroza.obr.asynch;

import static com.ixroza.obr.Bundles.bundle;
import static com.ixroza.obr.Bundles.index;
import static com.ixroza.obr.Bundles.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.ixroza.obr.http.HttpURLConnector;
import com.ixroza.obr.url.CompositeURLConnector;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.obr.Repository;

public class AsynchRepositoryFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Volatile because the server's handler thread reads these fields while the test thread
     * changes them.
     */
    private volatile byte[] body;
    /**
     * Epoch milliseconds on a whole second, so the second-precision Last-Modified header converts
     * back to exactly this value and the comparison below is exact.
     */
    private volatile long modified = 1700000000000L;

    private byte[] indexOf(String... names) throws Exception {
        File dir = tmp.newFolder();
        for (String name : names) {
            bundle(dir, name, "1.0");
        }
        return Files.readAllBytes(Paths.get(index(dir).toURI()));
    }

    @Test
    public void reloadsAnHttpIndexOnlyWhenItChanged() throws Exception {
        body = indexOf("as.a");
        HttpServer server = serve(exchange -> {
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            // Answers 304 without a body when the client's time is at or after modified; otherwise
            // it sends the full index with modified as its Last-Modified.
            if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
                    .toEpochMilli() >= modified) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        CompositeURLConnector connector = new CompositeURLConnector();
        connector.addConnector(new HttpURLConnector(), Map.of(CompositeURLConnector.PROP_PROTOCOL, "http"));
        AsynchRepositoryFactory factory = new AsynchRepositoryFactory();
        factory.setUrlConnector(connector);
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/index.xml");
        try {
            Repository first = factory.createRepository(url);
            assertEquals("as.a", first.getResources()[0].getSymbolicName());
            // Nothing changed on the server, so the factory must give back the cached instance.
            assertSame(first, factory.createRepository(url));
            body = indexOf("as.a", "as.b");
            // One minute later than the time the client last saw, so the next request gets a 200
            // with the two-bundle index.
            modified += 60000;
            Repository changed = factory.createRepository(url);
            assertNotSame(first, changed);
            assertEquals(2, changed.getResources().length);
        } finally {
            factory.shutdown();
            server.stop(0);
        }
    }

    @Test
    public void reloadsAFileIndexOnlyWhenItsTimeGrew() throws Exception {
        File file = tmp.newFile("index.xml");
        Files.write(file.toPath(), indexOf("as.c"));
        file.setLastModified(modified);
        AsynchRepositoryFactory factory = new AsynchRepositoryFactory();
        URL url = file.toURI().toURL();
        Repository first = factory.createRepository(url);
        assertEquals(1, first.getResources().length);
        Files.write(file.toPath(), indexOf("as.c", "as.d"));
        // The content changed but the timestamp did not, so the cached one-bundle repository is
        // still returned: reloading follows the time, not the bytes.
        file.setLastModified(modified);
        assertSame(first, factory.createRepository(url));
        // Ten seconds later, 1700000010000, which makes the factory read the file again and see
        // two resources.
        file.setLastModified(modified + 10000);
        assertEquals(2, factory.createRepository(url).getResources().length);
        factory.shutdown();
    }
}
