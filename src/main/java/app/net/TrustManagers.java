package app.net;

import util.AppUtils;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class TrustManagers {
  public static final AcceptAllTrustManager instance = new AcceptAllTrustManager();

  public static final class AcceptAllTrustManager implements X509TrustManager {
    @Override public final void checkClientTrusted (final X509Certificate[] chain,
      final String authType) {
      // Do nothing
    }

    // Only checks that each certificate is within its validity period
    @Override public final void checkServerTrusted (final X509Certificate[] chain, final String authType)
      throws CertificateExpiredException, CertificateNotYetValidException {
      for (final X509Certificate certificate : chain) {
        certificate.checkValidity();
      }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers () {
      return AppUtils.acceptedIssuers;
    }
  }
}
