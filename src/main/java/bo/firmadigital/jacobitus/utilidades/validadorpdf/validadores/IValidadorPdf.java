package bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.ResultadoValidacion;

/**
 * Interfaz común para validadores de documentos PDF.
 *
 * <p>Cada integridad PDF debe definirse en su propio validador y
 * todos los validadores deben implementar esta interfaz.</p>
 */
public interface IValidadorPdf {

    /**
     * Ejecuta una validación sobre un documento PDF.
     *
     * @param documento modelo del documento PDF a validar
     * @return resultado de la validación con las incidencias detectadas
     */
    ResultadoValidacion validar(PdfDocumento documento);
}
