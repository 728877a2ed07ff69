/*
 * Ties an unresolved indirect reference to the object it was found in and the property name under
 * which it appeared; all three values are fixed at construction. PdfDocumento keeps a list of
 * these. It drops a new one when the origin instance, property and target number and generation
 * all match an existing one.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.base;

/**
 * Registra una referencia encontrada al procesar un objeto PDF pero todavía no resuelta
 * a un objeto concreto, junto con el objeto y la propiedad donde apareció.
 */
public class PdfReferenciaPendiente {

    private final PdfObjeto objetoOrigen;

    private final String propiedad;

    private final PdfReferencia referencia;

    public PdfReferenciaPendiente(PdfObjeto objetoOrigen, String propiedad, PdfReferencia referencia) {
        if (objetoOrigen == null) {
            throw new IllegalArgumentException("El objeto origen no puede ser null");
        }
        // trim() makes a whitespace-only property name, such as "  ", fail the same way as an
        // empty one.
        if (propiedad == null || propiedad.trim().isEmpty()) {
            throw new IllegalArgumentException("La propiedad no puede ser null ni vacía");
        }
        if (referencia == null) {
            throw new IllegalArgumentException("La referencia no puede ser null");
        }
        this.objetoOrigen = objetoOrigen;
        this.propiedad = propiedad;
        this.referencia = referencia;
    }

    /**
     * Returns the origin instance itself; PdfDocumento compares origins by identity.
     */
    public PdfObjeto getObjetoOrigen() {
        return objetoOrigen;
    }

    public String getPropiedad() {
        return propiedad;
    }

    public PdfReferencia getReferencia() {
        return referencia;
    }

    @Override
    public String toString() {
        return "PdfReferenciaPendiente{"
            + "objetoOrigen=" + objetoOrigen
            + ", propiedad='" + propiedad + '\''
            + ", referencia=" + referencia
            + '}';
    }
}
