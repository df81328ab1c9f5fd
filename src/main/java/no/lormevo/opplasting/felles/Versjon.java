package no.lormevo.opplasting.felles;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Et versjonsnummer med én til fire numeriske deler, f.eks. {@code "1.4"} eller
 * {@code "2.0.1.0"}. Delene sammenlignes numerisk, slik at {@code 1.10} kommer etter
 * {@code 1.9}.
 *
 * <p>Etterfølgende nuller har ingen betydning: {@code 1.2} og {@code 1.2.0} er like.
 */
public final class Versjon implements Comparable<Versjon> {

    /**
     * At most six digits per part keeps parseInt within int range (999999). Signs, empty parts and
     * a trailing dot are rejected.
     */
    private static final Pattern FORMAT =
            Pattern.compile("[0-9]{1,6}(\\.[0-9]{1,6}){0,3}");

    private final int[] deler;
    private final String tekst;

    private Versjon(int[] deler, String tekst) {
        this.deler = deler;
        this.tekst = tekst;
    }

    public static Versjon av(String tekst) {
        if (tekst == null || !FORMAT.matcher(tekst).matches()) {
            throw new IllegalArgumentException("Ugyldig versjonsnummer");
        }
        // Leading zeros are dropped here, so "1.01" equals "1.1", while toString still returns the
        // original text.
        final int[] tall = Arrays.stream(tekst.split("\\.")).mapToInt(Integer::parseInt).toArray();
        return new Versjon(tall, tekst);
    }

    @Override
    public int compareTo(Versjon annen) {
        final int n = Math.max(deler.length, annen.deler.length);
        for (int i = 0; i < n; i++) {
            final int dennes = i < deler.length ? deler[i] : 0;
            final int annens = i < annen.deler.length ? annen.deler[i] : 0;
            if (dennes != annens) {
                return Integer.compare(dennes, annens);
            }
        }
        return 0;
    }

    public boolean erEldreEnn(Versjon annen) {
        return compareTo(annen) < 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Versjon v && compareTo(v) == 0;
    }

    @Override
    public int hashCode() {
        // Etterfølgende nuller skal ikke påvirke hashkoden, i tråd med equals.
        int slutt = deler.length;
        // At least one part is kept, so "0.0.0" hashes like "0". For 1.2.0 the hash is taken over
        // [1, 2].
        while (slutt > 1 && deler[slutt - 1] == 0) {
            slutt--;
        }
        return Arrays.hashCode(Arrays.copyOf(deler, slutt));
    }

    @Override
    public String toString() {
        // Equal versions can print differently, for example "1.2" and "1.2.0".
        return tekst;
    }
}
