/*
 * Checks the trust-chain and revocation results of ValidadorPdf against a local
 * certification-authority server started once for the class. The server writes its keystores into
 * the shared temporary directory, and the javax.net.ssl trust store properties point at the trust
 * store it writes. Documents are signed with the keys it issued, one valid and one revoked, and
 * then validated. Another test stops the server to show what chain and revocation give without it.
 */
package bo.firmadigital.jacobitus.validador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bo.firmadigital.jacobitus.Documentos;
import bo.firmadigital.jacobitus.validador.base.ConfiguracionValidador;
import bo.firmadigital.jacobitus.validador.comun.Firma;
import bo.firmadigital.stubs.ServidorAutoridadCertificacion;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cadena de confianza y revocación contra el stand-in de la entidad certificadora.
 */
class CadenaConfianzaTest {

    /**
     * This password is shared by the keystores the server writes and by the trust store property
     * set below.
     */
    private static final char[] CLAVE = "clave".toCharArray();

    @TempDir
    static Path directorio;

    private static ServidorAutoridadCertificacion autoridad;

    @BeforeAll
    static void iniciarAutoridad() throws Exception {
        autoridad = new ServidorAutoridadCertificacion(0, directorio.toFile(), CLAVE);
        // These JVM-wide properties stay in force for every test in the class and are cleared in
        // detenerAutoridad, so they do not carry over into other test classes.
        System.setProperty("javax.net.ssl.trustStore",
                directorio.resolve(ServidorAutoridadCertificacion.ALMACEN_CONFIANZA).toString());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(CLAVE));
    }

    @AfterAll
    static void detenerAutoridad() {
        autoridad.detener();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /**
     * Loads the PKCS12 file named after the signer and signs a fresh PDF with its "firmante"
     * entry, passing the whole certificate chain. Each signer's output goes to its own file.
     */
    private static File firmar(String firmante) throws Exception {
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (FileInputStream is = new FileInputStream(directorio.resolve(firmante).toFile())) {
            almacen.load(is, CLAVE);
        }
        byte[] firmado = Documentos.firmar(Documentos.crearPdf(), (PrivateKey) almacen.getKey("firmante", CLAVE),
                almacen.getCertificateChain("firmante"), false);
        File archivo = directorio.resolve("firmado-" + firmante + ".pdf").toFile();
        Files.write(archivo.toPath(), firmado);
        return archivo;
    }

    private static Firma validar(File archivo) {
        return new ValidadorPdf(archivo, new ConfiguracionValidador()).getFirmas().get(0);
    }

    @Test
    void firmanteVigenteYRevocado() throws Exception {
        // Both certificates chain to the trusted authority, so only the revocation result tells
        // them apart: TRUE for the valid one and FALSE for the revoked one.
        Firma vigente = validar(firmar(ServidorAutoridadCertificacion.FIRMANTE));
        assertEquals(Boolean.TRUE, vigente.getCadenaConfianza());
        assertEquals(Boolean.TRUE, vigente.getRevocacion());

        Firma revocada = validar(firmar(ServidorAutoridadCertificacion.FIRMANTE_REVOCADO));
        assertEquals(Boolean.TRUE, revocada.getCadenaConfianza());
        assertEquals(Boolean.FALSE, revocada.getRevocacion());
    }

    @Test
    void certificadoFueraDelAlmacenDeConfianza() throws Exception {
        // This file is signed with Documentos.firmar's own key rather than one the authority
        // issued, so the chain must come back FALSE.
        File archivo = directorio.resolve("autofirmado.pdf").toFile();
        Files.write(archivo.toPath(), Documentos.firmar(Documentos.crearPdf(), false));
        assertEquals(Boolean.FALSE, validar(archivo).getCadenaConfianza());
    }

    @Test
    void sinServidorNoHayCadenaNiRevocacion() throws Exception {
        File archivo = firmar(ServidorAutoridadCertificacion.FIRMANTE);
        // The file is signed while the server runs, and stopping it afterward isolates the effect
        // of an authority that cannot be reached.
        autoridad.detener();
        try {
            Firma firma = validar(archivo);
            assertEquals(Boolean.TRUE, firma.getIntegridad());
            assertEquals(Boolean.FALSE, firma.getCadenaConfianza());
            // Revocation is null rather than FALSE here, which keeps an unknown status apart from
            // a revoked one.
            assertNull(firma.getRevocacion());
        } finally {
            // Starts a new server in the finally block with the same directory and password, so
            // later tests and detenerAutoridad still find a running authority.
            autoridad = new ServidorAutoridadCertificacion(0, directorio.toFile(), CLAVE);
        }
    }
}
