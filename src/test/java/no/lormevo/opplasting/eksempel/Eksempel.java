package no.lormevo.opplasting.eksempel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;

import no.lormevo.opplasting.felles.AvvistException;
import no.lormevo.opplasting.felles.Tls;
import no.lormevo.opplasting.felles.Versjon;
import no.lormevo.opplasting.felles.Versjonsfil;

/**
 * Eksempel på bruk av biblioteket: signerer en versjonsfil for en fil og leser den tilbake mot
 * sertifikatets offentlige nøkkel.
 */
public final class Eksempel {

    private Eksempel() {}

    /** Argumenter: {@code <nokkel.pem> <sertifikat.pem> <fil> <nyeste> <laveste_tillatte>}. */
    public static void main(String[] args) {
        if (args.length != 5) {
            System.err.println("Bruk: <nokkel.pem> <sertifikat.pem> <fil> <nyeste> <laveste_tillatte>");
            System.exit(2);
        }
        try {
            final PrivateKey nokkel = Tls.lesPrivatNokkel(Files.readString(Path.of(args[0])));
            final X509Certificate sertifikat = Tls.lesSertifikat(Path.of(args[1]));
            final String sha256 = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Path.of(args[2]))));
            final Versjonsfil fil = new Versjonsfil(
                    Instant.now(), Versjon.av(args[3]), Versjon.av(args[4]), sha256);
            final String signert = fil.signer(nokkel);
            System.out.println(signert);

            final Versjonsfil godtatt = Versjonsfil.les(signert, List.of(sertifikat.getPublicKey()), null);
            System.out.println("Godtatt: nyeste=" + godtatt.nyeste()
                    + " laveste_tillatte=" + godtatt.lavesteTillatte()
                    + " laget=" + godtatt.laget()
                    + " sertifikat=" + Tls.fingeravtrykk(sertifikat));
        } catch (IOException | GeneralSecurityException | AvvistException | IllegalArgumentException e) {
            System.err.println("Feil: " + e.getMessage());
            System.exit(1);
        }
    }
}
