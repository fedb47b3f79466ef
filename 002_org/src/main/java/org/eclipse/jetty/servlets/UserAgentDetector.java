package org.eclipse.jetty.servlets;

import javax.servlet.http.HttpServletRequest;

import net.sf.uadetector.OperatingSystemFamily;
import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.UserAgentType;

import org.eclipse.jetty.useragent.CachedUserAgentStringParser;

/**
 * Utility methods to detect user agent.
 */
public class UserAgentDetector
{
    public static final String ATTR_USER_AGENT = "@user-agent@";
    /**
     * One filter and one caching parser are shared across all requests, so the parser's cache is
     * used by every thread.
     */
    public static final FilterUserAgentType FILTER = new FilterUserAgentType();

    public static final UserAgentStringParser PARSER = new CachedUserAgentStringParser(); 

    /**
     * Tests if the given request is from a mobile device for smart phone.
     * 
     * Detecting process is delegated to uadetector library.
     * 
     * The following rules are used.
     * 1) The result is true if a user-agent of the request is stored as an attributed and the user-agent is detected as {@link UserAgentType#MOBILE_BROWSER},
     *    or its operating system family is Android or iOS.
     * 2) If a user-agent is not stored as an attribute, then the result is false.
     * 
     * @param request A request
     * @return
        True if the user agent is mobile
     */
    public static boolean isMobile(HttpServletRequest request)
    {
        // Anything other than a ReadableUserAgent stored under this key, including null, gives
        // false.
        Object attribute = request.getAttribute(ATTR_USER_AGENT);
        if (attribute instanceof ReadableUserAgent)
        {
            final ReadableUserAgent userAgent = (ReadableUserAgent)attribute;
            final UserAgentType type = userAgent.getType();
            if (type != null)
            {
                // Only MOBILE_BROWSER answers at once; other types, such as a tablet, fall through
                // to the operating system check.
                switch (type)
                {
                    case MOBILE_BROWSER:
                    {
                        return true;
                    }
                    default:
                        break;
                }
            }
            // The operating system is dereferenced without a null check, so a parser result
            // without one would throw here.
            final OperatingSystemFamily osFamily = userAgent.getOperatingSystem()
                    .getFamily();                        

            return (osFamily == OperatingSystemFamily.ANDROID || osFamily == OperatingSystemFamily.IOS);
        }
        
        return false;        
    }
    
}
