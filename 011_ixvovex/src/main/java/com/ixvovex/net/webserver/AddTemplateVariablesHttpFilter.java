/*
 * Fills the request's shared template-variable map with every message from the locale's Messages
 * resource bundle, each key prefixed with I18N_, and then passes the request down the filter
 * chain. The map lives in a request attribute under StringTemplateServlet.TEMPLATE_VARIABLES, so a
 * template servlet run later in the chain renders with these entries.
 */
package com.ixvovex.net.webserver;

import com.ixvovex.net.webserver.templates.StringTemplateServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddTemplateVariablesHttpFilter extends HttpServletFilter {
    private static final Logger logger = LoggerFactory.getLogger(AddTemplateVariablesHttpFilter.class);

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Reuses a map that an earlier filter may have stored, and creates and stores one only
        // when none exists, so entries from several filters build up in one map.
        Map<String, Object> env = (Map<String, Object>) request.getAttribute(StringTemplateServlet.TEMPLATE_VARIABLES);
        if (env == null) {
            env = new HashMap<>();
            request.setAttribute(StringTemplateServlet.TEMPLATE_VARIABLES, env);
        }

        Locale locale = request.getLocale();
        logger.debug("Request-locale: {}", locale);
        ResourceBundle bundle = null;
        try {
            bundle = ResourceBundle.getBundle("com.ixvovex.net.webserver.locales.Messages", locale);
        } catch (MissingResourceException | NullPointerException e) {
            logger.debug("Messages not available for locale {}; falling back to {}", locale, Locale.US);
            bundle = ResourceBundle.getBundle("com.ixvovex.net.webserver.locales.Messages", Locale.US);
        }
        for (String key : bundle.keySet()) {
            logger.trace("Loading key {} ({})", "I18N_" + key, bundle.getString(key));
            // A bundle key TITLE becomes the template variable I18N_TITLE.
            env.put("I18N_"+key, bundle.getString(key));
        }
        chain.doFilter(request, response);
    }
}
