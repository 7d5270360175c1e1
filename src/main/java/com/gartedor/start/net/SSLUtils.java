package com.gartedor.start.net;

import com.gartedor.start.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLUtils {

    /**
     * Initializes an SSLContext for TLS using a trust manager with a system-default or custom certificates.
     *
     * @param pCertificatePath Path to a certificate file or to a directory containing certificate files.
     * @param pAcceptAll       If true, all certificates are accepted.
     * @return An SSLContext.
     * @throws NoSuchAlgorithmException If the TLS algorithm is not supported.
     * @throws KeyManagementException   If there's a problem initializing the context.
     * @throws KeyStoreException        If there's a problem with creating or using the key store.
     * @throws CertificateException     If there's a certificate loading problem.
     * @throws IOException              If there's an I/O error.
     */
    public static SSLContext initClientSSLContext(String pCertificatePath, boolean pAcceptAll)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException,
            IOException {
        X509TrustManager trustManager;
        if (pAcceptAll) {
            trustManager = new TrustAllX509TrustManager();
        } else {
            X509TrustManager defaultTrustManager = findDefaultTrustManager(null);
            trustManager = defaultTrustManager;
            if (pCertificatePath != null) {
                final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                if (addCertificates(pCertificatePath, keyStore)) {
                    X509TrustManager additionalTrustManager = findDefaultTrustManager(keyStore);
                    trustManager = createMergedTrustManager(defaultTrustManager, additionalTrustManager);
                }
            }
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        return sslContext;
    }


    private static boolean addCertificates(String pCertificatePath, KeyStore pKeyStore) throws CertificateException {
        File certificateFolder = new File(pCertificatePath);
        File[] files;
        if (certificateFolder.isFile()) {
            // a single certificate file
            files = new File[]{certificateFolder};
        } else {
            files = certificateFolder.listFiles(new FilenameFilter() {
                private final Set<String> certs = new HashSet<>(Arrays
                        .asList("pem", "cer", "crt", "der", "p7b", "p7c", "p12", "pfx"));

                @Override
                public boolean accept(File pDir, String pName) {
                    if (pName.length() < 3) {
                        return false;
                    } else {
                        pName = pName.substring(pName.length() - 3).toLowerCase();
                        return certs.contains(pName);
                    }
                }
            });
            if (files == null || files.length == 0) {
                return false;
            }
        }

        boolean added = false;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        int cert = 1;
        for (File certFile : files) {
            try {
                Certificate ca;
                try (InputStream inputStream = new FileInputStream(certFile)) {
                    ca = cf.generateCertificate(inputStream);
                }
                pKeyStore.setCertificateEntry("ca-" + cert++, ca);
                added = true;
            } catch (Exception e) {
                Log.log.warning(
                        "SSLUtils.addCertificates, cannot load certificate [" + certFile + "] - " + e);
            }
        }
        return added;
    }

    /**
     * Loads a keystore from a file.
     *
     * @param pKeyStorePath     Path to the keystore file.
     * @param pKeyStorePassword Password to unlock the keystore.
     * @return A KeyStore instance.
     * @throws KeyStoreException        If there's a problem creating the keystore.
     * @throws NoSuchAlgorithmException If the algorithm required to check the integrity of the keystore is not available.
     * @throws CertificateException     If any certificate in the keystore could not be loaded.
     * @throws IOException              If there's an I/O error.
     */
    public static KeyStore loadKeyStore(String pKeyStorePath, String pKeyStorePassword)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream inputStream = new FileInputStream(pKeyStorePath)) {
            keyStore.load(inputStream, pKeyStorePassword.toCharArray());
        }
        return keyStore;
    }

    /**
     * Initializes a trust manager for the specified key store, or the system default if none is given.
     *
     * @param pKeyStore can be null if no custom keystore is to be used.
     * @return trust manager
     * @throws NoSuchAlgorithmException if default algorithm not found
     * @throws KeyStoreException        if a keystore error occurs
     */
    private static X509TrustManager findDefaultTrustManager(KeyStore pKeyStore)
            throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(pKeyStore);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("X509TrustManager not found");
    }

    /**
     * Creates a merged trust manager that first checks the custom trust manager and falls back to the JRE trust manager
     * if the certificate is not trusted.
     *
     * @param pJreTrustManager    The default JRE trust manager.
     * @param pCustomTrustManager The custom trust manager built from the added certificates.
     * @return A merged X509TrustManager.
     */
    private static X509TrustManager createMergedTrustManager(final X509TrustManager pJreTrustManager,
            final X509TrustManager pCustomTrustManager) {
        return new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return pJreTrustManager.getAcceptedIssuers();
            }

            @Override
            public void checkServerTrusted(X509Certificate[] pChain, String pAuthType)
                    throws CertificateException {
                try {
                    pCustomTrustManager.checkServerTrusted(pChain, pAuthType);
                } catch (CertificateException e) {
                    pJreTrustManager.checkServerTrusted(pChain, pAuthType);
                }
            }

            @Override
            public void checkClientTrusted(X509Certificate[] pChain, String pAuthType)
                    throws CertificateException {
                pJreTrustManager.checkClientTrusted(pChain, pAuthType);
            }
        };
    }


    public static class TrustAllX509TrustManager implements X509TrustManager {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] pCertificates, String pAuthType) {
            // this trust manager accepts all
        }

        @Override
        public void checkServerTrusted(X509Certificate[] pCertificates, String pAuthType) {
            // this trust manager accepts all
        }
    }

}
