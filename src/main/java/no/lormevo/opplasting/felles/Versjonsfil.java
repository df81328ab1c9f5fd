package no.lormevo.opplasting.felles;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Signert versjonsfil med tidspunkt, nyeste versjon, laveste tillatte versjon og en
 * SHA-256-sum.
 */
public record Versjonsfil(
        Instant laget,
        Versjon nyeste,
        Versjon lavesteTillatte,
        String sha256) {

    public static final String MERKE = "IKAV1";

    /**
     * Lowercase only. The constructor lowercases first, so uppercase hex input is still accepted.
     */
    private static final Pattern HEKS = Pattern.compile("[0-9a-f]{64}");
    private static final Set<String> FELT = Set.of(
            "laget", "nyeste", "laveste_tillatte", "sha256");

    private static final Gson GSON =
            new GsonBuilder().disableHtmlEscaping().create();

    public Versjonsfil {
        Objects.requireNonNull(laget, "laget");
        Objects.requireNonNull(nyeste, "nyeste");
        Objects.requireNonNull(lavesteTillatte, "lavesteTillatte");
        Objects.requireNonNull(sha256, "sha256");
        // Tidspunktet lagres med hele sekunder.
        laget = laget.truncatedTo(ChronoUnit.SECONDS);
        // The pattern check comes after lowercasing and rejects anything other than exactly 64 hex
        // characters.
        sha256 = sha256.toLowerCase(Locale.ROOT);
        if (!HEKS.matcher(sha256).matches()) {
            throw new IllegalArgumentException("sha256 må være 64 heksadesimale tegn");
        }
        // Equal versions are allowed; only a newest version older than the lowest allowed is
        // rejected.
        if (nyeste.erEldreEnn(lavesteTillatte)) {
            throw new IllegalArgumentException(
                    "Nyeste versjon kan ikke være eldre enn laveste tillatte");
        }
    }

    /** Er versjonen minst like ny som laveste tillatte? */
    public boolean tillater(Versjon versjon) {
        return !versjon.erEldreEnn(lavesteTillatte);
    }

    /** Finnes det en nyere versjon enn den oppgitte? */
    public boolean harNyereEnn(Versjon versjon) {
        return versjon.erEldreEnn(nyeste);
    }

    public String tilJson() {
        final JsonObject o = new JsonObject();
        // Instant.toString gives ISO-8601 in UTC, which Instant.parse reads back in fraJson. The
        // truncation in the constructor means no fraction is written.
        o.addProperty("laget", laget.toString());
        o.addProperty("nyeste", nyeste.toString());
        o.addProperty("laveste_tillatte", lavesteTillatte.toString());
        o.addProperty("sha256", sha256);
        return GSON.toJson(o);
    }

    /** Signerer JSON-innholdet med den oppgitte nøkkelen. */
    public String signer(PrivateKey signeringsnokkel) throws GeneralSecurityException {
        return SignertTekst.signer(MERKE, tilJson(), signeringsnokkel);
    }

    /**
     * Leser en signert versjonsfil: kontrollerer merket og signaturen mot de godkjente
     * nøklene, tolker innholdet strengt og avviser filer som er eldre enn den forrige
     * godtatte.
     */
    public static Versjonsfil les(String tekst, List<PublicKey> godkjente, Instant forrigeLaget)
            throws AvvistException {
        // Surrounding whitespace, such as a trailing newline, is removed before the check. The
        // JSON is parsed only after kontroller returns it.
        final String json = SignertTekst.kontroller(MERKE, tekst == null ? null : tekst.strip(), godkjente);
        final Versjonsfil v = fraJson(json);
        // Versjonsfiler som er eldre enn den forrige godtatte, avvises.
        if (forrigeLaget != null && v.laget().isBefore(forrigeLaget)) {
            throw new AvvistException(AvvistException.Arsak.FORMAT,
                    "Versjonsfilen er eldre enn den forrige som ble godtatt.");
        }
        return v;
    }

    /** Streng tolkning av verifisert JSON. Alle feil gir formatavvisning. */
    static Versjonsfil fraJson(String json) throws AvvistException {
        // A valid version is at most 27 characters (4 × 6 digits + 3 dots), well under the limit
        // of 30. The sha256 limit of 64 equals the exact length required.
        final JsonObject o = StrengJson.lesObjekt(json, FELT);
        try {
            return new Versjonsfil(
                    Instant.parse(StrengJson.tekst(o, "laget", true, 40)),
                    Versjon.av(StrengJson.tekst(o, "nyeste", true, 30)),
                    Versjon.av(StrengJson.tekst(o, "laveste_tillatte", true, 30)),
                    StrengJson.tekst(o, "sha256", true, 64));
        } catch (DateTimeParseException | IllegalArgumentException e) {
            throw StrengJson.ugyldig("Versjonsfilen har ugyldig innhold.");
        }
    }
}
