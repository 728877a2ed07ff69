/*
 * Checks the byte-level PDF validator. Validador runs on healthy files, which must yield no ERROR
 * incidences, and on copies of a classic PDF each damaged in one place. For each damaged copy,
 * only the validator tied to that damage may report an error. A further test drives
 * AnalizadorDiccionario directly over a compact dictionary with hex strings, and the last one
 * feeds plain text.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import bo.firmadigital.jacobitus.Documentos;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores.AnalizadorDiccionario;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores.Cursor;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores.Utilidades;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDiccionarioSimple;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.Incidencia;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.ResultadoValidacion;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.SeveridadEnum;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ValidadorTest {

    /**
     * Reduces the result to the set of validator names that raised at least one ERROR. Warnings
     * are ignored, and several errors from one validator merge into one entry.
     */
    private static Set<String> validadoresConError(byte[] pdf) {
        ResultadoValidacion resultado = new Validador().validar(pdf);
        return resultado.getIncidencias().stream()
                .filter(incidencia -> incidencia.getSeveridad() == SeveridadEnum.ERROR)
                .map(Incidencia::getValidador)
                .collect(Collectors.toSet());
    }

    @Test
    void archivosSanosNoTienenErrores() throws Exception {
        byte[] pdf = Documentos.crearPdf();
        byte[] firmado = Documentos.firmar(pdf, false);
        byte[] linealizado;
        // This is the linearized sample from the test classpath; a missing resource gives null and
        // readAllBytes then throws.
        try (var is = getClass().getResourceAsStream("/linealizado.pdf")) {
            linealizado = is.readAllBytes();
        }
        // The healthy inputs are a plain PDF, the same file signed once and twice, the
        // crearPdfClasico output, the linearized resource and an R2-encrypted file.
        for (byte[] sano : new byte[][]{pdf, firmado, Documentos.firmar(firmado, false),
                Documentos.crearPdfClasico(), linealizado, Documentos.crearPdfCifradoR2()}) {
            assertEquals(Set.of(), validadoresConError(sano));
        }
    }

    @Test
    void cadaDanoLoReportaSuValidador() throws Exception {
        String pdf = Documentos.texto(Documentos.crearPdfClasico());

        // Dropping everything from the last %%EOF marker onward must be reported by
        // ValidadorPdfEOF alone.
        String cortado = pdf.substring(0, pdf.lastIndexOf("%%EOF"));
        assertEquals(Set.of("ValidadorPdfEOF"), validadoresConError(Documentos.bytes(cortado)));

        int finStartxref = pdf.lastIndexOf("startxref") + "startxref".length();
        // Prefixes a 1 to the first number after the last startxref, so 1234 becomes 11234 and
        // points elsewhere while the rest of the file is untouched.
        String otroStartxref = pdf.substring(0, finStartxref) + pdf.substring(finStartxref).replaceFirst("(\\d+)", "1$1");
        assertEquals(Set.of("ValidadorPdfTrailer"), validadoresConError(Documentos.bytes(otroStartxref)));

        int entrada = pdf.indexOf(" 00000 n");
        // The ten digits before the first " 00000 n" are an in-use entry's byte offset. Adding 3
        // and padding back to ten digits keeps the table's fixed width, so only ValidadorPdfXRef
        // should notice.
        long desplazamiento = Long.parseLong(pdf.substring(entrada - 10, entrada));
        String otroDesplazamiento = pdf.substring(0, entrada - 10)
                + String.format("%010d", desplazamiento + 3) + pdf.substring(entrada);
        assertEquals(Set.of("ValidadorPdfXRef"), validadoresConError(Documentos.bytes(otroDesplazamiento)));
    }

    @Test
    void leeCadenasHexEnDiccionariosCompactos() {
        // Nested dictionaries and hex strings are packed with no whitespace, so the parser must
        // tell a hex-string '<' from a dictionary '<<' without spaces to guide it.
        byte[] datos = Documentos.bytes("<</ID[<AB><CD>]/Recursos<</Nombre<4142>>>/Titulo<4344>>>");
        Cursor cursor = new Cursor(datos);
        PdfDiccionarioSimple diccionario = new AnalizadorDiccionario(datos, cursor, new Utilidades(datos, cursor))
                .leerDiccionarioSimple();
        // Values come back as their raw source text, delimiters included.
        assertEquals("[<AB><CD>]", diccionario.obtener("ID"));
        assertEquals("<</Nombre<4142>>>", diccionario.obtener("Recursos"));
        assertEquals("<4344>", diccionario.obtener("Titulo"));
        // The cursor must stop exactly after the final '>>', so the whole input is consumed.
        assertEquals(datos.length, cursor.getPosicion());
    }

    @Test
    void sinCabeceraNiEofNoHayEstructura() {
        // Text with neither a header nor %%EOF must produce at least one ERROR, whichever
        // validator raises it.
        assertFalse(validadoresConError(Documentos.bytes("no es un pdf")).isEmpty());
    }
}
