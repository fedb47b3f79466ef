/*
 * Used by RemoteUtil and SearchCommand: SEARCHFORALL searches every
 * known connection line (the last used one first) and collects the devices of all of them, until
 * the lines end or the client stops it with STOPCOMMAND.
 */
package legacy.smart.remote.command.search;

import org.dom4j.Document;

public class SearchForAllCommand extends SearchForOneCommand {

    public SearchForAllCommand(Document _doc) {
        super(_doc);
        searchAll = true;
    }
}
