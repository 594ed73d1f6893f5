package com.brarovik.crypto.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The "sign" command: signs an APK as a JAR (v1 scheme) with the JDK's JarSigner, under the
 * signer name CERT.
 */
public class SignApk extends BaseCommand{

	@Override
	public void onShowUsage(PrintStream out) {
		out.println("usage: sign [--in <FILE>] [--out <FILE>] [--cert <FILE>] [--key <FILE>] [--keypass <String>]\n" +
				   "\n" +
				   "Sign an APK with a certificate and its private key.\n" +
				   "\n" +
				   "--in: the APK to sign\n" +
				   "--out: the signed APK\n" +
				   "--cert: the certificate file, the signer's certificate first, then its chain\n" +
				   "--key: the private key file in PK8 format, DER or PEM, plain or encrypted\n" +
				   "--keypass: the password of the key file\n"
				   );
	}

	@Override
	public void onRun() throws Exception {
		String strInFile = null, strOutFile = null, strCertFile = null, strKeyFile = null, keyPassword = null;

		String opt;
		while((opt = nextOption()) != null){
			if (opt.equals("--in")) {
				strInFile = nextArgRequired();
			}else if (opt.equals("--out")) {
				strOutFile = nextArgRequired();
			}else if (opt.equals("--cert")) {
				strCertFile = nextArgRequired();
			}else if (opt.equals("--key")) {
				strKeyFile = nextArgRequired();
			}else if (opt.equals("--keypass")) {
				keyPassword = nextArgRequired();
			}else{
				showUsage();
				ErrorAndExist("sign: Unknown option " + opt);
			}
		}

		if(strInFile == null || !new File(strInFile).exists()){
			ErrorAndExist("Invalid input file: " + strInFile);
		}

		if(strOutFile == null){
			ErrorAndExist("Invalid output file: " + strOutFile);
		}

		// readPrivateKey asks for "BC" by name for PEM-encrypted PKCS#8 keys.
		Security.addProvider(new BouncyCastleProvider());
		PrivateKey privateKey = Signaturetools.readPrivateKey(new File(strKeyFile), keyPassword);

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		CertPath certPath;
		try(InputStream certIn = new FileInputStream(strCertFile)){
			certPath = cf.generateCertPath(new ArrayList<Certificate>(cf.generateCertificates(certIn)));
		}

		JarSigner signer = new JarSigner.Builder(privateKey, certPath).signerName("CERT").build();
		File outFile = new File(strOutFile);
		try(ZipFile in = new ZipFile(strInFile); OutputStream out = new FileOutputStream(outFile)){
			signer.sign(in, out);
		}

		LOG("Signed APK to " + outFile.getCanonicalPath());
	}
}
