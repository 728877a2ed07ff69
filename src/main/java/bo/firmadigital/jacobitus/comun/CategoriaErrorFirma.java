/*
 * Enumerates signing-failure categories, each bound to one fixed Spanish message meant for the end
 * user. The message is set once by the constructor and read back through getMensajeUsuario.
 * JacobitusException can carry one of these categories next to its technical message.
 */
package bo.firmadigital.jacobitus.comun;

public enum CategoriaErrorFirma {

    /**
     * Constants hold only the user text: the category itself is the key, so adding a case means
     * one new constant with its message.
     */
    ESTRUCTURA_PDF("No se pudo firmar el PDF porque su estructura no es válida."),
    PDF_PROTEGIDO("El PDF está protegido y no se puede firmar."),
    CLAVE_PRIVADA("No se pudo usar la clave de firma. Verifica que el certificado y el dispositivo de firma estén disponibles."),
    ACCESO_ARCHIVO("No se pudo abrir o guardar el archivo. Verifica que esté disponible y que tengas permiso para acceder a él."),
    CERTIFICADO_NO_ECP("Selecciona un certificado emitido por una Entidad Certificadora Pública para continuar."),
    CERTIFICADO_NO_VALIDO("El certificado no está vigente o no se puede usar para firmar."),
    PIN_INVALIDO("El PIN no es correcto. Verifícalo e inténtalo de nuevo."),
    TOKEN_BLOQUEADO("El dispositivo de firma está bloqueado. Consulta con quien te lo proporcionó cómo desbloquearlo."),
    TOKEN_NO_CONECTADO("Conecta el dispositivo de firma para continuar."),
    TOKEN_NO_DISPONIBLE("No se pudo acceder al dispositivo o archivo de firma. Verifica que esté conectado o disponible e inténtalo de nuevo."),
    TOKEN_MULTIPLES("Hay más de un dispositivo de firma conectado. Deja solo uno conectado e inténtalo de nuevo."),
    ARCHIVO_NO_VALIDO("El archivo no tiene un formato válido o está dañado. Selecciona un archivo válido para continuar."),
    DATOS_NO_VALIDOS("Los datos ingresados no son válidos. Revísalos e inténtalo de nuevo."),
    CONFIGURACION_FIRMA("La configuración de firma no es válida para este archivo."),
    /**
     * OTRO has the most general text of the set.
     */
    OTRO("No se pudo completar la firma.");

    private final String mensajeUsuario;

    CategoriaErrorFirma(String mensajeUsuario) {
        this.mensajeUsuario = mensajeUsuario;
    }

    /**
     * Never null, since every constant passes a literal string.
     */
    public String getMensajeUsuario() {
        return mensajeUsuario;
    }

}
