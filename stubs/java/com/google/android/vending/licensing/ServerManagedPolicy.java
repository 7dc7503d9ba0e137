package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licence library's server-managed policy. Its only answer is the server's, and
 * the stand-in server always refuses.
 */
public class ServerManagedPolicy {

	/** The server's answer for an application that is not licensed. */
	public static final int NOT_LICENSED = 0x0231;

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
