/*
 * Immutable record of one validation finding: its severity, which validator raised it, a message
 * and an optional byte position. The constructor accepts any values, including null.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.comun;

public class Incidencia {

    private final SeveridadEnum severidad;
    private final String validador;
    private final String mensaje;
    /**
     * Null when the finding is not tied to a place in the file.
     */
    private final Long posicion;

    public Incidencia(SeveridadEnum severidad, String validador, String mensaje, Long posicion) {
        this.severidad = severidad;
        this.validador = validador;
        this.mensaje = mensaje;
        this.posicion = posicion;
    }

    public SeveridadEnum getSeveridad() {
        return severidad;
    }

    public String getValidador() {
        return validador;
    }

    public String getMensaje() {
        return mensaje;
    }

    public Long getPosicion() {
        return posicion;
    }

    @Override
    public String toString() {
        return "Incidencia{"
                + "severidad=" + severidad
                + ", validador='" + validador + '\''
                + ", mensaje='" + mensaje + '\''
                + ", posicion=" + posicion
                + '}';
    }
}
