/*
 * Decrypts PDF streams protected by the standard security handler at revision 2 with a 40-bit RC4
 * key. autenticar derives the document key from a password, the /O, /U and /P entries of the
 * encryption dictionary, and the first file ID. It first tries the password as the user password,
 * then as the owner password. Only a successful call stores the key and sets autenticado.
 * descifrarStream needs that prior success: it turns the stored key into a per-object key and runs
 * RC4 over the data.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.util;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDiccionarioSimple;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfObjeto;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfReferencia;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfRevision;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfTrailer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class PdfCifradorStandardR2 {

    // Relleno de contraseñas definido por el manejador de seguridad estándar de PDF
    private static final byte[] PASSWORD_PADDING = new byte[]{
            (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E,
            (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
            (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56,
            (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
            (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6,
            (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
            (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE,
            (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A
    };

    /**
     * Source of the revisions and trailers searched for /Encrypt and /ID, and of the object the
     * /Encrypt reference points to.
     */
    private final PdfDocumento documento;

    /**
     * The 5-byte document key; null until a call to autenticar succeeds.
     */
    private byte[] claveDocumento;

    /**
     * Set only on success. A later failed call returns false but leaves an earlier key and this
     * flag unchanged.
     */
    private boolean autenticado;

    public PdfCifradorStandardR2(PdfDocumento documento) {
        if (documento == null) {
            throw new IllegalArgumentException("El documento PDF no puede ser null");
        }

        this.documento = documento;
        this.claveDocumento = null;
        this.autenticado = false;
    }

    /**
     * A null password is treated as empty. Returns false without throwing when there is no usable
     * encryption dictionary or the setup is not Standard V1 R2. It also returns false when /O or
     * /U is not 32 bytes, /P is not an integer, or no ID is found.
     */
    public boolean autenticar(String contraseña) {
        if (contraseña == null) {
            contraseña = "";
        }

        PdfDiccionarioSimple cifrado = obtenerDiccionarioCifrado();

        if (cifrado == null) {
            return false;
        }

        if (!esConfiguracionR2Soportada(cifrado)) {
            return false;
        }

        byte[] o = obtenerBytes(cifrado.obtener("O"));
        byte[] u = obtenerBytes(cifrado.obtener("U"));
        Integer p = obtenerEntero(cifrado.obtener("P"));
        byte[] id = obtenerPrimerId();

        // 32 bytes are required because verificarUsuario compares /U with RC4 of the 32-byte
        // padding.
        if (o == null || o.length != 32 || u == null || u.length != 32 || p == null || id == null) {
            return false;
        }

        // First attempt: the password taken as the user password.
        byte[] clave = calcularClaveDocumento(contraseña, o, p, id);

        if (clave != null && verificarUsuario(clave, u)) {
            claveDocumento = clave;
            autenticado = true;
            return true;
        }

        // Se intenta como contraseña de propietario: se recupera la de usuario desde /O
        byte[] contraseniaUsuario = recuperarContraseniaUsuario(contraseña, o);

        if (contraseniaUsuario == null) {
            return false;
        }

        // ISO-8859-1 maps each byte to one char and back unchanged, so rellenarContrasenia
        // recovers exactly the 32 bytes taken from /O.
        String contraseñaUsuarioTexto = new String(contraseniaUsuario, StandardCharsets.ISO_8859_1);
        clave = calcularClaveDocumento(contraseñaUsuarioTexto, o, p, id);

        if (clave != null && verificarUsuario(clave, u)) {
            claveDocumento = clave;
            autenticado = true;
            return true;
        }

        return false;
    }

    public boolean estaAutenticado() {
        return autenticado;
    }

    /**
     * RC4 is symmetric, so this routine only reverses the encryption. Each object gets its own key
     * from its number and generation. Null data returns null, but the authentication and
     * null-object checks run first.
     */
    public byte[] descifrarStream(PdfObjeto objeto, byte[] datosCifrados) {
        if (!autenticado || claveDocumento == null) {
            throw new IllegalStateException("El documento no ha sido autenticado");
        }

        if (objeto == null) {
            throw new IllegalArgumentException("El objeto PDF no puede ser null");
        }

        if (datosCifrados == null) {
            return null;
        }

        byte[] claveObjeto = calcularClaveObjeto(objeto.getNumeroObjeto(), objeto.getGeneracion());
        return rc4(claveObjeto, datosCifrados);
    }

    /**
     * Walks the revisions in the order getRevisiones returns them. It returns the dictionary of
     * the first /Encrypt reference that parses and resolves to an object with a dictionary;
     * revisions failing any step are skipped.
     */
    private PdfDiccionarioSimple obtenerDiccionarioCifrado() {
        for (PdfRevision revision : documento.getRevisiones()) {
            if (revision == null) {
                continue;
            }

            PdfTrailer trailer = revision.getTrailer();

            if (trailer == null || !trailer.contiene("Encrypt")) {
                continue;
            }

            String referenciaTexto = trailer.obtener("Encrypt");
            PdfReferencia referencia = analizarReferencia(referenciaTexto);

            if (referencia == null) {
                continue;
            }

            PdfObjeto objetoCifrado = documento.buscarObjeto(referencia);

            if (objetoCifrado == null || !objetoCifrado.tieneDiccionario()) {
                continue;
            }

            return objetoCifrado.getDiccionario();
        }

        return null;
    }

    /**
     * Values are trimmed and compared as text, so "01" for /V or a missing /Filter makes the setup
     * unsupported.
     */
    private boolean esConfiguracionR2Soportada(PdfDiccionarioSimple cifrado) {
        String filter = cifrado.obtener("Filter");
        String version = cifrado.obtener("V");
        String revision = cifrado.obtener("R");

        if (filter == null || version == null || revision == null) {
            return false;
        }

        return "/Standard".equals(filter.trim())
                && "1".equals(version.trim())
                && "2".equals(revision.trim());
    }

    /**
     * MD5 over the padded password, /O, the four bytes of /P and the ID bytes, truncated to its
     * first 5 bytes (40 bits).
     */
    private byte[] calcularClaveDocumento(
            String contrasenia,
            byte[] o,
            int p,
            byte[] id
    ) {
        try {
            byte[] contraseniaRellenada = rellenarContrasenia(contrasenia);

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(contraseniaRellenada);
            md5.update(o);

            // /P en orden little-endian
            md5.update((byte) (p & 0xFF));
            // Example: p = -4 (0xFFFFFFFC) feeds FC, FF, FF, FF. The shifts keep the sign bits,
            // but & 0xFF keeps only the byte in each position.
            md5.update((byte) ((p >> 8) & 0xFF));
            md5.update((byte) ((p >> 16) & 0xFF));
            md5.update((byte) ((p >> 24) & 0xFF));

            md5.update(id);

            byte[] hash = md5.digest();

            // Clave de 40 bits
            return Arrays.copyOf(hash, 5);
        } catch (NoSuchAlgorithmException excepcion) {
            throw new IllegalStateException("El algoritmo MD5 no está disponible", excepcion);
        }
    }

    /**
     * For revision 2, the correct key encrypts the standard padding into exactly the 32 bytes
     * stored in /U.
     */
    private boolean verificarUsuario(byte[] clave, byte[] u) {
        byte[] resultado = rc4(clave, PASSWORD_PADDING);
        return Arrays.equals(resultado, u);
    }

    /**
     * The owner key is the first 5 bytes of MD5 over the padded owner password. RC4 with it turns
     * /O back into the padded user password, 32 bytes long. Passing those 32 bytes to
     * rellenarContrasenia adds no further padding.
     */
    private byte[] recuperarContraseniaUsuario(
            String contraseniaPropietario,
            byte[] o
    ) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] contraseniaRellenada = rellenarContrasenia(contraseniaPropietario);
            byte[] hash = md5.digest(contraseniaRellenada);

            byte[] clavePropietario = Arrays.copyOf(hash, 5);

            return rc4(clavePropietario, o);
        } catch (NoSuchAlgorithmException excepcion) {
            throw new IllegalStateException("El algoritmo MD5 no está disponible", excepcion);
        }
    }

    /**
     * Hashes the document key with the low 3 bytes of the object number and the low 2 bytes of the
     * generation, then keeps 10 bytes. Example: object 12, generation 0 adds 0C 00 00 00 00.
     * Higher bits are dropped, so objects 0x1000000 and 0 get the same key.
     */
    private byte[] calcularClaveObjeto(int numeroObjeto, int generacion) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(claveDocumento);

            md5.update((byte) (numeroObjeto & 0xFF));
            md5.update((byte) ((numeroObjeto >> 8) & 0xFF));
            md5.update((byte) ((numeroObjeto >> 16) & 0xFF));

            md5.update((byte) (generacion & 0xFF));
            md5.update((byte) ((generacion >> 8) & 0xFF));

            byte[] hash = md5.digest();

            // Longitud de la clave del documento (5) más 5 bytes
            return Arrays.copyOf(hash, 10);
        } catch (NoSuchAlgorithmException excepcion) {
            throw new IllegalStateException("El algoritmo MD5 no está disponible", excepcion);
        }
    }

    /**
     * Standard RC4: key scheduling over a 256-entry table, then each data byte XORed with the next
     * keystream byte. The same call encrypts and decrypts. The key must be non-empty, because the
     * index is taken modulo its length; callers here pass 5 or 10 bytes.
     */
    private byte[] rc4(byte[] clave, byte[] datos) {
        int[] s = new int[256];

        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }

        int j = 0;

        for (int i = 0; i < 256; i++) {
            j = (j + s[i] + (clave[i % clave.length] & 0xFF)) & 0xFF;

            int temporal = s[i];
            s[i] = s[j];
            s[j] = temporal;
        }

        byte[] resultado = new byte[datos.length];
        int i = 0;
        j = 0;

        for (int posicion = 0; posicion < datos.length; posicion++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;

            int temporal = s[i];
            s[i] = s[j];
            s[j] = temporal;

            int indice = (s[i] + s[j]) & 0xFF;
            resultado[posicion] = (byte) ((datos[posicion] & 0xFF) ^ s[indice]);
        }

        return resultado;
    }

    /**
     * Always returns 32 bytes. "abc" gives its 3 bytes followed by the first 29 padding bytes, and
     * input longer than 32 bytes is cut to 32. getBytes replaces characters outside ISO-8859-1
     * with '?'.
     */
    private byte[] rellenarContrasenia(String contrasenia) {
        byte[] entrada = contrasenia.getBytes(StandardCharsets.ISO_8859_1);
        byte[] resultado = new byte[32];

        int cantidad = Math.min(entrada.length, PASSWORD_PADDING.length);

        System.arraycopy(entrada, 0, resultado, 0, cantidad);

        if (cantidad < 32) {
            System.arraycopy(
                    PASSWORD_PADDING,
                    0,
                    resultado,
                    cantidad,
                    32 - cantidad
            );
        }

        return resultado;
    }

    /**
     * Returns null for missing or non-integer text: " -4 " gives -4, but "-4.0" gives null.
     */
    private Integer obtenerEntero(String valor) {
        if (valor == null) {
            return null;
        }

        try {
            return Integer.valueOf(valor.trim());
        } catch (NumberFormatException excepcion) {
            return null;
        }
    }

    /**
     * Text in parentheses is decoded as a literal string, and text in single angle brackets as
     * hex. The "<<" test keeps a dictionary from being read as hex. Anything else gives null.
     */
    private byte[] obtenerBytes(String valor) {
        if (valor == null) {
            return null;
        }

        String texto = valor.trim();

        if (texto.startsWith("(") && texto.endsWith(")")) {
            return decodificarCadenaLiteral(texto);
        }

        if (texto.startsWith("<") && texto.endsWith(">") && !texto.startsWith("<<")) {
            return decodificarHex(texto);
        }

        return null;
    }

    /**
     * Decodes the text between the outer parentheses. Known escapes map to their control bytes,
     * and an unknown escape keeps the character, so "\q" gives 'q'. A trailing lone backslash is
     * dropped. Each char is cast to one byte, keeping only its low 8 bits.
     */
    private byte[] decodificarCadenaLiteral(String valor) {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();

        int inicio = 1;
        int fin = valor.length() - 1;

        for (int i = inicio; i < fin; i++) {
            char caracter = valor.charAt(i);

            if (caracter != '\\') {
                salida.write((byte) caracter);
                continue;
            }

            if (i + 1 >= fin) {
                break;
            }

            i++;
            char siguiente = valor.charAt(i);

            switch (siguiente) {
                case 'n':
                    salida.write((byte) '\n');
                    break;
                case 'r':
                    salida.write((byte) '\r');
                    break;
                case 't':
                    salida.write((byte) '\t');
                    break;
                case 'b':
                    salida.write((byte) 0x08);
                    break;
                case 'f':
                    salida.write((byte) 0x0C);
                    break;
                case '(':
                    salida.write((byte) '(');
                    break;
                case ')':
                    salida.write((byte) ')');
                    break;
                case '\\':
                    salida.write((byte) '\\');
                    break;
                default:
                    // Secuencia octal de hasta tres dígitos
                    if (siguiente >= '0' && siguiente <= '7') {
                        int valorOctal = siguiente - '0';
                        int cantidad = 1;

                        while (cantidad < 3 && i + 1 < fin) {
                            char octal = valor.charAt(i + 1);

                            if (octal < '0' || octal > '7') {
                                break;
                            }

                            i++;
                            valorOctal = (valorOctal * 8) + (octal - '0');
                            cantidad++;
                        }

                        salida.write((byte) valorOctal);
                    } else {
                        salida.write((byte) siguiente);
                    }
                    break;
            }
        }

        return salida.toByteArray();
    }

    /**
     * Strips all whitespace and pads an odd digit count with 0, so "<ABC>" gives AB C0. Returns
     * null at the first non-hex character.
     */
    private byte[] decodificarHex(String valor) {
        String contenido = valor.substring(1, valor.length() - 1)
                .replaceAll("\\s+", "");

        if ((contenido.length() & 1) != 0) {
            contenido = contenido + "0";
        }

        byte[] resultado = new byte[contenido.length() / 2];

        for (int i = 0; i < resultado.length; i++) {
            int alto = Character.digit(contenido.charAt(i * 2), 16);
            int bajo = Character.digit(contenido.charAt(i * 2 + 1), 16);

            if (alto < 0 || bajo < 0) {
                return null;
            }

            resultado[i] = (byte) ((alto << 4) | bajo);
        }

        return resultado;
    }

    /**
     * Uses the first revision whose /ID holds a <...> hex string and decodes only the first one.
     * For example, "[<0A1B> <2C3D>]" gives 0A 1B.
     */
    private byte[] obtenerPrimerId() {
        for (PdfRevision revision : documento.getRevisiones()) {
            if (revision == null) {
                continue;
            }

            PdfTrailer trailer = revision.getTrailer();

            if (trailer == null || !trailer.contiene("ID")) {
                continue;
            }

            String id = trailer.obtener("ID");

            if (id == null) {
                continue;
            }

            int inicio = id.indexOf('<');

            if (inicio < 0) {
                continue;
            }

            int fin = id.indexOf('>', inicio + 1);

            if (fin < 0) {
                continue;
            }

            String primerId = id.substring(inicio, fin + 1);

            return obtenerBytes(primerId);
        }

        return null;
    }

    /**
     * Parses "12 0 R" into object 12, generation 0. Tokens after the third are ignored. Fewer than
     * three tokens, a third token other than R, or non-numeric parts give null.
     */
    private PdfReferencia analizarReferencia(String valor) {
        if (valor == null) {
            return null;
        }

        String[] partes = valor.trim().split("\\s+");

        if (partes.length < 3 || !"R".equals(partes[2])) {
            return null;
        }

        try {
            int numero = Integer.parseInt(partes[0]);
            int generacion = Integer.parseInt(partes[1]);

            return new PdfReferencia(numero, generacion);
        } catch (NumberFormatException excepcion) {
            return null;
        }
    }
}
