/*
 * Reads the trailer section and the startxref keyword from a shared cursor and records what it
 * finds on the revisions of the document model. Both public methods expect the cursor to sit on
 * their keyword: they skip it, parse what follows, and attach the result to the last revision,
 * creating a first revision at the header position when there is none. Trailer parsing also copies
 * the Prev offset. For hybrid files it links the XRef stream named by XRefStm to the revision that
 * owns the trailer.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDiccionarioSimple;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfRevision;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfTrailer;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfXref;

import java.nio.charset.StandardCharsets;

public class AnalizadorPdfTrailer {
    private static final byte[] MARCA_TRAILER = "trailer".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] MARCA_STARTXREF = "startxref".getBytes(StandardCharsets.ISO_8859_1);

    /** Buffer completo del PDF analizado. */
    private final byte[] datos;
    /** Cursor secuencial usado para recorrer el buffer. */
    private final Cursor cursor;
    /** Modelo documental donde se publican trailer, XRef stream y startxref. */
    private final PdfDocumento documento;
    /** Herramientas comunes PDF usadas por trailer y diccionarios simples. */
    private final Utilidades utilidades;
    /** Analizador de diccionarios PDF usado para leer el diccionario del trailer. */
    private final AnalizadorDiccionario diccionarioAnalizador;

    public AnalizadorPdfTrailer(byte[] datos, Cursor cursor, PdfDocumento documento,
                                Utilidades utilidades,
                                AnalizadorDiccionario diccionarioAnalizador) {
        this.datos = datos;
        this.cursor = cursor;
        this.documento = documento;
        this.utilidades = utilidades;
        this.diccionarioAnalizador = diccionarioAnalizador;
    }

    /**
     * Expects the cursor at the start of the trailer keyword, so the saved position is the
     * keyword's offset, not the dictionary's. If the dictionary cannot be read, the method returns
     * with the cursor already past the keyword and nothing recorded.
     */
    public void analizarTrailer() {
        long posicion = cursor.getPosicion();
        cursor.avanzar(MARCA_TRAILER.length);
        utilidades.ignorarEspaciosYComentarios();

        PdfDiccionarioSimple diccionario = diccionarioAnalizador.leerDiccionarioSimple();
        if (diccionario == null) {
            return;
        }

        // The trailer is attached to the most recent revision, normally the one whose xref table
        // was parsed just before.
        PdfRevision revision = obtenerRevisionParaTrailer();
        if (revision == null) {
            return;
        }

        PdfTrailer trailer = new PdfTrailer(posicion, diccionario);
        revision.setTrailer(trailer);
        // Prev and XRefStm are read from the same dictionary after the trailer is set, and each is
        // recorded on its own, so a bad value in one does not stop the other.
        registrarPrev(revision, diccionario);
        registrarXrefStm(revision, diccionario);
    }

    /**
     * Expects the cursor on the startxref keyword. When no digit follows, the offset stays
     * unrecorded and the cursor is left after the whitespace.
     */
    public void analizarStartXref() {
        cursor.avanzar(MARCA_STARTXREF.length);
        utilidades.ignorarEspaciosYComentarios();
        if (!cursor.hayDatos() || !utilidades.esDigito(cursor.mirarByte())) {
            return;
        }

        long posicionXref = utilidades.leerEnteroLargo();
        obtenerRevisionActual().setPosicionStartXref(posicionXref);
        // Skipping the rest of the line leaves the cursor on the next token, typically the
        // end-of-file marker.
        utilidades.ignorarHastaFinLinea();
    }

    /**
     * Returns the first revision whose parsed xref starts exactly at the given offset, or null;
     * the search is linear over all revisions.
     */
    private PdfRevision buscarRevisionPorXref(long posicionXref) {
        for (PdfRevision revision : documento.getRevisiones()) {
            if (revision.getPosicionXref() == posicionXref) {
                return revision;
            }
        }

        return null;
    }

    private PdfRevision obtenerRevisionParaTrailer() {
        if (documento.cantidadRevisiones() == 0) {
            return obtenerRevisionActual();
        }

        return documento.getRevisiones().get(documento.cantidadRevisiones() - 1);
    }

    // Prev apunta a la seccion XRef anterior; solo se registra si no es negativo.
    private void registrarPrev(PdfRevision revision, PdfDiccionarioSimple diccionario) {
        String prev = diccionario.obtener("Prev");
        if (prev == null) {
            return;
        }

        try {
            long posicionPrev = Long.parseLong(prev.trim());
            if (posicionPrev >= 0) {
                revision.setPosicionPrev(posicionPrev);
            }
        } catch (NumberFormatException ignorado) {
            // Un Prev malformado no debe romper el analisis global; queda sin registrar.
        }
    }

    /**
     * XRefStm only takes effect when its offset matches a revision that already holds a
     * stream-type xref, so that XRef stream must have been parsed before this trailer. A table
     * xref at that offset, or no match at all, leaves the revision unchanged.
     */
    private void registrarXrefStm(PdfRevision revision, PdfDiccionarioSimple diccionario) {
        String xrefStm = diccionario.obtener("XRefStm");
        if (xrefStm == null) {
            return;
        }

        try {
            long posicionXrefStm = Long.parseLong(xrefStm.trim());
            if (posicionXrefStm < 0) {
                return;
            }

            PdfRevision revisionXref = buscarRevisionPorXref(posicionXrefStm);
            if (revisionXref == null || revisionXref.getXref() == null) {
                return;
            }

            PdfXref xref = revisionXref.getXref();
            if (xref.getTipo() != PdfXref.Tipo.STREAM) {
                return;
            }

            revision.setXrefActualizacion(xref);
        } catch (NumberFormatException ignorado) {
            // XRefStm malformado se ignora: la estructura principal puede seguir siendo analizada.
        }
    }

    /**
     * Creates and registers a first revision at the header position when the document has none;
     * otherwise returns the last revision added.
     */
    private PdfRevision obtenerRevisionActual() {
        if (documento.cantidadRevisiones() == 0) {
            PdfRevision revision = new PdfRevision(documento.getPosicionCabecera());
            documento.agregarRevision(revision);
            return revision;
        }

        return documento.getRevisiones().get(documento.cantidadRevisiones() - 1);
    }
}
