package com.brarovik.crypto.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

public class RSAUtil {
	
	
	/**
	 * Throws UncheckedIOException, with the parse or decryption failure as its cause, when
	 * parsing throws IOException; a PEM holding a public key makes the cast throw
	 * ClassCastException instead.
	 */
	public static PrivateKey privateKey(String pem, String pass) {
		try {
			return (PrivateKey) parseKey(pem, pass);
		
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	public static PrivateKey privateKey(String pem) {
		try {
			return (PrivateKey) parseKey(pem, null);
		
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Throws UncheckedIOException on IOException; a private key or key pair in the PEM makes the
	 * cast throw ClassCastException.
	 */
	public static PublicKey publicKey(String pem) {
		try {
			return (PublicKey) parseKey(pem, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	
	/**
	 * Returns a private or public key from the first PEM object in the text; later objects are
	 * ignored. For an OpenSSL key pair only the private half is returned.
	 */
	public static Key parseKey(String pem, String passphrase)
			throws IOException {
		// A null passphrase becomes empty so the decryptor builders below never get a null char
		// array; unencrypted input never uses it.
		if (passphrase == null)
			passphrase = "";
		try (StringReader stringReader = new StringReader(pem);
				PEMParser pemParser = new PEMParser(stringReader);) {
			Object object = pemParser.readObject();

			JcaPEMKeyConverter converter = new JcaPEMKeyConverter()
					.setProvider("BC");
			KeyPair keyPair;

			if (object instanceof PEMEncryptedKeyPair) {
				PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder()
						.build(passphrase.toCharArray());
				keyPair = converter
						.getKeyPair(((PEMEncryptedKeyPair) object)
								.decryptKeyPair(decProv));
			} else if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
				try {
					PKCS8EncryptedPrivateKeyInfo encryptedInfo = (PKCS8EncryptedPrivateKeyInfo) object;
					InputDecryptorProvider provider = new JceOpenSSLPKCS8DecryptorProviderBuilder()
							.build(passphrase.toCharArray());
					PrivateKeyInfo privateKeyInfo = encryptedInfo
							.decryptPrivateKeyInfo(provider);
					return converter.getPrivateKey(privateKeyInfo);
				} catch (PKCSException | OperatorCreationException e) {
					throw new IOException("Unable to decrypt private key.", e);
				}
			} else if (object instanceof PrivateKeyInfo) {
				return converter
						.getPrivateKey((PrivateKeyInfo) object);
			} else if (object instanceof SubjectPublicKeyInfo) {
				return converter
						.getPublicKey((SubjectPublicKeyInfo) object);
			} else {
				// Any other object, including null from empty text, reaches this cast; null gives
				// a ClassCastException-free null and then fails in the converter, while other
				// types throw ClassCastException.
				keyPair = converter.getKeyPair((PEMKeyPair) object);
			}
			return keyPair.getPrivate();
		}
	}

}
