/*
 * Covers structural diagnosis of PDFs by ValidadorEstructuraPdf and AnalizadorXrefPdf. A healthy
 * file must show no warnings, while a file with shifted offsets must report a repaired xref, a
 * missing startxref and an invalid offset. Hand-edited files must each yield exactly one
 * diagnosis, either a /Prev loop or a zero offset. The remaining tests cover repair and the
 * pre-signing helpers, using files in a temporary directory.
 */
package bo.firmadigital.jacobitus.validador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bo.firmadigital.jacobitus.Documentos;
import bo.firmadigital.jacobitus.comun.DiagnosticoEstructuraPdf;
import bo.firmadigital.jacobitus.validador.comun.AnalizadorXrefPdf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidadorEstructuraPdfTest {

    @TempDir
    Path directorio;

    private final ValidadorEstructuraPdf validador = new ValidadorEstructuraPdf();

    @Test
    void diagnosticaLaEstructura() throws Exception {
        assertTrue(validador.validar(Documentos.crearPdf(), null).isSinAdvertencias());

        List<String> mensajes = validador.validar(Documentos.crearPdfDesfasado(), null).getMensajes();
        assertTrue(mensajes.contains(DiagnosticoEstructuraPdf.XREF_REPARADA));
        assertTrue(mensajes.contains(DiagnosticoEstructuraPdf.STARTXREF_FALTANTE));
        assertTrue(mensajes.contains(DiagnosticoEstructuraPdf.OFFSET_INVALIDO));

        // An empty byte array is not treated as clean; it must raise at least one warning.
        assertFalse(validador.validar(new byte[0], null).isSinAdvertencias());
    }

    @Test
    void analizaLaCadenaPrevYLosDesplazamientos() throws Exception {
        // Una actualización incremental cuyo /Prev apunta a su propia tabla XRef.
        String firmado = Documentos.texto(Documentos.firmar(Documentos.crearPdfClasico(), false));
        // Finds where the last "xref" keyword starts, the +1 skipping the newline before it.
        // Pointing /Prev there makes the update's chain lead back to itself.
        int xref = firmado.lastIndexOf("\nxref") + 1;
        String ciclo = firmado.replaceFirst("/Prev \\d+", "/Prev " + xref);
        assertEquals(List.of(DiagnosticoEstructuraPdf.PREV_CICLO), AnalizadorXrefPdf.analizar(Documentos.bytes(ciclo)));

        String pdf = Documentos.texto(Documentos.crearPdfClasico());
        int entrada = pdf.indexOf(" 00000 n");
        // Overwrites the ten-digit offset of the first in-use entry with zeros, keeping its width,
        // so OFFSET_CERO is the only finding.
        String cero = pdf.substring(0, entrada - 10) + "0000000000" + pdf.substring(entrada);
        assertEquals(List.of(DiagnosticoEstructuraPdf.OFFSET_CERO), AnalizadorXrefPdf.analizar(Documentos.bytes(cero)));
    }

    @Test
    void reparaUnPdfDesfasado() throws Exception {
        // orElseThrow fails the test if no repair was produced, and the repaired bytes must then
        // pass with no warnings.
        byte[] reparado = ValidadorEstructuraPdf.repararSiEsPosible(Documentos.crearPdfDesfasado(), null).orElseThrow();
        assertTrue(validador.validar(reparado, null).isSinAdvertencias());
    }

    @Test
    void revisaLosArchivosAntesDeFirmar() throws Exception {
        File sano = directorio.resolve("sano.pdf").toFile();
        Files.write(sano.toPath(), Documentos.crearPdf());
        File roto = directorio.resolve("roto.pdf").toFile();
        Files.write(roto.toPath(), Documentos.crearPdfDesfasado());
        File texto = directorio.resolve("texto.pdf").toFile();
        Files.writeString(texto.toPath(), "no es un pdf");

        // The review names only files that need attention: the broken one appears and the healthy
        // one does not.
        String revision = ValidadorEstructuraPdf.revisarAntesDeFirmar(List.of(sano, roto)).orElseThrow();
        assertTrue(revision.contains("roto.pdf"));
        assertFalse(revision.contains("sano.pdf"));

        // The summary counts every selected file and splits them, here 2 into 1 that needs repair
        // and 1 that does not.
        String resumen = ValidadorEstructuraPdf.resumenAntesDeReparar(List.of(sano, roto), null).orElseThrow();
        assertTrue(resumen.contains("Documentos seleccionados: 2"));
        assertTrue(resumen.contains("Requieren reparación (1)"));
        assertTrue(resumen.contains("No requieren reparación (1)"));

        assertTrue(ValidadorEstructuraPdf.requiereAtencionAntesDeFirmar(roto, null));
        // A file that is not a PDF at all returns false, so this check does not flag it the way it
        // flags the broken PDF.
        assertFalse(ValidadorEstructuraPdf.requiereAtencionAntesDeFirmar(texto, null));
    }
}
