package com.ixroza.obr.asynch;

import com.ixroza.obr.serialize.RepositoryReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository implementation that asynchronously reads a stream to provide
 * repository lists. Used in conjunction with the {@link AsynchRepositoryFactory}
 */
public class AsynchRepositoryImpl implements Repository {

    // Class Logger
    private static final Logger log = LoggerFactory.getLogger(AsynchRepositoryImpl.class);

    // Reads the InputStream
    private RepositoryReader reader;
    // Private repository
    private Repository repository;
    // Repository URL
    private URL url;
    // Input stream from URL
    private InputStream inputStream;
    // One-time latch used to wait until main parsing has occurred
    private CountDownLatch latch = new CountDownLatch(1);

    /**
     * @throws IOException
     *             if the InputStream fails
     */
    public AsynchRepositoryImpl(URL url, RepositoryReader reader) throws IOException {
        this.url = url;
        // The stream is opened here, so an unreachable URL fails the constructor rather than
        // parse().
        this.inputStream = url.openStream();
        this.reader = reader;
    }

    public AsynchRepositoryImpl(URL url, InputStream inputStream, RepositoryReader reader) {
        this.url = url;
        this.inputStream = inputStream;
        this.reader = reader;
    }

    /**
     * Parses the repository asynchronously
     * 
     * @throws Exception
     */
    public void parse() throws Exception {
        try {
            // The latch is tripped even on failure, so waiting getters are released with a null
            // repository; until parse() runs they block with no timeout.
            this.repository = this.reader.readRepository(this.url, this.inputStream);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            throw e;
        } finally {
            // Regardless, trip the latch
            this.latch.countDown();
        }
    }

    /**
     * @return Time when the repository index was last modified
     */
    @Override
    public long getLastModified() {
        try {
            // A failed parse yields -1 while an interrupt yields 0.
            this.latch.await();
            return this.repository == null ? -1 : this.repository.getLastModified();
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restore the interrupt flag cleared by await so callers can still see it.
                Thread.currentThread().interrupt();
            }
            log.error(e.getLocalizedMessage(), e);
            return 0L;
        }
    }

    /**
     * @return the name of the repository
     */
    @Override
    public String getName() {
        try {
            this.latch.await();
            return this.repository == null ? null : this.repository.getName();
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * @return an array of all Resources in this repository.
     */
    @Override
    public Resource[] getResources() {
        try {
            this.latch.await();
            // A failed parse returns null but an interrupt returns an empty array, so callers must
            // handle both.
            return this.repository == null ? null : this.repository.getResources();
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error(e.getLocalizedMessage(), e);
            return new Resource[0];
        }
    }

    /**
     * @return config url
     */
    @Override
    public URL getURL() {
        // Does not wait on the latch; the URL is known from construction.
        return this.url;
    }
}
