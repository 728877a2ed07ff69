package bo.firmadigital.jacobitus.utilidades.validadorpdf.comun;

/**
 * Representa la severidad de una incidencia de validación.
 */
public enum SeveridadEnum {

    /**
     * Información general que no implica un fallo.
     */
    INFORMACION,

    /**
     * Advertencia que indica una posible condición anómala o no óptima.
     */
    ADVERTENCIA,

    /**
     * Error que indica un incumplimiento de la estructura o consistencia esperada.
     */
    ERROR
}
