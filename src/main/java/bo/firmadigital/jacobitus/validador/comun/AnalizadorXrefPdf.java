package bo.firmadigital.jacobitus.validador.comun;

import bo.firmadigital.jacobitus.comun.DiagnosticoEstructuraPdf;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.Validador;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.EntradaXref;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfObjeto;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfRevision;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfXref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Revisa las secciones XRef de un PDF: el puntero startxref, la cadena /Prev y los
 * desplazamientos de las entradas en uso.
 */
public final class AnalizadorXrefPdf {

    private AnalizadorXrefPdf() {
    }

    /**
     * Devuelve los mensajes de {@link DiagnosticoEstructuraPdf} que correspondan, cada uno una
     * sola vez; una lista vacía si la estructura XRef es coherente.
     */
    public static List<String> analizar(byte[] pdfBytes) {
        PdfDocumento documento = new Validador().analizar(pdfBytes);
        // The insertion order keeps messages in the order they were first found, and the set
        // reports each one only once.
        Set<String> mensajes = new LinkedHashSet<>();

        // Cada sección XRef por la posición en la que empieza.
        Map<Long, PdfRevision> revisionPorXref = new HashMap<>();
        List<PdfXref> secciones = new ArrayList<>();
        // Objetos encontrados, por la posición en la que empiezan.
        Map<Long, PdfObjeto> objetoPorPosicion = new HashMap<>();
        for (PdfRevision revision : documento.getRevisiones()) {
            // For a linearized revision, its main section is checked as a part of its own.
            List<PdfRevision> partes = new ArrayList<>(List.of(revision));
            if (revision.getSeccionPrincipalLinearizada() != null) {
                partes.add(revision.getSeccionPrincipalLinearizada());
            }
            for (PdfRevision parte : partes) {
                if (parte.getXref() != null) {
                    // Only main XRef sections can be targets of startxref or /Prev. Update
                    // sections are checked only for their offsets.
                    revisionPorXref.put(parte.getPosicionXref(), parte);
                    secciones.add(parte.getXref());
                }
                if (parte.getXrefActualizacion() != null) {
                    secciones.add(parte.getXrefActualizacion());
                }
                // Objects found at the same position overwrite earlier ones; the last one seen
                // wins.
                parte.getObjetos().forEach(objeto -> objetoPorPosicion.put(objeto.getPosicionInicial(), objeto));
            }
        }

        List<PdfRevision> revisiones = documento.getRevisiones();
        // Only the startxref of the last revision is checked, because that is where a reader
        // starts.
        long posicion = revisiones.get(revisiones.size() - 1).getPosicionStartXref();
        if (!revisionPorXref.containsKey(posicion)) {
            mensajes.add(DiagnosticoEstructuraPdf.STARTXREF_FALTANTE);
        } else {
            // Se sigue /Prev desde la última sección hasta la primera, que no tiene /Prev.
            Set<Long> visitadas = new HashSet<>();
            while (posicion >= 0) {
                PdfRevision revision = revisionPorXref.get(posicion);
                // A /Prev pointing to a position with no XRef, or to one already visited, is
                // reported as PREV_CICLO. A negative /Prev ends the chain.
                if (revision == null || !visitadas.add(posicion)) {
                    mensajes.add(DiagnosticoEstructuraPdf.PREV_CICLO);
                    break;
                }
                posicion = revision.getPosicionPrev();
            }
        }

        for (PdfXref seccion : secciones) {
            for (EntradaXref entrada : seccion.getEntradas()) {
                // Only in-use entries have an offset to check; other entry types are skipped.
                if (entrada.getTipo() != EntradaXref.Tipo.OBJETO) {
                    continue;
                }
                // An offset of zero is reported on its own and is not also counted as an invalid
                // offset.
                if (entrada.getDesplazamiento() == 0) {
                    mensajes.add(DiagnosticoEstructuraPdf.OFFSET_CERO);
                    continue;
                }
                PdfObjeto objeto = objetoPorPosicion.get(entrada.getDesplazamiento());
                // An offset is valid only if an object starts there with the same number and
                // generation.
                if (objeto == null || objeto.getNumeroObjeto() != entrada.getNumeroObjeto()
                        || objeto.getGeneracion() != entrada.getGeneracion()) {
                    mensajes.add(DiagnosticoEstructuraPdf.OFFSET_INVALIDO);
                }
            }
        }
        return new ArrayList<>(mensajes);
    }
}
