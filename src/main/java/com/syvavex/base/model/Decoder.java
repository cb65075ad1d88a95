package com.syvavex.base.model;

/**
 * The game protocol's encoding of GEN bodies: each byte XOR the string base's bytes in turn. With
 * no base the bytes go as they are.
 */
public class Decoder {
	private byte[] base = new byte[0];

	public void setStringBase(String stringBase) {
		base = stringBase.getBytes();
	}

	public String decode(byte[] buffer) {
		return new String(xor(buffer));
	}

	public byte[] encode(String string) {
		return xor(string.getBytes());
	}

	private byte[] xor(byte[] bytes) {
		if (base.length == 0) {
			return bytes;
		}
		byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			result[i] = (byte) (bytes[i] ^ base[i % base.length]);
		}
		return result;
	}
}
