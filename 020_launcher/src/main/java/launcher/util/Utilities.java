/*
 * Shared helpers for the launcher: reading a stream into text, pulling one regex group out of a
 * string, Swing message dialogs that also log, and filtering files by extension for file choosers.
 * It also opens URLs in the desktop browser. The browser helper falls back on the error dialog, so
 * a failed launch is both logged and shown to the user. All methods are static and keep no state
 * beyond the logger.
 */
package launcher.util;

import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utilities
{
    static Logger logger = LoggerFactory.getLogger(Utilities.class);

    /**
     * This decodes with the platform default charset and rebuilds the text line by line. Every
     * line, the last included, ends with "\n", and "\r\n" endings become "\n". The stream is
     * closed on return or on error.
     */
    public static String readToString(InputStream inputStream) throws IOException
    {
        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } finally {
            rd.close();
        }
    }

    /**
     * The pattern is compiled again on each call.
     */
    public static Matcher regexMatcher(String regex, String input)
    {
        Pattern p = Pattern.compile(regex);
        return p.matcher(input);
    }

    /**
     * This returns the group from the first match only. A null result means either no match, or a
     * failure such as a bad pattern or an out-of-range group number; a failure is also logged.
     */
    public static String regexSelectGroup(String input, String regex, int group)
    {
        try {
            Matcher m = regexMatcher(regex, input);
            if(!m.find())
                return null;
            else
                return m.group(group);
        } catch (Exception e) {
            logger.error("Problem finding match for regex: "+regex, e);
            return null;
        }
    }
    
    public static void alert(Component parent, String message)
    {
        logger.info("Displaying popup message: "+message);
        JOptionPane.showMessageDialog(parent, message);
    }

    public static void alertError(Component parent, String errorMessage)
    {
        alertError(parent, errorMessage, null);
    }
    
    /**
     * A null exception skips the error log, leaving just the info line.
     */
    public static void alertError(Component parent, String errorMessage, Exception exception)
    {
        if(exception != null)
            logger.error(errorMessage, exception);
        logger.info("Displaying error popup message: "+errorMessage);
        JOptionPane.showMessageDialog(parent, errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * This returns the text after the last dot in lower case, or null if there is none. For
     * example, "Song.MP3" gives "mp3", while ".profile" (dot at index 0) and "notes." (dot last)
     * both give null.
     */
    public static String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');
        if (i > 0 &&  i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase();
        }
        return ext;
    }

    public static FileFilter newFileFilter(final String desc, final String... extensions) {
        return new FileFilter() {

            @Override
            public String getDescription() { return desc; }
            
            @Override
            public boolean accept(File f) {
                // Anything that is not a file, such as a directory, is always accepted so the
                // chooser can still navigate into it.
                if(f.isFile()) {
                    String ext = getExtension(f);
                    if(ext != null) {
                        for(String e : extensions) {
                            if(ext.equalsIgnoreCase(e)) {
                                return true;
                            }
                        }
                    }
                    return false;
                } else {
                    return true;
                }
            }
        };
    }

    public static void launchURLInBrowser(String url) throws URISyntaxException, IOException
    {
        logger.info("Launching URL in browser: "+url);
        // A malformed URL fails here with URISyntaxException before any browser is asked.
        URI uri = new URI(url);
        Desktop.getDesktop().browse(uri);
    }

    public static void launchURLInBrowserHandleError(Component parent, String url)
    {
        try {
            launchURLInBrowser(url);
        } catch (Exception e) {
            // The exception goes both to the error log and into a modal dialog, so the caller sees
            // no exception.
            alertError(parent, "Error launching browser to visit URL:\n"+url, e);
        }
    }

    /**
     * Logs an exception without rethrowing it.
     */
    public static void swallowException(String msg, Exception e)
    {
        logger.error(msg, e);
    }
    
    /** Returns <token>object</token> if it is non-null; otherwise, <token>backup</token>.
     */
    public static <X> X ifNull(X object, X backup) {
        return object != null ? object : backup;
    }


}
