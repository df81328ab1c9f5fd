package no.lormevo.opplasting.felles;

/**
 * Innhold som avvises, med en årsak som lar kalleren skille feil form fra feil signatur.
 */
public class AvvistException extends Exception {

    /** Hvorfor innholdet ble avvist. */
    public enum Arsak {
        /** Innholdet har feil form, ukjente felt eller ugyldige verdier. */
        FORMAT,
        /** Ingen godkjent nøkkel bekrefter signaturen. */
        SIGNATUR
    }

    private final Arsak arsak;

    /**
     * @param arsak   årsaken til avvisningen
     * @param melding en tekst som forklarer avvisningen for et menneske
     */
    public AvvistException(Arsak arsak, String melding) {
        super(melding);
        this.arsak = arsak;
    }

    /** Årsaken til avvisningen. */
    public Arsak arsak() {
        return arsak;
    }
}
