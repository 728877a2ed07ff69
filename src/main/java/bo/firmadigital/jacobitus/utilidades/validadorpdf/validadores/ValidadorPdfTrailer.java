/*
 * Checks the trailer data of every revision that the document reports as current. It compares the
 * startxref value with the located XRef offset and /Size with the highest object number. It also
 * checks that /Root is an indirect reference resolving to a parsed object or to a non-free XRef
 * entry. All checks append ERROR incidences to one shared ResultadoValidacion instead of throwing,
 * and each check stops at its first problem, so a revision gets at most one incidence per check. A
 * linearized main section, when present, gets an extra /Size check of its own.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.EntradaXref;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfObjeto;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfRevision;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfTrailer;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.Incidencia;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.ResultadoValidacion;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.SeveridadEnum;

/**
 * Valida la información principal del trailer y startxref de un documento PDF.
 */
public class ValidadorPdfTrailer implements IValidadorPdf {

    /**
     * Source name stamped on every incidence this class produces, so results from several
     * validators can be told apart.
     */
    private static final String NOMBRE_VALIDADOR = "ValidadorPdfTrailer";

    /**
     * A null document yields a single error with no position; otherwise incidences accumulate
     * across all revisions, and a document without revisions gives an empty result.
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

        // Revisions that esRevisionVigente rejects are skipped without any incidence, so
        // superseded sections never raise trailer errors.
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
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "Se encontró una revisión PDF nula.",
                            null
                    )
            );
            return;
        }

        // The three checks run independently, so one failure does not hide the others; validarRoot
        // returns silently on a missing trailer because validarSize has already reported it.
        validarStartXref(revision, resultado);
        validarSize(documento, revision, resultado);
        validarRoot(documento, revision, resultado);

        // Si existe una sección principal linealizada, su /Size se valida contra el mayor
        // número de objeto presente en su propia tabla XRef.
        PdfRevision principal = revision.getSeccionPrincipalLinearizada();

        // If the principal section's XRef table is empty, orElse(0) gives a maximum of 0, so any
        // positive /Size passes; a principal without trailer is reported by validarSize like any
        // revision.
        if (principal != null) {
            validarSize(
                    principal,
                    resultado,
                    principal.getXref()
                            .getEntradas()
                            .stream()
                            .mapToInt(EntradaXref::getNumeroObjeto)
                            .max()
                            .orElse(0)
            );
        }
    }

    /**
     * Negative positions are treated as absent. The XRef position is checked first, so when it is
     * missing startxref is not compared at all. Example: startxref 1200 with the XRef found at
     * 1180 gives one mismatch error placed at 1200.
     */
    private void validarStartXref(
            PdfRevision revision,
            ResultadoValidacion resultado
    ) {
        if (revision.getPosicionXref() < 0) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La revisión no contiene una posición XRef válida.",
                            revision.getPosicionInicial()
                    )
            );
            return;
        }

        if (revision.getPosicionStartXref() < 0) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La revisión no contiene un valor startxref válido.",
                            revision.getPosicionXref()
                    )
            );
            return;
        }

        if (revision.getPosicionStartXref() != revision.getPosicionXref()) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "El valor startxref indica la posición "
                                    + revision.getPosicionStartXref()
                                    + ", pero la XRef se encuentra en la posición "
                                    + revision.getPosicionXref()
                                    + ".",
                            revision.getPosicionStartXref()
                    )
            );
        }
    }

    /**
     * Uses the highest object number among all parsed objects of the document, not only those
     * belonging to this revision.
     */
    private void validarSize(
            PdfDocumento documento,
            PdfRevision revision,
            ResultadoValidacion resultado
    ) {
        validarSize(revision, resultado, obtenerNumeroObjetoMaximo(documento));
    }

    /**
     * Checks run in order: trailer present, /Size key present, non-blank value, integer, positive,
     * and large enough; the first failure is reported at the trailer position and ends the check.
     */
    private void validarSize(
            PdfRevision revision,
            ResultadoValidacion resultado,
            int numeroObjetoMaximo
    ) {
        PdfTrailer trailer = revision.getTrailer();

        if (trailer == null) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La revisión no contiene un trailer.",
                            revision.getPosicionInicial()
                    )
            );
            return;
        }

        if (!trailer.contiene("Size")) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "El trailer no contiene la entrada /Size.",
                            trailer.getPosicion()
                    )
            );
            return;
        }

        String valorSize = trailer.obtener("Size");

        // A key can exist with a null or whitespace-only value, which is reported separately from
        // a missing key.
        if (valorSize == null || valorSize.trim().isEmpty()) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La entrada /Size del trailer no contiene un valor.",
                            trailer.getPosicion()
                    )
            );
            return;
        }

        long size;

        try {
            // Trimmed before parsing so surrounding spaces pass; a value such as 12.0 or 12 0 R
            // throws and is reported with the raw text.
            size = Long.parseLong(valorSize.trim());
        } catch (NumberFormatException excepcion) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "El valor de /Size no es un número entero válido: " + valorSize,
                            trailer.getPosicion()
                    )
            );
            return;
        }

        // Zero or negative sizes are rejected here, before the comparison with the object count.
        if (size <= 0) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "El valor de /Size debe ser mayor que cero: " + size,
                            trailer.getPosicion()
                    )
            );
            return;
        }

        // Object numbers start at 0, so a highest number n needs a /Size of at least n + 1; the 1L
        // forces long arithmetic so Integer.MAX_VALUE cannot wrap. Example: highest object 15
        // gives a minimum of 16, so /Size 12 is an error and /Size 16 passes.
        long sizeMinimo = numeroObjetoMaximo + 1L;

        if (size < sizeMinimo) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "El valor de /Size es "
                                    + size
                                    + ", pero debería ser al menos "
                                    + sizeMinimo
                                    + " debido a la existencia del objeto "
                                    + numeroObjetoMaximo
                                    + ".",
                            trailer.getPosicion()
                    )
            );
        }
    }

    /**
     * Validates /Root as text of the form number generation R, then resolves it: first among
     * parsed objects, then among the XRef entries of all revisions.
     */
    private void validarRoot(
            PdfDocumento documento,
            PdfRevision revision,
            ResultadoValidacion resultado
    ) {
        PdfTrailer trailer = revision.getTrailer();

        // No incidence here, because validarSize already reported the missing trailer for this
        // revision.
        if (trailer == null) {
            return;
        }

        if (!trailer.contiene("Root")) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "El trailer no contiene la entrada /Root.",
                            trailer.getPosicion()
                    )
            );
            return;
        }

        String valorRoot = trailer.obtener("Root");

        if (valorRoot == null || valorRoot.trim().isEmpty()) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La entrada /Root del trailer no contiene un valor.",
                            trailer.getPosicion()
                    )
            );
            return;
        }

        // Splitting on runs of whitespace lets extra spaces through: 5 0 R with doubled spaces
        // still gives three parts, while 5 0R gives two and is rejected.
        String[] partes = valorRoot.trim().split("\\s+");

        if (partes.length != 3 || !"R".equals(partes[2])) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "El valor de /Root no es una referencia indirecta válida: " + valorRoot,
                            trailer.getPosicion()
                    )
            );
            return;
        }

        int numeroObjeto;
        int generacion;

        // Both numbers must fit in an int; non-digit text or values beyond the int range are
        // reported together as one error.
        try {
            numeroObjeto = Integer.parseInt(partes[0]);
            generacion = Integer.parseInt(partes[1]);
        } catch (NumberFormatException excepcion) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "El valor de /Root contiene un número de objeto o generación inválido: " + valorRoot,
                            trailer.getPosicion()
                    )
            );
            return;
        }

        // Negative numbers survive parseInt, so they are rejected explicitly here.
        if (numeroObjeto < 0) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "El número de objeto de /Root no puede ser negativo: " + numeroObjeto,
                            trailer.getPosicion()
                    )
            );
            return;
        }

        if (generacion < 0) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La generación de /Root no puede ser negativa: " + generacion,
                            trailer.getPosicion()
                    )
            );
            return;
        }

        // A parsed object with this exact number and generation ends the check with no incidence.
        PdfObjeto objeto = documento.buscarObjeto(numeroObjeto, generacion);

        if (objeto != null) {
            return;
        }

        // Fallback when no parsed object matches: the first XRef entry with this number and
        // generation across all revisions decides, and any entry type other than free is accepted
        // without further checks.
        EntradaXref entradaXref = buscarEntradaXref(documento, numeroObjeto, generacion);

        if (entradaXref == null) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La entrada /Root referencia al objeto "
                                    + numeroObjeto
                                    + " "
                                    + generacion
                                    + ", pero el objeto no fue encontrado.",
                            trailer.getPosicion()
                    )
            );
            return;
        }

        if (entradaXref.getTipo() == EntradaXref.Tipo.LIBRE) {
            resultado.agregarIncidencia(
                    new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La entrada /Root referencia al objeto "
                                    + numeroObjeto
                                    + " "
                                    + generacion
                                    + ", pero la entrada XRef indica que el objeto está libre.",
                            trailer.getPosicion()
                    )
            );
        }
    }

    /**
     * Scans revisions in the order getRevisiones returns them, including non-current ones,
     * skipping null revisions and those without XRef; returns the first entry with this number and
     * generation, or null when none matches.
     */
    private EntradaXref buscarEntradaXref(
            PdfDocumento documento,
            int numeroObjeto,
            int generacion
    ) {
        for (PdfRevision revision : documento.getRevisiones()) {
            if (revision == null || revision.getXref() == null) {
                continue;
            }

            EntradaXref entrada = revision
                    .getXref()
                    .buscarEntrada(numeroObjeto, generacion);

            if (entrada != null) {
                return entrada;
            }
        }

        return null;
    }

    /**
     * Starts at 0, so an empty object map gives 0 and a minimum /Size of 1; negative object
     * numbers never raise the maximum.
     */
    private int obtenerNumeroObjetoMaximo(PdfDocumento documento) {
        int numeroObjetoMaximo = 0;

        for (PdfObjeto objeto : documento.getObjetos().values()) {
            if (objeto.getNumeroObjeto() > numeroObjetoMaximo) {
                numeroObjetoMaximo = objeto.getNumeroObjeto();
            }
        }

        return numeroObjetoMaximo;
    }
}
