/*
 * Turns a list of signatures into a short, de-duplicated set of Spanish observation messages and
 * formats such lines as a bulleted block. observacionUsuario decides one message per signature
 * from its integrity flags and the kind of PDF object added. resumirObservacionesUsuario collects
 * those messages in first-seen order. unirResumenes then joins any list of lines with bullets.
 */
package bo.firmadigital.jacobitus.comun;

import bo.firmadigital.jacobitus.validador.comun.Firma;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class MensajesObservacionFirmaPdf {

    public static final String USUARIO_DOCUMENTO_MODIFICADO = "Hubo cambios en el documento después de una firma previa.";
    public static final String USUARIO_FIRMAS_AGREGADAS = "Se añadieron firmas después de una firma previa.";
    public static final String USUARIO_WIDGETS_AGREGADOS = "Se añadieron campos o botones después de una firma previa.";
    public static final String USUARIO_WIDGETS_MODIFICADOS = "Se modificaron campos o botones después de una firma previa.";
    public static final String USUARIO_CONTENIDO_AGREGADO = "Se añadió contenido al documento después de una firma previa.";
    public static final String USUARIO_ALTERACION_SOSPECHOSA = "El documento podría haber sido alterado después de la firma.";

    private MensajesObservacionFirmaPdf() {
    }

    /**
     * Null or empty input and signatures that yield no message both give an empty list. The
     * LinkedHashSet keeps the first-seen order while dropping repeats.
     */
    public static List<String> resumirObservacionesUsuario(List<Firma> firmas) {
        if (firmas == null || firmas.isEmpty()) {
            return List.of();
        }
        Set<String> resumenes = new LinkedHashSet<>();
        for (Firma firma : firmas) {
            String mensaje = observacionUsuario(firma);
            if (mensaje != null) {
                resumenes.add(mensaje);
            }
        }
        return List.copyOf(resumenes);
    }

    private static String observacionUsuario(Firma firma) {
        if (firma == null) {
            return null;
        }
        // A signature with integrity explicitly false gets only the generic modified-document
        // message, and only when it also has observations. A null integrity value is not treated
        // as false and continues to the checks below.
        if (Boolean.FALSE.equals(firma.getIntegridad())) {
            if (firma.getIntegridadConObservaciones()) {
                return USUARIO_DOCUMENTO_MODIFICADO;
            }
            return null;
        }
        // Without observations, a signature whose integrity is not false produces no message.
        if (!firma.getIntegridadConObservaciones()) {
            return null;
        }
        // Example: a signature with observations whose object is TEXTO_AGREGADO gives the
        // added-content message.
        return switch (firma.getObjetoPdf()) {
            case WIDGET_FIRMA_AGREGADA -> USUARIO_FIRMAS_AGREGADAS;
            case WIDGET_OTRO_AGREGADO -> USUARIO_WIDGETS_AGREGADOS;
            case ENLACE_AGREGADO, TEXTO_AGREGADO, GRAFICO_AGREGADO, RESALTADO_AGREGADO -> USUARIO_CONTENIDO_AGREGADO;
            case DESCONOCIDO_AGREGADO -> USUARIO_ALTERACION_SOSPECHOSA;
            // SIN_CAMBIOS lands here and is reported as modified fields or buttons.
            default -> USUARIO_WIDGETS_MODIFICADOS;
        };
    }

    /**
     * Drops null, blank and repeated lines, keeping first-seen order. Two copies of "a" plus a
     * blank give just "• a".
     */
    public static String unirResumenes(List<String> lineas) {
        if (lineas == null || lineas.isEmpty()) {
            return "";
        }
        List<String> unicos = new ArrayList<>();
        for (String linea : lineas) {
            if (linea != null && !linea.isBlank() && !unicos.contains(linea)) {
                unicos.add(linea);
            }
        }
        List<String> conViñeta = new ArrayList<>();
        for (String linea : unicos) {
            conViñeta.add("• " + linea);
        }
        // Lines are joined with "\n" only, so a single line has no trailing newline.
        return String.join("\n", conViñeta);
    }
}
