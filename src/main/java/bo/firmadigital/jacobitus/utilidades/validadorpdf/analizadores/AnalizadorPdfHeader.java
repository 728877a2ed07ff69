/*
 * Finds the first "%PDF-" marker whose version reads as digits, a dot and digits, and stores its
 * offset and version in the shared PdfDocumento. It tries every offset in the byte array and skips
 * any match whose version text is malformed. If no marker qualifies, the document is left
 * unchanged.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalizadorPdfHeader {

  private static final byte[] MARCA_CABECERA = "%PDF-".getBytes(StandardCharsets.ISO_8859_1);
  private static final Pattern PATRON_CABECERA = Pattern.compile("%PDF-([0-9]+\\.[0-9]+)");

  private final byte[] datos;
  private final PdfDocumento documento;

  public AnalizadorPdfHeader(byte[] datos, PdfDocumento documento) {
    this.datos = datos;
    this.documento = documento;
  }

  public void localizarCabecera() {
    for (int posicion = 0; posicion <= datos.length - MARCA_CABECERA.length; posicion++) {
      if (!coincideEn(posicion, MARCA_CABECERA)) continue;
      String version = extraerVersionCabecera(posicion);
      if (version == null) continue;
      documento.setPosicionCabecera(posicion);
      documento.setVersion(version);
      return;
    }
  }

  /**
   * Takes at most 20 bytes, up to the first line end or whitespace, and the whole token must match
   * the pattern. "%PDF-1.7\n" gives "1.7", while "%PDF-1.7abc" and "%PDF-1" both give null.
   */
  private String extraerVersionCabecera(int posicion) {
    int fin = posicion;
    while (fin < datos.length && fin - posicion < 20) {
      byte valor = datos[fin];
      if (esFinLinea(valor) || esEspacio(valor)) break;
      fin++;
    }
    String cabecera = new String(datos, posicion, fin - posicion, StandardCharsets.ISO_8859_1);
    Matcher matcher = PATRON_CABECERA.matcher(cabecera);
    if (!matcher.matches()) return null;
    return matcher.group(1);
  }

  private boolean coincideEn(int posicion, byte[] valor) {
    // Out-of-range offsets return false, so callers need not check bounds.
    if (posicion < 0 || posicion > datos.length - valor.length) return false;
    for (int indice = 0; indice < valor.length; indice++) {
      if (datos[posicion + indice] != valor[indice]) return false;
    }
    return true;
  }

  /**
   * The six PDF whitespace bytes: NUL, tab, LF, form feed, CR and space.
   */
  private boolean esEspacio(byte caracter) {
    return caracter == 0 || caracter == 9 || caracter == 10 || caracter == 12 || caracter == 13 || caracter == 32;
  }

  private boolean esFinLinea(byte caracter) {
    return caracter == 13 || caracter == 10;
  }
}
