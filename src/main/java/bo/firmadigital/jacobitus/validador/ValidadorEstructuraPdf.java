/*
 * Judges whether PDF bytes are structurally sound and ready to sign, and tries to repair them when
 * they are not. validar opens the bytes with PDFBox's strict parser and with its lenient Loader,
 * then compares the two outcomes to tell a file that only opens after its xRef is rebuilt from one
 * that does not open at all. repararSiEsPosible rewrites the document, re-checks it with validar
 * and the signing Validador, and as a last step copies its pages into a new document. The static
 * file-list methods read each selected PDF, combine the structure diagnosis with signature
 * observations, and build Spanish summaries for the user.
 */
package bo.firmadigital.jacobitus.validador;

import bo.firmadigital.jacobitus.comun.DiagnosticoEstructuraPdf;
import bo.firmadigital.jacobitus.comun.MensajesObservacionFirmaPdf;
import bo.firmadigital.jacobitus.firmador.comun.MagicBytes;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.Validador;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.Incidencia;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.ResultadoValidacion;
import bo.firmadigital.jacobitus.validador.comun.AnalizadorXrefPdf;
import bo.firmadigital.jacobitus.validador.comun.Firma;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * Analizador ligero de estructura PDF para validadores y operaciones de firma.
 * <p>
 * La clase abre el documento con un parser estricto y con un parser tolerante
 * para distinguir un PDF roto por su tabla de referencias cruzadas (xRef) de un
 * PDF completamente inusable.
 */
public class ValidadorEstructuraPdf {

    private static final Logger LOG = Logger.getLogger(ValidadorEstructuraPdf.class.getName());
    private static final String CABECERA_OBSERVACIONES_USUARIO =
            "Estos documentos no están listos para firmarse:\n\n";

    /**
     * Both parses always run, so the bytes are parsed twice. Example: if the strict parse fails
     * and the lenient one succeeds, the messages are the repair warning, then the translated
     * strict error, then the AnalizadorXrefPdf findings, in that order.
     */
    public DiagnosticoEstructuraPdf validar(byte[] pdfBytes, String contrasenia) {
        if (pdfBytes == null || pdfBytes.length == 0) {
            return DiagnosticoEstructuraPdf.conError("empty document");
        }

        List<String> advertencias = new ArrayList<>();
        ResultadoParseo estricto = parseoEstricto(pdfBytes, contrasenia);
        ResultadoParseo tolerante = parseoTolerante(pdfBytes, contrasenia);

        // A password is only reported as required when none was given, so an encrypted document
        // opened without one gets a diagnosis with no warnings.
        if (estricto.passwordRequired || tolerante.passwordRequired) {
            return DiagnosticoEstructuraPdf.sinAdvertencias();
        }

        // The strict error text is added only when the exception carried one.
        if (!estricto.ok && tolerante.ok) {
            advertencias.add("La tabla de referencias cruzadas (xRef) del documento fue reparada o reconstruida al abrirlo.");
            if (estricto.mensajeError != null) {
                advertencias.add(DiagnosticoEstructuraPdf.traducirMensaje(estricto.mensajeError));
            }
        } else if (!estricto.ok && !tolerante.ok) {
            // When neither parser opens the file, only the strict error is reported and the xRef
            // analysis is skipped.
            advertencias.add(DiagnosticoEstructuraPdf.traducirMensaje(estricto.mensajeError));
            return DiagnosticoEstructuraPdf.conMensajes(advertencias);
        }

        // The extra xRef analysis runs on any bytes the lenient loader opened, including files
        // that also passed the strict parse.
        if (tolerante.ok) {
            advertencias.addAll(AnalizadorXrefPdf.analizar(pdfBytes));
        }

        return DiagnosticoEstructuraPdf.conMensajes(advertencias);
    }

    /**
     * Intenta recomponer la estructura del PDF y devolverlo únicamente si después de las
     * operaciones de reparación el contenido queda apto para firma.
     */
    public static Optional<byte[]> repararSiEsPosible(byte[] pdfBytes, String contrasenia) {
        if (pdfBytes == null || pdfBytes.length == 0) {
            return Optional.empty();
        }

        // The lenient loader lets a damaged xRef still be read; save then writes a complete new
        // file with its own cross-reference table.
        try (PDDocument doc = contrasenia == null
                ? Loader.loadPDF(pdfBytes)
                : Loader.loadPDF(pdfBytes, contrasenia)) {
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            doc.save(salida);
            byte[] pdfReparado = salida.toByteArray();
            // The rewritten bytes are accepted only if validar reports no warnings and the signing
            // Validador reports no errors; otherwise the page copy is tried.
            DiagnosticoEstructuraPdf diagnostico =
                    new ValidadorEstructuraPdf().validar(pdfReparado, contrasenia);
            if (diagnostico.isSinAdvertencias()) {
                Optional<byte[]> reparadoValido = devolverSiEsAptoParaFirma(pdfReparado);
                if (reparadoValido.isPresent()) {
                    return reparadoValido;
                }
            }
            LOG.warning("La reparación conservadora no dejó el documento apto para firma. "
                    + "Advertencias: " + diagnostico.getMensajes());
            // Último recurso: volver a importar y serializar las páginas solo si el PDF
            // reconstruido queda realmente firmable.
            Optional<byte[]> reconstruido = reconstruirSiEsPosible(doc);
            // This must run while doc is still open, because the pages imported from it keep
            // referring to its content.
            if (reconstruido.isPresent()) {
                return reconstruido;
            }
            return Optional.empty();
        } catch (IOException ex) {
            // Any I/O failure, including a missing or wrong password, ends the repair with an
            // empty result.
            LOG.log(Level.WARNING, "No se pudo reparar el documento: " + ex.getMessage(), ex);
            return Optional.empty();
        }
    }

    /**
     * Only the pages of origen are copied into a new empty document, so anything the source keeps
     * outside its pages is not carried over. PDFBox importPage does not deep-copy a page, so
     * origen must stay open until save has run. Only the signing Validador checks the result;
     * validar is not rerun here.
     */
    private static Optional<byte[]> reconstruirSiEsPosible(PDDocument origen) {
        try (PDDocument reconstruido = new PDDocument()) {
            for (PDPage pagina : origen.getPages()) {
                reconstruido.importPage(pagina);
            }
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            reconstruido.save(salida);
            byte[] pdfReconstruido = salida.toByteArray();
            Optional<byte[]> reconstruidoValido = devolverSiEsAptoParaFirma(pdfReconstruido);
            if (reconstruidoValido.isPresent()) {
                LOG.info("El documento fue reconstruido para corregir inconsistencias de estructura.");
            }
            return reconstruidoValido;
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "No se pudo reconstruir el documento: " + ex.getMessage(), ex);
            return Optional.empty();
        }
    }

    /**
     * Returns the same array it was given when there are no errors; otherwise it logs the
     * incidents and returns empty.
     */
    private static Optional<byte[]> devolverSiEsAptoParaFirma(byte[] pdfBytes) {
        ResultadoValidacion resultadoValidacion = new Validador().validar(pdfBytes);
        if (resultadoValidacion.tieneErrores()) {
            LOG.warning("El documento no quedó apto para firma, persisten errores: "
                    + describirIncidencias(resultadoValidacion));
            return Optional.empty();
        }
        return Optional.of(pdfBytes);
    }

    /**
     * Joins validator and message pairs with semicolons, skipping null entries, so two incidents
     * give "V1: m1; V2: m2"; a null result or an empty list gives "sin detalle".
     */
    private static String describirIncidencias(ResultadoValidacion resultadoValidacion) {
        if (resultadoValidacion == null || resultadoValidacion.getIncidencias().isEmpty()) {
            return "sin detalle";
        }
        List<String> mensajes = new ArrayList<>();
        for (Incidencia incidencia : resultadoValidacion.getIncidencias()) {
            if (incidencia == null) {
                continue;
            }
            mensajes.add(incidencia.getValidador() + ": " + incidencia.getMensaje());
        }
        return String.join("; ", mensajes);
    }

    /**
     * Revisa todos los PDF seleccionados antes de firmar y resume las observaciones
     * de los que no están listos.
     */
    public static Optional<String> revisarAntesDeFirmar(List<File> archivos)
            throws IOException {
        return revisarAntesDeFirmar(archivos, null);
    }

    /**
     * firmasPorArchivo is matched to archivos by index; a null or shorter list leaves the
     * remaining files with null signatures. Entries that are null, are not regular files or do not
     * start with PDF magic bytes are skipped silently.
     */
    public static Optional<String> revisarAntesDeFirmar(List<File> archivos,
            List<List<Firma>> firmasPorArchivo) throws IOException {
        if (archivos == null || archivos.isEmpty()) {
            return Optional.empty();
        }

        ValidadorEstructuraPdf validador = new ValidadorEstructuraPdf();
        StringBuilder texto = new StringBuilder();
        texto.append(CABECERA_OBSERVACIONES_USUARIO);

        for (int i = 0; i < archivos.size(); i++) {
            File archivo = archivos.get(i);
            if (archivo == null || !archivo.isFile() || !MagicBytes.PDF.is(archivo)) {
                continue;
            }
            List<Firma> firmas = firmasPorArchivo != null && i < firmasPorArchivo.size()
                    ? firmasPorArchivo.get(i) : null;
            List<String> observaciones = observacionesAntesDeFirmar(archivo, firmas, validador);
            if (!observaciones.isEmpty()) {
                texto.append("• ").append(archivo.getName()).append("\n");
                // The file's observations are merged into one summary, split into lines, and every
                // non-blank line is indented two spaces under the file's bullet.
                for (String linea : MensajesObservacionFirmaPdf.unirResumenes(observaciones).split("\n")) {
                    if (!linea.isBlank()) {
                        texto.append("  ").append(linea).append("\n");
                    }
                }
                texto.append("\n");
            }
        }

        // If no file added anything, the builder holds only the header, so its length equals the
        // header's and no message is returned.
        if (texto.length() <= CABECERA_OBSERVACIONES_USUARIO.length()) {
            return Optional.empty();
        }
        return Optional.of(texto.toString().trim());
    }

    /**
     * Resume qué PDF requieren reparación y cuáles no.
     */
    public static Optional<String> resumenAntesDeReparar(List<File> archivos,
            List<List<Firma>> firmasPorArchivo) throws IOException {
        if (archivos == null || archivos.isEmpty()) {
            return Optional.empty();
        }

        ValidadorEstructuraPdf validador = new ValidadorEstructuraPdf();
        StringBuilder detalleReparar = new StringBuilder();
        StringBuilder detalleSinReparar = new StringBuilder();
        // total counts only the files that pass the PDF filter, so it can be lower than
        // archivos.size().
        int total = 0;
        int cantidadReparar = 0;
        int cantidadSinReparar = 0;

        for (int i = 0; i < archivos.size(); i++) {
            File archivo = archivos.get(i);
            if (archivo == null || !archivo.isFile() || !MagicBytes.PDF.is(archivo)) {
                continue;
            }
            total++;
            List<Firma> firmas = firmasPorArchivo != null && i < firmasPorArchivo.size()
                    ? firmasPorArchivo.get(i) : null;
            List<String> observaciones = observacionesAntesDeFirmar(archivo, firmas, validador);
            if (!observaciones.isEmpty()) {
                cantidadReparar++;
                detalleReparar.append("• ").append(archivo.getName()).append("\n");
                for (String linea : MensajesObservacionFirmaPdf.unirResumenes(observaciones).split("\n")) {
                    if (!linea.isBlank()) {
                        detalleReparar.append("  ").append(linea).append("\n");
                    }
                }
                detalleReparar.append("\n");
            } else {
                cantidadSinReparar++;
                detalleSinReparar.append("• ").append(archivo.getName()).append("\n");
            }
        }

        if (cantidadReparar == 0) {
            return Optional.empty();
        }

        // Example: three PDFs of which one has observations give "Documentos seleccionados: 3",
        // then "Requieren reparación (1)" with that file's details, then "No requieren reparación
        // (2)" with the other two names.
        StringBuilder texto = new StringBuilder();
        texto.append("Documentos seleccionados: ").append(total).append("\n\n");
        texto.append("Requieren reparación (").append(cantidadReparar).append("):\n\n");
        texto.append(detalleReparar.toString().trim());

        if (cantidadSinReparar > 0) {
            texto.append("\n\nNo requieren reparación (").append(cantidadSinReparar).append("):\n\n");
            texto.append(detalleSinReparar.toString().trim());
        }
        return Optional.of(texto.toString().trim());
    }

    public static boolean requiereAtencionAntesDeFirmar(File archivo, List<Firma> firmas)
            throws IOException {
        // Missing, non-regular and non-PDF files count as needing no attention; for the rest, a
        // read failure propagates as IOException.
        if (archivo == null || !archivo.isFile() || !MagicBytes.PDF.is(archivo)) {
            return false;
        }
        return !observacionesAntesDeFirmar(archivo, firmas, new ValidadorEstructuraPdf()).isEmpty();
    }

    /**
     * Both checks run without a password, so an encrypted file passes the structure step with no
     * warnings. Any structure warning or signing error becomes one generic damaged-file message,
     * with the details only in the log; the signature observations follow it.
     */
    private static List<String> observacionesAntesDeFirmar(File archivo, List<Firma> firmas,
            ValidadorEstructuraPdf validador) throws IOException {
        byte[] pdfBytes = Files.readAllBytes(archivo.toPath());
        DiagnosticoEstructuraPdf diagnostico = validador.validar(pdfBytes, null);
        List<String> observaciones = new ArrayList<>();
        ResultadoValidacion resultadoFirma = new Validador().validar(pdfBytes);
        if (!diagnostico.isSinAdvertencias() || resultadoFirma.tieneErrores()) {
            LOG.warning("PDF rechazado antes de firmar: " + archivo.getAbsolutePath()
                    + "; diagnóstico de estructura: " + diagnostico.getMensajes());
            if (resultadoFirma.tieneErrores()) {
                LOG.warning("El documento no quedó apto para firma, persisten errores: "
                        + describirIncidencias(resultadoFirma));
            }
            observaciones.add("El archivo PDF está dañado o incompleto.");
        }
        observaciones.addAll(MensajesObservacionFirmaPdf.resumirObservacionesUsuario(firmas));
        return observaciones;
    }

    /**
     * PDFParser is run in non-lenient mode, so a broken xRef makes it fail instead of being
     * rebuilt; the parsed document is closed at once because only success matters.
     */
    private ResultadoParseo parseoEstricto(byte[] pdfBytes, String contrasenia) {
        try (RandomAccessRead source = new RandomAccessReadBuffer(pdfBytes)) {
            PDDocument doc = contrasenia == null
                    ? new PDFParser(source).parse(false)
                    : new PDFParser(source, contrasenia).parse(false);
            doc.close();
            return ResultadoParseo.ok();
        } catch (InvalidPasswordException ex) {
            if (contrasenia == null) {
                return ResultadoParseo.passwordRequired();
            }
            return ResultadoParseo.error(ex.getMessage());
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Falló el análisis estricto de la estructura del PDF.", ex);
            return ResultadoParseo.error(ex.getMessage());
        }
    }

    /**
     * Loader.loadPDF parses leniently and can rebuild a damaged xRef, so it can succeed on files
     * the strict parse rejects.
     */
    private ResultadoParseo parseoTolerante(byte[] pdfBytes, String contrasenia) {
        try (PDDocument doc = contrasenia == null
                ? Loader.loadPDF(pdfBytes)
                : Loader.loadPDF(pdfBytes, contrasenia)) {
            return ResultadoParseo.ok();
        } catch (InvalidPasswordException ex) {
            if (contrasenia == null) {
                return ResultadoParseo.passwordRequired();
            }
            return ResultadoParseo.error(ex.getMessage());
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Falló el análisis tolerante de la estructura del PDF.", ex);
            return ResultadoParseo.error(ex.getMessage());
        }
    }

    /**
     * The factories keep ok and passwordRequired from both being true; mensajeError is null unless
     * the parse failed, and can be null even then when the exception had no message.
     */
    private static final class ResultadoParseo {

        final boolean ok;
        final boolean passwordRequired;
        final String mensajeError;

        private ResultadoParseo(boolean ok, boolean passwordRequired, String mensajeError) {
            this.ok = ok;
            this.passwordRequired = passwordRequired;
            this.mensajeError = mensajeError;
        }

        static ResultadoParseo ok() {
            return new ResultadoParseo(true, false, null);
        }

        static ResultadoParseo passwordRequired() {
            return new ResultadoParseo(false, true, null);
        }

        static ResultadoParseo error(String mensaje) {
            return new ResultadoParseo(false, false, mensaje);
        }
    }
}
