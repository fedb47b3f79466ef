/*
 * Used by RemoteUtil, SearchCommand and AladdinClient.searchonConnection:
 * SEARCHONCONNECTION searches only the connection given in the request, stopping at the first
 * device found there. A COM port becomes an RS232 line with the request's serial settings; any other
 * CONNECTION (such as ETHERNET:host:port) is used as the line itself.
 */
package legacy.smart.remote.command.search;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;

public class SearchOnConnectionCommand extends SearchCommand {

    public SearchOnConnectionCommand(Document _doc) {
        super(_doc);
    }

    @Override
    protected List getConnectionLines() {
        List lines = new ArrayList();
        String conn = getValue("CONNECTION");
        if (conn == null) {
            return lines;
        }
        if (conn.startsWith("COM")) {
            lines.add("RS232:" + conn + ":" + getValue("BAUD") + ":" + getValue("PARITY") + ":" + getValue("DATABITS") + ":" + getValue("STOPBITS"));
        } else {
            lines.add(conn);
        }
        return lines;
    }
}
