package com.brarovik.crypto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignaturetoolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static KeyPair caKeys, rootKeys, signerKeys;
	private static X509Certificate caCert, rootCert, signerCert;

	@BeforeClass
	public static void makeKeys() throws Exception{
		Security.addProvider(new BouncyCastleProvider());
		caKeys = TestKeys.rsa();
		rootKeys = TestKeys.rsa();
		signerKeys = TestKeys.rsa();
		caCert = TestKeys.cert("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys.getPrivate());
		// CERT.RSA holds its certificates as a DER SET, shortest first: the signer's shorter name
		// puts it before its root, so issueappcert has to walk up the chain.
		rootCert = TestKeys.cert("CN=App Root CA", rootKeys.getPublic(), "CN=App Root CA", rootKeys.getPrivate());
		signerCert = TestKeys.cert("CN=App", signerKeys.getPublic(), "CN=App Root CA", rootKeys.getPrivate());
	}

	private String write(String name, byte[] data) throws Exception{
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), data);
		return file.getPath();
	}

	private String write(String name, String text) throws Exception{
		return write(name, text.getBytes());
	}

	private String apk() throws Exception{
		File apk = tmp.newFile("app.apk");
		try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))){
			for(String name : new String[]{"classes.dex", "res/layout.xml"}){
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes());
			}
		}
		return apk.getPath();
	}

	private String out(String name){
		return new File(tmp.getRoot(), name).getPath();
	}

	private static X509Certificate readCert(String file) throws Exception{
		try(InputStream in = new FileInputStream(file)){
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	@Test(timeout = 60000)
	public void signWithChainThenIssueForTopmostFromPk8() throws Exception{
		String signed = out("signed.apk");
		Signaturetools.main(new String[]{"sign", "--in", apk(), "--out", signed,
				"--cert", write("chain.pem", TestKeys.pem(signerCert, rootCert)),
				"--key", write("signer.pk8", signerKeys.getPrivate().getEncoded())});

		String apkCert;
		try(JarFile jar = new JarFile(signed)){
			int checked = 0;
			for(JarEntry entry : Collections.list(jar.entries())){
				if(!entry.getName().startsWith("META-INF/")){
					jar.getInputStream(entry).readAllBytes();
					assertTrue(entry.getName(), Arrays.stream(entry.getCodeSigners())
							.anyMatch(signer -> signer.getSignerCertPath().getCertificates().contains(signerCert)));
					checked++;
				}
			}
			assertEquals(2, checked);
			apkCert = write("CERT.RSA", jar.getInputStream(jar.getEntry("META-INF/CERT.RSA")).readAllBytes());
		}

		String issuedFile = out("new.pem");
		Signaturetools.main(new String[]{"issueappcert", "--apkcertfile", apkCert, "--out", issuedFile,
				"--catype", "pk8", "--cacert", write("ca.pem", TestKeys.pem(caCert)),
				"--cakey", write("ca.pk8", caKeys.getPrivate().getEncoded()), "--keypass", "x"});
		X509Certificate issued = readCert(issuedFile);
		assertEquals(rootCert.getSubjectX500Principal(), issued.getSubjectX500Principal());
		assertEquals(rootCert.getPublicKey(), issued.getPublicKey());
		assertEquals(caCert.getSubjectX500Principal(), issued.getIssuerX500Principal());
		assertEquals(-1, issued.getBasicConstraints());
		issued.verify(caKeys.getPublic());
	}

	@Test
	public void issueCaCertFromJksWithStorePasswordFromStdin() throws Exception{
		KeyStore keystore = KeyStore.getInstance("JKS");
		keystore.load(null, null);
		keystore.setKeyEntry("ca", caKeys.getPrivate(), "keypass".toCharArray(), new Certificate[]{caCert});
		String jks = out("ca.jks");
		try(OutputStream out = new FileOutputStream(jks)){
			keystore.store(out, "storepass".toCharArray());
		}
		CMSSignedDataGenerator signature = new CMSSignedDataGenerator();
		signature.addCertificates(new JcaCertStore(Arrays.asList(signerCert)));
		String apkCert = write("CERT.RSA", signature.generate(new CMSAbsentContent()).getEncoded());

		String issuedFile = out("new.pem");
		InputStream stdin = System.in;
		System.setIn(new ByteArrayInputStream("storepass\n".getBytes()));
		try{
			Signaturetools.main(new String[]{"issueappcert", "--apkcertfile", apkCert, "--out", issuedFile,
					"--keystore", jks, "--alias", "ca", "--keypass", "keypass", "--isCA", "true"});
		}finally{
			System.setIn(stdin);
		}
		X509Certificate issued = readCert(issuedFile);
		assertEquals(signerCert.getPublicKey(), issued.getPublicKey());
		assertEquals(caCert.getSubjectX500Principal(), issued.getIssuerX500Principal());
		assertTrue(issued.getBasicConstraints() >= 0);
	}

	@Test
	public void readPrivateKeyTakesEachPkcs8Form() throws Exception{
		PrivateKey key = signerKeys.getPrivate();
		File derEncrypted = new File(write("pbes1.pk8", TestKeys.encrypted(key, PKCS8Generator.PBE_SHA1_3DES).generate().getContent()));

		assertEquals(key, Signaturetools.readPrivateKey(new File(write("plain.pk8", key.getEncoded())), ""));
		assertEquals(key, Signaturetools.readPrivateKey(new File(write("plain.pem", TestKeys.pem(new JcaPKCS8Generator(key, null)))), ""));
		assertEquals(key, Signaturetools.readPrivateKey(derEncrypted, "secret"));
		assertEquals(key, Signaturetools.readPrivateKey(new File(write("encrypted.pem",
				TestKeys.pem(TestKeys.encrypted(key, PKCS8Generator.AES_256_CBC)))), "secret"));

		assertThrows(InvalidKeySpecException.class, () -> Signaturetools.readPrivateKey(derEncrypted, "wrong"));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> Signaturetools.readPrivateKey(new File(write("cert.pem", TestKeys.pem(caCert))), ""));
		assertEquals("Unknown private key type CERTIFICATE", e.getMessage());
	}

	/**
	 * Runs the program in a child JVM, as these paths end it with System.exit, and gives what it
	 * printed.
	 */
	private static String runExpectingExit(int status, String... args) throws Exception{
		List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-exports", "java.base/sun.security.pkcs=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), Signaturetools.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, status, process.waitFor());
		return output;
	}

	@Test
	public void commandLineErrorsExit() throws Exception{
		assertTrue(runExpectingExit(0, "issueappcert", "-h").startsWith("usage: issueappcert"));
		assertTrue(runExpectingExit(0, "sign", "-h").startsWith("usage: sign"));

		String missing = out("missing.RSA");
		assertTrue(runExpectingExit(1, "issueappcert", "--apkcertfile", missing, "--out", "x.pem",
				"--catype", "pk8", "--cacert", "ca.pem", "--cakey", "ca.pk8")
				.contains("Invalid apk cert file: " + missing));
		String unknown = runExpectingExit(1, "issueappcert", "--out", "x.pem", "--bogus");
		assertTrue(unknown, unknown.startsWith("usage: issueappcert") && unknown.contains("issueappcert: Unknown option --bogus"));
		assertTrue(runExpectingExit(1, "frob", "--out", "x")
				.contains("Error: unknown command frob"));

		String key = write("encrypted.pem", TestKeys.pem(TestKeys.encrypted(signerKeys.getPrivate(), PKCS8Generator.AES_256_CBC)));
		String wrongPassword = runExpectingExit(1, "sign", "--in", apk(), "--out", out("signed.apk"),
				"--cert", write("signer.pem", TestKeys.pem(signerCert)), "--key", key, "--keypass", "wrong");
		assertTrue(wrongPassword, wrongPassword.contains("Meet exception: org.bouncycastle.pkcs.PKCSException"));
	}
}
