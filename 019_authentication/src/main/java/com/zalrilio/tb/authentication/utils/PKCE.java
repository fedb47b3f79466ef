package com.zalrilio.tb.authentication.utils;

import com.zalrilio.tb.utils.LoggerUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;

public class PKCE {

	private final static String SHA_256 = "SHA-256";
	private final static String ASCII = "ASCII";
	
	private static byte[] getSHA256(byte[] input) {
        // Static getInstance method is called with hashing SHA-256 
		byte[] signature = null;
        try {
        	MessageDigest md = MessageDigest.getInstance(SHA_256); 
              
	        // digest() method called to calculate message digest of an input and return array of byte 
	        md.update(input, 0, input.length);
	        signature = md.digest();
        	
        } catch (Exception e) {
        	LoggerUtils.getInstance().log(Level.SEVERE, "PKCE :: getSHA256 :: Failed to get SHA-256 signature: " + e.getMessage());
		}       
        return signature;
    }
	
	public static String generateCodeVerifier() {
        // generate random code verifier 
		SecureRandom sr = new SecureRandom();
        byte[] code = new byte[64];
        sr.nextBytes(code);
        
        // URL-safe Base64 encoding without padding
        return Base64.getUrlEncoder().withoutPadding().encodeToString(code);
    }
	
	public static String generateCodeChallenge(String codeVerifier) {
			
		LoggerUtils.getInstance().log(Level.INFO, "PKCE :: generateCodeChallenge :: generating code challenge for code_verifier ");
		AuthenticationUtils.setCode_verifier(codeVerifier);
        try {
        	byte[] input = codeVerifier.getBytes(ASCII); 
        // perform SHA-256 on the codeVerifier to generate codeChallenge
        byte[] signature = getSHA256(input);

        // URL-safe Base64 encoding of the challenge without padding
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signature);	
        
        } catch (Exception e) {
        	LoggerUtils.getInstance().log(Level.SEVERE, "PKCE :: generateCodeChallenge :: Failed to generateCodeChallenge: " + e.getMessage());
        	return null;
        }
	}
}
