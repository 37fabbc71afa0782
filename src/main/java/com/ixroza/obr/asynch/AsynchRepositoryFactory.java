package com.ixroza.obr.asynch;

import com.ixroza.obr.RepositoryFactory;
import com.ixroza.obr.serialize.RepositoryReader;
import com.ixroza.obr.url.URLConnectionParams;
import com.ixroza.obr.url.URLConnector;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.osgi.service.obr.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory definition for repositories that are parsed asynchronously
 */
public class AsynchRepositoryFactory implements RepositoryFactory {

    // Class logger
    private static final Logger log = LoggerFactory.getLogger(AsynchRepositoryFactory.class);

    // The URL connector
    private URLConnector urlConnector;
    // The repositories referenced using the URL as an index
    private Map<URL, RepositoryInfo> repositories = new HashMap<URL, RepositoryInfo>();
    // Single thread processor required to ensure url requests are processed in
    // the order requested
    private ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        // Counts the threads
        private int count = 0;

        /**
         * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
         */
        @Override
        public Thread newThread(Runnable r) {
            Thread result = new Thread(r, "OBR Parser Thread-" + this.count++);
            result.setDaemon(true);
            result.setPriority(Thread.MIN_PRIORITY);
            return result;
        }
    });
    // Maximum number of hops passed to the repository reader
    private int hops = 1;

    /**
     * Sets the max number of hops passed to the repository reader
     *
     * @param hops
     */
    public void setMaxHops(int hops) {
        this.hops = hops;
    }

    /**
     * Shuts down the thread pool
     */
    public void shutdown() {
        this.executor.shutdownNow();
    }

    /**
     * This create method uses the URL as the index source and downloads the
     * repository content - if modified
     * 
     * @see com.ixroza.obr.RepositoryFactory#createRepository(java.net.URL)
     */
    @Override
    public Repository createRepository(URL url) throws Exception {
        // Obtain cached repository
        RepositoryInfo info = this.repositories.get(url);
        if (info == null) {
            info = new RepositoryInfo();
            repositories.put(url, info);
        }

        if (url.getProtocol().equalsIgnoreCase("http") || url.getProtocol().equalsIgnoreCase("https")) {
            // Default to If-Modified-Since header
            HttpURLConnection connection;
            if (info.repository == null || info.timestamp <= 0) {
                // HTTP GET -- new repository
                connection = (HttpURLConnection) this.urlConnector.connect(url);
            } else {
                // HTTP GET -- If-Modified-Since header
                URLConnectionParams params = new URLConnectionParams();
                params.setIfModifiedSince(info.timestamp);
                connection = (HttpURLConnection) this.urlConnector.connect(url, params);
            }

            int response = connection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                // Replace repository
                info.timestamp = connection.getLastModified();
                info.repository = this.createRepository(url, connection.getInputStream());
            }
        } else {
            // Only support standard modified timestamp
            URLConnection connection = url.openConnection();

            long lastModified = connection.getLastModified();
            if (info.timestamp <= 0 || lastModified > info.timestamp || info.repository == null) {
                info.timestamp = lastModified;
                info.repository = this.createRepository(url, connection.getInputStream());
            }
        }

        return info.repository;
    }

    /**
     * @param url
     *            repository URL
     * @param inputStream
     *            url input stream
     * @return the configured repository
     * @throws IOException
     *             for parsing errors
     */
    protected Repository createRepository(final URL url, final InputStream inputStream) throws IOException {
        final AsynchRepositoryImpl repository = new AsynchRepositoryImpl(url, inputStream, new RepositoryReader(this.hops, this.urlConnector));

        Runnable parser = new Runnable() {
            /**
             * @see java.lang.Runnable#run()
             */
            @Override
            public void run() {
                try {
                    repository.parse();
                } catch (Exception e) {
                    log.error(e.getLocalizedMessage(), e);
                }
            }
        };

        this.executor.execute(parser);

        return repository;
    }

    /**
     * Data class keeping repository and most recent timestamp and read
     */
    private class RepositoryInfo {
        private long timestamp = -1;
        private Repository repository;
    }

    /**
     * @param urlConnector
     *            url connector
     */
    public void setUrlConnector(URLConnector urlConnector) {
        this.urlConnector = urlConnector;
    }
}
