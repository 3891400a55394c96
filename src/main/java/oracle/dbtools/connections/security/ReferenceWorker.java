package oracle.dbtools.connections.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.common.utils.ModelUtil;
import oracle.dbtools.core.text.Text;
import oracle.dbtools.util.Logger;

public abstract class ReferenceWorker<T> {
	public static final String KEY = ReferenceWorker.class.getName();


	/**
	 * Encrypts the value and returns a reference to the encrypted value.
	 *  
	 * @param key - name of the value
	 * @param data - unencrypted value
	 * @param connectionName - connection name value is used with
	 * @return - reference to the encrypted value.
	 */
	public final SecureReferencePair<T> encrypt(String key, char[] data, String connectionName) {
		return SecureReferencePair.<T>createSecureReference(key, encryptValue(key, data, connectionName));
	}
	
	protected abstract SecureReferenceData<T> encryptValue(String name, char[] value, String connectionName);

	/**
	 * Decrypts the value and returns it
	 * 
	 * @param ref - reference to value to decrypt
	 * @param connectionName - connection name value is used with
	 * @return - decrypted value
	 */
	public final char[] decrypt(SecureReferencePair<T> ref, String connectionName) {
		return decryptValue(ref.getKey(), ref.getValue(), connectionName);
	}
	
	protected char[] decryptValue(String name, SecureReferenceData<T> value, String connectionName) {
		return null;
	}
		
	/**
	 * Updates references from the old connection name to the new connection name. Currently does nothing.
	 * 
	 * 
	 * @param oldConnName - old connection name
	 * @param newConnName - new connection name
	 */
	public final void updateExternalReferences(String oldConnName, String newConnName) {
	}
	
	protected void updateReferences(String oldConnName, String newConnName) {
		
	}
	
	/**
	 * Builds a reference worker
	 * 
	 * @param key - optional key to be used
	 */
	public static ReferenceWorker<char[]> createWorker(char[] key) {
		ReferenceWorker<char[]> worker = null;
		if(key != null && key.length > 0) {
			worker = createDefaultWorker(key);
		}
		else {
			worker = createNullWorker();
		}
		return worker;
	}

	/**
	 * Creates a null or no-op worker.
	 */
	public static ReferenceWorker<char[]> createNullWorker() {
		return new ReferenceWorker<char[]>() {
			@Override
			public SecureReferenceData<char[]> encryptValue(String name, char[] value, String connectionName) {
				return null;
			}
		};
	}

	/**
	 * Builds a worker to use globally
	 */
	public static ReferenceWorker<char[]> createDefaultWorker(String key) {
		return createDefaultWorker(key.toCharArray());
	}
	
	/**
	 * Builds a worker to use globally
	 */
	public static ReferenceWorker<char[]> createDefaultWorker(char[] key) {
		return new AESGCMWorker(key, new AESWorker(key, new PBEWorker(key)));
	}

	/**
	 * 
	 * AEAD (Authenticated encryption with associated data)
	 * with AES GCM processing. Allows for validation of data.
	 * 		IV (Initialization Vector) should never repeat
	 *      Information added in GcmParameterSpec is used to verify 
	 *      the content of the operation
	 *         Key,IV,associated data(aad),tag    
	 *      AES GCM mode is classified as authenticated encryption
	 *      allows for detection of tampering of the encrypted message.
	 */
	private static class AESGCMWorker extends ReferenceWorker<char[]> {
		private static final int GCM_IV_LENGTH = 12;
		private static final int SALT_LENGTH = 16;
		private final SecureRandom secureRandom = new SecureRandom();
		private final char[] passPhrase;
		private final SecretKey secretKey;
		private final ReferenceWorker<char[]> fallbackWorker;
		
		AESGCMWorker(char[] passPhrase, ReferenceWorker<char[]> fallback) {
			this.passPhrase = passPhrase.clone();
			this.secretKey = getSecretKey(passPhrase);
			this.fallbackWorker = fallback;
		}
		
		@Override
		protected SecureReferenceData<char[]> encryptValue(String name, char[] value, String connectionName) {
			String encString = null;

			if (null != this.secretKey) {
				try {
					//Create the salt of this value's key
					byte[] salt = new byte[SALT_LENGTH];
					secureRandom.nextBytes(salt);

					//Create IV (initialization vector)
					byte[] iv = new byte[GCM_IV_LENGTH];
					secureRandom.nextBytes(iv);

					//get cipher
					Cipher encoder = getCipher();

					//Create GCM Spec for use with encoder.
					GCMParameterSpec parameterSpec = new GCMParameterSpec(128, iv);

					//Initialize encoder
					encoder.init(Cipher.ENCRYPT_MODE, getSecretKey(this.passPhrase, salt), parameterSpec);

					//Add associated data used to validate data
					if (ModelUtil.hasLength(name))
						encoder.updateAAD(name.getBytes(StandardCharsets.UTF_8));

					//Encode the value
					ByteBuffer valueBytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(value));
					byte[] cipherText = encoder.doFinal(valueBytes.array(), 0, valueBytes.limit());

					//combine the prefix (salt and IV) and value and convert to Base64
					ByteBuffer byteBuffer = ByteBuffer.allocate(salt.length + iv.length + cipherText.length);
					byteBuffer.put(salt);
					byteBuffer.put(iv);
					byteBuffer.put(cipherText);
					encString = Base64.getEncoder().encodeToString(byteBuffer.array());
				} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
						| InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
					String msg = "Password encryption failed for connection " + connectionName;
					Logger.severe(ReferenceWorker.class, msg);
					Logger.fine(ReferenceWorker.class, msg, e);
				}
			}
			return SecureReferenceData.buildCredentialReference(encString.toCharArray());

		}

		private static Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
			return Cipher.getInstance("AES/GCM/NoPadding");
		}

		/**
		 * Decodes a value written with a salt of its own (salt, IV, cipher text), null if it was not.
		 */
		private char[] decryptSalted(String name, byte[] data) {
			//Too short for a salt, an IV and the 16 bytes of the tag
			if(data.length < SALT_LENGTH + GCM_IV_LENGTH + 16) {
				return null;
			}
			try {
				Cipher decoder = getCipher();
				decoder.init(Cipher.DECRYPT_MODE, getSecretKey(this.passPhrase, Arrays.copyOf(data, SALT_LENGTH)),
						new GCMParameterSpec(128, data, SALT_LENGTH, GCM_IV_LENGTH));
				if (ModelUtil.hasLength(name))
					decoder.updateAAD(name.getBytes(StandardCharsets.UTF_8));
				byte[] utf8 = decoder.doFinal(data, SALT_LENGTH + GCM_IV_LENGTH, data.length - SALT_LENGTH - GCM_IV_LENGTH);
				return utf8.length != 0 ? Text.decode(utf8) : null;
			} catch (GeneralSecurityException e) {
				//Written before values had a salt of their own, or under another key
				return null;
			}
		}

		@Override
		protected char[] decryptValue(String name, SecureReferenceData<char[]> value, String connectionName) {
			char[] retval = null;

			//Only decode if we have a secret key
			if(null != this.secretKey) {
				//Setup the binary data to decode.
				byte[] data = null;
				try {
					String s = new String(value.getValue());
					data = Base64.getDecoder().decode(s);
				}
				catch(IllegalArgumentException e) {
					//character value passed in was not valid base64!
					Logger.warn(ReferenceWorker.class, MessageFormat.format("Invalid secure value format for key {0} of {1}", name, connectionName));
					return null;
				}

				//Values written with a salt of their own; those written before are read below
				char[] salted = decryptSalted(name, data);
				if(salted != null) {
					return salted;
				}

				//If not enough data (IV and the 16 bytes of the tag) to decode just call the fallback to decode.
				if(data.length < GCM_IV_LENGTH + 16) {
					retval = fallbackWorker.decryptValue(name, value, connectionName);
				} else {
					//Load the prefix (initialization vector)
					GCMParameterSpec ivSpec = new GCMParameterSpec(128, data, 0, GCM_IV_LENGTH);

					Cipher decoder = null;
					try {
						//get cipher
						decoder = getCipher();

						//Initialize the decoder
						decoder.init(Cipher.DECRYPT_MODE, this.secretKey, ivSpec);

						//Add associated data used to validate data
						if (ModelUtil.hasLength(name))
							decoder.updateAAD(name.getBytes(StandardCharsets.UTF_8));

						try {
							//Decode
							byte[] utf8 = decoder.doFinal(data, GCM_IV_LENGTH, data.length-GCM_IV_LENGTH);
							if (utf8 != null && utf8.length != 0) {
								retval = Text.decode(utf8);
							}
							else
								retval = fallbackWorker.decryptValue(name, value, connectionName);
						} catch (AEADBadTagException e) {
							//Valid prefix but key doesn't match. Either multiple keys used or data was tampered with
							Logger.info(ReferenceWorker.class, MessageFormat.format("Invalid key for {0} on {1}", name, connectionName));
							retval = fallbackWorker.decryptValue(name, value, connectionName);
						} catch (IllegalBlockSizeException | BadPaddingException e) {
							retval = fallbackWorker.decryptValue(name, value, connectionName);
						}

					} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
						//Doesn't look like it can be decoded, try the aes decoder
						Logger.warn(ReferenceWorker.class, e);
						retval = fallbackWorker.decryptValue(name, value, connectionName);
					}
				}
			}
			if(retval == null) {
				retval = super.decryptValue(name, value, connectionName);
			}
			
			return retval;
		}

	}
	
	/**
	 * AES Encrypting worker.
	 */
	private static class AESWorker extends ReferenceWorker<char[]> {
		private final SecretKey m_key;
		private final ReferenceWorker<char[]> m_fallback;
	
		AESWorker(char[] passPhrase, ReferenceWorker<char[]> fallback) {
			this.m_key = getSecretKey(passPhrase);
			m_fallback = fallback;
		}
		@Override
		public SecureReferenceData<char[]> encryptValue(String name, char[] value, String connectionName) {
			String encStr = null;
			if(m_key != null) {
				try {
					Cipher encoder = Cipher.getInstance("AES/CBC/PKCS5Padding");
					encoder.init(Cipher.ENCRYPT_MODE, m_key);
					AlgorithmParameters params = encoder.getParameters();
					byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();
					String str = new String(value);
					byte[] utf8 = str.getBytes("UTF8");
					byte[] enc = encoder.doFinal(utf8);
					byte[] data = new byte[iv.length + enc.length];
					System.arraycopy(iv, 0, data, 0, iv.length);
					System.arraycopy(enc, 0, data, iv.length, enc.length);
					encStr = Base64.getEncoder().encodeToString(data);
				} catch (Exception e) {
					String msg = "Password encryption failed for connection " + connectionName;
					Logger.severe(ReferenceWorker.class, msg);
					Logger.fine(ReferenceWorker.class, msg, e);
				}
			}
			return  SecureReferenceData.buildCredentialReference(encStr.toCharArray());

		}
		
		@Override
		public char[] decryptValue(String name, SecureReferenceData<char[]> value, String connectionName) {
			char[] retval = null;
			if(m_key != null) {
				boolean triedFallback = false;
				try {
							
					byte[] data = Base64.getDecoder().decode( new String(value.getValue()));
					if(data.length <= 16) {
						triedFallback = true;
						retval = m_fallback.decryptValue(name, value, connectionName);
					}
					else {
						byte[] iv = new byte[16];
						byte[] dec = new byte[data.length-16];
						System.arraycopy( data, 0, iv, 0, 16);
						System.arraycopy( data, 16, dec, 0, dec.length);
						Cipher decoder = Cipher.getInstance("AES/CBC/PKCS5Padding");
						decoder.init(Cipher.DECRYPT_MODE, m_key, new IvParameterSpec(iv));
						byte[] utf8 = decoder.doFinal(dec);
						if(utf8 != null && utf8.length != 0) {
							retval = new String(utf8, "UTF8").toCharArray();
						}
						else {
							triedFallback = true;
							retval = m_fallback.decryptValue(name, value, connectionName);
						}
					}
				} 
				catch (Exception e) {
					if(!triedFallback) {
						retval = m_fallback.decryptValue(name, value, connectionName);
					}
					if(retval == null) {
						String msg = "Password decryption failed for connection " + connectionName;
						Logger.warn(ReferenceWorker.class, msg);
						Logger.fine(ReferenceWorker.class, msg, e);
					}
				}
			}
			if(retval == null) {
				retval = super.decryptValue(name, value, connectionName);
			}
			return retval;
		}
	}
	

	private static SecretKey getSecretKey(char[] passPhrase) {
		// placeholder salt of the values written before each value had a salt of its own
		byte[] salt = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00 };
		return getSecretKey(passPhrase, salt);
	}

	private static SecretKey getSecretKey(char[] passPhrase, byte[] salt) {
		SecretKey key = null;
		try {
			int iterationCount = 5000;
			int keysize = 256;
			KeySpec keySpec = new PBEKeySpec(passPhrase, salt, iterationCount, keysize);
			SecretKey tmp = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec);
			key = new SecretKeySpec(tmp.getEncoded(), "AES");
		}
		catch(Exception e) {
			Logger.severe(ReferenceWorker.class, "setup failure", e);
		}
		return key;
	}
	
	/**
	 * This is a PBE (Password Based Encryption Cipher)
	 */
	private static class PBEWorker extends ReferenceWorker<char[]> {
		private final AlgorithmParameterSpec m_paramSpec;
		private final SecretKey m_key;
		private Cipher m_encoder;
		private Cipher m_decoder;
		
		public PBEWorker(char[] passPhrase) {
			AlgorithmParameterSpec paramSpec = null;
			SecretKey key = null;
			try {
				// placeholder salt
				byte[] salt = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
				int iterationCount = 42;
				KeySpec keySpec = new PBEKeySpec(passPhrase, salt, iterationCount);
				key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
				paramSpec = new PBEParameterSpec(salt, iterationCount);
			}
			catch(Exception e) {
				Logger.severe(ReferenceWorker.class, "setup failure", e);
			}
			
			this.m_paramSpec = paramSpec;
			this.m_key = key;
		}
		
		@Override
		public SecureReferenceData<char[]> encryptValue(String name, char[] value, String connectionName) {
			String encStr = null;
			if(m_key != null) {
				try {
					if(m_encoder == null) {
						m_encoder = Cipher.getInstance(m_key.getAlgorithm());
						m_encoder.init(Cipher.ENCRYPT_MODE, m_key, m_paramSpec);
					}
					
					String str = new String(value);
					byte[] utf8 = str.getBytes("UTF8");
					byte[] enc = m_encoder.doFinal(utf8);
					encStr = Base64.getEncoder().encodeToString(enc);
				} catch (Exception e) {
					String msg = "Password encryption failed for connection " + connectionName;
					Logger.severe(ReferenceWorker.class, msg);
					Logger.fine(ReferenceWorker.class, msg, e);
					// Reset the encoder so that we'll try to create a new one the
					// next time we get here.
					m_encoder = null;
				}
			}

			return  SecureReferenceData.buildCredentialReference(encStr.toCharArray());
		}

		@Override
		public char[] decryptValue(String name, SecureReferenceData<char[]> value, String connectionName) {
			char[] retval = null;
			if(m_key != null) {
				try {
					if(m_decoder == null) {
						m_decoder = Cipher.getInstance(m_key.getAlgorithm());
						m_decoder.init(Cipher.DECRYPT_MODE, m_key, m_paramSpec);
					}
					byte[] dec = Base64.getDecoder().decode(new String(value.getValue()));
					byte[] utf8 = m_decoder.doFinal(dec);
					retval = new String(utf8, "UTF8").toCharArray();
				} 
				catch (Exception e) {
					String msg = "Password decryption failed for connection " + connectionName;
					Logger.warn(ReferenceWorker.class, msg);
					Logger.fine(ReferenceWorker.class, msg, e);
					// Reset the decoder so that we'll try to create a new one the
					// next time we get here.
					m_decoder = null;
				}
			}
			
			if(retval == null) {
				retval = super.decryptValue(name, value, connectionName);
			}
			return retval;
		}

	}
}
