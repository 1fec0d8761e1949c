package com.jalverex.messaging.util;

/**
 * Secure store formats recognized by the API. This enumeration can be used to tell the API implementation in what format secure store file is in.
 */
public enum SecureStoreFormat {

	/**
	 * Secure store file in binary jks format.
	 */
	JKS {
		// toString gives lower-case "jks", while name() still returns "JKS".
		@Override
		public String toString() {
			return "jks";
		}
	},

	/**
	 * Secure store file in binary pkcs12 format.
	 */
	PKCS12 {
		@Override
		public String toString() {
			return "pkcs12";
		}
	}
}
