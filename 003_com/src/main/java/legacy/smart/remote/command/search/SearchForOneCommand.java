/*
 * Used by RemoteUtil and SearchCommand: SEARCHFORONE searches the known
 * connection lines, the last used one first (as the program does at start), and stops at the first
 * line where a device answers.
 */
package legacy.smart.remote.command.search;

import java.util.List;

import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.swing.util.AppPreference;

import org.dom4j.Document;

public class SearchForOneCommand extends SearchCommand {

    public SearchForOneCommand(Document _doc) {
        super(_doc);
        searchAll = false;
    }

    @Override
    protected List getConnectionLines() {
        String lastLine = AppPreference.get().getProperty(AppPreference.CONNECTION_LINE, null);
        return ConnectionLine.getConnectionLines(lastLine);
    }
}
