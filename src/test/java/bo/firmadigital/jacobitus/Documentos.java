/*
 * Test fixtures that produce PDFs in several forms, RSA key pairs and self-signed certificates,
 * and that sign PDFs through the public PdfHelper API. The PDF variants build on each other:
 * crearPdf makes a one-page document, crearPdfClasico reloads and resaves it uncompressed,
 * crearPdfCifradoR2 encrypts that classic copy, and crearPdfDesfasado splices extra bytes into it.
 * texto and bytes convert through ISO-8859-1, which maps every byte to one character and back
 * unchanged; the byte splicing depends on this.
 */
package bo.firmadigital.jacobitus;

import bo.firmadigital.jacobitus.utilidades.PdfHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Documentos, claves y certificados que los tests generan.
 */
public final class Documentos {

    /**
     * All members are static; the class is not meant to be instantiated.
     */
    private Documentos() {
    }

    /**
     * Un PDF de una página guardado por PDFBox 3 (streams de objetos y XRef en stream).
     */
    public static byte[] crearPdf() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage pagina = new PDPage();
            doc.addPage(pagina);
            try (PDPageContentStream cs = new PDPageContentStream(doc, pagina)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(50, 700);
                cs.showText("Documento de prueba");
                cs.endText();
            }
            // This uses the default save, which is what produces the object streams and the XRef
            // stream.
            return guardar(doc);
        }
    }

    /**
     * El mismo PDF con una tabla XRef clásica, sin streams de objetos.
     */
    public static byte[] crearPdfClasico() throws Exception {
        try (PDDocument doc = Loader.loadPDF(crearPdf())) {
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            // NO_COMPRESSION writes a classic XRef table and leaves objects outside object
            // streams.
            doc.save(salida, CompressParameters.NO_COMPRESSION);
            return salida.toByteArray();
        }
    }

    /**
     * PDF clásico cifrado con RC4 de 40 bits (revisión 2) y solo contraseña de propietario.
     */
    public static byte[] crearPdfCifradoR2() throws Exception {
        // The classic copy is the starting point, so the encrypted file also has a plain XRef
        // table.
        try (PDDocument doc = Loader.loadPDF(crearPdfClasico())) {
            AccessPermission permisos = new AccessPermission();
            permisos.setCanFillInForm(false);
            permisos.setCanExtractForAccessibility(false);
            permisos.setCanAssembleDocument(false);
            permisos.setCanPrintFaithful(false);
            // An empty user password lets the file open without a password; only the owner
            // password protects the permissions.
            StandardProtectionPolicy politica = new StandardProtectionPolicy("propietario", "", permisos);
            // A 40-bit key is what makes PDFBox write the RC4 revision 2 handler.
            politica.setEncryptionKeyLength(40);
            doc.protect(politica);
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            doc.save(salida, CompressParameters.NO_COMPRESSION);
            return salida.toByteArray();
        }
    }

    /**
     * PDF clásico con bytes insertados tras la cabecera: startxref y todos los desplazamientos
     * quedan desfasados.
     */
    public static byte[] crearPdfDesfasado() throws Exception {
        String texto = texto(crearPdfClasico());
        // This is the offset just after the first newline. With no newline, indexOf returns -1 and
        // the filler lands at offset 0.
        int finCabecera = texto.indexOf('\n') + 1;
        // The inserted PDF comment is 19 bytes long, so startxref and every XRef offset after the
        // header now point 19 bytes before their objects.
        return bytes(texto.substring(0, finCabecera) + "%relleno insertado\n" + texto.substring(finCabecera));
    }

    public static String texto(byte[] pdf) {
        // ISO-8859-1 keeps binary stream bytes intact through the String round trip.
        return new String(pdf, StandardCharsets.ISO_8859_1);
    }

    public static byte[] bytes(String texto) {
        return texto.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] guardar(PDDocument doc) throws Exception {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        doc.save(salida);
        return salida.toByteArray();
    }

    public static KeyPair crearClaves() throws Exception {
        KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA keys are used, so crearCertificado signs them with SHA256withRSA.
        generador.initialize(2048);
        return generador.generateKeyPair();
    }

    /**
     * Certificado autofirmado con el sujeto dado.
     */
    public static X509Certificate crearCertificado(KeyPair claves, String sujeto) throws Exception {
        Date ahora = new Date();
        // The serial comes from the current milliseconds. Validity runs from one day before to one
        // day after now (86,400,000 ms is 24 hours). Issuer equals subject, which makes the
        // certificate self-signed.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(sujeto),
                BigInteger.valueOf(ahora.getTime()), new Date(ahora.getTime() - 86_400_000L),
                new Date(ahora.getTime() + 86_400_000L), new X500Name(sujeto), claves.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("EC".equals(claves.getPrivate().getAlgorithm())
                        ? "SHA256withECDSA" : "SHA256withRSA").build(claves.getPrivate())));
    }

    /**
     * Firma el PDF con PdfHelper.firmar, como lo hace un usuario de la librería.
     */
    public static byte[] firmar(byte[] pdf, PrivateKey clave, Certificate[] cadena, boolean bloquear) throws Exception {
        PdfHelper pdfHelper = new PdfHelper();
        pdfHelper.setPrivateKey(clave);
        // The first chain element is taken as the signer certificate; an empty array throws
        // ArrayIndexOutOfBoundsException.
        pdfHelper.setX509certificado((X509Certificate) cadena[0]);
        pdfHelper.setChain(cadena);
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // The lock flag is passed through unchanged, so tests can produce both locked and unlocked
        // signatures.
        pdfHelper.firmar(new ByteArrayInputStream(pdf), salida, bloquear);
        return salida.toByteArray();
    }

    public static byte[] firmar(byte[] pdf, boolean bloquear) throws Exception {
        KeyPair claves = crearClaves();
        // Each call generates a fresh key pair and a one-certificate chain for CN=Firmante.
        return firmar(pdf, claves.getPrivate(), new Certificate[]{crearCertificado(claves, "CN=Firmante")}, bloquear);
    }
}
