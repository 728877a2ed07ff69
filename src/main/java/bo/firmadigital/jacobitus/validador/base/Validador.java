package bo.firmadigital.jacobitus.validador.base;

import bo.firmadigital.jacobitus.validador.comun.Firma;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Base de los validadores de firmas (PDF y JWS). Los constructores de cada subclase
 * llenan el archivo, el flujo y la lista de firmas encontradas.
 */
public abstract class Validador {

    protected File file;
    protected InputStream inputStream;
    protected List<Firma> firmas;

    /**
     * Lista las firmas contenidas en el flujo recibido.
     */
    public abstract List<Firma> listarCertificados(InputStream is) throws Exception;

    /**
     * Indica si alguna firma bloquea el documento; por defecto ninguna lo hace.
     */
    public boolean isBloquea() {
        // Subclasses that detect locking signatures override this; the default never blocks.
        return false;
    }

    /**
     * Firmas listadas por el constructor; null si el análisis no pudo completarse.
     */
    public List<Firma> getFirmas() {
        // A null list means the analysis failed, while an empty list means no signatures were
        // found.
        return firmas;
    }

}
