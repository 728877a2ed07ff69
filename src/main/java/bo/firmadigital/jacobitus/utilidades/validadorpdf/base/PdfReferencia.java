package bo.firmadigital.jacobitus.utilidades.validadorpdf.base;

/**
 * Representa una referencia indirecta de PDF, por ejemplo: "10 0 R".
 */
public final class PdfReferencia {

    private final int numeroObjeto;
    private final int generacion;

    /**
     * Crea una referencia indirecta inmutable de PDF.
     *
     * @param numeroObjeto Número del objeto referido.
     * @param generacion Generación del objeto referido. No se valida su valor.
     */
    public PdfReferencia(int numeroObjeto, int generacion) {
        // Like PdfClaveObjeto, negative values are accepted. equals/hashCode are not overridden,
        // so two references "10 0 R" are different objects; compare them through obtenerClave.
        this.numeroObjeto = numeroObjeto;
        this.generacion = generacion;
    }

    public int getNumeroObjeto() {
        return numeroObjeto;
    }

    public int getGeneracion() {
        return generacion;
    }

    public PdfClaveObjeto obtenerClave() {
        return new PdfClaveObjeto(numeroObjeto, generacion);
    }

    @Override
    public String toString() {
        return numeroObjeto + " " + generacion + " R";
    }
}
