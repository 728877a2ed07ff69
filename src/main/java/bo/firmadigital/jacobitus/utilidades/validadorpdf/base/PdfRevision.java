/*
 * Collects what was read for one section of the file: its start offset, the XRef, startxref, EOF
 * and Prev offsets, the parsed XRef and trailer, an optional update XRef, and the objects found in
 * reading order. Offsets start at -1 and their setters reject negatives, so -1 means never found.
 * PdfDocumento compares these offsets to detect a linearized pair. When it merges the pair, it
 * stores the second section in seccionPrincipalLinearizada and moves that section's objects into
 * this one.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Agrupa los objetos de una sección del documento terminada en EOF.
 * Puede ser una revisión normal o una sección "dummy" inicial
 * utilizada para linealizados.
 */
public class PdfRevision {

    private final long posicionInicial;

    private long posicionXref;

    private long posicionStartXref;

    private long posicionEof;

    /**
     * Stays -1 when the section has no Prev. PdfDocumento takes a negative value here as the sign
     * that the main linearized section ends the chain.
     */
    private long posicionPrev;

    private PdfXref xref;

    /**
     * null means there is no update XRef; tieneXrefActualizacion tests exactly that.
     */
    private PdfXref xrefActualizacion;

    private PdfTrailer trailer;

    /**
     * PdfDocumento.unificarSeccionesLinearizadas sets this to the section merged into this one; it
     * stays null until set.
     */
    private PdfRevision seccionPrincipalLinearizada;

    private final List<PdfObjeto> objetos;

    public PdfRevision(long posicionInicial) {
        if (posicionInicial < 0) {
            throw new IllegalArgumentException("La posición inicial no puede ser negativa");
        }
        this.posicionInicial = posicionInicial;
        this.objetos = new ArrayList<>();
        this.posicionXref = -1;
        this.posicionStartXref = -1;
        this.posicionEof = -1;
        this.posicionPrev = -1;
    }

    public long getPosicionInicial() {
        return posicionInicial;
    }

    public long getPosicionXref() {
        return posicionXref;
    }

    public void setPosicionXref(long posicionXref) {
        if (posicionXref < 0) {
            throw new IllegalArgumentException("La posición XRef no puede ser negativa");
        }
        this.posicionXref = posicionXref;
    }

    public long getPosicionStartXref() {
        return posicionStartXref;
    }

    public void setPosicionStartXref(long posicionStartXref) {
        if (posicionStartXref < 0) {
            throw new IllegalArgumentException("La posición startxref no puede ser negativa");
        }
        this.posicionStartXref = posicionStartXref;
    }

    public long getPosicionEof() {
        return posicionEof;
    }

    public void setPosicionEof(long posicionEof) {
        if (posicionEof < 0) {
            throw new IllegalArgumentException("La posición EOF no puede ser negativa");
        }
        this.posicionEof = posicionEof;
    }

    public long getPosicionPrev() {
        return posicionPrev;
    }

    public void setPosicionPrev(long posicionPrev) {
        if (posicionPrev < 0) {
            throw new IllegalArgumentException("La posición Prev no puede ser negativa");
        }
        this.posicionPrev = posicionPrev;
    }

    public PdfXref getXref() {
        return xref;
    }

    public void setXref(PdfXref xref) {
        this.xref = xref;
    }

    public PdfXref getXrefActualizacion() {
        return xrefActualizacion;
    }

    public void setXrefActualizacion(PdfXref xrefActualizacion) {
        this.xrefActualizacion = xrefActualizacion;
    }

    public PdfTrailer getTrailer() {
        return trailer;
    }

    public void setTrailer(PdfTrailer trailer) {
        this.trailer = trailer;
    }

    public PdfRevision getSeccionPrincipalLinearizada() {
        return seccionPrincipalLinearizada;
    }

    public void setSeccionPrincipalLinearizada(PdfRevision seccionPrincipalLinearizada) {
        this.seccionPrincipalLinearizada = seccionPrincipalLinearizada;
    }

    /**
     * No duplicate check: two objects with the same number and generation are both kept, in order.
     */
    public void agregarObjeto(PdfObjeto objeto) {
        if (objeto == null) {
            throw new IllegalArgumentException("El objeto PDF no puede ser null");
        }
        objetos.add(objeto);
    }

    public List<PdfObjeto> getObjetos() {
        return Collections.unmodifiableList(objetos);
    }

    public int cantidadObjetos() {
        return objetos.size();
    }

    /**
     * Linear scan that returns the first match, or null when none match. With duplicates the
     * earliest added wins, unlike PdfDocumento's catalog, where the last one registered wins.
     */
    public PdfObjeto buscarObjeto(int numeroObjeto, int generacion) {
        for (PdfObjeto objeto : objetos) {
            if (objeto.getNumeroObjeto() == numeroObjeto && objeto.getGeneracion() == generacion) {
                return objeto;
            }
        }
        return null;
    }

    public boolean tieneXrefActualizacion() {
        return xrefActualizacion != null;
    }

    @Override
    public String toString() {
        // Shows the update XRef by its type, or "NULL" when absent, and shows the object count
        // instead of the objects.
        return "RevisionPdf{"
            + "posicionInicial=" + posicionInicial
            + ", posicionXref=" + posicionXref
            + ", posicionStartXref=" + posicionStartXref
            + ", posicionEof=" + posicionEof
            + ", cantidadObjetos=" + objetos.size()
            + ", posicionPrev=" + posicionPrev
            + ", xrefActualizacion=" + (xrefActualizacion == null ? "NULL" : xrefActualizacion.getTipo())
            + '}';
    }
}
