/*
 * Checks that the data of each filtered stream in a parsed PDF can actually be decoded, decrypting
 * the data first when the document is encrypted. validar detects encryption from any revision
 * trailer that holds /Encrypt, builds one PdfCifradorStandardR2 shared by all objects, and stops
 * with a single error if authentication fails. It then visits every stream object except the one
 * referenced by /Encrypt. validarObjetoStream decrypts the data, then applies the ASCII85 decoder
 * and/or the Flate check according to the /Filter text, reporting at most one error per object at
 * the first step that fails. Flate is only tested for completeness: decompressed bytes go into a
 * throwaway buffer and are never returned.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfObjeto;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfRevision;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfStream;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfTrailer;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.Incidencia;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.ResultadoValidacion;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.SeveridadEnum;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.util.PdfCifradorStandardR2;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Validador de decodificación de streams PDF.
 *
 * <p>Este validador toma los datos físicos de cada stream PDF y, según la
 * entrada {@code /Filter}, aplica la decodificación correspondiente para
 * determinar si el stream puede ser decodificado correctamente.</p>
 *
 * <p>Soporta los filtros {@code /FlateDecode} y {@code /ASCII85Decode},
 * incluyendo su combinación; cuando ambos están presentes se aplica primero
 * {@code /ASCII85Decode} y luego {@code /FlateDecode}.</p>
 *
 * <p>No modifica el documento ni persiste resultados.</p>
 */
public class ValidadorPdfStreamFilter implements IValidadorPdf
{
    /**
     * Nombre lógico del validador.
     */
    private static final String NOMBRE_VALIDADOR =
        "ValidadorPdfStreamFilter";

    // ==========================================================
    // CONSTRUCTOR
    // ==========================================================

    /**
     * Constructor sin argumentos.
     */
    public ValidadorPdfStreamFilter()
    {
    }

    // ==========================================================
    // MÉTODOS PÚBLICOS
    // ==========================================================

    @Override
    public ResultadoValidacion validar(PdfDocumento documento)
    {
        // Every incidence from this run is gathered in this one result, which is returned at the
        // end.
        ResultadoValidacion resultado =
            new ResultadoValidacion();

        // A null document yields a single error with no position, and no streams are examined.
        if (documento == null)
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El documento PDF es nulo.",
                    null));

            return resultado;
        }

        // The cifrador stays null for unencrypted documents; validarObjetoStream treats null as
        // "skip decryption".
        PdfCifradorStandardR2 cifrador = null;

        // A single revision whose trailer has /Encrypt is enough to require decryption for the
        // streams of all revisions.
        if (estaCifrado(documento))
        {
            cifrador =
                new PdfCifradorStandardR2(documento);

            // Only the password given here is tried. If it fails, the run ends with one
            // document-level error, since no stream could be decrypted to test its filters.
            if (!cifrador.autenticar(""))
            {
                resultado.agregarIncidencia(
                    new Incidencia(
                        SeveridadEnum.ERROR,
                        NOMBRE_VALIDADOR,
                        "El documento PDF está cifrado y no fue posible autenticarlo con la contraseña vacía.",
                        null));

                return resultado;
            }
        }

        // Revisions are walked in order, and null revisions are skipped.
        for (PdfRevision revision :
             documento.getRevisiones())
        {
            if (revision == null)
            {
                continue;
            }

            for (PdfObjeto objeto :
                 revision.getObjetos())
            {
                // Non-stream objects are skipped, and so is the object named by a trailer's
                // /Encrypt reference, so that object never reaches decryption or decoding.
                if (objeto == null ||
                    !objeto.tieneStream() ||
                    esObjetoCifrado(
                        documento,
                        objeto))
                {
                    continue;
                }

                // The same cifrador instance, or null, is passed for every object.
                validarObjetoStream(
                    documento,
                    objeto,
                    cifrador,
                    resultado);
            }
        }

        return resultado;
    }

    // ==========================================================
    // VALIDACIÓN POR OBJETO
    // ==========================================================

    private void validarObjetoStream(PdfDocumento documento, PdfObjeto objeto, PdfCifradorStandardR2 cifrador, ResultadoValidacion resultado)
    {
        // Without a dictionary there is no /Filter to read. ValidadorPdfStream reports the missing
        // dictionary, so it is skipped silently here.
        if (!objeto.tieneDiccionario())
        {
            return;
        }

        // This is the raw text of /Filter, either a single name or an array written as text; the
        // filters are later found in it by substring search.
        String filtro =
            objeto
                .getDiccionario()
                .obtener("Filter");

        // Unfiltered streams have nothing to decode and add no incidence.
        if (filtro == null ||
            filtro.trim().isEmpty())
        {
            return;
        }

        PdfStream stream =
            objeto.getStream();

        // A stream flag without a stream object is reported by ValidadorPdfStream, so it is
        // skipped here.
        if (stream == null)
        {
            return;
        }

        byte[] datosReales =
            stream.getDatosReales();

        // Missing physical bytes prevent any decoding, so the object is reported and left.
        if (datosReales == null)
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "No fue posible obtener los datos del " +
                    "stream del objeto " +
                    objeto.getNumeroObjeto() + " " +
                    objeto.getGeneracion() +
                    " para su decodificación.",
                    objeto.getPosicionInicial()));

            return;
        }

        byte[] datosDecodificados =
            datosReales;

        // Decryption runs before any filter because PDF encryption wraps the bytes that were
        // already filtered.
        if (cifrador != null)
        {
            try
            {
                // Any runtime failure in the cifrador becomes an error that includes its message,
                // and decoding is not attempted.
                datosDecodificados =
                    cifrador.descifrarStream(
                        objeto,
                        datosDecodificados);
            }
            catch (RuntimeException excepcion)
            {
                resultado.agregarIncidencia(
                    new Incidencia(
                        SeveridadEnum.ERROR,
                        NOMBRE_VALIDADOR,
                        "No fue posible descifrar el stream " +
                        "del objeto " +
                        objeto.getNumeroObjeto() + " " +
                        objeto.getGeneracion() + ": " +
                        excepcion.getMessage(),
                        objeto.getPosicionInicial()));

                return;
            }
        }

        // Matching is by substring. ASCII85 runs before Flate when it comes first or alone; when
        // Flate comes first, only Flate is checked, since its decompressed bytes are discarded.
        int posicionFlate =
            filtro.indexOf(
                "/FlateDecode");

        int posicionAscii85 =
            filtro.indexOf(
                "/ASCII85Decode");

        // For "[/ASCII85Decode /FlateDecode]", posicionAscii85 (1) is less than posicionFlate
        // (17), so ASCII85 runs first and Flate then receives its output.
        if (posicionAscii85 >= 0 &&
            (posicionFlate < 0 ||
             posicionFlate > posicionAscii85))
        {
            datosDecodificados =
                decodificarAscii85(
                    datosDecodificados);

            // A null return means the ASCII85 text was malformed; the method returns, so Flate is
            // not tried on undecodable input.
            if (datosDecodificados == null)
            {
                resultado.agregarIncidencia(
                    new Incidencia(
                        SeveridadEnum.ERROR,
                        NOMBRE_VALIDADOR,
                        "No fue posible decodificar el stream " +
                        "del objeto " +
                        objeto.getNumeroObjeto() + " " +
                        objeto.getGeneracion() +
                        " mediante el filtro /ASCII85Decode.",
                        objeto.getPosicionInicial()));

                return;
            }
        }

        // Flate receives either the ASCII85 output or the (possibly decrypted) physical bytes.
        if (filtro.contains(
            "/FlateDecode"))
        {
            byte[] datosDescomprimidos =
                descomprimirFlate(
                    objeto,
                    datosDecodificados);

            // Only failure is recorded; a successful decompression adds nothing to the result.
            if (datosDescomprimidos == null)
            {
                resultado.agregarIncidencia(
                    new Incidencia(
                        SeveridadEnum.ERROR,
                        NOMBRE_VALIDADOR,
                        "No fue posible decodificar el stream " +
                        "del objeto " +
                        objeto.getNumeroObjeto() + " " +
                        objeto.getGeneracion() +
                        " mediante el filtro /FlateDecode.",
                        objeto.getPosicionInicial()));
            }
        }
    }

    // ==========================================================
    // DETECCIÓN DE CIFRADO STANDARD
    // ==========================================================

    /**
     * Determina si el objeto corresponde al diccionario principal
     * de cifrado definido en el trailer.
     *
     * @param documento documento completo.
     * @param objeto objeto evaluado.
     * @return true si el objeto es el diccionario /Encrypt.
     */
    private boolean esObjetoCifrado(PdfDocumento documento, PdfObjeto objeto)
    {
        // Defensive guard; with no document or object there is nothing to match.
        if (documento == null ||
            objeto == null)
        {
            return false;
        }

        // Every revision's trailer is inspected, and the first reference that matches the object's
        // number and generation returns true.
        for (PdfRevision revision :
             documento.getRevisiones())
        {
            if (revision == null)
            {
                continue;
            }

            PdfTrailer trailer =
                revision.getTrailer();

            if (trailer == null ||
                !trailer.contiene("Encrypt"))
            {
                continue;
            }

            String referenciaTexto =
                trailer.obtener("Encrypt");

            if (referenciaTexto == null)
            {
                continue;
            }

            // A value such as "12 0 R" splits into "12", "0" and "R", which identifies object 12,
            // generation 0.
            String[] partes =
                referenciaTexto
                    .trim()
                    .split("\\s+");

            // At least three tokens are needed and extra tokens are ignored; a direct dictionary
            // value has no "R" and never matches any object.
            if (partes.length >= 3 &&
                "R".equals(partes[2]))
            {
                try
                {
                    int numero =
                        Integer.parseInt(partes[0]);

                    int generacion =
                        Integer.parseInt(partes[1]);

                    if (objeto.getNumeroObjeto() == numero &&
                        objeto.getGeneracion() == generacion)
                    {
                        return true;
                    }
                }
                catch (
                    NumberFormatException excepcion)
                {
                    // Sigue con la siguiente revisión.
                }
            }
        }

        return false;
    }

    /**
     * Only the presence of the Encrypt key matters here; its value is not parsed.
     */
    private boolean estaCifrado(PdfDocumento documento)
    {
        if (documento == null)
        {
            return false;
        }

        for (PdfRevision revision :
             documento.getRevisiones())
        {
            if (revision == null)
            {
                continue;
            }

            PdfTrailer trailer =
                revision.getTrailer();

            if (trailer != null &&
                trailer.contiene("Encrypt"))
            {
                return true;
            }
        }

        return false;
    }

    // ==========================================================
    // ASCII85DECODE
    // ==========================================================

    /**
     * Decodifica datos binarios utilizando el filtro
     * {@code /ASCII85Decode}.
     *
     * @param datos datos codificados.
     * @return datos decodificados o null si son inválidos.
     */
    private byte[] decodificarAscii85(byte[] datos)
    {
        if (datos == null)
        {
            return null;
        }

        try
        {
            // Decoded bytes accumulate here and are returned only when the "~>" terminator is
            // reached.
            ByteArrayOutputStream salida =
                new ByteArrayOutputStream();

            int indice = 0;

            // Each pass decodes one 'z', one full five-digit group, or a final partial group
            // followed by the terminator.
            while (indice < datos.length)
            {
                // Whitespace between groups is ignored.
                while (indice < datos.length &&
                    Character.isWhitespace(
                        (char) (datos[indice] & 0xFF)))
                {
                    indice++;
                }

                // Data that ends with only whitespace left, without "~>", is treated as invalid.
                if (indice >= datos.length)
                {
                    return null;
                }

                // A terminator at a group boundary ends decoding with the bytes produced so far;
                // anything after it is ignored.
                if (indice + 1 < datos.length &&
                    datos[indice] == '~' &&
                    datos[indice + 1] == '>')
                {
                    return salida.toByteArray();
                }

                // 'z' stands for four zero bytes and is recognized only at the start of a group.
                if (datos[indice] == 'z')
                {
                    salida.write(0);
                    salida.write(0);
                    salida.write(0);
                    salida.write(0);

                    indice++;
                    continue;
                }

                // The group holds up to five base-85 digit values, each from 0 to 84.
                int[] grupo =
                    new int[5];

                int cantidad = 0;

                // Digits are collected until five are held, and whitespace inside a group is
                // skipped.
                while (cantidad < 5 &&
                    indice < datos.length)
                {
                    int valor =
                        datos[indice] & 0xFF;

                    if (Character.isWhitespace(
                        (char) valor))
                    {
                        indice++;
                        continue;
                    }

                    // A '~' is valid only as the first half of "~>"; a lone '~' makes the data
                    // invalid.
                    if (valor == '~')
                    {
                        if (indice + 1 < datos.length &&
                            datos[indice + 1] == '>')
                        {
                            indice += 2;

                            if (cantidad == 0)
                            {
                                return
                                    salida.toByteArray();
                            }

                            // A single leftover digit cannot encode even one byte, so it is
                            // rejected.
                            if (cantidad == 1)
                            {
                                return null;
                            }

                            // Missing digits are padded with 'u' (digit value 84). With 3 digits,
                            // two padding values are added and 2 bytes are kept.
                            for (int i = cantidad;
                                 i < 5;
                                 i++)
                            {
                                grupo[i] = 'u' - '!';
                            }

                            long valorGrupo = 0;

                            for (int i = 0;
                                 i < 5;
                                 i++)
                            {
                                valorGrupo =
                                    (valorGrupo * 85)
                                        + grupo[i];
                            }

                            byte[] cuatroBytes =
                                new byte[4];

                            cuatroBytes[0] =
                                (byte) (valorGrupo >> 24);

                            cuatroBytes[1] =
                                (byte) (valorGrupo >> 16);

                            cuatroBytes[2] =
                                (byte) (valorGrupo >> 8);

                            cuatroBytes[3] =
                                (byte) valorGrupo;

                            // n digits encode n - 1 bytes, so 2 digits give 1 byte, 3 give 2 and 4
                            // give 3, all taken from the high end.
                            for (int i = 0;
                                 i < cantidad - 1;
                                 i++)
                            {
                                salida.write(
                                    cuatroBytes[i]);
                            }

                            return
                                salida.toByteArray();
                        }

                        return null;
                    }

                    // Only characters '!' through 'u' (codes 33 to 117) are base-85 digits; any
                    // other character makes the data invalid.
                    if (valor < '!' ||
                        valor > 'u')
                    {
                        return null;
                    }

                    grupo[cantidad] =
                        valor - '!';

                    cantidad++;
                    indice++;
                }

                // Fewer than five digits means the input ended mid-group without a terminator.
                if (cantidad != 5)
                {
                    return null;
                }

                // The digits form a big-endian base-85 number; "!!!!#" gives 2, which is written
                // as 00 00 00 02.
                long valorGrupo = 0;

                for (int i = 0;
                     i < 5;
                     i++)
                {
                    valorGrupo =
                        (valorGrupo * 85)
                            + grupo[i];
                }

                // A group above 2^32 - 1 does not fit in four bytes and is invalid.
                if (valorGrupo > 0xFFFFFFFFL)
                {
                    return null;
                }

                // The bytes are written high byte first; write keeps only the low 8 bits of each
                // shifted value.
                salida.write(
                    (byte) (valorGrupo >> 24));

                salida.write(
                    (byte) (valorGrupo >> 16));

                salida.write(
                    (byte) (valorGrupo >> 8));

                salida.write(
                    (byte) valorGrupo);
            }

            // This is reached when the data ends right after a complete group, meaning "~>" never
            // appeared, which counts as invalid.
            return null;
        }
        catch (RuntimeException excepcion)
        {
            // Any runtime exception during decoding is reported to the caller as undecodable data.
            return null;
        }
    }

    // ==========================================================
    // FLATEDECODE
    // ==========================================================

    private byte[] descomprimirFlate(PdfObjeto objeto, byte[] datosComprimidos)
    {
        // An empty or missing input with a Flate filter counts as a decoding failure.
        if (datosComprimidos == null ||
            datosComprimidos.length == 0)
        {
            return null;
        }

        // The zlib-wrapped form, with its header and Adler-32 trailer, is tried first.
        ResultadoFlate resultadoZlib =
            intentarDescomprimirFlate(
                datosComprimidos,
                false);

        if (resultadoZlib.exitoso)
        {
            return resultadoZlib.datos;
        }

        /*
         * Si falla con cabecera zlib, se intenta como
         * deflate sin cabecera.
         */
        ResultadoFlate resultadoRaw =
            intentarDescomprimirFlate(
                datosComprimidos,
                true);

        // If both the zlib form and raw deflate fail, the caller receives null and reports the
        // object.
        if (resultadoRaw.exitoso)
        {
            return resultadoRaw.datos;
        }

        return null;
    }

    private ResultadoFlate intentarDescomprimirFlate(
        byte[] datosComprimidos,
        boolean raw)
    {
        // With raw set to true, the Inflater expects bare deflate data without the zlib header and
        // trailer.
        Inflater inflater =
            new Inflater(raw);

        try
        {
            inflater.setInput(
                datosComprimidos);

            /*
             * Solo se evalúa si el stream puede decodificarse,
             * por lo que los datos descomprimidos no se acumulan.
             */
            byte[] buffer =
                new byte[1024];

            // The loop inflates into a reused 1 KB buffer until the end of the deflate stream is
            // reached.
            while (!inflater.finished())
            {
                int cantidad =
                    inflater.inflate(buffer);

                // Output was produced, so there may be more to inflate.
                if (cantidad > 0)
                {
                    continue;
                }

                // Zero output without reaching the end means inflation stalled; the checks below
                // name the cause.
                if (!inflater.finished())
                {
                    if (inflater.needsDictionary())
                    {
                        return ResultadoFlate.error(
                            "El inflater requiere un diccionario.");
                    }

                    // The compressed data ran out before the deflate end marker, which happens
                    // with truncated data.
                    if (inflater.needsInput())
                    {
                        return ResultadoFlate.error(
                            "El inflater requiere más datos de entrada.");
                    }

                    return ResultadoFlate.error(
                        "El inflater se detuvo sin finalizar.");
                }

                // The end was reached on a call that produced no output, so decompression is
                // complete.
                break;
            }

            // Success carries an empty array, because callers only test the result for null.
            return ResultadoFlate.exito(
                new byte[0]);
        }
        catch (DataFormatException excepcion)
        {
            // Corrupt deflate data is turned into an error result that carries the exception class
            // and message.
            return ResultadoFlate.error(
                excepcion.getClass().getName()
                    + ": " + excepcion.getMessage());
        }
        catch (RuntimeException excepcion)
        {
            return ResultadoFlate.error(
                excepcion.getClass().getName()
                    + ": " + excepcion.getMessage());
        }
        finally
        {
            // end releases the Inflater's native memory, and it runs on every path, including
            // early returns.
            inflater.end();
        }
    }

    // ==========================================================
    // CLASE AUXILIAR DE RESULTADOS
    // ==========================================================

    private static class ResultadoFlate
    {
        /**
         * True only when the data was inflated to its end.
         */
        private final boolean exitoso;

        private final byte[] datos;

        private final String mensaje;

        private ResultadoFlate(boolean exitoso, byte[] datos, String mensaje)
        {
            this.exitoso = exitoso;
            this.datos = datos;
            this.mensaje = mensaje;
        }

        /**
         * Builds a successful result with the given bytes and no message.
         */
        private static ResultadoFlate exito(
            byte[] datos)
        {
            return new ResultadoFlate(
                true,
                datos,
                null);
        }

        /**
         * Builds a failed result with no data and the given description.
         */
        private static ResultadoFlate error(
            String mensaje)
        {
            return new ResultadoFlate(
                false,
                null,
                mensaje);
        }
    }
}
