/*
 * Scans from the cursor for a "num gen obj" header, walks the body up to "endobj", and records the
 * object in the document and in a revision. The body walk tracks comments and literal strings so
 * that keywords inside them are ignored. It hands "<<" to AnalizadorDiccionario and a delimited
 * "stream" to AnalizadorPdfStream. An object with a stream and Type "/XRef" is also passed to
 * AnalizadorPdfXref. All these readers share one Cursor, so each one starts where the last one
 * stopped.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDiccionarioSimple;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDocumento;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfObjeto;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfRevision;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Analiza objetos indirectos "num gen obj ... endobj" y los registra en el documento y su revision.
 */
public class AnalizadorPdfObject {

  private static final byte[] MARCA_ENDOBJ = "endobj".getBytes(StandardCharsets.ISO_8859_1);
  private static final byte[] MARCA_STREAM = "stream".getBytes(StandardCharsets.ISO_8859_1);
  private static final byte[] MARCA_DICCIONARIO_INICIO = "<<".getBytes(StandardCharsets.ISO_8859_1);
  private static final Pattern PATRON_OBJETO = Pattern.compile("^(\\d+)\\s+(\\d+)\\s+obj\\b");

  private final byte[] datos;
  private final Cursor cursor;
  private final PdfDocumento documento;
  private final Utilidades utilidades;
  private final AnalizadorDiccionario diccionarioAnalizador;
  private final AnalizadorPdfStream streamAnalizador;
  private final AnalizadorPdfXref xrefAnalizador;
  /**
   * Gives the revision that owns an object, looked up by the object's start offset. The Supplier
   * constructor wraps a supplier that ignores the offset.
   */
  private final Function<Long, PdfRevision> proveedorRevisionActual;

  public AnalizadorPdfObject(byte[] datos, Cursor cursor, PdfDocumento documento,
                              Utilidades utilidades, AnalizadorDiccionario diccionarioAnalizador,
                              AnalizadorPdfStream streamAnalizador,
                              AnalizadorPdfXref xrefAnalizador,
                              Supplier<PdfRevision> proveedorRevisionActual) {
    this(datos, cursor, documento, utilidades, diccionarioAnalizador,
        streamAnalizador, xrefAnalizador, posicion -> proveedorRevisionActual.get());
  }

  public AnalizadorPdfObject(byte[] datos, Cursor cursor, PdfDocumento documento,
                              Utilidades utilidades, AnalizadorDiccionario diccionarioAnalizador,
                              AnalizadorPdfStream streamAnalizador,
                              AnalizadorPdfXref xrefAnalizador,
                              Function<Long, PdfRevision> proveedorRevisionActual) {
    this.datos = datos;
    this.cursor = cursor;
    this.documento = documento;
    this.utilidades = utilidades;
    this.diccionarioAnalizador = diccionarioAnalizador;
    this.streamAnalizador = streamAnalizador;
    this.xrefAnalizador = xrefAnalizador;
    this.proveedorRevisionActual = proveedorRevisionActual;
  }

  /**
   * Only a 100-byte window is matched, and the header must start exactly at the cursor. "12 0 obj"
   * is accepted, while leading whitespace, "x12 0 obj" or "12 0 objx" is rejected and the cursor
   * does not move. If no "endobj" is found, the method returns false with the cursor already moved
   * forward, and nothing is registered.
   */
  public boolean intentarAnalizarObjeto() {
    int posicionInicial = cursor.getPosicion();
    int limite = Math.min(datos.length, posicionInicial + 100);
    String texto = new String(datos, posicionInicial, limite - posicionInicial, StandardCharsets.ISO_8859_1);
    Matcher matcher = PATRON_OBJETO.matcher(texto);
    if (!matcher.find() || matcher.start() != 0) return false;
    int numeroObjeto = Integer.parseInt(matcher.group(1));
    int generacion = Integer.parseInt(matcher.group(2));
    int posicionDespuesObj = posicionInicial + matcher.end();
    PdfObjeto objeto = new PdfObjeto(numeroObjeto, generacion, posicionInicial);
    cursor.posicionar(posicionDespuesObj);
    utilidades.ignorarEspaciosYComentarios();
    analizarContenidoObjeto(objeto);
    if (objeto.getPosicionFinal() < 0) return false;
    documento.registrarObjeto(objeto);
    
    // The revision is chosen by the object's start offset, after the object has been registered in
    // the document.
    PdfRevision revision = proveedorRevisionActual.apply((long) posicionInicial);
    revision.agregarObjeto(objeto);
    
    if (esXrefStream(objeto)) {
      xrefAnalizador.registrarXrefStream(revision, objeto);
    }
    
    return true;
  }

  private boolean esXrefStream(PdfObjeto objeto) {
    // Both a dictionary and a stream are required. The Type is compared as raw text with its
    // slash, as leerValorSimple returns it.
    if (objeto == null || !objeto.tieneDiccionario() || !objeto.tieneStream()) return false;
    String tipo = objeto.getDiccionario().obtener("Type");
    return "/XRef".equals(tipo);
  }

  /**
   * Scans byte by byte in three modes: normal, inside a comment up to the line end, and inside a
   * literal string up to the first ')' that is not escaped. Only the first dictionary found is
   * kept. Later ones are still read so the cursor skips their contents.
   */
  private void analizarContenidoObjeto(PdfObjeto objeto) {
    int posicionContenido = cursor.getPosicion();
    objeto.setPosicionContenido(posicionContenido);
    boolean dentroString = false;
    boolean stringEscapado = false;
    boolean dentroComentario = false;
    while (cursor.hayDatos()) {
      byte valor = cursor.mirarByte();
      if (dentroComentario) {
        cursor.avanzar(1);
        if (utilidades.esFinLinea(valor)) dentroComentario = false;
        continue;
      }
      if (dentroString) {
        cursor.avanzar(1);
        if (stringEscapado) {
          stringEscapado = false;
        } else if (valor == '\\') {
          stringEscapado = true;
        } else if (valor == ')') {
          dentroString = false;
        }
        continue;
      }
      if (valor == '%') {
        dentroComentario = true;
        cursor.avanzar(1);
        continue;
      }
      if (valor == '(') {
        dentroString = true;
        cursor.avanzar(1);
        continue;
      }
      if (cursor.coincide(MARCA_DICCIONARIO_INICIO)) {
        PdfDiccionarioSimple diccionario = diccionarioAnalizador.leerDiccionarioSimple();
        if (objeto.getDiccionario() == null && diccionario != null) objeto.setDiccionario(diccionario);
        continue;
      }
      if (cursor.coincide(MARCA_STREAM) && utilidades.esPalabraDelimitada(MARCA_STREAM)) {
        // The stream reader moves the cursor past the stream data, so binary bytes are never
        // searched for "endobj".
        streamAnalizador.analizarStream(objeto);
        continue;
      }
      if (cursor.coincide(MARCA_ENDOBJ) && utilidades.esPalabraDelimitada(MARCA_ENDOBJ)) {
        // The final position is the offset of "endobj" itself. The content starts at the first
        // byte after "obj" that is not whitespace or a comment.
        int posicionFinal = cursor.getPosicion();
        objeto.setPosicionFinal(posicionFinal);
        objeto.setLongitudContenido(posicionFinal - posicionContenido);
        // "5 0 obj 1234 endobj" keeps "1234 " with its trailing space. The stream reader trims it
        // when it resolves an indirect Length.
        if (!objeto.tieneDiccionario() && !objeto.tieneStream()) {
          objeto.setContenidoSimple(new String(datos, posicionContenido, posicionFinal - posicionContenido,
              StandardCharsets.ISO_8859_1));
        }
        cursor.avanzar(MARCA_ENDOBJ.length);
        return;
      }
      cursor.avanzar(1);
    }
  }
}
