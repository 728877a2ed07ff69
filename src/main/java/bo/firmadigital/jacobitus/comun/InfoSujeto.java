/*
 * Collects the certificate subject's distinguished-name attributes into a map keyed by dotted OID
 * string, and exposes single values and the whole map. Some getters return "" for a missing
 * attribute while others return null, and callers such as InfoCertificado rely on that difference.
 */
package bo.firmadigital.jacobitus.comun;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/*
 Clase donde se compila informaci\u00f3n referente a la identificaci\u00f3n del sujeto privado del certificado.
 */
public class InfoSujeto {

	private final Map<String, String> sujeto = new TreeMap<>();

	public InfoSujeto() {

	}

	public InfoSujeto(X500Name x500Sujeto) {
		for (final RDN rdn : x500Sujeto.getRDNs()) {
			// Same rule as InfoEmisor: only the first attribute of each multi-valued RDN is
			// stored, and a later duplicate OID replaces the earlier value.
			this.sujeto.put(rdn.getFirst().getType().getId(), IETFUtils.valueToString(rdn.getFirst().getValue()));
		}
	}

	/**
	 * These null-returning getters differ from the getters below, which fall back to "".
	 */
	public String getTipoDocumento() {
		return this.sujeto.get("2.5.4.46");
	}

	public String getNumeroDocumento() {
		return this.sujeto.get("1.3.6.1.1.1.1.0");
	}
	
	public String getComplemento() {
		if (this.sujeto.containsKey("0.9.2342.19200300.100.1.1"))
			return this.sujeto.get("0.9.2342.19200300.100.1.1");
		return "";
	}

	public String getNombreComun() {
		return this.sujeto.get("2.5.4.3");
	}

	/**
	 * Returning "" instead of null is what lets InfoCertificado fall back to the alternative-name
	 * extension.
	 */
	public String getCorreoElectronico() {
		if (this.sujeto.containsKey("1.2.840.113549.1.9.1"))
			return this.sujeto.get("1.2.840.113549.1.9.1");
		return "";
	}

	public String getOrganizacion() {
		if (this.sujeto.containsKey("2.5.4.10"))
			return this.sujeto.get("2.5.4.10");
		return "";
	}

	public String getUnidadOrganizacional() {
		if (this.sujeto.containsKey("2.5.4.11"))
			return this.sujeto.get("2.5.4.11");
		return "";
	}
	
	public String getCargo() {
		if (this.sujeto.containsKey("2.5.4.12"))
			return this.sujeto.get("2.5.4.12");
		return "";
	}		

	public String getNit() {
		if (this.sujeto.containsKey("2.5.4.5"))
			return this.sujeto.get("2.5.4.5");
		return "";
	}

	public String getDescripcion() {
		return this.sujeto.get("2.5.4.13");
	}

	public String getPais() {
		return this.sujeto.get("2.5.4.6");
	}

        public class ValueException extends Exception    
        {   
                public ValueException(String message)   
                {   
                        super(message);   
                }   
        }		
        
    public Set<Map.Entry<String,String>> entrySet() {
        return this.sujeto.entrySet();
    }          
	
}
