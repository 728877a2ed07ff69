/*
 * Unchecked exception carrying a password-failure message, optionally wrapping the exception that
 * caused it.
 */
package bo.firmadigital.jacobitus.comun;

public class BadPasswordException extends RuntimeException {

    public BadPasswordException(String mensaje) {
        super(mensaje);
    }

    public BadPasswordException(String mensaje, Exception excepcion) {
        super(mensaje, excepcion);
    }

}
