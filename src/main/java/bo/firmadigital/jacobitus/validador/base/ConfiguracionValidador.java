package bo.firmadigital.jacobitus.validador.base;

import java.net.Proxy;

/**
 * Configuración de la validación: el proxy por el que se descargan los certificados
 * emisores y las listas de revocación.
 */
public class ConfiguracionValidador {

    private final Proxy proxy;

    /**
     * Sin proxy: las descargas se hacen de forma directa.
     */
    public ConfiguracionValidador() {
        // Proxy.NO_PROXY makes every download a direct connection.
        this(Proxy.NO_PROXY);
    }

    public ConfiguracionValidador(Proxy proxy) {
        this.proxy = proxy;
    }

    public Proxy getProxy() {
        return proxy;
    }

}
