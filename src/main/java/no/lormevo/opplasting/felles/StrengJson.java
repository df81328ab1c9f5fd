package no.lormevo.opplasting.felles;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.Set;

/**
 * Striks lesing av JSON: rotelementet skal være et JSON-objekt, bare kjente felt er tillatt,
 * og hvert felt kontrolleres for type og lengde.
 */
final class StrengJson {

    private StrengJson() {}

    /**
     * Leser tekst som et JSON-objekt og avviser alt som ikke er gyldig JSON etter streng
     * grammatikk, ikke er et objekt, eller inneholder felt utenfor {@code tillatteFelt}.
     *
     * @throws AvvistException dersom teksten ikke er gyldig JSON, ikke er et objekt, eller
     *         inneholder ukjente felt
     */
    static JsonObject lesObjekt(String json, Set<String> tillatteFelt) throws AvvistException {
        final JsonElement element;
        try {
            final JsonReader leser = new JsonReader(new StringReader(json));
            // Strict grammar rejects lenient extensions such as comments, single-quoted strings
            // and unquoted names.
            leser.setStrictness(Strictness.STRICT);
            element = JsonParser.parseReader(leser);
            // Anything but whitespace after the first value, such as a second value, is rejected.
            if (leser.peek() != JsonToken.END_DOCUMENT) {
                throw ugyldig("Innholdet er ikke gyldig JSON.");
            }
        } catch (JsonParseException | IllegalStateException | IOException ex) {
            throw ugyldig("Innholdet er ikke gyldig JSON.");
        }
        if (!element.isJsonObject()) {
            throw ugyldig("Innholdet er ikke et JSON-objekt.");
        }
        final JsonObject o = element.getAsJsonObject();
        // Only the names are checked here. Type, length and range are checked per field by tekst
        // and heltall.
        for (String felt : o.keySet()) {
            if (!tillatteFelt.contains(felt)) {
                throw ugyldig("Ukjent felt i innholdet: " + felt);
            }
        }
        return o;
    }

    /**
     * Henter et tekstfelt. Verdier av feil type, tomme verdier, for lange verdier og
     * verdier med kontrolltegn avvises.
     *
     * @param pakrevd {@code false} for valgfrie felt; da returneres {@code null} når feltet
     *                mangler eller er {@code null}
     */
    static String tekst(JsonObject o, String felt, boolean pakrevd, int maksLengde)
            throws AvvistException {
        final JsonPrimitive p = primitiv(o, felt, pakrevd);
        if (p == null) {
            return null;
        }
        if (!p.isString()) {
            throw ugyldig("Feltet " + felt + " skal være tekst.");
        }
        final String verdi = p.getAsString();
        // Whitespace-only values count as empty, so " " is rejected like "".
        if (verdi.isBlank()) {
            throw ugyldig("Feltet " + felt + " er tomt.");
        }
        // Length is counted in UTF-16 units, so a character outside the Basic Multilingual Plane
        // uses two of maksLengde.
        if (verdi.length() > maksLengde) {
            throw ugyldig("Feltet " + felt + " er for langt.");
        }
        // This also rejects tab, newline and carriage return, along with U+007F–U+009F.
        if (verdi.chars().anyMatch(Character::isISOControl)) {
            throw ugyldig("Feltet " + felt + " inneholder kontrolltegn.");
        }
        return verdi;
    }

    /**
     * Henter et heltallsfelt innenfor et inklusivt intervall. Tall med desimaler og verdier
     * av feil type avvises.
     *
     * @param pakrevd {@code false} for valgfrie felt; da returneres {@code null} når feltet
     *                mangler eller er {@code null}
     */
    static Long heltall(JsonObject o, String felt, boolean pakrevd, long min, long maks)
            throws AvvistException {
        final JsonPrimitive p = primitiv(o, felt, pakrevd);
        if (p == null) {
            return null;
        }
        if (!p.isNumber()) {
            throw ugyldig("Feltet " + felt + " skal være et tall.");
        }
        final long verdi;
        try {
            // The value is converted exactly, not rounded. "2.0" and "1e3" are accepted as 2 and
            // 1000, while "1.5" and values outside the long range are rejected.
            verdi = p.getAsBigDecimal().longValueExact();
        } catch (ArithmeticException ex) {
            throw ugyldig("Feltet " + felt + " skal være et heltall.");
        }
        // Both bounds are inclusive.
        if (verdi < min || verdi > maks) {
            throw ugyldig("Feltet " + felt + " er utenfor tillatt område ("
                    + min + "–" + maks + ").");
        }
        return verdi;
    }

    /**
     * Returns null only for an optional field that is absent or JSON null. Arrays and objects are
     * always rejected, even for optional fields.
     */
    private static JsonPrimitive primitiv(JsonObject o, String felt, boolean pakrevd)
            throws AvvistException {
        final JsonElement e = o.get(felt);
        if (e == null || e.isJsonNull()) {
            if (pakrevd) {
                throw ugyldig("Feltet " + felt + " mangler.");
            }
            return null;
        }
        if (!e.isJsonPrimitive()) {
            throw ugyldig("Feltet " + felt + " har feil type.");
        }
        return e.getAsJsonPrimitive();
    }

    /**
     * Every rejection from this class uses reason FORMAT, so callers cannot tell a syntax error
     * from an unknown or invalid field.
     */
    static AvvistException ugyldig(String melding) {
        return new AvvistException(AvvistException.Arsak.FORMAT, melding);
    }
}
