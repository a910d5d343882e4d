// Stand-in for the maker's timer (no registry serves it).
package it.tnx.commons;

public class MicroBench {

    private final boolean attivo;
    private long ultimo = System.nanoTime();

    public MicroBench(boolean attivo) {
        this.attivo = attivo;
    }

    /** Prints the time since the last mark, when on, and sets a new mark. */
    public void out(String nome) {
        long ora = System.nanoTime();
        if (attivo) {
            System.out.println("microbench " + nome + ": " + (ora - ultimo) / 1000 + " us");
        }
        ultimo = ora;
    }
}
