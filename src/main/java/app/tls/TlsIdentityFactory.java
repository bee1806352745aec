/*
 * Builds the TLS context for the cast link from the app's own identity and one pinned peer
 * fingerprint. createSslContext asks loadIdentity for a key and certificate; loadIdentity reads
 * both files or, when either is missing or fails to load, makes a new key pair, builds its
 * certificate through selfSigned, time and der, and writes both files. The key goes into an
 * in-memory key store behind the key managers. PinnedTrustManager then judges the peer with the
 * same fingerprint method, comparing the hex of the peer's leaf certificate with the cleaned pin.
 */
package app.tls;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kotlin.io.FilesKt;

/**
 * TLS for the cast link. The app's own identity is an EC P-256 key pair with a self-signed
 * certificate, made once and kept in the app's files (cast-identity.key as PKCS#8,
 * cast-identity.crt as DER). The peer is trusted only when the SHA-256 of its certificate equals
 * the fingerprint it was paired with (hex, colons and case ignored).
 */
public final class TlsIdentityFactory {
    /**
     * The same array guards the key entry when it is stored and when the key manager factory opens
     * the key store; the two must match or init fails.
     */
    private static final char[] PASSWORD = new char[0];

    private TlsIdentityFactory() {
    }

    public static SSLContext createSslContext(Context context, String fingerprint) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // A key store must be loaded before entries can be set; loading with no stream creates an
        // empty one that exists only in memory.
        keyStore.load(null, null);
        Identity identity = loadIdentity(context);
        // The chain holds just the self-signed certificate, so the peer receives that one
        // certificate and nothing above it.
        keyStore.setKeyEntry("cast", identity.key, PASSWORD, new Certificate[]{identity.certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The key managers present this app's identity, and the single trust manager replaces any
        // default checks with the fingerprint pin.
        sslContext.init(keyManagers.getKeyManagers(), new TrustManager[]{new PinnedTrustManager(fingerprint)}, new SecureRandom());
        return sslContext;
    }

    /** Lowercase hex SHA-256 of the certificate's DER encoding. */
    public static String fingerprint(Certificate certificate) throws GeneralSecurityException {
        // The digest covers the whole DER encoding, so any change to the certificate, including
        // its validity or serial, gives a different fingerprint.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            // Masking to 0..255 keeps each byte to two hex digits, so byte -1 becomes ff; 32
            // digest bytes give 64 characters.
            builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Synchronized so that two first connections cannot both generate an identity and overwrite
     * each other's files. If only one file exists, or either fails to parse, both are replaced,
     * and any fingerprint paired with the old certificate stops matching.
     */
    private static synchronized Identity loadIdentity(Context context) throws GeneralSecurityException, IOException {
        File keyFile = new File(context.getFilesDir(), "cast-identity.key");
        File certificateFile = new File(context.getFilesDir(), "cast-identity.crt");
        if (keyFile.isFile() && certificateFile.isFile()) {
            try {
                PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(FilesKt.readBytes(keyFile)));
                return new Identity(key, parseCertificate(FilesKt.readBytes(certificateFile)));
            } catch (Exception e) {
                // A damaged identity is replaced by a new one below.
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
        KeyPair pair = generator.generateKeyPair();
        byte[] certificate = selfSigned(pair);
        // The key is written before the certificate; the pair is reused only when both files are
        // present and both load.
        FilesKt.writeBytes(keyFile, pair.getPrivate().getEncoded());
        FilesKt.writeBytes(certificateFile, certificate);
        // The bytes just written are parsed back so that the returned certificate is the exact
        // encoding stored on disk.
        return new Identity(pair.getPrivate(), parseCertificate(certificate));
    }

    private static X509Certificate parseCertificate(byte[] der) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** A version 3 certificate for CN=dst, valid from a day ago for 20 years, signed by its own key. */
    private static byte[] selfSigned(KeyPair pair) throws GeneralSecurityException {
        byte[] algorithm = der(0x30, new byte[]{0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x03, 0x02});
        byte[] name = der(0x30, der(0x31, der(0x30, new byte[]{0x06, 0x03, 0x55, 0x04, 0x03}, der(0x0c, "dst".getBytes(StandardCharsets.UTF_8)))));
        long now = System.currentTimeMillis();
        // The start is one day earlier so that a peer whose clock runs slightly behind still
        // accepts it; 20L * 365 * 86400000 is 630,720,000,000 ms in long arithmetic, with no leap
        // days counted.
        byte[] validity = der(0x30, time(now - 86400000L), time(now + 20L * 365 * 86400000L));
        // BigInteger(63, ...) lies in 0..2^63-1, so adding one gives 1..2^63; toByteArray adds a
        // leading zero byte when the top bit is set, keeping the serial positive in at most 9
        // bytes.
        byte[] serial = der(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray());
        // Issuer and subject are the same name, which makes the certificate self-issued; the
        // public key's getEncoded form is already a complete DER element, so it is added as it
        // stands.
        byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[]{2})), serial, algorithm, name, validity, name, pair.getPublic().getEncoded());
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(pair.getPrivate());
        signature.update(tbs);
        byte[] signed = signature.sign();
        // A DER bit string begins with the count of unused bits; the signature is shifted one byte
        // right so that this first byte stays zero.
        byte[] bits = new byte[signed.length + 1];
        System.arraycopy(signed, 0, bits, 1, signed.length);
        return der(0x30, tbs, algorithm, der(0x03, bits));
    }

    /**
     * Dates before 2050 take the two-digit-year form that substring(2) makes by dropping the
     * century digits; compareTo against "2050" compares the leading year digits as text.
     */
    private static byte[] time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = format.format(new Date(millis));
        // UTCTime (two-digit year) before 2050, GeneralizedTime from then on.
        return text.compareTo("2050") < 0 ? der(0x17, text.substring(2).getBytes(StandardCharsets.US_ASCII)) : der(0x18, text.getBytes(StandardCharsets.US_ASCII));
    }

    /** One DER element: tag, definite length, then the parts in order. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part, 0, part.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = body.size();
        // Short lengths take one byte; longer ones take 0x80 plus the byte count, then the length
        // big-endian, so a 300-byte body is written as 0x82 0x01 0x2c.
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each shift picks
                // out one length byte, from high to low.
                out.write(length >>> (8 * i));
            }
        }
        byte[] content = body.toByteArray();
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    /**
     * Pairs the private key with its certificate so both come back from loadIdentity in one value.
     */
    private static final class Identity {
        final PrivateKey key;
        final X509Certificate certificate;

        Identity(PrivateKey key, X509Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    /** Trusts exactly the peer certificate whose SHA-256 is the paired fingerprint. */
    public static final class PinnedTrustManager implements X509TrustManager {
        private final String pin;

        public PinnedTrustManager(String fingerprint) {
            // Cleaning makes "AB:CD " and "abcd" the same pin, so pins copied in either form
            // compare equal to fingerprint's lowercase hex.
            this.pin = fingerprint.replace(":", "").trim().toLowerCase(Locale.ROOT);
        }

        /**
         * Only chain[0], the peer's own certificate, is fingerprinted; any further certificates in
         * the chain are not looked at.
         */
        private void check(X509Certificate[] chain) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("No peer certificate");
            }
            String actual;
            try {
                actual = fingerprint(chain[0]);
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            // A pin that is empty after cleaning rejects every peer. Both sides are ASCII bytes
            // compared with MessageDigest.isEqual, and arrays of different lengths are unequal.
            if (pin.isEmpty() || !MessageDigest.isEqual(actual.getBytes(StandardCharsets.US_ASCII), pin.getBytes(StandardCharsets.US_ASCII))) {
                throw new CertificateException("Peer certificate does not match the paired fingerprint");
            }
        }

        /**
         * The same check runs in both directions, so the pin works whether this side ends up as
         * TLS client or server.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty list names no acceptable issuer.
            return new X509Certificate[0];
        }
    }
}
