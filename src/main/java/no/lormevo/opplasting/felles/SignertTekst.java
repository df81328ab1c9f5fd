package no.lormevo.opplasting.felles;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

/**
 * Signert tekst på én linje: {@code merke.B64(json).B64(signatur)}, der B64 er base64url uten
 * utfylling og signaturen dekker ASCII-bytene i {@code merke.B64(json)}.
 */
final class SignertTekst {

    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private SignertTekst() {}

    /** Signerer JSON-teksten med SHA256withECDSA for en EC-nøkkel og SHA256withRSA for en RSA-nøkkel. */
    static String signer(String merke, String json, PrivateKey nokkel) throws GeneralSecurityException {
        final String signert = merke + "." + B64.encodeToString(json.getBytes(StandardCharsets.UTF_8));
        final Signature signatur = Signature.getInstance(algoritme(nokkel));
        signatur.initSign(nokkel);
        signatur.update(signert.getBytes(StandardCharsets.US_ASCII));
        return signert + "." + B64.encodeToString(signatur.sign());
    }

    /**
     * Returnerer JSON-teksten når teksten har riktig merke og form, og en av de godkjente
     * nøklene bekrefter signaturen.
     *
     * @throws AvvistException med {@code FORMAT} for feil form eller merke, og {@code SIGNATUR}
     *         når ingen godkjent nøkkel bekrefter signaturen
     */
    static String kontroller(String merke, String tekst, List<PublicKey> godkjente)
            throws AvvistException {
        // The limit -1 keeps empty parts, so "a..b" and a trailing dot count as parts.
        final String[] deler = tekst == null ? new String[0] : tekst.split("\\.", -1);
        if (deler.length != 3 || !deler[0].equals(merke)) {
            throw StrengJson.ugyldig("Teksten er ikke en signert tekst med merket " + merke + ".");
        }
        final byte[] json;
        final byte[] signatur;
        try {
            json = Base64.getUrlDecoder().decode(deler[1]);
            signatur = Base64.getUrlDecoder().decode(deler[2]);
        } catch (IllegalArgumentException e) {
            throw StrengJson.ugyldig("Teksten er ikke gyldig base64url.");
        }
        final byte[] signert = (deler[0] + "." + deler[1]).getBytes(StandardCharsets.US_ASCII);
        for (PublicKey nokkel : godkjente) {
            if (bekrefter(nokkel, signert, signatur)) {
                return new String(json, StandardCharsets.UTF_8);
            }
        }
        throw new AvvistException(AvvistException.Arsak.SIGNATUR,
                "Ingen godkjent nøkkel bekrefter signaturen.");
    }

    private static boolean bekrefter(PublicKey nokkel, byte[] signert, byte[] signatur) {
        try {
            final Signature s = Signature.getInstance(algoritme(nokkel));
            s.initVerify(nokkel);
            s.update(signert);
            return s.verify(signatur);
        } catch (GeneralSecurityException e) {
            // A key of another kind or a malformed signature means this key does not verify.
            return false;
        }
    }

    private static String algoritme(Key nokkel) throws NoSuchAlgorithmException {
        return switch (nokkel.getAlgorithm()) {
            case "EC" -> "SHA256withECDSA";
            case "RSA" -> "SHA256withRSA";
            default -> throw new NoSuchAlgorithmException(
                    "Nøkler av typen " + nokkel.getAlgorithm() + " støttes ikke.");
        };
    }
}
