/*
 * Parses raw PDF bytes into a PdfDocumento model and runs a fixed list of structural validators
 * over it. analizar first locates the header, then scans forward from it. %%EOF closes the current
 * revision and opens a new one if bytes remain. The xref, trailer and startxref keywords go to
 * their analyzers, and a digit tries to parse an indirect object. All analyzers share one cursor,
 * one Utilidades and the document, and receive lambdas that read the current revision or open a
 * new one. After the scan, pending references are resolved and linearized sections are merged.
 * validar then gathers the incidences of every validator into one result.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores.AnalizadorDiccionario;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores.AnalizadorPdfHeader;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores.AnalizadorPdfObject;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores.AnalizadorPdfStream;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores.AnalizadorPdfTrailer;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores.AnalizadorPdfXref;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores.AnalizadorReferenciasPendientes;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores.Cursor;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores.Utilidades;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfRevision;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.ResultadoValidacion;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores.IValidadorPdf;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores.ValidadorPdfCatalog;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores.ValidadorPdfEOF;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores.ValidadorPdfHeader;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores.ValidadorPdfLinearization;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores.ValidadorPdfObject;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores.ValidadorPdfStream;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores.ValidadorPdfStreamFilter;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores.ValidadorPdfTrailer;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores.ValidadorPdfXRef;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Valida la estructura de un PDF: construye su modelo {@link PdfDocumento} con los analizadores
 * y lo somete a todos los validadores.
 */
public class Validador {

    /**
     * The markers are encoded as ISO-8859-1 so that each character is exactly one byte to compare
     * against the raw data.
     */
    private static final byte[] MARCA_EOF = "%%EOF".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] MARCA_XREF = "xref".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] MARCA_TRAILER = "trailer".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] MARCA_STARTXREF = "startxref".getBytes(StandardCharsets.ISO_8859_1);

    /**
     * Validators are created once per Validador instance and reused on every call. Their list
     * order is the order in which incidences appear in the result.
     */
    private final List<IValidadorPdf> validadores = List.of(
            new ValidadorPdfHeader(),
            new ValidadorPdfEOF(),
            new ValidadorPdfTrailer(),
            new ValidadorPdfXRef(),
            new ValidadorPdfObject(),
            new ValidadorPdfStream(),
            new ValidadorPdfStreamFilter(),
            new ValidadorPdfCatalog(),
            new ValidadorPdfLinearization());

    /**
     * Reúne en un solo resultado las incidencias de todos los validadores.
     */
    public ResultadoValidacion validar(byte[] pdfBytes) {
        // The model is rebuilt on every call; nothing from a previous document is kept.
        PdfDocumento documento = analizar(pdfBytes);
        ResultadoValidacion resultado = new ResultadoValidacion();
        for (IValidadorPdf validador : validadores) {
            // Incidences are appended validator by validator, with no deduplication.
            validador.validar(documento).getIncidencias().forEach(resultado::agregarIncidencia);
        }
        return resultado;
    }

    /**
     * Recorre los bytes desde la cabecera y arma el modelo del documento: una revisión por cada
     * sección terminada en %%EOF, con sus objetos, su XRef, su trailer y su startxref.
     */
    public PdfDocumento analizar(byte[] datos) {
        PdfDocumento documento = new PdfDocumento();
        documento.setLongitudDocumento(datos.length);
        // The header must be located before the scan, because its position decides where the scan
        // starts.
        new AnalizadorPdfHeader(datos, documento).localizarCabecera();

        Cursor cursor = new Cursor(datos);
        Utilidades utilidades = new Utilidades(datos, cursor);
        // Sin cabecera el recorrido empieza en el primer byte, y el validador de cabecera lo reporta.
        int inicio = (int) Math.max(0, documento.getPosicionCabecera());
        // A first revision exists before the loop, so revisionActual never reads from an empty
        // list.
        documento.agregarRevision(new PdfRevision(inicio));

        // The lambda reads the last revision at the time it is called. After nuevaRevision adds
        // one, objects parsed later go into the new revision.
        Supplier<PdfRevision> revisionActual =
                () -> documento.getRevisiones().get(documento.cantidadRevisiones() - 1);
        // The same function is used by the %%EOF branch and by the XRef analyzer, so both add
        // revisions to the same list in document order.
        Function<Long, PdfRevision> nuevaRevision = posicion -> {
            PdfRevision revision = new PdfRevision(posicion);
            documento.agregarRevision(revision);
            return revision;
        };

        // The analyzers share the cursor; when one of them consumes bytes, the loop continues from
        // wherever that analyzer left it.
        AnalizadorDiccionario diccionarioAnalizador = new AnalizadorDiccionario(datos, cursor, utilidades);
        AnalizadorPdfStream streamAnalizador = new AnalizadorPdfStream(datos, cursor, documento, utilidades);
        AnalizadorPdfXref xrefAnalizador = new AnalizadorPdfXref(datos, cursor, documento, utilidades, nuevaRevision);
        AnalizadorPdfTrailer trailerAnalizador =
                new AnalizadorPdfTrailer(datos, cursor, documento, utilidades, diccionarioAnalizador);
        AnalizadorPdfObject objetoAnalizador = new AnalizadorPdfObject(datos, cursor, documento, utilidades,
                diccionarioAnalizador, streamAnalizador, xrefAnalizador, revisionActual);

        cursor.posicionar(inicio);
        while (cursor.hayDatos()) {
            int posicion = cursor.getPosicion();
            // %%EOF is tested first and without a delimiter check. For example, in "%%EOF\n1 0
            // obj" the marker position is stored, five bytes and the newline are skipped, and a
            // new revision starts at the offset of "1".
            if (cursor.coincide(MARCA_EOF)) {
                revisionActual.get().setPosicionEof(posicion);
                cursor.avanzar(MARCA_EOF.length);
                utilidades.ignorarEspacios();
                // Lo que sigue al %%EOF es una actualización incremental: una revisión nueva.
                if (cursor.hayDatos()) {
                    nuevaRevision.apply((long) cursor.getPosicion());
                }
            } else if (esPalabra(cursor, utilidades, MARCA_XREF)) {
                xrefAnalizador.analizarXref();
            } else if (esPalabra(cursor, utilidades, MARCA_TRAILER)) {
                trailerAnalizador.analizarTrailer();
            } else if (esPalabra(cursor, utilidades, MARCA_STARTXREF)) {
                trailerAnalizador.analizarStartXref();
            } else if (!utilidades.esDigito(cursor.mirarByte()) || !objetoAnalizador.intentarAnalizarObjeto()) {
                // Un objeto sin endobj deja el cursor al final; se sigue un byte después de su inicio.
                cursor.posicionar(posicion + 1);
            }
        }

        // This step runs only after the whole scan, so every revision's objects are already in the
        // model when references are resolved.
        new AnalizadorReferenciasPendientes(datos, documento, utilidades, streamAnalizador).resolver();
        documento.unificarSeccionesLinearizadas();
        return documento;
    }

    /**
     * Both conditions must hold: the bytes at the cursor equal the word, and the word ends at a
     * delimiter.
     */
    private boolean esPalabra(Cursor cursor, Utilidades utilidades, byte[] palabra) {
        return cursor.coincide(palabra) && utilidades.esPalabraDelimitada(palabra);
    }
}
