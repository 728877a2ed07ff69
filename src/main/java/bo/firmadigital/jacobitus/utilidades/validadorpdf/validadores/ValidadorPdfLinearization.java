/*
 * Validates the linearization dictionary of a parsed PDF document. validar takes the object with
 * the smallest start offset as the first indirect object. If that object carries a Linearized key,
 * its dictionary is checked key by key, unless the document looks like a linearized file followed
 * by an incremental update, in which case nothing is reported. If the first object is not a
 * linearization dictionary, another object that is one is reported as misplaced. Every check adds
 * an ERROR incidence located at the linearization object's start offset, and the checks run
 * independently, so one dictionary can yield several incidences.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDiccionarioSimple;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfObjeto;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfRevision;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.Incidencia;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.ResultadoValidacion;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.SeveridadEnum;

import java.math.BigDecimal;

/**
 * Valida el diccionario de linearizaci\u00f3n PDF, que debe ser el primer objeto
 * indirecto del documento, y sus claves /Linearized, /L, /H, /O, /E, /N, /T y /P.
 */
public class ValidadorPdfLinearization implements IValidadorPdf {

    private static final String NOMBRE_VALIDADOR = "ValidadorPdfLinearization";
    /**
     * Reference value for /Linearized. It is compared numerically, so scale differences such as 1
     * versus 1.00 do not matter.
     */
    private static final String VERSION_LINEARIZACION = "1.0";

    @Override
    public ResultadoValidacion validar(PdfDocumento documento) {
        ResultadoValidacion resultado = new ResultadoValidacion();

        if (documento == null) {
            resultado.agregarIncidencia(new Incidencia(SeveridadEnum.ERROR, NOMBRE_VALIDADOR,
                    "El documento PDF es nulo.", null));
            return resultado;
        }

        PdfObjeto primerObjeto = obtenerPrimerObjeto(documento);

        // A document with no objects, or only null entries, produces an empty result without any
        // incidence.
        if (primerObjeto == null) {
            return resultado;
        }

        if (esDiccionarioLinearizacion(primerObjeto)) {
            // When the file appears to have been updated incrementally after linearization, the
            // dictionary checks are skipped and the result stays empty.
            if (tieneActualizacionIncremental(documento)) {
                return resultado;
            }
            validarDiccionarioLinearizacion(documento, primerObjeto, resultado);
            return resultado;
        }

        // The first object is not a linearization dictionary, so the first other object with a
        // Linearized key, in the map's iteration order, is reported. The break keeps this to one
        // incidence.
        for (PdfObjeto objeto : documento.getObjetos().values()) {
            if (objeto != null && objeto != primerObjeto && esDiccionarioLinearizacion(objeto)) {
                resultado.agregarIncidencia(new Incidencia(SeveridadEnum.ERROR, NOMBRE_VALIDADOR,
                        "El diccionario de linearización del objeto " + objeto.getNumeroObjeto()
                                + " " + objeto.getGeneracion()
                                + " no corresponde al primer objeto indirecto del documento.",
                        objeto.getPosicionInicial()));
                break;
            }
        }

        return resultado;
    }

    /**
     * Compares only the first two revisions in list order. It returns true when three things hold:
     * the first revision has a linearized main section, the second revision's Prev offset equals
     * the first revision's cross-reference offset, and the second revision's cross-reference lies
     * past the first revision's EOF marker. Fewer than two revisions always gives false.
     */
    private boolean tieneActualizacionIncremental(PdfDocumento documento) {
        if (documento.cantidadRevisiones() < 2) {
            return false;
        }

        PdfRevision original = documento.getRevisiones().get(0);
        PdfRevision actualizacion = documento.getRevisiones().get(1);

        return original.getSeccionPrincipalLinearizada() != null
                && actualizacion.getPosicionPrev() == original.getPosicionXref()
                && actualizacion.getPosicionXref() > original.getPosicionEof();
    }


    /**
     * Returns the non-null object with the smallest start offset, or null when there is none. For
     * offsets 15, 9 and 120 the object at 9 is chosen. On a tie the object seen first in the map's
     * iteration order is kept, because the comparison is strict.
     */
    private PdfObjeto obtenerPrimerObjeto(PdfDocumento documento) {
        PdfObjeto primerObjeto = null;

        for (PdfObjeto objeto : documento.getObjetos().values()) {
            if (objeto == null) {
                continue;
            }

            if (primerObjeto == null
                    || objeto.getPosicionInicial() < primerObjeto.getPosicionInicial()) {
                primerObjeto = objeto;
            }
        }

        return primerObjeto;
    }

    /**
     * An object counts as a linearization dictionary only when it has a dictionary containing the
     * Linearized key, whatever that key's value.
     */
    private boolean esDiccionarioLinearizacion(PdfObjeto objeto) {
        return objeto != null
                && objeto.tieneDiccionario()
                && objeto.getDiccionario().contiene("Linearized");
    }

    /**
     * Runs every key check in sequence and none of them stops the others, so a dictionary missing
     * both /L and /H gets one incidence for each.
     */
    private void validarDiccionarioLinearizacion(PdfDocumento documento,
                                                 PdfObjeto objeto,
                                                 ResultadoValidacion resultado) {
        PdfDiccionarioSimple diccionario = objeto.getDiccionario();

        validarLinearized(objeto, diccionario, resultado);
        validarLongitudArchivo(documento, objeto, diccionario, resultado);
        validarHints(documento, objeto, diccionario, resultado);
        validarNumeroObjetoPrimeraPagina(documento, objeto, diccionario, resultado);
        validarFinPrimeraPagina(documento, objeto, diccionario, resultado);
        validarNumeroPaginas(objeto, diccionario, resultado);
        validarOffsetXref(documento, objeto, diccionario, resultado);
        validarPaginaPrimeraOpcional(objeto, diccionario, resultado);
    }

    private void validarLinearized(PdfObjeto objeto,
                                   PdfDiccionarioSimple diccionario,
                                   ResultadoValidacion resultado) {
        if (!diccionario.contiene("Linearized")) {
            agregarIncidencia(resultado,
                    "El objeto de linearización " + descripcionObjeto(objeto)
                            + " no contiene la clave /Linearized.",
                    objeto);
            return;
        }

        String valor = diccionario.obtener("Linearized");

        // A key that is present but blank is reported separately from a missing key, so the
        // message tells the two cases apart.
        if (valor == null || valor.trim().isEmpty()) {
            agregarIncidencia(resultado,
                    "La clave /Linearized del objeto de linearización "
                            + descripcionObjeto(objeto)
                            + " no contiene un valor.",
                    objeto);
            return;
        }

        String normalizado = valor.trim();
        boolean versionValida;

        // The pattern accepts an optional sign and a plain decimal such as 1, 1., 1.0 or .5, and
        // only matching values are parsed. BigDecimal.compareTo ignores scale, so 1, 1.0 and +1.00
        // are accepted, while 1.1, 0.9 or 1e0 are reported.
        try {
            versionValida = normalizado.matches("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)")
                    && new BigDecimal(normalizado).compareTo(new BigDecimal(VERSION_LINEARIZACION)) == 0;
        } catch (NumberFormatException excepcion) {
            versionValida = false;
        }

        if (!versionValida) {
            agregarIncidencia(resultado,
                    "La clave /Linearized del objeto de linearización "
                            + descripcionObjeto(objeto)
                            + " debe contener la versión 1.0 de la especificación de linearización: "
                            + normalizado,
                    objeto);
        }
    }

    /**
     * /L must be a non-negative integer equal to the physical document length. For a 5000-byte
     * document, /L 4999 is reported. When the length is unknown (negative), a distinct incidence
     * is added instead of the comparison.
     */
    private void validarLongitudArchivo(PdfDocumento documento,
                                        PdfObjeto objeto,
                                        PdfDiccionarioSimple diccionario,
                                        ResultadoValidacion resultado) {
        if (!diccionario.contiene("L")) {
            agregarIncidencia(resultado,
                    "El objeto de linearización " + descripcionObjeto(objeto)
                            + " no contiene la clave /L.",
                    objeto);
            return;
        }

        String valor = diccionario.obtener("L");

        if (valor == null || valor.trim().isEmpty()) {
            agregarIncidencia(resultado,
                    "La clave /L del objeto de linearización "
                            + descripcionObjeto(objeto)
                            + " no contiene un valor.",
                    objeto);
            return;
        }

        // Parsing uses the trimmed value, so surrounding spaces are tolerated but any inner text,
        // such as a reference, is rejected.
        Long longitud = convertirEnteroNoNegativo(valor.trim());

        if (longitud == null) {
            agregarIncidencia(resultado,
                    "La clave /L del objeto de linearización " + descripcionObjeto(objeto)
                            + " debe contener un entero no negativo: " + valor.trim(),
                    objeto);
            return;
        }

        long longitudDocumento = documento.getLongitudDocumento();

        if (longitudDocumento < 0) {
            agregarIncidencia(resultado,
                    "No se puede comprobar la clave /L del objeto de linearización "
                            + descripcionObjeto(objeto)
                            + " porque la longitud física del documento no está disponible.",
                    objeto);
            return;
        }

        if (longitud.longValue() != longitudDocumento) {
            agregarIncidencia(resultado,
                    "La clave /L del objeto de linearización " + descripcionObjeto(objeto)
                            + " debe coincidir exactamente con la longitud física del documento. Valor indicado: "
                            + longitud + ", longitud real: " + longitudDocumento + ".",
                    objeto);
        }
    }


    /**
     * /H must be a bracketed array of two or four non-negative integers. The first pair gives the
     * primary hint stream's offset and length, and the optional second pair gives the overflow
     * hint stream's. For [ 1200 340 ], the brackets are removed, the content is trimmed and it is
     * split on whitespace into two parts.
     */
    private void validarHints(PdfDocumento documento,
                              PdfObjeto objeto,
                              PdfDiccionarioSimple diccionario,
                              ResultadoValidacion resultado) {
        if (!diccionario.contiene("H")) {
            agregarIncidencia(resultado,
                    "El objeto de linearización " + descripcionObjeto(objeto)
                            + " no contiene la clave /H.",
                    objeto);
            return;
        }

        String valor = diccionario.obtener("H");

        if (valor == null || valor.trim().isEmpty()) {
            agregarIncidencia(resultado,
                    "La clave /H del objeto de linearización "
                            + descripcionObjeto(objeto)
                            + " no contiene un valor.",
                    objeto);
            return;
        }

        String normalizado = valor.trim();

        // A value not delimited by brackets, such as a bare number, is rejected before its content
        // is examined.
        if (!normalizado.startsWith("[") || !normalizado.endsWith("]")) {
            agregarIncidencia(resultado,
                    "La clave /H del objeto de linearización "
                            + descripcionObjeto(objeto)
                            + " debe ser un array de dos o cuatro enteros: " + normalizado,
                    objeto);
            return;
        }

        // Trimming before the split keeps leading or trailing spaces inside the brackets from
        // producing empty parts.
        String contenido = normalizado.substring(1, normalizado.length() - 1).trim();

        if (contenido.isEmpty()) {
            agregarIncidencia(resultado,
                    "La clave /H del objeto de linearización " + descripcionObjeto(objeto)
                            + " no puede ser un array vacío.",
                    objeto);
            return;
        }

        String[] partes = contenido.split("\\s+");

        // Three values, or more than four, are rejected before any number is parsed.
        if (partes.length != 2 && partes.length != 4) {
            agregarIncidencia(resultado,
                    "La clave /H del objeto de linearización "
                            + descripcionObjeto(objeto)
                            + " debe contener exactamente dos o cuatro valores enteros: " + normalizado,
                    objeto);
            return;
        }

        long[] valores = new long[partes.length];

        // The first part that is not a non-negative integer ends the check with one incidence, so
        // no range or stream check runs on partial values.
        for (int indice = 0; indice < partes.length; indice++) {
            Long numero = convertirEnteroNoNegativo(partes[indice]);

            if (numero == null) {
                agregarIncidencia(resultado,
                        "La clave /H del objeto de linearización "
                                + descripcionObjeto(objeto)
                                + " debe contener únicamente enteros no negativos: " + normalizado,
                        objeto);
                return;
            }

            valores[indice] = numero.longValue();
        }

        long longitudDocumento = documento.getLongitudDocumento();

        // Ranges are checked only when the document length is known. The overflow pair is checked
        // only when four values are present.
        if (longitudDocumento >= 0) {
            validarRangoHint(objeto, resultado, valores[0], valores[1], longitudDocumento, "primary hint stream");

            if (partes.length == 4) {
                validarRangoHint(objeto, resultado, valores[2], valores[3], longitudDocumento, "overflow hint stream");
            }
        }

        // The stream lookup runs even when the length is unknown. It needs an object with a stream
        // whose start offset equals the primary hint offset exactly.
        PdfObjeto hintStream = buscarObjetoConStreamEnPosicion(documento, valores[0]);

        if (hintStream == null) {
            agregarIncidencia(resultado,
                    "La clave /H del objeto de linearización " + descripcionObjeto(objeto)
                            + " indica que el primary hint stream comienza en la posición "
                            + valores[0] + ", pero no se encontró un objeto stream en esa posición.",
                    objeto);
        }
    }

    /**
     * Reports a hint range that starts past the end of the document or extends beyond it.
     * Comparing the length against the remaining bytes, rather than adding offset and length,
     * keeps the sum from overflowing a long. In a 1000-byte document, offset 900 with length 150
     * exceeds the remaining 100 bytes and is reported, while offset 1000 with length 0 passes.
     */
    private void validarRangoHint(PdfObjeto objeto,
                                  ResultadoValidacion resultado,
                                  long posicion,
                                  long longitud,
                                  long longitudDocumento,
                                  String descripcion) {
        if (posicion > longitudDocumento) {
            agregarIncidencia(resultado,
                    "La posición indicada para el " + descripcion
                            + " en /H se encuentra fuera del documento: " + posicion + ".",
                    objeto);
            return;
        }

        if (longitud > longitudDocumento - posicion) {
            agregarIncidencia(resultado,
                    "El rango indicado para el " + descripcion
                            + " en /H excede la longitud del documento.",
                    objeto);
        }
    }

    /**
     * Linear search over all objects. It returns the first match in the map's iteration order, or
     * null.
     */
    private PdfObjeto buscarObjetoConStreamEnPosicion(PdfDocumento documento, long posicion) {
        for (PdfObjeto objeto : documento.getObjetos().values()) {
            if (objeto != null && objeto.tieneStream() && objeto.getPosicionInicial() == posicion) {
                return objeto;
            }
        }

        return null;
    }


    /**
     * /O must be a positive integer naming an object present in the document. Any generation
     * matches, since only the object number is compared.
     */
    private void validarNumeroObjetoPrimeraPagina(PdfDocumento documento,
                                                  PdfObjeto objeto,
                                                  PdfDiccionarioSimple diccionario,
                                                  ResultadoValidacion resultado) {
        if (!diccionario.contiene("O")) {
            agregarIncidencia(resultado,
                    "El objeto de linearización " + descripcionObjeto(objeto)
                            + " no contiene la clave /O.",
                    objeto);
            return;
        }

        String valor = diccionario.obtener("O");

        if (valor == null || valor.trim().isEmpty()) {
            agregarIncidencia(resultado,
                    "La clave /O del objeto de linearización "
                            + descripcionObjeto(objeto)
                            + " no contiene un valor.",
                    objeto);
            return;
        }

        Long numeroObjeto = convertirEnteroPositivo(valor.trim());

        if (numeroObjeto == null) {
            agregarIncidencia(resultado,
                    "La clave /O del objeto de linearización " + descripcionObjeto(objeto)
                            + " debe contener un entero positivo: " + valor.trim(),
                    objeto);
            return;
        }

        if (!existeObjetoConNumero(documento, numeroObjeto.longValue())) {
            agregarIncidencia(resultado,
                    "La clave /O del objeto de linearización " + descripcionObjeto(objeto)
                            + " referencia el objeto " + numeroObjeto
                            + ", pero dicho objeto no fue encontrado en el documento.",
                    objeto);
        }
    }

    private boolean existeObjetoConNumero(PdfDocumento documento, long numeroObjeto) {
        for (PdfObjeto objeto : documento.getObjetos().values()) {
            if (objeto != null && objeto.getNumeroObjeto() == numeroObjeto) {
                return true;
            }
        }

        return false;
    }

    /**
     * /E must be a positive integer. When the document length is known, /E may equal it but must
     * not exceed it.
     */
    private void validarFinPrimeraPagina(PdfDocumento documento,
                                         PdfObjeto objeto,
                                         PdfDiccionarioSimple diccionario,
                                         ResultadoValidacion resultado) {
        if (!diccionario.contiene("E")) {
            agregarIncidencia(resultado,
                    "El objeto de linearización " + descripcionObjeto(objeto)
                            + " no contiene la clave /E.",
                    objeto);
            return;
        }

        String valor = diccionario.obtener("E");

        if (valor == null || valor.trim().isEmpty()) {
            agregarIncidencia(resultado,
                    "La clave /E del objeto de linearización "
                            + descripcionObjeto(objeto)
                            + " no contiene un valor.",
                    objeto);
            return;
        }

        Long posicion = convertirEnteroPositivo(valor.trim());

        if (posicion == null) {
            agregarIncidencia(resultado,
                    "La clave /E del objeto de linearización " + descripcionObjeto(objeto)
                            + " debe contener un entero positivo: " + valor.trim(),
                    objeto);
            return;
        }

        long longitudDocumento = documento.getLongitudDocumento();

        if (longitudDocumento >= 0 && posicion.longValue() > longitudDocumento) {
            agregarIncidencia(resultado,
                    "La clave /E del objeto de linearización " + descripcionObjeto(objeto)
                            + " apunta fuera del documento: " + posicion,
                    objeto);
        }
    }

    /**
     * /N is only required to be a positive integer and is not compared with any page count.
     */
    private void validarNumeroPaginas(PdfObjeto objeto,
                                      PdfDiccionarioSimple diccionario,
                                      ResultadoValidacion resultado) {
        if (!diccionario.contiene("N")) {
            agregarIncidencia(resultado,
                    "El objeto de linearización " + descripcionObjeto(objeto)
                            + " no contiene la clave /N.",
                    objeto);
            return;
        }

        String valor = diccionario.obtener("N");

        if (valor == null || valor.trim().isEmpty()) {
            agregarIncidencia(resultado,
                    "La clave /N del objeto de linearización "
                            + descripcionObjeto(objeto)
                            + " no contiene un valor.",
                    objeto);
            return;
        }

        Long numero = convertirEnteroPositivo(valor.trim());

        if (numero == null) {
            agregarIncidencia(resultado,
                    "La clave /N del objeto de linearización " + descripcionObjeto(objeto)
                            + " debe contener un entero positivo: " + valor.trim(),
                    objeto);
        }
    }

    /**
     * /T must be a non-negative integer no larger than the document length, when that length is
     * known. Unlike /E, zero is accepted here.
     */
    private void validarOffsetXref(PdfDocumento documento,
                                   PdfObjeto objeto,
                                   PdfDiccionarioSimple diccionario,
                                   ResultadoValidacion resultado) {
        if (!diccionario.contiene("T")) {
            agregarIncidencia(resultado,
                    "El objeto de linearización " + descripcionObjeto(objeto)
                            + " no contiene la clave /T.",
                    objeto);
            return;
        }

        String valor = diccionario.obtener("T");

        if (valor == null || valor.trim().isEmpty()) {
            agregarIncidencia(resultado,
                    "La clave /T del objeto de linearización "
                            + descripcionObjeto(objeto)
                            + " no contiene un valor.",
                    objeto);
            return;
        }

        Long posicion = convertirEnteroNoNegativo(valor.trim());

        if (posicion == null) {
            agregarIncidencia(resultado,
                    "La clave /T del objeto de linearización " + descripcionObjeto(objeto)
                            + " debe contener un entero no negativo: " + valor.trim(),
                    objeto);
            return;
        }

        long longitudDocumento = documento.getLongitudDocumento();

        if (longitudDocumento >= 0 && posicion.longValue() > longitudDocumento) {
            agregarIncidencia(resultado,
                    "La clave /T del objeto de linearización " + descripcionObjeto(objeto)
                            + " apunta fuera del documento: " + posicion,
                    objeto);
        }
    }

    /**
     * /P is optional. An absent key adds nothing, but a key that is present with a blank or
     * non-integer value is reported.
     */
    private void validarPaginaPrimeraOpcional(PdfObjeto objeto,
                                              PdfDiccionarioSimple diccionario,
                                              ResultadoValidacion resultado) {
        if (!diccionario.contiene("P")) {
            return;
        }

        String valor = diccionario.obtener("P");

        if (valor == null || valor.trim().isEmpty()) {
            agregarIncidencia(resultado,
                    "La clave opcional /P del objeto de linearización "
                            + descripcionObjeto(objeto)
                            + " no contiene un valor.",
                    objeto);
            return;
        }

        Long pagina = convertirEnteroNoNegativo(valor.trim());

        if (pagina == null) {
            agregarIncidencia(resultado,
                    "La clave opcional /P del objeto de linearización "
                            + descripcionObjeto(objeto)
                            + " debe contener un entero no negativo: " + valor.trim(),
                    objeto);
        }
    }

    /**
     * Returns null for negatives and for anything Long.parseLong rejects, such as 12.0, text, or
     * values beyond the long range. A leading plus sign is accepted, and -0 parses to zero and
     * passes.
     */
    private Long convertirEnteroNoNegativo(String valor) {
        try {
            long numero = Long.parseLong(valor);

            if (numero < 0) {
                return null;
            }

            return Long.valueOf(numero);
        } catch (NumberFormatException excepcion) {
            return null;
        }
    }

    /**
     * Parses like convertirEnteroNoNegativo but also rejects zero, so 0 and -0 return null.
     */
    private Long convertirEnteroPositivo(String valor) {
        try {
            long numero = Long.parseLong(valor);

            if (numero <= 0) {
                return null;
            }

            return Long.valueOf(numero);
        } catch (NumberFormatException excepcion) {
            return null;
        }
    }

    /**
     * Every incidence of this validator has ERROR severity and is positioned at the linearization
     * object's start offset, not at the offending value. The object must not be null.
     */
    private void agregarIncidencia(ResultadoValidacion resultado, String mensaje, PdfObjeto objeto) {
        resultado.agregarIncidencia(new Incidencia(SeveridadEnum.ERROR, NOMBRE_VALIDADOR,
                mensaje, objeto.getPosicionInicial()));
    }

    /**
     * Formats the object as its number and generation, for example 12 0, as used in every message.
     */
    private String descripcionObjeto(PdfObjeto objeto) {
        return objeto.getNumeroObjeto() + " " + objeto.getGeneracion();
    }
}
