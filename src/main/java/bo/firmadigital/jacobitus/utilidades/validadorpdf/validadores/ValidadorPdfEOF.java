/*
 * Checks the end-of-file marker of each revision of an already parsed PDF document and collects
 * ERROR incidences in a fresh ResultadoValidacion. validar first handles a null document and a
 * document without revisions. It then passes each revision that the document reports as vigente to
 * validarRevision, which reads the recorded marker position and compares it with the physical
 * document length. Incidences accumulate across revisions, so one document can yield several, one
 * per failing revision.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfRevision;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.Incidencia;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.ResultadoValidacion;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.SeveridadEnum;

/**
 * Valida el cierre estructural de cada revisión PDF mediante su marcador {@code %%EOF}.
 *
 * <p>Para cada revisión vigente se confirma que el documento haya localizado la subcadena
 * {@code %%EOF} y que la posición registrada para el marcador, junto con sus cinco bytes,
 * se encuentre dentro de los límites del archivo.</p>
 */
public class ValidadorPdfEOF implements IValidadorPdf {

    private static final String NOMBRE_VALIDADOR = "ValidadorPdfEOF";
    /**
     * Byte count of the five-character marker %%EOF. It is added to the marker's start position to
     * get the end offset that must still fit inside the file.
     */
    private static final int LONGITUD_EOF = 5;

    @Override
    public ResultadoValidacion validar(PdfDocumento documento) {
        ResultadoValidacion resultado = new ResultadoValidacion();

        // A null document yields a single incidence with no position, because there is nothing to
        // locate it in.
        if (documento == null) {
            resultado.agregarIncidencia(new Incidencia(SeveridadEnum.ERROR, NOMBRE_VALIDADOR,
                "El documento PDF es nulo.", null));
            return resultado;
        }

        if (documento.getRevisiones().isEmpty()) {
            resultado.agregarIncidencia(new Incidencia(SeveridadEnum.ERROR, NOMBRE_VALIDADOR,
                "El documento PDF no contiene revisiones.", null));
            return resultado;
        }

        // Revisions that the document does not report as vigente are skipped, so only the
        // remaining ones can add incidences.
        for (PdfRevision revision : documento.getRevisiones()) {
            if (!documento.esRevisionVigente(revision)) {
                continue;
            }

            validarRevision(documento, revision, resultado);
        }

        return resultado;
    }

    private void validarRevision(PdfDocumento documento, PdfRevision revision,
                                 ResultadoValidacion resultado) {
        if (revision == null) {
            return;
        }

        long posicionEof = revision.getPosicionEof();

        // A negative position means no marker was recorded for this revision. The incidence is
        // then placed at the revision's starting offset instead.
        if (posicionEof < 0) {
            resultado.agregarIncidencia(new Incidencia(SeveridadEnum.ERROR, NOMBRE_VALIDADOR,
                "La revisión PDF no contiene un marcador %%EOF.",
                revision.getPosicionInicial()));
            return;
        }

        long longitudDocumento = documento.getLongitudDocumento();

        // A negative length means the document size is unknown, so the bounds test below cannot
        // run and this revision gets its own incidence instead.
        if (longitudDocumento < 0) {
            resultado.agregarIncidencia(new Incidencia(SeveridadEnum.ERROR, NOMBRE_VALIDADOR,
                "La longitud del documento PDF no está disponible.", posicionEof));
            return;
        }

        // The marker must end at or before the last byte. With a length of 1000, a marker at 995
        // ends exactly at 1000 and passes, while one at 996 would need byte 1001 and is reported.
        if (posicionEof < 0 || posicionEof + LONGITUD_EOF > longitudDocumento) {
            resultado.agregarIncidencia(new Incidencia(SeveridadEnum.ERROR, NOMBRE_VALIDADOR,
                "La posición del marcador %%EOF se encuentra fuera de los límites del documento: "
                    + posicionEof + ".", posicionEof));
        }
    }
}
