/*
 * Checks what ValidadorPdf reports about signed and protected PDFs. One test adds a note or a
 * second signature after signing and expects the earlier signature's state to name that change.
 * Another puts a self-made RFC 3161 timestamp token into an existing signature's unsigned
 * attributes and expects the signing date to come from the token. The last protects a PDF with
 * owner and user passwords, then checks the validator's errors for a missing or wrong password,
 * its result with the right one, and PdfHelper.estaProtegido.
 */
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
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidadorPdfTest {

    @TempDir
    Path directorio;

    private final ConfiguracionValidador configuracion = new ConfiguracionValidador();

    /**
     * Every call writes to the same documento.pdf path, replacing what an earlier call wrote.
     */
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
            // Marking the page dictionary as updated makes saveIncremental append it with the new
            // annotation; without the flag the note would not reach the output.
            pagina.getCOSObject().setNeedToBeUpdated(true);
            doc.saveIncremental(conNota);
        }
        List<Firma> firmasConNota = firmas(conNota.toByteArray());
        assertEquals(EstadoObjetoPdf.TEXTO_AGREGADO, firmasConNota.get(0).getObjetoPdf());
        // The note was added after the signed revision, so the first signature is reported as
        // TEXTO_AGREGADO, and the user summary holds only the added-content message.
        assertEquals(List.of(MensajesObservacionFirmaPdf.USUARIO_CONTENIDO_AGREGADO),
                MensajesObservacionFirmaPdf.resumirObservacionesUsuario(firmasConNota));

        // With a second signature on top, the earlier one at index 0 sees a signature widget added
        // after it. The latest one, at index 1, reports no changes.
        List<Firma> dosFirmas = firmas(Documentos.firmar(firmado, false));
        assertEquals(EstadoObjetoPdf.WIDGET_FIRMA_AGREGADA, dosFirmas.get(0).getObjetoPdf());
        assertEquals(EstadoObjetoPdf.SIN_CAMBIOS, dosFirmas.get(1).getObjetoPdf());
    }

    @Test
    void tomaLaFechaDeUnSelloDeTiempoValido() throws Exception {
        String firmado = Documentos.texto(Documentos.firmar(Documentos.crearPdf(), false));
        // Finds the hex signature blob between "/Contents <" and the next '>'. The first match is
        // the only signature in this file.
        int inicio = firmado.indexOf("/Contents <") + "/Contents <".length();
        int fin = firmado.indexOf('>', inicio);
        CMSSignedData cms = new CMSSignedData(Hex.decode(firmado.substring(inicio, fin)));
        // Decodes that hex as CMS SignedData and takes its first signer, whose signature value the
        // timestamp will cover.
        SignerInformation firmante = cms.getSignerInfos().getSigners().iterator().next();

        KeyPair clavesTsa = Documentos.crearClaves();
        Date ahora = new Date();
        // This is a separate key and certificate for the timestamp authority, valid from two days
        // before now (172,800,000 ms) to one day after. It carries the critical extended key usage
        // id-kp-timeStamping that RFC 3161 requires of a TSA certificate.
        X509Certificate certTsa = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Sello de Tiempo"), BigInteger.TWO, new Date(ahora.getTime() - 172_800_000L),
                new Date(ahora.getTime() + 86_400_000L), new X500Name("CN=Sello de Tiempo"), clavesTsa.getPublic())
                .addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(clavesTsa.getPrivate())));
        TimeStampTokenGenerator generador = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", clavesTsa.getPrivate(), certTsa),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4"));
        generador.addCertificates(new JcaCertStore(List.of(certTsa)));
        // Sets the time one day back, truncated to whole seconds, so 123456789 ms becomes
        // 123456000. The generator's default resolution drops milliseconds, and the final
        // assertion compares exact Date values.
        Date fechaSello = new Date((ahora.getTime() - 86_400_000L) / 1000 * 1000);
        TimeStampRequestGenerator solicitud = new TimeStampRequestGenerator();
        // Asks for the TSA certificate in the token; addCertificates above supplies the
        // certificate the generator can include.
        solicitud.setCertReq(true);
        // The message imprint is the SHA-256 of the signer's signature value, which is what a
        // signature timestamp covers; the token gets serial 1 and time fechaSello.
        TimeStampToken sello = generador.generate(solicitud.generate(TSPAlgorithms.SHA256,
                MessageDigest.getInstance("SHA-256").digest(firmante.getSignature())), BigInteger.ONE, fechaSello);

        // El sello va como atributo no firmado en el mismo espacio de /Contents, fuera del ByteRange.
        CMSSignedData conSello = CMSSignedData.replaceSigners(cms, new SignerInformationStore(
                SignerInformation.replaceUnsignedAttributes(firmante, new AttributeTable(new Attribute(
                        PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                        new DERSet(sello.toCMSSignedData().toASN1Structure()))))));
        // The new CMS is padded with zeros to the old hex length, so every byte offset and the
        // ByteRange stay the same. If the hex were longer, repeat would get a negative count and
        // throw.
        String hex = Hex.toHexString(conSello.getEncoded());
        String sellado = firmado.substring(0, inicio) + hex + "0".repeat(fin - inicio - hex.length())
                + firmado.substring(fin);

        // Integrity must still hold because only bytes outside the ByteRange changed, and the
        // reported signing date must equal the token's time exactly.
        Firma firma = firmas(Documentos.bytes(sellado)).get(0);
        assertEquals(Boolean.TRUE, firma.getIntegridad());
        assertEquals(fechaSello, firma.getFechaFirma());
    }

    @Test
    void pideLaContraseniaDeUnPdfProtegido() throws Exception {
        byte[] protegido;
        try (PDDocument doc = Loader.loadPDF(Documentos.crearPdf())) {
            // protect only sets the policy on the document; PDFBox applies the encryption when
            // Documentos.guardar saves it.
            doc.protect(new StandardProtectionPolicy("propietario", "usuario", new AccessPermission()));
            protegido = Documentos.guardar(doc);
        }

        JacobitusException sinContrasenia = assertThrows(JacobitusException.class,
                () -> new ValidadorPdf(new ByteArrayInputStream(protegido), configuracion));
        // Without a password, opening fails with a message saying one was expected, while the
        // wrong password gives the exact message checked next.
        assertTrue(sinContrasenia.getMessage().contains("se esperaba una contraseña"));
        JacobitusException incorrecta = assertThrows(JacobitusException.class,
                () -> new ValidadorPdf(new ByteArrayInputStream(protegido), "otra", configuracion));
        assertEquals("La contraseña es inválida.", incorrecta.getMessage());
        // The correct user password opens the file, and the list is empty because this PDF was
        // never signed.
        assertEquals(List.of(), new ValidadorPdf(new ByteArrayInputStream(protegido), "usuario", configuracion).getFirmas());

        File archivo = directorio.resolve("protegido.pdf").toFile();
        Files.write(archivo.toPath(), protegido);
        // estaProtegido takes a path string; it answers true for the encrypted copy and false for
        // the unencrypted one.
        assertTrue(PdfHelper.estaProtegido(archivo.getPath()));
        File plano = directorio.resolve("plano.pdf").toFile();
        Files.write(plano.toPath(), Documentos.crearPdf());
        assertEquals(false, PdfHelper.estaProtegido(plano.getPath()));
    }
}
