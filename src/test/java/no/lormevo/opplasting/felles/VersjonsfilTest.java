package no.lormevo.opplasting.felles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class VersjonsfilTest {

    private static final Instant LAGET = Instant.parse("2026-12-01T10:00:00Z");
    private static final String SUM = "ab".repeat(32);
    private static final Versjonsfil FIL =
            new Versjonsfil(LAGET, Versjon.av("1.10"), Versjon.av("1.2"), SUM);

    private static PrivateKey nokkel(String navn) throws Exception {
        return Tls.lesPrivatNokkel(Files.readString(Path.of("src/test/resources", navn)));
    }

    private static PublicKey offentlig(String navn) throws Exception {
        return Tls.lesSertifikat(Path.of("src/test/resources", navn)).getPublicKey();
    }

    private static AvvistException.Arsak avvist(String tekst, List<PublicKey> godkjente) {
        return assertThrows(AvvistException.class, () -> Versjonsfil.les(tekst, godkjente, null)).arsak();
    }

    @Test
    void signererMedEcOgRsa() throws Exception {
        for (String[] par : new String[][]{{"a", "SHA256withECDSA"}, {"b", "SHA256withRSA"}}) {
            final String[] deler = FIL.signer(nokkel(par[0] + ".key")).split("\\.");
            assertEquals(3, deler.length);
            assertEquals(Versjonsfil.MERKE, deler[0]);
            assertEquals(FIL.tilJson(), new String(Base64.getUrlDecoder().decode(deler[1]), StandardCharsets.UTF_8));
            final Signature s = Signature.getInstance(par[1]);
            s.initVerify(offentlig(par[0] + ".crt"));
            s.update((deler[0] + "." + deler[1]).getBytes(StandardCharsets.US_ASCII));
            assertTrue(s.verify(Base64.getUrlDecoder().decode(deler[2])));
        }
    }

    @Test
    void leserOgBekrefterMedEnAvDeGodkjente() throws Exception {
        final List<PublicKey> godkjente = List.of(offentlig("a.crt"), offentlig("b.crt"));
        assertEquals(FIL, Versjonsfil.les(FIL.signer(nokkel("a.key")) + "\n", List.of(offentlig("a.crt")), null));
        assertEquals(FIL, Versjonsfil.les(FIL.signer(nokkel("a.key")), godkjente, null));
        assertEquals(FIL, Versjonsfil.les(FIL.signer(nokkel("b.key")), godkjente, null));
    }

    @Test
    void avviserEndretFremmedEllerUgyldigFil() throws Exception {
        final PrivateKey a = nokkel("a.key");
        final List<PublicKey> godkjent = List.of(offentlig("a.crt"));
        final String[] deler = FIL.signer(a).split("\\.");
        final String endret = Base64.getUrlEncoder().withoutPadding().encodeToString(
                FIL.tilJson().replace("1.10", "9.10").getBytes(StandardCharsets.UTF_8));
        assertEquals(AvvistException.Arsak.SIGNATUR, avvist(deler[0] + "." + endret + "." + deler[2], godkjent));
        assertEquals(AvvistException.Arsak.SIGNATUR, avvist(FIL.signer(a), List.of(offentlig("b.crt"))));
        assertEquals(AvvistException.Arsak.FORMAT, avvist(SignertTekst.signer("ANNET", FIL.tilJson(), a), godkjent));
        for (String json : new String[]{
                FIL.tilJson().replace("}", ",\"ekstra\":\"x\"}"),
                FIL.tilJson().replace("1.10", "1.x"),
                FIL.tilJson().replace(SUM, "ab")}) {
            assertEquals(AvvistException.Arsak.FORMAT, avvist(SignertTekst.signer(Versjonsfil.MERKE, json, a), godkjent));
        }
        final String tekst = FIL.signer(a);
        assertThrows(AvvistException.class, () -> Versjonsfil.les(tekst, godkjent, LAGET.plusSeconds(1)));
        assertEquals(FIL, Versjonsfil.les(tekst, godkjent, LAGET));
    }

    @Test
    void oppdateringsreglerOgRekkefolge() {
        assertTrue(FIL.tillater(Versjon.av("1.2.0")));
        assertFalse(FIL.tillater(Versjon.av("1.1.9")));
        assertTrue(FIL.harNyereEnn(Versjon.av("1.9")));
        assertFalse(FIL.harNyereEnn(Versjon.av("1.10.0")));
        assertTrue(Versjon.av("1.9").erEldreEnn(Versjon.av("1.10")));
        assertEquals(Versjon.av("1.2"), Versjon.av("1.2.0"));
        assertEquals(Versjon.av("1.2").hashCode(), Versjon.av("1.2.0").hashCode());
    }

    @Test
    void kontrollerAvviserFeilFormOgUbekreftetSignatur() throws Exception {
        final List<PublicKey> godkjent = List.of(offentlig("a.crt"));
        final String[] d = FIL.signer(nokkel("a.key")).split("\\.");
        for (String tekst : new String[]{null, d[0] + "." + d[1], String.join(".", d) + ".x",
                d[0] + "." + d[1] + "*." + d[2], d[0] + "." + d[1] + ".%%"}) {
            assertEquals(AvvistException.Arsak.FORMAT, avvist(tekst, godkjent), tekst);
        }
        final PublicKey dsa = KeyPairGenerator.getInstance("DSA").generateKeyPair().getPublic();
        assertEquals(AvvistException.Arsak.SIGNATUR, avvist(String.join(".", d), List.of()));
        assertEquals(AvvistException.Arsak.SIGNATUR, avvist(String.join(".", d), List.of(dsa)));
        assertEquals(AvvistException.Arsak.SIGNATUR, avvist(d[0] + "." + d[1] + ".AQID", godkjent));
        final PrivateKey dsaPrivat = KeyPairGenerator.getInstance("DSA").generateKeyPair().getPrivate();
        assertThrows(GeneralSecurityException.class, () -> FIL.signer(dsaPrivat));
    }
}
