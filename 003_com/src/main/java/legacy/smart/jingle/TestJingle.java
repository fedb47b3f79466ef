/*
 * Sends a fixed sequence of audio-file commands to a reader over a serial link and parses the
 * replies with JingleProtocol. Each $J command is sent with send, and its reply is read as bytes
 * with receiveJ. After the listing and free-space replies are parsed, the store from
 * AudioFileStore.get() is logged. A file is then deleted and the listing is repeated, so the two
 * logged stores can be compared.
 */
package legacy.smart.jingle;

import com.belnozo.utilities.Log;

import legacy.smart.hhr.connection.CmdList;
import legacy.smart.hhr.connection.Connection;

public class TestJingle {

    private final static String CLASS_NAME = TestJingle.class.getSimpleName();

    public TestJingle() {
    }

    public static void main(String[] args) throws Exception {
        // Colon-separated descriptor passed to Connection.get: port type, port name, then baud
        // rate, parity, data bits and stop bits.
        String connectionLine = "RS232:COM3:115200:N:8:1";

        byte[] bb;
        JingleProtocol jp = new JingleProtocol();
        try {
            Connection connection = Connection.get(connectionLine);
            connection.setMuseo(true);


            String tx = CmdList.SW_RELEASE;
            connection.sendReceive(tx);


            tx = "$JR";  //list all files on flash filesystem
            connection.send(tx);
            bb = connection.receiveJ();
            jp.parseFileStore(bb);


            tx = "$JF";  //request free space on filesystem
            connection.send(tx);
            bb = connection.receiveJ();
            jp.parseFreeSpace(bb);

            //print the file store
            Log.info(CLASS_NAME, AudioFileStore.get().toString());

            tx = "$JD06";  //delete file 06 on flash filesystem
            connection.send(tx);
            // The delete reply is read into bb and then overwritten by the next listing, so it is
            // never parsed.
            bb = connection.receiveJ();


            tx = "$JR";  //list all files on flash filesystem
            connection.send(tx);
            bb = connection.receiveJ();
            jp.parseFileStore(bb);

            tx = "$JF";  //request free space on filesystem
            connection.send(tx);
            bb = connection.receiveJ();
            jp.parseFreeSpace(bb);
            Log.info(CLASS_NAME, "----------------");

            //print the file store
            Log.info(CLASS_NAME, AudioFileStore.get().toString());

            //check files on flash
            tx = "$JR";  //list all files on flash filesystem
            connection.send(tx);
            bb = connection.receiveJ();
            jp.parseFileStore(bb);


        } catch (Exception x) {
            x.printStackTrace();
        }
        // Runs whether or not a step threw, so the process ends after any stack trace is printed.
        System.exit(0);

    }

}
