/*
 * Holds one cross-reference section, either a classic table or a stream, with its start offset and
 * its entries in the order they were added. The end offset starts at -1 and is set once parsing
 * reaches the end of the section. Entries can only be added, never removed. The list is exposed
 * read-only, and lookups are by object number and generation.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PdfXref {

    public enum Tipo {
        TABLA,
        STREAM
    }

    private final Tipo tipo;

    private final long posicionInicial;

    private final List<EntradaXref> entradas;

    /**
     * -1 until setPosicionFinal is called; afterwards it is at least posicionInicial.
     */
    private long posicionFinal;

    public PdfXref(Tipo tipo, long posicionInicial) {
        if (tipo == null) {
            throw new IllegalArgumentException("El tipo de XRef no puede ser null");
        }

        if (posicionInicial < 0) {
            throw new IllegalArgumentException("La posición inicial no puede ser negativa");
        }

        this.tipo = tipo;
        this.posicionInicial = posicionInicial;
        this.entradas = new ArrayList<>();
        this.posicionFinal = -1;
    }

    public Tipo getTipo() {
        return tipo;
    }

    public long getPosicionInicial() {
        return posicionInicial;
    }

    public long getPosicionFinal() {
        return posicionFinal;
    }

    public void setPosicionFinal(long posicionFinal) {
        if (posicionFinal < posicionInicial) {
            throw new IllegalArgumentException(
                    "La posición final no puede ser menor que la posición inicial"
            );
        }
        this.posicionFinal = posicionFinal;
    }

    public void agregarEntrada(EntradaXref entrada) {
        if (entrada == null) {
            throw new IllegalArgumentException("La entrada XRef no puede ser null");
        }
        entradas.add(entrada);
    }

    /**
     * Read-only view over the live list, so entries added later also show up in a view obtained
     * earlier.
     */
    public List<EntradaXref> getEntradas() {
        return Collections.unmodifiableList(entradas);
    }

    public int cantidadEntradas() {
        return entradas.size();
    }

    /**
     * Linear scan that returns the first match, so with duplicate number and generation the entry
     * added first wins. Returns null when nothing matches.
     */
    public EntradaXref buscarEntrada(int numeroObjeto, int generacion) {
        for (EntradaXref entrada : entradas) {
            if (entrada.getNumeroObjeto() == numeroObjeto
                    && entrada.getGeneracion() == generacion) {
                return entrada;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "PdfXref{"
                + "tipo=" + tipo
                + ", posicionInicial=" + posicionInicial
                + ", posicionFinal=" + posicionFinal
                + ", entradas=" + entradas.size()
                + "}";
    }
}
