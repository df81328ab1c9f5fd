package no.lormevo.opplasting.felles;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Oppsett av TLS-kontekster fra nøkler og sertifikater, samt hjelpemetoder for sertifikater.
 */
public final class Tls {

    /**
     * Protects entries only in the keystores built in memory here; those keystores are never
     * written out.
     */
    private static final char[] INTERNT = "minne".toCharArray();

    private Tls() {}

    /**
     * Konteksten for en part, lest fra filer: egen nøkkel, eget sertifikat og motpartens
     * sertifikat.
     */
    public static SSLContext kontekst(Path egenNokkel, Path egetSertifikat, Path motpart)
            throws IOException, GeneralSecurityException {
        final PrivateKey nokkel = lesPrivatNokkel(Files.readString(egenNokkel));
        final X509Certificate eget = lesSertifikat(Files.readAllBytes(egetSertifikat));
        final X509Certificate godkjent = lesSertifikat(Files.readAllBytes(motpart));
        return kontekst(nokkel, eget, godkjent);
    }

    /**
     * Konteksten for en part som viser frem {@code eget} og bare stoler på {@code godkjent}.
     *
     * @param nokkel  den private nøkkelen som hører til {@code eget}
     * @param eget    partens eget sertifikat (legitimasjonen den viser frem)
     * @param godkjent den andre partens sertifikat — det eneste som godtas
     */
    public static SSLContext kontekst(PrivateKey nokkel, X509Certificate eget,
                                      X509Certificate godkjent)
            throws GeneralSecurityException, IOException {
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty keystore. Without this, setKeyEntry throws because
        // the keystore is uninitialized.
        ks.load(null, null);
        // The chain holds only the own certificate, so the peer must trust that certificate
        // directly, with no intermediate to help.
        ks.setKeyEntry("egen", nokkel, INTERNT, new Certificate[]{eget});
        final KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, INTERNT);

        final KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        // The only trust anchor is the peer's certificate, so certificates from the JDK's default
        // CAs are not trusted by this context.
        ts.setCertificateEntry("motpart", godkjent);
        final TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);

        final SSLContext ssl = SSLContext.getInstance("TLSv1.3");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
        return ssl;
    }

    /**
     * Konteksten for en tjener som viser frem sertifikatkjeden i {@code kjede}. Tillit til
     * motparten bygger på standardoppsettet.
     */
    public static SSLContext tjenerkontekst(Path egenNokkel, Path kjede)
            throws IOException, GeneralSecurityException {
        final PrivateKey nokkel = lesPrivatNokkel(Files.readString(egenNokkel));
        // Every certificate in the file is read, in file order. setKeyEntry requires the first one
        // to match the private key, and an empty file is rejected there.
        final Certificate[] sertifikater = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(Files.readAllBytes(kjede)))
                .toArray(new Certificate[0]);

        final KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("egen", nokkel, INTERNT, sertifikater);
        final KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, INTERNT);

        final SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers mean the provider's default trust is used. Unless the server
        // requests client certificates, none are needed.
        ssl.init(kmf.getKeyManagers(), null, new SecureRandom());
        return ssl;
    }

    /** Leser ett sertifikat i DER- eller PEM-format. */
    public static X509Certificate lesSertifikat(byte[] pemEllerDer) throws GeneralSecurityException {
        // If the input holds several certificates, only the first is returned.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pemEllerDer));
    }

    public static X509Certificate lesSertifikat(Path fil) throws IOException, GeneralSecurityException {
        return lesSertifikat(Files.readAllBytes(fil));
    }

    /**
     * Leser en privat nøkkel (PKCS#8 PEM) og prøver EC før RSA.
     */
    public static PrivateKey lesPrivatNokkel(String pem) throws GeneralSecurityException {
        GeneralSecurityException siste = null;
        // The order only affects which failure becomes the cause. siste is overwritten, so the
        // cause is always the RSA failure.
        for (String algoritme : new String[]{"EC", "RSA"}) {
            try {
                return Pem.lesPrivat(pem, algoritme);
            } catch (GeneralSecurityException e) {
                siste = e;
            }
        }
        throw new GeneralSecurityException("Fant ingen privat EC- eller RSA-nøkkel i PKCS#8-format", siste);
    }

    /** SHA-256 over sertifikatets DER-koding, som heksadesimal streng. */
    public static String fingeravtrykk(X509Certificate sertifikat) throws GeneralSecurityException {
        final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // HexFormat.of() writes lowercase, giving 64 characters for the 32-byte digest.
        return HexFormat.of().formatHex(sha256.digest(sertifikat.getEncoded()));
    }

    /** PEM-koding av et sertifikat. */
    public static String tilPem(X509Certificate sertifikat) throws GeneralSecurityException {
        // The encoder breaks lines every 64 characters but adds no final newline, so one is added
        // before the END line.
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(sertifikat.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }
}
