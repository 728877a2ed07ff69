/*
 * Builds an X.509 certificate in memory with BouncyCastle and checks that InfoCertificado reads
 * its fields back. The certificate carries a subject with common name, title, organization and
 * country, a subject alternative e-mail name and a single certificate policy. The test asserts the
 * subject and issuer names and the e-mail, along with the three labels InfoCertificado derives
 * from the policy identifier.
 */
package bo.firmadigital.jacobitus.comun;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bo.firmadigital.jacobitus.Documentos;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class InfoCertificadoTest {

    @Test
    void leeSujetoCorreoYPolitica() throws Exception {
        KeyPair claves = Documentos.crearClaves();
        Date ahora = new Date();
        X500Name sujeto = new X500Name("CN=Juan Perez, T=Contador, O=Empresa, C=BO");
        // The certificate is valid from now until one day later (86,400,000 ms) and has serial 1.
        // Its issuer name holds only CN, which is where the issuer common name asserted below
        // comes from.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=AC"),
                BigInteger.ONE, ahora, new Date(ahora.getTime() + 86_400_000L), sujeto, claves.getPublic());
        // This is a non-critical extension whose single rfc822Name entry is the value
        // getCorreoElectronicoSujeto must return.
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.rfc822Name, "juan@empresa.bo")));
        // Política de 34 caracteres: software (posición 29), persona natural (31), firma simple (33).
        builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(
                new PolicyInformation(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1.1.1.1.11.0.1.0"))));
        // It is signed with the subject's own private key even though the issuer is named
        // separately; the assertions below only read fields.
        X509Certificate certificado = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(claves.getPrivate())));

        InfoCertificado info = new InfoCertificado(certificado);
        assertEquals("Juan Perez", info.getNombreComunSujeto());
        assertEquals("Contador", info.getInfoSujeto().getCargo());
        assertEquals("Empresa", info.getInfoSujeto().getOrganizacion());
        assertEquals("AC", info.getInfoEmisor().getNombreComun());
        assertEquals("juan@empresa.bo", info.getCorreoElectronicoSujeto());
        // These three labels come from the policy identifier alone, read at the character
        // positions given in the comment above.
        assertEquals("Nivel de Seguridad Normal (Emitido por Software)", info.getAlmacenamiento());
        assertEquals("Certificado de Persona Natural", info.getPersona());
        assertEquals("Firma Simple", info.getTipoFirma());
    }
}
