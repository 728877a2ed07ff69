package bo.firmadigital.jacobitus.validador;

import bo.firmadigital.jacobitus.comun.JacobitusException;
import bo.firmadigital.jacobitus.revocacion.RevocacionHelper;
import bo.firmadigital.jacobitus.validador.base.ConfiguracionValidador;
import bo.firmadigital.jacobitus.validador.base.Validador;
import bo.firmadigital.jacobitus.validador.comun.CadenaConfianzaHelper;
import bo.firmadigital.jacobitus.validador.comun.Firma;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

public class ValidadorJws extends Validador {

    private static final Logger LOG = Logger.getLogger(ValidadorJws.class.getName());

    protected ConfiguracionValidador configValidador = null;
    private Date fecFirmaPresunta = null;

    /**
     *
     * @param file Archivo JWS
     * @param fecFirmaPresunta Fecha y hora de la firma, null si no se tiene
     * @param configValidador Configuracion
     */
    public ValidadorJws(File file, Date fecFirmaPresunta, ConfiguracionValidador configValidador) {
        // Any failure here is only logged, so firmas may stay unset and later calls must allow for
        // that.
        this.configValidador = configValidador;
        try {
            this.file = file;
            // Keeps the file's bytes in a stream that supports reset, so the listing reads it and
            // obtenerContenidoBase64 rewinds it.
            inputStream = new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
            this.fecFirmaPresunta = fecFirmaPresunta;
            this.firmas = listarCertificados(inputStream);
        } catch (Exception ignore) {
            LOG.severe(ignore.getMessage());
        }
    }

    /**
     *
     * @param is Firma JWS
     * @param fecFirmaPresunta Fecha y hora de la firma, null si no se tiene
     * @param configValidador Configuracion
     */
    public ValidadorJws(InputStream is, Date fecFirmaPresunta, ConfiguracionValidador configValidador) {
        this.configValidador = configValidador;
        try {
            this.inputStream = is;
            this.fecFirmaPresunta = fecFirmaPresunta;
            this.firmas = listarCertificados(is);
        } catch (Exception ignore) {
            LOG.severe(ignore.getMessage());
        }
    }

    public final List<Firma> listarCertificados(InputStream is)
            throws CertificateException, ParseException, IOException, JOSEException {
        List<Firma> firmas = new ArrayList<>();
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

        // Reads the whole stream as compact JWS text using the platform default charset.
        final JWSObject jwsObject = JWSObject.parse(new String(is.readAllBytes()));
        // Only the first certificate of the x5c header is used; it must hold an RSA key for the
        // cast and the verifier to work.
        InputStream in = new ByteArrayInputStream(jwsObject.getHeader().getX509CertChain().get(0).decode());
        X509Certificate x509Certificate = (X509Certificate) certFactory.generateCertificate(in);

        JWSVerifier verifier = new RSASSAVerifier((RSAPublicKey) x509Certificate.getPublicKey());

        Firma firma = new Firma("Firma", x509Certificate, null, null, false);
        if (fecFirmaPresunta != null) {
            firma = new Firma("Firma", x509Certificate, fecFirmaPresunta, null, false);
        }

        firma.setIntegridad(jwsObject.verify(verifier));
        firma.setCadenaConfianza(CadenaConfianzaHelper.validar(firma.getCertificate(), configValidador.getProxy()));
        // Revocation is checked only when a presumed signing time is given; without one it stays
        // null.
        if (fecFirmaPresunta != null) {
            firma.setRevocacion(RevocacionHelper.verificar((X509Certificate) firma.getCertificate(), configValidador.getProxy(), fecFirmaPresunta));
        } else {
            firma.setRevocacion(null);
        }
        firmas.add(firma);
        return firmas;
    }

    public String obtenerContenidoBase64() throws JacobitusException {
        try {
            // reset() rewinds the file's bytes kept by the File constructor; a stream given to the
            // InputStream constructor, already read in listarCertificados, must support mark and
            // reset.
            inputStream.reset();
            JWSObject jwsObject = JWSObject.parse(new String(inputStream.readAllBytes()));
            return java.util.Base64.getEncoder().encodeToString(jwsObject.getPayload().toBytes());
        } catch (ParseException | IOException ex) {
            throw new JacobitusException(ex.getMessage());
        }
    }

}
