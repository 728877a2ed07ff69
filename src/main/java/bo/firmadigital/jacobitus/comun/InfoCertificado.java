/*
 * Extracts display data from an X.509 certificate: subject and issuer fields as InfoSujeto and
 * InfoEmisor, validity dates, an e-mail address and labels derived from one certificate-policy
 * identifier. The constructor parses everything except the e-mail fallback once and keeps the
 * certificate. Getters then read from that state. The no-argument constructor leaves the
 * certificate null, so only the subject, issuer and e-mail getters are usable on such an instance.
 */
package bo.firmadigital.jacobitus.comun;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/*
 Clase donde se compila informaci\u00f3n referente al certificado generado.
 */
public class InfoCertificado {

	/**
	 * Pattern gives day/month/year with 24-hour time, rendered in the JVM's default time zone.
	 */
	private final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	private String alias;
	private final InfoSujeto infoSujeto;
	private final InfoEmisor infoEmisor;
	private X509Certificate x509certificado = null;
	/**
	 * Stays null unless a policy identifier of exactly 34 characters is found; getPersona,
	 * getAlmacenamiento and getTipoFirma all depend on it.
	 */
	private String politicaCertificacion;

	public InfoCertificado() {
		this.infoSujeto = new InfoSujeto();
		this.infoEmisor = new InfoEmisor();
	}

	/**
	 * Subject and issuer come from a BouncyCastle holder over the certificate's encoding, which is
	 * why encoding errors propagate as CertificateEncodingException.
	 */
	public InfoCertificado(X509Certificate x509certificado) throws CertificateEncodingException {

		final X500Name x500Sujeto = new JcaX509CertificateHolder(x509certificado).getSubject();
		this.infoSujeto = new InfoSujeto(x500Sujeto);

		final X500Name x500Emisor = new JcaX509CertificateHolder(x509certificado).getIssuer();
		this.infoEmisor = new InfoEmisor(x500Emisor);

		this.x509certificado = x509certificado;

                //id-ce-certificatePolicies: oid=2.5.29.32 (Certificate Policies)	
                byte[] politicaCertificacionBytes = x509certificado.getExtensionValue("2.5.29.32");  
                if(politicaCertificacionBytes == null)
                    this.politicaCertificacion = null;
                else{
                    try {
                        // The extension value arrives wrapped in an OCTET STRING, so
                        // parseExtensionValue unwraps it before CertificatePolicies reads the
                        // sequence.
                        CertificatePolicies policies = CertificatePolicies.getInstance(JcaX509ExtensionUtils.parseExtensionValue(politicaCertificacionBytes));
                        PolicyInformation[] policyInformation = policies.getPolicyInformation();  
                        for(PolicyInformation pInfo : policyInformation){
                            // Only the first identifier whose dotted string is 34 characters long
                            // is kept; shorter or longer ones are skipped.
                            if(pInfo.getPolicyIdentifier().toString().length()==34){
                                this.politicaCertificacion = pInfo.getPolicyIdentifier().toString();                   
                                // Returning here is safe only because policy parsing is the
                                // constructor's last step.
                                return;
                            }
                        }                
                    } catch (IOException ex) {
                        // A malformed extension is not fatal: construction still succeeds and the
                        // policy-based labels become null.
                        this.politicaCertificacion = null;
                    }
                }        
	}

       
	/**
	 * Delegation runs first, so alias is set only after the certificate parsed without error.
	 */
	public InfoCertificado(String alias, X509Certificate x509certificado) throws CertificateEncodingException {
		this(x509certificado);
		this.alias = alias;
	}

	public String getNombreComunSujeto() {
		return this.infoSujeto.getNombreComun();
	}

		public String getCorreoElectronicoSujeto() {
		// Subject e-mail wins. InfoSujeto returns "" rather than null when absent, which sends the
		// lookup on to the SubjectAlternativeName extension. Every failure path ends in "".
		String correoElectronico = this.infoSujeto.getCorreoElectronico();
		// Si el correo electrónico ya existe en el objeto esta, devolverlo
		if (correoElectronico != null && !correoElectronico.isEmpty()) {
			return correoElectronico;
		}
		// Intentar obtener de la extensión SubjectAlternativeName (oid=2.5.29.17)
		if (this.x509certificado == null) {
			return "";
		}
		try {
			byte[] extValue = this.x509certificado.getExtensionValue("2.5.29.17");
			if (extValue == null) {
				return "";
			}
			// fromExtensionValue strips the OCTET STRING wrapper so GeneralNames can parse the
			// inner sequence.
			final GeneralNames generalNames = GeneralNames.getInstance(X509ExtensionUtil.fromExtensionValue(extValue));
			// The first rfc822Name entry is returned, even if others follow.
			for (final GeneralName generalName : generalNames.getNames()) {
				if (generalName.getTagNo() == GeneralName.rfc822Name) {
					// Esto devuelve el correo electrónico encontrado
					return generalName.getName().toString();
				}
			}
		} catch (IOException e) {
			// En caso de error al leer la extensión, se registra y se devuelve vacío.
			System.err.println("Error al leer la extensión SAN del certificado: " + e.getMessage());
			return "";
		}

		return "";
	}

	public String getDescripcionSujeto() {
		return this.infoSujeto.getDescripcion();
	}

	/**
	 * Dates come straight from the stored certificate, so these four getters need the
	 * certificate-based constructors.
	 */
	public Date getInicioValidez() {
		return this.x509certificado.getNotBefore();
	}

	public String getInicioValidezDMA() {
		return this.df.format(this.x509certificado.getNotBefore());
	}

	public Date getFinValidez() {
		return this.x509certificado.getNotAfter();
	}

	public String getFinValidezDMA() {
		return this.df.format(this.x509certificado.getNotAfter());
	}

        /**
         * The three label getters share one rule: a 34-character policy string and one fixed
         * index, where '0' or '1' picks a label and anything else gives null. For example,
         * characters '1', '0', '1' at indices 29, 31 and 33 give the high-security, legal-person
         * and automatic-signature labels.
         */
        public String getPersona() {
            String r;
            if(this.politicaCertificacion != null && this.politicaCertificacion.length() == 34){
                // Index 31 is the second-to-last digit position of the 34-character string.
                switch(this.politicaCertificacion.charAt(31)){
                    case '0':  r = "Certificado de Persona Jurídica"; break;
                    case '1':  r = "Certificado de Persona Natural"; break;
                    default:   r = null; break;
                }
            }
            else{
                r = null;
            }
            return r;
        }
	
        public String getAlmacenamiento() {
            String r;
            if(this.politicaCertificacion != null && this.politicaCertificacion.length() == 34){
                // Index 29 is checked here, two positions before the one getPersona reads.
                switch(this.politicaCertificacion.charAt(29)){
                    case '0':   r = "Nivel de Seguridad Normal (Emitido por Software)";  break;
                    case '1':   r = "Nivel de Seguridad Alto (Emitido por Hardware)";    break;                    
                    default:    r = null; break;
                }
            }
            else{
                r = null;
            }
            return r;
        }
        
        public String getTipoFirma() {
            String r;
            if(this.politicaCertificacion != null && this.politicaCertificacion.length() == 34){
                // Index 33 is the last character of the string.
                switch(this.politicaCertificacion.charAt(33)){
                    case '0':   r = "Firma Simple";             break;
                    case '1':   r = "Firma Automática";         break;                    
                    default:    r = null; break;
                }
            }
            else{
                r = null;
            }
            return r;
        }
        
	/**
	 * Null unless the two-argument constructor was used.
	 */
	public String getAlias() {
		return alias;
	}

	public InfoSujeto getInfoSujeto() {
		return infoSujeto;
	}

	public InfoEmisor getInfoEmisor() {
		return infoEmisor;
	}

	public X509Certificate getX509certificado() {
		return x509certificado;
	}

}
