/*
 * Checks the PDF header of a parsed document in a fixed order: the document is present, a header
 * was located, a version is present, and the version is shaped as digits, dot, digits. Each check
 * returns at its first failure, so a result holds at most one ERROR incidence. That incidence is
 * positioned at the header whenever the header was found.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.Incidencia;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.ResultadoValidacion;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.SeveridadEnum;

/**
 * Valida la estructura inicial de un documento PDF.
 *
 * <p>Comprueba, a partir de {@link PdfDocumento}, que exista la cabecera y que
 * declare una versión con formato {@code mayor.menor}.</p>
 */
public class ValidadorPdfHeader implements IValidadorPdf {

    private static final String NOMBRE_VALIDADOR = "ValidadorPdfHeader";

    @Override
    public ResultadoValidacion validar(PdfDocumento documento) {
        ResultadoValidacion resultado = new ResultadoValidacion();

        if (documento == null) {
            resultado.agregarIncidencia(new Incidencia(SeveridadEnum.ERROR, NOMBRE_VALIDADOR,
                "El documento PDF es nulo.", null));
            return resultado;
        }

        // A negative header position means no header was located, so the incidence carries no
        // position.
        if (documento.getPosicionCabecera() < 0) {
            resultado.agregarIncidencia(new Incidencia(SeveridadEnum.ERROR, NOMBRE_VALIDADOR,
                "No se encontró la cabecera PDF.", null));
            return resultado;
        }

        String version = documento.getVersion();

        // A version made only of whitespace counts as missing, the same as null.
        if (version == null || version.trim().isEmpty()) {
            resultado.agregarIncidencia(new Incidencia(SeveridadEnum.ERROR, NOMBRE_VALIDADOR,
                "La cabecera PDF no contiene una versión.", documento.getPosicionCabecera()));
            return resultado;
        }

        // The regular expression must match the whole untrimmed string. 1.7 and 2.0 pass, while 1,
        // 1.7a or a value with surrounding spaces are reported.
        if (!version.matches("\\d+\\.\\d+")) {
            resultado.agregarIncidencia(new Incidencia(SeveridadEnum.ERROR, NOMBRE_VALIDADOR,
                "La versión PDF tiene un formato inválido: " + version,
                documento.getPosicionCabecera()));
            return resultado;
        }

        // Reaching here means every check passed and the result is empty.
        return resultado;
    }
}
