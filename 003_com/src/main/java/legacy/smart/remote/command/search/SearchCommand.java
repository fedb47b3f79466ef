/*
 * Runs a device search over connection lines on a background thread and reports the devices found
 * as an XML reply. getImmediateResponse registers the command with RemoteUtil. startTask then
 * clears the session's device list, skips lines whose COM port is already held by a known device
 * manager, probes the rest one by one, and stores the hits in the client session. The stop flag is
 * shared between the search thread and stopTask and ends the loop early. sendResponse runs at the
 * end of the thread, reads the session list and unregisters the command.
 */
package legacy.smart.remote.command.search;

import com.belnozo.utilities.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;
import legacy.smart.remote.command.RemoteCommand;

import org.dom4j.Document;

public abstract class SearchCommand extends RemoteCommand {

    private static final String CLASS_NAME = SearchCommand.class.getSimpleName();
    /**
     * Volatile because stopTask sets it from another thread while the search loop reads it on each
     * pass.
     */
    protected volatile boolean stop = false;
    /**
     * When false, the search ends at the first line that yields any device; when true, devices
     * from every line are collected.
     */
    protected boolean searchAll = false;

    public SearchCommand(Document _doc) {
        super(_doc);
    }

    @Override
    public void startTask(final TaskComplete _tc) {
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    int count = 0;
                    int maxCount = 60;
                    // Cleared first, so a failure before the results are stored leads to an empty
                    // reply.
                    getClientSession().setListDeviceId(new ArrayList());
                    List _list = getConnectionLines();
                    setNamedstatus("RUNNIG");
                    setPercentcomplete("0");
                    List _deviceList = new ArrayList();
                    List _comUsed = new ArrayList();
                    List deviceManagersList = DeviceManagerList.get().getDeviceManagerList();

                    // Ports of devices already managed are recorded so those lines are not probed
                    // again; OFFLINE devices hold no port.
                    for (Object _obj : deviceManagersList) {
                        DeviceManager _deviceManager = (DeviceManager) _obj;
                        String port = _deviceManager.getDevice().getDeviceId().getPortName();
                        if (!port.equalsIgnoreCase("OFFLINE")) {
                            _comUsed.add(port);
                        }
                    }
                    for (Iterator li = _list.iterator(); li.hasNext() && !stop;) {

                        try {
                            // Each line waits 250 ms before it is probed; an interrupt is only
                            // logged and the loop goes on.
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Log.error(CLASS_NAME, e.getMessage());
                        }
                        String l = (String) li.next();
                        String com = ConnectionLine.getParameter(l, ConnectionLine.COM);
                        // Skipped lines do not advance count, so they count toward neither the cap
                        // nor the percentage.
                        if (_comUsed.contains(com)) {
                            continue;
                        }

                        List _listDeviceId = Connection.searchDevice(l);
                        if (_listDeviceId.size() > 0) {
                            // Recording the port keeps later lines on the same COM port from being
                            // probed.
                            _comUsed.add(com);
                            _deviceList.addAll(_listDeviceId);
                            if (!searchAll) {
                                stop = true;
                            }
                        }
                        // count is compared before it is incremented, so stop is set while
                        // handling the 62nd probed line, when count goes from 61 to 62.
                        if (count++ > maxCount) {
                            stop = true;
                        }
                        // Progress is count out of maxCount: after 30 probed lines it is 100/60*30
                        // = 50; past 60 it would exceed 100, hence the clamp.
                        double prc = 100.0 / maxCount * count;
                        setPercentcomplete(Math.min(100, Math.round(prc)) + "");
                    }
                    getClientSession().setListDeviceId(_deviceList);

                    setPercentcomplete("100");
                    setNamedstatus("COMPLETE");
                    // The callback runs only on success; after an exception it is skipped, but the
                    // response below is still sent.
                    if (_tc != null) {
                        _tc.complete(SearchCommand.this);
                    }
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
                sendResponse();
            }
        };
        t.start();
    }

    protected abstract List getConnectionLines();

    @Override
    public void stopTask(TaskComplete _tc) {
        stop = true;
    }

    /**
     * Builds the reply by string concatenation with one ITEM per entry's toString, then
     * unregisters the command even if sending fails.
     */
    protected void sendResponse() {

        String rs = "<" + getCommandName() + ">\n"
                + "<COMMANDID>\n"
                + getId()
                + "</COMMANDID>\n"
                + "<DEVICELIST>\n"
                + "<LIST>\n";

        for (Object o : getClientSession().getListDeviceId()) {
            rs += "<ITEM>\n" + o + "</ITEM>\n";
        }
        rs += "</LIST>\n"
                + "</DEVICELIST>\n"
                + "</" + getCommandName() + ">\n";

        try {
            RemoteUtil.sendMessage(out, rs);
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
        RemoteUtil.removeCommand(this);
    }

    @Override
    protected String getImmediateResponse() {
        RemoteUtil.puCommand(this);
        return getStandardImmediateResponse();
    }
}
