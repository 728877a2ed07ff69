package bo.firmadigital.jacobitus.firmador.base;

/**
 * Configuración del firmador; PdfHelper solo la guarda y la devuelve.
 */
public class ConfiguracionFirmador {

}
