/*
 * Signs a JSON payload as a compact JWS with RS256 using Nimbus, with the signer's certificate in
 * the x5c header, and writes it to a temporary file. ValidadorJws must report integrity and return
 * the payload in standard Base64. The test then swaps the payload segment for another and expects
 * integrity to become FALSE.
 */
package bo.firmadigital.jacobitus.validador;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bo.firmadigital.jacobitus.Documentos;
import bo.firmadigital.jacobitus.validador.base.ConfiguracionValidador;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidadorJwsTest {

    @TempDir
    Path directorio;

    @Test
    void validaUnJwsYSuContenido() throws Exception {
        KeyPair claves = Documentos.crearClaves();
        X509Certificate certificado = Documentos.crearCertificado(claves, "CN=Firmante JWS");
        // x5c entries hold standard Base64 of the DER certificate, not Base64URL, which is why
        // Nimbus's Base64 class is used here.
        JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256)
                .x509CertChain(List.of(Base64.encode(certificado.getEncoded()))).build(),
                new Payload("{\"documento\":\"contrato\"}"));
        jws.sign(new RSASSASigner(claves.getPrivate()));
        String compacto = jws.serialize();
        File archivo = directorio.resolve("firma.jws").toFile();
        Files.writeString(archivo.toPath(), compacto);

        ValidadorJws validador = new ValidadorJws(archivo, null, new ConfiguracionValidador());
        assertEquals(Boolean.TRUE, validador.getFirmas().get(0).getIntegridad());
        // The expected value is standard Base64 of the UTF-8 payload, not the Base64URL segment
        // carried in the token.
        assertEquals(java.util.Base64.getEncoder().encodeToString("{\"documento\":\"contrato\"}"
                .getBytes(StandardCharsets.UTF_8)), validador.obtenerContenidoBase64());

        String[] partes = compacto.split("\\.");
        // Keeps the header and signature but replaces the middle segment, so the signature no
        // longer matches header.payload.
        String alterado = partes[0] + "." + Base64URL.encode("{\"documento\":\"otro\"}") + "." + partes[2];
        Files.writeString(archivo.toPath(), alterado);
        assertEquals(Boolean.FALSE, new ValidadorJws(archivo, null, new ConfiguracionValidador())
                .getFirmas().get(0).getIntegridad());
    }
}
