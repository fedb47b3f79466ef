package example.contributor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.OnMessage;
import javax.websocket.server.ServerEndpoint;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.FrameworkUtil;

import com.privavik.eclipse.webclipse.localserver.ILocalServerContentProvider;
import com.privavik.eclipse.webclipse.localserver.ILocalServerContext;
import com.privavik.eclipse.webclipse.localserver.ILocalServerContributor;
import com.privavik.eclipse.webclipse.localserver.ILocalServerSetup;

/**
 * A contributor made for the run: a servlet, static files, a content provider and a WebSocket
 * echo under /example (cross-origin allowed), and a plain servlet under /closed.
 */
public class ExampleContributor implements ILocalServerContributor {

	public static class HelloServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().write("hello " + req.getParameter("name"));
		}
	}

	@ServerEndpoint("/echo")
	public static class EchoEndpoint {
		@OnMessage
		public String echo(String message) {
			return "echo: " + message;
		}
	}

	@Override
	public void contribute(ILocalServerSetup setup) {
		ILocalServerContext example = setup.newContext("/example");
		example.setClassLoader(getClass().getClassLoader());
		example.addCrossOrigin("/*");
		example.addServlet("/hello", HelloServlet.class);
		example.addResource("/static/*", "static",
				Map.of("resourceBase", staticFolder(), "pathInfoOnly", "true"));
		example.addContentProvider("/status.json", new ILocalServerContentProvider() {
			@Override
			public String getContents() {
				return "{\"running\":true}";
			}

			@Override
			public String getContentType() {
				return "application/json";
			}
		});
		example.addWebSocket(EchoEndpoint.class);

		setup.newContext("/closed").addServlet("/hello", HelloServlet.class);
	}

	private String staticFolder() {
		try {
			return FileLocator.toFileURL(FrameworkUtil.getBundle(getClass()).getEntry("static")).toExternalForm();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
