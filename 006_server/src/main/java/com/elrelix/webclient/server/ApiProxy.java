/*
 * Forwards XML posted to paths whose first segment is "api" on to the FW API through FWConnect,
 * and returns the reply as XML or JSON, chosen by the second path segment. GET is refused. The
 * auth token travels both ways through a cookie: the request's cookie is handed to FWConnect, and
 * a token that SessionHelper captures from the API reply replaces or clears that cookie before any
 * body is written. The reply body goes through XMLJson only when its Content-Type does not match
 * the requested format.
 */
package com.elrelix.webclient.server;

import com.allen_sauer.gwt.log.client.Log;
import com.elrelix.webclient.shared.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("serial")
public class ApiProxy extends HttpServlet
{

    /**
     * Set to true to log the response data sent back to the client.
     */
    private static boolean debugResponseData = false;
    public String getServletInfo()
    {
        return "API proxy to resend XML to the FW API";
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // Proxying happens only in doPost, so a GET gets 403 with nothing forwarded.
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        FWConnect.loadDefaultConfig(this);
        String uri = request.getRequestURI();
        // For a URI "/api/json", split gives ["", "api", "json"], so values[1] is the first path
        // segment and values[2] the format; a URI not starting with /api leaves the response
        // untouched.
        String[] values = uri.split("/");
        
        if(values.length >= 2 && values[1].equals("api")) {
            
            //read xml
            StringBuffer xml = new StringBuffer();
            String line = null;
            try {
                BufferedReader reader = request.getReader();
                // readLine drops line terminators, so a multi-line body is forwarded as a single
                // line joined with no separators.
                while ((line = reader.readLine()) != null) {
                    xml.append(line);
                }
            } catch (Exception e) { 
                // log the error and refuse the request instead of forwarding a partial body
                Log.error("Error reading XML", e);
                // Nothing is sent upstream when the body cannot be read fully.
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            
            
            String authToken = getAuthCookie(request);
            FWConnect connect = new FWConnect(authToken);
            // The cookie value from the incoming request is what authenticates the forwarded call.
            HttpResponse apiResponse = connect.postForResponse(xml.toString());
            
            //capture auth token returned by the API
            MutableStringWrapper authTokenContainer = new MutableStringWrapper();
            SessionHelper.captureAuthTokenFromXmlApiResponse(apiResponse, authTokenContainer);
            // A null value leaves the client's cookie as it is, a blank token clears it and any
            // other token replaces it; this has to run before the body is printed, since headers
            // cannot change once the response is committed.
            if(authTokenContainer.getValue() != null){
                String responseAuthToken = authTokenContainer.getValue();
                if(StringUtils.isBlank(responseAuthToken)){
                    SessionHelper.clearAuthCookie(response);
                }
                else{
                    SessionHelper.setAuthCookie(response, responseAuthToken);
                }
            }
            
            String apiResponseContentType = null;
            Header contentTypeHeader = apiResponse.getFirstHeader("Content-Type");
            if(contentTypeHeader != null){
                apiResponseContentType = contentTypeHeader.getValue();
            }
            String apiResponseContent = null;
            HttpEntity entity = apiResponse.getEntity();
            // UTF-8 is only the fallback when the entity names no charset; with no entity the
            // content stays null.
            if(entity != null){
                
                //TODO check content type
                apiResponseContent = EntityUtils.toString(entity, "UTF-8");
                
            }
            
            ServletOutputStream out = response.getOutputStream();
            String responseData = null;
            // For example /api/xml with an upstream "application/json" reply goes through
            // json2Xml, while an upstream XML reply passes through unchanged; the json branch
            // below is the mirror image.
            if(values.length > 2 && values[2].equals("xml")) {
                response.setContentType("text/xml");
                if(apiResponseContentType != null
                        && apiResponseContentType.contains("application/json")){
                    responseData = XMLJson.json2Xml(apiResponseContent);
                }
                else{
                    responseData = apiResponseContent;
                }
            } else if(values.length > 2 && values[2].equals("json")) {
                response.setContentType("application/json");
                if(apiResponseContentType != null
                        && apiResponseContentType.contains("application/json")){
                    responseData = apiResponseContent;
                }
                else{
                    responseData = XMLJson.xml2Json(apiResponseContent);
                }
            } else {
                // A missing or unknown format segment leaves responseData null, so the client gets
                // 400 with an empty body, though the stream is still flushed and closed.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
            
            if(responseData != null){
                out.print(responseData);
                if(debugResponseData){
                    Log.debug(responseData);
                }
            }
            
            out.flush();
            out.close();
        }
    }
    
    /**
     * Converts a string from a character enocding to another
     * Usage: String result = convertStringCharset("Caf\u00E9","UTF-8","ISO-8859-1");
     * @param stringValue string to convert
     * @param sourceCharsetString source character encoding (from)
     * @param targetCharsetString target character encoding (to)
     * @return the bytes of the string in the source encoding, decoded with the target encoding
     */
    @SuppressWarnings("unused")
    private static String convertStringCharset(String stringValue, String sourceCharsetString, final String targetCharsetString) throws UnsupportedCharsetException, UnsupportedEncodingException {
        byte[] stringBytesSourceCharset = stringValue.getBytes(sourceCharsetString);
        // The bytes encoded in the source charset are reread in the target one; with the example
        // above, "é" is two bytes in UTF-8, which ISO-8859-1 reads as the two characters "Ã©".
        return new String(stringBytesSourceCharset, targetCharsetString);
    }
    
    private String getAuthCookie(HttpServletRequest request) {
        return SessionHelper.getAuthCookie(request);
    }
}
