package no.lormevo.opplasting.felles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class StrengJsonTest {

    private static final Set<String> FELT = Set.of("t", "n", "x");

    private static JsonObject les(String json) throws AvvistException {
        return StrengJson.lesObjekt(json, FELT);
    }

    private static void avvist(Executable kall) {
        assertEquals(AvvistException.Arsak.FORMAT, assertThrows(AvvistException.class, kall).arsak());
    }

    @Test
    void lesObjektAvviserUgyldigJsonAnnetEnnObjektOgUkjenteFelt() {
        for (String json : new String[]{"{'t':'a'}", "{t:1}", "{\"t\":1 /* x */}", "[1]", "{\"y\":1}", "",
                "{\"t\":\"a\"} x", "{} {}"}) {
            avvist(() -> les(json));
        }
    }

    @Test
    void tekstAvviserManglendeFeilTypeTomtForLangtOgKontrolltegn() throws Exception {
        for (String json : new String[]{"{}", "{\"t\":null}", "{\"t\":1}", "{\"t\":[\"a\"]}",
                "{\"t\":\" \"}", "{\"t\":\"abcd\"}", "{\"t\":\"a\\tb\"}", "{\"t\":\"a\\u0085\"}"}) {
            avvist(() -> StrengJson.tekst(les(json), "t", true, 3));
        }
        assertEquals("abc", StrengJson.tekst(les("{\"t\":\"abc\"}"), "t", true, 3));
        assertNull(StrengJson.tekst(les("{\"t\":null}"), "t", false, 3));
        avvist(() -> StrengJson.tekst(les("{\"t\":{}}"), "t", false, 3));
    }

    @Test
    void heltallAvviserManglendeFeilTypeDesimalerOgUtenforOmrade() throws Exception {
        for (String json : new String[]{"{}", "{\"n\":\"1\"}", "{\"n\":true}", "{\"n\":1.5}",
                "{\"n\":11}", "{\"n\":-1}", "{\"n\":99999999999999999999}"}) {
            avvist(() -> StrengJson.heltall(les(json), "n", true, 0, 10));
        }
        assertEquals(10L, StrengJson.heltall(les("{\"n\":10}"), "n", true, 0, 10));
        assertEquals(2L, StrengJson.heltall(les("{\"n\":2.0}"), "n", true, 0, 10));
        assertNull(StrengJson.heltall(les("{}"), "n", false, 0, 10));
    }
}
