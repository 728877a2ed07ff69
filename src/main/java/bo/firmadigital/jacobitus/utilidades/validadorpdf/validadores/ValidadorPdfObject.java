/*
 * Checks the physical layout of every indirect object in every revision of a parsed PDF document
 * and collects the errors it finds in one ResultadoValidacion. validar walks the revisions and
 * their objects and passes each object, including null ones, to validarObjeto. validarObjeto runs
 * a fixed chain of checks: the start offset, then the end offset, both against the document
 * length, then the declared content length against the distance from the content start to the end
 * offset, and last whether non-empty content was recognized as a dictionary, a stream or simple
 * content. The chain stops at the first failure, so each object adds at most one incidence.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfObjeto;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfRevision;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.Incidencia;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.ResultadoValidacion;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.SeveridadEnum;

/**
 * Validador base de objetos PDF.
 *
 * <p>Este validador revisa que cada objeto indirecto del documento tenga
 * información válida de posición y longitud física. También verifica que el
 * contenido detectado corresponda a un diccionario, a un stream o a un contenido
 * simple reconocido por el sistema.</p>
 */
public class ValidadorPdfObject implements IValidadorPdf
{
    /**
     * Nombre lógico del validador.
     *
     * <p>Se transmite como componente emisor de las incidencias encontradas.</p>
     */
    private static final String NOMBRE_VALIDADOR = "ValidadorPdfObject";

    /**
     * Constructor sin argumentos.
     */
    public ValidadorPdfObject()
    {
    }

    @Override
    public ResultadoValidacion validar(PdfDocumento documento)
    {
        // A single accumulator is created per call and shared with validarObjeto, which appends to
        // it instead of returning its own result.
        ResultadoValidacion resultado = new ResultadoValidacion();

        // With no document there is nothing to walk, so the result holds exactly one error and
        // that error has no position.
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

        // Objects from every non-null revision are checked, so an object that appears again in a
        // later revision is validated once for each revision that contains it.
        for (PdfRevision revision : documento.getRevisiones())
        {
            if (revision == null)
            {
                continue;
            }

            for (PdfObjeto objeto : revision.getObjetos())
            {
                // Null objects are not filtered here because validarObjeto reports them itself.
                validarObjeto(documento, objeto, resultado);
            }
        }

        return resultado;
    }

    /**
     * Valida la información física de un objeto PDF.
     *
     * @param documento documento que contiene el objeto.
     * @param objeto objeto que se desea validar.
     * @param resultado acumulador de resultados de la validación.
     */
    public void validarObjeto(PdfDocumento documento, PdfObjeto objeto, ResultadoValidacion resultado)
    {
        // A null object gets its own error, and the method returns because every later check
        // dereferences it.
        if (objeto == null)
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "Se encontró un objeto PDF nulo.",
                    null));

            return;
        }

        long posicionInicial = objeto.getPosicionInicial();

        // Each failing check below records one error and returns, so later checks may assume the
        // earlier ones passed; for example, the order check can rely on both offsets being
        // non-negative.
        if (posicionInicial < 0)
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto " + objeto.getNumeroObjeto() + " " + objeto.getGeneracion() +
                        " tiene una posición inicial inválida: " + posicionInicial + ".",
                    posicionInicial));

            return;
        }

        long longitudDocumento = documento.getLongitudDocumento();

        // A negative document length means the length is unknown, and both upper-bound checks are
        // skipped. Otherwise valid offsets run from 0 to length - 1; with a length of 1000, a
        // start of 1000 is rejected.
        if (longitudDocumento >= 0 &&
            posicionInicial >= longitudDocumento)
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto " + objeto.getNumeroObjeto() + " " + objeto.getGeneracion() +
                        " comienza fuera de los límites del documento.",
                    posicionInicial));

            return;
        }

        long posicionFinal = objeto.getPosicionFinal();

        // A negative end offset means the end of the object could not be located.
        if (posicionFinal < 0)
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto " + objeto.getNumeroObjeto() + " " + objeto.getGeneracion() +
                        " no contiene una posición final válida.",
                    posicionInicial));

            return;
        }

        // The end must be strictly after the start; a start of 200 with an end of 200 is rejected,
        // and the error carries the end offset.
        if (posicionFinal <= posicionInicial)
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto " + objeto.getNumeroObjeto() + " " + objeto.getGeneracion() +
                        " tiene una posición final " + posicionFinal +
                        " que no es posterior a su posición inicial " + posicionInicial + ".",
                    posicionFinal));

            return;
        }

        // This uses the same bound as the start check; with a length of 1000, an end of 1000 is
        // rejected.
        if (longitudDocumento >= 0 &&
            posicionFinal >= longitudDocumento)
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto " + objeto.getNumeroObjeto() + " " + objeto.getGeneracion() +
                        " tiene una posición final fuera de los límites del documento.",
                    posicionFinal));

            return;
        }

        long longitudContenido = objeto.getLongitudContenido();

        // A negative content length is reported at the object's start, because the content
        // position may not be known.
        if (longitudContenido < 0)
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto " + objeto.getNumeroObjeto() + " " + objeto.getGeneracion() +
                        " tiene una longitud de contenido negativa.",
                    posicionInicial));

            return;
        }

        long posicionContenido =
            objeto.getPosicionContenido();

        // A negative content position skips the consistency check, so only the sign of the length
        // has been verified.
        if (posicionContenido >= 0)
        {
            // The content is expected to fill the space up to the end offset; content at 120 with
            // an end at 150 must declare a length of 30.
            long longitudEsperada =
                posicionFinal - posicionContenido;

            if (longitudContenido != longitudEsperada)
            {
                resultado.agregarIncidencia(
                    new Incidencia(
                        SeveridadEnum.ERROR,
                        NOMBRE_VALIDADOR,
                        "La longitud de contenido del objeto " +
                            objeto.getNumeroObjeto() + " " +
                            objeto.getGeneracion() +
                            " es " + longitudContenido +
                            ", pero la distancia física " +
                            "entre el contenido y endobj es " +
                            longitudEsperada + ".",
                        posicionContenido));

                return;
            }
        }

        // Empty content passes without needing to be recognized as a dictionary, stream or simple
        // content.
        if (longitudContenido == 0)
        {
            return;
        }

        // This is reached only for non-empty content. The error position is posicionContenido,
        // which is negative when the content position was unknown.
        if (!objeto.tieneDiccionario() &&
            !objeto.tieneStream() &&
            objeto.getContenidoSimple() == null)
        {
            resultado.agregarIncidencia(
                new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto " + objeto.getNumeroObjeto() + " " + objeto.getGeneracion() +
                        " contiene información que no fue " +
                        "reconocida como diccionario, stream ni " +
                        "contenido simple.",
                    posicionContenido));
        }
    }
}
