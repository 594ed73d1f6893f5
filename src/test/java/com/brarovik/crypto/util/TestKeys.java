package com.brarovik.crypto.util;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: RSA keys, CA certificates and PEM text made with BouncyCastle.
 */
class TestKeys {

	static KeyPair rsa() throws Exception{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey) throws Exception{
		Date now = new Date();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(System.nanoTime()), now, new Date(now.getTime() + 86400000L), new X500Name(subject), key);
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256WithRSA").build(issuerKey)));
	}

	/**
	 * The key as PKCS#8, encrypted with the algorithm under the password "secret".
	 */
	static JcaPKCS8Generator encrypted(PrivateKey key, ASN1ObjectIdentifier algorithm) throws Exception{
		return new JcaPKCS8Generator(key, new JceOpenSSLPKCS8EncryptorBuilder(algorithm).setPassword("secret".toCharArray()).build());
	}

	static String pem(Object... objects) throws IOException{
		StringWriter text = new StringWriter();
		try(JcaPEMWriter writer = new JcaPEMWriter(text)){
			for(Object object : objects){
				writer.writeObject(object);
			}
		}
		return text.toString();
	}
}
