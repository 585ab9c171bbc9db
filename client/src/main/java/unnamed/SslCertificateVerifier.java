/*
 * Lists every certificate of a chain in a modal confirm dialog built from loginBundle templates
 * and turns the user's OK into a trust decision. doYouTrustCertificate checks the caches before
 * showing any dialog and updates them only when the user accepts a non-empty chain. Once the
 * dialog path starts, the owner's default cursor is always restored.
 */
package unnamed;

import com.meltatra.im.net.CertificateVerify;
import com.meltatra.im.util.StringUtility;

import java.awt.Component;
import java.awt.Cursor;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Asks the user whether to trust a server certificate chain. Once a chain is accepted, its first
 * certificate's serial is kept in the shared AbstractLoginDialog.history and the certificate itself
 * is kept here, so later chains whose first certificate is identical are accepted without asking.
 */
class SslCertificateVerifier implements CertificateVerify {

    /**
     * Static and synchronized, so every verifier shares the same acceptances and several threads
     * can use them; entries are only ever added.
     */
    private static final Set<X509Certificate> acceptedCertificates = Collections.synchronizedSet(new HashSet<X509Certificate>());

    Component parent;
    /**
     * Holds the result of the last dialog, as an int from JOptionPane.
     */
    int userChoice;
    private final AbstractLoginDialog owner;

    public SslCertificateVerifier(AbstractLoginDialog aThis, Component parent) {
        this.owner = aThis;
        this.parent = parent;
    }

    /**
     * A null chain fails at the length check, before the try, so no dialog appears and the cursor
     * is not reset. An empty chain skips the cache and shows only the header and the question; an
     * acceptance is not recorded because serial stays null.
     */
    public final boolean doYouTrustCertificate(X509Certificate[] certChain) {
        BigInteger serial = null;
        if ((certChain.length > 0)) {
            serial = certChain[0].getSerialNumber();
            // Only the first certificate is looked up, by serial and by its full encoding; the
            // rest of the chain is not compared.
            if (AbstractLoginDialog.history.contains(serial) && acceptedCertificates.contains(certChain[0])) {
                return true;
            }
        }

        boolean answer = false;
        try {
            StringBuffer alertBuffer = new StringBuffer();

            alertBuffer.append(AbstractLoginDialog.loginBundle.getString("DefaultLoginDialog_ssl_certificate_alert"));
            alertBuffer.append(StringUtility.lineSeparator);
            alertBuffer.append("-------------" + StringUtility.lineSeparator);
            // The no-argument SimpleDateFormat uses the default locale's default pattern.
            DateFormat dateFormat = new SimpleDateFormat();

            for (int i = 0; i < certChain.length; i++) {
                String temp = AbstractLoginDialog.loginBundle.getString("DefaultLoginDialog_ssl_issuer_dn");
                // Each bundle entry is a template: __MACRO__ is replaced with the DN, and in the
                // validity entry __BEGIN__ and __END__ are replaced with the formatted dates.
                temp = StringUtility.substitute(temp, "__MACRO__", certChain[i].getIssuerDN().toString());
                alertBuffer.append(temp);
                alertBuffer.append(StringUtility.lineSeparator);

                temp = AbstractLoginDialog.loginBundle.getString("DefaultLoginDialog_ssl_subject_dn");
                temp = StringUtility.substitute(temp, "__MACRO__", certChain[i].getSubjectDN().toString());
                alertBuffer.append(temp);
                alertBuffer.append(StringUtility.lineSeparator);

                temp = AbstractLoginDialog.loginBundle.getString("DefaultLoginDialog_ssl_validity");
                temp = StringUtility.substitute(temp, "__BEGIN__", dateFormat.format(certChain[i].getNotBefore()));
                temp = StringUtility.substitute(temp, "__END__", dateFormat.format(certChain[i].getNotAfter()));
                alertBuffer.append(temp + StringUtility.lineSeparator);
                alertBuffer.append("-------------" + StringUtility.lineSeparator);
            }
            alertBuffer.append(AbstractLoginDialog.loginBundle.getString("DefaultLoginDialog_ssl_do_you_trust"));
            // NO_OPTION remains the recorded choice if the dialog call throws.
            userChoice = JOptionPane.NO_OPTION;
            userChoice = JOptionPane.showConfirmDialog(parent, alertBuffer.toString(), AbstractLoginDialog.loginBundle.getString("SSL_Status"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
            // OK_OPTION and YES_OPTION are both 0 in JOptionPane, so pressing OK means trust,
            // while Cancel or closing the dialog gives false.
            answer = userChoice == JOptionPane.YES_OPTION;
            if (answer && serial != null) {
                AbstractLoginDialog.history.add(serial);
                acceptedCertificates.add(certChain[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            // Errors are ignored; the answer so far is returned
        } finally {
            // Runs on every path once the try is entered, including errors; the early cache return
            // skips it.
            owner.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        return answer;
    }
}
