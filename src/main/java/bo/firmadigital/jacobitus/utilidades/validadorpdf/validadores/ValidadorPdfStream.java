package bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDiccionarioSimple;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfObjeto;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfRevision;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfStream;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.Incidencia;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.ResultadoValidacion;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.SeveridadEnum;

/**
 * Validador de streams PDF.
 *
 * <p>Este validador verifica la estructura mínima de todos los objetos PDF que
 * contienen streams. Se limita a validar la presencia del diccionario, la
 * entrada {@code /Length}, el marcador {@code endstream} y la coincidencia entre
 * la longitud declarada y la longitud real de los datos.</p>
 *
 * <p>La verificación incluye streams que utilizan filtros, streams que no
 * utilizan filtros y streams identificados como metadata, incluyendo
 * {@code /Metadata}.</p>
 *
 * <p>No realiza cifrado, descompresión ni decodificación de filtros.</p>
 */
public class ValidadorPdfStream implements IValidadorPdf
{
    /**
     * Nombre lógico del validador.
     *
     * <p>Se transmite como componente emisor de las incidencias encontradas.</p>
     */
    private static final String NOMBRE_VALIDADOR = "ValidadorPdfStream";

    /**
     * Constructor sin argumentos.
     */
    public ValidadorPdfStream()
    {
    }

    /**
     * Only objects that report a stream are examined; all other objects are left to other
     * validators.
     */
    @Override
    public ResultadoValidacion validar(PdfDocumento documento)
    {
        ResultadoValidacion resultado = new ResultadoValidacion();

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

        for (PdfRevision revision : documento.getRevisiones())
        {
            if (revision == null)
            {
                continue;
            }

            for (PdfObjeto objeto : revision.getObjetos())
            {
                if (objeto == null || !objeto.tieneStream())
                {
                    continue;
                }

                validarObjetoStream(documento, objeto, resultado);
            }
        }

        return resultado;
    }

    /**
     * Valida la estructura mínima de un objeto que contiene stream.
     *
     * @param documento documento PDF que contiene el objeto validado.
     * @param objeto objeto PDF que contiene el stream.
     * @param resultado acumulador de resultados de la validación.
     */
    private void validarObjetoStream(PdfDocumento documento, PdfObjeto objeto, ResultadoValidacion resultado)
    {
        PdfStream stream = objeto.getStream();

        // tieneStream() can be true while getStream() returns null, so this case is reported
        // instead of dereferenced.
        if (stream == null)
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto " + objeto.getNumeroObjeto() + " " +
                    objeto.getGeneracion() +
                    " indica contener un stream pero el stream " +
                    "no está disponible.",
                    objeto.getPosicionInicial()));

            return;
        }

        if (!objeto.tieneDiccionario())
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto " + objeto.getNumeroObjeto() + " " +
                    objeto.getGeneracion() +
                    " contiene un stream pero no contiene un diccionario.",
                    objeto.getPosicionInicial()));

            return;
        }

        PdfDiccionarioSimple diccionario = objeto.getDiccionario();

        // Presence of the key and a non-blank value are checked separately, giving distinct
        // messages for each case.
        if (!diccionario.contiene("Length"))
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto " + objeto.getNumeroObjeto() + " " +
                    objeto.getGeneracion() +
                    " contiene un stream pero no contiene la entrada /Length.",
                    objeto.getPosicionInicial()));

            return;
        }

        String valorLength =
            diccionario.obtener("Length");

        if (valorLength == null || valorLength.trim().isEmpty())
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Length del objeto " +
                    objeto.getNumeroObjeto() + " " +
                    objeto.getGeneracion() +
                    " no contiene un valor.",
                    objeto.getPosicionInicial()));

            return;
        }

        // A length already resolved by the parser takes precedence; the raw /Length text is parsed
        // only as a fallback.
        Long longitudDeclarada = stream.getLongitudDeclarada();

        if (longitudDeclarada == null)
        {
            longitudDeclarada =
                resolverLongitudDeclarada(
                    documento,
                    valorLength);
        }

        if (longitudDeclarada == null)
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Length del objeto " +
                    objeto.getNumeroObjeto() + " " +
                    objeto.getGeneracion() +
                    " no contiene un entero válido: " +
                    valorLength.trim(),
                    objeto.getPosicionInicial()));

            return;
        }

        // A missing endstream is reported without returning, so the length comparison below still
        // runs for the same object.
        if (!stream.isEndstreamEncontradoEnPosicionEsperada())
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El stream del objeto " +
                    objeto.getNumeroObjeto() + " " +
                    objeto.getGeneracion() +
                    " no contiene un marcador endstream.",
                    objeto.getPosicionInicial()));
        }

        Long longitudReal =
            stream.getLongitudDatosReal();

        if (longitudReal == null)
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "No fue posible determinar la longitud real " +
                    "del stream del objeto " +
                    objeto.getNumeroObjeto() + " " +
                    objeto.getGeneracion() + ".",
                    objeto.getPosicionInicial()));

            return;
        }

        // The comparison uses equals because both values are boxed Long; == would compare
        // references.
        if (!longitudDeclarada.equals(longitudReal))
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Length del objeto " +
                    objeto.getNumeroObjeto() + " " +
                    objeto.getGeneracion() +
                    " indica " + longitudDeclarada +
                    " bytes, pero el stream contiene realmente " +
                    longitudReal + " bytes.",
                    objeto.getPosicionInicial()));
        }
    }

    /**
     * Resuelve una longitud declarada en {@code /Length}.
     *
     * <p>Admite tanto una longitud directa como una longitud indirecta,
     * siempre que la referencia apunte a un objeto cuyo contenido simple sea un
     * entero válido.</p>
     *
     * @param documento documento que contiene el objeto validado.
     * @param valorLength valor crudo almacenado en {@code /Length}.
     *
     * @return longitud declarada o {@code null} si no fue posible resolverla.
     */
    private Long resolverLongitudDeclarada(PdfDocumento documento, String valorLength)
    {
        // A direct integer is tried first, and the indirect form "num gen R" is tried only when
        // that parse fails.
        String texto = valorLength.trim();

        try
        {
            long longitud =
                Long.parseLong(texto);

            // A negative length counts as unresolvable, so the caller reports it as an invalid
            // integer.
            if (longitud < 0)
            {
                return null;
            }

            return longitud;
        }
        catch (NumberFormatException excepcion)
        {
            String[] partes =
                texto.split("\\s+");

            // The reference must be exactly three whitespace-separated tokens ending in R, for
            // example "12 0 R".
            if (partes.length != 3 ||
                !"R".equals(partes[2]))
            {
                return null;
            }

            try
            {
                int numeroObjeto =
                    Integer.parseInt(partes[0]);

                int generacion =
                    Integer.parseInt(partes[1]);

                PdfObjeto objetoLongitud =
                    documento.buscarObjeto(
                        numeroObjeto,
                        generacion);

                if (objetoLongitud == null)
                {
                    return null;
                }

                // The referenced object must hold simple content; a dictionary or stream there
                // cannot give a length.
                if (!objetoLongitud.tieneContenidoSimple())
                {
                    return null;
                }

                String contenido =
                    objetoLongitud.getContenidoSimple();

                if (contenido == null)
                {
                    return null;
                }

                long longitud =
                    Long.parseLong(
                        contenido.trim());

                if (longitud < 0)
                {
                    return null;
                }

                return longitud;
            }
            catch (NumberFormatException excepcionReferencia)
            {
                return null;
            }
        }
    }
}
