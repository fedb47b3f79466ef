package launcher.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands out a local file to the player.
 * <p>
 * The file is named by the <code>path</code> parameter, a URL-encoded <code>file:</code> URI.
 * It is sent with the content type of its extension. A missing file is a 404, a path that is
 * no <code>file:</code> URI a 400.
 */
public class GrabFileServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    static Logger logger = LoggerFactory.getLogger(GrabFileServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        final String path = request.getParameter("path");
        File file;
        try {
            file = new File(new URI(path));
        } catch (Exception e) {
            // no parameter, no URI, or a URI of another scheme
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "path must be a file: URI");
            return;
        }
        if (!file.isFile()) {
            logger.info("File not found: {}", file);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        final String type = getServletContext().getMimeType(file.getName());
        response.setContentType(type != null ? type : "application/octet-stream");
        response.setHeader("Content-Length", Long.toString(file.length()));

        final InputStream in = new FileInputStream(file);
        try {
            final OutputStream out = response.getOutputStream();
            final byte[] bytes = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(bytes)) != -1) {
                out.write(bytes, 0, bytesRead);
            }
        } finally {
            in.close();
        }
    }
}
