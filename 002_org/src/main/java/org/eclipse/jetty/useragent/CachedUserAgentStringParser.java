/*
 * User-agent parser that wraps uadetector's resource-module parser with a Caffeine cache keyed by
 * the raw User-Agent string, so a repeated header is parsed once. Version queries and shutdown go
 * straight to the wrapped parser.
 */
package org.eclipse.jetty.useragent;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.service.UADetectorServiceFactory;

public final class CachedUserAgentStringParser implements UserAgentStringParser
{

    private UserAgentStringParser m_Parser = UADetectorServiceFactory.getResourceModuleParser();
    private final Cache<String, ReadableUserAgent> m_Cache;

    public CachedUserAgentStringParser()
    {
        // The cache is bounded to 200 entries, and each expires two hours after it is written
        // regardless of reads.
        m_Cache = Caffeine.newBuilder().maximumSize(200).expireAfterWrite(2, TimeUnit.HOURS).build();
    }
    
    @Override
    public String getDataVersion()
    {
        return m_Parser.getDataVersion();
    }

    @Override
    public ReadableUserAgent parse(String userAgentString)
    {
        // A null key makes Caffeine throw NullPointerException; FilterUserAgentType never passes
        // one.
        ReadableUserAgent r = m_Cache.getIfPresent(userAgentString);
        
        if (r == null)
        {
            // Not cached yet: parse and remember the result
            r = m_Parser.parse(userAgentString);
            m_Cache.put(userAgentString, r);
        }
        
        return r;
    }

    @Override
    public void shutdown()
    {
        m_Parser.shutdown();
    }
}
