/*
 * Unchecked library exception that can add a signing-error category and a diagnostic code to the
 * message and cause. Each constructor sets both extra fields. The shorter constructors leave them
 * null, so readers must handle a null category or code.
 */
package bo.firmadigital.jacobitus.comun;

public class JacobitusException extends RuntimeException {

	private final CategoriaErrorFirma categoriaErrorFirma;
	private final String codigoDiagnostico;

	public JacobitusException(String mensaje) {
		super(mensaje);
		this.categoriaErrorFirma = null;
		this.codigoDiagnostico = null;
	}

	public JacobitusException(String mensaje, Exception excepcion) {
		super(mensaje, excepcion);
		this.categoriaErrorFirma = null;
		this.codigoDiagnostico = null;
	}

	public JacobitusException(CategoriaErrorFirma categoriaErrorFirma, String mensaje, Exception excepcion) {
		super(mensaje, excepcion);
		this.categoriaErrorFirma = categoriaErrorFirma;
		this.codigoDiagnostico = null;
	}

	/**
	 * The only constructor that sets codigoDiagnostico; every other one leaves it null.
	 */
	public JacobitusException(CategoriaErrorFirma categoriaErrorFirma, String mensaje, Exception excepcion,
			String codigoDiagnostico) {
		super(mensaje, excepcion);
		this.categoriaErrorFirma = categoriaErrorFirma;
		this.codigoDiagnostico = codigoDiagnostico;
	}

	public CategoriaErrorFirma getCategoriaErrorFirma() {
		return categoriaErrorFirma;
	}

	public String getCodigoDiagnostico() {
		return codigoDiagnostico;
	}

}
