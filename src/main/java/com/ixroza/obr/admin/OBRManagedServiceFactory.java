package com.ixroza.obr.admin;

import com.ixroza.obr.security.CredentialEncoder;
import com.ixroza.obr.util.CertificateManipulator;
import com.ixroza.obr.util.CredentialStore;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.RepositoryAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Managed service factory responsible for creating and managing OBR repository URLs.
 * 
 */
public class OBRManagedServiceFactory implements ManagedServiceFactory {

    // Class Logger
    private static final Logger log = LoggerFactory.getLogger(OBRManagedServiceFactory.class);

    // Constant RepositoryAdmin configuration Factory PID
    public static final String CONFIG_PID = "com.ixroza.admin.obr";

    /**
     * Constant field for url property
     */
    public static final String URL_PROP = "url";
    /**
     * Constant field for enabled property
     */
    public static final String ENABLED_PROP = "enabled";
    /**
     * Constant field for obr repo url username
     */
    public static final String USERNAME_PROP = "username";
    /**
     * Constant field for obr repo url password
     */
    public static final String PASSWORD_PROP = "passwd";
    /**
     * Constant field for obr repo ssl certificate
     */
    public static final String SSLCERT_PROP = "SSLCert";
    /**
     * Constant field for if the configuration can be updated
     */
    public static final String EDITABLE_PROP = "editable";
    /**
     * Constant field for encrypted passwords
     */
    public static final String ENCRYPT_PROP = "encrypt";
    /**
     * Constant field for encrypted passwords scheme
     */
    public static final String SCHEME_PROP = "scheme";

    // Indexed map of known repositories
    private Map<String, Dictionary> repositories = new HashMap<>();
    // CredentialStore
    private CredentialStore credentials;
    // RepositoryAdmin
    private RepositoryAdmin admin;
    // CertificateManipulator
    private CertificateManipulator certificates = new CertificateManipulator();
    // CredentialEncoders
    private List<CredentialEncoder> encoders;

    /**
     * Default constructor declaring CertificateException
     * @throws CertificateException for SSL processing
     */
    public OBRManagedServiceFactory() throws CertificateException {

    }

    /**
     * Sets the credential store for repository passwords
     * @param store
     *            credential store
     */
    public void setCredentialStore(CredentialStore store) {
        this.credentials = store;
    }

    /**
     * Sets the credential encoders for processing
     * @param encoders
     *            passed encoders
     */
    public void setCredentialEncoders(List<CredentialEncoder> encoders) {
        this.encoders = encoders;
    }

    /**
     * Sets the OBR Repository Admin
     * @param admin
     *            repository admin
     */
    public void setRepositoryAdmin(RepositoryAdmin admin) {
        this.admin = admin;
    }

    /**
     * @see org.osgi.service.cm.ManagedServiceFactory#deleted(java.lang.String)
     */
    @Override
    public void deleted(String pid) {
        // Dropping the cached props first means an unknown pid, or a second delete of the same
        // pid, does nothing.
        Dictionary props = repositories.remove(pid);
        if (props != null) {
            try {
                URL url = new URL((String) props.get(URL_PROP));
                // Credentials and the repository are keyed by the URL cached at the last update,
                // not by any newer value.
                credentials.removeURL(url);
                this.admin.removeRepository(url);
            } catch (MalformedURLException e) {
                log.error(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * @see org.osgi.service.cm.ManagedServiceFactory#getName()
     */
    @Override
    public String getName() {
        return "OBR Managed Service Factory";
    }

    /**
     * @see org.osgi.service.cm.ManagedServiceFactory#updated(java.lang.String, java.util.Dictionary)
     */
    @Override
    public void updated(String pid, Dictionary props) throws ConfigurationException {
        try {
            String urlString = (String) props.get(URL_PROP);
            URL updatedUrl = new URL(urlString);

            // Populate credential store
            String username = (String) props.get(USERNAME_PROP);
            String password = (String) props.get(PASSWORD_PROP);
            String certString = (String) props.get(SSLCERT_PROP);

            String encrypt = (String) props.get(ENCRYPT_PROP);
            String scheme = (String) props.get(SCHEME_PROP);

            // Credentials are stored only when both username and password are present; either one
            // alone is ignored.
            if (username != null && password != null) {
                try {
                    // A missing encrypt property counts as encrypted; any value other than "true",
                    // in any case, such as "yes", keeps the password as plain text.
                    if (encrypt == null || Boolean.parseBoolean(encrypt)) {
                        // If encrypted, use encoding and scheme to decode
                        // Otherwise, just set plain text
                        password = this.decrypt(password, scheme);
                    }
                    credentials.setNamePassword(updatedUrl, username, password);
                } catch (Throwable t) {
                    log.error(t.getLocalizedMessage(), t);
                }
            }

            if (certString != null) {
                try {
                    X509Certificate[] certs = this.certificates.getCertificates(certString);
                    // Only the first certificate of the parsed set is trusted for the URL.
                    if (certs != null && certs.length > 0) {
                        credentials.addTrustedServerCertificate(updatedUrl, certs[0]);
                    }
                } catch (Throwable t) {
                    log.error(t.getLocalizedMessage(), t);
                }
            }

            // Register changes to OBR RepositoryAdmin
            try {
                // Properties already exist, need to remove existing one for this
                // URL
                Dictionary current = repositories.get(pid);
                // The previously cached URL is removed first, so changing the url property does
                // not leave the old repository registered.
                if (current != null) {
                    URL url = new URL((String) current.get(URL_PROP));
                    Repository repository = this.getRepository(url);
                    if (repository != null) {
                        this.admin.removeRepository(url);
                    }
                }

                String enabled = (String) props.get(ENABLED_PROP);
                // An absent enabled property means enabled; only a present value other than "true"
                // disables the repository.
                if (enabled != null && !Boolean.parseBoolean(enabled)) {
                    // Config disabled, see if exist and remove it
                    this.admin.removeRepository(updatedUrl);
                } else {
                    // Default is enabled, so enable it
                    this.admin.addRepository(updatedUrl);
                }
            } catch (Exception e) {
                log.error(e.getLocalizedMessage(), e);
                // Problem with Repository, delete
                this.admin.removeRepository(updatedUrl);
            }
        } catch (MalformedURLException e) {
            // Thrown before the cache is written, so the previously cached props for this pid stay
            // in place.
            throw new ConfigurationException(URL_PROP, e.getLocalizedMessage(), e);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
        }

        // Cache the configuration
        repositories.put(pid, props);
    }

    /**
     * @return decoded password provided by {@link CredentialEncoder}
     */
    protected String decrypt(String password, String scheme) throws Exception {
        if (this.encoders != null) {
            for (CredentialEncoder encoder : this.encoders) {
                // A null scheme accepts every encoder in list order; an encoder returning null
                // lets the next one try, and the first non-null result wins.
                if (scheme == null || (encoder.getScheme() != null && encoder.getScheme().equals(scheme))) {
                    // Scheme match, use it
                    String result = encoder.decode(password);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        // Reached when there are no encoders, none matches the scheme, or all of them return null.
        throw new SecurityException("Could not decrypt credential using scheme [" + scheme + "]");
    }

    /**
     * @param url
     * @return the Repository specified by the given URL
     */
    protected Repository getRepository(URL url) {
        Repository result = null;

        Repository[] repos = this.admin.listRepositories();
        // Stops at the first repository whose URL equals the given one; the result stays null if
        // none does.
        for (int i = 0; result == null && i < repos.length; i++) {
            if (repos[i].getURL().equals(url)) {
                result = repos[i];
            }
        }

        return result;
    }
}
