/*
 * Values that MensajesObservacionFirmaPdf maps to user messages; SIN_CAMBIOS reaches its default
 * branch.
 */
package bo.firmadigital.jacobitus.comun;

public enum EstadoObjetoPdf {
    WIDGET_FIRMA_AGREGADA,
    WIDGET_OTRO_AGREGADO,
    ENLACE_AGREGADO,
    TEXTO_AGREGADO,
    GRAFICO_AGREGADO,
    RESALTADO_AGREGADO,
    DESCONOCIDO_AGREGADO,
    SIN_CAMBIOS
}
