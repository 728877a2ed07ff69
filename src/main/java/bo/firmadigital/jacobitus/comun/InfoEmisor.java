/*
 * Collects the issuer's distinguished-name attributes into a map keyed by dotted OID, and reads
 * single attributes back by OID. Getters return null when the attribute is absent.
 */
package bo.firmadigital.jacobitus.comun;

import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/*
 Clase donde se compila informaci\u00f3n referente a la identificaci\u00f3n del emisor del certificado.
 */
public class InfoEmisor {

	private final Map<String, String> emisor = new TreeMap<>();

	public InfoEmisor() {

	}

	public InfoEmisor(X500Name x500Emisor) {
		for (final RDN rdn : x500Emisor.getRDNs()) {
			// Only the first attribute of each RDN is kept. A repeated OID in a later RDN
			// overwrites the earlier value.
			this.emisor.put(rdn.getFirst().getType().getId(), IETFUtils.valueToString(rdn.getFirst().getValue()));
		}
	}

	public String getPais() {
		return this.emisor.get("2.5.4.6");
	}

	public String getNombreComun() {
		return this.emisor.get("2.5.4.3");
	}

	public String getOrganizacion() {
		return this.emisor.get("2.5.4.10");
	}
	
}
