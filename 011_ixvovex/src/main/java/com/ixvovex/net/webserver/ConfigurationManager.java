/*
 * Finds the properties configuration for a servlet or filter and loads it through the commons
 * ConfigurationManager. Both adapters read the configuration and configuration-paths init
 * parameters, combining the component's own value with the servlet context's value through
 * OptionUtils.orElse, and hand them to the string overload, which chooses the file. A
 * FileNotFoundException means that no file name was given at all; the servlets here catch it and
 * fall back to defaults.
 */
package com.ixvovex.net.webserver;

import com.ixvovex.commons.option.OptionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationManager {
    private static Logger logger = LoggerFactory.getLogger(com.ixvovex.net.webserver.ConfigurationManager.class);

    public static final String PROP_NAME_SECURITY_PROFILE = "com.ixvovex.net.webserver.security.profile";

    public static PropertiesConfiguration getConfiguration(FilterConfig filterConfig) throws ServletException, FileNotFoundException {
        return getConfiguration(
                OptionUtils.orElse(filterConfig.getInitParameter("configuration"), filterConfig.getServletContext().getInitParameter("configuration")),
                OptionUtils.orElse(filterConfig.getInitParameter("configuration-paths"), filterConfig.getServletContext().getInitParameter("configuration-paths"))
        );
    }

    public static PropertiesConfiguration getConfiguration(HttpServlet servlet) throws ServletException, FileNotFoundException {
        return getConfiguration(
                OptionUtils.orElse(servlet.getInitParameter("configuration"), servlet.getServletContext().getInitParameter("configuration")),
                OptionUtils.orElse(servlet.getInitParameter("configuration-paths"), servlet.getServletContext().getInitParameter("configuration-paths"))
        );
    }

    /**
     * Order of choice: the given file if it exists, then the file named by the system property
     * com.ixvovex.webserver.config.file if it exists; when neither exists, a null name throws
     * FileNotFoundException, and a non-null name is looked up along searchPaths.
     */
    public static PropertiesConfiguration getConfiguration(String configFilename, String searchPaths) throws ServletException, FileNotFoundException {
        try {
            String configFilenameFromProperty = System.getProperty("com.ixvovex.webserver.config.file");
            if (configFilename != null && new File(configFilename).exists()) {
                return com.ixvovex.commons.configuration.ConfigurationManager.getConfiguration(configFilename);
            } else if (configFilenameFromProperty != null && new File(configFilenameFromProperty).exists()) {
                return com.ixvovex.commons.configuration.ConfigurationManager.getConfiguration(configFilenameFromProperty);
            } else if (configFilename == null) {
                throw new FileNotFoundException("No configuration file name given");
            } else {
                return com.ixvovex.commons.configuration.ConfigurationManager.getConfiguration(configFilename, searchPaths);
            }
        } catch (ConfigurationException | MalformedURLException ex) {
            // Load errors and URL errors are wrapped, so beyond the no-name case callers only
            // handle ServletException.
            throw new ServletException(ex);
        }
    }
}
