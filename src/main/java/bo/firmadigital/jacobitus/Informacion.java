package bo.firmadigital.jacobitus;

/*
 * Clase que contiene el nombre y la versión de la librería
 * */
public class Informacion {

    public static String NOMBRE = "jacobitus-libreria";
    public static String VERSION = "1.5.1";

    /**
     * Never instantiated; read the static name and version directly.
     */
    private Informacion() {
    }

}
