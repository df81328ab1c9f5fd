package no.lormevo.opplasting.felles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TlsTest {

    private static Path fil(String navn) {
        return Path.of("src/test/resources", navn);
    }

    /**
     * Sends one byte from the client, which the server answers with the next one; returns the
     * client's session. Fails with an exception where either end fails the handshake.
     */
    private static SSLSession samtale(SSLContext tjener, SSLContext klient, boolean klientsertifikat)
            throws Exception {
        try (SSLServerSocket lytter = (SSLServerSocket) tjener.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            lytter.setNeedClientAuth(klientsertifikat);
            final CompletableFuture<Integer> svar = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket s = (SSLSocket) lytter.accept()) {
                    s.setSoTimeout(10_000);
                    final int b = s.getInputStream().read();
                    s.getOutputStream().write(b + 1);
                    s.getOutputStream().flush();
                    return b;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            final SSLSession sesjon;
            try (SSLSocket k = (SSLSocket) klient.getSocketFactory()
                    .createSocket(lytter.getInetAddress(), lytter.getLocalPort())) {
                k.setSoTimeout(10_000);
                k.getOutputStream().write(41);
                k.getOutputStream().flush();
                assertEquals(42, k.getInputStream().read());
                sesjon = k.getSession();
            }
            // The server's close waits for the client's, so its answer is taken after that.
            assertEquals(41, svar.get(10, TimeUnit.SECONDS));
            return sesjon;
        }
    }

    @Test
    void leserEcOgRsaMenIkkeSec1EllerAnnenTekst() throws Exception {
        assertInstanceOf(ECPrivateKey.class, Tls.lesPrivatNokkel(Files.readString(fil("a.key"))));
        assertInstanceOf(RSAPrivateKey.class, Tls.lesPrivatNokkel(Files.readString(fil("b.key"))));
        for (String tekst : new String[]{Files.readString(fil("sec1.key")), Files.readString(fil("a.crt")), "",
                "-----BEGIN PRIVATE KEY-----\n%%%%\n-----END PRIVATE KEY-----\n"}) {
            final GeneralSecurityException e =
                    assertThrows(GeneralSecurityException.class, () -> Tls.lesPrivatNokkel(tekst));
            assertEquals("Fant ingen privat EC- eller RSA-nøkkel i PKCS#8-format", e.getMessage());
        }
    }

    @Test
    void gjensidigTlsGodtarBareDetGodkjenteSertifikatet() throws Exception {
        final SSLContext tjener = Tls.kontekst(fil("a.key"), fil("a.crt"), fil("b.crt"));
        final SSLContext klient = Tls.kontekst(fil("b.key"), fil("b.crt"), fil("a.crt"));
        assertEquals("TLSv1.3", samtale(tjener, klient, true).getProtocol());
        // The client approves another certificate than the server shows, then the reverse.
        final SSLContext feilTjener = Tls.kontekst(fil("b.key"), fil("b.crt"), fil("ca.crt"));
        assertThrows(Exception.class, () -> samtale(tjener, feilTjener, true));
        final SSLContext strengTjener = Tls.kontekst(fil("a.key"), fil("a.crt"), fil("ca.crt"));
        assertThrows(Exception.class, () -> samtale(strengTjener, klient, true));
    }

    @Test
    void tjenerkontekstViserHeleKjeden() throws Exception {
        final KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("ca", Tls.lesSertifikat(fil("ca.crt")));
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        final SSLContext klient = SSLContext.getInstance("TLS");
        klient.init(null, tmf.getTrustManagers(), null);
        final SSLSession sesjon = samtale(Tls.tjenerkontekst(fil("leaf.key"), fil("kjede.pem")), klient, false);
        assertEquals(2, sesjon.getPeerCertificates().length);
    }

    @Test
    void sertifikaterIPemOgDerMedFingeravtrykk(@TempDir Path mappe) throws Exception {
        final X509Certificate a = Tls.lesSertifikat(fil("a.crt"));
        // From: openssl x509 -noout -fingerprint -sha256 -in a.crt
        assertEquals("506f82eb3e4414d50d31e4872f25d954316f9d2501cd979e513442ed39f2238d", Tls.fingeravtrykk(a));
        assertEquals(a, Tls.lesSertifikat(a.getEncoded()));
        final Path der = Files.write(mappe.resolve("a.der"), a.getEncoded());
        assertEquals(a, Tls.lesSertifikat(der));
        assertEquals(a, Tls.lesSertifikat(Tls.tilPem(a).getBytes()));
    }
}
