/*
 * Checks the cross-reference data of each current revision against the parsed objects. For a
 * classic table every entry goes to validarEntrada, which acts only on in-use entries carrying a
 * byte offset; for an XRef stream, entries are dispatched by type, with compressed ones checked
 * through their containing object stream. Incidences gather in one ResultadoValidacion, each entry
 * stops at its first problem, and an XRef of any other type produces none.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.EntradaXref;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDiccionarioSimple;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfObjeto;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfRevision;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfXref;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.Incidencia;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.ResultadoValidacion;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.SeveridadEnum;

/**
 * Valida la estructura básica de las referencias cruzadas XRef.
 *
 * Esta clase valida:
 * - entradas XRef de objetos directos;
 * - entradas XRef de objetos comprimidos dentro de ObjStm;
 * - existencia del objeto contenedor ObjStm para objetos comprimidos.
 */
public class ValidadorPdfXRef implements IValidadorPdf {

    /**
     * Source name put on every incidence from this validator.
     */
    private static final String NOMBRE_VALIDADOR = "ValidadorPdfXRef";

    /**
     * A null document gives a single error without position; an empty revision list gives an empty
     * result.
     */
    @Override
    public ResultadoValidacion validar(PdfDocumento documento) {
        ResultadoValidacion resultado = new ResultadoValidacion();

        if (documento == null) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "El documento PDF es nulo.",
                            null
                    )
            );
            return resultado;
        }

        // Revisions not reported as current by esRevisionVigente are skipped, so their stale
        // entries raise nothing.
        for (PdfRevision revision : documento.getRevisiones()) {
            if (!documento.esRevisionVigente(revision)) {
                continue;
            }

            validarRevision(documento, revision, resultado);
        }

        return resultado;
    }

    private void validarRevision(
            PdfDocumento documento,
            PdfRevision revision,
            ResultadoValidacion resultado
    ) {
        if (revision == null) {
            resultado.agregarIncidencia(
                    new Incidencia(SeveridadEnum.ERROR, NOMBRE_VALIDADOR, "Se encontró una revisión PDF nula.", null)
            );
            return;
        }

        PdfXref xref = revision.getXref();

        // A missing XRef is reported at the revision's starting position and no entry is checked.
        if (xref == null) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La revisión no contiene una tabla XRef.",
                            revision.getPosicionInicial()
                    )
            );
            return;
        }

        // Table entries are passed unfiltered; validarEntrada itself ignores null, free and
        // compressed entries, so only offset entries are actually checked.
        if (xref.getTipo() == PdfXref.Tipo.TABLA) {
            for (EntradaXref entrada : xref.getEntradas()) {
                validarEntrada(documento, entrada, resultado);
            }

            return;
        }

        // Any XRef type other than TABLA or STREAM falls through with no checks and no incidence.
        if (xref.getTipo() == PdfXref.Tipo.STREAM) {
            validarXrefStream(documento, xref, resultado);
        }
    }

    /**
     * Valida las entradas contenidas en un XRef tipo stream: las de objetos
     * directos por su desplazamiento y las de objetos comprimidos por su
     * objeto contenedor ObjStm. Las entradas libres se omiten.
     */
    private void validarXrefStream(
            PdfDocumento documento,
            PdfXref xref,
            ResultadoValidacion resultado
    ) {
        if (xref == null) {
            return;
        }

        for (EntradaXref entrada : xref.getEntradas()) {
            if (entrada == null) {
                continue;
            }

            if (entrada.getTipo() == EntradaXref.Tipo.LIBRE) {
                continue;
            }

            if (entrada.getTipo() == EntradaXref.Tipo.OBJETO) {
                validarEntrada(documento, entrada, resultado);
                continue;
            }

            if (entrada.getTipo() == EntradaXref.Tipo.OBJETO_COMPRIMIDO) {
                validarEntradaObjetoComprimido(documento, entrada, resultado);
            }
        }
    }

    /**
     * Checks a compressed entry in order: container number and index are non-negative, the
     * container exists as generation 0, has a stream, has a dictionary, and its /Type is /ObjStm.
     * Only the sign of the index is tested here.
     */
    private void validarEntradaObjetoComprimido(
            PdfDocumento documento,
            EntradaXref entrada,
            ResultadoValidacion resultado
    ) {
        int numeroObjetoContenedor = entrada.getNumeroObjetoContenedor();
        int indiceObjeto = entrada.getIndiceObjeto();

        // Negative values are reported at xrefPosicion, which gives 0 when the entry's offset is
        // negative.
        if (numeroObjetoContenedor < 0) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La entrada XRef del objeto "
                                    + entrada.getNumeroObjeto()
                                    + " "
                                    + entrada.getGeneracion()
                                    + " no contiene un objeto contenedor válido.",
                            xrefPosicion(entrada)
                    )
            );
            return;
        }

        // An index of 0 is accepted; only negative values are reported.
        if (indiceObjeto < 0) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La entrada XRef del objeto "
                                    + entrada.getNumeroObjeto()
                                    + " "
                                    + entrada.getGeneracion()
                                    + " contiene un índice de objeto comprimido inválido: "
                                    + indiceObjeto
                                    + ".",
                            xrefPosicion(entrada)
                    )
            );
            return;
        }

        // The container is always looked up with generation 0, whatever generation the compressed
        // entry itself carries.
        PdfObjeto objetoContenedor = documento.buscarObjeto(numeroObjetoContenedor, 0);

        if (objetoContenedor == null) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La entrada XRef del objeto "
                                    + entrada.getNumeroObjeto()
                                    + " "
                                    + entrada.getGeneracion()
                                    + " referencia al objeto contenedor "
                                    + numeroObjetoContenedor
                                    + " 0, pero el objeto no fue encontrado.",
                            xrefPosicion(entrada)
                    )
            );
            return;
        }

        // From here on, errors point at the container's own position rather than at the entry.
        if (!objetoContenedor.tieneStream()) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La entrada XRef del objeto "
                                    + entrada.getNumeroObjeto()
                                    + " "
                                    + entrada.getGeneracion()
                                    + " referencia al objeto "
                                    + numeroObjetoContenedor
                                    + " 0, pero este no contiene un stream.",
                            objetoContenedor.getPosicionInicial()
                    )
            );
            return;
        }

        PdfDiccionarioSimple diccionario = objetoContenedor.getDiccionario();

        // A container with a stream but no parsed dictionary cannot show its /Type, so it is
        // reported before the /Type check.
        if (diccionario == null) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "El objeto contenedor "
                                    + numeroObjetoContenedor
                                    + " 0 no contiene diccionario.",
                            objetoContenedor.getPosicionInicial()
                    )
            );
            return;
        }

        // The comparison includes the leading slash, so it expects obtener to return the raw name
        // token; any other /Type value, or none at all, gives the same error.
        String tipo = diccionario.obtener("Type");

        if (!"/ObjStm".equals(tipo)) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "El objeto contenedor "
                                    + numeroObjetoContenedor
                                    + " 0 no es un ObjStm.",
                            objetoContenedor.getPosicionInicial()
                    )
            );
            return;
        }
    }

    /**
     * A negative offset is replaced by 0 so the incidence still carries a usable position.
     * Example: -1 gives 0, while 4096 stays 4096.
     */
    private long xrefPosicion(EntradaXref entrada) {
        return entrada.getDesplazamiento() >= 0 ? entrada.getDesplazamiento() : 0;
    }

    /**
     * Checks an in-use offset entry in three steps: the offset lies inside the document, an object
     * with the same number and generation was parsed, and that object starts exactly at the
     * offset. Every incidence is placed at the offset itself.
     */
    private void validarEntrada(
            PdfDocumento documento,
            EntradaXref entrada,
            ResultadoValidacion resultado
    ) {
        if (entrada == null) {
            return;
        }

        if (entrada.getTipo() == EntradaXref.Tipo.LIBRE) {
            return;
        }

        // Compressed entries are not checked here; for XRef streams they are routed to
        // validarEntradaObjetoComprimido instead, while inside a table they get no check.
        if (entrada.getTipo() != EntradaXref.Tipo.OBJETO) {
            return;
        }

        long desplazamiento = entrada.getDesplazamiento();

        // Valid offsets run from 0 to length minus one. Example: for a 5000-byte document, 4999
        // passes the bounds check and 5000 is reported as out of bounds.
        if (desplazamiento < 0 || desplazamiento >= documento.getLongitudDocumento()) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La entrada XRef del objeto "
                                    + entrada.getNumeroObjeto()
                                    + " "
                                    + entrada.getGeneracion()
                                    + " contiene un desplazamiento fuera de los límites del documento: "
                                    + desplazamiento
                                    + ".",
                            desplazamiento
                    )
            );
            return;
        }

        // The lookup uses the entry's generation too, so an object parsed with a different
        // generation counts as not found.
        PdfObjeto objeto = documento.buscarObjeto(entrada.getNumeroObjeto(), entrada.getGeneracion());

        if (objeto == null) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La entrada XRef referencia al objeto "
                                    + entrada.getNumeroObjeto()
                                    + " "
                                    + entrada.getGeneracion()
                                    + ", pero el objeto no fue encontrado.",
                            desplazamiento
                    )
            );
            return;
        }

        // The offset must equal the object's start exactly. Example: an entry saying 1180 for an
        // object parsed at 1182 is reported even though both positions are close.
        if (desplazamiento != objeto.getPosicionInicial()) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La entrada XRef del objeto "
                                    + entrada.getNumeroObjeto()
                                    + " "
                                    + entrada.getGeneracion()
                                    + " indica la posición "
                                    + desplazamiento
                                    + ", pero el objeto se encuentra en la posición "
                                    + objeto.getPosicionInicial()
                                    + ".",
                            desplazamiento
                    )
            );
        }
    }
}
