/*
 * Holds the state built while reading a PDF: the ordered revisions, a catalog of reconstructed
 * objects keyed by number and generation, and a deduplicated list of references not yet resolved.
 * Revisions are appended in arrival order. unificarSeccionesLinearizadas can then fold the second
 * revision into the first when the pair has the layout of a linearized file. Lookups by number,
 * generation or PdfReferencia go through the catalog, and pending references are added and removed
 * as resolution progresses. Getters return read-only live views of the internal collections.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contenedor principal del documento PDF.
 * Mantiene las revisiones encontradas, el catálogo lógico de objetos reconstruidos
 * y las referencias que todavía no se pudieron resolver.
 */
public class PdfDocumento {

    private final List<PdfRevision> revisiones;

    /**
     * The LinkedHashMap keeps the order in which keys were first registered; replacing an object
     * under an existing key does not move it.
     */
    private final Map<PdfClaveObjeto, PdfObjeto> objetos;

    private final List<PdfReferenciaPendiente> referenciasPendientes;

    private String version;

    private long posicionCabecera;

    private long longitudDocumento;

    public PdfDocumento() {
        this.revisiones = new ArrayList<>();
        this.objetos = new LinkedHashMap<>();
        this.referenciasPendientes = new ArrayList<>();
        this.version = null;
        // -1 marks the header position and the document length as not yet known; their setters
        // reject negatives.
        this.posicionCabecera = -1;
        this.longitudDocumento = -1;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getPosicionCabecera() {
        return posicionCabecera;
    }

    public void setPosicionCabecera(long posicionCabecera) {
        if (posicionCabecera < 0) {
            throw new IllegalArgumentException("La posición de cabecera no puede ser negativa");
        }
        this.posicionCabecera = posicionCabecera;
    }

    public long getLongitudDocumento() {
        return longitudDocumento;
    }

    public void setLongitudDocumento(long longitudDocumento) {
        if (longitudDocumento < 0) {
            throw new IllegalArgumentException("La longitud del documento no puede ser negativa");
        }
        this.longitudDocumento = longitudDocumento;
    }

    public void agregarRevision(PdfRevision revision) {
        if (revision == null) {
            throw new IllegalArgumentException("La revisión no puede ser null");
        }
        revisiones.add(revision);
    }

    public List<PdfRevision> getRevisiones() {
        return Collections.unmodifiableList(revisiones);
    }

    public int cantidadRevisiones() {
        return revisiones.size();
    }

    /**
     * Unifica la sección dummy y la sección principal en documentos linealizados,
     * combinando ambas tablas XRef y los objetos en la primera revisión.
     */
    public void unificarSeccionesLinearizadas() {
        // Needs at least a first (dummy) revision and a second (main) revision; with fewer,
        // nothing changes.
        if (revisiones.size() < 2) {
            return;
        }
        PdfRevision dummy = revisiones.get(0);
        PdfRevision secPrincipal = revisiones.get(1);

        List<PdfObjeto> lista = dummy.getObjetos();
        if (lista.isEmpty()) {
            return;
        }
        // Only the first object of the first revision is checked for the Linearized entry.
        PdfObjeto linearizeDic = lista.get(0);

        // Every condition must hold: both sections have table XRefs and the two point at each
        // other. Example: dummy XRef at 1000 with Prev 50000, and main XRef at 50000 with
        // posicionStartXref 1000 and no Prev, gives ok = true. If the main section had Prev 300,
        // ok stays false.
        boolean ok = linearizeDic.tieneDiccionario()
            && linearizeDic.getDiccionario().contiene("Linearized")
            && dummy.getXref() != null && secPrincipal.getXref() != null
            && dummy.getXref().getTipo() == PdfXref.Tipo.TABLA
            && secPrincipal.getXref().getTipo() == PdfXref.Tipo.TABLA
            && dummy.getPosicionPrev() == secPrincipal.getPosicionXref()
            && secPrincipal.getPosicionStartXref() == dummy.getPosicionXref()
            && secPrincipal.getPosicionPrev() < 0;

        if (!ok) {
            return;
        }

        // A new table is built instead of editing the dummy's. It keeps the dummy's start and end
        // positions and receives the dummy's entries first, then the main section's entries.
        PdfXref nuevaXref = new PdfXref(PdfXref.Tipo.TABLA, dummy.getPosicionXref());
        nuevaXref.setPosicionFinal(dummy.getXref().getPosicionFinal());
        dummy.getXref().getEntradas().forEach(nuevaXref::agregarEntrada);
        secPrincipal.getXref().getEntradas().forEach(nuevaXref::agregarEntrada);

        dummy.setXref(nuevaXref);
        dummy.setPosicionStartXref(secPrincipal.getPosicionStartXref());
        // setPosicionEof rejects negatives, so the main section's EOF is copied only when it was
        // found.
        if (secPrincipal.getPosicionEof() >= 0) {
            dummy.setPosicionEof(secPrincipal.getPosicionEof());
        }

        // Main-section objects are appended after the dummy's, so the dummy's own objects keep
        // their indexes.
        secPrincipal.getObjetos().forEach(dummy::agregarObjeto);
        dummy.setSeccionPrincipalLinearizada(secPrincipal);
        // The main section stays reachable through the dummy. Removing it shifts any later
        // revisions down by one index.
        revisiones.remove(1);
    }

    /**
     * Indica si la revisión recibida corresponde a la última revisión lógica del documento.
     */
    public boolean esRevisionVigente(PdfRevision revision) {
        if (revision == null || revisiones.isEmpty()) {
            return false;
        }
        // With a single revision, the argument is not compared against it. With more, only the
        // exact last instance (by identity) counts, so an equal-looking copy returns false.
        if (revisiones.size() <= 1) {
            return true;
        }
        return revision == revisiones.get(revisiones.size() - 1);
    }

    /**
     * Registra un objeto reconstruido en el catálogo global. Si dos objetos comparten la misma
     * clave lógica (numeroObjeto, generación), el último registrado reemplaza al anterior en el catálogo.
     */
    public void registrarObjeto(PdfObjeto objeto) {
        if (objeto == null) {
            throw new IllegalArgumentException("El objeto PDF no puede ser null");
        }
        // obtenerClave gives a value key, so a later object with the same number and generation
        // replaces the earlier one in the catalog. The revision lists still keep both.
        objetos.put(objeto.obtenerClave(), objeto);
    }

    /**
     * Returns null when no registered object has that number and generation.
     */
    public PdfObjeto buscarObjeto(int numeroObjeto, int generacion) {
        return objetos.get(new PdfClaveObjeto(numeroObjeto, generacion));
    }

    public PdfObjeto buscarObjeto(PdfReferencia referencia) {
        if (referencia == null) {
            return null;
        }
        return buscarObjeto(referencia.getNumeroObjeto(), referencia.getGeneracion());
    }

    public int cantidadObjetos() {
        return objetos.size();
    }

    public Map<PdfClaveObjeto, PdfObjeto> getObjetos() {
        return Collections.unmodifiableMap(objetos);
    }

    public void agregarReferenciaPendiente(PdfReferenciaPendiente pendiente) {
        if (pendiente == null) {
            throw new IllegalArgumentException("La referencia pendiente no puede ser null");
        }
        // Linear scan over the stored list, so adding n pending references costs O(n²) comparisons
        // in total.
        for (PdfReferenciaPendiente existente : referenciasPendientes) {
            if (esMismaReferenciaPendiente(existente, pendiente)) {
                return;
            }
        }
        referenciasPendientes.add(pendiente);
    }

    /**
     * Two pending references match when they come from the same PdfObjeto instance, name the same
     * property and point at the same number and generation. The references are compared field by
     * field because PdfReferencia defines no equals.
     */
    private boolean esMismaReferenciaPendiente(PdfReferenciaPendiente primera, PdfReferenciaPendiente segunda) {
        if (primera == null || segunda == null) {
            return false;
        }

        if (primera.getObjetoOrigen() != segunda.getObjetoOrigen()) {
            return false;
        }

        if (!primera.getPropiedad().equals(segunda.getPropiedad())) {
            return false;
        }

        PdfReferencia referenciaPrimera = primera.getReferencia();
        PdfReferencia referenciaSegunda = segunda.getReferencia();

        return referenciaPrimera.getNumeroObjeto() == referenciaSegunda.getNumeroObjeto()
            && referenciaPrimera.getGeneracion() == referenciaSegunda.getGeneracion();
    }

    public List<PdfReferenciaPendiente> getReferenciasPendientes() {
        return Collections.unmodifiableList(referenciasPendientes);
    }

    /**
     * PdfReferenciaPendiente does not override equals, so this removes only the same instance,
     * such as one taken from getReferenciasPendientes. An equal-looking new instance that was
     * dropped as a duplicate on add is not removed.
     */
    public void eliminarReferenciaPendiente(PdfReferenciaPendiente pendiente) {
        referenciasPendientes.remove(pendiente);
    }

    public int cantidadReferenciasPendientes() {
        return referenciasPendientes.size();
    }

    @Override
    public String toString() {
        return "DocumentoPdf{"
            + "version='" + version + '\''
            + ", posicionCabecera=" + posicionCabecera
            + ", longitudDocumento=" + longitudDocumento
            + ", revisiones=" + revisiones.size()
            + ", objetos=" + objetos.size()
            + ", referenciasPendientes=" + referenciasPendientes.size()
            + '}';
    }
}
