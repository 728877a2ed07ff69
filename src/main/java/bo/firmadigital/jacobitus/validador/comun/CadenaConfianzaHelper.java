package bo.firmadigital.jacobitus.validador.comun;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * Valida la cadena de confianza de un certificado hasta un ancla del almacén de confianza por
 * defecto de la JVM (el que indica javax.net.ssl.trustStore, si está definido). Los certificados
 * intermedios se descargan de la URL caIssuers de cada certificado.
 */
public final class CadenaConfianzaHelper {

    private static final Logger LOG = Logger.getLogger(CadenaConfianzaHelper.class.getName());
    /**
     * The path grows one downloaded issuer at a time, so this caps the downloads at 10 and the
     * path at 11 certificates.
     */
    private static final int PROFUNDIDAD_MAXIMA = 10;

    private CadenaConfianzaHelper() {
    }

    /**
     * True cuando la ruta hasta un ancla de confianza es válida según PKIX. La revocación no se
     * revisa aquí, sino en RevocacionHelper. Ninguna excepción sale de este método.
     */
    public static boolean validar(Certificate certificado, Proxy proxy) {
        try {
            Set<TrustAnchor> anclas = new HashSet<>();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JVM's default trust store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager x509TrustManager) {
                    for (X509Certificate ancla : x509TrustManager.getAcceptedIssuers()) {
                        anclas.add(new TrustAnchor(ancla, null));
                    }
                }
            }

            List<X509Certificate> ruta = new ArrayList<>();
            X509Certificate actual = (X509Certificate) certificado;
            ruta.add(actual);
            // Only the subject name is matched against the anchors here; signatures are checked
            // later by PKIX validation.
            while (!emitidoPorAncla(actual, anclas)) {
                if (ruta.size() > PROFUNDIDAD_MAXIMA) {
                    return false;
                }
                actual = obtenerEmisor(actual, proxy);
                if (actual == null) {
                    return false;
                }
                ruta.add(actual);
            }

            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(ruta);
            PKIXParameters parametros = new PKIXParameters(anclas);
            // Revocation is disabled because PKIX would otherwise require revocation data for
            // every certificate in the path.
            parametros.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(certPath, parametros);
            return true;
        } catch (Exception ex) {
            LOG.warning("No se pudo validar la cadena de confianza: " + ex.getMessage());
            return false;
        }
    }

    private static boolean emitidoPorAncla(X509Certificate certificado, Set<TrustAnchor> anclas) {
        return anclas.stream().anyMatch(ancla -> ancla.getTrustedCert().getSubjectX500Principal()
                .equals(certificado.getIssuerX500Principal()));
    }

    /**
     * Descarga de la URL caIssuers del certificado (un certificado DER o un paquete PKCS#7) el
     * certificado de su emisor: el que tiene por sujeto el emisor del certificado y cuya clave
     * verifica su firma. Null si no se encuentra.
     */
    public static X509Certificate obtenerEmisor(X509Certificate certificado, Proxy proxy) throws IOException {
        byte[] extension = certificado.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (extension == null) {
            return null;
        }
        AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
                JcaX509ExtensionUtils.parseExtensionValue(extension));
        for (AccessDescription descripcion : aia.getAccessDescriptions()) {
            GeneralName ubicacion = descripcion.getAccessLocation();
            if (!AccessDescription.id_ad_caIssuers.equals(descripcion.getAccessMethod())
                    || ubicacion.getTagNo() != GeneralName.uniformResourceIdentifier) {
                continue;
            }
            try (InputStream is = abrir(ubicacion.getName().toString(), proxy)) {
                for (Certificate candidato : CertificateFactory.getInstance("X.509").generateCertificates(is)) {
                    X509Certificate emisor = (X509Certificate) candidato;
                    // Within a bundle, the first certificate whose subject equals the issuer name
                    // is chosen. If its key does not verify the signature, the exception skips the
                    // rest of that URL and moves to the next caIssuers entry.
                    if (emisor.getSubjectX500Principal().equals(certificado.getIssuerX500Principal())) {
                        certificado.verify(emisor.getPublicKey());
                        return emisor;
                    }
                }
            } catch (Exception ex) {
                LOG.warning("No se pudo obtener el emisor desde " + ubicacion.getName() + ": " + ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Abre la URL a través del proxy de la configuración.
     */
    public static InputStream abrir(String url, Proxy proxy) throws IOException {
        // With Proxy.NO_PROXY the connection is direct.
        return new URL(url).openConnection(proxy).getInputStream();
    }
}
