/*
 * Provides byte classification and small token readers for PDF parsing, all working through a
 * Cursor that other components share. Methods that skip whitespace, comments or line ends, or that
 * read integers, advance that cursor, while coincideEn and the word-boundary checks inspect bytes
 * without moving it. The whitespace and delimiter sets drive every boundary decision, both here
 * and in the analyzers that call these methods.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores;

import java.nio.charset.StandardCharsets;

/**
 * Utilidades de navegacion, lectura secuencial y comprobacion de tokens dentro
 * de los bytes de un PDF.
 */
public class Utilidades {
    /**
     * End-of-file marker that ends comment skipping, because it also starts with the comment
     * character.
     */
    private static final byte[] MARCA_EOF = "%%EOF".getBytes(StandardCharsets.ISO_8859_1);

    private final byte[] datos;
    private final Cursor cursor;

    public Utilidades(byte[] datos, Cursor cursor) {
        this.datos = datos;
        this.cursor = cursor;
    }

    /**
     * Repeats whitespace and comment skipping until neither remains, e.g. "  % nota\n  obj" leaves
     * the cursor on the 'o'.
     */
    public void ignorarEspaciosYComentarios() {
        boolean continuar = true;

        while (continuar && cursor.hayDatos()) {
            continuar = false;

            ignorarEspacios();

            // Si se alcanzó el final lógico del contenido, ya no corresponde
            // interpretar comentarios adicionales.
            if (cursor.coincide(MARCA_EOF)) {
                return;
            }

            // A comment is consumed whole, and the loop then runs again to skip whitespace or
            // further comments that follow it.
            if (cursor.hayDatos() && cursor.mirarByte() == '%') {
                ignorarComentario();

                continuar = true;
            }
        }
    }

    public void ignorarEspacios() {
        while (cursor.hayDatos() && esEspacio(cursor.mirarByte())) {
            cursor.avanzar(1);
        }
    }

    /**
     * Consumes up to and including the first CR or LF; for a CRLF pair the LF stays, to be skipped
     * later as whitespace.
     */
    public void ignorarComentario() {
        while (cursor.hayDatos()) {
            byte caracter = cursor.leerByte();

            if (esFinLinea(caracter)) {
                return;
            }
        }
    }

    /**
     * After the first line terminator is read, ignorarFinLinea also removes the LF that follows a
     * CR, so a CRLF pair is consumed whole.
     */
    public void ignorarHastaFinLinea() {
        while (cursor.hayDatos()) {
            if (esFinLinea(cursor.leerByte())) {
                ignorarFinLinea();
                return;
            }
        }
    }

    /**
     * Consumes a single line ending, treating CRLF as one; any other byte, or the end of data,
     * leaves the cursor unchanged.
     */
    public void ignorarFinLinea() {
        if (!cursor.hayDatos()) {
            return;
        }

        byte caracter = cursor.mirarByte();

        // Manejar Macintosh / CR.
        if (caracter == '\r') {
            cursor.avanzar(1);

            // Manejar Windows / CRLF.
            if (cursor.hayDatos() && cursor.mirarByte() == '\n') {
                cursor.avanzar(1);
            }

            return;
        }

        if (caracter == '\n') {
            cursor.avanzar(1);
        }
    }

    // Lecturas de tokens simples.
    public int leerEntero() {
        return (int) leerEnteroLargo();
    }

    /**
     * Reads unsigned decimal digits only, e.g. "123 0 R" gives 123 with the cursor on the space;
     * with no digit at the cursor it returns 0 and does not move.
     */
    public long leerEnteroLargo() {
        long resultado = 0;

        while (cursor.hayDatos() && esDigito(cursor.mirarByte())) {
            resultado = (resultado * 10) + (cursor.leerByte() - '0');
        }

        return resultado;
    }

    /**
     * An out-of-range position returns false instead of throwing, and the bound is written as a
     * subtraction so it cannot overflow.
     */
    public boolean coincideEn(int posicion, byte[] valor) {
        if (posicion < 0 || posicion > datos.length - valor.length) {
            return false;
        }

        for (int indice = 0; indice < valor.length; indice++) {
            if (datos[posicion + indice] != valor[indice]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks only the boundaries of a word starting at the cursor, using palabra only for its
     * length, so the caller must already have matched the bytes; buffer edges count as boundaries.
     */
    public boolean esPalabraDelimitada(byte[] palabra) {
        int inicio = cursor.getPosicion();
        int fin = inicio + palabra.length;

        if (inicio < 0 || fin > datos.length) {
            return false;
        }

        if (inicio > 0
                && !esDelimitador(datos[inicio - 1])
                && !esEspacio(datos[inicio - 1])) {
            return false;
        }

        if (fin < datos.length
                && !esDelimitador(datos[fin])
                && !esEspacio(datos[fin])) {
            return false;
        }

        return true;
    }

    /**
     * Same boundary test as esPalabraDelimitada, but at an absolute position instead of the
     * cursor.
     */
    public boolean esPalabraDelimitadaEn(int posicion, byte[] palabra) {
        int fin = posicion + palabra.length;

        if (posicion < 0 || fin > datos.length) {
            return false;
        }

        if (posicion > 0
                && !esDelimitador(datos[posicion - 1])
                && !esEspacio(datos[posicion - 1])) {
            return false;
        }

        if (fin < datos.length
                && !esDelimitador(datos[fin])
                && !esEspacio(datos[fin])) {
            return false;
        }

        return true;
    }

    // Clasificacion de bytes PDF.
    public boolean esDigito(byte caracter) {
        return caracter >= '0' && caracter <= '9';
    }

    /**
     * The six PDF white-space bytes: NUL, tab, LF, form feed, CR and space.
     */
    public boolean esEspacio(byte caracter) {
        return caracter == 0
                || caracter == '\t'
                || caracter == '\n'
                || caracter == '\f'
                || caracter == '\r'
                || caracter == ' ';
    }

    public boolean esFinLinea(byte caracter) {
        return caracter == '\r'
                || caracter == '\n';
    }

    /**
     * The PDF delimiter characters, which also end a token without any whitespace between.
     */
    public boolean esDelimitador(byte caracter) {
        return caracter == '('
                || caracter == ')'
                || caracter == '<'
                || caracter == '>'
                || caracter == '['
                || caracter == ']'
                || caracter == '{'
                || caracter == '}'
                || caracter == '/'
                || caracter == '%';
    }
}
