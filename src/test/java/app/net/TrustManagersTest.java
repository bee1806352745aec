package app.net;

import static org.junit.Assert.assertThrows;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import okhttp3.tls.HeldCertificate;
import org.junit.Test;

public class TrustManagersTest {
    @Test public void refusesASelfSignedCertificateWithinItsDates() {
        // Without a signer, HeldCertificate signs with its own key, so only the missing trusted
        // issuer can cause the rejection.
        X509Certificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build().certificate();
        assertThrows(CertificateException.class, () -> TrustManagers.instance.checkServerTrusted(new X509Certificate[]{certificate}, "ECDHE_ECDSA"));
    }
}
