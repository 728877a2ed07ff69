package bo.firmadigital.jacobitus.firmador.comun;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Firmas de archivo: los primeros bytes que identifican su formato.
 */
public enum MagicBytes {

    PDF("%PDF-");

    private final byte[] bytes;

    /**
     * ISO-8859-1 turns each character of the marker into exactly one byte.
     */
    MagicBytes(String marca) {
        this.bytes = marca.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * True cuando el archivo comienza con esta firma; un archivo ilegible no la tiene.
     */
    public boolean is(File archivo) {
        try (InputStream is = new FileInputStream(archivo)) {
            // A file shorter than the marker yields fewer bytes, so the comparison fails rather
            // than throwing.
            return Arrays.equals(is.readNBytes(bytes.length), bytes);
        } catch (IOException ex) {
            return false;
        }
    }

}
