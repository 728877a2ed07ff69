package bo.firmadigital.jacobitus.utilidades.validadorpdf.base;

import java.util.Objects;

/**
 * Identificador inmutable de un objeto PDF mediante su número de objeto y
 * su generación, pensado para usarse como clave de Map.
 *
 * Ejemplo: objeto "12 0" se representa con PdfClaveObjeto(12, 0).
 */
public final class PdfClaveObjeto {

    private final int numeroObjeto;
    private final int generacion;

    /**
     * Crea una clave inmutable para un objeto PDF.
     *
     * @param numeroObjeto Número lógico del objeto PDF.
     * @param generacion Número de generación del objeto PDF. No se valida su valor.
     */
    public PdfClaveObjeto(int numeroObjeto, int generacion) {
        // Negative values are accepted here, unlike EntradaXref and PdfObjeto, so a key built from
        // a malformed reference still works for lookups.
        this.numeroObjeto = numeroObjeto;
        this.generacion = generacion;
    }

    public int getNumeroObjeto() {
        return numeroObjeto;
    }

    public int getGeneracion() {
        return generacion;
    }

    /**
     * Only PdfClaveObjeto instances can be equal, so a PdfReferencia with the same numbers is
     * never equal to a key; convert it with obtenerClave first.
     */
    @Override
    public boolean equals(Object objeto) {
        if (this == objeto) {
            return true;
        }
        if (!(objeto instanceof PdfClaveObjeto)) {
            return false;
        }
        PdfClaveObjeto otraClave = (PdfClaveObjeto) objeto;
        return numeroObjeto == otraClave.numeroObjeto
            && generacion == otraClave.generacion;
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals, since the class is used as a HashMap key in
        // PdfDocumento.
        return Objects.hash(numeroObjeto, generacion);
    }

    @Override
    public String toString() {
        return numeroObjeto + " " + generacion;
    }
}
