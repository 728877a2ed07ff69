/*
 * Collects findings in the order they are reported and answers summary questions over them. Null
 * findings are silently ignored.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.comun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResultadoValidacion {

    private final List<Incidencia> incidencias = new ArrayList<>();

    public void agregarIncidencia(Incidencia incidencia) {
        if (incidencia == null) {
            return;
        }

        incidencias.add(incidencia);
    }

    public List<Incidencia> getIncidencias() {
        return Collections.unmodifiableList(incidencias);
    }

    public boolean tieneIncidencias() {
        return !incidencias.isEmpty();
    }

    /**
     * Only ERROR severity counts here, so a result holding only ADVERTENCIA or INFORMACION
     * findings is not an error.
     */
    public boolean tieneErrores() {
        return incidencias.stream()
                .anyMatch(incidencia -> incidencia.getSeveridad() == SeveridadEnum.ERROR);
    }

    public int cantidadIncidencias() {
        return incidencias.size();
    }

    @Override
    public String toString() {
        return "ResultadoValidacion{"
                + "incidencias=" + incidencias
                + '}';
    }
}
