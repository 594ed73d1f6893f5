package com.brarovik.crypto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.UncheckedIOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.junit.Test;

public class RSAUtilTest {

	@Test
	public void keysFromEachPemForm() throws Exception{
		Security.addProvider(new BouncyCastleProvider());
		KeyPair keys = TestKeys.rsa();
		PrivateKey key = keys.getPrivate();

		String opensslEncrypted = TestKeys.pem(new JcaMiscPEMGenerator(key, new JcePEMEncryptorBuilder("AES-128-CBC").build("secret".toCharArray())));
		assertTrue(opensslEncrypted.contains("Proc-Type: 4,ENCRYPTED"));
		assertEquals(key, RSAUtil.privateKey(opensslEncrypted, "secret"));
		String encrypted = TestKeys.pem(TestKeys.encrypted(key, PKCS8Generator.AES_256_CBC));
		assertEquals(key, RSAUtil.privateKey(encrypted, "secret"));
		assertEquals(key, RSAUtil.privateKey(TestKeys.pem(new JcaPKCS8Generator(key, null))));
		assertEquals(key, RSAUtil.privateKey(TestKeys.pem(key)));
		String publicKey = TestKeys.pem(keys.getPublic());
		assertEquals(keys.getPublic(), RSAUtil.publicKey(publicKey));

		assertThrows(UncheckedIOException.class, () -> RSAUtil.privateKey(encrypted, "wrong"));
		assertThrows(UncheckedIOException.class, () -> RSAUtil.publicKey(publicKey.substring(0, 80) + "\n-----END PUBLIC KEY-----\n"));
	}
}
