/*
 * Builds and holds the result of checking a PDF's structure: either no warnings or a
 * de-duplicated, immutable list of technical messages. Factories are the only way in. conError
 * translates a raw parser message into a Spanish description through an ordered keyword table,
 * then goes through conMensajes like any other list. The user-facing getters reduce any warning
 * list to one fixed sentence, so the detailed texts are only reachable through getMensajes.
 */
package bo.firmadigital.jacobitus.comun;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resultado del diagnóstico de estructura de un documento PDF.
 */
public class DiagnosticoEstructuraPdf {

    /**
     * Public message texts for callers to pass into conMensajes; traducirMensaje uses its own
     * table instead.
     */
    public static final String XREF_REPARADA = "La tabla de referencias cruzadas (xRef) del documento fue reparada o reconstruida al abrirlo.";
    public static final String OFFSET_INVALIDO = "Se encontraron entradas en la tabla xRef que no apuntan al objeto PDF correspondiente.";
    public static final String OFFSET_CERO = "La tabla xRef contiene objetos en uso con offset cero o referencias inconsistentes.";
    public static final String PREV_CICLO = "La cadena de referencias /Prev del trailer forma un ciclo o es inconsistente.";
    public static final String STARTXREF_FALTANTE = "No se encontró un puntero startxref válido en el documento.";
    public static final String USUARIO_ARCHIVO_DANADO = "El archivo PDF está dañado o incompleto.";
    public static final String USUARIO_ESTRUCTURA_NO_ESTANDAR = "El archivo PDF está dañado o incompleto.";
    public static final String USUARIO_GENERICO = "No se pudo comprobar el archivo. Obtenga una copia nueva del PDF.";

    /**
     * Insertion order is the match priority in traducirMensaje, so it must stay a LinkedHashMap
     * and "startxref" must stay before "xref". Otherwise any message naming startxref would be
     * reported as a broken xref table.
     */
    private static final Map<String, String> CATEGORIAS = new LinkedHashMap<>();

    static {
        CATEGORIAS.put("startxref", "No se encontró un puntero startxref válido en el documento.");
        CATEGORIAS.put("xref", "La tabla de referencias cruzadas (xRef) del documento está dañada.");
        CATEGORIAS.put("trailer", "El trailer del documento no se encontró o es inválido.");
        CATEGORIAS.put("dictionary", "Uno o más diccionarios internos del PDF tienen una sintaxis inválida.");
        CATEGORIAS.put("object", "Se encontraron referencias a objetos con numeración inconsistente.");
        CATEGORIAS.put("stream", "Uno o más objetos del PDF tienen datos de flujo (stream) inconsistentes.");
        CATEGORIAS.put("array", "Se encontraron elementos corruptos dentro de un arreglo interno del PDF.");
        CATEGORIAS.put("prev", "La cadena de referencias /Prev del trailer forma un ciclo o es inconsistente.");
    }

    /**
     * True only when built by sinAdvertencias, directly or as the fallback for empty input; then
     * mensajes is empty.
     */
    private final boolean sinAdvertencias;
    private final List<String> mensajes;

    /**
     * Private so that null or blank entries never reach List.copyOf, which would reject nulls.
     */
    private DiagnosticoEstructuraPdf(boolean sinAdvertencias, List<String> mensajes) {
        this.sinAdvertencias = sinAdvertencias;
        this.mensajes = List.copyOf(mensajes);
    }

    public static DiagnosticoEstructuraPdf sinAdvertencias() {
        return new DiagnosticoEstructuraPdf(true, List.of());
    }

    /**
     * Null, empty or all-blank input collapses to the no-warning result rather than an empty
     * warning list.
     */
    public static DiagnosticoEstructuraPdf conMensajes(List<String> mensajes) {
        if (mensajes == null || mensajes.isEmpty()) {
            return sinAdvertencias();
        }
        // Keeps the first occurrence in original order: a list with "a", null, "a" and a blank
        // gives just "a". contains makes this quadratic, which is fine for short lists.
        List<String> unicos = new ArrayList<>();
        for (String mensaje : mensajes) {
            if (mensaje != null && !mensaje.isBlank() && !unicos.contains(mensaje)) {
                unicos.add(mensaje);
            }
        }
        if (unicos.isEmpty()) {
            return sinAdvertencias();
        }
        return new DiagnosticoEstructuraPdf(false, unicos);
    }

    /**
     * The translation never returns null, so the result always has exactly one message and is
     * never the no-warning case.
     */
    public static DiagnosticoEstructuraPdf conError(String mensajeOriginal) {
        return conMensajes(List.of(traducirMensaje(mensajeOriginal)));
    }

    /**
     * Null input gets its own text, distinct from the fallback used for unmatched text.
     */
    public static String traducirMensaje(String mensajeOriginal) {
        if (mensajeOriginal == null) {
            return "El documento tiene una estructura inválida.";
        }
        // Lower-casing lets "StartXRef" or "XREF" match the lower-case keys.
        String mensajeEnMinusculas = mensajeOriginal.toLowerCase();
        // First key contained in the text wins. For example, "Invalid xref /Prev loop" contains
        // both "xref" and "prev", and "xref" comes earlier, so the xref-table text is returned. No
        // match gives the non-standard-structure text.
        return CATEGORIAS.entrySet().stream()
                .filter(categoria -> mensajeEnMinusculas.contains(categoria.getKey()))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse("El documento presenta una estructura no estándar.");
    }

    /**
     * Any number of warnings yields the same single damaged-file sentence.
     */
    public List<String> getMensajesUsuario() {
        if (sinAdvertencias || mensajes.isEmpty()) {
            return List.of();
        }
        return List.of(USUARIO_ARCHIVO_DANADO);
    }

    /**
     * Unlike getMensajesUsuario, the no-warning case still returns text: the generic "could not
     * check" sentence.
     */
    public String getResumenUsuario() {
        if (sinAdvertencias || mensajes.isEmpty()) {
            return USUARIO_GENERICO;
        }
        return USUARIO_ARCHIVO_DANADO;
    }

    public boolean isSinAdvertencias() {
        return sinAdvertencias;
    }

    public List<String> getMensajes() {
        return mensajes;
    }
}
