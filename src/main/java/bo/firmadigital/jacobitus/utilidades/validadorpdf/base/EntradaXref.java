/*
 * Models one cross-reference entry of a PDF. The number, generation and kind are fixed and
 * validated at construction, and three location fields start at -1 and are filled later through
 * setters. The kind tells a caller which location fields to read, but the class does not enforce
 * that pairing. obtenerClave turns the entry into the key form used for map lookups.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.base;

/**
 * Representa una entrada de la tabla XRef del PDF: un objeto libre, un objeto con desplazamiento
 * o un objeto comprimido dentro de un objeto contenedor.
 */
public class EntradaXref {

    private final int numeroObjeto;

    private final int generacion;

    private final Tipo tipo;

    private long desplazamiento;

    private int numeroObjetoContenedor;

    private int indiceObjeto;

    /**
     * The identity fields are final, so they are checked only here. Zero is accepted for both the
     * number and the generation.
     */
    public EntradaXref(int numeroObjeto, int generacion, Tipo tipo) {
        if (numeroObjeto < 0) {
            throw new IllegalArgumentException("El número de objeto no puede ser negativo");
        }
        if (generacion < 0) {
            throw new IllegalArgumentException("La generación no puede ser negativa");
        }
        if (tipo == null) {
            throw new IllegalArgumentException("El tipo de entrada no puede ser null");
        }
        this.numeroObjeto = numeroObjeto;
        this.generacion = generacion;
        this.tipo = tipo;
        // -1 marks each location field as not yet set. The setters reject negatives, so once a
        // value is stored the field can never return to -1.
        this.desplazamiento = -1;
        this.numeroObjetoContenedor = -1;
        this.indiceObjeto = -1;
    }

    public void setDesplazamiento(long desplazamiento) {
        if (desplazamiento < 0) {
            throw new IllegalArgumentException("El desplazamiento no puede ser negativo");
        }
        this.desplazamiento = desplazamiento;
    }

    public void setNumeroObjetoContenedor(int numeroObjetoContenedor) {
        if (numeroObjetoContenedor < 0) {
            throw new IllegalArgumentException("El número de objeto contenedor no puede ser negativo");
        }
        this.numeroObjetoContenedor = numeroObjetoContenedor;
    }

    public void setIndiceObjeto(int indiceObjeto) {
        if (indiceObjeto < 0) {
            throw new IllegalArgumentException("El índice del objeto no puede ser negativo");
        }
        this.indiceObjeto = indiceObjeto;
    }

    /**
     * Builds a new key on every call. Keys compare by number and generation, so two calls give
     * equal but distinct key instances.
     */
    public PdfClaveObjeto obtenerClave() {
        return new PdfClaveObjeto(numeroObjeto, generacion);
    }

    @Override
    public String toString() {
        return "EntradaXref{"
            + "numeroObjeto=" + numeroObjeto
            + ", generacion=" + generacion
            + ", tipo=" + tipo
            + ", desplazamiento=" + desplazamiento
            + ", numeroObjetoContenedor=" + numeroObjetoContenedor
            + ", indiceObjeto=" + indiceObjeto
            + '}';
    }

    public int getNumeroObjeto() {
        return numeroObjeto;
    }

    public int getGeneracion() {
        return generacion;
    }

    public Tipo getTipo() {
        return tipo;
    }

    public long getDesplazamiento() {
        return desplazamiento;
    }

    public int getNumeroObjetoContenedor() {
        return numeroObjetoContenedor;
    }

    public int getIndiceObjeto() {
        return indiceObjeto;
    }

    /**
     * Nothing here ties LIBRE to desplazamiento, or OBJETO_COMPRIMIDO to the container number and
     * index; callers must read the fields that match the kind.
     */
    public enum Tipo {
        LIBRE,
        OBJETO,
        OBJETO_COMPRIMIDO
    }
}
