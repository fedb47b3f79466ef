/*
 * Serves pages rendered with StringTemplate. A subclass supplies a template path for each request,
 * the template text is read as a resource, and it is rendered with variables taken from a request
 * attribute. Code that runs earlier in the request can fill that attribute through
 * getAndAssertTemplateVariables. render expands the text several times, so variables may
 * themselves contain template markup.
 */
package com.ixvovex.net.webserver.templates;

import com.ixvovex.net.webserver.WebServerUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.uofr.ResourceUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.ST;

public abstract class StringTemplateServlet
		extends HttpServlet
{

	private static Logger logger = LoggerFactory.getLogger(StringTemplateServlet.class);

	public static final String TEMPLATE_VARIABLES = StringTemplateServlet.class.getPackage().getName() + ".templateVariables";
	private static final Map<String, Object> EMPTY_TEMPLATE_VARIABLES_ENV = new HashMap<String, Object>();
	private static int MAX_LEVEL_OF_INDIRECTIONS = 2;

	public abstract String getTemplatePath(HttpServletRequest request);

	protected String getTemplateString(HttpServletRequest request)
	{
		String path = getTemplatePath(request);
		String templateString = ResourceUtil.read(path);
		logger.trace("getTemplateString({}) -> {}", path, templateString);
		return templateString;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{

		String path = WebServerUtils.getPath(request);

		logger.debug("doGet('{}')", path);

		String templateString = getTemplateString(request);
		// A missing attribute renders with an empty set of variables.
		String renderedString = render(templateString, (Map<String, Object>) request.getAttribute(TEMPLATE_VARIABLES));
		response.getWriter().println(renderedString);
	}

	public static Map<String, Object> getAndAssertTemplateVariables(HttpServletRequest request, Map<String, Object> defaultMap)
	{
		Map<String, Object> templateVariables = (Map<String, Object>) request.getAttribute(TEMPLATE_VARIABLES);
		if (templateVariables == null)
		{
			// The default map itself is stored, so later callers and doGet see any additions made
			// to it.
			templateVariables = defaultMap;
			request.setAttribute(TEMPLATE_VARIABLES, templateVariables);
		}
		return templateVariables;
	}

	public static String render(String templateString, Map<String, Object> env)
	{
		env = WebServerUtils.orElse(env, EMPTY_TEMPLATE_VARIABLES_ENV);
		// Render repeatedly so that variables expanding to templates get resolved too
		for (int i = 0; i <= MAX_LEVEL_OF_INDIRECTIONS; ++i)
		{
			templateString = renderTemplate(templateString, env);
		}
		return templateString;
	}

	private static String renderTemplate(String templateString, Map<String, Object> env)
	{
		// Uses guillemets as delimiters instead of the default angle brackets, so HTML tags in
		// templates are left as plain text.
		ST template = new ST(templateString, '\u00ab', '\u00bb');
		for (Map.Entry<String, Object> entry : env.entrySet())
		{
			template.add(entry.getKey(), entry.getValue());
		}
		return template.render();
	}
}
