/*
 * Checks the document structure of each current revision. It follows the trailer's /Root entry to
 * the catalog, then its /Pages tree, every /Kids entry, each page's /Parent back-link, and each
 * /Count against the pages actually reachable. Every problem becomes an ERROR incidence added to
 * one shared ResultadoValidacion, and most checks return at the first failure for the object in
 * hand. References are "n g R" strings split on whitespace; one that is not loaded but has a
 * non-free xref entry is accepted without an incidence. The tree walk uses a per-revision set of
 * visited keys to stop cycles, /Count uses its own separate set, and /Page objects are also handed
 * to ValidadorPdfObject.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.validadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.EntradaXref;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfClaveObjeto;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDiccionarioSimple;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfObjeto;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfRevision;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfTrailer;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.Incidencia;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.ResultadoValidacion;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.SeveridadEnum;

import java.util.HashSet;
import java.util.Set;

/**
 * Validador general de la estructura PDF.
 *
 * Valida el cumplimiento básico de:
 *
 * - Objeto Catalog
 * - Objeto Pages
 * - Campo Count
 * - Kids
 * - Parent
 */
public class ValidadorPdfCatalog implements IValidadorPdf {

    /**
     * Nombre lógico del validador.
     */
    private static final String NOMBRE_VALIDADOR = "ValidadorPdfCatalog";

    /**
     * Valida la estructura general del documento PDF.
     */
    @Override
    public ResultadoValidacion validar(final PdfDocumento documento) {
        ResultadoValidacion resultado;

        // A single result collects the incidences from every revision, so the caller receives one
        // combined list.
        resultado = new ResultadoValidacion();

        // A null document yields exactly one incidence with a null position, and no revision is
        // examined.
        if (documento == null) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El documento PDF es nulo.",
                    null
            ));
            return resultado;
        }

        // Revisions are visited in the order getRevisiones returns them, and each selected one is
        // checked on its own. A defect shared by two current revisions is therefore reported once
        // for each.
        for (PdfRevision revision : documento.getRevisiones()) {

            // Revisions that esRevisionVigente rejects are skipped entirely, so neither their
            // catalog nor their page tree is checked.
            if (!documento.esRevisionVigente(revision)) {
                continue;
            }

            validarRevision(documento,revision, resultado);
        }

        return resultado;
    }

    /**
     * Valida el catálogo de una revisión del documento.
     */
    private void validarRevision(
            final PdfDocumento documento,
            final PdfRevision revision,
            final ResultadoValidacion resultado
    ) {
        PdfTrailer trailer;
        String valorRoot;
        PdfObjeto objetoCatalogo;

        // A null element in the revision list is recorded as an error with no position instead of
        // being dereferenced.
        if (revision == null) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "Se encontró una revisión PDF nula.",
                    null
            ));
            return;
        }

        trailer = revision.getTrailer();

        // Without a trailer there is no /Root to follow, so the rest of the revision is skipped;
        // the incidence points at the revision's start position.
        if (trailer == null) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La revisión no contiene un trailer.",
                    revision.getPosicionInicial()
            ));
            return;
        }

        // Presence and value are checked separately, so a /Root key with a blank value gets its
        // own message rather than the missing-key one.
        if (!trailer.contiene("Root")) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El trailer no contiene la entrada /Root.",
                    trailer.getPosicion()
            ));
            return;
        }

        valorRoot = trailer.obtener("Root");

        if (valorRoot == null || valorRoot.trim().isEmpty()) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Root del trailer no contiene un valor.",
                    trailer.getPosicion()
            ));
            return;
        }

        // The value must be exactly a reference such as "1 0 R". Anything else, or a reference
        // that buscarObjeto does not return, gives null.
        objetoCatalogo = obtenerObjetoReferenciado(documento, valorRoot);

        // When the catalog cannot be resolved, no further checks run for this revision, and this
        // method adds no incidence of its own for it.
        if (objetoCatalogo == null) {
            return;
        }

        // /Pages is read only after the object proves to be a dictionary typed /Catalog, because
        // validarPages reads that dictionary without checking it again.
        if (!validarObjetoCatalogo(objetoCatalogo, resultado)) {
            return;
        }

        // The visited set is created per revision, so a /Pages object met in an earlier revision
        // is not taken for a cycle here. The whole tree walk below shares it.
        final Set<PdfClaveObjeto> objetosPagesVisitados = new HashSet<>();
        validarPages(documento, objetoCatalogo, resultado, objetosPagesVisitados);
    }

    /**
     * Obtiene el objeto referenciado por una referencia indirecta.
     *
     * Ejemplo:
     *
     * 8 0 R
     */
    private PdfObjeto obtenerObjetoReferenciado(
            final PdfDocumento documento,
            final String valorReferencia
    ) {
        int[] referencia;

        // Returns null both for malformed text and for a well-formed reference whose object is not
        // loaded; callers that must tell these apart call existeReferenciaEnXref afterwards.
        referencia = obtenerReferenciaIndirecta(valorReferencia);

        if (referencia == null) {
            return null;
        }

        // Index 0 holds the object number and index 1 the generation.
        return documento.buscarObjeto(referencia[0], referencia[1]);
    }

    /**
     * Obtiene la referencia indirecta desde un valor de diccionario.
     *
     * Ejemplo:
     *
     * 8 0 R
     */
    private int[] obtenerReferenciaIndirecta(final String valorReferencia) {
        String[] partes;
        int numeroObjeto;
        int generacion;

        if (valorReferencia == null) {
            return null;
        }

        // Splitting on runs of whitespace tolerates extra spaces and line breaks: "  8   0\nR "
        // gives the three tokens 8, 0 and R.
        partes = valorReferencia.trim().split("\\s+");

        // Exactly three tokens are required, so an array, a direct dictionary or "8 0" alone is
        // rejected.
        if (partes.length != 3) {
            return null;
        }

        if (!"R".equals(partes[2])) {
            return null;
        }

        // Non-digits and numbers beyond int range, such as 99999999999, throw
        // NumberFormatException and are treated as not a reference.
        try {
            numeroObjeto = Integer.parseInt(partes[0]);
            generacion = Integer.parseInt(partes[1]);
        } catch (NumberFormatException excepcion) {
            return null;
        }

        // Negative numbers parse but are rejected here: "-1 0 R" returns null.
        if (numeroObjeto < 0 || generacion < 0) {
            return null;
        }

        return new int[] {
                numeroObjeto,
                generacion
        };
    }

    /**
     * Consulta la tabla xref sin exigir que el objeto haya sido parseado.
     */
    private boolean existeReferenciaEnXref(
            final PdfDocumento documento,
            final String valorReferencia
    ) {
        int[] referencia;
        EntradaXref entrada;

        // This uses the same parsing as obtenerObjetoReferenciado, so a malformed value is never
        // found in the xref either.
        referencia = obtenerReferenciaIndirecta(valorReferencia);

        if (referencia == null) {
            return false;
        }

        entrada = buscarEntradaXref(documento, referencia[0], referencia[1]);

        // An entry of type LIBRE marks a free object number and does not count as existing; any
        // other type does.
        return entrada != null
                && entrada.getTipo() != EntradaXref.Tipo.LIBRE;
    }

    /**
     * Searches the xref of every revision, current or not, in the order getRevisiones gives. It
     * returns the first entry found for the number and generation, skipping null revisions and
     * revisions without an xref. It returns null for a null document or when no revision has the
     * entry.
     */
    private EntradaXref buscarEntradaXref(
            final PdfDocumento documento,
            final int numeroObjeto,
            final int generacion
    ) {
        if (documento == null) {
            return null;
        }

        for (PdfRevision revision : documento.getRevisiones()) {
            EntradaXref entrada;

            if (revision == null || revision.getXref() == null) {
                continue;
            }

            // Because the first hit wins, an entry in an earlier revision of the list hides an
            // entry for the same object in a later one.
            entrada = revision.getXref().buscarEntrada(numeroObjeto, generacion);

            if (entrada != null) {
                return entrada;
            }
        }

        return null;
    }

    /**
     * Valida que el objeto referenciado por /Root sea un Catalog válido.
     */
    private boolean validarObjetoCatalogo(
            final PdfObjeto objetoCatalogo,
            final ResultadoValidacion resultado
    ) {
        PdfDiccionarioSimple diccionario;
        String tipo;

        // Each failed check returns false so the caller stops before reading /Pages. The message
        // carries the object number and generation to locate the object.
        if (!objetoCatalogo.tieneDiccionario()) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto referenciado por /Root "
                            + objetoCatalogo.getNumeroObjeto()
                            + " "
                            + objetoCatalogo.getGeneracion()
                            + " no contiene un diccionario.",
                    objetoCatalogo.getPosicionInicial()
            ));
            return false;
        }

        diccionario = objetoCatalogo.getDiccionario();

        if (!diccionario.contiene("Type")) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto referenciado por /Root "
                            + objetoCatalogo.getNumeroObjeto()
                            + " "
                            + objetoCatalogo.getGeneracion()
                            + " no contiene la entrada /Type.",
                    objetoCatalogo.getPosicionInicial()
            ));
            return false;
        }

        tipo = diccionario.obtener("Type");

        // The value is trimmed and compared exactly: "/Catalog " passes, while "/catalog" or a
        // value without the leading slash fails. A null value appears in the message as the text
        // null.
        if (tipo == null || !"/Catalog".equals(tipo.trim())) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto referenciado por /Root "
                            + objetoCatalogo.getNumeroObjeto()
                            + " "
                            + objetoCatalogo.getGeneracion()
                            + " tiene un valor /Type inválido: "
                            + tipo
                            + ". Se esperaba /Catalog.",
                    objetoCatalogo.getPosicionInicial()
            ));
            return false;
        }

        return true;
    }

    /**
     * Valida el objeto /Pages asociado al objeto /Catalog.
     */
    private void validarPages(
            final PdfDocumento documento,
            final PdfObjeto objetoCatalogo,
            final ResultadoValidacion resultado,
            final Set<PdfClaveObjeto> objetosPagesVisitados
    ) {
        PdfDiccionarioSimple diccionario;
        String valorPages;
        PdfObjeto objetoPages;

        // The dictionary is present here because validarObjetoCatalogo has already returned true
        // for this object.
        diccionario = objetoCatalogo.getDiccionario();

        if (!diccionario.contiene("Pages")) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El catálogo no contiene la entrada /Pages.",
                    objetoCatalogo.getPosicionInicial()
            ));
            return;
        }

        valorPages = diccionario.obtener("Pages");

        if (valorPages == null || valorPages.trim().isEmpty()) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Pages del catálogo no contiene un valor.",
                    objetoCatalogo.getPosicionInicial()
            ));
            return;
        }

        objetoPages = obtenerObjetoReferenciado(documento, valorPages);

        // A null result has three causes: malformed text, a reference to an object listed only in
        // the xref, or a reference found nowhere.
        if (objetoPages == null) {

            // Si el objeto existe en el xref pero todavía no fue parseado,
            // no se debe reportar error.
            if (existeReferenciaEnXref(documento, valorPages)) {
                return;
            }

            // The text is split again only to choose the message. Three tokens ending in R give
            // the not-found message even if the numbers are non-numeric or negative; anything else
            // gives the invalid-reference message.
            String[] partes = valorPages.trim().split("\\s+");
            final String mensaje;

            if (partes.length == 3 && "R".equals(partes[2])) {
                mensaje = "La entrada /Pages referencia al objeto "
                        + partes[0]
                        + " "
                        + partes[1]
                        + ", pero el objeto no fue encontrado.";
            } else {
                mensaje = "El valor de /Pages no es una referencia indirecta válida: "
                        + valorPages;
            }

            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    mensaje,
                    objetoCatalogo.getPosicionInicial()
            ));

            return;
        }

        validarObjetoPages(
                documento,
                objetoPages,
                resultado,
                objetosPagesVisitados
        );
    }

    /**
     * Valida que el objeto referenciado como /Pages sea un Pages válido.
     */
    private void validarObjetoPages(
            final PdfDocumento documento,
            final PdfObjeto objetoPages,
            final ResultadoValidacion resultado,
            final Set<PdfClaveObjeto> objetosPagesVisitados
    ) {
        PdfClaveObjeto clave;
        PdfDiccionarioSimple diccionario;
        String tipo;

        // Set.add returns false when the key is already present. Reaching the same /Pages object
        // twice in this revision's walk is therefore reported as circular and not descended again,
        // including when two different parents list one /Pages node.
        clave = objetoPages.obtenerClave();

        if (!objetosPagesVisitados.add(clave)) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El árbol de páginas contiene una referencia circular hacia el objeto "
                            + objetoPages.getNumeroObjeto()
                            + " "
                            + objetoPages.getGeneracion()
                            + ".",
                    objetoPages.getPosicionInicial()
            ));
            return;
        }

        // The key has already been added before this check, so a node that fails the dictionary or
        // /Type checks is still marked as visited.
        if (!objetoPages.tieneDiccionario()) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto referenciado por /Pages "
                            + objetoPages.getNumeroObjeto()
                            + " "
                            + objetoPages.getGeneracion()
                            + " no contiene un diccionario.",
                    objetoPages.getPosicionInicial()
            ));
            return;
        }

        diccionario = objetoPages.getDiccionario();

        if (!diccionario.contiene("Type")) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto referenciado por /Pages "
                            + objetoPages.getNumeroObjeto()
                            + " "
                            + objetoPages.getGeneracion()
                            + " no contiene la entrada /Type.",
                    objetoPages.getPosicionInicial()
            ));
            return;
        }

        tipo = diccionario.obtener("Type");

        // Same exact, trimmed comparison as for /Catalog; a missing value is reported as null.
        if (tipo == null || !"/Pages".equals(tipo.trim())) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto referenciado por /Pages "
                            + objetoPages.getNumeroObjeto()
                            + " "
                            + objetoPages.getGeneracion()
                            + " tiene un valor /Type inválido: "
                            + tipo
                            + ". Se esperaba /Pages.",
                    objetoPages.getPosicionInicial()
            ));
            return;
        }

        // /Count is checked before /Kids, and a /Count problem does not stop the /Kids walk. This
        // method runs again for every child /Pages, so each intermediate node gets its own /Count
        // check over its own subtree.
        validarCount(documento, objetoPages, resultado);
        validarKids(
                documento,
                objetoPages,
                resultado,
                objetosPagesVisitados
        );
    }

    /**
     * Valida la entrada /Kids del objeto /Pages y cada uno de los
     * objetos /Page o /Pages que referencia.
     */
    private void validarKids(
            final PdfDocumento documento,
            final PdfObjeto objetoPages,
            final ResultadoValidacion resultado,
            final Set<PdfClaveObjeto> objetosPagesVisitados
    ) {
        PdfDiccionarioSimple diccionario;
        String valorKids;
        String valor;
        PdfObjeto objetoHijo;

        // Any object reaching here has passed validarObjetoPages, so its dictionary exists.
        diccionario = objetoPages.getDiccionario();

        if (!diccionario.contiene("Kids")) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto /Pages "
                            + objetoPages.getNumeroObjeto()
                            + " "
                            + objetoPages.getGeneracion()
                            + " no contiene la entrada /Kids.",
                    objetoPages.getPosicionInicial()
            ));
            return;
        }

        valorKids = diccionario.obtener("Kids");

        if (valorKids == null || valorKids.trim().isEmpty()) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Kids del objeto /Pages "
                            + objetoPages.getNumeroObjeto()
                            + " "
                            + objetoPages.getGeneracion()
                            + " no contiene un valor.",
                    objetoPages.getPosicionInicial()
            ));
            return;
        }

        valor = valorKids.trim();

        // Only the outer brackets are checked. The text between them is read as plain
        // whitespace-separated tokens.
        if (!valor.startsWith("[") || !valor.endsWith("]")) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Kids del objeto /Pages "
                            + objetoPages.getNumeroObjeto()
                            + " "
                            + objetoPages.getGeneracion()
                            + " no tiene formato de arreglo PDF: "
                            + valorKids,
                    objetoPages.getPosicionInicial()
            ));
            return;
        }

        // Strips the brackets: "[ 4 0 R 7 0 R ]" becomes "4 0 R 7 0 R".
        valor = valor.substring(1, valor.length() - 1).trim();

        // An empty array such as [] or [   ] is reported as an error.
        if (valor.isEmpty()) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Kids del objeto /Pages "
                            + objetoPages.getNumeroObjeto()
                            + " "
                            + objetoPages.getGeneracion()
                            + " está vacía.",
                    objetoPages.getPosicionInicial()
            ));
            return;
        }

        String[] partes;
        String numero;
        String generacion;
        String referencia;

        // Tokens must come in groups of three. "4 0 R 7 0" has five tokens, so the whole array is
        // rejected without checking any child.
        partes = valor.split("\\s+");

        if (partes.length % 3 != 0) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Kids del objeto /Pages "
                            + objetoPages.getNumeroObjeto()
                            + " "
                            + objetoPages.getGeneracion()
                            + " contiene elementos que no forman referencias indirectas completas: "
                            + valorKids,
                    objetoPages.getPosicionInicial()
            ));
            return;
        }

        // Each triple is checked on its own, so one bad child does not stop the siblings after it.
        for (int indice = 0; indice < partes.length; indice += 3) {

            numero = partes[indice];
            generacion = partes[indice + 1];
            referencia = partes[indice + 2];

            // Only the third token is tested here. Non-numeric or negative numbers are caught
            // later, when the rebuilt reference fails to parse and the child is reported as not
            // found.
            if (!"R".equals(referencia)) {
                resultado.agregarIncidencia(new Incidencia(
                        SeveridadEnum.ERROR,
                        NOMBRE_VALIDADOR,
                        "La entrada /Kids del objeto /Pages "
                                + objetoPages.getNumeroObjeto()
                                + " "
                                + objetoPages.getGeneracion()
                                + " contiene una referencia inválida: "
                                + numero
                                + " "
                                + generacion
                                + " "
                                + referencia,
                        objetoPages.getPosicionInicial()
                ));
                continue;
            }

            // The reference is rebuilt with single spaces so the shared parser can be reused.
            objetoHijo = obtenerObjetoReferenciado(
                    documento,
                    numero + " " + generacion + " R"
            );

            // A child that is not loaded but has a non-free xref entry is skipped with no type,
            // /Parent or /Count check.
            if (objetoHijo == null) {

                // Si el objeto existe en el xref pero todavía no fue parseado,
                // no se debe reportar error.
                if (existeReferenciaEnXref(documento, numero + " " + generacion + " R")) {
                    continue;
                }

                resultado.agregarIncidencia(new Incidencia(
                        SeveridadEnum.ERROR,
                        NOMBRE_VALIDADOR,
                        "La entrada /Kids del objeto /Pages "
                                + objetoPages.getNumeroObjeto()
                                + " "
                                + objetoPages.getGeneracion()
                                + " referencia al objeto "
                                + numero
                                + " "
                                + generacion
                                + ", pero el objeto no fue encontrado.",
                        objetoPages.getPosicionInicial()
                ));
            }

            if (objetoHijo != null) {
                // The child's trimmed /Type decides the branch. A child without a dictionary or
                // /Type gives null, falls into the error branch and appears there as null.
                final String tipoHijo = obtenerTipoObjeto(objetoHijo);

                if ("/Page".equals(tipoHijo)) {
                    // A new ValidadorPdfObject is created for each page, and its incidences go
                    // into the same result.
                    final ValidadorPdfObject validadorPdfObject = new ValidadorPdfObject();
                    validadorPdfObject.validarObjeto(documento, objetoHijo, resultado);

                    // The back-link check always runs after the page-object validation; it does
                    // not use that validation's outcome.
                    validarParentPage(documento, objetoHijo, resultado);
                } else if ("/Pages".equals(tipoHijo)) {
                    // The recursion shares objetosPagesVisitados, so a child /Pages already met
                    // anywhere in this tree is reported as circular instead of being walked again.
                    validarObjetoPages(
                            documento,
                            objetoHijo,
                            resultado,
                            objetosPagesVisitados
                    );
                } else {
                    resultado.agregarIncidencia(new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "La entrada /Kids del objeto /Pages "
                                    + objetoPages.getNumeroObjeto()
                                    + " "
                                    + objetoPages.getGeneracion()
                                    + " referencia al objeto "
                                    + objetoHijo.getNumeroObjeto()
                                    + " "
                                    + objetoHijo.getGeneracion()
                                    + " con tipo "
                                    + tipoHijo
                                    + ". Se esperaba /Page o /Pages.",
                            objetoHijo.getPosicionInicial()
                    ));
                }
            }
        }
    }

    /**
     * Obtiene el valor de /Type de un objeto PDF.
     *
     * Devuelve null si el objeto no tiene diccionario o no contiene /Type.
     */
    private String obtenerTipoObjeto(final PdfObjeto objeto) {
        PdfDiccionarioSimple diccionario;
        String tipo;

        // Returning null rather than throwing lets callers compare with "/Page" or "/Pages"
        // directly, since equals on a literal accepts null.
        if (objeto == null || !objeto.tieneDiccionario()) {
            return null;
        }

        diccionario = objeto.getDiccionario();

        if (!diccionario.contiene("Type")) {
            return null;
        }

        tipo = diccionario.obtener("Type");

        if (tipo == null) {
            return null;
        }

        return tipo.trim();
    }

    /**
     * Valida la entrada /Parent de un objeto /Page.
     *
     * Se valida que:
     *
     * - Contenga /Parent.
     * - /Parent sea una referencia indirecta válida.
     * - El objeto referenciado exista.
     * - El objeto referenciado tenga /Type /Pages.
     * - Ese objeto /Pages contenga al /Page dentro de /Kids.
     */
    private void validarParentPage(
            final PdfDocumento documento,
            final PdfObjeto objetoPage,
            final ResultadoValidacion resultado
    ) {
        PdfDiccionarioSimple diccionario;
        String valorParent;
        String[] partes;
        int numeroParent;
        int generacionParent;
        PdfObjeto objetoParent;
        String tipoParent;
        boolean contienePage;

        // validarKids calls this only for objects typed /Page, which requires a dictionary. Any
        // other page without one is skipped with no incidence.
        if (objetoPage == null || !objetoPage.tieneDiccionario()) {
            return;
        }

        diccionario = objetoPage.getDiccionario();

        if (!diccionario.contiene("Parent")) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto /Page "
                            + objetoPage.getNumeroObjeto()
                            + " "
                            + objetoPage.getGeneracion()
                            + " no contiene la entrada /Parent.",
                    objetoPage.getPosicionInicial()
            ));
            return;
        }

        valorParent = diccionario.obtener("Parent");

        // A present key with a null value is reported here. A blank string is not caught at this
        // point; it splits into one empty token and fails the three-token check below.
        if (valorParent == null) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Parent del objeto /Page "
                            + objetoPage.getNumeroObjeto()
                            + " "
                            + objetoPage.getGeneracion()
                            + " no contiene ningún valor.",
                    objetoPage.getPosicionInicial()
            ));
            return;
        }

        // Unlike obtenerReferenciaIndirecta, this parse accepts negative numbers. "-1 0 R" goes on
        // to buscarObjeto, and if not found there it is reported as not found, because the xref
        // lookup rejects negatives.
        partes = valorParent.trim().split("\\s+");

        if (partes.length != 3 || !"R".equals(partes[2])) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Parent del objeto /Page "
                            + objetoPage.getNumeroObjeto()
                            + " "
                            + objetoPage.getGeneracion()
                            + " no contiene una referencia indirecta válida: "
                            + valorParent,
                    objetoPage.getPosicionInicial()
            ));
            return;
        }

        try {
            numeroParent = Integer.parseInt(partes[0]);
            generacionParent = Integer.parseInt(partes[1]);
        } catch (NumberFormatException excepcion) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Parent del objeto /Page "
                            + objetoPage.getNumeroObjeto()
                            + " "
                            + objetoPage.getGeneracion()
                            + " contiene una referencia inválida: "
                            + valorParent,
                    objetoPage.getPosicionInicial()
            ));
            return;
        }

        // The parent is looked up directly with the parsed numbers rather than through
        // obtenerObjetoReferenciado.
        objetoParent = documento.buscarObjeto(numeroParent, generacionParent);

        // As with /Kids, a parent listed only in the xref with a non-free entry is accepted
        // without further checks.
        if (objetoParent == null) {

            // Si el objeto existe en el xref pero todavía no fue parseado,
            // se omite la validación.
            if (existeReferenciaEnXref(documento, valorParent)) {
                return;
            }

            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Parent del objeto /Page "
                            + objetoPage.getNumeroObjeto()
                            + " "
                            + objetoPage.getGeneracion()
                            + " referencia al objeto "
                            + numeroParent
                            + " "
                            + generacionParent
                            + ", pero el objeto no fue encontrado.",
                    objetoPage.getPosicionInicial()
            ));
        }

        if (objetoParent != null) {

            // A parent without a dictionary stops here, since neither its type nor its /Kids can
            // be read.
            if (!objetoParent.tieneDiccionario()) {
                resultado.agregarIncidencia(new Incidencia(
                        SeveridadEnum.ERROR,
                        NOMBRE_VALIDADOR,
                        "El objeto "
                                + numeroParent
                                + " "
                                + generacionParent
                                + " referenciado como /Parent por el objeto /Page "
                                + objetoPage.getNumeroObjeto()
                                + " "
                                + objetoPage.getGeneracion()
                                + " no contiene un diccionario.",
                        objetoParent.getPosicionInicial()
                ));
                return;
            }

            tipoParent = obtenerTipoObjeto(objetoParent);

            // A missing /Type gives null and is reported with that text. The two conditions
            // exclude each other, so a wrong type skips the /Kids membership check.
            if (!"/Pages".equals(tipoParent)) {
                resultado.agregarIncidencia(new Incidencia(
                        SeveridadEnum.ERROR,
                        NOMBRE_VALIDADOR,
                        "El objeto "
                                + numeroParent
                                + " "
                                + generacionParent
                                + " referenciado como /Parent por el objeto /Page "
                                + objetoPage.getNumeroObjeto()
                                + " "
                                + objetoPage.getGeneracion()
                                + " tiene tipo "
                                + tipoParent
                                + ". Se esperaba /Pages.",
                        objetoParent.getPosicionInicial()
                ));
            }

            if ("/Pages".equals(tipoParent)) {
                // The page must appear in its parent's /Kids with the same number and generation.
                // For example, page 5 0 passes with parent /Kids [4 0 R 5 0 R] but fails with [5 1
                // R].
                contienePage = contieneEnKids(
                        objetoParent,
                        objetoPage.getNumeroObjeto(),
                        objetoPage.getGeneracion()
                );

                // A parent whose /Kids is malformed also lands here, because contieneEnKids
                // returns false for any unreadable array.
                if (!contienePage) {
                    resultado.agregarIncidencia(new Incidencia(
                            SeveridadEnum.ERROR,
                            NOMBRE_VALIDADOR,
                            "El objeto /Page "
                                    + objetoPage.getNumeroObjeto()
                                    + " "
                                    + objetoPage.getGeneracion()
                                    + " referencia como /Parent al objeto "
                                    + objetoParent.getNumeroObjeto()
                                    + " "
                                    + objetoParent.getGeneracion()
                                    + ", pero el objeto /Pages no contiene al /Page dentro de /Kids.",
                            objetoPage.getPosicionInicial()
                    ));
                }
            }
        }
    }

    /**
     * Verifica si un objeto /Pages contiene una referencia específica
     * dentro de su entrada /Kids.
     */
    private boolean contieneEnKids(
            final PdfObjeto objetoPages,
            final int numeroObjeto,
            final int generacionObjeto
    ) {
        PdfDiccionarioSimple diccionario;
        String valorKids;
        String contenido;
        String[] partes;

        String numeroTexto;
        String generacionTexto;
        String referencia;

        int numeroHijo;
        int generacionHijo;

        // Every structural problem returns false; this method adds no incidences of its own.
        if (objetoPages == null || !objetoPages.tieneDiccionario()) {
            return false;
        }

        diccionario = objetoPages.getDiccionario();

        if (!diccionario.contiene("Kids")) {
            return false;
        }

        valorKids = diccionario.obtener("Kids");

        if (valorKids == null) {
            return false;
        }

        contenido = valorKids.trim();

        if (!contenido.startsWith("[") || !contenido.endsWith("]")) {
            return false;
        }

        contenido = contenido.substring(1, contenido.length() - 1).trim();

        if (contenido.isEmpty()) {
            return false;
        }

        partes = contenido.split("\\s+");

        // It uses the same grouping-by-three rule as validarKids, so an array rejected there never
        // yields a match here.
        if (partes.length % 3 != 0) {
            return false;
        }

        for (int indice = 0; indice < partes.length; indice += 3) {
            numeroTexto = partes[indice];
            generacionTexto = partes[indice + 1];
            referencia = partes[indice + 2];

            // Malformed triples are skipped rather than ending the search, so a valid match later
            // in the array is still found.
            if (!"R".equals(referencia)) {
                continue;
            }

            try {
                numeroHijo = Integer.parseInt(numeroTexto);
                generacionHijo = Integer.parseInt(generacionTexto);
            } catch (NumberFormatException excepcion) {
                continue;
            }

            // Both the object number and the generation must match; the same number with another
            // generation does not count.
            if (numeroHijo == numeroObjeto
                    && generacionHijo == generacionObjeto) {
                return true;
            }
        }

        return false;
    }

    /**
     * Valida el campo /Count de un objeto /Pages.
     *
     * Reglas:
     *
     * 1. /Count debe existir.
     * 2. /Count debe contener un entero.
     * 3. /Count no puede ser negativo.
     * 4. El valor de /Count debe coincidir con la cantidad real
     *    de páginas descendientes que cuelgan del /Pages.
     *
     * Para calcular la cantidad real se navega /Kids recursivamente.
     */
    private void validarCount(
            final PdfDocumento documento,
            final PdfObjeto objetoPages,
            final ResultadoValidacion resultado
    ) {
        PdfDiccionarioSimple diccionario;
        String valorCount;
        int count;

        // validarObjetoPages calls this only after confirming a dictionary, so this guard matters
        // only for other callers.
        if (objetoPages == null || !objetoPages.tieneDiccionario()) {
            return;
        }

        diccionario = objetoPages.getDiccionario();

        if (!diccionario.contiene("Count")) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "El objeto /Pages "
                            + objetoPages.getNumeroObjeto()
                            + " "
                            + objetoPages.getGeneracion()
                            + " no contiene la entrada /Count.",
                    objetoPages.getPosicionInicial()
            ));
            return;
        }

        valorCount = diccionario.obtener("Count");

        if (valorCount == null || valorCount.trim().isEmpty()) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Count del objeto /Pages "
                            + objetoPages.getNumeroObjeto()
                            + " "
                            + objetoPages.getGeneracion()
                            + " no contiene ningún valor.",
                    objetoPages.getPosicionInicial()
            ));
            return;
        }

        // The value is trimmed before parsing. A real number such as "3.0" or a reference such as
        // "3 0 R" is reported as not an integer.
        try {
            count = Integer.parseInt(valorCount.trim());
        } catch (NumberFormatException excepcion) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Count del objeto /Pages "
                            + objetoPages.getNumeroObjeto()
                            + " "
                            + objetoPages.getGeneracion()
                            + " no contiene un número entero válido: "
                            + valorCount,
                    objetoPages.getPosicionInicial()
            ));
            return;
        }

        // A negative value is reported, and the comparison with the real page count is skipped, so
        // one bad /Count gives a single incidence.
        if (count < 0) {
            resultado.agregarIncidencia(new Incidencia(
                    SeveridadEnum.ERROR,
                    NOMBRE_VALIDADOR,
                    "La entrada /Count del objeto /Pages "
                            + objetoPages.getNumeroObjeto()
                            + " "
                            + objetoPages.getGeneracion()
                            + " no puede tener un valor negativo: "
                            + count,
                    objetoPages.getPosicionInicial()
            ));
        }

        if (count >= 0) {
            // A fresh visited set keeps the count independent of the tree walk. Sharing
            // objetosPagesVisitados would make this very node count zero, since validarObjetoPages
            // has already added its key.
            final Set<PdfClaveObjeto> objetosVisitados = new HashSet<>();
            final int cantidadPaginasReal = contarPaginasDescendientes(
                    documento,
                    objetoPages,
                    objetosVisitados
            );

            // Example: /Count 3 with /Kids [4 0 R 6 0 R], where 4 0 is a /Page and 6 0 is a /Pages
            // whose /Kids lists two /Page objects. That counts 1 + 2 = 3 and passes, while /Count
            // 2 would be reported.
            if (count != cantidadPaginasReal) {
                resultado.agregarIncidencia(new Incidencia(
                        SeveridadEnum.ERROR,
                        NOMBRE_VALIDADOR,
                        "El valor de /Count del objeto /Pages "
                                + objetoPages.getNumeroObjeto()
                                + " "
                                + objetoPages.getGeneracion()
                                + " es "
                                + count
                                + ", pero contiene "
                                + cantidadPaginasReal
                                + " página(s) descendiente(s).",
                        objetoPages.getPosicionInicial()
                ));
            }
        }
    }

    /**
     * Cuenta recursivamente cuántas páginas reales hay
     * debajo de un objeto /Pages.
     *
     * Reglas:
     *
     * - Si encuentra /Type /Page, suma 1.
     * - Si encuentra /Type /Pages, recursa.
     * - Ignora referencias inválidas o inexistentes.
     */

    private int contarPaginasDescendientes(final PdfDocumento documento,
                                           final PdfObjeto objetoPages,
                                           final Set<PdfClaveObjeto> objetosVisitados) {
        final PdfClaveObjeto clave;
        final PdfDiccionarioSimple diccionario;
        final String valorKids;
        final String contenido;
        final String[] partes;

        int cantidadPaginas;
        int numero;
        int generacion;

        if (objetoPages == null || !objetoPages.tieneDiccionario()) {
            return 0;
        }

        // The node is marked before its /Kids is read. A cycle back to it, or to any node already
        // counted, adds 0, so a /Pages listed twice is counted only once.
        clave = objetoPages.obtenerClave();

        if (!objetosVisitados.add(clave)) {
            return 0;
        }

        diccionario = objetoPages.getDiccionario();
        valorKids = diccionario.obtener("Kids");

        // A null /Kids value, wrong brackets, an empty array or a token count not divisible by
        // three all make this node count zero pages. No incidence is added here; the difference
        // appears as a /Count mismatch.
        if (valorKids == null) {
            return 0;
        }

        final String kidsLimpio = valorKids.trim();

        if (!kidsLimpio.startsWith("[") || !kidsLimpio.endsWith("]")) {
            return 0;
        }

        contenido = kidsLimpio.substring(1, kidsLimpio.length() - 1).trim();

        if (contenido.isEmpty()) {
            return 0;
        }

        partes = contenido.split("\\s+");

        if (partes.length % 3 != 0) {
            return 0;
        }

        cantidadPaginas = 0;

        for (int indice = 0; indice < partes.length; indice += 3) {
            // Numbers are parsed before the R check, the reverse of validarKids. Either way, a
            // triple failing either test is skipped.
            try {
                numero = Integer.parseInt(partes[indice]);
                generacion = Integer.parseInt(partes[indice + 1]);
            } catch (NumberFormatException excepcion) {
                continue;
            }

            if (!"R".equals(partes[indice + 2])) {
                continue;
            }

            // Only objects that buscarObjeto returns are counted. The xref is not consulted here,
            // so a child listed only in the xref adds nothing to the total.
            final PdfObjeto objetoHijo = documento.buscarObjeto(numero, generacion);

            if (objetoHijo == null || !objetoHijo.tieneDiccionario()) {
                continue;
            }

            // The /Type value is trimmed by obtenerTipoObjeto, as in the tree walk.
            final String tipoHijo = obtenerTipoObjeto(objetoHijo);

            // A child typed neither /Page nor /Pages adds nothing, and its subtree is not
            // explored.
            if ("/Page".equals(tipoHijo)) {
                cantidadPaginas++;
            } else if ("/Pages".equals(tipoHijo)) {
                cantidadPaginas += contarPaginasDescendientes(
                        documento,
                        objetoHijo,
                        objetosVisitados
                );
            }
        }

        return cantidadPaginas;
    }


}
