/*
 * Parses cross-reference data into the document model, covering both classic xref tables read from
 * the shared cursor and XRef streams supplied as already parsed objects. A table is read
 * subsection by subsection from fixed-width text lines. A stream's binary rows are copied from the
 * buffer using Length, Flate-decoded when needed (with predictor parameters handled by PDFBox),
 * and split into fields by the widths in W over the object ranges in Index. Each result becomes a
 * revision's main xref, or its update xref when one already exists, and a stream's dictionary also
 * serves as the revision's trailer.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.EntradaXref;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDiccionarioSimple;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfObjeto;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfRevision;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfStream;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfTrailer;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfXref;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;
import java.util.zip.InflaterInputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.FilterFactory;

public class AnalizadorPdfXref {
    private static final byte[] MARCA_XREF = "xref".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] MARCA_TRAILER = "trailer".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] MARCA_STARTXREF = "startxref".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] MARCA_EOF = "%%EOF".getBytes(StandardCharsets.ISO_8859_1);

    /** Buffer completo del PDF analizado. */
    private final byte[] datos;
    /** Cursor secuencial usado para recorrer el buffer. */
    private final Cursor cursor;
    /** Modelo documental donde se publican XRef tabla y streams decodificados. */
    private final PdfDocumento documento;
    /** Herramientas comunes PDF usadas por los analizadores. */
    private final Utilidades utilidades;
    /** Crea una nueva revisión para una tabla XRef encontrada en otra posición. */
    private final Function<Long, PdfRevision> creadorRevision;

    public AnalizadorPdfXref(byte[] datos, Cursor cursor, PdfDocumento documento,
                             Utilidades utilidades,
                             Function<Long, PdfRevision> creadorRevision) {
        this.datos = datos;
        this.cursor = cursor;
        this.documento = documento;
        this.utilidades = utilidades;
        this.creadorRevision = creadorRevision;
    }

    /**
     * Expects the cursor on the xref keyword. Each subsection header is a start number and a
     * count; for example "10 3" yields entries for objects 10, 11 and 12. Reading stops at a
     * delimited trailer or startxref keyword, at %%EOF, or at any non-digit byte.
     */
    public void analizarXref() {
        long posicion = cursor.getPosicion();
        PdfRevision revisionActual = obtenerRevisionActual();
        PdfXref xref = new PdfXref(PdfXref.Tipo.TABLA, posicion);

        cursor.avanzar(MARCA_XREF.length);
        utilidades.ignorarEspacios();

        while (cursor.hayDatos()
                && (!cursor.coincide(MARCA_TRAILER) || !utilidades.esPalabraDelimitada(MARCA_TRAILER))
                && (!cursor.coincide(MARCA_STARTXREF) || !utilidades.esPalabraDelimitada(MARCA_STARTXREF))
                && !cursor.coincide(MARCA_EOF)
                && utilidades.esDigito(cursor.mirarByte())) {

            int numeroInicial = utilidades.leerEntero();
            utilidades.ignorarEspacios();
            // A start number with no count after it ends the table without adding entries for that
            // header.
            if (!cursor.hayDatos() || !utilidades.esDigito(cursor.mirarByte())) {
                break;
            }

            int cantidad = utilidades.leerEntero();
            utilidades.ignorarHastaFinLinea();

            for (int indice = 0; indice < cantidad && cursor.hayDatos(); indice++) {
                EntradaXref entrada = leerEntradaXref(numeroInicial + indice);
                // A malformed line ends the current subsection early, but the outer loop still
                // tries to read another header from the cursor's position.
                if (entrada == null) {
                    break;
                }

                xref.agregarEntrada(entrada);
            }
        }

        xref.setPosicionFinal(cursor.getPosicion());
        // A table at a new offset, when the current revision already has an xref, is treated as an
        // incremental update, so a new revision is created through the supplied function. For
        // example, a revision holding a table at 500 plus a new table at 9000 gives a second
        // revision, while parsing the same offset again reuses the revision.
        if (revisionActual.getXref() != null && revisionActual.getPosicionXref() != posicion) {
            revisionActual = creadorRevision.apply(posicion);
        }

        revisionActual.setXref(xref);
        revisionActual.setPosicionXref(posicion);
    }

    /**
     * Null arguments are ignored. The first xref of a revision becomes its main one, and a later
     * stream is stored as the update xref. The stream dictionary becomes the trailer, and Prev is
     * kept when it is a non-negative integer.
     */
    public void registrarXrefStream(PdfRevision revision, PdfObjeto objeto) {
        if (revision == null || objeto == null) {
            return;
        }

        // El objeto XRef stream ya fue leído como PdfObjeto; convierte sus entradas al modelo propio.
        PdfXref xref = new PdfXref(PdfXref.Tipo.STREAM, objeto.getPosicionInicial());
        xref.setPosicionFinal(objeto.getPosicionFinal());
        leerEntradasXrefStream(objeto, xref);

        if (revision.getXref() == null) {
            revision.setXref(xref);
            revision.setPosicionXref(objeto.getPosicionInicial());
        } else {
            revision.setXrefActualizacion(xref);
        }

        PdfTrailer trailer = new PdfTrailer(objeto.getPosicionInicial(), objeto.getDiccionario());
        revision.setTrailer(trailer);

        String prev = objeto.getDiccionario().obtener("Prev");
        if (prev != null) {
            try {
                long posicionPrev = Long.parseLong(prev.trim());
                if (posicionPrev >= 0) {
                    revision.setPosicionPrev(posicionPrev);
                }
            } catch (NumberFormatException ignorado) {
                // Un Prev malformado no debe romper el analisis global de la revision.
            }
        }
    }

    /**
     * Any missing or invalid prerequisite returns with no entries. These are the dictionary, the
     * stream, Length, W with exactly three widths, Size within int range, readable data, and an
     * Index with an even number of values. Once rows are being read, entries added before a
     * problem are kept.
     */
    private void leerEntradasXrefStream(PdfObjeto objeto, PdfXref xref) {
        // Las entradas se derivan de Index (o de Size si falta), respetando los anchos de W.
        if (!objeto.tieneDiccionario() || !objeto.tieneStream()) {
            return;
        }

        PdfStream stream = objeto.getStream();
        Long longitud = stream.getLongitudDatos();
        if (longitud == null || longitud < 0) {
            return;
        }

        // W define cuántos bytes ocupan tipo, desplazamiento/objeto-contenedor e índice en cada entrada binaria.
        String wTexto = objeto.getDiccionario().obtener("W");
        if (wTexto == null) {
            return;
        }

        int[] w = extraerArrayEnteros(wTexto);
        if (w == null || w.length != 3) {
            return;
        }

        // Example: W [1 2 1] gives 4-byte rows. A zero total width would make every row empty, so
        // the method stops instead.
        int anchoRegistro = w[0] + w[1] + w[2];
        if (anchoRegistro <= 0) {
            return;
        }

        String sizeTexto = objeto.getDiccionario().obtener("Size");
        if (sizeTexto == null) {
            return;
        }

        long size;
        try {
            size = Long.parseLong(sizeTexto.trim());
        } catch (NumberFormatException excepcion) {
            return;
        }

        if (size < 0 || size > Integer.MAX_VALUE) {
            return;
        }

        byte[] datosStream = obtenerDatosStream(stream, longitud);
        if (datosStream == null) {
            return;
        }

        // Index permite repartir el cuerpo binario en subsecciones numéricas; sin Index vale {0, Size}.
        String indexTexto = objeto.getDiccionario().obtener("Index");
        long[] indices;
        if (indexTexto == null) {
            indices = new long[]{0, size};
        } else {
            indices = extraerArrayLongs(indexTexto);
            if (indices == null || indices.length == 0 || indices.length % 2 != 0) {
                return;
            }
        }

        // Solo se necesitan los bytes que describen las entradas declaradas en Index.
        long bytesNecesarios = 0;
        // This pass only sizes the decompression limit. With W [1 2 1] and Index [0 5 10 3] it
        // needs (5 + 3) × 4 = 32 bytes. An invalid pair stops the sum, and the total is capped at
        // Integer.MAX_VALUE so the int cast below cannot overflow.
        for (int indice = 0; indice < indices.length; indice += 2) {
            long numeroInicial = indices[indice];
            long cantidad = indices[indice + 1];
            if (numeroInicial < 0 || cantidad < 0
                    || numeroInicial > Integer.MAX_VALUE
                    || cantidad > Integer.MAX_VALUE) {
                break;
            }

            bytesNecesarios += cantidad * anchoRegistro;
            if (bytesNecesarios >= Integer.MAX_VALUE) {
                bytesNecesarios = Integer.MAX_VALUE;
                break;
            }
        }

        String filtro = objeto.getDiccionario().obtener("Filter");
        byte[] datosDescomprimidos;
        // Only a filter text exactly equal to /FlateDecode is decoded; any other value leaves the
        // raw copied bytes in place.
        if ("/FlateDecode".equals(filtro)) {
            datosDescomprimidos = descomprimirFlate(datosStream, objeto.getDiccionario().obtener("DecodeParms"),
                    (int) bytesNecesarios);
        } else {
            datosDescomprimidos = datosStream;
        }

        if (datosDescomprimidos == null) {
            return;
        }

        // Rows are consumed back to back across all subsections, so posicionDatos carries over
        // from one Index pair to the next.
        int posicionDatos = 0;

        for (int indice = 0; indice < indices.length; indice += 2) {
            long numeroInicial = indices[indice];
            long cantidad = indices[indice + 1];
            if (numeroInicial < 0 || cantidad < 0
                    || numeroInicial > Integer.MAX_VALUE
                    || cantidad > Integer.MAX_VALUE) {
                // Enteros negativos o demasiado grandes son inválidos; se detiene la lectura.
                return;
            }

            for (int i = 0; i < cantidad; i++) {
                if (posicionDatos + anchoRegistro > datosDescomprimidos.length) {
                    // Si el stream no trae todos los bytes prometidos, se conservan las entradas ya leídas.
                    return;
                }

                int numeroObjeto = (int) numeroInicial + i;
                EntradaXref entrada = construirEntradaXrefStream(numeroObjeto, w, datosDescomprimidos, posicionDatos);
                // An unknown entry type stops the whole read, keeping the entries already added.
                if (entrada == null) {
                    return;
                }

                xref.agregarEntrada(entrada);
                posicionDatos += anchoRegistro;
            }
        }
    }

    /**
     * Reads the three big-endian fields of one row starting at posicion. When W gives the type
     * field zero width, the type defaults to 1 (in-use object). Types other than 0, 1 and 2 yield
     * null.
     */
    private EntradaXref construirEntradaXrefStream(int numeroObjeto, int[] w, byte[] datosStream,
                                                   int posicion) {
        long tipo = leerCampoXref(datosStream, posicion, w[0]);
        long campo2 = leerCampoXref(datosStream, posicion + w[0], w[1]);
        long campo3 = leerCampoXref(datosStream, posicion + w[0] + w[1], w[2]);

        if (w[0] == 0) {
            tipo = 1L;
        }

        // Tipo 0 = objeto libre, tipo 1 = objeto no comprimido en archivo, tipo 2 = objeto dentro de ObjStm.
        if (tipo == 0L) {
            // For free entries, the second field is stored as the offset and the third as the
            // generation, the same layout used for in-use objects.
            EntradaXref entrada = new EntradaXref(numeroObjeto, (int) campo3, EntradaXref.Tipo.LIBRE);
            entrada.setDesplazamiento(campo2);
            return entrada;
        } else if (tipo == 1L) {
            EntradaXref entrada = new EntradaXref(numeroObjeto, (int) campo3, EntradaXref.Tipo.OBJETO);
            entrada.setDesplazamiento(campo2);
            return entrada;
        } else if (tipo == 2L) {
            // En tipo 2, el segundo campo guarda el objeto contenedor ObjStm y el tercero el índice dentro de ese ObjStm.
            EntradaXref entrada = new EntradaXref(numeroObjeto, 0, EntradaXref.Tipo.OBJETO_COMPRIMIDO);
            // Compressed objects get generation 0, and the container object number is also copied
            // into the offset field.
            entrada.setDesplazamiento(campo2);
            entrada.setNumeroObjetoContenedor((int) campo2);
            entrada.setIndiceObjeto((int) campo3);
            return entrada;
        }

        return null;
    }

    /**
     * Combines longitud bytes into an unsigned big-endian number; for example, bytes 0x01 0x2C
     * give 300. A zero width returns 0 without reading the array, and the caller checks beforehand
     * that the whole row lies inside the array.
     */
    private long leerCampoXref(byte[] datos, int posicion, int longitud) {
        if (longitud == 0) {
            return 0;
        }

        long resultado = 0;
        for (int i = 0; i < longitud; i++) {
            resultado = (resultado << 8) | (datos[posicion + i] & 0xFFL);
        }

        return resultado;
    }

    /**
     * Returns null when the Length range starts before the buffer, ends past it, or exceeds int
     * range. Otherwise it returns a copy of the undecoded bytes starting at the stream's data
     * position.
     */
    private byte[] obtenerDatosStream(PdfStream stream, Long longitud) {
        long inicio = stream.getPosicionDatos();
        long fin = inicio + longitud;
        // PdfStream ya conoce la posición binaria real; aquí se valida /Length antes de copiar bytes crudos.
        if (inicio < 0 || fin < inicio || fin > datos.length || fin > Integer.MAX_VALUE) {
            return null;
        }

        byte[] resultado = new byte[longitud.intValue()];
        System.arraycopy(datos, (int) inicio, resultado, 0, longitud.intValue());
        return resultado;
    }

    /**
     * Returns the inflated bytes truncated to limite, or null when decoding or parsing DecodeParms
     * fails. The overridden write methods drop everything past limite, so even the PDFBox decoder,
     * which writes without a size check, cannot grow the buffer beyond what the declared entries
     * need.
     */
    private byte[] descomprimirFlate(byte[] datosComprimidos, String parametrosTexto, int limite) {
        try {
            // La salida conserva como máximo los bytes que ocupan las entradas declaradas.
            ByteArrayOutputStream salida = new ByteArrayOutputStream() {
                @Override
                public synchronized void write(int b) {
                    if (count < limite) {
                        super.write(b);
                    }
                }

                @Override
                public synchronized void write(byte[] b, int off, int len) {
                    int disponible = limite - count;
                    if (disponible > 0) {
                        super.write(b, off, Math.min(len, disponible));
                    }
                }
            };
            // A DecodeParms text that reads null after trimming is treated the same as an absent
            // one.
            if (parametrosTexto == null || "null".equals(parametrosTexto.trim())) {
                // Sin DecodeParms basta con Flate estándar.
                try (InflaterInputStream entrada = new InflaterInputStream(new ByteArrayInputStream(datosComprimidos))) {
                    byte[] buffer = new byte[1024];
                    int cantidad;
                    // Reading stops once limite bytes are stored, so compressed data beyond the
                    // needed rows is never inflated.
                    while (salida.size() < limite && (cantidad = entrada.read(buffer)) != -1) {
                        salida.write(buffer, 0, cantidad);
                    }
                }
                return salida.toByteArray();
            }

            byte[] parametrosBytes = parametrosTexto.getBytes(StandardCharsets.ISO_8859_1);
            // DecodeParms puede traer predictor PNG/TIFF; se analiza su diccionario para pasarlo a PDFBox.
            Cursor cursorParametros = new Cursor(parametrosBytes);
            // The parameter text gets its own cursor and utilities, so the main cursor over the
            // file does not move.
            PdfDiccionarioSimple parametros = new AnalizadorDiccionario(parametrosBytes, cursorParametros,
                    new Utilidades(parametrosBytes, cursorParametros)).leerDiccionarioSimple();
            if (parametros == null) {
                return null;
            }

            COSDictionary decodeParms = new COSDictionary();
            // Un valor no numérico lanza NumberFormatException, capturada como IllegalArgumentException.
            for (String clave : new String[]{"Predictor", "Columns", "Colors", "BitsPerComponent"}) {
                String valor = parametros.obtener(clave);
                if (valor != null) {
                    decodeParms.setInt(COSName.getPDFName(clave), Integer.parseInt(valor.trim()));
                }
            }

            COSDictionary diccionario = new COSDictionary();
            diccionario.setItem(COSName.FILTER, COSName.FLATE_DECODE);
            diccionario.setItem(COSName.DECODE_PARMS, decodeParms);
            // The last argument is the filter index, 0 for the single FlateDecode filter set in
            // the dictionary above.
            FilterFactory.INSTANCE.getFilter(COSName.FLATE_DECODE).decode(
                    new ByteArrayInputStream(datosComprimidos),
                    salida,
                    diccionario,
                    0);
            return salida.toByteArray();
        } catch (IOException | IllegalArgumentException excepcion) {
            return null;
        }
    }

    /**
     * Works like extraerArrayLongs, but rejects the whole array by returning null when any value
     * is negative or beyond int range.
     */
    private int[] extraerArrayEnteros(String texto) {
        long[] valores = extraerArrayLongs(texto);
        if (valores == null || valores.length > Integer.MAX_VALUE) {
            return null;
        }

        int[] resultado = new int[valores.length];
        for (int i = 0; i < valores.length; i++) {
            if (valores[i] < 0 || valores[i] > Integer.MAX_VALUE) {
                return null;
            }

            resultado[i] = (int) valores[i];
        }

        return resultado;
    }

    /**
     * Parses a bracketed list of whitespace-separated integers. For example, "[0 5 10 3]" gives
     * {0, 5, 10, 3} and "[]" gives an empty array, while text without brackets or with any
     * non-integer item gives null.
     */
    private long[] extraerArrayLongs(String texto) {
        if (texto == null) {
            return null;
        }

        String valor = texto.trim();
        if (!valor.startsWith("[") || !valor.endsWith("]")) {
            return null;
        }

        String contenido = valor.substring(1, valor.length() - 1).trim();
        if (contenido.isEmpty()) {
            return new long[0];
        }

        String[] partes = contenido.split("\\s+");
        long[] resultado = new long[partes.length];
        try {
            for (int i = 0; i < partes.length; i++) {
                resultado[i] = Long.parseLong(partes[i]);
            }
        } catch (NumberFormatException excepcion) {
            return null;
        }

        return resultado;
    }

    /**
     * Reads one classic entry line from the cursor, scanning at most 40 bytes for the end of line,
     * then leaves the cursor after the line break. For example, "0000000017 00000 n" gives offset
     * 17, generation 0 and an in-use entry, and a final f marks a free entry.
     */
    private EntradaXref leerEntradaXref(int numeroObjeto) {
        int posicionInicio = cursor.getPosicion();
        int limite = Math.min(datos.length, posicionInicio + 40);
        int posicion = posicionInicio;
        while (posicion < limite && !utilidades.esFinLinea(datos[posicion])) {
            posicion++;
        }

        int posicionFin = posicion;
        String linea = new String(datos, posicionInicio, posicionFin - posicionInicio, StandardCharsets.ISO_8859_1);
        cursor.posicionar(posicionFin);
        utilidades.ignorarFinLinea();

        // Cada entrada clásica tiene formato fijo: 10 dígitos, espacio, 5 dígitos, espacio y el tipo.
        if (linea.length() < 18) {
            return null;
        }

        String desplazamientoTexto = linea.substring(0, 10);
        String generacionTexto = linea.substring(11, 16);
        String tipoTexto = linea.substring(17, 18);
        // The fields must be separated by spaces at character positions 10 and 16 (counting from
        // zero); any other character there rejects the line.
        if (linea.charAt(10) != ' ' || linea.charAt(16) != ' ') {
            return null;
        }

        if (!"n".equals(tipoTexto) && !"f".equals(tipoTexto)) {
            return null;
        }

        try {
            long desplazamiento = Long.parseLong(desplazamientoTexto);
            int generacion = Integer.parseInt(generacionTexto);
            EntradaXref.Tipo tipoEntrada = "n".equals(tipoTexto) ? EntradaXref.Tipo.OBJETO : EntradaXref.Tipo.LIBRE;
            EntradaXref entrada = new EntradaXref(numeroObjeto, generacion, tipoEntrada);
            entrada.setDesplazamiento(desplazamiento);
            return entrada;
        } catch (NumberFormatException excepcion) {
            return null;
        }
    }

    /**
     * Creates and registers a first revision at the header position when the document has none;
     * otherwise returns the last revision added.
     */
    private PdfRevision obtenerRevisionActual() {
        if (documento.cantidadRevisiones() == 0) {
            PdfRevision revision = new PdfRevision(documento.getPosicionCabecera());
            documento.agregarRevision(revision);
            return revision;
        }

        return documento.getRevisiones().get(documento.cantidadRevisiones() - 1);
    }
}
