package com.me.tools.zcutil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 * AES-GCM encryption of the stored last batches: the text is Base64 of a random 12-byte IV followed
 * by the cipher text. Keys are the Base64 settings secretkey1, secretkey2, ... of metrack.properties.
 */
public class AESEncryption
{
	private static final String TRANSFORMATION = "AES/GCM/NoPadding"; //NO I18N
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final AESEncryption INSTANCE = new AESEncryption();
	private final SecureRandom random = new SecureRandom();

	private AESEncryption()
	{
	}

	public static AESEncryption getInstance()
	{
		return INSTANCE;
	}

	public SecretKey getSecretkey(final int n)
	{
		String key = ZCUtil.getInstance().getConfValue().getProperty("secretkey" + n); //NO I18N
		if(key == null)
		{
			throw new IllegalStateException("secretkey" + n + " is not set in metrack.properties"); //NO I18N
		}
		return new SecretKeySpec(Base64.getDecoder().decode(key.trim()), "AES"); //NO I18N
	}

	public String encryptData(final String data, final SecretKey key) throws GeneralSecurityException
	{
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
	}

	private String decryptData(final String data, final SecretKey key) throws GeneralSecurityException
	{
		byte[] bytes = Base64.getDecoder().decode(data.trim());
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
		return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	/**
	 * The last batch stored for the form in <location>/<form>.json, or an empty array when there is
	 * no such file.
	 */
	public JSONArray getDecryptedValue(final String formName) throws Exception
	{
		File f = new File(ZCUtil.getInstance().getLocation(), formName + ".json"); //NO I18N
		if(!f.exists())
		{
			return new JSONArray();
		}
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		return new JSONArray(decryptData(text, getSecretkey(1)));
	}
}
