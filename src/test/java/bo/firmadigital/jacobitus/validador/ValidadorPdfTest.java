package bo.firmadigital.jacobitus.validador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bo.firmadigital.jacobitus.Documentos;
import bo.firmadigital.jacobitus.comun.EstadoObjetoPdf;
import bo.firmadigital.jacobitus.comun.JacobitusException;
import bo.firmadigital.jacobitus.comun.MensajesObservacionFirmaPdf;
import bo.firmadigital.jacobitus.utilidades.PdfHelper;
import bo.firmadigital.jacobitus.validador.base.ConfiguracionValidador;
import bo.firmadigital.jacobitus.validador.comun.Firma;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidadorPdfTest {

    @TempDir
    Path directorio;

    private final ConfiguracionValidador configuracion = new ConfiguracionValidador();

    private List<Firma> firmas(byte[] pdf) throws Exception {
        File archivo = directorio.resolve("documento.pdf").toFile();
        Files.write(archivo.toPath(), pdf);
        return new ValidadorPdf(archivo, configuracion).getFirmas();
    }

    @Test
    void reportaLoAgregadoDespuesDeUnaFirma() throws Exception {
        byte[] firmado = Documentos.firmar(Documentos.crearPdf(), false);
        ByteArrayOutputStream conNota = new ByteArrayOutputStream();
        try (PDDocument doc = Loader.loadPDF(firmado)) {
            PDPage pagina = doc.getPage(0);
            PDAnnotationText nota = new PDAnnotationText();
            nota.setRectangle(new PDRectangle(50, 50, 20, 20));
            nota.setContents("Nota agregada");
            pagina.getAnnotations().add(nota);
            pagina.getCOSObject().setNeedToBeUpdated(true);
            doc.saveIncremental(conNota);
        }
        List<Firma> firmasConNota = firmas(conNota.toByteArray());
        assertEquals(EstadoObjetoPdf.TEXTO_AGREGADO, firmasConNota.get(0).getObjetoPdf());
        assertEquals(List.of(MensajesObservacionFirmaPdf.USUARIO_CONTENIDO_AGREGADO),
                MensajesObservacionFirmaPdf.resumirObservacionesUsuario(firmasConNota));

        List<Firma> dosFirmas = firmas(Documentos.firmar(firmado, false));
        assertEquals(EstadoObjetoPdf.WIDGET_FIRMA_AGREGADA, dosFirmas.get(0).getObjetoPdf());
        assertEquals(EstadoObjetoPdf.SIN_CAMBIOS, dosFirmas.get(1).getObjetoPdf());
    }

    @Test
    void pideLaContraseniaDeUnPdfProtegido() throws Exception {
        byte[] protegido;
        try (PDDocument doc = Loader.loadPDF(Documentos.crearPdf())) {
            doc.protect(new StandardProtectionPolicy("propietario", "usuario", new AccessPermission()));
            protegido = Documentos.guardar(doc);
        }

        JacobitusException sinContrasenia = assertThrows(JacobitusException.class,
                () -> new ValidadorPdf(new ByteArrayInputStream(protegido), configuracion));
        assertTrue(sinContrasenia.getMessage().contains("se esperaba una contraseña"));
        JacobitusException incorrecta = assertThrows(JacobitusException.class,
                () -> new ValidadorPdf(new ByteArrayInputStream(protegido), "otra", configuracion));
        assertEquals("La contraseña es inválida.", incorrecta.getMessage());
        assertEquals(List.of(), new ValidadorPdf(new ByteArrayInputStream(protegido), "usuario", configuracion).getFirmas());

        File archivo = directorio.resolve("protegido.pdf").toFile();
        Files.write(archivo.toPath(), protegido);
        assertTrue(PdfHelper.estaProtegido(archivo.getPath()));
        File plano = directorio.resolve("plano.pdf").toFile();
        Files.write(plano.toPath(), Documentos.crearPdf());
        assertEquals(false, PdfHelper.estaProtegido(plano.getPath()));
    }
}
