package no.lormevo.opplasting.felles;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lesing av private nøkler i PKCS#8 PEM-format.
 */
final class Pem {

    private static final Pattern PKCS8 = Pattern.compile(
            "-----BEGIN PRIVATE KEY-----(.*?)-----END PRIVATE KEY-----", Pattern.DOTALL);

    private Pem() {}

    /**
     * Leser den første PKCS#8-blokken i teksten som en nøkkel av typen {@code algoritme}.
     *
     * @throws InvalidKeySpecException når teksten ikke har noen slik blokk, innholdet ikke er
     *         base64 eller nøkkelen ikke er av typen {@code algoritme}
     */
    static PrivateKey lesPrivat(String pem, String algoritme) throws GeneralSecurityException {
        final Matcher m = PKCS8.matcher(pem);
        if (!m.find()) {
            throw new InvalidKeySpecException("Fant ingen PKCS#8-blokk (BEGIN PRIVATE KEY).");
        }
        final byte[] der;
        try {
            // The body is broken over lines; the plain decoder rejects anything but base64 once
            // the whitespace is gone.
            der = Base64.getDecoder().decode(m.group(1).replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException("PKCS#8-blokken er ikke gyldig base64.", e);
        }
        return KeyFactory.getInstance(algoritme).generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
