/*
 * Signs PDFs with a detached CAdES CMS signature through a PDFBox incremental save, and reads back
 * every signature of a PDF into Firma objects. For signing, the caller first sets the key,
 * certificate, chain, provider and optional stamp image and position through setters, then calls
 * firmar. Firmar validates the bytes, loads them, optionally draws a visible stamp on page one and
 * adds a DocMDP lock, and signs through a callback that builds the CMS. Reading runs
 * listarCertificados, which needs configValidador set. It checks each signature's integrity,
 * timestamp, trust chain and revocation, then compares the signed revision with the final file to
 * classify later additions. Failures from loading or signing are sorted into diagnostic codes by
 * scanning exception messages and are rethrown as JacobitusException categories.
 */
package bo.firmadigital.jacobitus.utilidades;

import bo.firmadigital.jacobitus.comun.BadPasswordException;
import bo.firmadigital.jacobitus.comun.CategoriaErrorFirma;
import bo.firmadigital.jacobitus.comun.DiagnosticoEstructuraPdf;
import bo.firmadigital.jacobitus.comun.EstadoObjetoPdf;
import bo.firmadigital.jacobitus.comun.InfoCertificado;
import bo.firmadigital.jacobitus.comun.JacobitusException;
import bo.firmadigital.jacobitus.firmador.base.ConfiguracionFirmador;
import bo.firmadigital.jacobitus.revocacion.RevocacionHelper;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.Validador;
import bo.firmadigital.jacobitus.utilidades.validadorpdf.comun.ResultadoValidacion;
import bo.firmadigital.jacobitus.validador.ValidadorEstructuraPdf;
import bo.firmadigital.jacobitus.validador.base.ConfiguracionValidador;
import bo.firmadigital.jacobitus.validador.comun.CadenaConfianzaHelper;
import bo.firmadigital.jacobitus.validador.comun.Firma;

import eu.europa.esig.dss.pdf.PdfAnnotation;
import eu.europa.esig.dss.pdf.modifications.DefaultPdfDifferencesFinder;
import eu.europa.esig.dss.pdf.modifications.DefaultPdfObjectModificationsFinder;
import eu.europa.esig.dss.pdf.modifications.ObjectModification;
import eu.europa.esig.dss.pdf.modifications.PdfObjectModifications;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxDocumentReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Calls on one instance share its fields: the signing material set through setters, plus
 * diagnosticoEstructura and firmasInvalidas, which listarCertificados overwrites on each run.
 */
public class PdfHelper {
    
    /**
     * Diagnostic codes returned by clasificarErrorPdf; esProblemaEstructuraPdf treats the first
     * four as structure problems and PDF_OTRO as any other failure.
     */
    private static final String PDF_CORRUPTO = "PDF-101";
    private static final String PDF_HEADER_INCOMPLETO = "PDF-102";
    private static final String PDF_CADENA_CORRUPTA = "PDF-103";
    private static final String PDF_ESTRUCTURA_INVALIDA = "PDF-104";
    private static final String PDF_OTRO = "PDF-105";
    private static final Logger LOG = Logger.getLogger(PdfHelper.class.getName());    
    
    /**
     * Only held and returned here; no method in this class reads it.
     */
    private ConfiguracionFirmador configFirmador = null;
    /**
     * Read by construirFirma, which passes its proxy to the trust-chain and revocation checks, so
     * it must be set before listarCertificados is called.
     */
    private ConfiguracionValidador configValidador = null;    
    
    /**
     * When non-empty, drawn as a 40 by 40 image at the lower-left corner of the visible stamp;
     * null or empty draws no image.
     */
    private byte[] imageBytes;    
    /**
     * Lower-left corner, in page-one units, of the 120 by 55 visible signature box; an x of 0
     * turns off the whole visible stamp whatever y holds.
     */
    private int x = 0, y = 0;
    
    /**
     * Must be non-null for firmar to proceed and supplies the stamp text; the CMS signer
     * certificate is taken from chain[0] instead.
     */
    private X509Certificate x509certificado;
    private PrivateKey privateKey;
    /**
     * JCA provider name passed to the content signer; null, empty or "PKCS12" (any case) leaves
     * provider lookup to the default search.
     */
    private String provider;
    /**
     * Every certificate here is embedded in the CMS, and chain[0] is both the SignerInfo
     * certificate and the one hashed into signingCertificateV2.
     */
    private Certificate[] chain;
    
    /**
     * Set by listarCertificados from the structure validator before the PDF is loaded, so it is
     * updated even when loading later fails on the password.
     */
    private DiagnosticoEstructuraPdf diagnosticoEstructura;
    /**
     * Starts as an empty immutable list; listarCertificados replaces it only after its loop
     * completes, so a password failure leaves the previous value.
     */
    private List<String> firmasInvalidas = List.of();
    private final ValidadorEstructuraPdf validadorEstructuraPdf = new ValidadorEstructuraPdf();

    /**
     * Realiza un proceso de firma digital sobre un PDF, añadiendo el sello visual
     * y el bloqueo de documento si es que así se indicó.
     * 
     * El contenido de {@code is} se lee completo en memoria para validarlo con
     * {@link Validador} y luego cargarlo con PDFBox.
     *
     * @param is Flujo con el PDF original.
     * @param os Flujo donde se guardará el PDF firmado.
     * @param bloquear Si es true, se aplicará el bloqueo DocMDP (Certify) al firmar.
     * @throws IOException Si ocurre algún error de lectura/escritura.
     * @throws GeneralSecurityException Si ocurre un error de seguridad al firmar.
     */
    public void firmar(InputStream is, OutputStream os, boolean bloquear) throws IOException, GeneralSecurityException {
        
        // Key and certificate are checked before the stream is read, so a missing one fails
        // without consuming any input.
        if (privateKey == null) {
            throw new JacobitusException(CategoriaErrorFirma.CLAVE_PRIVADA, CategoriaErrorFirma.CLAVE_PRIVADA.getMensajeUsuario(), null);
        }
        
        if (x509certificado == null) {
            throw new JacobitusException(CategoriaErrorFirma.CERTIFICADO_NO_ECP, CategoriaErrorFirma.CERTIFICADO_NO_ECP.getMensajeUsuario(), null);
        }
        
        // leemos todo el InputStream a memoria; este buffer se reutiliza mas abajo
        // para cargar el PDDocument, evitando leer el stream dos veces
        byte[] pdfBytes;
        try {
            pdfBytes = is.readAllBytes();
        } catch (IOException ex) {
            throw new JacobitusException(CategoriaErrorFirma.ACCESO_ARCHIVO, CategoriaErrorFirma.ACCESO_ARCHIVO.getMensajeUsuario(), ex);
        }

        // validamos la estructura del PDF antes de firmar; si hay errores se registran
        // y se aborta antes de abrir el documento con PDFBox.
        ResultadoValidacion resultadoValidacion = new Validador().validar(pdfBytes);
        // Each incidence is logged at warning level with the name of its validator, and the thrown
        // error always carries PDF_ESTRUCTURA_INVALIDA, whichever check failed.
        if (resultadoValidacion.tieneErrores()) {
            resultadoValidacion.getIncidencias().forEach(error -> LOG.warning(error.getValidador() + ": " + error.getMensaje()));
            IOException causa = new IOException("El PDF presenta errores de estructura antes de firmar.");
            throw crearErrorEstructuraPdf(causa, PDF_ESTRUCTURA_INVALIDA);
        }

        // Loading sits outside the try-with-resources so its failures are mapped on their own: a
        // wrong password becomes PDF_PROTEGIDO and other IOExceptions go through
        // clasificarErrorCargaPdf.
        PDDocument documento;
        try {
            documento = Loader.loadPDF(pdfBytes);
        } catch (org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException ex) {
            throw new JacobitusException(CategoriaErrorFirma.PDF_PROTEGIDO, CategoriaErrorFirma.PDF_PROTEGIDO.getMensajeUsuario(), ex);
        } catch (IOException ex) {
            throw clasificarErrorCargaPdf(ex);
        }

        try (PDDocument doc = documento) {
            // A document that loads but is still marked encrypted is refused with the same
            // PDF_PROTEGIDO category as a password failure.
            if (doc.isEncrypted()) {
                throw new JacobitusException(CategoriaErrorFirma.PDF_PROTEGIDO, CategoriaErrorFirma.PDF_PROTEGIDO.getMensajeUsuario(), null);
            }
            // The Adobe.PPKLite filter with the ETSI.CAdES.detached subfilter requires /Contents
            // to hold a detached CMS over the byte ranges, which customSignature produces; the
            // sign date is the local clock.
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            signature.setSignDate(Calendar.getInstance());

            // The options carry no visual template: any visible appearance is drawn straight into
            // page one's content stream further below.
            SignatureOptions options = new SignatureOptions();
            // Configurar campo de firma visual
            if (x != 0) {
                options.setPage(0);
                // An AcroForm is created and attached to the catalog when the document has none,
                // since the signature field must belong to one.
                PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm(null);
                if (acroForm == null) {
                    acroForm = new PDAcroForm(doc);
                    doc.getDocumentCatalog().setAcroForm(acroForm);
                }

                PDSignatureField signatureField = new PDSignatureField(acroForm);
                signatureField.setValue(signature);

                // The widget at index 0 of the new field is the one that receives the rectangle
                // and page; it is then added both to the form's fields and to page one's
                // annotations.
                PDAnnotationWidget widget = signatureField.getWidgets().get(0);
                // Width 120 and height 55 from (x, y); for example x = 400 and y = 50 cover 400 to
                // 520 horizontally and 50 to 105 vertically.
                PDRectangle rect = new PDRectangle(x, y, 120, 55);
                widget.setRectangle(rect);
                widget.setPage(doc.getPage(0));

                acroForm.getFields().add(signatureField);
                doc.getPage(0).getAnnotations().add(widget);

                // Append mode keeps the existing page content. With compression and context reset
                // on, the page's earlier graphics state cannot move or scale the stamp.
                try (PDPageContentStream cs = new PDPageContentStream(doc, doc.getPage(0),
                        PDPageContentStream.AppendMode.APPEND, true, true)) {
                    if (imageBytes != null && imageBytes.length > 0) {
                        PDImageXObject img = PDImageXObject.createFromByteArray(doc, imageBytes, "firma-imagen");
                        // The image sits at the box's left edge; the text block below starts 45
                        // units to the right, just past its 40-unit width.
                        cs.drawImage(img, x, y, 40, 40);
                    }
                    if (x509certificado != null) {
                        InfoCertificado infoCertificado = new InfoCertificado(x509certificado);
                        cs.beginText();
                        cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 7);
                        cs.setLeading(9f);
                        // The first text line starts 15 units below the top edge, at y + 40; with
                        // leading 9, the next two lines fall at y + 31 and y + 22.
                        cs.newLineAtOffset(x + 45, y + rect.getHeight() - 15);
                        cs.showText("Firmado por:");
                        cs.newLine();
                        // Common name and position come from the subject of x509certificado; text
                        // the Helvetica standard font cannot encode makes showText throw, which
                        // ends in the generic Exception branch.
                        cs.showText(infoCertificado.getInfoSujeto().getNombreComun());
                        cs.newLine();
                        cs.showText(infoCertificado.getInfoSujeto().getCargo());
                        cs.endText();
                    }
                }
            }

            // Adds a Reference array whose DocMDP transform has P = 1, which forbids any later
            // change; estaBloqueado reads the same structure back when validating.
            if (bloquear) {
                // Referencia DocMDP con sus parámetros de transformación
                COSDictionary lockDict = new COSDictionary();
                lockDict.setItem(COSName.TYPE, COSName.getPDFName("TransformParams"));
                // Under the PDF standard, DocMDP P = 1 allows no changes, 2 allows form filling
                // and signing, and 3 also allows annotations.
                lockDict.setInt(COSName.P, 1); // P=1 implica bloqueo total
                lockDict.setItem(COSName.getPDFName("V"), COSName.getPDFName("1.2"));

                COSDictionary transformMethod = new COSDictionary();
                transformMethod.setItem(COSName.TYPE, COSName.getPDFName("SigRef"));
                transformMethod.setItem(COSName.getPDFName("TransformMethod"), COSName.getPDFName("DocMDP"));
                transformMethod.setItem(COSName.getPDFName("TransformParams"), lockDict);

                COSArray referenceArray = new COSArray();
                referenceArray.add(transformMethod);

                signature.getCOSObject().setItem(COSName.getPDFName("Reference"), referenceArray);
            }

            // PDFBox calls this during saveIncremental with a stream of the bytes covered by the
            // byte range. The returned DER bytes are written into the /Contents placeholder.
            SignatureInterface customSignature = content -> {
                try {
                    List<Certificate> certList = Arrays.asList(chain);
                    JcaCertStore certs = new JcaCertStore(certList);

                    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                    // The signer certificate is read from chain[0], not from x509certificado.
                    X509Certificate cert = (X509Certificate) chain[0];

                    // The SHA-256 hash of the signer certificate goes into an ESS
                    // signingCertificateV2 signed attribute; the default generator then adds
                    // content type, signing time and message digest around it.
                    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                    byte[] certHash = sha256.digest(cert.getEncoded());
                    AlgorithmIdentifier algoId = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);

                    ESSCertIDv2 essCertIDv2 = new ESSCertIDv2(algoId, certHash);
                    SigningCertificateV2 signingCertV2 = new SigningCertificateV2(new ESSCertIDv2[] { essCertIDv2 });

                    ASN1EncodableVector atributos = new ASN1EncodableVector();
                    atributos.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                            new DERSet(signingCertV2)));

                    AttributeTable attributes = new AttributeTable(atributos);
                    DefaultSignedAttributeTableGenerator signedAttrGenerator = new DefaultSignedAttributeTableGenerator(
                            attributes);

                    // The algorithm name is built from the key type. For example, an RSA key gives
                    // "SHA256withRSA" and an EC key "SHA256withECDSA".
                    String algo = "SHA256with" + ("EC".equals(privateKey.getAlgorithm()) ? "ECDSA" : privateKey.getAlgorithm());
                    ContentSigner signer;
                    // When a provider is named, it must be a registered JCA provider able to use
                    // this key; otherwise the builder searches the default providers.
                    if (provider != null && !provider.isEmpty() &&
                            !provider.equalsIgnoreCase("PKCS12")) {
                        signer = new JcaContentSignerBuilder(algo)
                                .setProvider(provider)
                                .build(privateKey);
                    } else {
                        signer = new JcaContentSignerBuilder(algo).build(privateKey);
                    }

                    // The digest calculator comes from the default providers; the SHA-256 digest
                    // of the content becomes the messageDigest signed attribute.
                    JcaSignerInfoGeneratorBuilder signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(
                            new JcaDigestCalculatorProviderBuilder().build());
                    signerInfoBuilder.setSignedAttributeGenerator(signedAttrGenerator);

                    // All chain certificates are embedded after the signer info, so validators can
                    // find the signer certificate by its SID.
                    gen.addSignerInfoGenerator(signerInfoBuilder.build(signer, cert));
                    gen.addCertificates(certs);

                    CMSProcessableInputStream msg = new CMSProcessableInputStream(content);
                    // Passing false leaves the content out of the CMS, which matches the detached
                    // subfilter set on the signature dictionary.
                    CMSSignedData signedData = gen.generate(msg, false);
                    return signedData.getEncoded();
                } catch (Exception ex) {
                    throw new IOException("Error al generar la estructura de firma CMS/PKCS7 CAdES", ex);
                }
            };
            
            // The signature is registered first; saveIncremental then appends a new revision after
            // the original bytes, so byte ranges of earlier signatures stay valid.
            doc.addSignature(signature, customSignature, options);
            doc.saveIncremental(os);
        } catch (JacobitusException ex) {
            throw ex;
        } catch (IOException ex) {
            InvalidKeyException invalidKey = buscarErrorClave(ex);
            if (invalidKey != null) {
                throw crearErrorClave(invalidKey);
            }
            String codigoDiagnostico = clasificarErrorPdf(ex);
            if (esProblemaEstructuraPdf(codigoDiagnostico)) {
                throw crearErrorEstructuraPdf(ex, codigoDiagnostico);
            }
            throw new JacobitusException(CategoriaErrorFirma.ACCESO_ARCHIVO, CategoriaErrorFirma.ACCESO_ARCHIVO.getMensajeUsuario(), ex);
        } catch (Exception ex) {
            InvalidKeyException invalidKey = buscarErrorClave(ex);
            if (invalidKey != null) {
                throw crearErrorClave(invalidKey);
            }
            String codigoDiagnostico = clasificarErrorPdf(ex);
            if (esProblemaEstructuraPdf(codigoDiagnostico)) {
                throw crearErrorEstructuraPdf(ex, codigoDiagnostico);
            }
            throw new JacobitusException(CategoriaErrorFirma.OTRO, CategoriaErrorFirma.OTRO.getMensajeUsuario(), ex, codigoDiagnostico);
        }
    }

    /**
     * Used only for Loader failures other than a wrong password: structure codes give
     * ESTRUCTURA_PDF, anything else OTRO with its code.
     */
    private JacobitusException clasificarErrorCargaPdf(IOException ex) {
        String codigoDiagnostico = clasificarErrorPdf(ex);
        if (esProblemaEstructuraPdf(codigoDiagnostico)) {
            return crearErrorEstructuraPdf(ex, codigoDiagnostico);
        }
        return new JacobitusException(CategoriaErrorFirma.OTRO, CategoriaErrorFirma.OTRO.getMensajeUsuario(), ex, codigoDiagnostico);
    }

    private JacobitusException crearErrorEstructuraPdf(Exception ex, String codigoDiagnostico) {
        return new JacobitusException(
                CategoriaErrorFirma.ESTRUCTURA_PDF,
                CategoriaErrorFirma.ESTRUCTURA_PDF.getMensajeUsuario(),
                ex,
                codigoDiagnostico);
    }

    /**
     * Joins the messages of the whole cause chain in lower case, then tests keyword groups in a
     * fixed order, and the first group that matches wins.
     */
    private String clasificarErrorPdf(Throwable error) {
        StringBuilder mensajes = new StringBuilder();
        Throwable causa = error;
        while (causa != null) {
            if (causa.getMessage() != null) {
                mensajes.append(' ').append(causa.getMessage());
            }
            causa = causa.getCause();
        }
        String mensaje = mensajes.toString().toLowerCase(Locale.ROOT);
        // A message such as "Header doesn't contain versioninfo" gives PDF_HEADER_INCOMPLETO; a
        // message holding both "header" and "xref" also gives it, because this test comes first.
        if (mensaje.contains("header")) {
            return PDF_HEADER_INCOMPLETO;
        }
        // Runs before the xref group, so a message like "bad string in xref table" gives
        // PDF_CADENA_CORRUPTA rather than PDF_CORRUPTO.
        if (mensaje.contains("string")) {
            return PDF_CADENA_CORRUPTA;
        }
        if (mensaje.contains("xref") || mensaje.contains("trailer") || mensaje.contains("startxref")
                || mensaje.contains("end-of-file") || mensaje.contains("end of file")
                || mensaje.contains("unexpected eof") || mensaje.contains("root object")) {
            return PDF_CORRUPTO;
        }
        if (mensaje.contains("append mode") || mensaje.contains("structure")
                || mensaje.contains("structural") || mensaje.contains("syntax")) {
            return PDF_ESTRUCTURA_INVALIDA;
        }
        return PDF_OTRO;
    }

    /**
     * True for the four structure codes; PDF_OTRO, null or any other value gives false.
     */
    private boolean esProblemaEstructuraPdf(String codigoDiagnostico) {
        return PDF_CORRUPTO.equals(codigoDiagnostico)
                || PDF_HEADER_INCOMPLETO.equals(codigoDiagnostico)
                || PDF_CADENA_CORRUPTA.equals(codigoDiagnostico)
                || PDF_ESTRUCTURA_INVALIDA.equals(codigoDiagnostico);
    }

    /**
     * Keeps the InvalidKeyException as the cause so the original key error stays visible in logs.
     */
    private JacobitusException crearErrorClave(InvalidKeyException ex) {
        return new JacobitusException(
                CategoriaErrorFirma.CLAVE_PRIVADA,
                CategoriaErrorFirma.CLAVE_PRIVADA.getMensajeUsuario(),
                ex);
    }

    /**
     * Returns the first InvalidKeyException found walking from the exception through its causes,
     * or null when the chain holds none.
     */
    private InvalidKeyException buscarErrorClave(Throwable ex) {
        Throwable causa = ex;
        while (causa != null) {
            if (causa instanceof InvalidKeyException invalidKey) {
                return invalidKey;
            }
            causa = causa.getCause();
        }
        return null;
    }

    /**
     * Reads the whole stream and runs the structure diagnosis with the same password before
     * loading. Each signature dictionary then gets full verification, a certificate-only fallback,
     * or an entry in firmasInvalidas.
     */
    public List<Firma> listarCertificados(InputStream is, String contrasenia) throws IOException,
            GeneralSecurityException, OperatorCreationException {
        byte[] bytes = is.readAllBytes();
        List<Firma> firmas = new ArrayList<>();
        List<String> firmasNoProcesadas = new ArrayList<>();
        diagnosticoEstructura = validadorEstructuraPdf.validar(bytes, contrasenia);

        // A null password loads without one; either way an InvalidPasswordException reaches the
        // catch below and becomes BadPasswordException.
        try (PDDocument doc = (contrasenia == null ? Loader.loadPDF(bytes) : Loader.loadPDF(bytes, contrasenia))) {
            PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();

            for (PDSignature signature : doc.getSignatureDictionaries()) {
                try {
                    Firma firma = construirFirma(bytes, doc, acroForm, signature, contrasenia);
                    firmas.add(firma);
                } catch (Exception ex) {
                    String nombreCampo = obtenerNombreFirma(acroForm, signature);
                    // The fallback Firma holds only the certificate holder and date, with
                    // integrity and trust chain false; it sets neither objetoPdf nor revocation.
                    Optional<Firma> firmaSoloLectura = intentarFirmaDesdeSoloCms(bytes, acroForm, signature);
                    if (firmaSoloLectura.isPresent()) {
                        firmas.add(firmaSoloLectura.get());
                        LOG.warning("Firma PDF " + nombreCampo
                                + " no verificable (p. ej. documento reparado); se muestra el titular del certificado. Causa: "
                                + ex.getMessage());
                        continue;
                    }
                    // Shown label is the certificate's common name when one can be read, otherwise
                    // the field name.
                    String etiqueta = obtenerEtiquetaFirmanteParaMostrar(bytes, acroForm, signature);
                    firmasNoProcesadas.add(etiqueta + ": firma inválida o no verificable.");
                    LOG.warning("No se pudo procesar la firma PDF " + nombreCampo
                            + ". Se continuará con las demás firmas detectadas. Causa: " + ex.getMessage());
                }
            }

            // Published as an immutable copy only after every signature was handled.
            firmasInvalidas = List.copyOf(firmasNoProcesadas);
            return firmas;
        } catch (org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException ex) {
            // The message differs by whether a password was supplied: none means the document
            // needs one, given means it was rejected.
            if (contrasenia == null) {
                throw new BadPasswordException("El documento está protegido; se esperaba una contraseña.");
            }
            throw new BadPasswordException("La contraseña es inválida.");
        }
    }

    /**
     * Builds the CMS as detached over the bytes the byte range covers and verifies its first
     * signer against the embedded certificate. Every exception propagates so listarCertificados
     * can fall back.
     */
    private Firma construirFirma(
            byte[] bytes,
            PDDocument doc,
            PDAcroForm acroForm,
            PDSignature signature,
            String contrasenia) throws Exception {
        byte[] contents = signature.getContents(bytes);
        byte[] signedContent = signature.getSignedContent(bytes);
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signedContent), contents);

        // Only the first SignerInfo is considered; an empty signer set or no matching certificate
        // makes iterator().next() throw, which the caller catches.
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certHolder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID())
                .iterator().next();
        X509Certificate signingCert = new JcaX509CertificateConverter().getCertificate(certHolder);
        // Verification checks both the signature value and that the messageDigest attribute
        // matches the signed bytes; a false result is recorded, not thrown.
        boolean integridad = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signingCert));

        TimeStampToken tsToken = null;
        boolean selloTiempoValido = false;
        // The timestamp token is read from the first value of the unsigned signatureTimeStampToken
        // attribute, when that attribute exists.
        if (signer.getUnsignedAttributes() != null &&
                signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null) {
            try {
                org.bouncycastle.asn1.cms.Attribute attr = signer.getUnsignedAttributes()
                        .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                ASN1Encodable value = attr.getAttrValues().getObjectAt(0);
                tsToken = new TimeStampToken(new CMSSignedData(value.toASN1Primitive().getEncoded()));
                // The stamp is valid when the TSA certificate carried in the token verifies it and
                // its imprint is the hash of this signature's value.
                X509CertificateHolder certSello = (X509CertificateHolder) tsToken.getCertificates()
                        .getMatches(tsToken.getSID()).iterator().next();
                // Validation uses the TSA certificate carried in the token itself, chosen by the
                // token's SID.
                tsToken.validate(new JcaSimpleSignerInfoVerifierBuilder().build(certSello));
                // The digest algorithm is looked up from the imprint's OID string, and the digest
                // of the signer's signature value is compared in constant time.
                selloTiempoValido = MessageDigest.isEqual(tsToken.getTimeStampInfo().getMessageImprintDigest(),
                        MessageDigest.getInstance(tsToken.getTimeStampInfo().getMessageImprintAlgOID().getId())
                                .digest(signer.getSignature()));
            } catch (Exception e) {
                // Any failure marks the stamp invalid, but tsToken keeps the parsed token when
                // parsing succeeded and is still passed to Firma.
                selloTiempoValido = false;
            }
        }

        Date fecFirma;
        // Date order: a valid timestamp's genTime, then the dictionary's /M sign date, then the
        // current time when neither exists.
        if (tsToken != null && selloTiempoValido) {
            fecFirma = tsToken.getTimeStampInfo().getGenTime();
        } else {
            fecFirma = (signature.getSignDate() != null ? signature.getSignDate().getTime() : new Date());
        }

        String nombreFirma = obtenerNombreFirma(acroForm, signature);
        Firma firma = new Firma(
                nombreFirma,
                signingCert,
                fecFirma,
                tsToken,
                estaBloqueado(signature.getCOSObject().getCOSArray(COSName.getPDFName("Reference"))));

        firma.setIntegridad(integridad);
        // Compares the revision this signature covers with the whole file to classify what was
        // added after signing.
        firma.setObjetoPdf(verificarElementosAgregados(signature.getCOSObject(), bytes, doc, contrasenia));
        // Trust chain and revocation are checked on the signer certificate through the validator's
        // proxy; revocation is evaluated at the chosen signing date.
        firma.setCadenaConfianza(CadenaConfianzaHelper.validar(firma.getCertificate(), configValidador.getProxy()));

        firma.setRevocacion(RevocacionHelper.verificar(
                (X509Certificate) firma.getCertificate(),
                configValidador.getProxy(),
                fecFirma));

        return firma;
    }

    /**
     * Returns empty when no certificate can be read or anything throws, so the caller then records
     * the signature as invalid.
     */
    private Optional<Firma> intentarFirmaDesdeSoloCms(byte[] bytes, PDAcroForm acroForm, PDSignature signature) {
        try {
            X509Certificate signingCert = extraerCertificadoDesdeContents(bytes, signature);
            if (signingCert == null) {
                return Optional.empty();
            }
            Date fecFirma = signature.getSignDate() != null ? signature.getSignDate().getTime() : new Date();
            String nombreCampo = obtenerNombreFirma(acroForm, signature);
            COSArray referenceArray = signature.getCOSObject().getCOSArray(COSName.getPDFName("Reference"));
            Firma firma = new Firma(nombreCampo, signingCert, fecFirma, null, estaBloqueado(referenceArray));
            firma.setIntegridad(false);
            firma.setCadenaConfianza(false);
            return Optional.of(firma);
        } catch (Exception ignore) {
            return Optional.empty();
        }
    }

    /**
     * Parses /Contents as a CMS without the signed content, which is enough to read embedded
     * certificates; returns null when contents, signers or a matching certificate are missing.
     */
    private X509Certificate extraerCertificadoDesdeContents(byte[] bytes, PDSignature signature) throws Exception {
        byte[] contents = leerContentsPkcs7(bytes, signature);
        if (contents == null || contents.length == 0) {
            return null;
        }
        CMSSignedData cms = new CMSSignedData(contents);
        if (cms.getSignerInfos().getSigners().isEmpty()) {
            return null;
        }
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        // The raw Collection comes from the store's getMatches; the first match is converted.
        Collection matches = cms.getCertificates().getMatches(signer.getSID());
        if (matches.isEmpty()) {
            return null;
        }
        X509CertificateHolder certHolder = (X509CertificateHolder) matches.iterator().next();
        return new JcaX509CertificateConverter().getCertificate(certHolder);
    }

    /**
     * Any error reading the certificate falls through to the field name, so this method never
     * throws for a damaged signature.
     */
    private String obtenerEtiquetaFirmanteParaMostrar(byte[] bytes, PDAcroForm acroForm, PDSignature signature) {
        try {
            X509Certificate cert = extraerCertificadoDesdeContents(bytes, signature);
            if (cert != null) {
                InfoCertificado info = new InfoCertificado(cert);
                String nombre = info.getInfoSujeto().getNombreComun();
                if (nombre != null && !nombre.isBlank()) {
                    return nombre;
                }
            }
        } catch (Exception ignore) {
            // campo dañado sin certificado legible
        }
        return obtenerNombreFirma(acroForm, signature);
    }

    /**
     * Reads /Contents through the byte range first. When that throws or is empty, it falls back to
     * the COSString in the parsed dictionary, and returns null when neither has bytes.
     */
    private byte[] leerContentsPkcs7(byte[] pdfBytes, PDSignature signature) {
        if (pdfBytes != null) {
            try {
                byte[] fromRange = signature.getContents(pdfBytes);
                if (fromRange != null && fromRange.length > 0) {
                    return fromRange;
                }
            } catch (Exception ignore) {
                // Firma con rangos incoherentes o documento parcialmente reparado.
            }
        }
        COSBase contents = signature.getCOSObject().getDictionaryObject(COSName.CONTENTS);
        if (contents instanceof COSString) {
            byte[] raw = ((COSString) contents).getBytes();
            if (raw != null && raw.length > 0) {
                return raw;
            }
        }
        return null;
    }

    /**
     * revision is the fully qualified name of the signature field. The output goes to the temp
     * directory as name_revision.pdf, with any '/' or '\' of revision replaced by '_' so the file
     * stays in that directory, replacing any existing file. It holds the first byteRange[2]
     * + byteRange[3] bytes, which is the file as it was when that signature was applied.
     */
    public static String obtenerRevision(File archivoPdf, String revision) {
        // For example, "contrato.pdf" with revision "Firma/1" writes "contrato_Firma_1.pdf". A
        // byte range of [0, 1000, 9000, 500] copies the first 9500 bytes. IOExceptions become
        // JacobitusException carrying their message.
        try {
            // 1. Extraemos el nombre del archivo sin su extensión original (.pdf)
            String nombreCompleto = archivoPdf.getName();
            // Only the last dot ends the name, so "a.b.pdf" yields "a.b"; a name with no dot is
            // kept whole.
            int ultimoPunto = nombreCompleto.lastIndexOf('.');
            String nombreSinExtension = (ultimoPunto == -1) ? nombreCompleto : nombreCompleto.substring(0, ultimoPunto);

            // 2. Definimos el nombre de salida combinando el nombre original + la revisión
            File archivoRevision = new File(System.getProperty("java.io.tmpdir"),
                    nombreSinExtension + "_" + revision.replaceAll("[/\\\\]", "_") + ".pdf");

            // 3. Cargamos el documento para extraer la información de la firma
            try (PDDocument doc = Loader.loadPDF(archivoPdf)) {
                // A document without an AcroForm has no fields to search, so it ends in the
                // not-found error.
                PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
                PDSignature targetSignature = null;

                if (acroForm != null) {
                    for (PDField field : acroForm.getFieldTree()) {
                        if (field instanceof PDSignatureField) {
                            PDSignatureField sigField = (PDSignatureField) field;
                            // The first signature field whose fully qualified name equals revision
                            // is used.
                            if (revision.equals(sigField.getFullyQualifiedName())) {
                                targetSignature = sigField.getSignature();
                                break;
                            }
                        }
                    }
                }

                if (targetSignature == null) {
                    throw new JacobitusException("No se encontró la firma/revisión: " + revision);
                }

                // At least four entries are needed because the end of the signed revision is read
                // from the third and fourth.
                int[] byteRange = targetSignature.getByteRange();
                if (byteRange == null || byteRange.length < 4) {
                    throw new JacobitusException("El ByteRange de la firma es inválido.");
                }

                // 4. Sumamos el Offset Inicial (byteRange[2]) y su Longitud (byteRange[3])
                long validLength = (long) byteRange[2] + byteRange[3];

                // 5. Copiamos los bytes desde el origen (0) al destino hasta alcanzar validLength
                try (RandomAccessFile raf = new RandomAccessFile(archivoPdf, "r");
                        FileOutputStream fos = new FileOutputStream(archivoRevision)) {

                    // Copying starts at byte zero because the signed revision is always a prefix
                    // of the file.
                    raf.seek(0);
                    byte[] buffer = new byte[8192];
                    long totalCopied = 0;
                    int read;

                    // Leemos en pedazos de 8KB para no saturar la memoria RAM con archivos grandes
                    while (totalCopied < validLength
                            && (read = raf.read(buffer, 0, (int) Math.min(buffer.length, validLength - totalCopied))) != -1) {
                        // The loop stops at validLength or at end of file, so a byte range longer
                        // than the file gives a shorter output without error.
                        fos.write(buffer, 0, read);
                        totalCopied += read;
                    }
                }
            }
            return archivoRevision.getAbsolutePath();

        } catch (IOException ex) {
            throw new JacobitusException("Error al extraer la revisión: " + ex.getMessage());
        }
    }

    /**
     * A PDF that asks for a password to open is protected; any other IOException while loading
     * yields false.
     */
    public static boolean estaProtegido(String rutaPDF) {
        // Loading with no password either opens the file or throws InvalidPasswordException; a
        // file that opens but still carries encryption also counts as protected.
        try (PDDocument doc = Loader.loadPDF(new File(rutaPDF))) {
            return doc.isEncrypted();
        } catch (org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException e) {
            return true;
        } catch (IOException e) {
            // Missing, unreadable or damaged files all land here and report false, the same as an
            // unprotected PDF.
            return false;
        }
    }

    /**
     * Verifica si existen elementos adicionales al PDF original
     *
     * @param sign             Diccionario de firma
     * @param documentoFirmado Bytes del PDF firmado
     * @param documentoActual  Documento cargado
     * @param password         Contraseña del documento, o null
     * @return Estado de objetos adicionales al PDF original
     */
    public EstadoObjetoPdf verificarElementosAgregados(COSDictionary sign, byte[] documentoFirmado, PDDocument documentoActual,
            String password) {

        // Null inputs and byte ranges with fewer than four entries are reported as unchanged
        // rather than as errors.
        if (sign == null || documentoFirmado == null) {
            return EstadoObjetoPdf.SIN_CAMBIOS;
        }

        COSArray byteRange = sign.getCOSArray(COSName.BYTERANGE);

        if (byteRange == null || byteRange.size() < 4) {
            return EstadoObjetoPdf.SIN_CAMBIOS;
        }

        // The signed revision ends at byteRange[2] + byteRange[3]; an entry that is not a number
        // throws ClassCastException outside the try and reaches the caller.
        long finFirma = ((COSNumber) byteRange.get(2)).longValue()
                + ((COSNumber) byteRange.get(3)).longValue();

        long inicio = ((COSNumber) byteRange.get(0)).longValue();

        // la firma cubre el documento completo: no hay bytes posteriores
        if (inicio == 0 && documentoFirmado.length == finFirma) {
            return EstadoObjetoPdf.SIN_CAMBIOS;
        }

        // An end beyond the file or not positive means the range cannot describe a prefix of this
        // file.
        if (finFirma <= 0 || finFirma > documentoFirmado.length) {
            return EstadoObjetoPdf.DESCONOCIDO_AGREGADO;
        }

        // The cast to int holds because the check above bounds finFirma by the array length; for a
        // 12000-byte file, the first 9500 bytes become the earlier revision.
        byte[] bytesFirmado = Arrays.copyOf(documentoFirmado, (int) finFirma);

        // Both the earlier revision and the final file are loaded with the same password and
        // closed together.
        try (PDDocument docFirmado = cargarPdf(bytesFirmado, password);
                PDDocument docFinal = cargarPdf(documentoFirmado, password)) {

            // The annotation result is kept only when the object-graph and visual checks find
            // nothing; any suspicious change overrides it with DESCONOCIDO_AGREGADO.
            EstadoObjetoPdf res = compararAnotaciones(docFirmado, docFinal, finFirma, documentoFirmado.length);

            if (huboModificacionesSospechosas(docFirmado, docFinal))
                return EstadoObjetoPdf.DESCONOCIDO_AGREGADO;

            return res;

        } catch (Exception e) {
            // Any failure is logged at severe level and reported as an unknown addition.
            LOG.severe(e.getMessage());
        }
        return EstadoObjetoPdf.DESCONOCIDO_AGREGADO;
    }

    private PDDocument cargarPdf(byte[] bytes, String password) throws IOException {
        return password == null
                ? Loader.loadPDF(bytes)
                : Loader.loadPDF(bytes, password);
    }

    /**
     * Compara las anotaciones de dos documentos
     *
     * @param docFirmado Documento firmado
     * @param docFinal   Documento final
     * @param finFirma   Fin de la revisión firmada
     * @param tamanio    Tamaño del documento final
     * @return Estado de objeto PDF
     */
    private EstadoObjetoPdf compararAnotaciones(PDDocument docFirmado, PDDocument docFinal,
            long finFirma, int tamanio) throws IOException {

        // A different page count is reported at once, since pages are paired by index below.
        if (docFirmado.getNumberOfPages() != docFinal.getNumberOfPages())
            return EstadoObjetoPdf.DESCONOCIDO_AGREGADO;

        // Widget-to-signature maps are built for each document separately; lookups are by
        // identity, so each map is queried only with dictionaries of its own document.
        Map<COSDictionary, PDSignature> firmasOriginales = firmasPorWidget(docFirmado);
        Map<COSDictionary, PDSignature> firmasFinales = firmasPorWidget(docFinal);
        EstadoObjetoPdf estado = EstadoObjetoPdf.SIN_CAMBIOS;

        for (int i = 0; i < docFinal.getNumberOfPages(); i++) {
            PDPage pagOriginal = docFirmado.getPage(i);
            List<PDAnnotation> annotsOriginal = pagOriginal.getAnnotations();

            // Indirect original annotations are keyed by object number and generation. An
            // incremental update keeps these numbers, so a final annotation with the same key is
            // the same object.
            Map<COSObjectKey, PDAnnotation> originalPorRef = new HashMap<>();

            for (PDAnnotation a : annotsOriginal) {
                COSObjectKey key = a.getCOSObject().getKey();
                if (key != null) {
                    originalPorRef.put(key, a);
                }
            }

            PDPage pagFinal = docFinal.getPage(i);
            List<PDAnnotation> annotsFinal = pagFinal.getAnnotations();

            // Counts original annotations that found a partner in the final page; a shortfall
            // after the loop means some were removed.
            int contadorAnnot = 0;

            for (int idx = 0; idx < annotsFinal.size(); idx++) {
                PDAnnotation annotFinal = annotsFinal.get(idx);
                COSDictionary cosFinal = annotFinal.getCOSObject();

                COSObjectKey finalRef = cosFinal.getKey();
                PDAnnotation annotOriginal;

                // Direct annotations have no key, so they pair only with the original at the same
                // index, and only when that original is also direct.
                if (finalRef == null) {
                    // Objeto directo: buscamos por posición
                    if (idx < annotsOriginal.size()
                            && annotsOriginal.get(idx).getCOSObject().getKey() == null) {
                        annotOriginal = annotsOriginal.get(idx);
                    } else {
                        annotOriginal = null;
                    }
                } else {
                    // Objeto indirecto: buscamos por su clave
                    annotOriginal = originalPorRef.remove(finalRef);
                }

                // A final widget that belongs to a signature added after this revision is an
                // allowed addition.
                PDSignature firmaFinal = firmasFinales.get(cosFinal);
                boolean firmaAgregada = esFirmaPosterior(firmaFinal, finFirma, tamanio);

                if (annotOriginal != null) {
                    contadorAnnot++;

                    // True when the widget gained a later signature but was not a signed field in
                    // the original, meaning an empty field that someone signed later; only then
                    // are V and AP ignored.
                    boolean permitirLimpiezaFirma = firmaAgregada
                            && !firmasOriginales.containsKey(annotOriginal.getCOSObject());

                    // Verificamos si la anotación existente cambió; en el widget de una firma
                    // nueva se ignoran V y AP (ver mismaAnotacion()).
                    if (mismaAnotacion(annotOriginal, annotFinal, permitirLimpiezaFirma)) {

                        if (permitirLimpiezaFirma)
                            estado = EstadoObjetoPdf.WIDGET_FIRMA_AGREGADA;

                    } else {
                        // A changed annotation is classified by its subtype; widgets become
                        // WIDGET_OTRO_AGREGADO, and the scan stops at the first change.
                        EstadoObjetoPdf tipo = obtenerEstadoObjetoPdf(cosFinal);

                        return tipo != null ? tipo
                                : COSName.WIDGET.equals(cosFinal.getCOSName(COSName.SUBTYPE))
                                        ? EstadoObjetoPdf.WIDGET_OTRO_AGREGADO
                                        : EstadoObjetoPdf.DESCONOCIDO_AGREGADO;
                    }

                } else {

                    // A new widget of a later signature is allowed; scanning continues, since a
                    // later annotation on this or another page may still be a different addition.
                    if (firmaAgregada) {
                        estado = EstadoObjetoPdf.WIDGET_FIRMA_AGREGADA;
                        continue;
                    }

                    // The first new annotation that is not a later signature widget decides the
                    // result; for example, a new Link gives ENLACE_AGREGADO.
                    EstadoObjetoPdf tipo = obtenerEstadoObjetoPdf(cosFinal);

                    return tipo != null ? tipo
                            : COSName.WIDGET.equals(cosFinal.getCOSName(COSName.SUBTYPE))
                                    ? EstadoObjetoPdf.WIDGET_OTRO_AGREGADO
                                    : EstadoObjetoPdf.DESCONOCIDO_AGREGADO;
                }
            }

            // anotación original eliminada
            if (contadorAnnot != annotsOriginal.size()) {
                return EstadoObjetoPdf.DESCONOCIDO_AGREGADO;
            }
        }

        // When the pages showed nothing but the final file has more signature dictionaries, any
        // later signature whose widget is not among the page annotations still counts as an added
        // signature.
        if (estado == EstadoObjetoPdf.SIN_CAMBIOS
                && docFinal.getSignatureDictionaries().size() > docFirmado.getSignatureDictionaries().size())
            for (PDSignature dic : docFinal.getSignatureDictionaries()) {
                if (esFirmaPosterior(dic, finFirma, tamanio))
                    return EstadoObjetoPdf.WIDGET_FIRMA_AGREGADA;
            }

        return estado;
    }

    private Map<COSDictionary, PDSignature> firmasPorWidget(PDDocument doc) throws IOException {

        // Keys are compared by identity, so a widget only matches the exact dictionary object read
        // from the same document.
        Map<COSDictionary, PDSignature> resultado = new IdentityHashMap<>();

        // The null argument requests the AcroForm without any fixup applied; without one, no
        // widgets are mapped.
        PDAcroForm acro = doc.getDocumentCatalog().getAcroForm(null);

        if (acro == null)
            return resultado;

        for (PDField field : acro.getFieldTree()) {

            if (!(field instanceof PDSignatureField))
                continue;

            PDSignatureField signatureField = (PDSignatureField) field;

            PDSignature signature = signatureField.getSignature();

            if (signature == null)
                continue;

            // Every widget of a signed field maps to the same signature; unsigned fields are
            // skipped above.
            for (PDAnnotationWidget widget : signatureField.getWidgets()) {
                resultado.put(widget.getCOSObject(), signature);
            }
        }

        return resultado;
    }

    /**
     * Accepts only a four-entry range starting at zero with a gap after the first part, ending
     * after this revision and no later than the file. With finFirma 9500 and size 12000, [0,
     * 10000, 11000, 1000] gives true and [0, 1000, 9000, 500] gives false.
     */
    private boolean esFirmaPosterior(PDSignature firma, long finFirma, int tamanio) {

        if (firma == null) {
            return false;
        }

        int[] range = firma.getByteRange();

        // The end is summed as long so large offsets cannot overflow int.
        return range != null && range.length == 4
                && range[0] == 0
                && range[1] >= 0
                && range[2] > range[1]
                && range[3] >= 0
                && ((long) range[2] + range[3] > finFirma)
                && ((long) range[2] + range[3] <= tamanio);
    }

    /**
     * Compares shallow copies so removing keys leaves both documents untouched.
     */
    private boolean mismaAnotacion(PDAnnotation a1, PDAnnotation a2, boolean permitirLimpiezaFirma)
            throws IOException {
        COSDictionary dic1 = new COSDictionary(a1.getCOSObject());
        COSDictionary dic2 = new COSDictionary(a2.getCOSObject());

        // /P is dropped on both sides so the comparison does not walk into the parent page
        // dictionary.
        dic1.removeItem(COSName.P);
        dic2.removeItem(COSName.P);

        // For an empty field signed later, the value and appearance are expected to change, so
        // both are removed before comparing.
        if (permitirLimpiezaFirma) {
            dic1.removeItem(COSName.V);
            dic2.removeItem(COSName.V);

            dic1.removeItem(COSName.AP);
            dic2.removeItem(COSName.AP);
        }

        // A fresh visited map is used for each pair of annotations.
        return mismosObjetosPdf(dic1, dic2, new IdentityHashMap<>());
    }

    /**
     * Compara dos objetos PDF resueltos. Recorre diccionarios, arreglos y streams
     * sin depender del orden interno de claves o referencias cruzadas.
     */
    private boolean mismosObjetosPdf(COSBase c1, COSBase c2, Map<COSBase, Set<COSBase>> visitados)
            throws IOException {
        // Indirect references are resolved first, so two references to equal objects compare as
        // equal, and the same object is equal at once.
        if (c1 instanceof COSObject)
            c1 = ((COSObject) c1).getObject();
        if (c2 instanceof COSObject)
            c2 = ((COSObject) c2).getObject();
        if (c1 == c2)
            return true;
        if (c1 == null || c2 == null)
            return false;
        // Records each pair being compared; meeting a pair again, as when a cycle of links returns
        // to it, counts as equal, so the recursion ends and the other keys decide.
        Set<COSBase> pares = visitados.computeIfAbsent(c1, k -> Collections.newSetFromMap(new IdentityHashMap<>()));
        if (!pares.add(c2))
            return true;
        // A stream is never equal to a non-stream. Two streams must have the same decoded bytes,
        // so changing only the compression does not count as a difference.
        if (c1 instanceof COSStream || c2 instanceof COSStream) {
            if (!(c1 instanceof COSStream) || !(c2 instanceof COSStream))
                return false;
            try (InputStream in1 = ((COSStream) c1).createInputStream();
                    InputStream in2 = ((COSStream) c2).createInputStream()) {
                if (!Arrays.equals(in1.readAllBytes(), in2.readAllBytes()))
                    return false;
            }
        }
        // COSStream is also a dictionary, so streams that passed the byte check fall through to
        // compare their dictionaries as well.
        if (c1 instanceof COSDictionary && c2 instanceof COSDictionary) {
            COSDictionary dic1 = (COSDictionary) c1;
            COSDictionary dic2 = (COSDictionary) c2;
            Set<COSName> claves = new HashSet<>(dic1.keySet());
            claves.addAll(dic2.keySet());
            for (COSName clave : claves) {
                // Length, Filter and DecodeParms of a stream describe its encoding and may differ
                // when the same bytes are stored differently.
                if (c1 instanceof COSStream
                        && (COSName.LENGTH.equals(clave) || COSName.FILTER.equals(clave)
                                || COSName.DECODE_PARMS.equals(clave))) {
                    continue;
                }
                // A key present on only one side compares null with a value and fails.
                if (!mismosObjetosPdf(dic1.getDictionaryObject(clave), dic2.getDictionaryObject(clave), visitados)) {
                    return false;
                }
            }
            return true;
        }
        if (c1 instanceof COSArray && c2 instanceof COSArray) {
            COSArray arr1 = (COSArray) c1;
            COSArray arr2 = (COSArray) c2;
            // Arrays are ordered, so the same entries in another order differ.
            if (arr1.size() != arr2.size())
                return false;
            for (int i = 0; i < arr1.size(); i++) {
                if (!mismosObjetosPdf(arr1.getObject(i), arr2.getObject(i), visitados)) {
                    return false;
                }
            }
            return true;
        }
        // Integers compare by long value. Other number pairs, such as 1 against 1.0, compare by
        // float value in the next branch.
        if (c1 instanceof COSInteger && c2 instanceof COSInteger) {
            return ((COSInteger) c1).longValue() == ((COSInteger) c2).longValue();
        }
        if (c1 instanceof COSNumber && c2 instanceof COSNumber) {
            return ((COSNumber) c1).floatValue() == ((COSNumber) c2).floatValue();
        }
        // Names, strings, booleans and mixed types fall back to the objects' equals.
        return c1.equals(c2);
    }

    /**
     * Verifica si el documento sufrió cambios prohibidos, revisando:
     * 1. El árbol de objetos PDF (modificaciones del grafo).
     * 2. Las páginas, la superposición de anotaciones y el contenido visual.
     */
    private boolean huboModificacionesSospechosas(PDDocument docFirmado, PDDocument docFinal) throws IOException {
        // Each reader caches its annotations at construction and hands out copies, so the DSS
        // finders below read a fixed list per page.
        PdfBoxDocumentReader readerFirmado = new LectorPdfComparacion(docFirmado);
        PdfBoxDocumentReader readerFinal = new LectorPdfComparacion(docFinal);

        // 1. Cambios en el árbol de objetos
        DefaultPdfObjectModificationsFinder finder = new DefaultPdfObjectModificationsFinder();
        // The DSS finder compares the object graphs reachable from the two catalogs and sorts the
        // changes it finds.
        PdfObjectModifications modificacionesGrafo = finder.find(
                readerFirmado.getCatalogDictionary(),
                readerFinal.getCatalogDictionary());

        // Whether any signature dictionary was added decides whether tagging changes are tolerated
        // below.
        boolean firmasAgregadas = docFinal.getSignatureDictionaries().size() > docFirmado.getSignatureDictionaries().size();

        // Any undefined change is suspicious, except changes under StructTreeRoot or to
        // StructParents or Tabs keys when signatures were added.
        for (ObjectModification cambio : modificacionesGrafo.getUndefinedChanges()) {
            List<String> clavesRuta = cambio.getObjectTree().getKeyChain();
            String ultimaClave = cambio.getObjectTree().getLastKey();

            boolean esAccesibilidadSeguraPdfUa = clavesRuta.contains("StructTreeRoot") ||
                    "StructParents".equals(ultimaClave) ||
                    "Tabs".equals(ultimaClave);

            // cambios de etiquetado se toleran solo si se agregaron firmas
            if (firmasAgregadas && esAccesibilidadSeguraPdfUa) {
                continue;
            }

            return true;
        }

        // 2. Páginas, anotaciones superpuestas y diferencias visuales
        DefaultPdfDifferencesFinder differenceFinder = new DefaultPdfDifferencesFinder();

        // Checks run in order and stop at the first hit: page differences, overlapping annotations
        // in the final file, then visual differences.
        if (!differenceFinder.getPagesDifferences(readerFirmado, readerFinal).isEmpty()) {
            return true;
        }

        if (!differenceFinder.getAnnotationOverlaps(readerFinal).isEmpty()) {
            return true;
        }

        return !differenceFinder.getVisualDifferences(readerFirmado, readerFinal).isEmpty();
    }

    /**
     * Scans the Reference entries in order. The first DocMDP or FieldMDP entry with a P decides,
     * and entries without one are skipped.
     */
    private boolean estaBloqueado(COSArray referenceArray) {
        if (referenceArray == null || referenceArray.size() == 0) {
            return false;
        }
        // Verifica si existe una referencia DocMDP/FieldMDP con valor P=1 (bloqueo
        // total)
        for (COSBase referenceObject : referenceArray) {
            // Reference entries may be indirect, so they are resolved before the dictionary check.
            if (referenceObject instanceof COSObject) {
                referenceObject = ((COSObject) referenceObject).getObject();
            }
            if (!(referenceObject instanceof COSDictionary)) {
                continue;
            }
            COSDictionary reference = (COSDictionary) referenceObject;
            COSName method = reference.getCOSName(COSName.getPDFName("TransformMethod"));
            if (method != null && (COSName.getPDFName("DocMDP").equals(method)
                    || COSName.getPDFName("FieldMDP").equals(method))) {
                COSDictionary transformParams = (COSDictionary) reference.getDictionaryObject(COSName.getPDFName("TransformParams"));
                if (transformParams != null) {
                    COSNumber p = (COSNumber) transformParams.getDictionaryObject(COSName.P);
                    if (p != null) {
                        // For example, P = 2 returns false at once without looking at later
                        // references.
                        return p.intValue() == 1;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null for Widget, for a missing Subtype or for a Subtype that is not a name; the
     * callers then choose between WIDGET_OTRO_AGREGADO and DESCONOCIDO_AGREGADO.
     */
    private EstadoObjetoPdf obtenerEstadoObjetoPdf(COSDictionary annot) {
        if (annot == null) {
            return null;
        }

        if (annot.containsKey(COSName.SUBTYPE)) {
            COSName subtype = annot.getCOSName(COSName.SUBTYPE);
            if (subtype == null) {
                return null;
            }
            if (subtype.equals(COSName.LINK)) {
                return EstadoObjetoPdf.ENLACE_AGREGADO;
            } else if (subtype.equals(COSName.getPDFName("Text"))
                    || subtype.equals(COSName.getPDFName("FreeText"))) {
                return EstadoObjetoPdf.TEXTO_AGREGADO;
            } else if (subtype.equals(COSName.getPDFName("Line")) ||
                    subtype.equals(COSName.getPDFName("Square")) ||
                    subtype.equals(COSName.getPDFName("Circle")) ||
                    subtype.equals(COSName.getPDFName("Polygon")) ||
                    subtype.equals(COSName.getPDFName("PolyLine"))) {
                return EstadoObjetoPdf.GRAFICO_AGREGADO;
            } else if (subtype.equals(COSName.getPDFName("Highlight"))
                    || subtype.equals(COSName.getPDFName("Underline"))
                    || subtype.equals(COSName.getPDFName("Squiggly"))
                    || subtype.equals(COSName.getPDFName("StrikeOut"))) {
                return EstadoObjetoPdf.RESALTADO_AGREGADO;
            } else if (!subtype.equals(COSName.WIDGET)) {
                return EstadoObjetoPdf.DESCONOCIDO_AGREGADO;
            }
        }
        return null;
    }

    /**
     * Finds the field whose signature dictionary equals this one and returns its fully qualified
     * name. The fallback is the dictionary's /Name, then "Firma_Desconocida".
     */
    private String obtenerNombreFirma(PDAcroForm acroForm, PDSignature signature) {
        if (acroForm != null) {
            for (PDField field : acroForm.getFieldTree()) {
                if (field instanceof PDSignatureField) {
                    PDSignatureField sigField = (PDSignatureField) field;
                    if (sigField.getSignature() != null
                            && sigField.getSignature().getCOSObject().equals(signature.getCOSObject())) {
                        return sigField.getFullyQualifiedName();
                    }
                }
            }
        }
        return (signature.getName() != null ? signature.getName() : "Firma_Desconocida");
    }

    public ConfiguracionFirmador getConfigFirmador() {
        return configFirmador;
    }

    public ConfiguracionValidador getConfigValidador() {
        return configValidador;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public X509Certificate getX509certificado() {
        return x509certificado;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * Returns the stored array itself, the same one firmar reads.
     */
    public Certificate[] getChain() {
        return chain;
    }

    public DiagnosticoEstructuraPdf getDiagnosticoEstructura() {
        return diagnosticoEstructura;
    }

    /**
     * Immutable after listarCertificados runs; the setter below replaces it with whatever list is
     * given.
     */
    public List<String> getFirmasInvalidas() {
        return firmasInvalidas;
    }

    public ValidadorEstructuraPdf getValidadorEstructuraPdf() {
        return validadorEstructuraPdf;
    }

    public void setConfigFirmador(ConfiguracionFirmador configFirmador) {
        this.configFirmador = configFirmador;
    }

    public void setConfigValidador(ConfiguracionValidador configValidador) {
        this.configValidador = configValidador;
    }

    /**
     * Kept by reference, so changes the caller makes to the array show up in the next stamp.
     */
    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setX509certificado(X509Certificate x509certificado) {
        this.x509certificado = x509certificado;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Kept by reference; firmar reads it only inside the signing callback, when the CMS is built.
     */
    public void setChain(Certificate[] chain) {
        this.chain = chain;
    }

    public void setDiagnosticoEstructura(DiagnosticoEstructuraPdf diagnosticoEstructura) {
        this.diagnosticoEstructura = diagnosticoEstructura;
    }

    public void setFirmasInvalidas(List<String> firmasInvalidas) {
        this.firmasInvalidas = firmasInvalidas;
    }

    /**
     * Reads every page's annotations once at construction and serves them from that cache.
     */
    private static class LectorPdfComparacion extends PdfBoxDocumentReader {
        private final Map<Integer, List<PdfAnnotation>> anotaciones = new HashMap<>();

        LectorPdfComparacion(PDDocument document) throws IOException {
            super(document);
            // Pages are numbered from 1, as PdfBoxDocumentReader numbers them.
            for (int page = 1; page <= getNumberOfPages(); page++) {
                anotaciones.put(page, super.getPdfAnnotations(page));
            }
        }

        @Override
        public List<PdfAnnotation> getPdfAnnotations(int pageNumber) {
            // Each call returns a new list, so a caller that changes it cannot alter the cache.
            return new ArrayList<>(anotaciones.get(pageNumber));
        }
    }

    /**
     * Presents the content stream PDFBox supplies as CMS data of type id-data, without buffering
     * it.
     */
    private static class CMSProcessableInputStream implements CMSTypedData {
        private final InputStream in;

        public CMSProcessableInputStream(InputStream is) {
            in = is;
        }

        @Override
        public ASN1ObjectIdentifier getContentType() {
            return PKCSObjectIdentifiers.data;
        }
    
        @Override
        public void write(OutputStream out) throws IOException {
            // Drains the wrapped stream, so the content can be written only once; the detached
            // signing path in firmar calls it once to digest the content.
            in.transferTo(out);
        }
    
        @Override
        public Object getContent() {
            // Returns the stream itself, not its bytes.
            return in;
        }
    }
}
