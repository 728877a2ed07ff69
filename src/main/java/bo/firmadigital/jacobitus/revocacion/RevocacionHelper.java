package bo.firmadigital.jacobitus.revocacion;

import bo.firmadigital.jacobitus.validador.comun.CadenaConfianzaHelper;

import java.io.InputStream;
import java.net.Proxy;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * Verifica la revocación de un certificado con la CRL que publica su emisor (CRL Distribution
 * Points).
 */
public final class RevocacionHelper {

    private static final Logger LOG = Logger.getLogger(RevocacionHelper.class.getName());

    private RevocacionHelper() {
    }

    /**
     * FALSE si el certificado figura en la CRL con una fecha de revocación igual o anterior a la
     * fecha dada, TRUE si no figura, y null si el certificado no indica una CRL o si la CRL o su
     * emisor no se pueden obtener o verificar.
     */
    public static Boolean verificar(X509Certificate certificado, Proxy proxy, Date fecha) {
        // Any unexpected failure below is logged and turned into null, never into TRUE or FALSE.
        try {
            byte[] extension = certificado.getExtensionValue(Extension.cRLDistributionPoints.getId());
            if (extension == null) {
                return null;
            }
            // The issuer is fetched first because its public key is needed to verify each CRL's
            // signature.
            X509Certificate emisor = CadenaConfianzaHelper.obtenerEmisor(certificado, proxy);
            if (emisor == null) {
                return null;
            }
            CRLDistPoint puntos = CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension));
            for (DistributionPoint punto : puntos.getDistributionPoints()) {
                DistributionPointName nombre = punto.getDistributionPoint();
                // Only full-name distribution points are used; relative names are skipped.
                if (nombre == null || nombre.getType() != DistributionPointName.FULL_NAME) {
                    continue;
                }
                for (GeneralName ubicacion : GeneralNames.getInstance(nombre.getName()).getNames()) {
                    if (ubicacion.getTagNo() != GeneralName.uniformResourceIdentifier) {
                        continue;
                    }
                    X509CRL crl;
                    try (InputStream is = CadenaConfianzaHelper.abrir(ubicacion.getName().toString(), proxy)) {
                        crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(is);
                        crl.verify(emisor.getPublicKey());
                    } catch (Exception ex) {
                        LOG.warning("No se pudo obtener la CRL desde " + ubicacion.getName() + ": " + ex.getMessage());
                        // A CRL that cannot be downloaded, parsed or verified moves on to the next
                        // URI.
                        continue;
                    }
                    X509CRLEntry entrada = crl.getRevokedCertificate(certificado);
                    // The first CRL that verifies decides the result, and later distribution
                    // points are not consulted. A revocation dated exactly at the given date
                    // counts as revoked; one dated after it does not.
                    return entrada == null || entrada.getRevocationDate().after(fecha);
                }
            }
            // No URI produced a usable CRL.
            return null;
        } catch (Exception ex) {
            LOG.warning("No se pudo verificar la revocación: " + ex.getMessage());
            return null;
        }
    }
}
