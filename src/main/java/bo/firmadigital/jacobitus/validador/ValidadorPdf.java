/*
 * Lists the signatures in a PDF through PdfHelper and exposes that helper's structure diagnosis
 * and list of invalid signatures. Each constructor registers the BouncyCastle provider if it is
 * absent and lists signatures at once, so firmas is filled during construction. The InputStream
 * constructors turn a password failure into a JacobitusException; other construction failures are
 * only logged, leaving the object without a listing.
 */
package bo.firmadigital.jacobitus.validador;

import bo.firmadigital.jacobitus.comun.BadPasswordException;
import bo.firmadigital.jacobitus.comun.DiagnosticoEstructuraPdf;
import bo.firmadigital.jacobitus.comun.JacobitusException;
import bo.firmadigital.jacobitus.utilidades.PdfHelper;
import bo.firmadigital.jacobitus.validador.base.ConfiguracionValidador;
import bo.firmadigital.jacobitus.validador.base.Validador;
import bo.firmadigital.jacobitus.validador.comun.Firma;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.List;
import java.util.logging.Logger;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

public class ValidadorPdf extends Validador {

    private static final Logger LOG = Logger.getLogger(ValidadorPdf.class.getName());

    protected String urlRespuesta = null;
    protected String tokenAutorizacion = null;
    protected ConfiguracionValidador configValidador = null;

    private String contrasenia = null;

    private PdfHelper pdfHelper;

    /**
     * The file is opened twice: one stream stays open in inputStream, and a second one is read by
     * the listing and closed right after.
     */
    public ValidadorPdf(File archivo, ConfiguracionValidador configValidador) {
        this.configValidador = configValidador;
        try {
            this.file = archivo;
            this.inputStream = new FileInputStream(archivo);
            // The provider is added once per JVM; later instances find it already registered under
            // the name BC.
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            try ( final InputStream is = new FileInputStream(archivo)) {
                this.firmas = listarCertificados(is);
            }
        } catch (Exception ignore) {
            LOG.severe(ignore.getMessage());
        }
    }

    public ValidadorPdf(File archivo, String contrasenia, ConfiguracionValidador configValidador) {
        this.configValidador = configValidador;
        this.contrasenia = contrasenia;
        try {
            this.file = archivo;
            this.inputStream = new FileInputStream(archivo);
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            try ( final InputStream is = new FileInputStream(archivo)) {
                this.firmas = listarCertificados(is);
            }
        } catch (Exception ignore) {
            LOG.severe(ignore.getMessage());
        }
    }

    /**
     * Delegates to the File constructor, so signatures are listed before urlRespuesta and
     * tokenAutorizacion are set.
     */
    public ValidadorPdf(File archivo, String urlRespuesta, String tokenAutorizacion, ConfiguracionValidador configValidador) {
        this(archivo, configValidador);
        this.urlRespuesta = urlRespuesta;
        this.tokenAutorizacion = tokenAutorizacion;
    }

    /**
     * This constructor never sets contrasenia, so a BadPasswordException always yields the
     * password-expected message.
     */
    public ValidadorPdf(InputStream is, ConfiguracionValidador configValidador) {
        this.configValidador = configValidador;
        try {
            this.inputStream = is;
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            this.firmas = listarCertificados(is);
        } catch (BadPasswordException ex) {
            if (contrasenia == null) {
                throw new JacobitusException("El documento está protegido; se esperaba una contraseña.");
            }
            throw new JacobitusException("La contraseña es inválida.");
        } catch (Exception ignore) {
            LOG.severe(ignore.getMessage());
        }
    }

    /**
     * A BadPasswordException gives the password-expected message when contrasenia is null and the
     * invalid-password message otherwise.
     */
    public ValidadorPdf(InputStream is, String contrasenia, ConfiguracionValidador configValidador) {
        this.configValidador = configValidador;
        this.contrasenia = contrasenia;
        try {
            this.inputStream = is;
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            this.firmas = listarCertificados(is);
        } catch (BadPasswordException ex) {
            if (this.contrasenia == null) {
                throw new JacobitusException("El documento está protegido; se esperaba una contraseña.");
            }
            throw new JacobitusException("La contraseña es inválida.");
        } catch (Exception ignore) {
            LOG.severe(ignore.getMessage());
        }
    }

    @Override
    public List<Firma> listarCertificados(InputStream is) throws OperatorCreationException, IOException, GeneralSecurityException, CMSException {
        // A fresh PdfHelper replaces the previous one on every call, so the diagnosis and
        // invalid-signature getters reflect only the latest listing; it receives configValidador
        // and the stored contrasenia.
        pdfHelper = new PdfHelper();
        pdfHelper.setConfigValidador(configValidador);
        return pdfHelper.listarCertificados(is, contrasenia);
    }

    /**
     * Mensajes para el usuario sobre la estructura del PDF.
     */
    public List<String> getAdvertenciasEstructura() {
        // Reads the same diagnosis as getDiagnosticoEstructura, including its no-warnings fallback
        // when no listing ran.
        DiagnosticoEstructuraPdf diagnostico = getDiagnosticoEstructura();
        return diagnostico.getMensajesUsuario();
    }

    /**
     * Firmas inválidas reportadas durante el análisis del PDF; lista vacía si no se analizó.
     */
    public List<String> getFirmasInvalidas() {
        if (pdfHelper == null) {
            return List.of();
        }
        return pdfHelper.getFirmasInvalidas();
    }

    /**
     * Diagnóstico recolectado durante el análisis del PDF; sin advertencias si no se analizó.
     */
    public DiagnosticoEstructuraPdf getDiagnosticoEstructura() {
        if (pdfHelper == null) {
            return DiagnosticoEstructuraPdf.sinAdvertencias();
        }
        return pdfHelper.getDiagnosticoEstructura();
    }

    @Override
    public boolean isBloquea() {
        // True as soon as one signature is marked blocked; a null flag counts as not blocked, and
        // any exception while iterating is logged and leaves the answer false.
        boolean respuesta = false;
        try {
            for (Firma firma : firmas) {
                if (Boolean.TRUE.equals(firma.getBloqueado())) {
                    respuesta = true;
                    break;
                }
            }
        } catch (Exception ignore) {
            LOG.severe(ignore.getMessage());
        }

        return respuesta;
    }

}
