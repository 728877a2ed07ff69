/*
 * Reads a PDF dictionary and its values from a byte array through a shared Cursor, and keeps each
 * value as raw source text. leerDiccionarioSimple loops over the keys with leerNombrePdf and
 * passes each value to leerValorSimple. leerValorSimple picks a reader by the first byte: a name,
 * a literal string, a nested dictionary, a hex string, an array, a plain token or an indirect
 * reference. Each value is the byte slice from where it starts to where the reader stopped, so
 * nested structures stay unparsed. Every method moves the cursor it was given, which leaves the
 * cursor just past whatever was read.
 */
package bo.firmadigital.jacobitus.utilidades.validadorpdf.analizadores;

import bo.firmadigital.jacobitus.utilidades.validadorpdf.base.PdfDiccionarioSimple;

import java.nio.charset.StandardCharsets;

public class AnalizadorDiccionario {

  private static final byte[] MARCA_DICCIONARIO_INICIO = "<<".getBytes(StandardCharsets.ISO_8859_1);
  private static final byte[] MARCA_DICCIONARIO_FIN = ">>".getBytes(StandardCharsets.ISO_8859_1);

  private final byte[] datos;
  private final Cursor cursor;
  private final Utilidades utilidades;

  public AnalizadorDiccionario(byte[] datos, Cursor cursor, Utilidades utilidades) {
    this.datos = datos;
    this.cursor = cursor;
    this.utilidades = utilidades;
  }

  /**
   * Returns null if "<<" is not next after whitespace and comments. Bytes that do not start a key
   * are skipped one at a time, so a stray token does not end the loop. If the data ends before
   * ">>", the entries read so far are still returned. Keys lose their slash but values keep it:
   * "<< /Type /XRef /Size 5 >>" gives Type → "/XRef" and Size → "5".
   */
  public PdfDiccionarioSimple leerDiccionarioSimple() {
    utilidades.ignorarEspaciosYComentarios();
    if (!cursor.coincide(MARCA_DICCIONARIO_INICIO)) return null;
    PdfDiccionarioSimple diccionario = new PdfDiccionarioSimple();
    cursor.avanzar(MARCA_DICCIONARIO_INICIO.length);
    while (cursor.hayDatos()) {
      utilidades.ignorarEspaciosYComentarios();
      if (cursor.coincide(MARCA_DICCIONARIO_FIN)) {
        cursor.avanzar(MARCA_DICCIONARIO_FIN.length);
        return diccionario;
      }
      if (cursor.mirarByte() != '/') {
        cursor.avanzar(1);
        continue;
      }
      String nombre = leerNombrePdf();
      utilidades.ignorarEspacios();
      String valor = leerValorSimple();
      if (nombre != null && valor != null) {
        diccionario.poner(nombre, valor);
      }
    }
    return diccionario;
  }

  /**
   * Returns null without moving when the cursor is not on '/'. "/Length 12" gives "Length" and
   * leaves the cursor on the space, and a lone "/" gives an empty string.
   */
  public String leerNombrePdf() {
    if (!cursor.hayDatos() || cursor.mirarByte() != '/') return null;
    cursor.avanzar(1);
    int inicio = cursor.getPosicion();
    while (cursor.hayDatos()) {
      byte caracter = cursor.mirarByte();
      if (utilidades.esDelimitador(caracter) || utilidades.esEspacio(caracter)) break;
      cursor.avanzar(1);
    }
    return new String(datos, inicio, cursor.getPosicion() - inicio, StandardCharsets.ISO_8859_1);
  }

  /**
   * Each branch notes the start, lets a reader skip the whole structure, and returns the slice, so
   * "[1 0 R]" comes back as "[1 0 R]". The "<<" test has to come before the single '<' test so
   * that a nested dictionary is closed by ">>" and not by its first '>'.
   */
  public String leerValorSimple() {
    if (!cursor.hayDatos()) return null;
    int inicio = cursor.getPosicion();
    if (cursor.mirarByte() == '/') {
      leerNombrePdf();
      return new String(datos, inicio, cursor.getPosicion() - inicio, StandardCharsets.ISO_8859_1);
    }
    if (cursor.mirarByte() == '(') {
      leerCadenaLiteral();
      return new String(datos, inicio, cursor.getPosicion() - inicio, StandardCharsets.ISO_8859_1);
    }
    if (cursor.coincide(MARCA_DICCIONARIO_INICIO)) {
      leerEstructuraDelimitada("<<", ">>");
      return new String(datos, inicio, cursor.getPosicion() - inicio, StandardCharsets.ISO_8859_1);
    }
    if (cursor.mirarByte() == '<') {
      leerEstructuraDelimitada("<", ">");
      return new String(datos, inicio, cursor.getPosicion() - inicio, StandardCharsets.ISO_8859_1);
    }
    if (cursor.mirarByte() == '[') {
      leerEstructuraDelimitada("[", "]");
      return new String(datos, inicio, cursor.getPosicion() - inicio, StandardCharsets.ISO_8859_1);
    }
    // An empty token, when the cursor sits on a delimiter, is returned as "" and the cursor does
    // not move. The dictionary loop then steps over that byte.
    String primerElemento = leerElementoSimple();
    if (primerElemento == null || primerElemento.isEmpty()) return primerElemento;
    // Intenta reconocer una referencia indirecta "num gen R"; si no lo es, retrocede
    int posicionDespuesPrimerElemento = cursor.getPosicion();
    utilidades.ignorarEspacios();
    if (cursor.hayDatos() && utilidades.esDigito(cursor.mirarByte())) {
      int posicionSegundoElemento = cursor.getPosicion();
      leerElementoSimple();
      utilidades.ignorarEspacios();
      if (cursor.hayDatos() && cursor.mirarByte() == 'R') {
        int posicionFinalRef = cursor.getPosicion();
        cursor.avanzar(1);
        if (!cursor.hayDatos() || utilidades.esEspacio(cursor.mirarByte()) || utilidades.esDelimitador(cursor.mirarByte())) {
          return new String(datos, inicio, cursor.getPosicion() - inicio, StandardCharsets.ISO_8859_1);
        }
        cursor.posicionar(posicionDespuesPrimerElemento);
      } else {
        // When the third token is not R, the cursor stays at the second token, past the whitespace
        // already skipped.
        cursor.posicionar(posicionSegundoElemento);
      }
    } else {
      cursor.posicionar(posicionDespuesPrimerElemento);
    }
    return primerElemento;
  }

  /**
   * Returns null only at the end of data, and "" when the cursor already sits on whitespace or a
   * delimiter.
   */
  public String leerElementoSimple() {
    if (!cursor.hayDatos()) return null;
    int inicio = cursor.getPosicion();
    while (cursor.hayDatos()) {
      byte valor = cursor.mirarByte();
      if (utilidades.esEspacio(valor) || utilidades.esDelimitador(valor)) break;
      cursor.avanzar(1);
    }
    return new String(datos, inicio, cursor.getPosicion() - inicio, StandardCharsets.ISO_8859_1);
  }

  /**
   * Counts parentheses that are not escaped and stops after the one that balances the opening '('.
   * "(a(b)c)" ends after the last ')', and in "(a\)b)" the escaped ')' is not counted. Unbalanced
   * input runs to the end of data.
   */
  public void leerCadenaLiteral() {
    if (!cursor.hayDatos() || cursor.mirarByte() != '(') return;
    cursor.avanzar(1);
    int niveles = 1;
    boolean escapado = false;
    while (cursor.hayDatos() && niveles > 0) {
      byte valor = cursor.leerByte();
      if (escapado) {
        escapado = false;
        continue;
      }
      if (valor == '\\') {
        escapado = true;
      } else if (valor == '(') {
        niveles++;
      } else if (valor == ')') {
        niveles--;
      }
    }
  }

  /**
   * The cursor must be on abre or nothing moves. The first pass counts that opener as level 1, and
   * the method returns once the level falls back to 0, so "[1 [2] 3]" goes 1, 2, 1, 0. Literal
   * strings and comments are skipped whole, so brackets inside them are not counted.
   */
  public void leerEstructuraDelimitada(String abre, String cierra) {
    if (!cursor.coincide(abre)) return;
    int niveles = 0;
    while (cursor.hayDatos()) {
      if (cursor.coincide(abre)) {
        niveles++;
        cursor.avanzar(abre.length());
        continue;
      }
      if (cursor.coincide(cierra)) {
        niveles--;
        cursor.avanzar(cierra.length());
        if (niveles == 0) return;
        continue;
      }
      // A "<<" inside some other structure is stepped over as two bytes, so the next check does
      // not take it as the start of a hex string.
      if (cursor.coincide(MARCA_DICCIONARIO_INICIO)) {
        cursor.avanzar(MARCA_DICCIONARIO_INICIO.length);
        continue;
      }
      if (cursor.mirarByte() == '<') {
        // Hex strings are skipped whole so their closing '>' is never read as half of ">>".
        leerEstructuraDelimitada("<", ">");
        continue;
      }
      if (cursor.mirarByte() == '(') {
        leerCadenaLiteral();
        continue;
      }
      if (cursor.mirarByte() == '%') {
        utilidades.ignorarComentario();
        continue;
      }
      cursor.avanzar(1);
    }
  }
}
