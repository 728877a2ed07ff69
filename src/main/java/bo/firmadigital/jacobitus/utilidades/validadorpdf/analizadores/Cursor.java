/*
 * Reads the bytes of a PDF sequentially through a single position that stays between 0 and the
 * array length, where the length itself means the end has been reached. Reading methods such as
 * leerByte and leerBytes advance the position, while the mirar, coincide and obtenerByte methods
 * inspect bytes without moving it. Out-of-range requests throw IllegalArgumentException or
 * IllegalStateException instead of reading past the buffer, and a failed move leaves the position
 * unchanged.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores;

import java.nio.charset.StandardCharsets;

/**
 * Cursor de lectura sobre los bytes de un PDF con manejo seguro de posicion.
 */
public class Cursor {
    private final byte[] datos;
    /**
     * Index of the next byte to read, kept within 0 to datos.length inclusive.
     */
    private int posicion;

    public Cursor(byte[] datos) {
        if (datos == null) {
            throw new IllegalArgumentException("Los datos PDF no pueden ser null");
        }

        this.datos = datos;
        this.posicion = 0;
    }

    public boolean hayDatos() {
        return posicion < datos.length;
    }

    /**
     * Written as a subtraction so that a large cantidad cannot overflow the comparison; e.g. with
     * length 10 and position 8, hayDatos(2) is true and hayDatos(3) is false.
     */
    public boolean hayDatos(int cantidad) {
        if (cantidad < 0) {
            throw new IllegalArgumentException("La cantidad no puede ser negativa");
        }

        return cantidad <= datos.length - posicion;
    }

    public byte leerByte() {
        verificarHayDatos();

        return datos[posicion++];
    }

    public byte mirarByte() {
        verificarHayDatos();

        return datos[posicion];
    }

    /**
     * Reads at an absolute index in 0 to length - 1 without moving the cursor; the parameter
     * shadows the field.
     */
    public byte obtenerByte(int posicion) {
        verificarPosicion(posicion);

        return datos[posicion];
    }

    /**
     * Moving exactly to the end is allowed, but moving past it throws before the position changes.
     */
    public void avanzar(int cantidad) {
        if (cantidad < 0) {
            throw new IllegalArgumentException("La cantidad no puede ser negativa");
        }

        // Mantenerse dentro del buffer.
        if (cantidad > datos.length - posicion) {
            throw new IllegalStateException("No es posible avanzar "
                    + cantidad + " bytes desde la posición " + posicion);
        }

        posicion += cantidad;
    }

    public void retroceder(int cantidad) {
        if (cantidad < 0) {
            throw new IllegalArgumentException("La cantidad no puede ser negativa");
        }

        if (cantidad > posicion) {
            throw new IllegalStateException("No es posible retroceder "
                    + cantidad + " bytes desde la posición " + posicion);
        }

        posicion -= cantidad;
    }

    /**
     * Unlike obtenerByte, the end position datos.length is accepted, since it is a valid cursor
     * position even though no byte exists there.
     */
    public void posicionar(int nuevaPosicion) {
        verificarPosicionPermitida(nuevaPosicion);

        this.posicion = nuevaPosicion;
    }

    public int getPosicion() {
        return posicion;
    }

    public int getLongitud() {
        return datos.length;
    }

    /**
     * Returns the internal array itself, so writes to it change what the cursor reads.
     */
    public byte[] getDatos() {
        return datos;
    }

    public int obtenerBytesRestantes() {
        return datos.length - posicion;
    }

    /**
     * Compares at the current position without advancing; a value longer than the remaining bytes
     * simply fails to match.
     */
    public boolean coincide(byte[] valor) {
        if (valor == null) {
            return false;
        }

        if (valor.length > datos.length - posicion) {
            return false;
        }

        for (int indice = 0; indice < valor.length; indice++) {
            if (datos[posicion + indice] != valor[indice]) {
                return false;
            }
        }

        return true;
    }

    public boolean coincide(String texto) {
        if (texto == null) {
            return false;
        }

        // ISO-8859-1 maps each character from 0 to 255 to exactly one byte, so the text lines up
        // byte for byte with the PDF data.
        return coincide(texto.getBytes(StandardCharsets.ISO_8859_1));
    }

    public byte[] mirarBytes(int cantidad) {
        if (cantidad < 0) {
            throw new IllegalArgumentException("La cantidad no puede ser negativa");
        }

        if (!hayDatos(cantidad)) {
            throw new IllegalStateException("No existen suficientes bytes para realizar la lectura");
        }

        // The returned array is a copy, independent of the buffer.
        byte[] resultado = new byte[cantidad];

        System.arraycopy(datos, posicion, resultado, 0, cantidad);

        return resultado;
    }

    public byte[] leerBytes(int cantidad) {
        // Checks bounds and copies before advancing, so a short read throws with the position
        // unchanged.
        byte[] resultado = mirarBytes(cantidad);

        avanzar(cantidad);

        return resultado;
    }

    // Verificaciones internas.
    private void verificarHayDatos() {
        if (!hayDatos()) {
            throw new IllegalStateException("Se intentó leer más allá del final del documento PDF");
        }
    }

    private void verificarPosicion(int posicion) {
        if (posicion >= 0 && posicion < datos.length) {
            return;
        }

        throw new IllegalArgumentException("Posición fuera de rango: " + posicion);
    }

    private void verificarPosicionPermitida(int posicion) {
        if (posicion >= 0 && posicion <= datos.length) {
            return;
        }

        throw new IllegalArgumentException("Posición fuera de rango: " + posicion);
    }
}
