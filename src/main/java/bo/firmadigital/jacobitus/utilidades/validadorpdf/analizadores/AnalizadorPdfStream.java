/*
 * Reads a stream body that follows its "stream" keyword and records the offsets, lengths and a
 * copy of the data in a PdfStream attached to the object. The length comes from the dictionary's
 * Length entry, which is either a number or an indirect reference. A reference is resolved against
 * objects already in the document, or recorded in the document as pending. The declared length is
 * tried first. If "endstream" is not where that length points, the bytes are scanned forward for a
 * delimited "endstream". recalcularFinStreamPorLongitud lets a caller retry the length-based
 * search once a pending length becomes known.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfObjeto;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfReferencia;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfReferenciaPendiente;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfStream;

import java.nio.charset.StandardCharsets;

/**
 * Analiza los streams de un objeto: usa la longitud declarada y, si no coincide, busca "endstream".
 */
public class AnalizadorPdfStream {

  private static final byte[] MARCA_STREAM = "stream".getBytes(StandardCharsets.ISO_8859_1);
  private static final byte[] MARCA_ENDSTREAM = "endstream".getBytes(StandardCharsets.ISO_8859_1);

  private final byte[] datos;
  private final Cursor cursor;
  private final PdfDocumento documento;
  private final Utilidades utilidades;

  public AnalizadorPdfStream(byte[] datos, Cursor cursor, PdfDocumento documento,
                              Utilidades utilidades) {
    this.datos = datos;
    this.cursor = cursor;
    this.documento = documento;
    this.utilidades = utilidades;
  }

  /**
   * The object's dictionary must already be set, because the length is read from it.
   * posicionStream is the offset of the "stream" keyword, and the data starts after the line end
   * that follows it.
   */
  public void analizarStream(PdfObjeto objeto) {
    long posicionStream = cursor.getPosicion();
    cursor.avanzar(MARCA_STREAM.length);
    consumirFinLineaStream();
    int posicionDatos = cursor.getPosicion();
    Long longitud = obtenerLongitudStream(objeto);
    PdfStream stream = new PdfStream(posicionStream, posicionDatos, longitud);
    objeto.setStream(stream);
    buscarFinStream(stream);
  }

  /**
   * Accepts CRLF, a lone LF or a lone CR. Any other byte is taken as the first data byte.
   */
  private void consumirFinLineaStream() {
    if (!cursor.hayDatos()) return;
    byte valor = cursor.mirarByte();
    if (valor == '\r') {
      cursor.avanzar(1);
      if (cursor.hayDatos() && cursor.mirarByte() == '\n') cursor.avanzar(1);
    } else if (valor == '\n') {
      cursor.avanzar(1);
    }
  }

  /**
   * "/Length 120" gives 120, and a negative or non-numeric value gives null. "/Length 8 0 R" looks
   * up object 8 generation 0: if that object has already been parsed and holds a plain number, the
   * number is used. Otherwise the entry is recorded as pending and null is returned, which forces
   * the physical search.
   */
  private Long obtenerLongitudStream(PdfObjeto objeto) {
    if (!objeto.tieneDiccionario()) return null;
    String longitud = objeto.getDiccionario().obtener("Length");
    if (longitud == null) return null;
    String valor = longitud.trim();
    try {
      long resultado = Long.parseLong(valor);
      if (resultado < 0) return null;
      return resultado;
    } catch (NumberFormatException e) {
      // La longitud puede ser una referencia indirecta; si aun no se conoce, queda pendiente
      PdfReferencia referencia = extraerReferencia(valor);
      if (referencia == null) return null;
      PdfObjeto objetoLongitud = documento.buscarObjeto(referencia);
      Long longitudResuelta = obtenerLongitudDesdeObjeto(objetoLongitud);
      if (longitudResuelta != null) return longitudResuelta;
      documento.agregarReferenciaPendiente(new PdfReferenciaPendiente(objeto, "Length", referencia));
      return null;
    }
  }

  /**
   * Needs exactly three tokens separated by whitespace, with "R" last. "8 0 R" gives (8, 0), while
   * "8 R", "8 0 obj" and "-1 0 R" give null.
   */
  private PdfReferencia extraerReferencia(String valor) {
    if (valor == null) return null;
    String[] partes = valor.trim().split("\\s+");
    if (partes.length != 3) return null;
    if (!"R".equals(partes[2])) return null;
    try {
      int numeroObjeto = Integer.parseInt(partes[0]);
      int generacion = Integer.parseInt(partes[1]);
      if (numeroObjeto < 0 || generacion < 0) return null;
      return new PdfReferencia(numeroObjeto, generacion);
    } catch (NumberFormatException excepcion) {
      return null;
    }
  }

  private Long obtenerLongitudDesdeObjeto(PdfObjeto objeto) {
    // Only an object with neither a dictionary nor a stream, whose simple content parses as a
    // non-negative number, can supply a length.
    if (objeto == null || objeto.tieneDiccionario() || objeto.tieneStream()) return null;
    String contenido = objeto.getContenidoSimple();
    if (contenido == null) return null;
    try {
      long longitud = Long.parseLong(contenido.trim());
      if (longitud < 0) return null;
      return longitud;
    } catch (NumberFormatException excepcion) {
      return null;
    }
  }

  private void buscarFinStream(PdfStream stream) {
    Long longitud = stream.getLongitudDatos();
    // A null length goes straight to the forward scan. The scan starts at the cursor, which sits
    // at the first data byte.
    if (longitud != null && longitud >= 0
        && buscarFinStreamPorLongitud(stream, longitud)) {
      return;
    }
    buscarFinStreamFisicamente(stream);
  }

  /**
   * The length is stored as declared even if "endstream" is not found at that offset. The result
   * tells whether it was found there.
   */
  public boolean recalcularFinStreamPorLongitud(PdfStream stream, long longitud) {
    if (stream == null || longitud < 0) return false;
    stream.setLongitudDeclarada(longitud);
    return buscarFinStreamPorLongitud(stream, longitud);
  }

  private boolean buscarFinStreamPorLongitud(PdfStream stream, long longitud) {
    long posicionDatos = stream.getPosicionDatos();
    // The first test catches long overflow, and the others reject offsets past the array or beyond
    // int range. With data at 100 and length 20, "endstream" is accepted at 120, at 121 after
    // "\n", or at 122 after "\r\n". Otherwise the method returns false and leaves the cursor where
    // it was.
    long posicionEsperada = posicionDatos + longitud;
    if (posicionEsperada < posicionDatos || posicionEsperada >= datos.length
        || posicionEsperada > Integer.MAX_VALUE) {
      return false;
    }

    int posicion = (int) posicionEsperada;
    if (utilidades.coincideEn(posicion, MARCA_ENDSTREAM)) {
      registrarFinStream(stream, posicion, longitud);
      return true;
    }

    // Se admite un fin de linea entre los datos y "endstream"
    if (posicion < datos.length && (datos[posicion] == '\r' || datos[posicion] == '\n')) {
      int siguiente = posicion + 1;
      if (datos[posicion] == '\r' && siguiente < datos.length && datos[siguiente] == '\n') {
        siguiente++;
      }
      if (siguiente < datos.length && utilidades.coincideEn(siguiente, MARCA_ENDSTREAM)) {
        registrarFinStream(stream, siguiente, longitud);
        return true;
      }
    }
    return false;
  }

  /**
   * The declared data and the real data are set to the same copied array. The copy is made only
   * when the whole range lies inside the byte array.
   */
  private void registrarFinStream(PdfStream stream, int posicionEndstream, long longitudDeclarada) {
    stream.setLongitudDeclarada(longitudDeclarada);
    stream.setLongitudDatosReal(longitudDeclarada);
    stream.setPosicionEndstream(posicionEndstream);
    stream.setPosicionFinal(posicionEndstream);
    stream.setEndstreamEncontradoEnPosicionEsperada(true);
    if (longitudDeclarada <= Integer.MAX_VALUE) {
      int inicio = (int) stream.getPosicionDatos();
      int cantidad = (int) longitudDeclarada;
      if (inicio >= 0 && inicio + cantidad <= datos.length) {
        byte[] datosStream = new byte[cantidad];
        System.arraycopy(datos, inicio, datosStream, 0, cantidad);
        stream.setDatosDeclarados(datosStream);
        stream.setDatosReales(datosStream);
      }
    }
    // The cursor only moves forward. A later recalculation after parsing has moved on does not
    // rewind it.
    if (cursor.getPosicion() <= posicionEndstream) {
      cursor.posicionar(posicionEndstream + MARCA_ENDSTREAM.length);
    }
  }

  /**
   * "endstream" counts only when followed by the end of data, whitespace or a delimiter, so
   * "endstreamX" is passed over. If none is found, the cursor is left at the end of data and only
   * the flag is set.
   */
  private void buscarFinStreamFisicamente(PdfStream stream) {
    while (cursor.hayDatos()) {
      if (cursor.coincide(MARCA_ENDSTREAM)) {
        int posicionEndstream = cursor.getPosicion();
        int posicionDespues = posicionEndstream + MARCA_ENDSTREAM.length;
        boolean delimitadoPosterior = (posicionDespues >= datos.length)
            || utilidades.esDelimitador(datos[posicionDespues])
            || utilidades.esEspacio(datos[posicionDespues]);
        if (delimitadoPosterior) {
          // El fin de linea previo a "endstream" no forma parte de los datos
          long longitudReal = posicionEndstream - stream.getPosicionDatos();
          if (longitudReal > 0) {
            int posicionAnterior = posicionEndstream - 1;
            if (datos[posicionAnterior] == '\n') {
              longitudReal -= 1;
              if (longitudReal > 0 && datos[posicionAnterior - 1] == '\r') {
                longitudReal -= 1;
              }
            } else if (datos[posicionAnterior] == '\r') {
              longitudReal -= 1;
            }
          }
          stream.setLongitudDatosReal(longitudReal);
          stream.setPosicionEndstream(posicionEndstream);
          stream.setPosicionFinal(posicionEndstream);
          stream.setEndstreamEncontradoEnPosicionEsperada(false);
          cursor.avanzar(MARCA_ENDSTREAM.length);
          return;
        }
      }
      cursor.avanzar(1);
    }
    stream.setEndstreamEncontradoEnPosicionEsperada(false);
  }
}
