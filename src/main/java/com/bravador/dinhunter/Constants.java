package com.bravador.dinhunter;

/**
 * Keys shared by the game's classes; the licence key holds placeholder text, as the billing key
 * does, so nothing that checks against it can pass until the real key is filled in.
 */
public interface Constants {
	String BASE64_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
	byte[] EXPANSION_SALT = new byte[] {1, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84};
}
