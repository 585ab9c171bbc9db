/*
 * Wraps the plain socket made by the parent factory in a TLS socket whose trust decision depends
 * on whether a verifier was supplied. connect(CertificateVerify) stores the verifier before
 * calling connect(), and createSocket reads that field when it builds its trust manager. With a
 * verifier, the server chain is accepted on its answer alone and no host name matching is
 * configured. Without one, the JVM default trust store and HTTPS-style host name matching apply.
 * The handshake runs inside createSocket, so certificate rejection shows up while connecting.
 */
package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A ConnectionFactory over SSL. The server's certificate chain is trusted when the CertificateVerify given to
 * connect(CertificateVerify) says so, or, without one, when the JVM's trust store does.
 */
public class SSLConnectionFactory extends ConnectionFactory {
    /**
     * Null means the default trust store decides; only connect(CertificateVerify) sets it.
     */
    private CertificateVerify verifier;

    public SSLConnectionFactory(Properties props) {
        super(props);
    }

    /** Connects, asking the verifier about the server's certificate; fails when it answers no. */
    public void connect(CertificateVerify verifier) throws IOException, CollaborationException {
        // Stored before connect() so that createSocket, which reads this field, sees the verifier.
        this.verifier = verifier;
        connect();
    }

    protected Socket createSocket(String host, int port) throws IOException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JVM default trust store.
            tmf.init((KeyStore) null);
            // The first manager is taken as the X509 one and serves both the default chain check
            // and the accepted issuer list.
            final X509TrustManager standard = (X509TrustManager) tmf.getTrustManagers()[0];
            // Copied to a final local so the anonymous trust manager captures the verifier as it
            // was when this socket was built.
            final CertificateVerify v = verifier;
            X509TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    standard.checkClientTrusted(chain, authType);
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (v == null) {
                        standard.checkServerTrusted(chain, authType);
                    } else if (!v.doYouTrustCertificate(chain)) {
                        throw new CertificateException("Server certificate not trusted");
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return standard.getAcceptedIssuers();
                }
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Passing no key managers means the client presents no certificate of its own.
            ctx.init(null, new TrustManager[] {tm}, null);
            Socket plain = super.createSocket(host, port);
            // Layers TLS over the already connected socket; the true flag makes closing the TLS
            // socket close the plain one too.
            SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(plain, host, port, true);
            // Host name matching is added only on the default path, so a verifier-approved
            // certificate need not name the host.
            if (v == null) {
                SSLParameters params = s.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                s.setSSLParameters(params);
            }
            // Forces the handshake now, so a rejected certificate raises an exception here rather
            // than on the first read or write.
            s.startHandshake();
            return s;
        } catch (GeneralSecurityException e) {
            // Algorithm or context setup failures become IOException, the only checked exception
            // this method declares.
            throw new IOException(e.toString());
        }
    }
}
