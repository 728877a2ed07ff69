/*
 * Records where one stream object sits in the file and what was found there. The three values
 * given at construction are fixed and checked for being non-negative. All other fields start empty
 * (null, or -1 for positions) and are filled in later through the setters. Byte arrays are copied
 * on every set and get, so callers never share the stored arrays. From these values it derives
 * where the data should end and whether the expected length matches the measured one.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.base;

public class PdfStream {

    private final long posicionInicial;

    private final long posicionDatos;

    /**
     * Nullable: null means no length was known at construction. The constructor rejects negative
     * values. Both obtenerPosicionFinalDatos and tieneLongitudCorrecta depend on it.
     */
    private final Long longitudDatos;

    /**
     * Null until set. Unlike the other lengths, its setter takes any value, and neither derived
     * check below reads it.
     */
    private Long longitudDeclarada;

    private byte[] datosDeclarados;

    private byte[] datosReales;

    private Long longitudDatosReal;

    /**
     * Stays -1 until setPosicionFinal is called; after that it is never less than posicionInicial.
     */
    private long posicionFinal;

    /**
     * Stays -1 until set; the setter rejects negatives, so -1 can only mean "not set yet".
     */
    private long posicionEndstream;

    private boolean endstreamEncontradoEnPosicionEsperada;

    public PdfStream(long posicionInicial, long posicionDatos, Long longitudDatos) {
        if (posicionInicial < 0) {
            throw new IllegalArgumentException("La posición inicial no puede ser negativa");
        }

        if (posicionDatos < 0) {
            throw new IllegalArgumentException("La posición de datos no puede ser negativa");
        }

        if (longitudDatos != null && longitudDatos < 0) {
            throw new IllegalArgumentException("La longitud de datos no puede ser negativa");
        }

        this.posicionInicial = posicionInicial;
        this.posicionDatos = posicionDatos;
        this.longitudDatos = longitudDatos;
        this.datosDeclarados = null;
        this.datosReales = null;
        this.longitudDatosReal = null;
        // -1 marks positions not yet known; callers must test for it before using them as offsets.
        this.posicionFinal = -1;
        this.posicionEndstream = -1;
        this.endstreamEncontradoEnPosicionEsperada = false;
    }

    public long getPosicionInicial() {
        return posicionInicial;
    }

    public long getPosicionDatos() {
        return posicionDatos;
    }

    public Long getLongitudDatos() {
        return longitudDatos;
    }

    public Long getLongitudDeclarada() {
        return longitudDeclarada;
    }

    public void setLongitudDeclarada(Long longitudDeclarada) {
        this.longitudDeclarada = longitudDeclarada;
    }

    /**
     * Returns a fresh copy each call, so changing the result does not alter this object; null
     * stays null.
     */
    public byte[] getDatosDeclarados() {
        if (datosDeclarados == null) {
            return null;
        }
        return datosDeclarados.clone();
    }

    /**
     * Keeps its own copy, so later changes to the caller's array do not reach this object.
     */
    public void setDatosDeclarados(byte[] datosDeclarados) {
        if (datosDeclarados == null) {
            this.datosDeclarados = null;
        } else {
            this.datosDeclarados = datosDeclarados.clone();
        }
    }

    public byte[] getDatosReales() {
        if (datosReales == null) {
            return null;
        }
        return datosReales.clone();
    }

    public void setDatosReales(byte[] datosReales) {
        if (datosReales == null) {
            this.datosReales = null;
        } else {
            this.datosReales = datosReales.clone();
        }
    }

    /**
     * Returns 0 both when no data was set and when an empty array was set; use getDatosDeclarados
     * to tell the two apart.
     */
    public int getCantidadDatosDeclarados() {
        if (datosDeclarados == null) {
            return 0;
        }
        return datosDeclarados.length;
    }

    public int getCantidadDatosReales() {
        if (datosReales == null) {
            return 0;
        }
        return datosReales.length;
    }

    public long getPosicionFinal() {
        return posicionFinal;
    }

    /**
     * Example: with posicionInicial 100, a value of 99 throws and 100 is accepted.
     */
    public void setPosicionFinal(long posicionFinal) {
        if (posicionFinal < posicionInicial) {
            throw new IllegalArgumentException(
                    "La posición final no puede ser menor que la posición inicial"
            );
        }
        this.posicionFinal = posicionFinal;
    }

    public Long getLongitudDatosReal() {
        return longitudDatosReal;
    }

    public void setLongitudDatosReal(Long longitudDatosReal) {
        if (longitudDatosReal != null && longitudDatosReal < 0) {
            throw new IllegalArgumentException("La longitud real de datos no puede ser negativa");
        }
        this.longitudDatosReal = longitudDatosReal;
    }

    public boolean isEndstreamEncontradoEnPosicionEsperada() {
        return endstreamEncontradoEnPosicionEsperada;
    }

    public void setEndstreamEncontradoEnPosicionEsperada(boolean endstreamEncontrado) {
        this.endstreamEncontradoEnPosicionEsperada = endstreamEncontrado;
    }

    public long getPosicionEndstream() {
        return posicionEndstream;
    }

    public void setPosicionEndstream(long posicionEndstream) {
        if (posicionEndstream < 0) {
            throw new IllegalArgumentException("La posición de endstream no puede ser negativa");
        }
        this.posicionEndstream = posicionEndstream;
    }

    /**
     * Offset one past the last data byte: posicionDatos 120 with longitudDatos 35 gives 155, so
     * the data covers 120..154. Returns null when the length is unknown.
     */
    public Long obtenerPosicionFinalDatos() {
        if (longitudDatos == null) {
            return null;
        }
        return posicionDatos + longitudDatos;
    }

    /**
     * False whenever either length is unknown. The values are unboxed because == on two Long
     * objects compares references, which can fail for equal values outside the small cached range.
     */
    public boolean tieneLongitudCorrecta() {
        if (longitudDatos == null || longitudDatosReal == null) {
            return false;
        }

        return longitudDatos.longValue() == longitudDatosReal.longValue();
    }

    @Override
    public String toString() {
        // Prints only the sizes of the byte arrays, not their contents.
        return "PdfStream{"
                + "posicionInicial=" + posicionInicial
                + ", posicionDatos=" + posicionDatos
                + ", longitudDatos=" + longitudDatos
                + ", cantidadDatosDeclarados=" + getCantidadDatosDeclarados()
                + ", cantidadDatosReales=" + getCantidadDatosReales()
                + ", longitudDatosReal=" + longitudDatosReal
                + ", posicionFinal=" + posicionFinal
                + ", endstreamEncontrado=" + endstreamEncontradoEnPosicionEsperada
                + ", posicionEndstream=" + posicionEndstream
                + "}";
    }
}
