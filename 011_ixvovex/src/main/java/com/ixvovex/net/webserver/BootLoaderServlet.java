/*
 * Serves an HTML runtime page chosen per request from a directory tree and rendered as a
 * StringTemplate, or serves the bundled error template when the choice fails. init reads the base
 * directory, the default runtime path and the deployment mode, each from a system property or else
 * from the configuration file. doGet resolves the requested path under the base directory, strips
 * the page's base tag, exposes its href through the runtime template variable and sets a
 * deployment-mode cookie.
 */
package com.ixvovex.net.webserver;

import com.ixvovex.commons.configuration.ConfigurationUtils;
import com.ixvovex.net.webserver.templates.StringTemplateServlet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.uofr.ResourceUtil;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootLoaderServlet extends StringTemplateServlet {
    private static Logger logger = LoggerFactory.getLogger(BootLoaderServlet.class);

    // error.html is a .html file, but it is meant to be a StringTemplate.
    private static final String ERROR_TEMPLATE_STRING = ResourceUtil.read("templates/error.html");

    public static final String PROP_NAME_BASE_PATH = "com.ixvovex.net.webserver.root";
    private String basePath;
    public static final String PROP_NAME_DEFAULT_RUNTIME_PATH = "com.ixvovex.webui.runtime";
    public static final String COOKIE_NAME_RUNTIME_PATH = "com.ixvovex.webui.runtime";
    private String defaultRuntimePath;
    public static final String PROP_NAME_DEPLOYMENT_MODE = "com.ixvovex.webui.mode";
    private String deploymentMode;

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);

        PropertiesConfiguration config = getPropertiesConfiguration();

        // Each value was already merged from system properties and the file by
        // getPropertiesConfiguration; none of the three has a built-in default.
        basePath = ConfigurationUtils.getAndAssertString(config, PROP_NAME_BASE_PATH);
        logger.info("Setting root: {}", basePath);
        defaultRuntimePath = ConfigurationUtils.getAndAssertString(config, PROP_NAME_DEFAULT_RUNTIME_PATH);
        logger.info("default runtime: {}", defaultRuntimePath);
        deploymentMode = ConfigurationUtils.getAndAssertString(config, PROP_NAME_DEPLOYMENT_MODE);
        logger.info("Setting deploymentMode: {}", deploymentMode);
    }

    private PropertiesConfiguration getPropertiesConfiguration() throws ServletException {
        PropertiesConfiguration config;
        try {
            config = ConfigurationManager.getConfiguration(this);
        } catch (FileNotFoundException ex) {
            // silently ignore
            config = new PropertiesConfiguration();
        }

        // A system property with the same name overrides the file value; with neither source set,
        // the value passed on is null.
        config.setProperty(PROP_NAME_BASE_PATH, System.getProperty(PROP_NAME_BASE_PATH, config.getString(PROP_NAME_BASE_PATH)));
        config.setProperty(PROP_NAME_DEFAULT_RUNTIME_PATH, System.getProperty(PROP_NAME_DEFAULT_RUNTIME_PATH, config.getString(PROP_NAME_DEFAULT_RUNTIME_PATH)));
        config.setProperty(PROP_NAME_DEPLOYMENT_MODE, System.getProperty(PROP_NAME_DEPLOYMENT_MODE, config.getString(PROP_NAME_DEPLOYMENT_MODE)));
        return config;
    }

    @Override
    public String getTemplatePath(HttpServletRequest request) {
        // Precedence: the runtime request parameter, then the runtime cookie, then the configured
        // default; a null result sends doGet to the runtime-not-specified error.
        return WebServerUtils.orElse(
            request.getParameter("runtime"),
            CookieUtils.getCookieValue(request.getCookies(), COOKIE_NAME_RUNTIME_PATH, defaultRuntimePath)
        );
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Map<String, Object> env = getAndAssertTemplateVariables(request, new HashMap<String, Object>());

        String templateString = ERROR_TEMPLATE_STRING;
        // Starts from the failure case, with the error template, a generic message and status 400;
        // later branches refine this, and only the success branch replaces it with 200.
        env.put("ERROR_MESSAGE", "An unknown error has occurred, sorry...");
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

        String templatePath = getTemplatePath(request);
        if (templatePath == null) {
            env.put("ERROR_MESSAGE", "\u00abI18N_RUNTIME_NOT_SPECIFIED\u00bb");
        } else {
            // Both paths are made canonical, which resolves .. segments and symbolic links, before
            // the containment test; for example runtime=../secret/x.html with base /srv/ui becomes
            // /srv/secret/x.html, falls outside the base and gets 403.
            File baseFile = new File(basePath).getCanonicalFile();
            File templateFile = new File(basePath, templatePath).getCanonicalFile();
            logger.debug("basePath: " + baseFile.getAbsolutePath() + "\ntemplateFile: " + templateFile.getAbsolutePath() + "\ntemplatePath: " + templatePath);
            // compare path components so that sibling directories sharing a name prefix are rejected
            if (templateFile.toPath().startsWith(baseFile.toPath())) {
                if (templateFile.exists()) {
                    templateString = FileUtils.readFileToString(templateFile, "UTF-8");

                    Document doc = Jsoup.parse(templateString);
                    Elements base = doc.select("base");
                    // attr returns the href of the first base element that has one, or an empty
                    // string when the page has none.
                    String runtimeBasePath = base.attr("href");
                    logger.debug("Base: {}", runtimeBasePath);
                    // Removes every base tag from the raw text so the page's own base does not
                    // apply; its href is carried on through the runtime variable instead.
                    templateString = templateString.replaceAll("<\\S*base[^>]*>", "");

                    // For templatePath apps/main/index.html and href ./ this yields
                    // /runtime-static/apps/main/./.
                    env.put("runtime", "/runtime-static/" + FilenameUtils.getPath(templatePath) + runtimeBasePath);
                    Cookie deploymentModeCookie = CookieUtils.createCookie(PROP_NAME_DEPLOYMENT_MODE, deploymentMode, CookieUtils.TO_24_HOURS, "/", null, false, false);
                    logger.debug("Setting deploymentMode cookie: {}", CookieUtils.toString(deploymentModeCookie));
                    response.addCookie(deploymentModeCookie);
                    response.setStatus(HttpServletResponse.SC_OK);
                } else {
                    env.put("runtime", templateFile.getCanonicalPath());
                    env.put("ERROR_MESSAGE", "\u00abI18N_RUNTIME_NOT_FOUND\u00bb");
                }
            } else {
                env.put("ERROR_MESSAGE", "\u00abI18N_FORBIDDEN\u00bb");
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            }
        }
        // Output is written on every branch, using the template variables stored on the request.
        response.getWriter().println(render(templateString, (Map<String, Object>) request.getAttribute(TEMPLATE_VARIABLES)));
    }
}
