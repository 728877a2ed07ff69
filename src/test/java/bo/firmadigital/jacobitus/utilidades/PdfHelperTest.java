/*
 * Exercises PdfHelper's signing and revision extraction end to end. PDFs made by the Documentos
 * helpers are signed, written to a JUnit temporary directory and read back through ValidadorPdf,
 * and the tests assert its signatures, lock flag and structural warnings. Failure cases check the
 * JacobitusException category for a missing private key, a PDF with broken structure and an
 * encrypted one. The last test signs twice and checks that obtenerRevision returns exactly the
 * bytes of the first signed revision, even when the field name holds a path separator.
 */
package bo.firmadigital.jacobitus.utilidades;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bo.firmadigital.jacobitus.Documentos;
import bo.firmadigital.jacobitus.comun.CategoriaErrorFirma;
import bo.firmadigital.jacobitus.comun.EstadoObjetoPdf;
import bo.firmadigital.jacobitus.comun.JacobitusException;
import bo.firmadigital.jacobitus.validador.ValidadorPdf;
import bo.firmadigital.jacobitus.validador.base.ConfiguracionValidador;
import bo.firmadigital.jacobitus.validador.comun.Firma;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfHelperTest {

    @TempDir
    Path directorio;

    /**
     * Every call writes to the same firmado.pdf path, so a later call replaces the file an earlier
     * validator was built from.
     */
    private ValidadorPdf validar(byte[] pdf) throws Exception {
        File archivo = directorio.resolve("firmado.pdf").toFile();
        Files.write(archivo.toPath(), pdf);
        return new ValidadorPdf(archivo, new ConfiguracionValidador());
    }

    @Test
    void firmaYValidaUnPdf() throws Exception {
        // The false argument means no lock, which is why isBloquea is expected false here;
        // firmaConBloqueo passes true and expects it set.
        ValidadorPdf validador = validar(Documentos.firmar(Documentos.crearPdf(), false));

        List<Firma> firmas = validador.getFirmas();
        assertEquals(1, firmas.size());
        assertEquals(Boolean.TRUE, firmas.get(0).getIntegridad());
        assertEquals(EstadoObjetoPdf.SIN_CAMBIOS, firmas.get(0).getObjetoPdf());
        assertFalse(validador.isBloquea());
        assertTrue(validador.getFirmasInvalidas().isEmpty());
        assertTrue(validador.getAdvertenciasEstructura().isEmpty());

        // Repeats the integrity check with an elliptic-curve key pair and a certificate made for
        // it, so a signature from a non-RSA key is covered too.
        KeyPair clavesEc = KeyPairGenerator.getInstance("EC").generateKeyPair();
        byte[] conEc = Documentos.firmar(Documentos.crearPdf(), clavesEc.getPrivate(),
                new Certificate[]{Documentos.crearCertificado(clavesEc, "CN=Firmante EC")}, false);
        assertEquals(Boolean.TRUE, validar(conEc).getFirmas().get(0).getIntegridad());
    }

    @Test
    void firmaConBloqueo() throws Exception {
        assertTrue(validar(Documentos.firmar(Documentos.crearPdf(), true)).isBloquea());
    }

    @Test
    void rechazaFirmarSinClavePrivada() {
        // A bare PdfHelper is given no private key, so signing must fail with category
        // CLAVE_PRIVADA.
        JacobitusException ex = assertThrows(JacobitusException.class, () -> new PdfHelper()
                .firmar(new ByteArrayInputStream(Documentos.crearPdf()), new ByteArrayOutputStream(), false));
        assertEquals(CategoriaErrorFirma.CLAVE_PRIVADA, ex.getCategoriaErrorFirma());
    }

    @Test
    void rechazaFirmarPdfRotoOProtegido() {
        JacobitusException roto = assertThrows(JacobitusException.class,
                () -> Documentos.firmar(Documentos.crearPdfDesfasado(), false));
        assertEquals(CategoriaErrorFirma.ESTRUCTURA_PDF, roto.getCategoriaErrorFirma());
        // The diagnostic code must be PDF-10 followed by one digit, for example PDF-101; which
        // digit is left open.
        assertTrue(roto.getCodigoDiagnostico().matches("PDF-10\\d"));

        JacobitusException protegido = assertThrows(JacobitusException.class,
                () -> Documentos.firmar(Documentos.crearPdfCifradoR2(), false));
        assertEquals(CategoriaErrorFirma.PDF_PROTEGIDO, protegido.getCategoriaErrorFirma());
    }

    @Test
    void extraeLaRevisionQueCubreUnaFirma() throws Exception {
        byte[] primera = Documentos.firmar(Documentos.crearPdf(), false);
        String campo = validar(primera).getFirmas().get(0).getNombre();
        File dosFirmas = directorio.resolve("dos-firmas.pdf").toFile();
        // The second signature is applied over primera itself, so the first field's revision
        // should still be exactly primera.
        Files.write(dosFirmas.toPath(), Documentos.firmar(primera, false));

        // obtenerRevision returns a path as a string, and the file it names must equal primera
        // byte for byte.
        assertArrayEquals(primera, Files.readAllBytes(Path.of(PdfHelper.obtenerRevision(dosFirmas, campo))));

        // Un nombre de campo con separadores de ruta deja la revisión en el directorio temporal.
        ByteArrayOutputStream renombrado = new ByteArrayOutputStream();
        try (PDDocument doc = Loader.loadPDF(primera)) {
            PDField campoFirma = doc.getDocumentCatalog().getAcroForm().getField(campo);
            // Renames the signature field so that its name contains a '/'.
            campoFirma.setPartialName("Firma/1");
            // The flag makes PDFBox's saveIncremental include the changed field dictionary;
            // without it the rename would not be written.
            campoFirma.getCOSObject().setNeedToBeUpdated(true);
            doc.saveIncremental(renombrado);
        }
        File conSeparadores = directorio.resolve("separadores.pdf").toFile();
        Files.write(conSeparadores.toPath(), renombrado.toByteArray());
        // Even with '/' in the name, the extracted file must sit directly in the JVM temporary
        // directory, not in a subdirectory built from the name. Its bytes still equal primera
        // because the rename was appended after that revision.
        Path revision = Path.of(PdfHelper.obtenerRevision(conSeparadores, "Firma/1"));
        assertEquals(Path.of(System.getProperty("java.io.tmpdir")).toAbsolutePath(), revision.getParent());
        assertArrayEquals(primera, Files.readAllBytes(revision));
    }
}
