package bo.firmadigital.jacobitus.validador.comun;

import bo.firmadigital.jacobitus.comun.EstadoObjetoPdf;

import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * Una firma encontrada en un documento, con el resultado de su validación.
 */
public class Firma {

    private final String nombre;
    private final Certificate certificado;
    private final Date fechaFirma;
    private final TimeStampToken selloTiempo;
    /**
     * The value comes from a primitive, so it is never null, unlike the other Boolean fields.
     */
    private final Boolean bloqueado;

    /**
     * These results are null until a validator sets them.
     */
    private Boolean integridad;
    private EstadoObjetoPdf objetoPdf;
    private Boolean cadenaConfianza;
    private Boolean revocacion;

    public Firma(String nombre, Certificate certificado, Date fechaFirma, TimeStampToken selloTiempo, boolean bloqueado) {
        this.nombre = nombre;
        this.certificado = certificado;
        this.fechaFirma = fechaFirma;
        this.selloTiempo = selloTiempo;
        this.bloqueado = bloqueado;
    }

    /**
     * True cuando se agregó algo al documento después de la firma; sin estado registrado no hay
     * observaciones.
     */
    public boolean getIntegridadConObservaciones() {
        // Null counts as no observations, and so does SIN_CAMBIOS.
        return objetoPdf != null && objetoPdf != EstadoObjetoPdf.SIN_CAMBIOS;
    }

    public String getNombre() {
        return nombre;
    }

    public Certificate getCertificate() {
        return certificado;
    }

    public Date getFechaFirma() {
        return fechaFirma;
    }

    public TimeStampToken getSelloTiempo() {
        return selloTiempo;
    }

    public Boolean getBloqueado() {
        return bloqueado;
    }

    public Boolean getIntegridad() {
        return integridad;
    }

    public void setIntegridad(Boolean integridad) {
        this.integridad = integridad;
    }

    public EstadoObjetoPdf getObjetoPdf() {
        return objetoPdf;
    }

    public void setObjetoPdf(EstadoObjetoPdf objetoPdf) {
        this.objetoPdf = objetoPdf;
    }

    public Boolean getCadenaConfianza() {
        return cadenaConfianza;
    }

    public void setCadenaConfianza(Boolean cadenaConfianza) {
        this.cadenaConfianza = cadenaConfianza;
    }

    /**
     * TRUE si el certificado no estaba revocado a la fecha de firma, FALSE si lo estaba y null si
     * no se pudo verificar.
     */
    public Boolean getRevocacion() {
        return revocacion;
    }

    public void setRevocacion(Boolean revocacion) {
        this.revocacion = revocacion;
    }

}
