/*
 * Pairs a trailer dictionary with the byte offset where it was found. Lookups by key are passed
 * straight to that dictionary.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.base;

public class PdfTrailer {

    private final long posicion;

    private final PdfDiccionarioSimple diccionario;

    /**
     * Rejects a negative offset or a missing dictionary, so obtener and contiene can always
     * delegate without a null check.
     */
    public PdfTrailer(long posicion, PdfDiccionarioSimple diccionario) {
        if (posicion < 0) {
            throw new IllegalArgumentException("La posición no puede ser negativa");
        }

        if (diccionario == null) {
            throw new IllegalArgumentException("El diccionario trailer no puede ser null");
        }

        this.posicion = posicion;
        this.diccionario = diccionario;
    }

    public long getPosicion() {
        return posicion;
    }

    public PdfDiccionarioSimple getDiccionario() {
        return diccionario;
    }

    public String obtener(String nombre) {
        return diccionario.obtener(nombre);
    }

    public boolean contiene(String nombre) {
        return diccionario.contiene(nombre);
    }

    @Override
    public String toString() {
        return "PdfTrailer{"
                + "posicion=" + posicion
                + ", diccionario=" + diccionario
                + "}";
    }
}
