/*
 * Stores PDF dictionary entries as name-to-text pairs in a LinkedHashMap, so iteration and
 * toString follow first-insertion order. Callers read entries through lookups or a read-only view.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.base;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Diccionario PDF simplificado: conserva cada entrada como texto, en el orden de inserción.
 */
public class PdfDiccionarioSimple {

    private final Map<String, String> valores;

    public PdfDiccionarioSimple() {
        this.valores = new LinkedHashMap<>();
    }

    /**
     * Null names are rejected but null values are stored, so obtener returning null does not tell
     * a missing name from a null value; contiene does. Putting an existing name replaces its value
     * and keeps its original position.
     */
    public void poner(String nombre, String valor) {
        if (nombre == null) {
            throw new IllegalArgumentException("El nombre del diccionario no puede ser null");
        }
        valores.put(nombre, valor);
    }

    public String obtener(String nombre) {
        return valores.get(nombre);
    }

    public boolean contiene(String nombre) {
        return valores.containsKey(nombre);
    }

    public String eliminar(String nombre) {
        return valores.remove(nombre);
    }

    public int tamanio() {
        return valores.size();
    }

    public boolean estaVacio() {
        return valores.isEmpty();
    }

    /**
     * Read-only view, not a copy: later poner or eliminar calls show through it.
     */
    public Map<String, String> obtenerValores() {
        return Collections.unmodifiableMap(valores);
    }

    @Override
    public String toString() {
        return valores.toString();
    }
}
