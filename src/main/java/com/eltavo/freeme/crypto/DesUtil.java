/*
 * Decrypts a byte array with DES in ECB mode without padding, building the secret key from the raw
 * key bytes on every call.
 */
package com.eltavo.freeme.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class DesUtil {
	/**
	 * Description 根据键值进行解密
	 * 
	 * @param key
	 *            加密键byte数组
	 */
	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
		// 从原始密钥数据创建DESKeySpec对象
		DESKeySpec dks = new DESKeySpec(key);

		// 创建一个密钥工厂，然后用它把DESKeySpec转换成一个SecretKey对象
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		// DESKeySpec reads only the first 8 key bytes and throws InvalidKeyException when fewer
		// are given.
		SecretKey securekey = keyFactory.generateSecret(dks);

		// Cipher对象实际完成解密操作
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");

		// 用密钥初始化Cipher对象
		cipher.init(Cipher.DECRYPT_MODE, securekey);

		return cipher.doFinal(data);
	}
}
