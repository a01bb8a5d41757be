/*
 * Encrypts a byte array with DES in ECB mode after zero-padding it to a whole number of 8-byte
 * blocks, because a NoPadding cipher rejects input that is not a multiple of the block size.
 */
package com.eltavo.freeme.updateself;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class DesCipher {
	public static byte[] encrypt(byte[] source, byte[] secretKey) throws Exception{
		// Padding is always 1 to 8 zero bytes: a 13-byte source gets 3 (16 in total), and a
		// 16-byte source still gets a full extra block of 8 (24 in total).
		byte[] padding = new byte[8 - source.length%8];
		for(int i = 0; i < padding.length; i++){
			padding[i] = 0;
		}
		final byte[] data;
		if(source == null){
			data = padding.clone();
		}else{
			data = new byte[source.length + padding.length];
			System.arraycopy(source, 0, data, 0, source.length);
			System.arraycopy(padding, 0, data, source.length, padding.length);
		}		
		// 从原始密钥数据创建DESKeySpec对象
		DESKeySpec dks = new DESKeySpec(secretKey);
		// 创建一个密钥工厂，然后用它把DESKeySpec转换成一个SecretKey对象
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		// DESKeySpec uses only the first 8 bytes of secretKey and throws if fewer are given.
		SecretKey key = keyFactory.generateSecret(dks);
		// Cipher对象实际完成加密操作
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		// 用密钥初始化Cipher对象
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// 现在，获取数据并加密
		// 正式执行加密操作
		return cipher.doFinal(data);
	}
}
