package com.brarovik.crypto.util;

import com.brarovik.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

import sun.security.pkcs.PKCS7;

/**
 * Command-line entry for the "issueappcert" and "sign" commands; options are read through the base
 * command's option parser.
 */
public class Signaturetools extends BaseCommand{

	public static void main(String[] args) {
		// An empty argument list gives an empty command, rejected below as invalid.
		String op = args.length > 0 ? args[0] : "";
		// Two or fewer arguments are only accepted as "<command> -h": every option takes an
		// argument, so no other command line that short is valid.
		if(args.length <= 2){
			if(args.length == 2 && args[1].equals("-h")){
				if(op.equals("sign")){
					SignApk app = new SignApk();
					app.showUsage();
				}else if(op.equals("issueappcert")){
					Signaturetools tools = new Signaturetools();
					tools.showUsage();
				}
				System.exit(0);
			}
			ErrorAndExist("Error: invalid command");
		}
		
		if(op.equals("issueappcert")){
			// Registers BouncyCastle before issuing, because the signer, converters and PKCS#8
			// decryption below ask for the "BC" provider by name.
			Security.addProvider(
		             new BouncyCastleProvider()
		    );
						
			Signaturetools tools = new Signaturetools();
			tools.run(args);
		}else if(op.equals("sign")){
			SignApk app = new SignApk();
			app.run(args);
		}else{
			ErrorAndExist("Error: unknown command " + op);
		}			
	}

	@Override
	public void onShowUsage(PrintStream out) {
		out.println("usage: issueappcert [--apkcertfile <FILE>] [--out <FILE>] [--catype <String>] [--cacert <FILE>] [--cakey <FILE>] [--keypass <FILE>] [--keystore <FILE>] [--alias <String>] [--storepass <FILE>] [--isCA <Boolean>]\n" +
				   "\n" +
				   "Issue an certificate from a existing certificate.\n" +
				   "\n" +
				   "--apkcertfile: the .RSA file of the APK\n" +
				   "--out: the output certificate file\n" +
				   "--catype: jks or pk8\n" +
				   "--cacert: the certificate file of the issuer when using pk8 catype\n" +
				   "--cakey: the key file in PK8 format of the issuer when using pk8 catype\n" +
				   "--keypass: the password of the key file (pk8 file or the password of the alias in jks file\n" +
				   "--keysore: the keystore file when using jks catype\n" +
				   "--alias: the alias of the private key in the keystore when using jks catype.\n" +
				   "--storepass: the password of the keysotre file\n" +
				   "--isCA: whether the output certificate is issued by a certificate authority or not\n" 
				   );		
	}
	
	@Override
	public void onRun() throws Exception {
		runIssueFromCert();
	}	
	
	/**
	 * Issues a certificate for the topmost certificate found in an APK signature block, signed
	 * with a CA key from a JKS keystore or from separate key and certificate files.
	 */
	private void runIssueFromCert(){
		boolean jks = true;

		String strApkCertFile = null, strCaCertFile = null, strOutFile = null, strCaKeyFile = null, 
				keystoreFilename = null, jksAlias = null, keyPassword = null, storePassword = null, isCA = null; 
				
		String opt;
		while((opt = nextOption()) != null){
			if (opt.equals("--catype")) {
				String keyType = nextArgRequired();
				// Only "pk8" switches mode; "jks" keeps the default and any other value exits.
				if("pk8".equals(keyType)){
					jks = false;
				}else if(!"jks".equals(keyType)){
					ErrorAndExist("Error: Unknown option: " + opt);
				}
				continue;
			}else if (opt.equals("--apkcertfile")) {
				strApkCertFile = nextArgRequired();
				continue;				
			}else if (opt.equals("--out")) {
				strOutFile = nextArgRequired();
				continue;				
			}else if (opt.equals("--cacert")) {
				strCaCertFile = nextArgRequired();
				continue;				
			}else if (opt.equals("--cakey")) {
				strCaKeyFile = nextArgRequired();
				continue;				
			}else if (opt.equals("--keystore")) {
				keystoreFilename = nextArgRequired();
				continue;				
			}else if (opt.equals("--alias")) {
				jksAlias = nextArgRequired();
				continue;				
			}else if (opt.equals("--keypass")) {
				keyPassword = nextArgRequired();
				continue;				
			}else if (opt.equals("--storepass")) {
				storePassword = nextArgRequired();
				continue;				
			}else if (opt.equals("--isCA")) {
				isCA = nextArgRequired();
				continue;				
			}else{
				showUsage();
				ErrorAndExist("issueappcert: Unknown option " + opt );
			}				
		}
		
		if(strApkCertFile == null || !new File(strApkCertFile).exists()){
			ErrorAndExist("Invalid apk cert file: " + strApkCertFile);
		}
		
		if(strOutFile == null){
			ErrorAndExist("Invalid output file: " + strOutFile);
		}
		
		try{
			byte[] dataCert = StreamUtils.toByteArray(new FileInputStream(strApkCertFile));
			if (dataCert == null) {
				throw new Exception("Certificate not found: " + strApkCertFile);
			}		
			
			PKCS7 pkcs7Cert = new PKCS7(dataCert);
			X509Certificate[] certificates = pkcs7Cert.getCertificates();
			if(certificates == null || certificates.length == 0){
				ErrorAndExist("There is no certificate in file: " + strApkCertFile);
			}
			
			// With a single certificate it is used as is; with several, the loop below walks
			// issuer links upward.
			X509Certificate curCert = certificates[0];
			if(certificates.length > 1){
				// Walk up the chain towards the topmost certificate contained in the file
				boolean findissuer = true;
				// Each pass moves to a certificate whose subject matches the current issuer. It
				// stops when no match exists or a self-signed certificate is reached. A cycle
				// between two non-self-signed certificates would never end.
				for(;findissuer;){
					findissuer = false;
					Principal issuer = curCert.getIssuerDN();
					for(int i = 0; i < certificates.length; i++){
						if(issuer.equals(certificates[i].getSubjectDN())){
							findissuer = true;
							curCert = certificates[i];
							break;
						}
					}
					
					if(curCert.getSubjectDN().equals(curCert.getIssuerDN())){
						break;
					}
				}
			}
			
			X509Certificate caCert = null;
			PrivateKey caPrivateKey = null;
			if(jks){
				if(keystoreFilename == null){
					ErrorAndExist("Error: Unknown option: " + opt);
				}else{

                try(FileInputStream fis = new FileInputStream(keystoreFilename)){
                KeyStore keystore = KeyStore.getInstance("jks");
                // A missing --storepass falls back to a console prompt, so non-interactive runs
                // must pass it.
                keystore.load(fis, storePassword == null ? readConsole(
                					"Enter password for " + keystoreFilename
                					+ " (password will not be hidden): ")
                					.toCharArray() : storePassword.toCharArray());
                // When the alias has no direct certificate, the first chain entry is used; a
                // missing alias makes certs null and throws NullPointerException.
                Certificate certificate = keystore.getCertificate(jksAlias);
                if(certificate == null){
                	Certificate[] certs = keystore.getCertificateChain(jksAlias);
                	caCert = (X509Certificate) certs[0];
                }else{
                	caCert = (X509Certificate )certificate;
                }
                
                // A missing --keypass prompts on the console. The cast fails if the alias holds a
                // non-private key.
                caPrivateKey = (PrivateKey)keystore.getKey(
                						jksAlias,
                						keyPassword == null ? readConsole(
                			                					"Enter password for private key (password will not be hidden): ")
                			                					.toCharArray() : keyPassword.toCharArray()
                						);
                }
				}
			}else{
				if(strCaKeyFile == null || strCaCertFile == null){
					ErrorAndExist("Error: Unknown option: " + opt);
				}else{
				caPrivateKey = readPrivateKey(new File(strCaKeyFile), keyPassword);
				
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				try(FileInputStream caCertIn = new FileInputStream(strCaCertFile)){
					caCert = (X509Certificate) cf.generateCertificate(caCertIn);
				}
				}
			}
			
			// Only the exact string "true" makes the new certificate a CA; any other value, or
			// none, gives false.
			X509Certificate newCert = issueAppRootCert(curCert, caCert, caPrivateKey, isCA != null && isCA.equals("true"));
			
			File outFile = new File(strOutFile);
			
			try(JcaPEMWriter pemout = new JcaPEMWriter(new FileWriter(outFile))){
				pemout.writeObject(newCert);
			}
			
			LOG("Generated certificate to " + outFile.getCanonicalPath());
		}catch(Exception e){
			e.printStackTrace();
			ErrorAndExist("Meet exception: " + e);
		}
	}
	
	/**
	 * Builds a new certificate for the subject's name and public key, signed by the issuer.
	 * Returns null when building or signing fails, which then makes the PEM write fail.
	 */
	private X509Certificate issueAppRootCert(X509Certificate subjectCert, 
			X509Certificate issuerCert, PrivateKey issuerPrivateKey, 
			boolean isCA){
		try {
			X500Name issuerName = X500Name.getInstance(issuerCert.getSubjectX500Principal().getEncoded());
	        X500Name subjectName = X500Name.getInstance(subjectCert.getSubjectX500Principal().getEncoded());
	        
	        // A 64-bit random value; BigInteger treats it as unsigned, so the serial is never
	        // negative.
	        BigInteger bnSerial = new BigInteger(64, new SecureRandom());
	        
	        Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(System.currentTimeMillis()));
			Date notBefore = cal.getTime();
			// Valid from now for ten calendar years, e.g. issued 1 March gives expiry on 1 March
			// ten years later.
			cal.add(Calendar.YEAR, 10);
			Date notAfter = cal.getTime();
	        
	        X509v3CertificateBuilder v3Bldr = new JcaX509v3CertificateBuilder(
	        		issuerName,
	        		bnSerial,
	        		notBefore,
	        		notAfter,
	        		subjectName,
	        		subjectCert.getPublicKey());
	        
	        
	        BasicConstraints cons = new BasicConstraints(isCA);        
	        v3Bldr.addExtension(Extension.basicConstraints, false, cons);
	        
	        // Both bits are set whatever isCA is, so a non-CA certificate still claims
	        // keyCertSign.
	        int keyUse = KeyUsage.digitalSignature | KeyUsage.keyCertSign;
	        KeyUsage usage = new KeyUsage(keyUse);
	        v3Bldr.addExtension(Extension.keyUsage, true, usage);

	        
	        // SHA256WithRSA requires an RSA issuer key; a DSA key read by readPrivateKey fails
	        // here.
	        X509CertificateHolder certHldr = v3Bldr.build(
	        		new JcaContentSignerBuilder("SHA256WithRSA")
	        		.setProvider("BC")
	        		.build(issuerPrivateKey));
	        return new JcaX509CertificateConverter().setProvider( "BC" ).getCertificate( certHldr );
	        
		} catch (CertIOException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (OperatorCreationException e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Returns null when the bytes are not a DER EncryptedPrivateKeyInfo, so the caller can try
     * other formats. A bad password surfaces as InvalidKeySpecException and is rethrown after a
     * hint.
     */
    private static PKCS8EncodedKeySpec decryptPrivateKey(
            byte[] encryptedPrivateKey, 
            String keyFileName,
            String pwd) throws GeneralSecurityException {
    	EncryptedPrivateKeyInfo epkInfo;
		try {
			epkInfo = new EncryptedPrivateKeyInfo(encryptedPrivateKey);
		} catch (Exception ex) {
			return null;
		}
        
        char[] password = pwd == null ? readConsole(
        				"Enter password for " + keyFileName
        				+ " (password will not be hidden): ")
        				.toCharArray() : pwd.toCharArray();
        
        		
        SecretKeyFactory skFactory = SecretKeyFactory.getInstance(epkInfo
                                .getAlgName());
	Key key = skFactory.generateSecret(new PBEKeySpec(password));
        Cipher cipher = Cipher.getInstance(epkInfo.getAlgName());
        cipher.init(Cipher.DECRYPT_MODE, key, epkInfo
                                .getAlgParameters());
        try {
            return epkInfo.getKeySpec(cipher);
        } catch (InvalidKeySpecException ex) {
            System.err.println("signapk: Password for " + keyFileName
                                    + " may be bad.");
            throw ex;
        }
    }

    /**
     * Handles PEM-wrapped encrypted PKCS#8 keys. It returns null for any other PEM object and also
     * for a file with no PEM object.
     */
    private static PrivateKey readPKCS8EncryptedPrivateKey(File file, String pwd)
    		throws OperatorCreationException, IOException, PKCSException {
    	char[] password = pwd == null ? readConsole(
				"Enter password for " + file.getName()
				+ " (password will not be hidden): ")
				.toCharArray() : pwd.toCharArray();
    	
    	FileReader fileReader = new FileReader(file);
    	PEMParser keyReader = new PEMParser(fileReader);
    	JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
    	InputDecryptorProvider decryptionProv = 
    			new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password);
    	
    	Object object = keyReader.readObject();
    	if(object instanceof PKCS8EncryptedPrivateKeyInfo){
       	 	try {  
				PrivateKeyInfo keyInfo = ((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(decryptionProv);
				keyReader.close();
				return converter.getPrivateKey(keyInfo);
       	 	} catch (PKCSException e) {
    		   System.err.println("signapk: Password for " + file.getName()
                       + " may be bad.");
    		   keyReader.close();
    		   throw e; 	 
    	   } 
     	}
    	keyReader.close();
    	return null;    	
    }
    
    /**
     * Tries the formats in order: DER encrypted PKCS#8, PEM or raw unencrypted PKCS#8 as RSA then
     * DSA, and finally PEM encrypted PKCS#8.
     */
    public static PrivateKey readPrivateKey(File keyFile, String pwd)
            throws OperatorCreationException, IOException, GeneralSecurityException, PKCSException {
        DataInputStream input = new DataInputStream(new FileInputStream(
                keyFile));
        try {
            byte[] bytes = new byte[(int) keyFile.length()];
            // A single read may return fewer bytes than the file length; the rest of the array
            // then stays zero.
            input.read(bytes);

            PKCS8EncodedKeySpec spec = decryptPrivateKey(bytes, keyFile.getName(), pwd);
            if (spec == null) {
            	ByteArrayInputStream bai = new ByteArrayInputStream(bytes);
            	Reader reader = new InputStreamReader(bai, StandardCharsets.US_ASCII);
            	PemReader pr = new PemReader(reader);
            	

                PemObject po = pr.readPemObject();
                // No PEM block means the bytes are taken as raw DER PKCS#8.
                if(po == null){
                	spec = new PKCS8EncodedKeySpec(bytes);
                }else{
                	// Any PEM type containing "PRIVATE KEY" is accepted, including "ENCRYPTED
                	// PRIVATE KEY". Its encrypted content then fails both key factories and
                	// reaches the PKCS#8 decryption path.
                	if(po.getType().contains("PRIVATE KEY")){     
                		spec = new PKCS8EncodedKeySpec(po.getContent());
                	}else{
                		pr.close();
                		throw new IllegalArgumentException("Unknown private key type "
                                + po.getType());
                	}
                }
                
                pr.close();
            }
            
            try {
                return KeyFactory.getInstance("RSA").generatePrivate(spec);
            } catch (InvalidKeySpecException ex) {}            
            try {
				return KeyFactory.getInstance("DSA").generatePrivate(spec);
			} catch (InvalidKeySpecException ex) {}
            // An encrypted PEM key can prompt for a password twice: once here and possibly once in
            // decryptPrivateKey, if pwd is null.
            return readPKCS8EncryptedPrivateKey(keyFile, pwd);

        } finally {
            input.close();
        }
    }
}
