/*
 * Swing test client that exchanges XML messages with a server over a TCP socket on port 4440 of
 * the host typed in the Host field. The connect button opens the socket and starts a background
 * reader loop. That loop reads one DOCUMENT reply at a time, logs its raw text in the receive
 * area, and acts on the name of the root's first child element: it fills in the device name or
 * writes decoded Base64 data to a PDF file. The send button writes the send area's text. The
 * preset buttons fill the send area with a fixed request and press send. The kkSocket field is the
 * shared connection state: the buttons' enabled flags, the early return in open and the reader
 * loop's exit condition all depend on it.
 */
package legacy.smart.remote.client;

import com.belnozo.utilities.Log;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.Base64;
import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class XMLCLient extends JFrame {
     private static final String CLASS_NAME = XMLCLient.class.getSimpleName( );
    /**
     * Null means disconnected. open sets it, close clears it, and the reader loop keeps running
     * only while it is non-null.
     */
    private Socket kkSocket = null;
    /**
     * Created in open with autoflush on, so each println in jbSendActionPerformed reaches the
     * socket at once.
     */
    private PrintWriter out = null;
    private BufferedReader in = null;
    /**
     * Request preloaded into the send area by the constructor and resent by the init button.
     */
    String xmlInit = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n"
                                    + "<DOCUMENT><INIT>Morgan</INIT></DOCUMENT>";
    private String searchForOne = "<?xml version=\"1.0\" encoding=\"UTF-16\"?><DOCUMENT><SEARCHFORONE/></DOCUMENT>";
     /**
      * Template for jbConnectActionPerformed, which swaps every XXXXXX in it for the device name
      * field's text before sending.
      */
     private String connect = "<?xml version=\"1.0\" encoding=\"UTF-16\"?><DOCUMENT><CONNECT><DEVICENAME>XXXXXX</DEVICENAME></CONNECT></DOCUMENT>";

    /** Creates new form XMLCLient */
    public XMLCLient( )
    {
        // Must run first: refreshButtom dereferences the button fields, which stay null until
        // initComponents creates them.
        initComponents( );
        refreshButtom( );
        jTextAreaSend.setText( xmlInit );
    }

    private void open( )
    {
        // Prevents a second socket and a second reader loop when already connected.
        if ( kkSocket != null ) return;

        try
        {
            kkSocket = new Socket( jtHost.getText( ), 4440 );
            out = new PrintWriter( kkSocket.getOutputStream( ), true );
            in = new BufferedReader( new InputStreamReader( kkSocket.getInputStream( ) ) );
        }
        catch ( UnknownHostException e )
        {
            // Both failures end the whole process, so refreshButtom is never reached after a
            // failed connect.
            Log.error( CLASS_NAME, "Don't know about host: localhost." );
            System.exit( 1 );
        }
        catch ( IOException e )
        {
            Log.error( CLASS_NAME, "Couldn't get I/O for the connection to: localhost." );
            System.exit( 1 );
        }

        // The worker's construct loop blocks in readMessage, then parses and displays each reply
        // until close sets kkSocket to null.
        SwingWorker worker = new SwingWorker( )
        {
            @Override
            public Object construct( )
            {
                while ( kkSocket != null )
                {
                    try
                    {
                        final String rx = readMessage( );
                        if ( rx == null )
                        {
                            // The server closed the connection.
                            disconnected( );
                            break;
                        }
                        try
                        {
                            // external entities are not resolved for received messages
                            SAXReader reader = new SAXReader( );
                            // If the parser does not support one of these feature names,
                            // setFeature throws. The inner catch then logs it, and the raw reply
                            // is still appended below.
                            reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                            reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                            reader.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
                            Document document = reader.read( new StringReader( rx ) );
                            Element root = document.getRootElement( );
                            // Only the root's first child element is examined, and its name
                            // chooses the branch. A root with no child elements makes next throw,
                            // which the inner catch logs.
                            Element element = root.elementIterator( ).next( );
                            String commandName = element.getQualifiedName( );
                            if ( commandName.equalsIgnoreCase( "SEARCHFORONE" ) )
                            {
                                // Takes the first ITEM element at any depth, so a SEARCHFORONE
                                // reply fills the field that jbConnectActionPerformed later reads.
                                final String deviceName = getValue( document, "ITEM" );
                                EventQueue.invokeLater( new Runnable( )
                                {
                                    public void run( )
                                    {
                                        jtDeviceName.setText( deviceName );
                                    }
                                } );

                            }
                            else if ( commandName.equalsIgnoreCase( "HOSTFILEREAD" ) )
                            {
                                // The BIN text is Base64-decoded and written to a fixed path,
                                // overwriting any earlier b.pdf.
                                String base64 = getValue( document, "BIN" );
                                getFile64( );
                                byte[] bytes = Base64.decode( base64 );
                                FileUtil.writeByteFully( new File( "c:\\temp\\pdf\\b.pdf" ), bytes );

                            }
                            else if ( commandName.equalsIgnoreCase( "PDFBARCODE" ) )
                            {
                                // Same handling as HOSTFILEREAD, but the decoded bytes go to
                                // barcode.pdf.
                                String base64 = getValue( document, "BIN" );
                                getFile64( );
                                byte[] bytes = Base64.decode( base64 );
                                FileUtil.writeByteFully( new File( "c:\\temp\\pdf\\barcode.pdf" ), bytes );

                            }


                        }
                        catch ( Exception ex )
                        {
                            Log.error( CLASS_NAME, ex.getMessage( ) );
                        }
                        // The raw reply is shown whether or not parsing succeeded. Two newlines
                        // separate messages, and moving the caret to the end scrolls to the newest
                        // one.
                        EventQueue.invokeLater( new Runnable( )
                        {
                            public void run( )
                            {
                                jTextAreaRx1.append( "\n\n" + rx );
                                jTextAreaRx1.setCaretPosition( jTextAreaRx1.getText( ).length( ) );
                            }
                        } );
                    }
                    catch ( Exception exception )
                    {
                        if ( kkSocket != null )
                        {
                            Log.error( CLASS_NAME, exception.getMessage( ) );
                            disconnected( );
                        }
                        break;
                    }

                }
                return null;
            }
        };
        // construct starts only here, so the reader loop never runs before in and out exist.
        worker.start( );
    }

    /**
     * A thread blocked reading a socket gets a SocketException when the socket is closed. The
     * reader loop swallows that exception, sees the null field and ends.
     */
    void close( )
    {
        if ( kkSocket != null )
        {
            try
            {
                kkSocket.close( );
            }
            catch ( IOException ex )
            {
                Log.error( CLASS_NAME, ex.getMessage( ) );
            }
            // Cleared even when close failed, so the client always counts itself as disconnected
            // afterwards and a new open can create a fresh socket.
            kkSocket = null;
        }
    }

    private void disconnected( )
    {
        close( );
        EventQueue.invokeLater( new Runnable( )
        {
            public void run( )
            {
                refreshButtom( );
            }
        } );
    }

    /**
     * Runs the XPath //element, which matches at any depth, and returns the trimmed text of the
     * first match in document order. It returns null when nothing matches. For example, "<ITEM>
     * dev1 </ITEM>" gives "dev1".
     */
    public String getValue( Document document, String element )
    {
        Node node = document.selectSingleNode( "//" + element );
        if ( node != null )
        {
            String t = node.getText( );
            return t.trim( );
        }
        return null;
    }

    /**
     * Exactly one of connect and close connection is enabled at a time, and send is usable only
     * while connected. Callers must invoke this after every change to kkSocket.
     */
    void refreshButtom( )
    {
        jButtonCloseConnection.setEnabled( kkSocket != null );
        jButtonConnect.setEnabled( kkSocket == null );
        jbSend.setEnabled( kkSocket != null );
    }

    /**
     * Reads up to 1024 chars per call and appends them until the accumulated text contains
     * </DOCUMENT> or the stream ends. For example, a 1500-char reply arriving as 1024 and then 476
     * chars breaks after the second read. If the stream ends before any data arrives, it returns
     * null. If the stream ends midway, it returns the partial text.
     */
    public String readMessage( ) throws Exception
    {
        char[] buffer = new char[ 1024 ];
        int bufferLength = 0;
        String text = null;
        StringBuffer textBuffer = null;
        while ( bufferLength != -1 )
        {
            bufferLength = in.read( buffer );

            // read returns -1 only at end of stream, and continue goes back to the while test,
            // which then exits.
            if ( bufferLength == -1 ) continue;//no data to read

            if ( textBuffer == null )
            {
                // The first chunk creates the buffer, which lets the null check below tell "no
                // data at all" apart from an empty reply.
                textBuffer = new StringBuffer( new String( buffer, 0, bufferLength ) );
            }
            else
            {
                textBuffer.append( new String( buffer, 0, bufferLength ) );
            }
            //this is the assumption of end document, and no multiple Document sent.
            if ( textBuffer.indexOf( "</DOCUMENT>" ) != -1 ) break;
        }
        if ( textBuffer != null )
        {
            text = textBuffer.toString( );
        }
        return text;
    }

    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents( ) {
        jbSend = new JButton();
        jLabel1 = new JLabel();
        jbClearRx = new JButton();
        jbClearTx = new JButton();
        jScrollPane1 = new JScrollPane();
        jTextAreaSend = new JTextArea();
        jScrollPane2 = new JScrollPane();
        jTextAreaRx1 = new JTextArea();
        jButtonConnect = new JButton();
        jButtonCloseConnection = new JButton();
        jLabel2 = new JLabel();
        jtHost = new JTextField();
        jLabel3 = new JLabel();
        jtDeviceName = new JTextField();
        jbSearchForOne = new JButton();
        jbConnect = new JButton();
        jbInit = new JButton();
        jbHOSTFILEREAD = new JButton();

        // Closing the window ends the JVM without going through close.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        jbSend.setText("send");
        // Every button delegates to a private handler method below, so behaviour changes belong
        // there rather than in this generated block.
        jbSend.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbSendActionPerformed(evt);
            }
        });

        jLabel1.setText("xml to send");

        jbClearRx.setText("clear");
        jbClearRx.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbClearRxActionPerformed(evt);
            }
        });

        jbClearTx.setText("clear");
        jbClearTx.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbClearTxActionPerformed(evt);
            }
        });

        jTextAreaSend.setColumns(20);
        jTextAreaSend.setRows(5);
        jScrollPane1.setViewportView(jTextAreaSend);

        jTextAreaRx1.setColumns(20);
        jTextAreaRx1.setRows(5);
        jScrollPane2.setViewportView(jTextAreaRx1);

        jButtonConnect.setText("connect");
        jButtonConnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonConnectActionPerformed(evt);
            }
        });

        jButtonCloseConnection.setText("close connection");
        jButtonCloseConnection.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCloseConnectionActionPerformed(evt);
            }
        });

        jLabel2.setText("Host:");

        // The default host. open reads this field each time it connects.
        jtHost.setText("localhost");

        jLabel3.setText("deviceName");

        jbSearchForOne.setText("search for one");
        jbSearchForOne.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbSearchForOneActionPerformed(evt);
            }
        });

        jbConnect.setText("connect");
        jbConnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbConnectActionPerformed(evt);
            }
        });

        jbInit.setText("init ");
        jbInit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbInitActionPerformed(evt);
            }
        });

        jbHOSTFILEREAD.setText("HOSTFILEREAD");
        jbHOSTFILEREAD.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbHOSTFILEREADActionPerformed(evt);
            }
        });

        // Horizontal and vertical groups place the same components: host row, device row, preset
        // buttons, then the send and receive areas with their clear buttons.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jLabel2)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jtHost, GroupLayout.PREFERRED_SIZE, 57, GroupLayout.PREFERRED_SIZE)
                        .add(18, 18, 18)
                        .add(jButtonConnect)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jButtonCloseConnection)
                        .add(206, 206, 206))
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 415, Short.MAX_VALUE)
                                    .add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 415, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(jbClearTx)
                                    .add(jbClearRx)))
                            .add(layout.createSequentialGroup()
                                .add(jLabel1)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jbSend)
                                .addPreferredGap(LayoutStyle.RELATED, 362, GroupLayout.PREFERRED_SIZE)))
                        .add(27, 27, 27))
                    .add(layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jbInit)
                            .add(jLabel3))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jtDeviceName, GroupLayout.PREFERRED_SIZE, 219, GroupLayout.PREFERRED_SIZE)
                            .add(layout.createSequentialGroup()
                                .add(jbSearchForOne)
                                .add(18, 18, 18)
                                .add(jbConnect)
                                .add(48, 48, 48)
                                .add(jbHOSTFILEREAD)))
                        .add(154, 154, 154))))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(jButtonCloseConnection)
                            .add(jButtonConnect)
                            .add(jLabel2)
                            .add(jtHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(jLabel3)
                            .add(jtDeviceName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .add(layout.createSequentialGroup()
                        .add(66, 66, 66)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(jbSearchForOne)
                            .add(jbConnect)
                            .add(jbInit)
                            .add(jbHOSTFILEREAD))))
                .addPreferredGap(LayoutStyle.RELATED, 42, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(jbSend))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jbClearTx)
                    .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 144, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane2, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
                    .add(jbClearRx))
                .add(55, 55, 55))
        );
        // Sizes the frame to its components' preferred sizes. The caller in main then makes it
        // visible.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonCloseConnectionActionPerformed( ActionEvent evt )//GEN-FIRST:event_jButtonCloseConnectionActionPerformed
    {//GEN-HEADEREND:event_jButtonCloseConnectionActionPerformed
        // close first changes kkSocket, and refreshButtom then reflects the new state in the
        // buttons.
        close( );
        refreshButtom( );
    }//GEN-LAST:event_jButtonCloseConnectionActionPerformed

    private void jButtonConnectActionPerformed( ActionEvent evt )//GEN-FIRST:event_jButtonConnectActionPerformed
    {//GEN-HEADEREND:event_jButtonConnectActionPerformed
        open( );
        refreshButtom( );
    }//GEN-LAST:event_jButtonConnectActionPerformed

    private void jbClearTxActionPerformed( ActionEvent evt )//GEN-FIRST:event_jbClearTxActionPerformed
    {//GEN-HEADEREND:event_jbClearTxActionPerformed
        // Empties the request text and returns focus to it so the next message can be typed at
        // once.
        jTextAreaSend.setText( "" );
        jTextAreaSend.requestFocus( );
    }//GEN-LAST:event_jbClearTxActionPerformed

    private void jbClearRxActionPerformed( ActionEvent evt )//GEN-FIRST:event_jbClearRxActionPerformed
    {//GEN-HEADEREND:event_jbClearRxActionPerformed
        jTextAreaRx1.setText( "" );
        // Only the receive log is cleared, but focus goes to the send area so typing can continue.
        jTextAreaSend.requestFocus( );
    }//GEN-LAST:event_jbClearRxActionPerformed

    private void jbSendActionPerformed( ActionEvent evt )//GEN-FIRST:event_jbSendActionPerformed
    {//GEN-HEADEREND:event_jbSendActionPerformed
        // Sends the area's text followed by a line separator. Replies arrive asynchronously and
        // appear through the reader loop, not here.
        out.println( jTextAreaSend.getText( ) );
    }//GEN-LAST:event_jbSendActionPerformed

    private void jbSearchForOneActionPerformed( ActionEvent evt )//GEN-FIRST:event_jbSearchForOneActionPerformed
    {//GEN-HEADEREND:event_jbSearchForOneActionPerformed
        jTextAreaSend.setText( searchForOne );
        // The preset buttons all send through jbSend's own listener, so the text that goes out is
        // always exactly what the send area shows.
        jbSend.doClick( );
    }//GEN-LAST:event_jbSearchForOneActionPerformed

    private void jbConnectActionPerformed( ActionEvent evt )//GEN-FIRST:event_jbConnectActionPerformed
    {//GEN-HEADEREND:event_jbConnectActionPerformed
        // StringUtils.replace swaps every XXXXXX in the template. A device name of DL1 gives
        // <DEVICENAME>DL1</DEVICENAME>, and an empty field leaves the element empty.
        String connectRequest = StringUtils.replace( connect, "XXXXXX", jtDeviceName.getText( ) );
        jTextAreaSend.setText( connectRequest );
        jbSend.doClick( );
    }//GEN-LAST:event_jbConnectActionPerformed

    private void jbInitActionPerformed( ActionEvent evt )//GEN-FIRST:event_jbInitActionPerformed
    {//GEN-HEADEREND:event_jbInitActionPerformed
        jTextAreaSend.setText( xmlInit );
        jbSend.doClick( );
    }//GEN-LAST:event_jbInitActionPerformed

    private void jbHOSTFILEREADActionPerformed( ActionEvent evt )//GEN-FIRST:event_jbHOSTFILEREADActionPerformed
    {//GEN-HEADEREND:event_jbHOSTFILEREADActionPerformed
        // Asks the server for a.pdf. The reply is handled in the HOSTFILEREAD branch of the reader
        // loop, which saves it as b.pdf.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>"
                        + "<DOCUMENT><HOSTFILEREAD><FILENAME>c:\\temp\\pdf\\a.pdf</FILENAME></HOSTFILEREAD></DOCUMENT>";
        jTextAreaSend.setText( xml );
        jbSend.doClick( );
    }//GEN-LAST:event_jbHOSTFILEREADActionPerformed

    /**
     * Reads the fixed file a.pdf and returns it Base64-encoded. On an IOException it logs the
     * message and returns an empty string.
     */
    private String getFile64( )
    {
        try
        {
            File file = new File( "c:/temp/pdf/a.pdf" );
            byte[] bytes = FileUtil.readByteFully( file );
            String fileBase64 = Base64.encodeBytes( bytes );
            return fileBase64;
        }
        catch ( IOException ex )
        {
            Log.error( CLASS_NAME, ex.getMessage( ) );
        }
        return "";
    }

    /**
     * @param args the command line arguments
     */
    public static void main( String args[] ) throws Exception
    {
        // The frame is built and shown on the event dispatch thread.
        EventQueue.invokeLater( new Runnable( )
        {
            public void run( )
            {
                new XMLCLient( ).setVisible( true );
            }
        } );
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonCloseConnection;
    private JButton jButtonConnect;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    /**
     * Receive log. The reader loop appends each reply here, and the receive clear button empties
     * it.
     */
    private JTextArea jTextAreaRx1;
    /**
     * Request text. jbSendActionPerformed sends whatever it holds, and the preset buttons
     * overwrite it first.
     */
    private JTextArea jTextAreaSend;
    private JButton jbClearRx;
    private JButton jbClearTx;
    private JButton jbConnect;
    private JButton jbHOSTFILEREAD;
    private JButton jbInit;
    private JButton jbSearchForOne;
    private JButton jbSend;
    /**
     * The SEARCHFORONE reply writes this field, and the connect request reads it.
     */
    private JTextField jtDeviceName;
    /**
     * open reads the host name from here.
     */
    private JTextField jtHost;
    // End of variables declaration//GEN-END:variables
}
