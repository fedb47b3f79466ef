/*
 * Exchanges authorization codes and refresh tokens for tokens at the token endpoint, checks
 * access-token expiry, and saves the current access token for later requests.
 * swapAuthenticationCode posts the callback code together with the PKCE verifier held in
 * code_verifier, and getValidAccessToken posts a refresh request. Both pass the response JSON to
 * parseAccessToken, which turns every value into a string, adds a name taken from the token's sub
 * claim, and writes the access token to a file under the workspace. getAccessToken reads that file
 * back as a Bearer header value, which getMyProjectsList sends when it fetches the list of project
 * URLs.
 */
package com.zalrilio.tb.authentication.utils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.zalrilio.tb.authentication.login.endpoints.Endpoints;
import com.zalrilio.tb.authentication.login.request.builder.AuthorizationRequestBuilder;
import com.zalrilio.tb.authentication.pojo.AuthenticationToken;
import com.zalrilio.tb.utils.LoggerUtils;
import com.zalrilio.tb.utils.SettingsPreferences;
import com.nimbusds.openid.connect.sdk.Nonce;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AuthenticationUtils {

	/**
	 * Shared static state that PKCE.generateCodeChallenge sets and swapAuthenticationCode reads,
	 * so the challenge must be generated before a code is exchanged.
	 */
	public static String code_verifier;

	public static String getCode_verifier() {
		return code_verifier;
	}

	public static void setCode_verifier(String code_verifier) {
		AuthenticationUtils.code_verifier = code_verifier;
	}

	/**
	 * Returns the refreshed token JSON as a string, or null if the refresh or the parse throws.
	 */
	public static String getValidAccessToken(String refreshToken, String idToken) {

		try {

			JSONObject jsonObject = new JSONObject();

			if (refreshToken != null) {

				String requestURL = AuthorizationRequestBuilder.buildRefreshTokenRequest(refreshToken);

				URL url = new URL(requestURL);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");

				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));

				String jsonContent = "";
				String readLine;

				while ((readLine = reader.readLine()) != null) {

					jsonContent = jsonContent + readLine;
				}
				reader.close();

				jsonObject = AuthenticationUtils.parseAccessToken(jsonContent);
				LoggerUtils.getInstance().log(Level.ALL,
						"AuthenticationUtils :: getValidAccessToken() :: successful");
			}

			if (idToken != null) {

				jsonObject.put("id_token", idToken);
			}

			// With no refresh token, only the id_token is returned, for example {"id_token":"x"};
			// with both arguments null the result is "{}".
			return jsonObject.toString();

		} catch (Exception e) {

			LoggerUtils.getInstance().log(Level.SEVERE,
					"Error while getting new access token using refresh token from Ping: " + e.getMessage(), e);
		}

		return null;
	}

	public static JSONObject parseAccessToken(String jsonContent) throws Exception {

		JSONObject parsed = (JSONObject) JSONValue.parseWithException(jsonContent);

		JSONObject object = new JSONObject();

		// Every value becomes a string, so a numeric expires_in of 3600 becomes "3600".
		for (String key : parsed.keySet()) {

			object.put(key, String.valueOf(parsed.get(key)));
		}

		// decode only parses the token's claims; the name field is empty when there is no sub
		// claim.
		DecodedJWT jwt = JWT.decode((String) object.get("access_token"));
		String name = "";
		if (jwt.getClaims().get("sub") != null) {
			name = jwt.getClaims().get("sub").asString();
		}
		object.put("name", name);

		LoggerUtils.getInstance().log(Level.INFO, "AuthenticationUtils :: parseAccessToken:: successful");

		// The token is saved here as a side effect, so every successful code exchange or refresh
		// overwrites the stored token file.
		if (object.get("access_token") != null) {

			saveAccessToken((String) object.get("access_token"));
		}

		return object;
	}

	public static JSONObject swapAuthenticationCode(String authCode) {
		
		try {

			final MediaType X_WWW_FORM_URLENCODED = MediaType.parse("application/x-www-form-urlencoded");
			
			// The Basic credential is the Base64 form of the client id alone, with no colon or
			// secret.
			final String basicAuth = Base64.getEncoder().encodeToString(Endpoints.CLIENT_ID.getBytes(StandardCharsets.UTF_8));

			// authCode is appended as the last form segment exactly as received, so it must
			// already be form-encoded key=value text such as code=....
			RequestBody body = RequestBody.create(X_WWW_FORM_URLENCODED,
					String.format("grant_type=%s&nonce=%s&redirect_uri=%s&scope=%s&code_verifier=%s&%s",
							Endpoints.AUTHCODE_GRANT_TYPE, new Nonce(), Endpoints.REDIRECT_URI, Endpoints.SCOPE,
							AuthenticationUtils.getCode_verifier(), authCode));

			Request request = new Request.Builder().url(Endpoints.TOKEN_URI).post(body)
					.addHeader("Authorization", "Basic " + basicAuth)
					.addHeader("Content-Type", "application/x-www-form-urlencoded").build();

			OkHttpClient client = new OkHttpClient().newBuilder().build();
			Response response = client.newCall(request).execute();

			String jsonContent = "";

			// On a non-2xx reply jsonContent stays empty, the parse below fails, and the catch
			// returns an empty object, which the callback handler treats as a failed login.
			if (response.isSuccessful()) {
				jsonContent = jsonContent + response.body().string();
			}
			response.close();

			return AuthenticationUtils.parseAccessToken(jsonContent);

		} catch (Exception e) {

			LoggerUtils.getInstance().log(Level.SEVERE,
					"AuthenticationUtils :: AuthenticationUtils :: Error: " + e.getMessage());

			return new JSONObject();
		}
	}

	/**
	 * Returns "valid" while the token is unexpired, a refreshed token JSON string once it has
	 * expired, or null when either token is empty or the refresh fails.
	 */
	public static String isValidAccessToken(String accessToken, String refreshToken, String idToken) {

		// Removes the prefix that getAccessToken adds, so both raw and header-style tokens are
		// accepted.
		accessToken = accessToken.replace("Bearer ", "");

		if (accessToken.length() > 0 && refreshToken.length() > 0) {

			DecodedJWT jwt = JWT.decode(accessToken);

			Date expiryDate = jwt.getExpiresAt();

			// Compares the current time against the exp claim; a token that is exactly at its
			// expiry time counts as expired and triggers a refresh.
			if (new Date().before(expiryDate)) {

				LoggerUtils.getInstance().log(Level.INFO, "AuthenticationUtils :: isValidAccessToken:: True");

				return "valid";
			}

			LoggerUtils.getInstance().log(Level.INFO, "AuthenticationUtils :: isValidAccessToken:: False");

			return AuthenticationUtils.getValidAccessToken(refreshToken, idToken);
		}

		return null;
	}

	public static void saveAccessToken(String accessToken) {
		String wsLocation = SettingsPreferences.getWorkspace() + File.separator;
		try {
			
			AuthenticationToken authToken = new AuthenticationToken();
			authToken.setAccessToken(accessToken);
			new File(wsLocation + "user_data_dir").mkdirs();
			
			// Each save overwrites one fixed file holding a serialized AuthenticationToken, which
			// getAccessToken deserializes.
			FileOutputStream fos = new FileOutputStream(new File(wsLocation + "user_data_dir" + File.separator + "authorizationToken.txt"));

			ObjectOutputStream oos = new ObjectOutputStream(fos);

			oos.writeObject(authToken);
			oos.close();
			fos.close();
			
			LoggerUtils.getInstance().log(Level.INFO, "Saved accessToken successfully");
			
		} catch (Exception e) {

			LoggerUtils.getInstance().log(Level.INFO, "Unable to save AccessToken :: Error: " + e.getMessage());
		}
	}

	public static String getAccessToken() {
		String wsLocation = SettingsPreferences.getWorkspace() + File.separator;
		// If the file is missing or unreadable the IOException is ignored and the result is just
		// "Bearer " with no token.
		String accessToken = "Bearer ";
		try {
			FileInputStream fis = new FileInputStream(new File(wsLocation + "user_data_dir" + File.separator + "authorizationToken.txt"));

			ObjectInputStream ois = new ObjectInputStream(fis);

			AuthenticationToken authToken = (AuthenticationToken) ois.readObject();
			ois.close();
			fis.close();
	         	         
	        if(authToken!=null) {
	        	accessToken+=authToken.getAccessToken();
	        }
		} catch (IOException ioexc) {
			
		}catch (Exception cexc) {
			LoggerUtils.getInstance().log(Level.SEVERE, cexc.getMessage(), cexc);
		}

		return accessToken;
	}
	
	/**
	 * Fetches a JSON array from the protected-list URL in the settings and collects each element's
	 * Url field; on an exception it logs and returns whatever entries were collected so far.
	 */
	public static ArrayList<String> getMyProjectsList()
	{
		ArrayList<String> myAccessList=new ArrayList<String>();		 
		try{
			URL listUrl=new URL(SettingsPreferences.getMyProtectedUsList());
            URLConnection connection= listUrl.openConnection();
            connection.addRequestProperty("User-Agent", "Mozilla/4.0");
            // The stored token is sent as the Authorization header, so this depends on an earlier
            // saveAccessToken.
            connection.addRequestProperty("Authorization", getAccessToken());
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) 
            {
                sb.append(inputLine);
            }
            in.close(); 
            String strlist= sb.toString();	        
	        JSONArray array = (JSONArray) JSONValue.parseWithException(strlist);
	        for(int i=0; i< array.size();i++){
                JSONObject project = (JSONObject)array.get(i);
                // An element without a Url key adds null to the list.
                String url = (String)project.get("Url");
                myAccessList.add(url);
            }
		}catch(Exception ex){
			LoggerUtils.getInstance().log(Level.SEVERE, ex.getMessage(), ex);
		}
		return myAccessList;		 
	}
}
