/*
 * Connects a program to an IoT gateway's REST interface in both directions. init builds the base
 * address and paths from a settings map; after that, getValues polls tags with a GET on the read
 * path and setValues writes them with a JSON POST on the write path. Incoming pushes arrive
 * through manageRequest, which parses the posted values into an id-keyed map, records its text in
 * a history of at most 100 entries and passes it to the registered listeners as a KepManEvent. A
 * request with mode=debug in its query instead renders that history as a self-refreshing HTML
 * table. The history and its insertion index change only under the list's lock, which the debug
 * view also takes while copying it.
 */
package com.telbetix.iotspi.kepman;

import com.telbetix.iotspi.kepman.exception.KepwareException;
import com.telbetix.iotspi.kepman.listener.KepManEvent;
import com.telbetix.iotspi.kepman.listener.KepManListener;
import com.telbetix.iotspi.kepman.listener.LogReceiverInterface;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class KepMan {

	/**
	 * Base URL made of scheme, host and optional port, with no path. It stays null until init
	 * runs, and init sets it to "" before building it.
	 */
	private String indirizzoKep;
	/**
	 * Default write path, replaced by init only when the map holds a non-empty "writePath".
	 */
	private String writePath = "/iotgateway/write";
	private String readPath = "/iotgateway/read";
	/**
	 * Connect timeout in milliseconds. 0 means no timeout is set on the connection, so the
	 * connection keeps its default.
	 */
	private int timeout = 0;
	/**
	 * Next insertion index returned by addRecentPush. It cycles from 0 to 99 and is reassigned
	 * only inside the lock on recentPushes.
	 */
	private int contaLista = 0 ;
	/**
	 * Text of each received push, oldest first and newest last, holding at most 100 entries. It is
	 * also the lock object for itself and for contaLista.
	 */
	private final ArrayList<String> recentPushes = new ArrayList<String>();
	private final ArrayList<KepManListener> iListenerList = new ArrayList<>() ;
	private ArrayList<LogReceiverInterface> iLoggerList = new ArrayList<>() ;
	
	public ArrayList<KepManListener> getListenerList() {
		return iListenerList;
	}
	
	public void addKepwareManagerListener(KepManListener aListener) {
		getListenerList().add(aListener);
	}

	public ArrayList<LogReceiverInterface> getLogListenerList() {
		return iLoggerList;
	}
	
	public void addLogListener(LogReceiverInterface aListener) {
		getLogListenerList().add(aListener);
	}

	/**
	 * Calls the listeners in the order they were added. If one throws, the later ones are not
	 * called and the exception reaches the caller.
	 */
	public void forwardEvent(KepManEvent aEvent) throws KepwareException {
		ArrayList<KepManListener>  vList = getListenerList();
		Iterator<KepManListener> vIterator = vList.iterator();
		while (vIterator.hasNext()) {
			KepManListener vKepwareManagerListener = vIterator.next();
			vKepwareManagerListener.fireKepEvent(aEvent);
		}
	}
	
	/**
	 * With no log receivers registered, the text goes to standard output, so messages are never
	 * dropped.
	 */
	public void log(String aText) {
		if ( null != getLogListenerList() && getLogListenerList().size() > 0 ) {
			Iterator<LogReceiverInterface> iterator = getLogListenerList().iterator() ;
			while (iterator.hasNext()) {
				LogReceiverInterface vLogger = iterator.next() ;
				vLogger.logForward(aText);
			}
		} else {
			System.out.println(aText);
		}
	}

 	/**
 	 * Returns false without throwing when "Indirizzo" is missing or "PortaOut" is not a number. In
 	 * both cases indirizzoKep is left as "".
 	 */
 	public boolean init(HashMap<String, String> mappa) throws Exception {
        log("Inizializzazione metodo init...");
        indirizzoKep = "";
		String indirizzo = mappa.get("Indirizzo");
		if ( null == indirizzo ) {
			log("Init: Indirizzo nullo!");
			return false;
		}
		// The test ignores case, and the "http" prefix also matches "https", so an https address
		// is kept as given.
		if ( !indirizzo.toLowerCase().startsWith("http") ) {
			indirizzoKep = "http://" + indirizzo;
		} else {
			indirizzoKep = indirizzo;
		}
 		if ( indirizzoKep.lastIndexOf(":") < 6 ) {
	 		// A missing or empty PortaOut leaves the address without a port.
	 		if ( null != mappa.get("PortaOut") && !"".equals(mappa.get("PortaOut")) ) {
				try {
					Integer portaOut = Integer.parseInt(mappa.get("PortaOut"));
					indirizzoKep += ":" + portaOut;
				} catch (Exception e) {
					log("Init: Error in PortaOut --> " + mappa.get("PortaOut"));
					log("    " + e.getMessage());
					indirizzoKep = "";
					return false;
				}
			}
 		} else {
 			log("Init: found ':' in Indirizzo --> PortaOut ignored");
 		}
 		// controllo eventuale valorizzazione di writePath
 		if ( mappa.get("writePath") != null && mappa.get("writePath").length()>0 ) {
 			writePath = mappa.get("writePath") ; 
 			log("Init: found writePath : " + writePath);
 		} else {
 			log("Init: writePath not found!");
 		}
 		// controllo eventuale valorizzazione di readPath
 		if ( mappa.get("readPath") != null && mappa.get("readPath").length()>0 ) {
 			readPath = mappa.get("readPath") ; 
 			log("Init: found readPath : " + readPath);
 		} else {
 			log("Init: readPath not found!");
 		}
 		// controllo eventuale valorizzazione di timeout in ms.
 		if ( mappa.get("timeout") != null ) {
 			// A non-numeric timeout throws NumberFormatException out of init, after the address
 			// has already been built.
 			timeout = Integer.parseInt(mappa.get("timeout")) ; 
 			log("Init: found timeout : " + timeout);
 		} 

		log("Init: " + indirizzoKep);
		return true;
	} 

	/**
	 * The caller must hold the lock on the list. While the list holds fewer than 100 entries,
	 * indice equals its size, so str is appended. Once it holds 100, each call drops the first
	 * (oldest) entry and appends str at the end. For example, [p1..p100] plus p101 gives
	 * [p2..p101]. The returned index wraps from 99 back to 0.
	 */
	private int addRecentPush(ArrayList<String> recentPushes , int indice , String str) {
        if ( recentPushes.size() < 100 ) {
        	recentPushes.add(indice, str) ;
        } 
        // sistemo i dati sul vettore
        if ( recentPushes.size() == 100 ) {
        	ArrayList<String> shifted = new ArrayList<String>() ; 
        	for (int i = 0; i <= recentPushes.size() - 2; i++) {
        		shifted.add(i, recentPushes.get(i+1)) ;
			}
        	shifted.add(99,str) ;
        	recentPushes.clear();
        	recentPushes.addAll(shifted);
        }
        if ( indice == 99 ) 
        	indice = 0 ;
        else 
        	indice += 1 ;
        return indice ;
	}

	/**
	 * Replies in one of two ways, chosen by the query string. An exception while parsing or while
	 * forwarding to listeners is logged and rethrown as KepwareException before any reply body is
	 * written.
	 */
	public void manageRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws KepwareException {
		try {
			Map<String, Object> parameters = new HashMap<>();
			
	        final InputStreamReader isr = new InputStreamReader(servletRequest.getInputStream(),"utf-8"); 
	        final BufferedReader br = new BufferedReader(isr);
			
			// trasmette i valori dell'array invertendo l'ordine
			// in questo modo l'ultimo record è sempre il primo
			String queryString=servletRequest.getQueryString() ;
			if ( queryString != null && queryString.contains("mode=debug") ) {
				StringBuilder sb = new StringBuilder();
				// A copy, since pushes handled at the same time change the shared list.
				ArrayList<String> recentPushes;
				// The copy is taken under the lock, so rendering it cannot clash with pushes that
				// are being recorded.
				synchronized (this.recentPushes) { recentPushes = new ArrayList<String>(this.recentPushes); }
				int i = 0 ;
				while ( i<recentPushes.size() ) {
					try {
						// Index size-i-1 walks the list backwards, so the newest push (last entry)
						// becomes the first table row.
						sb.append("<tr><td>" + recentPushes.get(recentPushes.size()-i-1).toString() + "</td></tr>");
						i++ ; 
					} catch (Exception e) {
						log("Eccezione: " + e.getMessage());
						throw new KepwareException(e.getMessage() , e);
                     } // try
				}
				// The meta refresh reloads this same URL every second, so the table follows new
				// pushes live.
				String response = "<HTML><meta http-equiv=\"refresh\" content=\"1; URL=" + servletRequest.getRequestURL() + "\"><body><table>" + sb.toString() + "</table></HTML>";
				for (String key : parameters.keySet()) {
					response +=  key + " = "+  parameters.get(key) + "\n" ;
				}

				OutputStream os = servletResponse.getOutputStream();
				os.write(response.getBytes());
				os.close();
			} else {
			
				String line = null;
	            final StringBuilder bodyBuilder = new StringBuilder();
	            // Each body line is joined back with "\n" before the JSON is parsed.
	            while ((line = br.readLine()) != null) {
	                bodyBuilder.append(line + "\n");
	            } // while
	            
	            StringBuilder stringBuilder = new StringBuilder(1000);
				Scanner scanner = new Scanner(servletRequest.getInputStream());
				while(scanner.hasNextLine()){
				  stringBuilder.append(scanner.nextLine());
				}
				scanner.close();
				String body = bodyBuilder.toString();
				log("body: " + body);
	            
	            try {
	                String JSON_DATA = bodyBuilder.toString();
	                log("JSON_DATA: " + JSON_DATA);
	                // The body is expected to be an object with a "values" array whose items carry
	                // "id", "v", "q" and "t". A missing key makes the parser throw, and that ends
	                // the whole request.
	                JSONObject obj = new JSONObject(JSON_DATA);
	                JSONArray jsonValues = obj.getJSONArray("values");
	                int n = jsonValues.length();
	    			// LinkedHashMap keeps the order of the array. A repeated id overwrites the
	    			// earlier details but keeps the earlier position.
	    			LinkedHashMap<String,HashMap<String,String>> httpData = new LinkedHashMap<>(); 
	                for (int i = 0; i < n; ++i) {
	                    JSONObject pushedValue = jsonValues.getJSONObject(i);
		    			HashMap<String,String> httpDet = new HashMap<>(); 
	                    httpDet.put("value", pushedValue.get("v").toString());
	                    String iQuality = pushedValue.get("q").toString();
	                    String oQuality = ""; 
	                    // The quality text is reduced to a flag: "true" gives "1", and "false" or
	                    // any other text without "true" gives "0".
	                    if ( iQuality.contains("true") ) {
	                    	oQuality = "1";
	                    } else {
	                    	oQuality = "0" ;
	                    }
	                    httpDet.put("quality", oQuality );
	                    httpDet.put("timestamp", pushedValue.get("t").toString());
	                    httpData.put( pushedValue.getString("id") , httpDet );
	                } // for
	                log("Response: " + httpData.toString()) ;
	                // The history stores the map's toString form, and the new index is saved
	                // inside the same lock as the list update.
	                synchronized (recentPushes) { contaLista = addRecentPush(recentPushes, contaLista, httpData.toString()) ; }
					// Listeners run on the request thread, after the push has been recorded.
					forwardEvent(new KepManEvent(httpData));
	            } catch (Exception e) {
	            	log("Exception managing http request: " + e.getMessage());
	            	throw new KepwareException(e.getMessage() , e);
	            } // try
	            	
				String response = "";
				for (String key : parameters.keySet()) {
					response +=  key + " = "+  parameters.get(key) + "\n" ;
				}
	
				OutputStream os = servletResponse.getOutputStream();
				os.write(response.getBytes());
				os.close();
			} // if
		} catch (IOException e) {
			log("Exception managing http request: " + e.getMessage());
			throw new KepwareException(e.getMessage() , e);
		} // try
		
	}
	
	/**
	 * Returns an empty table without any request when the address is null or varList is empty.
	 * Each name becomes an "ids" parameter. For example, ["A B","C"] gives "ids=A%20B&ids=C" once
	 * the trailing "&" is cut and "<", ">" and space are percent-encoded. No other character is
	 * encoded.
	 */
	public Hashtable<String,KepVar> getValues(ArrayList<String> varList) throws KepwareException {
        Hashtable<String,KepVar>  vResult = new Hashtable<String,KepVar>();
		if ( null == indirizzoKep )  {
			log("Indirizzo nullo!");
			return vResult ;
		}
		if ( varList.size() > 0 ) {
			String vComando = "" ;
			for (String var : varList) {
				vComando += "ids=" + var + "&" ;
			}
    		log("Richiesta variabili: " + vComando);
    		// The log line above still shows the trailing "&", which is removed only here.
    		vComando = vComando.substring(0, vComando.length()-1);
    		// caratteri non consentiti su KepWare per url >> vanno passati correttamente
    		vComando = vComando.replace("<", "%3c") ;
    		vComando = vComando.replace(">", "%3e") ;
    		vComando = vComando.replace(" ", "%20") ;
        	String urlString = indirizzoKep + readPath + "?" + vComando;
        	StringBuffer urlResponse = null;
            try {
                URL url = new URL(urlString);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                if ( this.timeout != 0 )
                	con.setConnectTimeout(this.timeout);
                log("Sending get request : " + url);
                // For an error status, getInputStream throws IOException, which ends up as
                // KepwareException.
                int responseCode = con.getResponseCode();
                log("Response code : " + responseCode);
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String output;
                urlResponse = new StringBuffer();
                while ((output = in.readLine()) != null) {
                	urlResponse.append(output);
                } //while
                in.close();
            } catch (MalformedURLException exc) {
            	log("Malformed Kepware url: " + exc.getMessage());
                urlResponse = null;
                throw new KepwareException(exc.getMessage() , exc);
            } catch (IOException exc) {
            	log("IOException calling kepware: " + exc.getMessage());
                urlResponse = null;
                throw new KepwareException(exc.getMessage() , exc);
            }    
			if ( urlResponse != null ) {
				// risposta letta preparo il JSON
				log("urlResponse: " + urlResponse.toString());
	            String JSON_DATA = urlResponse.toString() ;
	            if ( JSON_DATA != null && JSON_DATA.length()>0 ) {
					try {
						JSONObject jsonObj = new JSONObject(JSON_DATA);
						// The reply must hold a "readResults" array. Each item's "id" becomes the
						// table key, so a repeated id keeps only its last result.
						JSONArray readResults = jsonObj.getJSONArray("readResults");
						int nn = readResults.length();
						String var = "";
						String value = "";
						long timestamp = 0;
						for (int i = 0; i < nn; ++i) {
							JSONObject readResult = readResults.getJSONObject(i);
							var = readResult.get("id").toString();
							value = readResult.get("v").toString();
							// "t" must parse as a long. Any other value fails the whole call with
							// KepwareException.
							timestamp = Long.parseLong(readResult.get("t").toString());
							if ( var != null ) {
								KepVar kepVar = new KepVar();
								kepVar.setNome(var);
								kepVar.setValore(value);
								kepVar.setTimeout(timestamp);
								vResult.put(var,kepVar) ;
							}
						} // for
					} catch (Exception e) {
						log("Error: " + e.getMessage());
						e.printStackTrace();
						throw new KepwareException(e.getMessage() , e);
					} // try
	            } // if
			} // if
		}	// if
		return vResult;
	}

	/**
	 * Throws IllegalStateException only when the address is still null. Network and HTTP errors
	 * propagate as they are.
	 */
	public HashMap<String,String> setValues(HashMap<String, String> valuesToWrite) throws Exception {
		if ( null == indirizzoKep )  {
			log("Indirizzo nullo!");
			throw new IllegalStateException("Indirizzo nullo!");
		}
    	String urlString = indirizzoKep + writePath;
        URL url = new URL(urlString);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if ( this.timeout != 0 )
        	con.setConnectTimeout(this.timeout);
        String urlBody = new String();
		urlBody += "[" ;
		for (Map.Entry<String, String> entry : valuesToWrite.entrySet()) {
			// JSONObject.quote escapes the quotes and backslashes in ids and values, and every
			// value is sent as a JSON string. For example, {A=5} gives [{"id": "A","v": "5"}].
			urlBody += "{" + "\"id\": " + JSONObject.quote(entry.getKey()) + "," + "\"v\": " + JSONObject.quote(entry.getValue()) + "}," ;
		}
		// Removes the trailing comma after the last object. An empty map yields "[]".
		urlBody = (urlBody.endsWith(",") ? urlBody.substring(0, urlBody.length()-1) : urlBody) + "]" ;
        con.setRequestProperty("Content-Length", Integer.toString(urlBody.length()));
        con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        log("Sending post request : " + url) ;
        con.getOutputStream().write(urlBody.getBytes("UTF8"));
        wr.flush();
        wr.close();
        int responseCode = con.getResponseCode();
        log("Response code : " + responseCode);
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String output;
        StringBuffer response = new StringBuffer();
        while ((output = in.readLine()) != null) {
            response.append(output);
        }
        in.close();
        log("Response: " + response.toString());
        HashMap<String,String> statusById = new HashMap<>() ;
        try {
            String JSON_DATA = response.toString() ;
			JSONObject obj = new JSONObject(JSON_DATA);
			// The reply is expected to be a "writeResults" array of items with "id" and a status
			// "s". A parse failure is only logged, leaving the map empty.
			JSONArray jsonWriteRes = obj.getJSONArray("writeResults");
			int nn = jsonWriteRes.length();
			for (int i = 0; i < nn; ++i) {
				JSONObject dataRes = jsonWriteRes.getJSONObject(i);
				statusById.put(dataRes.get("id").toString(), dataRes.get("s").toString()) ;
			}
		} catch (Exception e) {
			log("Eccezione: " + e.getMessage());
			e.printStackTrace();
		}
		
        // An empty status map is replaced by a single "*Error" entry, so callers always get at
        // least one entry to inspect.
        if ( statusById.size() == 0 ) {
        	statusById.put("*Error", "NO DATA");
        }
        return statusById;
    }

	/**
	 * Arguments are address, port, read path, write path, tag and "*READ". A missing argument is only logged,
	 * and init then decides whether to start.
	 */
	public static void main(String[] args) throws Exception {
		final KepMan vKepwareManager = new KepMan();
		final HashMap<String, String> mappa = new HashMap<String, String>();
		try {
			// When an argument is missing, the index error stops filling at that point. The later
			// keys stay absent, and their mappa.get calls below return null.
			mappa.put("Indirizzo", args[0].toString());
			mappa.put("PortaOut", args[1].toString());
			mappa.put("readPath", args[2].toString());
			mappa.put("writePath", args[3].toString());
			// VAR and VAL are the fifth and sixth arguments: the tag to poll and "*READ".
			mappa.put("VAR", args[4].toString());
			mappa.put("VAL", args[5].toString());
		} catch (Exception e) {
			vKepwareManager.log(e.getMessage());
		}
		vKepwareManager.log(mappa.toString());
		boolean res = vKepwareManager.init(mappa);
		if ( res ) {
			vKepwareManager.log("Richiedente avviato correttamente.");
			// The thread polls until the program stops. A failed read or an interrupt is only
			// logged, and polling continues.
			Thread pollingThread = new Thread() {
				final KepMan manager = vKepwareManager; 
				final String trdVar = mappa.get("VAR");
				final String trdVal = mappa.get("VAL");
				ArrayList<String> vValList = new ArrayList<>();
				
				public void run() {
					// A tag is polled only when VAR is non-empty and VAL is exactly "*READ".
					// Otherwise the list stays empty, and the loop just sleeps.
					if ( "".equals(trdVar) == false ) {
						if ( "*READ".equals(trdVal) )
							vValList.add(trdVar) ; 
					}
					while (true) {
						if ( vValList.size() > 0 ) {
							Hashtable<String, KepVar> vReadResHash = null;
							try {
								vReadResHash = manager.getValues(vValList);
								manager.log(vReadResHash.toString());
							} catch (Exception e) {
								manager.log(e.getMessage());
							}
						}
						try {
							// Reads are spaced 5000 ms apart, whether or not any tag is polled.
							Thread.sleep(5000);
						} catch (InterruptedException ex) {
							manager.log(ex.getMessage());
						}
					}
				}
			};
			pollingThread.start();
		} else {
			vKepwareManager.log("Richiedente NON avviato.");
		}
	}
	
}
