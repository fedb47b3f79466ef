/*
 * Wraps a pair of raw port streams in XModem framing with CRC, sending SOH blocks of 128 bytes or
 * STX blocks of 1024. Writes are buffered in XModem1kOutputStream, and on flush the buffer is
 * padded to a whole number of blocks and sent as one transfer by xmodem_tx. When
 * XModem1kInputStream runs out of data, its read() runs a whole xmodem_rx transfer and then
 * returns the buffered bytes one at a time, stopping at the last carriage return. The shared
 * status field carries the outcome of the last xgetchar, xgetblock or transfer, and each of them
 * reads it. send and receive build a request/response exchange on top of these streams, and
 * closeXM1K switches both streams back to the raw port.
 */
package legacy.smart.hhr.connection.serial;

import com.belnozo.utilities.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;

public class HHRXModem1K1 {

    private final static String CLASS_NAME = HHRXModem1K1.class.getSimpleName();

    String saveDatabit;
    /**
     * Diagnostic counters: log_nCharRead counts data bytes read in the current block, and
     * log_nBlock holds the next expected receive block number for log messages.
     */
    int log_nTX = 1;
    int log_nCharRead = 0;
    int log_nBlock = 0;
    /**
     * Progress is reported as monitor.setCurrent("tx"/"rx", blockNumber) once for each block sent
     * or accepted.
     */
    ProgressMonitorInterface monitor = SafeMonitor.getSafeMonitor(null);

    /**
     * Raw port streams; every protocol byte goes through these directly, never through in/out.
     */
    InputStream portInputStream = null;
    OutputStream portOuputStream = null;

    /**
     * These start as the protocol wrappers and become the raw streams after closeXM1K; only the
     * constructor creates the wrappers.
     */
    OutputStream out;
    InputStream in;

    /**
     * Standard XModem control bytes, compared against values returned by xgetchar.
     */
    final int NAK = 21;
    final int ACK = 6;
    final int SOH = 1;
    final int STX = 2;
    final int EOT = 4;
    final int CAN = 24;
    /**
     * GOODNEWS doubles as the success return code and the success value of status, while BADNEWS
     * marks a failed block read.
     */
    final int BADNEWS = -1;
    final int GOODNEWS = 0;

    /**
     * Error codes are stored in status or returned by the transfer methods; TIMEOUT_ERROR is what
     * xgetchar leaves when no byte arrives.
     */
    final int TIMEOUT_ERROR = 1;
    final int CRC_ERROR = 2;
    final int INVBLOCK_ERROR = 3;
    final int NO_SOHSTX_ERROR = 4;
    final int MISSED_BLOCK_ERROR = 5;
    final int SPURIOUSCHAR_ERROR = 6;
    final int RETRY_ERROR = 7;

    final int FALSE = 0;
    final int TRUE = 1;
    final int WAIT_PERIOD = 1000;

    /**
     * Chooses the outgoing frame (1024 sends STX, anything else SOH) and the padding unit in
     * flush; it is read at send time, so a change affects data already buffered.
     */
    int BLOCKSIZE = 128;
    boolean enableProtocol = true;
    final int  IDLE_RX = 0;
    final int  IDLE_TX = 1;
    final int  PKT_RX  = 2;
    final int  PKT_TX  = 3;
    final int  START_PKT_TX = 4;
    final int  START_PKT_RX = 5;
    final int  NAK_PKT_RX = 6;
    final int  ABORT_PROT = 7;
    /**
     * Transfer state; xmodem_rx uses it to choose how to wait for the next header and to abort the
     * first handshake.
     */
    int Protocol_status = IDLE_TX;
    int status = 0;
    boolean serialEcho = false;

    /**
     * Both protocol streams wrap the same raw streams, so sending and receiving share one port.
     */
    public HHRXModem1K1(InputStream in, OutputStream out) {
        serialEcho = false;
        BLOCKSIZE = 128;

        portInputStream = in;
        portOuputStream = out;

        this.in = new XModem1kInputStream(portInputStream);
        this.out = new XModem1kOutputStream(portOuputStream);
    }

    /**
     * Only the name "BLOCKSIZE" is recognised; any value other than "1024" selects 128, and the
     * method always returns null.
     */
    public String setProperty(String name, String value) {
        if (name.equals("BLOCKSIZE")) {
            if (value.equals("1024"))
                BLOCKSIZE = 1024;
            else
                BLOCKSIZE = 128;
        }
        return null;
    }

    public void setMonitor(ProgressMonitorInterface _monitor) {
        monitor = SafeMonitor.getSafeMonitor(_monitor);
    }

    public void open() throws Exception {

    }

    /**
     * Drains pending input, clears the receive buffer, then points in/out at the raw streams so
     * later send/receive bypass XModem.
     */
    public void closeXM1K() throws Exception
    {
        xEmptyRxBuf(1000);
        in.reset();

        in = portInputStream;
        out = portOuputStream;
    }

    public void close() throws Exception {
        xEmptyRxBuf(1000);
    }

    public OutputStream getOutputStream() throws IOException {

        return out;
    }


    public InputStream getInputStream() throws IOException {
        return in;
    }

    /**
     * Appends a CR and writes each char through out (write keeps the low byte), then flush sends
     * it all as one transfer; for example "ID" becomes 3 bytes padded to one 128-byte block.
     */
    public void send(String cmd) throws Exception {
        char bufOut[] = (cmd + "\r").toCharArray();
        for (int i = 0; i < bufOut.length; i++)
            out.write(bufOut[i]);
        out.flush();

    }

    /**
     * The first read starts a receive transfer; bytes are collected while more than one remains.
     * With a trimmed buffer "OK\r", it reads 'O' and 'K', leaving available() at 1, so only "OK"
     * is returned.
     */
    public ByteArrayOutputStream receive() throws Exception {
        ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
        int ch = -1;
        // read response
        do {
            ch = in.read();
            dataOutputStream.write(ch);
        } while (in.available() > 1);
        Log.info(CLASS_NAME,"countRx: " + countRx);

        // discard the last byte
        in.read();


        return dataOutputStream;

    }

    /**
     * Total bytes taken by xgetchar over the object's life; it is never reset and is only logged.
     */
    int countRx = 0;

    /**
     * Returns the next raw byte with status GOODNEWS, or -1 with status TIMEOUT_ERROR.
     */
    int xgetchar(int msecs) throws IOException {
        boolean exit = false;
        int timeBase = 10;
        int ch = 0;
        int retry = msecs / timeBase;

        // This first poll loop waits up to msecs in 10 ms steps.
        long time = System.currentTimeMillis();
        long timeout = msecs;
        while (System.currentTimeMillis() - time < timeout) {
            if (portInputStream.available() > 0) {
                ch = portInputStream.read();

                status = GOODNEWS;
                countRx++;

                return ch;
            }
            try {
                Thread.sleep(timeBase);
            }catch(Exception ex){
                Log.info(CLASS_NAME,"xgetchar Exception");
                Log.error(CLASS_NAME,ex.getMessage());
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("xgetchar interrupted");
                    }
        }

        // Runs only after that wait passes with no byte: it makes one last poll.
        retry = 0;
        while (!exit)
        {
            if (portInputStream.available() > 0) {


                ch = portInputStream.read();

                status = GOODNEWS;
                countRx++;
                Log.info(CLASS_NAME,"countRx: " + countRx);

                exit = true;

            } else {
                ch = -1;
                status = TIMEOUT_ERROR;
                try {

                    Thread.sleep(timeBase);
                } catch (Exception ex) {
                    Log.info(CLASS_NAME,"xgetchar Exception");
                    Log.error(CLASS_NAME,ex.getMessage());
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("xgetchar interrupted");
                }


                if (retry-- == 0) {

                    exit = true;

                }
            }
        }

        return ch;
    }


    /**
     * Reads until the port has nothing pending and returns the last byte, so leftover bytes before
     * a handshake reply are skipped; status reflects that last read.
     */
    int xgetcharUntilEmptyBuf(int msecs) throws IOException {
        int ch;
        do {

            ch = xgetchar(msecs);
        } while (portInputStream.available() > 0);
        return ch;
    }

    /**
     * Discards pending input; because available() is checked first, each xgetchar returns at once.
     */
    void xEmptyRxBuf(int msecs) throws IOException {
        while (portInputStream.available() > 0) {
            char c = (char)xgetchar(msecs);
            if (serialEcho)
                Log.info(CLASS_NAME,"Warning received buffer: unexpected char " + c + " of the block " + log_nBlock);
        }

    }

    /**
     * OutputStream.write(int) sends only the low 8 bits, so block numbers above 255 wrap.
     */
    void xputchar(int ch) throws IOException {
        portOuputStream.write(ch);

    }

    void xputCONTROLchar(int ch) throws IOException {
        portOuputStream.write(ch);
    }

    // CRC-16 with polynomial 0x1021, initial value 0 (XModem CRC)
    int calcCRC(byte[] ptr, int count) {
        int crc = 0;
        for (int j = 0; j < count; j++) {
            // A negative byte sign-extends into bits above 15, but those bits only shift further
            // up and are removed by the final mask, so the low 16 bits stay correct.
            crc = crc ^ ((int) ptr[j] << 8);
            for (int i = 0; i < 8; ++i) {
                if ((crc & 0x8000) != 0)
                    crc = (crc << 1) ^ 0x1021;
                else
                    crc = crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Sends the header, the block number and its complement, BLOCKSIZE data bytes, then a
     * big-endian CRC when iscrc is TRUE, else a one-byte checksum. block must hold at least
     * BLOCKSIZE bytes.
     */
    void xputblock(byte[] block, int blockn, int iscrc) throws IOException {
        int size = BLOCKSIZE;

        monitor.setCurrent("tx", blockn);
        if (BLOCKSIZE == 1024)
            xputchar(STX);
        else
            xputchar(SOH);

        // For block 3 this sends 3 then 252; for block 256 the low bytes sent are 0 and 0xFF.
        xputchar(blockn);
        xputchar(255 - blockn);

        portOuputStream.write(block);
        // Input arriving while the data was being written is dropped before the CRC goes out, so
        // it cannot be taken as the reply.
        xEmptyRxBuf(1000);
        if (iscrc == TRUE) {
            int crc = 0;
            crc = calcCRC(block, size);
            xputchar(crc >> 8);
            xputchar(crc);
        } else {
            int sum = 0;
            for (int i = 0; i < size; i++)
                sum += block[i];
            xputchar(sum & 0xFF);
        }

    }

    int rxChar = 0;
    /**
     * Expects the SOH/STX header to be consumed already. It reads the number, its complement, size
     * bytes and two CRC bytes, and returns the block number, or BADNEWS with status set to the
     * cause.
     */
    int xgetblock(byte[] block, int size) throws IOException {
        log_nCharRead = 0;
        status = BADNEWS;
        int crc = 0;
        int rcrc = 0;
        int c;
        int blockn = xgetchar(WAIT_PERIOD);
        if (status != GOODNEWS) return BADNEWS;

        int invblockn = xgetchar(WAIT_PERIOD);
        if (status != GOODNEWS) return BADNEWS;

        for (int i = 0; i < size; i++) {
            c = xgetchar(WAIT_PERIOD);
            log_nCharRead++;
            if (status != GOODNEWS) {
                Log.info(CLASS_NAME,"Xgetblock-->ERROR while read " + log_nCharRead + " char");
                return BADNEWS;
            }
            block[i] = (byte) c;

            rxChar++;
        }

        c = xgetchar(WAIT_PERIOD);
        if (status != GOODNEWS) return BADNEWS;
        rcrc = c << 8;

        c = xgetchar(WAIT_PERIOD);
        if (status != GOODNEWS) return BADNEWS;

        rcrc |= c;
        crc = calcCRC(block, size);
        // The complement is checked before the CRC; for example blockn 1 needs invblockn 0xFE,
        // since ~0xFE & 0xFF is 1.
        if ((~invblockn & 0xFF) != blockn) {
            Log.info(CLASS_NAME,"xgetblock->ERROR CRC: INVBLOCK_ERROR");
            status = INVBLOCK_ERROR;
            return BADNEWS;
        }
        if (crc != rcrc) {
            Log.info(CLASS_NAME,"xgetblock->ERROR CRC: Bad CRC");
            status = CRC_ERROR;
            return BADNEWS;
        }

        status = GOODNEWS;
        monitor.setCurrent("rx", blockn);
        return blockn;

    }

    /**
     * Sends size bytes from buf; size should be a multiple of BLOCKSIZE, because it is reduced by
     * a full block after every ACK.
     */
    int xmodem_tx(byte[] buf, int size) throws IOException {
        int blockn = 1;
        int nchar = 0;
        int last_char = 0;
        int c, cnt = 0;
        boolean block_tx = true;
        int blocksize = BLOCKSIZE;
        int offset = 0;

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buf);


        byte[] blockBuffer = new byte[BLOCKSIZE];

        // Offset is 0 here, so this loads the first block.
        byteArrayInputStream.read(blockBuffer, offset, (offset + BLOCKSIZE));

        int iscrc = TRUE;

        // Waits for the receiver's mode byte. Each round tries up to 4 drained reads and sends ACK
        // after each miss; more than 50 other bytes gives RETRY_ERROR.
        do {
            int nACKsend = 4;

            do {

                c = xgetcharUntilEmptyBuf(3000);
                if (status == GOODNEWS)
                    break;
                Log.info(CLASS_NAME,"send ACK");
                xputCONTROLchar(ACK);
            } while (--nACKsend > 0);

            if (status != GOODNEWS) {
                Log.info(CLASS_NAME,"xmodem_tx->Timeout C Not received");
                return RETRY_ERROR;
            }

            nchar++;
        } while (!((c == 'C') || (c == NAK) || (nchar >= 50)));

        if (nchar >= 50) {
            Log.info(CLASS_NAME,"xmodem_tx->Abort  Wait for C, read " + nchar + " char unexpected");
            return RETRY_ERROR;
        }
        // 'C' selects CRC mode and NAK selects mode without CRC, in which xputblock sends a
        // one-byte checksum.
        switch (c) {
            case NAK:
                iscrc = FALSE;
                Protocol_status = PKT_TX;
                break;
            case 'C':
                iscrc = TRUE;
                Protocol_status = PKT_TX;
                break;
            default:
                break;
        }

        int retrycnt = 0;
        int savesize = size;
        // A block is resent only when block_tx is true; after a CAN it stays false, so the sender
        // just waits for another reply.
        while (size > 0) {
            if (block_tx == true)
                xputblock(blockBuffer, blockn, iscrc);
            c = xgetchar(12000);
            // last_char is never cleared, so a second CAN anywhere in the transfer ends it.
            if ((status != GOODNEWS) || ((c == CAN) && (last_char == CAN))) {
                Log.info(CLASS_NAME,"xmodem_tx->Timeout: ACK not received su putblock " + blockn);
                return RETRY_ERROR;
            }
            block_tx = false;
            // An ACK moves on to the next block, loads the next BLOCKSIZE bytes only if data
            // remains, and resets the retry count.
            if (c == ACK) {
                offset += BLOCKSIZE;
                block_tx = true;
                size -= blocksize;
                if (size > 0)
                    byteArrayInputStream.read(blockBuffer, 0,(BLOCKSIZE));
                blockn++;

                retrycnt = 0;
                cnt = 0;
            }
            else if (c == NAK) {
                block_tx = true;
                cnt++;
                Log.info(CLASS_NAME,"xmodem_tx->Rx NAK package  " + blockn);
                // cnt is reset on each ACK, so the tenth NAK for the same block aborts the transfer.
                if (cnt >= 10) {
                    Log.info(CLASS_NAME,"xmodem_tx->Abort   read " + cnt + " NAK");
                    return RETRY_ERROR;
                }
            }
            else if (c == CAN) {
                last_char = CAN;
                Log.info(CLASS_NAME,"xmodem_tx->Rx CAN package  " + blockn);

            }

            else {
                // Any other byte also causes the same block to be resent.
                block_tx = true;
                Log.info(CLASS_NAME,"xmodem_tx->Wait for ACK, NAK or CAN. RX char non atteso " + c);
            }
            // retrycnt is reset only on ACK, so about 21 replies in a row that are not ACK return
            // BADNEWS.
            if (retrycnt++ > 20) {
                Log.info(CLASS_NAME,"xmodem_tx->ERROR package send after " + retrycnt + " times");

                return BADNEWS;
            }
        }

        // Sends EOT repeatedly until it is ACKed; 20 non-ACK replies or a timeout give
        // RETRY_ERROR.
        nchar = 0;
        do {

            xputCONTROLchar(EOT);
            c = xgetchar(10000);
            if (status != GOODNEWS) {
                Log.info(CLASS_NAME,"xmodem_tx->Timeout EOT: ACK not received");
                return RETRY_ERROR;
            }
            nchar++;
        } while (!((c == ACK) || (nchar >= 20)));
        if (nchar >= 20) {
            Log.info(CLASS_NAME,"xmodem_tx->Abort  Wait for ACK on EOT, read " + nchar + " char unexpected");
            return RETRY_ERROR;
        }
        Protocol_status = IDLE_RX;


        return GOODNEWS;
    }


    /**
     * Receives one XModem transfer into byteArrayOutputStream, padding included, and returns
     * GOODNEWS on EOT or an error code.
     */
    int xmodem_rx(ByteArrayOutputStream byteArrayOutputStream) throws IOException {

        int c, blocksize, blocknum;
        int nchar = 0;
        int retry_cnt = 0;
        int cnt = 0;
        int sizep = 0;
        int offset  = 0;

        Protocol_status = IDLE_RX;
        c = 0;

        // Sends 'C' to request CRC mode until an SOH or STX header arrives; 5 timeouts or 2100
        // other bytes abort.
        while ((c != SOH) && (c != STX) && (Protocol_status != ABORT_PROT)) {

            xputCONTROLchar('C');

            c = xgetchar(3000);
            if (status == TIMEOUT_ERROR)
                retry_cnt++;
            else if (!((c == SOH) || (c == STX)))
                nchar++;

            if ((retry_cnt >= 5) || (nchar >= 2100)) {
                Log.info(CLASS_NAME,"xmodem_rx->Abort  Wait for SOH STX on C, read " + nchar + " char unexpected and " + retry_cnt + "times");
                Protocol_status = ABORT_PROT;
            }
        }
        if (Protocol_status == ABORT_PROT)
            return RETRY_ERROR;

        Protocol_status = START_PKT_RX;

        // The header byte sets the size of the first block; later blocks may change size through
        // the switch at the end of the loop.
        switch (c) {
            case SOH:
                blocksize = 128;
                break;
            default:
                blocksize = 1024;
                break;
        }
        blocknum = 1;
        retry_cnt = 0;
        sizep = 0;
        byte[] buffer = new byte[blocksize];
        int counterAll = 0;
        do {

            // retry_cnt is reset on each accepted block, so this limits only consecutive failures.
            if (retry_cnt++ > 100) {
                Log.info(CLASS_NAME,"xmodemRx->ERROR getBlock timeout after " + retry_cnt + " times");

                return RETRY_ERROR;
            }

            // the sender may switch between 128 and 1024 byte blocks
            if (buffer.length != blocksize)
                buffer = new byte[blocksize];

            // Read  the block
            int j = -1;
            // Only the expected block number with a valid read is stored and ACKed; the whole
            // block, padding included, is appended.
            if ((j = xgetblock(buffer, blocksize)) == blocknum && status == GOODNEWS) {

                if (blocksize == 1024)
                    counterAll++;
                retry_cnt = 0;
                byteArrayOutputStream.write(buffer);
                Log.info(CLASS_NAME,"countRx: " + countRx);
                Log.info(CLASS_NAME,"byteArrayOutputStream: " + byteArrayOutputStream.size());
                offset += (blocksize);
                sizep += blocksize;
                // Block numbers wrap modulo 256, for example 255 to 0, matching the 8-bit number
                // on the wire.
                blocknum = (++blocknum) & 0xFF;
                log_nBlock = blocknum;

                xputCONTROLchar(ACK);
                Protocol_status = PKT_RX;
            }

            else if (status != GOODNEWS) {
                // After a bad block, the line is drained until a read times out, then NAK asks for
                // a resend.
                do {
                    j = xgetchar(WAIT_PERIOD);
                } while (status == GOODNEWS);

                Log.info(CLASS_NAME,"xmodemRx->TX NAK!");
                xputCONTROLchar(NAK);
                Protocol_status = NAK_PKT_RX;
            }
            else if (j >= blocknum && j != ((blocknum + 255) & 0xFF)) {
                Log.info(CLASS_NAME,"xmodemRx->TX CAN ");
                for (int i = 0; i < 10; i++)
                    xputCONTROLchar(CAN);
                Log.info(CLASS_NAME,"xmodem_rx->Abort  Received 2 CAN");

                return RETRY_ERROR;
            } else {
                // A valid block with a lower number repeats one already stored; it is ACKed but
                // not written again.
                xputCONTROLchar(ACK);
                Protocol_status = PKT_RX;
            }
            cnt = 0;
            nchar = 0;
            if (Protocol_status == PKT_RX) {
                // Skips noise until the next SOH, STX or EOT. Each timeout sends a NAK, and more
                // than 10 NAKs or 2100 bytes end with RETRY_ERROR.
                while (true) {
                    c = xgetchar(WAIT_PERIOD);
                    nchar++;

                    if ((c != SOH) && (c != STX) && (c != EOT) && (status == GOODNEWS) && (nchar < 2100))
                        continue;
                    if (status != GOODNEWS) {
                        Log.info(CLASS_NAME,"xmodemRx->TX NAK ");
                        xputCONTROLchar(NAK);

                        cnt++;
                    }
                    if ((cnt > 10) || (nchar >= 2100)) {
                        Log.info(CLASS_NAME,"xmodemRx-PKT_RX->Reader does not respond after 10 times");
                        return RETRY_ERROR;
                    }
                    if (status == GOODNEWS)
                        break;
                }

            }
            else if (Protocol_status == NAK_PKT_RX) {
                while (true) {
                    c = xgetchar(WAIT_PERIOD);
                    nchar++;
                    if ((c != SOH) && (c != STX) && (c != EOT) && (status == GOODNEWS) && (nchar < 2100))
                        continue;

                    if (status != GOODNEWS) {
                        Log.info(CLASS_NAME,"xmodemRx->TX NAK ");
                        xputCONTROLchar(NAK);
                        cnt++;
                    }
                    if ((cnt > 10) || (nchar >= 2100)) {
                        Log.info(CLASS_NAME,"xmodemRx-NAK_PKT_RX->Reader does not respond after 10 times");
                        return RETRY_ERROR;
                    }
                    if (status == GOODNEWS)
                        break;
                }
            }

            // SOH or STX sets the size for the next block; EOT is ACKed and ends the loop.
            switch (c) {
                case SOH:
                    blocksize = 128;
                    Protocol_status = START_PKT_RX;
                    break;
                case STX:
                    blocksize = 1024;
                    Protocol_status = START_PKT_RX;
                    break;
                case EOT:
                    xputCONTROLchar(ACK);
                    Protocol_status = IDLE_TX;
                    break;
                default:
                    Log.info(CLASS_NAME,"xmodemRx->Unexpected Characher: I'm waiting for SOH, STX, EOT");
                    return NAK_PKT_RX;
            }
        } while (c != EOT);

        status = GOODNEWS;
        return GOODNEWS;

    }
   /**
    * Reads are served from one decoded transfer at a time, and a new transfer is received only
    * when the buffer is empty.
    */
   class XModem1kInputStream extends InputStream {
        InputStream in;
        Integer len = BLOCKSIZE;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte [] buf = null;
        int offset = 0;
        int bufLen = 0;


        public XModem1kInputStream(InputStream in) {
            this.in = in;
        }

        /**
         * Counts only bytes left in the decoded buffer, not bytes waiting on the port.
         */
        public int available() throws IOException {

            return this.bufLen - offset;
        }
        public void close() throws IOException {


            in.close();
        }
        public void mark(int readlimit) {
            in.mark(readlimit);
        }
        public boolean markSupported() {

            return in.markSupported();
        }

        public int read() throws IOException {



            // A failed transfer raises an IOException and leaves the old buffer state in place.
            if (available() == 0) {

                byteArrayOutputStream.reset();
                status = xmodem_rx(byteArrayOutputStream);

                if (status != GOODNEWS) {
                    Log.info(CLASS_NAME,"####RX the status is " + status + "##");
                    Log.info(CLASS_NAME,"- " + "TIMEOUT_ERROR = 1" + "\n" + "- CRC_ERROR = 2 \n" + "- INVBLOCK_ERROR = 3\n"
                        + "- NO_SOHSTX_ERROR = 4" + "\n" + "- MISSED_BLOCK_ERROR =  5" + "\n" + "- SPURIOUSCHAR_ERROR = 6" + "\n"
                        + "- RETRY_ERROR = 7");
                    throw new IOException(LRes.getString("CAPTURE_IMAGE_INTERFACE_ERROR"));
                }

                buf = byteArrayOutputStream.toByteArray();
                bufLen = buf.length;
                // data ends after the last carriage return, the rest is block padding
                for (int i = buf.length- 1;i>=0;i--){
                   // Data ends at the last CR, so a 128-byte block holding "OK\r" gives bufLen 3;
                   // with no CR the full length is kept.
                   if (buf[i] == '\r'){
                      bufLen = i +1;
                      break;

                   }
                }
                offset = 0;
            }
            return buf[offset++] & 0xFF;
        }

        /**
         * The array read methods take the decoded data as read() does: the first byte may start a
         * transfer, the rest come from what is left of it. skip goes straight to the raw stream.
         */
        public int read(byte[] b) throws IOException {


            return read(b, 0, b.length);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0)
                return 0;
            b[off] = (byte) read();
            int n = Math.min(len - 1, available());
            System.arraycopy(buf, offset, b, off + 1, n);
            offset += n;
            return n + 1;
        }

        /**
         * Drops any unread decoded bytes, so the next read() starts a new transfer.
         */
        public void reset() throws IOException {
            if (serialEcho)
                Log.info(CLASS_NAME,"Reset()");
            byteArrayOutputStream.reset();
            bufLen = 0;
            offset = 0;
        }

        public long skip(long n) throws IOException {

            return in.skip(n);
        }

    }

    /**
     * Collects bytes in memory and sends nothing until flush.
     */
    class XModem1kOutputStream extends OutputStream {
        OutputStream out;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int offset = 0;

        public XModem1kOutputStream(OutputStream out) {
            this.out = out;
        }

        /**
         * Only buffers the byte; offset counts buffered bytes but nothing else reads it.
         */
        public void write(int b) throws IOException {

            byteArrayOutputStream.write(b);

            offset++;

        }

        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);

        }

        public void write(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException();
            } else if ((off < 0) || (off > b.length) || (len < 0)
                    || ((off + len) > b.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return;
            }
            for (int i = 0; i < len; i++) {
                write(b[off + i]);

            }

        }

        public void flush() throws IOException {
            // pad the buffered data with zeros up to a block boundary, then send it
            try {
                // Pads with zeros to the next multiple of BLOCKSIZE: 3 bytes get 125 zeros, while
                // an exact 128 bytes (or an empty buffer) gets a full extra block.
                byteArrayOutputStream
                        .write(new byte[BLOCKSIZE
                                - byteArrayOutputStream.size() % BLOCKSIZE]);

                // An exception is logged and marks the transfer as failed for the check below.
                status = xmodem_tx(byteArrayOutputStream.toByteArray(),
                        byteArrayOutputStream.size());
            } catch (Exception ex) {
                Log.error(CLASS_NAME,ex.getMessage());
                status = BADNEWS;
            }

            if (status != GOODNEWS) {
                Log.info(CLASS_NAME,"status " + status);
                Log.info(CLASS_NAME,"##TX the status is BADNEWS ##");
               throw new IOException("XModem1K.write()->BADNEWS");

            }
            // The buffer is cleared only after success; after a failure the data stays buffered
            // and would be resent on the next flush.
            reset();
        }

        public void close() throws IOException {

        }

        void reset() {
            byteArrayOutputStream.reset();
            offset = 0;
        }
    }


}
