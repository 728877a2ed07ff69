/*
 * Stand-in del servidor de publicación de la entidad certificadora, que aquí no se puede tener.
 * Al iniciar crea con Bouncy Castle una CA raíz, una CA intermedia, dos firmantes emitidos por la
 * intermedia y una CRL de la intermedia que revoca al segundo firmante desde un momento anterior
 * a ahora. Escribe en un directorio los PKCS#12 de los firmantes y un almacén de confianza con la
 * raíz, y publica por HTTP, solo en 127.0.0.1, el certificado de la intermedia (caIssuers) y su
 * CRL (CRL Distribution Points).
 *
 * Uso: ServidorAutoridadCertificacion <puerto> <directorio> <clave>
 */
package bo.firmadigital.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Binds the loopback server before building any certificate, so the port actually assigned (even
 * when 0 is passed) is the one written into the signers' caIssuers and CRL URLs. The constructor
 * then builds the chain and the CRL, writes the three PKCS#12 files, and only then registers the
 * two routes and starts serving. Each route answers every request with status 200 and the same
 * fixed DER bytes, whatever the method. Every certificate is valid from one day before
 * construction to 365 days after, and the CRL's next update falls one day after construction. One
 * password protects the key entries and all three files. main reads the port, directory and
 * password by position.
 */
public class ServidorAutoridadCertificacion {

    public static final String ALMACEN_CONFIANZA = "confianza.p12";
    public static final String FIRMANTE = "firmante.p12";
    public static final String FIRMANTE_REVOCADO = "firmante-revocado.p12";

    private static final long DIA = 24L * 60 * 60 * 1000;

    private final HttpServer servidor;

    /**
     * Crea las claves, los certificados y la CRL, escribe los archivos en el directorio y empieza
     * a servir en 127.0.0.1:puerto (0 elige un puerto libre).
     */
    public ServidorAutoridadCertificacion(int puerto, File directorio, char[] clave) throws Exception {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        String base = "http://127.0.0.1:" + servidor.getAddress().getPort();
        Date ahora = new Date();

        KeyPair claveRaiz = generarClaves();
        X509Certificate raiz = emitir("CN=AC Raiz de Prueba", claveRaiz, "CN=AC Raiz de Prueba",
                claveRaiz.getPrivate(), 1, true, null);
        KeyPair claveIntermedia = generarClaves();
        X509Certificate intermedia = emitir("CN=AC Intermedia de Prueba", claveIntermedia,
                "CN=AC Raiz de Prueba", claveRaiz.getPrivate(), 2, true, null);
        KeyPair claveFirmante = generarClaves();
        X509Certificate firmante = emitir("CN=Firmante de Prueba", claveFirmante,
                "CN=AC Intermedia de Prueba", claveIntermedia.getPrivate(), 3, false, base);
        KeyPair claveRevocado = generarClaves();
        X509Certificate revocado = emitir("CN=Firmante Revocado", claveRevocado,
                "CN=AC Intermedia de Prueba", claveIntermedia.getPrivate(), 4, false, base);

        X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name("CN=AC Intermedia de Prueba"), ahora);
        crl.setNextUpdate(new Date(ahora.getTime() + DIA));
        crl.addCRLEntry(revocado.getSerialNumber(), new Date(ahora.getTime() - 60_000), CRLReason.keyCompromise);
        X509CRLHolder crlFirmada = crl.build(firmador(claveIntermedia.getPrivate()));

        directorio.mkdirs();
        Certificate[] cadena = {firmante, intermedia, raiz};
        guardarFirmante(new File(directorio, FIRMANTE), claveFirmante.getPrivate(), cadena, clave);
        Certificate[] cadenaRevocado = {revocado, intermedia, raiz};
        guardarFirmante(new File(directorio, FIRMANTE_REVOCADO), claveRevocado.getPrivate(), cadenaRevocado, clave);
        KeyStore confianza = KeyStore.getInstance("PKCS12");
        confianza.load(null, null);
        confianza.setCertificateEntry("raiz", raiz);
        try (OutputStream os = new FileOutputStream(new File(directorio, ALMACEN_CONFIANZA))) {
            confianza.store(os, clave);
        }

        publicar("/intermedia.crt", intermedia.getEncoded());
        publicar("/intermedia.crl", crlFirmada.getEncoded());
        servidor.start();
    }

    public int getPuerto() {
        return servidor.getAddress().getPort();
    }

    public void detener() {
        servidor.stop(0);
    }

    private void publicar(String ruta, byte[] contenido) {
        servidor.createContext(ruta, intercambio -> {
            intercambio.sendResponseHeaders(200, contenido.length);
            try (OutputStream os = intercambio.getResponseBody()) {
                os.write(contenido);
            }
        });
    }

    private static KeyPair generarClaves() throws Exception {
        KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
        generador.initialize(2048);
        return generador.generateKeyPair();
    }

    private static ContentSigner firmador(PrivateKey clave) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(clave);
    }

    /**
     * Con base, el certificado apunta a la intermedia (caIssuers) y a su CRL.
     */
    private static X509Certificate emitir(String sujeto, KeyPair claves, String emisor, PrivateKey claveEmisor,
            long serie, boolean esCa, String base) throws Exception {
        Date ahora = new Date();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(emisor),
                BigInteger.valueOf(serie), new Date(ahora.getTime() - DIA), new Date(ahora.getTime() + 365 * DIA),
                new X500Name(sujeto), claves.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(esCa));
        builder.addExtension(Extension.keyUsage, true, esCa
                ? new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)
                : new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        if (base != null) {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_caIssuers,
                    new GeneralName(GeneralName.uniformResourceIdentifier, base + "/intermedia.crt")));
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                new DistributionPoint(new DistributionPointName(new GeneralNames(
                        new GeneralName(GeneralName.uniformResourceIdentifier, base + "/intermedia.crl"))), null, null)}));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(firmador(claveEmisor)));
    }

    private static void guardarFirmante(File archivo, PrivateKey clave, Certificate[] cadena, char[] contrasenia)
            throws Exception {
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        almacen.load(null, null);
        almacen.setKeyEntry("firmante", clave, contrasenia, cadena);
        try (OutputStream os = new FileOutputStream(archivo)) {
            almacen.store(os, contrasenia);
        }
    }

    public static void main(String[] args) throws Exception {
        File directorio = new File(args[1]);
        ServidorAutoridadCertificacion ac = new ServidorAutoridadCertificacion(
                Integer.parseInt(args[0]), directorio, args[2].toCharArray());
        System.out.println("Servidor de la entidad certificadora en http://127.0.0.1:" + ac.getPuerto()
                + "; archivos en " + directorio.getAbsolutePath());
    }
}
