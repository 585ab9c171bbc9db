package com.meltatra.im.net;

import java.security.cert.X509Certificate;

/**
 * Asked by SSLConnectionFactory whether to trust the server's certificate chain.
 */
public interface CertificateVerify {
    /**
     * Returning true means the server's chain is to be trusted for this connection.
     */
    boolean doYouTrustCertificate(X509Certificate[] certChain);
}
