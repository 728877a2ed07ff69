/*
 * Describes one reconstructed indirect object. Its number, generation and start offset are fixed.
 * An end offset, a content offset and a content length start at -1, and three optional content
 * forms (dictionary, stream, plain text) can each be set independently. obtenerClave gives the key
 * PdfDocumento uses in its catalog, and tieneDiccionario is what PdfDocumento checks before
 * reading the Linearized entry.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.base;

/**
 * Representa un objeto reconstruido del PDF.
 * La representación de contenido es intencionalmente simple: diccionario simplificado,
 * stream y contenido genérico como texto.
 */
public class PdfObjeto {

    private final int numeroObjeto;

    private final int generacion;

    private final long posicionInicial;

    private long posicionFinal;

    private long posicionContenido;

    private long longitudContenido;

    private PdfDiccionarioSimple diccionario;

    private PdfStream stream;

    private String contenidoSimple;

    /**
     * Only non-negative identity values and start offsets are accepted. The start is final, so
     * later end checks always compare against the same value.
     */
    public PdfObjeto(int numeroObjeto, int generacion, long posicionInicial) {
        if (numeroObjeto < 0) {
            throw new IllegalArgumentException("El número de objeto no puede ser negativo");
        }
        if (generacion < 0) {
            throw new IllegalArgumentException("La generación no puede ser negativa");
        }
        if (posicionInicial < 0) {
            throw new IllegalArgumentException("La posición inicial no puede ser negativa");
        }
        this.numeroObjeto = numeroObjeto;
        this.generacion = generacion;
        this.posicionInicial = posicionInicial;
        // -1 marks the end offset, content offset and content length as unknown until set.
        this.posicionFinal = -1;
        this.posicionContenido = -1;
        this.longitudContenido = -1;
    }

    public int getNumeroObjeto() {
        return numeroObjeto;
    }

    public int getGeneracion() {
        return generacion;
    }

    public long getPosicionInicial() {
        return posicionInicial;
    }

    public long getPosicionFinal() {
        return posicionFinal;
    }

    /**
     * An end equal to the start is accepted; an end before it throws. For example, start 120 with
     * end 119 is rejected.
     */
    public void setPosicionFinal(long posicionFinal) {
        if (posicionFinal < posicionInicial) {
            throw new IllegalArgumentException("La posición final no puede ser menor que la posición inicial");
        }
        this.posicionFinal = posicionFinal;
    }

    public long getPosicionContenido() {
        return posicionContenido;
    }

    public void setPosicionContenido(long posicionContenido) {
        if (posicionContenido < 0) {
            throw new IllegalArgumentException("La posición del contenido no puede ser negativa");
        }
        this.posicionContenido = posicionContenido;
    }

    public long getLongitudContenido() {
        return longitudContenido;
    }

    public void setLongitudContenido(long longitudContenido) {
        if (longitudContenido < 0) {
            throw new IllegalArgumentException("La longitud del contenido no puede ser negativa");
        }
        this.longitudContenido = longitudContenido;
    }

    public PdfDiccionarioSimple getDiccionario() {
        return diccionario;
    }

    /**
     * The content setters accept null, which clears that form. The tiene methods report null as
     * absent, so several forms can be present at once.
     */
    public void setDiccionario(PdfDiccionarioSimple diccionario) {
        this.diccionario = diccionario;
    }

    public PdfStream getStream() {
        return stream;
    }

    public void setStream(PdfStream stream) {
        this.stream = stream;
    }

    public String getContenidoSimple() {
        return contenidoSimple;
    }

    public void setContenidoSimple(String contenidoSimple) {
        this.contenidoSimple = contenidoSimple;
    }

    public boolean tieneDiccionario() {
        return diccionario != null;
    }

    public boolean tieneStream() {
        return stream != null;
    }

    public boolean tieneContenidoSimple() {
        return contenidoSimple != null;
    }

    public PdfClaveObjeto obtenerClave() {
        return new PdfClaveObjeto(numeroObjeto, generacion);
    }

    @Override
    public String toString() {
        // Prints in PDF header form, for example "12 0 obj".
        return numeroObjeto + " " + generacion + " obj";
    }
}
