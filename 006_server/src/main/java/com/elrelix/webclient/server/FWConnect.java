/*
 * Connects this web server to a back-end server over HTTPS, posts XML request bodies to it, and
 * turns the replies into shared types such as ServerInfo, User, PMData and raw report bytes.
 * Static connection defaults (address, port and LDAP flag) come from servlet init parameters, an
 * optional properties file and JVM system properties. An instance built with only a token copies
 * those defaults into its fixed URL at construction. Every request goes through preparePost and
 * one of the post methods, whose client asks for gzip and unwraps gzip replies. The methods that
 * parse a reply feed it to createDoc, scan its elements by tag name, and report server errors by
 * throwing XmlException with flags such as expired session, expired password or unaccepted terms.
 */
package com.elrelix.webclient.server;

import com.allen_sauer.gwt.log.client.Log;
import com.elrelix.webclient.shared.Division;
import com.elrelix.webclient.shared.ServerInfo;
import com.elrelix.webclient.shared.ServerSettings;
import com.elrelix.webclient.shared.exceptions.XmlException;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.elrelix.webclient.shared.timereport.TimeReportTimeBreak;
import com.elrelix.webclient.shared.user.AuthMode;
import com.elrelix.webclient.shared.user.PMData;
import com.elrelix.webclient.shared.user.Profile;
import com.elrelix.webclient.shared.user.TravelExpenseCashAdvanceType;
import com.elrelix.webclient.shared.user.TravelExpenseCurrency;
import com.elrelix.webclient.shared.user.TravelExpenseExpenseType;
import com.elrelix.webclient.shared.user.TravelExpensesConfig;
import com.elrelix.webclient.shared.user.User;
import com.elrelix.webclient.shared.util.DateUtils;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Each instance owns its own HTTP client, URL and token, while the GLOBAL_ fields are shared by
 * every instance in the JVM and only read when an instance is constructed or a login request is
 * built.
 */
public class FWConnect {

	private String strURL; 
	/**
	 * Stays null when TLS setup fails in createHttpClient; the three post methods check it first
	 * and throw an IOException with an empty message instead of sending.
	 */
	private DefaultHttpClient httpclient;

	/**
	 * Numeric values of the login reply's errorCode element. login maps only PASSWORD_EXPIRED and
	 * TERMS_NOT_ACCEPTED to flags on the thrown XmlException; any other code leaves those flags
	 * false.
	 */
	private static final class LoginErrorCodes {
		// login: negative are errors:
		public static final int TERMS_NOT_ACCEPTED = -10;
		public static final int DELEGATED_LOGIN = -9;
		public static final int OVER_ATTEMPTS_LIMIT = -8;
		public static final int PASSWORD_EXPIRED = -7;
		public static final int AD_BAD_CREDENTIALS = -6;
		public static final int INVALID_LDAP_PROFILE = -5;
		public static final int WEBUSER_WITH_NO_PRIVILEGES = -4;
		public static final int OVER_LICENSE_CONNECTIONS = -3;
		public static final int INACTIVE_USER = -2;
		public static final int USER_NOT_FOUND = -1;
		public static final int LDAP_SERVER_NOT_AVAILABLE = 0;
		public static final int SUCCESS = 1;
	}

	/**
	 * Wraps a reply entity whose Content-Encoding lists gzip, so that anything reading the
	 * content, such as EntityUtils in the post handlers, receives decompressed bytes.
	 */
	private static final class GzipDecompressingEntity extends HttpEntityWrapper {

		private GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		/**
		 * Null until the first getContent call, which opens the gzip stream over the wrapped
		 * entity's content.
		 */
		private InputStream content;

		@Override
		public InputStream getContent() throws IOException {
			// one stream for all callers: the client reads it, then closes it when it consumes the entity
			if (content == null) {
				content = new GZIPInputStream(wrappedEntity.getContent());
			}
			return content;
		}

		@Override
		public long getContentLength() {
			// length of ungzipped content is not known
			return -1;
		}

	}

	/**
	 * Handed to SessionHelper for each request in preparePost; it is set only in the constructor,
	 * so a new token needs a new instance.
	 */
	private String authToken = null;

	private final static boolean DEFAULT_USE_LDAP = false;
	/**
	 * Shared mutable defaults. They are changed by loadDefaultConfig, setDefaultConnectionValue
	 * and setProperties, and read by the one-argument constructor and by the request builders of
	 * login, loginWithExternal and loginWithAppleConnect.
	 */
	private static boolean GLOBAL_SERVER_USE_LDAP  = DEFAULT_USE_LDAP;
	private static int GLOBAL_SERVER_PORT = 25000;
	private static String GLOBAL_SERVER_ADDRESS = "127.0.0.1";
	private static String GLOBAL_OIDC_TOKEN = "";

	/**
	 * Applies three configuration layers in order, each able to override the previous one: servlet
	 * init parameters, then /WEB-INF/config.properties if the resource exists, then JVM system
	 * properties. Instances created before this call keep the URL they were built with.
	 */
	public static void loadDefaultConfig(HttpServlet servlet) {
		final ServletContext config = servlet.getServletContext();
		final String serverAddress = config.getInitParameter("serverAddress");
		// A missing or non-numeric serverPort init parameter makes Integer.valueOf throw
		// NumberFormatException and stops the whole load; a missing serverUseLDAP becomes false
		// through Boolean.valueOf.
		final int serverPort = Integer.valueOf(config.getInitParameter("serverPort"));
		final boolean serverUseLDAP = Boolean.valueOf(config.getInitParameter("serverUseLDAP"));
		setDefaultConnectionValue(serverAddress, serverPort, serverUseLDAP);
		// A failure while reading the properties file is logged and the init-parameter values set
		// just before remain in force.
		InputStream inStream = config.getResourceAsStream("/WEB-INF/config.properties");
		if (inStream != null) {
			Properties properties = new Properties();
			try {
				properties.load(inStream);
				FWConnect.setProperties(properties);
			} catch (IOException e) {
				Log.error(e.getMessage(), e);
			}
		}

		// with this config it is possible set the fw server port and address variables
		// with jvm parameters

		final String fwServerPort = System.getProperty("elrelix.server.port", String.valueOf(serverPort));
		// The defaults of these system properties are the init-parameter values, not the values
		// just read from config.properties, and the LDAP default is the current global value.
		final String fwServerAddress = System.getProperty("elrelix.server.address", serverAddress);
		final boolean fwServerUseLDAP = Boolean.parseBoolean(System.getProperty("elrelix.server.useLDAP", String.valueOf(GLOBAL_SERVER_USE_LDAP)));

		// System properties are applied only when port or address differs from the init
		// parameters. Example: init port 25000, elrelix.server.port=26000 and no address property
		// gives fwServerAddress equal to the init address, so the address from config.properties
		// is replaced by the init address together with the new port 26000.
		if ((fwServerPort != null && !fwServerPort.equalsIgnoreCase(String.valueOf(serverPort))) || (fwServerAddress != null && !fwServerAddress.equalsIgnoreCase(serverAddress))) {
			setDefaultConnectionValue(fwServerAddress, Integer.parseInt(fwServerPort), fwServerUseLDAP);
		}

	}

	/**
	 * Overwrites all three shared defaults at once; only instances constructed afterwards through
	 * the one-argument constructor use them.
	 */
	public static void setDefaultConnectionValue(String address, int portNumber, boolean useLDAP) {
		GLOBAL_SERVER_ADDRESS = address;
		GLOBAL_SERVER_PORT = portNumber;
		GLOBAL_SERVER_USE_LDAP = useLDAP;
	}

	/**
	 * Each key that is absent keeps the current global value, so a file with only serverPort=26000
	 * changes the port and leaves address and LDAP flag alone. A non-numeric serverPort throws
	 * NumberFormatException.
	 */
	public static void setProperties(Properties properties) {
		GLOBAL_SERVER_ADDRESS = properties.getProperty("serverAddress", GLOBAL_SERVER_ADDRESS);
		GLOBAL_SERVER_PORT = Integer.valueOf(properties.getProperty("serverPort", Integer.toString(GLOBAL_SERVER_PORT)));
		GLOBAL_SERVER_USE_LDAP = Boolean.valueOf(properties.getProperty("serverUseLDAP", Boolean.toString(GLOBAL_SERVER_USE_LDAP)));
	}

	/**
	 * Reads the shared address and port at the moment of the call, so the configuration must be
	 * loaded before instances are created.
	 */
	public FWConnect(final String authToken) {
		this(GLOBAL_SERVER_ADDRESS, GLOBAL_SERVER_PORT, authToken);
	}

	/**
	 * Builds a client that knows only the https scheme, with the given port as that scheme's
	 * default. Any failure during TLS setup is logged and null is returned rather than thrown, and
	 * the constructor checks for that null.
	 */
	private static DefaultHttpClient createHttpClient(final int port){
		try {
			// server certificates are checked against the platform's default trust store
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key and trust managers select the platform defaults, so no client certificate
			// is offered.
			sslContext.init(null, null, new SecureRandom());
			TLSSocketFactory socketFactory = new TLSSocketFactory(sslContext);
			// Host names in the server certificate are matched with HttpClient's
			// browser-compatible rules, which accept wildcard certificates.
			socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			final Scheme httpsScheme = new Scheme("https", socketFactory, port);

			final SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(httpsScheme);

			final HttpParams params = new BasicHttpParams();

			// SingleClientConnManager keeps one connection, so each response must be consumed
			// before this instance sends its next request.
			final ClientConnectionManager cm = new SingleClientConnManager(params , schemeRegistry);

			return new DefaultHttpClient(cm, params);

		} catch(Exception ex) {
			Log.error("ERROR Creating SSL Connection: " + ex.getMessage());
			return null;
		}
	}
	public FWConnect(final String host, final int port, final String authToken) {
		this.authToken = authToken;
		strURL = "https://" + host + ":"+ port;
		httpclient = createHttpClient(port);

		// Without a client no interceptors can be added; the instance still exists, but every post
		// call throws IOException.
		if (httpclient == null){
			Log.error("Could not create a HTTP client to the FW server due to previous errors");
			return;
		}
		// Turning off expect-continue sends the request body straight away instead of first
		// waiting for a 100 Continue reply.
		httpclient.getParams()
		.setBooleanParameter("http.protocol.expect-continue", false);

		// Runs before every request and advertises compression unless a caller has already set its
		// own Accept-Encoding header.
		httpclient.addRequestInterceptor(new HttpRequestInterceptor() {

			public void process(final HttpRequest request, final HttpContext context) {
				// Add header to accept gzip content
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip, deflate");
				}
			}
		});
		// Runs on every response before the handler sees it. If any element of the
		// Content-Encoding header is gzip, compared case-insensitively, the entity is swapped for
		// the decompressing wrapper and the scan stops at that first match.
		httpclient.addResponseInterceptor(new HttpResponseInterceptor() {

			public void process(final HttpResponse response, final HttpContext context) {
				final HttpEntity entity = response.getEntity();
				final Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					final HeaderElement[] codecs = ceheader.getElements();
					for (int i = 0; i < codecs.length; i++) {
						if (codecs[i].getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipDecompressingEntity(response.getEntity()));
							return;
						}
					}
				}
			}

		});

	}

	/**
	 * Same as the two-argument post with no response consumer; used by every parsing method except
	 * login.
	 */
	public String post(final String xml) throws IOException{
		return post(xml, null);
	}

	/**
	 * Sends xml and returns the reply body as a string, or null when the reply has no entity. The
	 * optional consumer sees the full response, headers included, before the body is read; login
	 * uses this to capture the auth token.
	 */
	public String post(String xml, Consumer<HttpResponse> responseConsumer) throws IOException {
		if (httpclient == null){
			throw new IOException("");
		}

		final HttpPost post = preparePost(xml);
		final ResponseHandler<String> handler = new ResponseHandler<String>() {
			public String handleResponse(final HttpResponse response) throws IOException {
				// Runs inside the handler, before the entity is read, so an exception thrown by
				// the consumer ends the call like any transport error.
				if (responseConsumer != null) {
					responseConsumer.accept(response);
				}
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					// UTF-8 is only the fallback charset; a charset named in the reply's
					// Content-Type takes precedence.
					return EntityUtils.toString(entity, "UTF-8");
				}
				return null;
			}

		};
		String result = "";
		try {
			// execute with a ResponseHandler consumes the entity afterwards, which frees the
			// single pooled connection for the next call.
			result = httpclient.execute(post, handler);
		} catch (Exception ex) {
			Log.error("Error while contacing server: " + ex.getMessage(), ex);
			// Every failure, whether from transport, handler or consumer, is logged and rethrown
			// as IOException with the original as cause.
			throw new IOException("Error while contacing server: " + ex.getMessage(), ex);
		}

		return result;
	}

	/**
	 * Same flow as post but returns the body as raw bytes; the report methods use it because their
	 * replies are not parsed as XML here.
	 */
	public byte[] postForBytes(final String xml) throws IOException{
		if (httpclient == null){
			throw new IOException("");
		}

		final HttpPost post = preparePost(xml);
		final ResponseHandler<byte[]> handler = new ResponseHandler<byte[]>() {
			public byte[] handleResponse(final HttpResponse response) throws IOException {
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					return EntityUtils.toByteArray(entity);
				}
				return null;
			}

		};
		byte[] result = null;
		try {
			result = httpclient.execute(post, handler);
		} catch (Exception ex) {
			Log.error("Error while contacing server: " + ex.getMessage(), ex);
			throw new IOException("Error while contacing server: " + ex.getMessage(), ex);
		}

		return result;
	}

	/**
	 * Returns the unread HttpResponse, so the caller owns its entity and must consume it before
	 * this instance sends another request.
	 */
	public HttpResponse postForResponse(final String xml) throws IOException{
		if (httpclient == null){
			throw new IOException("");
		}

		final HttpPost post = preparePost(xml);
		HttpResponse result = null;
		try {
			result = httpclient.execute(post);
		} catch (Exception ex) {
			// Unlike the other post methods this one does not rethrow: a failure is only logged
			// and the method returns null.
			Log.error("Error while contacing server: " + ex.getMessage(), ex);
		}

		return result;
	}

	/**
	 * Builds a POST to strURL carrying xml as a UTF-8 body; used by all three post methods.
	 */
	private HttpPost preparePost(final String xml) throws IOException {
		final HttpPost post = new HttpPost(strURL);

		// The token given at construction is passed on for each request before the body is
		// attached.
		SessionHelper.prepareXmlApiRequest(post, authToken);

		StringEntity entity = new StringEntity(xml, "UTF-8");
		// The XML is sent as the raw body, with no form encoding, even though the declared content
		// type is application/x-www-form-urlencoded.
		entity.setContentType("application/x-www-form-urlencoded");

		post.setEntity(entity);
		return post;
	}

	/**
	 * Asks for server capabilities without a session and accepts only server API version "0.009".
	 * A mismatch throws XmlException before any value is copied into the returned ServerInfo.
	 */
	public ServerInfo getServerInfo() throws IOException, SAXException, ParserConfigurationException, XmlException {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + 
				"<Body><Request>GetServerInfo</Request><appID>1601</appID>" +
				"<appVersion>5.0</appVersion>" + 
				"</Body>";

		String xmlText = post(xml);
		Reader reader = new CharArrayReader(xmlText.toCharArray());

		Document doc = createDoc(reader);

		boolean isError = false;
		String errorMsg = null;
		String apiVersion = null;
		String passwordComplexityMsg = null;

		ServerInfo serverInfo = new ServerInfo();
		boolean allowClientRememberPassword = false;
		boolean oidc_enabled = false;
		boolean prelogon_enabled = false;
		String prelogon_text = null;
		boolean apple_connect_enabled = false;
		String oIDCProviderName = null;
		String oIDCProviderId = null;
		boolean hideUserPassLogin = false;
		String brandName = null;

		// getElementsByTagName("*") lists every element at any depth in document order, so a
		// matching tag anywhere in the reply is read, and a later duplicate overwrites an earlier
		// one.
		NodeList list = doc.getElementsByTagName("*");
		final int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("serverAPIVersion")) {
					// Reads the first child's text, so these branches expect the element to have
					// text; only prelogon_text and passwordComplexityMsg check for an empty
					// element first.
					apiVersion = node.getFirstChild().getNodeValue();
				} else if(node.getNodeName().equals("allowClientRememberPassword")) {
					allowClientRememberPassword = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if(node.getNodeName().equals("oidc_enabled")) {
					oidc_enabled = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if(node.getNodeName().equals("appleconnect_enabled")) {
					apple_connect_enabled = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if(node.getNodeName().equals("prelogon_enabled")) {
					prelogon_enabled = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if(node.getNodeName().equals("prelogon_text")) {
					// An empty element such as <prelogon_text/> leaves the value null instead of
					// reading a missing child.
					if (node.hasChildNodes()) { prelogon_text = node.getFirstChild().getNodeValue(); }
				} else if(node.getNodeName().equals("passwordComplexityMsg")) {
					if (node.hasChildNodes()) { passwordComplexityMsg = node.getFirstChild().getNodeValue(); }

				} else if(node.getNodeName().equals("oidc_provider_name")) {
					oIDCProviderName = node.getFirstChild().getNodeValue();
				} else if(node.getNodeName().equals("oidc_provider_id")) {
					oIDCProviderId = node.getFirstChild().getNodeValue();
				} else if(node.getNodeName().equals("hide_user_pass_login")) {
					hideUserPassLogin = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if(node.getNodeName().equals("brandName")) {
					brandName = node.getFirstChild().getNodeValue();
				}
			}
		}

		reader.close();
		
		// An absent version element leaves apiVersion null and yields the message "Server API
		// Version null is not supported by this WebClient".
		if (!isError && !"0.009".equalsIgnoreCase(apiVersion)) {
			isError = true;
			errorMsg = "Server API Version " + apiVersion + " is not supported by this WebClient";
			throw new XmlException(errorMsg, false);
		}
		
		serverInfo.setAllowClientRememberPassword(allowClientRememberPassword);
		serverInfo.setOIDCEnabled(oidc_enabled);
		serverInfo.setPrelogonEnabled(prelogon_enabled);
		serverInfo.setPrelogonText(prelogon_text);
		serverInfo.setAppleConnectEnabled(apple_connect_enabled);
		serverInfo.setPasswordComplexityMsg(passwordComplexityMsg);
		serverInfo.setOIDCProviderName(oIDCProviderName);
		serverInfo.setOIDCProviderId(oIDCProviderId);
		serverInfo.setHideUserPassLogin(hideUserPassLogin);
		serverInfo.setBrandName(brandName);

		return serverInfo;
	}


	/**
	 * Creates a session and builds a User from the reply. The user is returned only when the reply
	 * has no error flag, passes the version check and carries a non-empty sessionID. An error flag
	 * with error text throws XmlException; an error flag without text returns null.
	 */
	public User login(final String username, String password, final String language, 
			final Boolean acceptsToS, String browserDescription, String timezone) throws IOException, SAXException, 
			ParserConfigurationException, NoSuchAlgorithmException, XmlException {

		User user = null;
		String sessionID = null;
		AuthMode authMode = null;
		long sessionTimeOut = 0;
		double dayStartsAt = 0;
		double defaultEventStartTime = 0;
		double defaultEventStopTime = 0;
		boolean pdfPrinterAvailable = false;
		boolean weekStartsOnSunday = false;
		boolean usesAMPM = false;
		String usersFullName = null;
		String usersObjectID = null;
		String usersObjectType = "user1";
		boolean userIsAClient = false;
		boolean userIsAResource = false;
		Profile profile = null;
		boolean usesTravelExpenses = false;
		// Filled by the travel-expense branches of the parse loop, but attached to the user only
		// when usesTravelExpenses ends up true.
		TravelExpensesConfig travelExpensesConfig = new TravelExpensesConfig();

		Date eventsViewableTimeFrameStart= null;
		Date eventsViewableTimeFrameStop= null;

		Date eventsBookableTimeFrameStart= null;
		Date eventsBookableTimeFrameStop= null;

		Date eventsTimereportableTimeFrameStart = null;
		Date eventsTimereportableTimeFrameStop = null;

		boolean isError = false;
		boolean isExpiredSession = false;
		boolean isExpiredPassword = false;
		boolean isTermsNotAccepted = false;

		String errorMsg = null;
		String apiVersion = "";

		List<Division> divisions = null;
		// Starts empty rather than null, so a reply without DefaultBreaks gives ServerSettings an
		// empty list, while divisions stays null in the same case.
		List<TimeReportTimeBreak> defaultBreaks = new ArrayList<TimeReportTimeBreak>();
		boolean openInvolvedAsTabDefault = false;
		boolean useSelectiveActivityInheritance = false;
		boolean openBookingEditWhenTimeReport = false;
		boolean hideUserNumber = false;
		String passwordComplexityMsg = "";
		
		int pendingRequestReminderHours = 0;
		double requestWorkingHoursStart = 0;
		double requestWorkingHoursStop = 0;
		boolean usePendingRequestReminderHours = false;
		boolean useRequestWorkingHours = false;
		Date maxDate = null;
		boolean enableDashboards = false;
		
		if (Log.isDebugEnabled()) {
			Log.debug("Connecting: " + username);
		}

		// With LDAP on and a username without "@", the password is sent Base64-encoded from its
		// UTF-8 bytes. Example: "abc" is sent as "YWJj". Usernames containing "@" keep the plain
		// password.
		if (FWConnect.GLOBAL_SERVER_USE_LDAP && !username.contains("@")) {
			password = new String(org.apache.commons.codec.binary.Base64.encodeBase64(password.getBytes("UTF-8")));
		}

		String request = 
				"<usesLDAP>" + GLOBAL_SERVER_USE_LDAP + "</usesLDAP>" +
						"<appID>1601</appID>" +
						"<appVersion>5.0</appVersion>" +
						"<userName>" + escapeXml(username) + "</userName>" +
						"<key>" + escapeXml(password)  + "</key>" +
						"<language>" + language + "</language>";


		// A null acceptsToS leaves the acceptTc element out; true sends 1 and false sends 0.
		if(acceptsToS != null) {
			request += "<acceptTc>" + ((acceptsToS)? "1" : "0")  + "</acceptTc>";
		}
		// The cache's current time stamp is sent, and a Holidays element in the reply is handed
		// back to HolidaysCache.parseNode in the loop below.
		request +=  "<timezone>" + timezone + "</timezone>" + 
				"<browserVersion>" + browserDescription + "</browserVersion>" +
				"<holidaysTimeStamp>" + HolidaysCache.getCacheTimeStamp() + "</holidaysTimeStamp>" +
				"<profilePropertiesTimeStamp></profilePropertiesTimeStamp>";

		// The consumer fills this container while the response is handled, before the body is
		// parsed; its value is copied onto the user only if a user is built.
		MutableStringWrapper authTokenContainer = new MutableStringWrapper();
		String xmlText = post(XMLHelper.createRequest("CreateSession", request), response -> SessionHelper.captureAuthTokenFromXmlApiResponse(response, authTokenContainer));

		Reader reader = new CharArrayReader(xmlText.toCharArray());

		Document doc = createDoc(reader);

		// The loop covers nested elements too, so children of Divisions, DefaultBreaks and similar
		// sections are also checked against these names, and a repeated name keeps its last value.
		NodeList list = doc.getElementsByTagName("*");
		final int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("serverAPIVersion")) {
					apiVersion = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("serverWIFEVersion")) { 
				} else if (node.getNodeName().equals("sessionID")) {
					sessionID = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("authMode")) {
					// "cookie" in any letter case selects COOKIE and any other text selects KEY;
					// without the element authMode stays null.
					authMode = "cookie".equalsIgnoreCase(node.getFirstChild().getNodeValue()) ? AuthMode.COOKIE : AuthMode.KEY;
				} else if (node.getNodeName().equals("sessionTimeOut")) {
					// The reply value is multiplied by 1000 so the timeout matches the
					// milliseconds of sessionCreated. Example: 300 becomes 300000.
					sessionTimeOut = Long.valueOf(node.getFirstChild().getNodeValue());
					sessionTimeOut = sessionTimeOut * 1000;
				} else if (node.getNodeName().equals("defaultEventStartTime")) {
					defaultEventStartTime = Double.valueOf(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("defaultEventStopTime")) {
					defaultEventStopTime = Double.valueOf(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("hasPDFPrinterAvailable")) {
					pdfPrinterAvailable = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());				
				} else if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if(node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("rejectedMessage")) {
					// A rejectedMessage sets the error flag itself, so its text is thrown even
					// when isError is absent or false.
					isError = true;
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("dayStartsAt")) {
					dayStartsAt = Double.valueOf(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("weekStartsOnSunday")) {
					weekStartsOnSunday = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());				
				} else if (node.getNodeName().equals("usesAMPM")) {
					usesAMPM = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());				
				} else if (node.getNodeName().equals("usersFullName")) {
					if (node.hasChildNodes()) { usersFullName = node.getFirstChild().getNodeValue(); }
				} else if (node.getNodeName().equals("usersObjectID")) {
					usersObjectID = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("usersObjectType")) {
					usersObjectType = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("userIsAResource")) {
					userIsAResource = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("userIsAClient")) {
					userIsAClient = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("errorCode")) {
					// Only the two codes below set flags; they travel on the thrown XmlException,
					// and only if isError is set and error text exists.
					int errorCode = FWTypesHelper.getInteger(node.getFirstChild().getNodeValue());
					switch (errorCode) {
					case LoginErrorCodes.PASSWORD_EXPIRED: {
						isExpiredPassword = true;
						break;
					}
					case LoginErrorCodes.TERMS_NOT_ACCEPTED: {
						isTermsNotAccepted = true;
						break;
					}
					}
				} else if(node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if(node.getNodeName().equals("Divisions")){ 
					if(node.getNodeType() == Node.ELEMENT_NODE){
						final Element divisionsElement = (Element)node;
						// The whole Divisions element is parsed by XMLHelper; the getNodeType
						// check repeats the check of the enclosing loop.
						divisions = XMLHelper.parseDivisionNodes(divisionsElement);
					}
				} else if(node.getNodeName().equals("DefaultBreaks")){ 
					if(node.getNodeType() == Node.ELEMENT_NODE){
						final Element defaultBreaksElement = (Element)node;
						defaultBreaks = XMLHelper.parseDefaultBreaksNodes(defaultBreaksElement);
					}
				} else if(node.getNodeName().equals("Holidays")){
					try {
						// A holiday parse error is logged and login goes on; the cache is fed here
						// even when the login later fails.
						HolidaysCache.parseNode(node);
					} catch (ParseException e) {
						Log.error("ERROR Parsing Holidays: " + e.getMessage());
					}
				} else if(node.getNodeName().equals("ProfileProperties")){
					try {
						// A profile parse error is logged and leaves profile null, which also
						// skips the access check after the loop.
						profile = ProfileParser.parseNode(node);
					} catch (ParseException e) {
						Log.error("ERROR Parsing Holidays: " + e.getMessage());
					}
				} else if(node.getNodeName().equals("usesTravelExpenses")) {
					usesTravelExpenses = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if(node.getNodeName().equals("travelExpensesAutoSelectPerDiemWhenAllowed")) {
					boolean travelExpensesAutoSelectPerDiemWhenAllowed = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());				
					travelExpensesConfig.setTravelExpensesAutoSelectPerDiemWhenAllowed(travelExpensesAutoSelectPerDiemWhenAllowed);
				} else if(node.getNodeName().equals("TravelExpenseCurrencies")){ 
					// The three travel-expense lists and the auto-select flag go into
					// travelExpensesConfig in whatever order the elements appear.
					List<TravelExpenseCurrency> currencies = TravelExpenseParser.parseTravelExpenseCurrencies(node);
					travelExpensesConfig.setCurrencies(currencies);
				} else if(node.getNodeName().equals("TravelExpenseCashAdvanceTypes")){ 
					List<TravelExpenseCashAdvanceType> cashAdvanceTypes = TravelExpenseParser.parseTravelExpenseCashAdvanceTypes(node);
					travelExpensesConfig.setCashAdvanceTypes(cashAdvanceTypes);
				} else if(node.getNodeName().equals("TravelExpenseExpenseTypes")){ 
					List<TravelExpenseExpenseType> expenseExpenseTypes = TravelExpenseParser.parseTravelExpenseExpenseTypes(node);
					travelExpensesConfig.setExpenseExpenseTypes(expenseExpenseTypes);
				} else if (node.getNodeName().equals("eventsViewableTimeFrameStart")) {
					try {
						// A date that fails to parse is logged and leaves its field null; the null
						// checks further down then skip it.
						eventsViewableTimeFrameStart = FWTypesHelper.getDate(node.getFirstChild().getNodeValue()).toDate();
					} catch (DOMException ex) {
						Log.error("ERROR Parsing Events Viewable Time Frame: " + ex.getMessage());
					} catch (ParseException ex) {
						Log.error("ERROR Parsing Events Viewable Time Frame: " + ex.getMessage());
					}
				} else if (node.getNodeName().equals("eventsViewableTimeFrameStop")) {
					try {
						eventsViewableTimeFrameStop = FWTypesHelper.getDate(node.getFirstChild().getNodeValue()).toDate();
					} catch (DOMException ex) {
						Log.error("ERROR Parsing Events Viewable Time Frame: " + ex.getMessage());
					} catch (ParseException ex) {
						Log.error("ERROR Parsing Events Viewable Time Frame: " + ex.getMessage());
					}
				} else if (node.getNodeName().equals("eventsBookableTimeFrameStart")) {
					try {
						eventsBookableTimeFrameStart = FWTypesHelper.getDate(node.getFirstChild().getNodeValue()).toDate();
					} catch (DOMException ex) {
						Log.error("ERROR Parsing Events Bookable Time Frame: " + ex.getMessage());
					} catch (ParseException ex) {
						Log.error("ERROR Parsing Events Bookable Time Frame: " + ex.getMessage());
					}
				} else if (node.getNodeName().equals("eventsBookableTimeFrameStop")) {
					try {
						eventsBookableTimeFrameStop = FWTypesHelper.getDate(node.getFirstChild().getNodeValue()).toDate();
					} catch (DOMException ex) {
						Log.error("ERROR Parsing Events Bookable Time Frame: " + ex.getMessage());
					} catch (ParseException ex) {
						Log.error("ERROR Parsing Events Bookable Time Frame: " + ex.getMessage());
					}
				} else if (node.getNodeName().equals("eventsTimereportableTimeFrameStart")) {
					try {
						eventsTimereportableTimeFrameStart = FWTypesHelper.getDate(node.getFirstChild().getNodeValue()).toDate();
					} catch (DOMException ex) {
						Log.error("ERROR Parsing Events Timereportable Time Frame: " + ex.getMessage());
					} catch (ParseException ex) {
						Log.error("ERROR Parsing Events Timereportable Time Frame: " + ex.getMessage());
					}
				} else if (node.getNodeName().equals("eventsTimereportableTimeFrameStop")) {
					try {
						eventsTimereportableTimeFrameStop = FWTypesHelper.getDate(node.getFirstChild().getNodeValue()).toDate();
					} catch (DOMException ex) {
						Log.error("ERROR Parsing Events Timereportable Time Frame: " + ex.getMessage());
					} catch (ParseException ex) {
						Log.error("ERROR Parsing Events Timereportable Time Frame: " + ex.getMessage());
					}
				} else if (node.getNodeName().equals("openInvolvedTabAsDefault")) {
					openInvolvedAsTabDefault = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("useSelectiveActivityInheritance")) {
					useSelectiveActivityInheritance = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("openBookingEditWhenTimeReport")) {
					openBookingEditWhenTimeReport = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("hideUserNumber")) {
					hideUserNumber = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("pendingRequestReminderHours")) {
					pendingRequestReminderHours = FWTypesHelper.getInteger(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("requestWorkingHoursStart")) {
					requestWorkingHoursStart = Double.valueOf(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("requestWorkingHoursStop")) {
					requestWorkingHoursStop = Double.valueOf(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("usePendingRequestReminderHours")) {
					usePendingRequestReminderHours = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("useRequestWorkingHours")) {
					useRequestWorkingHours = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("enableDashboards")) {
					enableDashboards = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("maxDate")) {
					try {
						maxDate = FWTypesHelper.getDate(node.getFirstChild().getNodeValue()).toDate();
					} catch (DOMException ex) {
						Log.error("ERROR Parsing Events Timereportable Time Frame: " + ex.getMessage());
					} catch (ParseException ex) {
						Log.error("ERROR Parsing Events Timereportable Time Frame: " + ex.getMessage());
					}
				}
			}
		}

		reader.close();
		// Same supported version as getServerInfo, but here a mismatch only sets the error; it is
		// thrown at the end because errorMsg is then non-null.
		if (!isError && !"0.009".equalsIgnoreCase(apiVersion)) {
			isError = true;
			errorMsg = "Server API Version " + apiVersion + " is not supported by this WebClient";
		}
		
		// A reply without any sessionID element leaves sessionID null at this point.
		if (!isError && !sessionID.isEmpty()) {

			ServerSettings serverSettings = new ServerSettings();

			serverSettings.setDayStartsAt(dayStartsAt);
			serverSettings.setWeekStartsOnSunday(weekStartsOnSunday);
			serverSettings.setUsesAMPM(usesAMPM);
			serverSettings.setDefaultEventStartTime(defaultEventStartTime);
			serverSettings.setDefaultEventStopTime(defaultEventStopTime);
			serverSettings.setPdfPrinterAvailable(pdfPrinterAvailable);
			serverSettings.setDivisions(divisions);
			serverSettings.setDefaultBreaks(defaultBreaks);
			serverSettings.setOpenInvolvedTabAsDefault(openInvolvedAsTabDefault);
			serverSettings.setUseSelectiveActivityInheritance(useSelectiveActivityInheritance);
			serverSettings.setOpenBookingEditWhenTimeReport(openBookingEditWhenTimeReport);
			serverSettings.setPendingRequestReminderHours(pendingRequestReminderHours);
			serverSettings.setHideUserNumber(hideUserNumber);
			serverSettings.setRequestWorkingHoursStart(requestWorkingHoursStart);
			serverSettings.setRequestWorkingHoursStop(requestWorkingHoursStop);
			serverSettings.setUsePendingRequestReminderHours(usePendingRequestReminderHours);
			serverSettings.setUseRequestWorkingHours(useRequestWorkingHours);
			serverSettings.setEnableDashboards(enableDashboards);
			serverSettings.setMaxDate(maxDate);

			// Sets the shared day-start value in DateUtils before the time-frame dates are passed
			// to DateUtils.resetTime, so it applies to them.
			DateUtils.setDayStartsAt(dayStartsAt);
			if (null != eventsViewableTimeFrameStart) {
				DateUtils.resetTime(eventsViewableTimeFrameStart);
			}
			if (null != eventsViewableTimeFrameStop) {
				DateUtils.resetTime(eventsViewableTimeFrameStop);
			}
			if (null != eventsBookableTimeFrameStart) {
				DateUtils.resetTime(eventsBookableTimeFrameStart);
			}
			if (null != eventsBookableTimeFrameStop) {
				DateUtils.resetTime(eventsBookableTimeFrameStop);
			}
			if (null != eventsTimereportableTimeFrameStart) {
				DateUtils.resetTime(eventsTimereportableTimeFrameStart);
			}
			if (null != eventsTimereportableTimeFrameStop) {
				DateUtils.resetTime(eventsTimereportableTimeFrameStop);
			}

			user = new User();

			user.setSessionID(sessionID);
			// Null if the reply carried no token for SessionHelper to capture.
			user.setAuthToken(authTokenContainer.getValue());
			user.setAuthMode(authMode);
			user.setSessionCreated(System.currentTimeMillis());
			user.setSessionTimeOut(sessionTimeOut);
			user.setNickName(username);
			user.setServerSettings(serverSettings);
			user.setUsersFullName(usersFullName);
			user.setUsersObjectID(usersObjectID);
			// usersObjectType defaults to "user1" when the reply lacks it. Example: CONTACT with
			// userIsAResource true becomes RESOURCE; CONTACT or an unknown type with
			// userIsAResource false is stored unchanged, possibly null.
			FWObjectTypeHelper.FWObjectType type = FWObjectTypeHelper.convertType(usersObjectType);
			if (!(type == null || type == FWObjectTypeHelper.FWObjectType.CONTACT)) {
				user.setUsersObjectType(type);
			} else {
				// unknown types and contacts that are resources are typed as resources
				if (userIsAResource) {
					user.setUsersObjectType(FWObjectTypeHelper.FWObjectType.RESOURCE);
				} else {
					user.setUsersObjectType(type);
				}
			}
			user.setUserIsAClient(userIsAClient);
			user.setUserIsAResource(userIsAResource);
			user.setProfile(profile);
			user.setUsesTravelExpenses(usesTravelExpenses);
			// Without travel expenses the user keeps whatever travel-expense config User starts
			// with, and the parsed lists are dropped.
			if(user.isUsesTravelExpenses()) {
				user.setTravelExpensesConfig(travelExpensesConfig);
			}
			if (null != eventsBookableTimeFrameStart) {
				user.setEventsBookableTimeFrameStart(eventsBookableTimeFrameStart);
			}
			if (null != eventsBookableTimeFrameStop) {
				user.setEventsBookableTimeFrameStop(eventsBookableTimeFrameStop);
			}
			if (null != eventsTimereportableTimeFrameStart) {
				user.setEventsTimereportableTimeFrameStart(eventsTimereportableTimeFrameStart);
			}
			if (null != eventsTimereportableTimeFrameStop) {
				user.setEventsTimereportableTimeFrameStop(eventsTimereportableTimeFrameStop);
			}
			if (null != eventsViewableTimeFrameStart) {
				user.setEventsViewableTimeFrameStart(eventsViewableTimeFrameStart);
			}
			if (null != eventsViewableTimeFrameStop) {
				user.setEventsViewableTimeFrameStop(eventsViewableTimeFrameStop);
			}
		}

		// Runs even when a user was built, so a profile without tier access turns a successful
		// session into a thrown XmlException and the built user is not returned.
		if (profile != null && !profile.canAccessTier()) {
			isError = true;
			errorMsg = "The User Profile You Have Been Defined Does Not Allow You To Access With The Web Client";
		}

		// isError without error text does not throw; user is then still null and null is returned.
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession, isExpiredPassword, isTermsNotAccepted);
		}

		return user;
	}

	/**
	 * Requests the external sign-in URL without a session. An isError reply throws XmlException
	 * with a fixed message, since any error text from the server is not read; otherwise the Url
	 * text, or an empty string without one, is returned.
	 */
	public String loginWithExternal() throws IOException, SAXException, ParserConfigurationException, XmlException {
		String xmlText;
		String request = 
				"<usesLDAP>" + GLOBAL_SERVER_USE_LDAP + "</usesLDAP>" +
						"<appID>1601</appID>" +
						"<appVersion>5.0</appVersion>"; 

		xmlText = post(XMLHelper.createRequest("OIDCGetURL", request));

		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = createDoc(reader);
		NodeList list = doc.getElementsByTagName("*");
		String url = "";
		String errorMsg = "";
		boolean isError=false;
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					// The fixed message is set whenever an isError element exists, even a false
					// one, but it is only thrown when the parsed flag is true.
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
					errorMsg = "Impossible to retrieve Token Status";
				} else if (node.getNodeName().equals("Url")) {
					url = node.getFirstChild().getNodeValue();
				}
			}
		}
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isError);
		}
		// Both branches yield url, which is the empty string set above when no Url element exists.
		return url!= "" ? url : "";
	}


	/**
	 * Same flow as loginWithExternal with the APPCGetURL request: returns the Url text or an empty
	 * string, and throws with the fixed message when isError is true.
	 */
	public String loginWithAppleConnect() throws IOException, SAXException, ParserConfigurationException, XmlException {
		String xmlText;
		String request = 
				"<usesLDAP>" + GLOBAL_SERVER_USE_LDAP + "</usesLDAP>" +
						"<appID>1601</appID>" +
						"<appVersion>5.0</appVersion>"; 

		xmlText = post(XMLHelper.createRequest("APPCGetURL", request));

		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = createDoc(reader);
		NodeList list = doc.getElementsByTagName("*");
		String url = "";
		String errorMsg = "";
		boolean isError=false;
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
					errorMsg = "Impossible to retrieve Token Status";
				} else if (node.getNodeName().equals("Url")) {
					url = node.getFirstChild().getNodeValue();
				}
			}
		}
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isError);
		}
		return url!= "" ? url : "";
	}


	/**
	 * Sends a Disconnect request for the session and returns the disconnected flag, which is false
	 * when the reply has no such element. Errors with text are thrown with the expired-session
	 * flag.
	 */
	public Boolean logout(final String sessionId) throws IOException, SAXException, ParserConfigurationException,
	XmlException {

		boolean isDisconnected = false;
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<Body><Request>Disconnect</Request><sessionID>" +  sessionId + "</sessionID></Body>";

		String xmlText = post(xml);
		Reader reader = new CharArrayReader(xmlText.toCharArray());

		Document doc = createDoc(reader);

		NodeList list = doc.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if(node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("disconnected")) {
					isDisconnected = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} 
			}
		}

		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}

		// Boolean return value, autoboxed from the parsed flag; never null.
		return isDisconnected;
	}

	/**
	 * Changes the password of the session's user. The method returns true unless XmlException is
	 * thrown, so an isError reply without error text also returns true.
	 */
	public Boolean changePassword(final String sessionId, final String oldPassword, final String newPassword) 
			throws IOException, SAXException, ParserConfigurationException, XmlException {
		String xml = XMLHelper.createRequest("ChangePassword",
				"<sessionID>" + sessionId + "</sessionID>" +
						"<oldPassword>" + escapeXml(oldPassword) + "</oldPassword>"
						+ "<newPassword>" + escapeXml(newPassword) + "</newPassword>");

		String xmlText = post(xml);
		Reader reader = new CharArrayReader(xmlText.toCharArray());

		Document doc = createDoc(reader);

		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		NodeList list = doc.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if(node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				}
			}
		}

		// The expired-session flag lets a caller tell a timed-out session apart from a rejected
		// password.
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}

		return true;
	}

	/**
	 * Changes a password by username and old password without a session ID, so it can run when
	 * login has reported an expired password and no session exists; like changePassword it returns
	 * true unless an exception is thrown.
	 */
	public Boolean changeExpiredPassword(final String username, final String oldPassword, final String newPassword) 
			throws IOException, SAXException, ParserConfigurationException, XmlException {
		String xml = XMLHelper.createRequest("ChangeExpiredPassword",
				"<username>" + escapeXml(username) + "</username>" +
						"<oldPassword>" + escapeXml(oldPassword) + "</oldPassword>"     
						+ "<newPassword>" + escapeXml(newPassword) + "</newPassword>");

		String xmlText = post(xml);
		Reader reader = new CharArrayReader(xmlText.toCharArray());

		Document doc = createDoc(reader);

		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		NodeList list = doc.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if(node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				}
			}
		}

		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}

		return true;
	}

	/**
	 * Redeems an invitation with a password, both escaped, and returns the invitationOK flag,
	 * which is false when the reply lacks it.
	 */
	public Boolean invitation(final String invitationId, final String password) throws IOException,
	SAXException, ParserConfigurationException, XmlException {

		boolean isError = false;
		boolean invitationOK = false;
		String errorMsg = null;

		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<Body><Request>Invitation</Request><invitationID>" + escapeXml(invitationId) + "</invitationID><password>" +
				escapeXml(password) + "</password></Body>";

		String xmlText = post(xml);
		Reader reader = new CharArrayReader(xmlText.toCharArray());

		Document doc = createDoc(reader);

		NodeList list = doc.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if(node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("invitationOK")) {
					invitationOK = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} 
			}
		}

		// No session exists in this call, so the expired-session flag is always false.
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, false);
		}

		return invitationOK;
	}

	/**
	 * Fetches PM numbers for one day, sending the date in FWTypesHelper's standard day format, and
	 * collects the Day and Month entries of the reply into a PMData created for that date.
	 */
	public PMData getPmNumbers(final String sessionId, final Date date) throws IOException, SAXException, 
	ParserConfigurationException, XmlException {

		String dateAsString = "null";
		// The "null" initial value is always replaced; formatting happens before any request is
		// sent.
		dateAsString = FWTypesHelper.getStandardDayFormatter().format(date);

		String xml = XMLHelper.createRequest("GetPmNumbers",
				"<sessionID>" + sessionId + "</sessionID>" + "<date>" + dateAsString + "</date>");

		String xmlText = post(xml);

		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = createDoc(reader);

		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		final PMData result = new PMData(date);

		NodeList list = doc.getElementsByTagName("*");
		final int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if(node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("ExtraTypeName")) {
					result.setExtraTypeName(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("Day") || node.getNodeName().equals("Month")) {
					// Day and Month sections share one loop; this flag decides which PMData list
					// each Entry is added to.
					final boolean dayNode = node.getNodeName().equals("Day");
					final Element element = (Element) node;
					// Entry elements are found at any depth below the section; the outer loop also
					// visits them but no branch matches their name.
					NodeList entryList = element.getElementsByTagName("Entry");
					for (int j = 0; j < entryList.getLength(); j++) {
						Node entryNode = entryList.item(j);
						if (entryNode.getNodeType() == Node.ELEMENT_NODE) {
							final Element entryElement = (Element) entryNode;
							String key = XMLHelper.getNodeValue(entryElement, "key");
							String text = XMLHelper.getNodeValue(entryElement, "text");
							String value = XMLHelper.getNodeValue(entryElement, "value");
							if (dayNode) {
								result.addDayEntry(key, text, value);
							} else {
								result.addMonthEntry(key, text, value);
							}

						}
					}
				} 
			}
		}

		reader.close();

		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}

		return result;

	}

	/**
	 * Builds a GetReport request and returns the raw reply bytes without parsing. reportType 1
	 * adds dayFrom and dayTo to the year and month; any other value sends year and month only.
	 */
	public byte[] getPMUserReportData(final String sessionID, final String objectID, final String report, 
			final int year, final int month, final String dayFrom, final String dayTo,final int reportType) throws IOException, SAXException,
			ParserConfigurationException, XmlException {

		String xml = "";
		if (reportType == 1) {
			xml = XMLHelper.createRequest("GetReport", "<sessionID>" + sessionID + "</sessionID><report>" + report + 
					"</report><objectID>" + objectID + "</objectID><year>" + year + "</year><month>" + month + "</month><dayFrom>" + 
					dayFrom + "</dayFrom><dayTo>" + dayTo + "</dayTo>");
		} else {
			xml = XMLHelper.createRequest("GetReport", "<sessionID>" + sessionID + "</sessionID><report>" + report + 
					"</report><objectID>" + objectID + "</objectID><year>" + year + "</year><month>" + month + "</month>");
		}

		return postForBytes(xml);
	}

	/**
	 * Day-plan report: the report name, type, day and viewID are sent, and the reply is returned
	 * as raw bytes.
	 */
	public byte[] getDayPlanReportData(final String sessionID, final String report, final String type, final String viewID, String day) throws IOException, SAXException,
	ParserConfigurationException, XmlException {

		String xml = "";
		xml = XMLHelper.createRequest("GetReport", "<sessionID>" + sessionID + "</sessionID><report>" + report + 
				"</report><type>" + type + "</type><day>" + day + "</day>" + 
				"<viewID>" + viewID + "</viewID>");	

		return postForBytes(xml);
	}

	/**
	 * Same as getDayPlanReportData without a viewID element; the reply is returned as raw bytes.
	 */
	public byte[] getCallsheetReportData(final String sessionID, final String report,final String type, String day) throws IOException, SAXException,
	ParserConfigurationException, XmlException {

		String xml = "";
		xml = XMLHelper.createRequest("GetReport", "<sessionID>" + sessionID  + "</sessionID><report>" + report + 
				"</report><type>" + type + "</type><day>" + day  + "</day>");	

		return postForBytes(xml);
	}

	/**
	 * Creates a new factory per call and parses the whole reader into a DOM. The factory's default
	 * namespace handling leaves node names as written in the reply, which the name comparisons in
	 * the parsing methods rely on.
	 */
	public static Document createDoc(Reader reader)
			throws IOException, SAXException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// no external entities in server responses
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);

		DocumentBuilder builder = factory.newDocumentBuilder();
		// Malformed XML throws SAXException, which the parsing methods pass on to their callers.
		return builder.parse(new InputSource(reader));
	}

	/**
	 * Escapes the five XML special characters for text placed inside elements. A null input
	 * returns null, which string concatenation then writes as the text "null", for example
	 * <key>null</key>.
	 */
	private static String escapeXml(final String text) {
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first so that entities made by the later replacements are not
		// escaped twice. Example: "a<b&c" becomes "a&lt;b&amp;c"; replacing & last would turn
		// "&lt;" into "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

}
