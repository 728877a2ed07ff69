/*
 * Command-line entry point that runs one of three actions chosen by the first argument: signing a
 * PDF with the key in a PKCS#12 file, validating the signatures and structure of a PDF, or
 * validating a JWS file. main checks both the command word and the argument count before
 * dispatching, so each action can index its arguments directly; any other input prints the usage
 * text. Signing configures a PdfHelper with the key, certificate and chain, then streams the input
 * file to the output file. Both validation paths build their validator with a default
 * ConfiguracionValidador and print each Firma it returns.
 */
package bo.firmadigital.ejemplo;

import bo.firmadigital.jacobitus.comun.InfoCertificado;
import bo.firmadigital.jacobitus.utilidades.PdfHelper;
import bo.firmadigital.jacobitus.validador.ValidadorJws;
import bo.firmadigital.jacobitus.validador.ValidadorPdf;
import bo.firmadigital.jacobitus.validador.base.ConfiguracionValidador;
import bo.firmadigital.jacobitus.validador.comun.Firma;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Ejemplo de uso de la librería: firma un PDF, valida sus firmas y valida un JWS.
 */
public class Ejemplo {

    public static void main(String[] args) throws Exception {
        // Five arguments are the minimum for signing: command, input, output, keystore and
        // password. The optional x y pair is read only when seven are given.
        if (args.length >= 5 && args[0].equals("firmar")) {
            firmar(args);
        } else if (args.length >= 2 && args[0].equals("validar")) {
            validar(args);
        } else if (args.length >= 2 && args[0].equals("jws")) {
            jws(args[1]);
        } else {
            System.out.println("Uso:\n"
                    + "  firmar <entrada.pdf> <salida.pdf> <firmante.p12> <clave> [x y]\n"
                    + "  validar <archivo.pdf> [contraseña]\n"
                    + "  jws <archivo>");
        }
    }

    private static void firmar(String[] args) throws Exception {
        // The same password unlocks both the PKCS#12 file and the private key entry inside it.
        char[] clave = args[4].toCharArray();
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(args[3])) {
            almacen.load(is, clave);
        }
        // Only the first alias the enumeration yields is used, so a file with several entries
        // signs with that one. An empty keystore makes nextElement throw NoSuchElementException.
        String alias = almacen.aliases().nextElement();
        PdfHelper pdfHelper = new PdfHelper();
        pdfHelper.setPrivateKey((PrivateKey) almacen.getKey(alias, clave));
        pdfHelper.setX509certificado((X509Certificate) almacen.getCertificate(alias));
        pdfHelper.setChain(almacen.getCertificateChain(alias));
        // With exactly six arguments the lone x is ignored and PdfHelper keeps its default
        // position. A non-numeric coordinate makes parseInt throw NumberFormatException.
        if (args.length >= 7) {
            pdfHelper.setX(Integer.parseInt(args[5]));
            pdfHelper.setY(Integer.parseInt(args[6]));
        }
        // Both streams are closed even if signing throws. The output file is created or truncated
        // before signing starts.
        try (InputStream is = new FileInputStream(args[1]); OutputStream os = new FileOutputStream(args[2])) {
            // The third argument is the lock flag (named bloquear in the test helper); false
            // leaves the document unlocked after signing.
            pdfHelper.firmar(is, os, false);
        }
        System.out.println("Documento firmado: " + args[2]);
    }

    private static void validar(String[] args) throws Exception {
        File archivo = new File(args[1]);
        ConfiguracionValidador configuracion = new ConfiguracionValidador();
        // A third command-line argument is passed on as the PDF password.
        ValidadorPdf validador = args.length >= 3
                ? new ValidadorPdf(archivo, args[2], configuracion)
                : new ValidadorPdf(archivo, configuracion);
        // A null list means the analysis could not complete, which is different from an empty list
        // of signatures.
        if (validador.getFirmas() == null) {
            System.out.println("No se pudo validar el documento: " + args[1]);
            return;
        }
        for (Firma firma : validador.getFirmas()) {
            InfoCertificado info = new InfoCertificado((X509Certificate) firma.getCertificate());
            // The Boolean results can print as null when a check could not be made; for example,
            // revocation is null when the CRL could not be fetched or verified.
            System.out.println("Firma " + firma.getNombre() + ": " + info.getNombreComunSujeto()
                    + ", fecha " + firma.getFechaFirma()
                    + "\n  integridad: " + firma.getIntegridad()
                    + "\n  cadena de confianza: " + firma.getCadenaConfianza()
                    + "\n  no revocado: " + firma.getRevocacion()
                    + "\n  bloqueado: " + firma.getBloqueado()
                    + "\n  objeto PDF: " + firma.getObjetoPdf());
        }
        // The invalid-signature and structure-warning summaries are printed after the
        // per-signature details.
        System.out.println("Firmas inválidas: " + validador.getFirmasInvalidas());
        System.out.println("Advertencias de estructura: " + validador.getAdvertenciasEstructura());
    }

    private static void jws(String ruta) throws Exception {
        ValidadorJws validador = new ValidadorJws(new File(ruta), null, new ConfiguracionValidador());
        if (validador.getFirmas() == null) {
            System.out.println("No se pudo validar el documento: " + ruta);
            return;
        }
        for (Firma firma : validador.getFirmas()) {
            InfoCertificado info = new InfoCertificado((X509Certificate) firma.getCertificate());
            System.out.println("Firma JWS: " + info.getNombreComunSujeto()
                    + "\n  integridad: " + firma.getIntegridad()
                    + "\n  cadena de confianza: " + firma.getCadenaConfianza());
        }
        System.out.println("Contenido (Base64): " + validador.obtenerContenidoBase64());
    }
}
