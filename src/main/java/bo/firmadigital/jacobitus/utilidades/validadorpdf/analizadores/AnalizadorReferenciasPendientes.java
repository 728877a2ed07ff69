/*
 * Resolves references that the main parse left pending in the PdfDocumento: Length values for
 * streams and Kids entries that point to other objects. resolver makes a first pass that reads
 * each Length from the already parsed object, or else from a scan of the raw bytes, and confirms
 * that each Kids target exists. A second pass reparses the bytes with PDFBox for any Length still
 * pending whose object is absent from the document. Each resolved Length sets the declared length
 * on its stream and has AnalizadorPdfStream recompute where the stream ends, and each resolved
 * entry is removed from the pending collection.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfObjeto;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfReferencia;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfReferenciaPendiente;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Resuelve referencias indirectas que no pudieron calcularse durante el
 * parseo principal.
 *
 * Esta clase resuelve Length de streams y comprueba que los Kids referenciados
 * existan en el documento.
 */
public class AnalizadorReferenciasPendientes {
    /**
     * Raw PDF bytes: buscarLongitudObjeto scans them directly and the PDFBox pass reparses them
     * whole.
     */
    private final byte[] datos;
    private final PdfDocumento documento;
    private final Utilidades utilidades;
    private final AnalizadorPdfStream streamAnalizador;

    public AnalizadorReferenciasPendientes(byte[] datos, PdfDocumento documento, Utilidades utilidades, AnalizadorPdfStream streamAnalizador) {
        this.datos = datos;
        this.documento = documento;
        this.utilidades = utilidades;
        this.streamAnalizador = streamAnalizador;
    }

    public void resolver() {
        // A snapshot array is iterated so that eliminarReferenciaPendiente can shrink the
        // collection during the loop without disturbing iteration.
        PdfReferenciaPendiente[] pendientes = documento.getReferenciasPendientes().toArray(new PdfReferenciaPendiente[0]);
        for (PdfReferenciaPendiente pendiente : pendientes) {
            if (resolverReferencia(pendiente)) {
                documento.eliminarReferenciaPendiente(pendiente);
            }
        }
        // Runs after the first pass, so it only sees Length entries that could not be resolved
        // from parsed objects or from the byte scan.
        resolverLongitudesComprimidas();
    }

    private void resolverLongitudesComprimidas() {
        // Only Length entries whose target object was never parsed into documento qualify, since
        // those may live inside a compressed object stream.
        PdfReferenciaPendiente[] pendientes = documento.getReferenciasPendientes().stream()
                .filter(p -> "Length".equals(p.getPropiedad()) && documento.buscarObjeto(p.getReferencia()) == null)
                .toArray(PdfReferenciaPendiente[]::new);
        // With nothing to resolve, the full PDFBox parse is skipped.
        if (pendientes.length == 0) {
            return;
        }
        // The whole document is reparsed so that the PDFBox cross-reference table and object pool
        // can reach objects stored inside object streams.
        try (RandomAccessReadBuffer fuente = new RandomAccessReadBuffer(datos);
             PDDocument pdf = new PDFParser(fuente).parse(false)) {
            for (PdfReferenciaPendiente pendiente : pendientes) {
                PdfReferencia referencia = pendiente.getReferencia();
                COSObjectKey clave = new COSObjectKey(
                        referencia.getNumeroObjeto(),
                        referencia.getGeneracion()
                );
                Long posicion = pdf.getDocument().getXrefTable().get(clave);
                // Una posicion negativa indica un objeto dentro de un stream de objetos.
                if (posicion == null || posicion >= 0) {
                    continue;
                }
                // getObject dereferences the pooled entry to its actual value, which must be a
                // plain integer to serve as a length.
                COSBase valor = pdf.getDocument().getObjectFromPool(clave).getObject();
                // A non-integer or negative value leaves the entry pending.
                if (valor instanceof COSInteger && ((COSInteger) valor).longValue() >= 0) {
                    aplicarLongitud(pendiente.getObjetoOrigen(), ((COSInteger) valor).longValue());
                    documento.eliminarReferenciaPendiente(pendiente);
                }
            }
        } catch (IOException e) {
            // An IOException ends the pass early; entries already applied keep their lengths, the
            // rest stay pending, and only a warning is logged.
            Logger.getLogger(AnalizadorReferenciasPendientes.class.getName())
                    .log(Level.WARNING, "No se pudieron resolver las longitudes en objetos comprimidos del PDF.", e);
        }
    }

    /**
     * Returns true only when the entry is resolved, which is the condition for resolver to remove
     * it; properties other than Length and Kids always stay pending.
     */
    private boolean resolverReferencia(PdfReferenciaPendiente pendiente) {
        if (pendiente == null) {
            return false;
        }
        if ("Length".equals(pendiente.getPropiedad())) {
            return resolverLength(pendiente);
        }
        if ("Kids".equals(pendiente.getPropiedad())) {
            return resolverKids(pendiente);
        }
        return false;
    }

    /**
     * Resolving a Kids entry changes nothing; it only confirms that the referenced object was
     * parsed, and a null reference or an absent object keeps it pending.
     */
    private boolean resolverKids(PdfReferenciaPendiente pendiente) {
        PdfReferencia referencia = pendiente.getReferencia();
        if (referencia == null) {
            return false;
        }
        PdfObjeto objeto = documento.buscarObjeto(referencia);
        return objeto != null;
    }

    /**
     * Tries the parsed object first and the raw byte scan second; the scan also runs when the
     * object exists but is not a bare integer.
     */
    private boolean resolverLength(PdfReferenciaPendiente pendiente) {
        PdfReferencia referencia = pendiente.getReferencia();
        PdfObjeto objeto = documento.buscarObjeto(referencia);
        if (objeto != null) {
            Long longitud = obtenerLongitudDesdeObjeto(objeto);
            if (longitud != null) {
                aplicarLongitud(pendiente.getObjetoOrigen(), longitud);
                return true;
            }
        }

        Long longitudObjeto = buscarLongitudObjeto(referencia);
        if (longitudObjeto != null) {
            aplicarLongitud(pendiente.getObjetoOrigen(), longitudObjeto);
            return true;
        }

        return false;
    }

    /**
     * Only an object with neither dictionary nor stream counts as a direct number, e.g. simple
     * content " 1234 " gives 1234, while "-5", "12 0 R" or a value past the long range give null.
     */
    private Long obtenerLongitudDesdeObjeto(PdfObjeto objeto) {
        if (objeto == null) {
            return null;
        }

        if (!objeto.tieneDiccionario() && !objeto.tieneStream()) {
            String contenido = objeto.getContenidoSimple();
            if (contenido == null) {
                return null;
            }

            try {
                long longitud = Long.parseLong(contenido.trim());
                return longitud >= 0 ? longitud : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * The declared length is stored before recalcularFinStreamPorLongitud runs, and a missing
     * origin object, or one without a stream, makes this a no-op.
     */
    private void aplicarLongitud(PdfObjeto objetoOrigen, long longitud) {
        if (objetoOrigen == null || !objetoOrigen.tieneStream()) {
            return;
        }

        PdfStream stream = objetoOrigen.getStream();
        stream.setLongitudDeclarada(longitud);
        streamAnalizador.recalcularFinStreamPorLongitud(stream, longitud);
    }

    /**
     * Builds the header text from the reference, e.g. object 12 generation 0 gives "12 0 obj", and
     * searches the bytes for its first usable occurrence.
     */
    private Long buscarLongitudObjeto(PdfReferencia referencia) {
        if (referencia == null) {
            return null;
        }

        String patron = referencia.getNumeroObjeto() + " " + referencia.getGeneracion() + " obj";
        byte[] patronBytes = patron.getBytes(StandardCharsets.ISO_8859_1);
        byte[] marcaEndObj = "endobj".getBytes(StandardCharsets.ISO_8859_1);

        for (int posicion = 0; posicion <= datos.length - patronBytes.length; posicion++) {
            if (!utilidades.coincideEn(posicion, patronBytes)) {
                continue;
            }

            // The preceding byte must be whitespace or a delimiter, so a search for "12 0 obj"
            // does not match inside "112 0 obj".
            if (posicion > 0 && !utilidades.esEspacio(datos[posicion - 1]) && !utilidades.esDelimitador(datos[posicion - 1])) {
                continue;
            }

            // Whitespace after the header, including line breaks, is skipped so the value may sit
            // on the next line.
            int inicioContenido = posicion + patronBytes.length;
            while (inicioContenido < datos.length && utilidades.esEspacio(datos[inicioContenido])) {
                inicioContenido++;
            }

            // The value ends at the first line break or at "endobj", e.g. "12 0 obj 345 endobj"
            // yields "345 " before trimming.
            int finContenido = inicioContenido;
            while (finContenido < datos.length
                    && !utilidades.esFinLinea(datos[finContenido])
                    && !utilidades.coincideEn(finContenido, marcaEndObj)) {
                finContenido++;
            }

            // Empty content makes parseLong throw, which ends the search with null.
            String contenido = new String(datos, inicioContenido, finContenido - inicioContenido, StandardCharsets.ISO_8859_1).trim();
            try {
                long longitud = Long.parseLong(contenido);
                if (longitud < 0) {
                    // A negative value skips only this occurrence; the scan continues with later
                    // headers.
                    continue;
                }
                return longitud;
            } catch (NumberFormatException e) {
                // Non-numeric content, such as a dictionary or a reference, stops the whole search
                // rather than trying later occurrences.
                return null;
            }
        }

        return null;
    }
}
