/*
 * Supplies one shared X509 trust manager for server connections. It checks each certificate's
 * dates first, then hands the chain to the first X509 trust manager that the platform's default
 * factory builds, and reports accepted issuers from AppUtils.
 */
package app.net;

import util.AppUtils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustManagers {
  public static final PlatformTrustManager instance = new PlatformTrustManager();

  public static final class PlatformTrustManager implements X509TrustManager {
    @Override public final void checkClientTrusted (final X509Certificate[] chain,
      final String authType) {
      // Do nothing
    }

    // Checks that each certificate is within its validity period, then the chain and its issuers
    // against the platform's trusted certificate authorities
    @Override public final void checkServerTrusted (final X509Certificate[] chain, final String authType)
      throws CertificateException {
      for (final X509Certificate certificate : chain) {
        // checkValidity compares against the current time and throws CertificateExpiredException
        // or CertificateNotYetValidException, so an out-of-date certificate fails before the
        // platform check runs.
        certificate.checkValidity();
      }
      try {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory load the platform's default trusted certificate
        // authorities.
        factory.init((KeyStore) null);
        for (final TrustManager manager : factory.getTrustManagers()) {
          if (manager instanceof X509TrustManager) {
            ((X509TrustManager) manager).checkServerTrusted(chain, authType);
            // Only the first X509 manager found decides, and its exception propagates; returning
            // here skips the throw below.
            return;
          }
        }
      } catch (final NoSuchAlgorithmException | KeyStoreException e) {
        // Algorithm or key store failures are wrapped, so callers only ever see
        // CertificateException.
        throw new CertificateException(e);
      }
      throw new CertificateException("No platform trust manager");
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers () {
      return AppUtils.acceptedIssuers;
    }
  }
}
