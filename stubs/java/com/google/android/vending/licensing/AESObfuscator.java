package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's obfuscator of cached responses. The refusing stand-in
 * server leaves nothing to cache, so it keeps nothing.
 */
public class AESObfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
