/*
 * Moves data over a pair of serial port streams using the XModem protocol, with 128- or 1024-byte
 * blocks and a CRC-16. Callers work through the filter streams from getInputStream and
 * getOutputStream. Bytes written to the output stream are buffered until flush, which pads them to
 * whole blocks and runs xmodem_tx. A read on an empty input stream runs xmodem_rx to the end and
 * then hands out the received bytes one at a time. Both state machines use the raw port streams
 * through xgetchar and xputchar, report results through the shared exitStatus field and record
 * block progress in currTransfer.
 */
package legacy.smart.hhr.connection.serial;

import com.belnozo.utilities.Log;
import com.belnozo.view.jxbrowser.swing.ImageCapturePage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.logging.Level;

import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;

/**
 * Class HHRXModem1K.
 * Implements the XModem transmission protocol for TX and RX of the file.
 * It applies CRC-16-CCITT (Polinomio: x16 + x12 + x5 + 1 = 1 0001 0000 0010 0001 = polinomio = 0x11021)
 */
public class HHRXModem1K {

	private static final String CLASS_NAME = HHRXModem1K.class.getSimpleName();

	/** Set level for debug messages from XModem */
    private static final Level XM1K_LOG_LEVEL = Level.INFO;
	
	/** Class used to keep information about blocks transmitted in one TX/RX cycle */
	public class Transfer {
		/** True => TX operation, false => RX operation */
		boolean tx;
		/** Number of bytes transmitted or received */
	    int bytesCount;      
	    /** Number of total bytes to be transmitted */
	    int bytesTotal;      
	    /** Number of blocks received or transmitted */
	    int blocksCount;
	    /** Block number in a block sequence */     
	    int blockN;  
	    /** Inverted block number in a block sequence */   
	    int blockInvN; 
	    /** Byte number in a block */
	    int blockBytesCnt; 
	    /** Size of current block */
	    int blockSize;    
	    /** CRC of the block calculated by rx end */      
	    int blockCrc;   
	    /** CRC of the block received by rx end */   
	    int blockRxCrc;
	    /** Default constructor: resets all the counters */	    
	    public Transfer() {
	        // Every counter starts at zero, so a Transfer can be logged before any block has
	        // moved.
	        Reset();
		}
	    /** Used to reset the counters
	     * void Reset*/
	    void Reset()
	    {
	        // Called at the start of both xmodem_tx and xmodem_rx, so byte and block totals cover
	        // only the current transfer; it also clears the per-block fields.
	        tx = false;
	        bytesCount=0;
	        bytesTotal=0;
	        blocksCount=0;
	        ResetBlock();
	    }
	    /** Used to reset counters about a block
	     * void ResetBlock*/
	    void ResetBlock()
	    {
	        // Cleared before each block is sent or received, so a logged Transfer shows only the
	        // block in progress; a block that fails part way keeps the counts it reached.
	        blockN =0;      
	        blockInvN=0;
	        blockBytesCnt=0;
	        blockSize=0;
	        blockCrc=0;
	        blockRxCrc=0;
	    }
	    /** Used to add transfer information to a string by formatting them
	     * with the format: "bytes:%07d/%07d,blockN:%03d(inv:%03d,total:%04d),blockByte:%04d/%04d,crc:%d(rx:%d)"
	     * String Of toString*/
	    @Override
		public String toString()
	    {
	        // Appended to most log lines; after two blocks, sending block 3 prints
	        // blockN:003(inv:252,total:0002), since the inverse is 255 minus the number.
	        return String.format("bytes:%07d/%07d,blockN:%03d(inv:%03d,total:%04d),blockByte:%04d/%04d,crc:%d(rx:%d)",
	                bytesCount,bytesTotal, blockN,blockInvN,blocksCount, blockBytesCnt,blockSize, blockCrc,blockRxCrc);
	    }
	};
	
	/** The monitor used to draw the load */
	ProgressMonitorInterface monitor = SafeMonitor.getSafeMonitor(null);;	
	/** The input stream from which it loads the current image */
	InputStream portInputStream=null;	
	/** The device output stream */
	OutputStream portOuputStream=null;
	
	
	 //***********************************************************************************	
    // VARS
    //***********************************************************************************
	/** Current transfer */
	Transfer currTransfer;
	
	/** XModem output stream */
    OutputStream out; 
    /** XModem input stream */
    InputStream  in;

    /***********************************************************************************/
    // LOCAL CONSTANTS/VALUES
    //***********************************************************************************
    /** NAK canstant*/
    final int NAK=(byte) 0x15;	//21

    /** ACK constant */
    final int ACK=(byte)0x06;	// 6

    /** SOH constant  (128 byte block) 
     * (Start Of Header) */
    final int SOH=(byte)0x01;

    /** STX constant  (1K 1024 byte block) 
     * (Start Of Text) */
    final int STX=(byte)0x02;

    /** EOT constant 
     * (End Of Transmission) */
    final int EOT=(byte)0x04;   

    /** CAN constant */
    final int CAN = (byte) 0x18;
     
    /** Errore constants*/
    final int BADNEWS= -1;
    
    /** NO ERROR'S CONSTANT*/
    final int GOODNEWS=0;
    
    /** TIMEOUT_ERROR costant*/
    final int TIMEOUT_ERROR=1;                 

    /** CRC_ERROR costant*/
    final int CRC_ERROR=2;

    /** INVBLOCK_ERROR constant*/
    final int INVBLOCK_ERROR=3;

    /** NO_SOHSTX_ERROR constant*/
    final int NO_SOHSTX_ERROR=4;

    /** MISSED_BLOCK_ERROR constant*/
    final int MISSED_BLOCK_ERROR=5;

    /** SPURIOUSCHAR_ERROR constant*/
    final int SPURIOUSCHAR_ERROR=6;

    /** RETRY_ERROR constant*/
    final int RETRY_ERROR=7;

    /** Time to wait for the response
     * short 200 ms*/
    final int WAIT_PERIOD_MS=200;

    /** Block size constant*/
    int BLOCKSIZE= 128;

    /** Status constants*/
    final int IDLE_RX=0;
    /**
     * These states are stored in protocolStatus; xmodem_rx branches on PKT_RX, NAK_PKT_RX and
     * ABORT_PROT to choose its next step.
     */
    final int IDLE_TX=1;
    final int PKT_RX=2;
    final int PKT_TX=3;
    final int START_PKT_TX=4;
    final int START_PKT_RX=5;
    final int NAK_PKT_RX=6;
    final int ABORT_PROT=7;
  
    /** Protocol status constant*/
    int protocolStatus=IDLE_TX;

    /** Exit status constant*/
      int exitStatus=GOODNEWS;

    /**
     * Constructor HHRXModem.
     */
    public HHRXModem1K(InputStream portInputStream, OutputStream portOuputStream) {
        // Each instance starts with 128-byte blocks. xmodem_tx and xputblock read BLOCKSIZE when
        // they run, so setProperty can change it before the next send; on receive, the size comes
        // from each block header instead.
        BLOCKSIZE = 128;
        this.portInputStream = portInputStream;
        this.portOuputStream = portOuputStream;
        // in and out start as XModem filter streams over the port streams. The raw streams are
        // kept in their own fields because the protocol code reads and writes them directly.
        this.in = new XModem1kInputStream(portInputStream);
        this.out = new XModem1kOutputStream(portOuputStream); 
        this.currTransfer = new Transfer();
    } 



	/**
	 * Method setProperty.
	 * This method set the block size to 128 or 1024
	 * @param key the name of the property
	 * @param value the value of property
	 * @return String always null
	 */
	public String  setProperty(String key, String value) 
	{	
		// The key is compared case-sensitively. For BLOCKSIZE, any value other than exactly "1024"
		// (for example "1K") selects 128. Other keys are ignored.
		if (key.equals("BLOCKSIZE")) {
        	if (value.equals("1024")) {
                BLOCKSIZE = 1024;
            } else {
                BLOCKSIZE = 128;
            }
		}
		return(null);									
	}

	public void setMonitor(ProgressMonitorInterface _monitor) 
	{
		// The argument goes through the same SafeMonitor wrapper as the field's first value;
		// xputblock and xgetblock report block numbers to what it returns.
		this.monitor = SafeMonitor.getSafeMonitor(_monitor);
	}
	
	/**
	 * Apre il canale di comunicazione
	 * @throws Exception 
	 */
	public void open() throws Exception
	{		
	}

	/**
	 * Terminazione XM1K,
	 * @throws Exception 
	 */
	public void closeXM1K( )throws Exception 
	{
		// Pending port bytes are drained and logged first, then the input filter drops its
		// buffered data. After this, in and out are the raw port streams, so send and receive stop
		// using XModem.
		xEmptyRxBuf( WAIT_PERIOD_MS);
		this.in.reset();
		this.in    = portInputStream; 	
		this.out   = portOuputStream;
	}
	
	/**
	 * Chiude il canale di comunicazione con l'apparato.
	 * @throws Exception 
	 */
	public void close( )throws Exception
	{	
        // Only drains pending port bytes; in and out are left as they are.
        xEmptyRxBuf( WAIT_PERIOD_MS);
	}


	/**
	 * Method getOutputStream.
	 * This method return the device output stream
	 * @return OutputStream the device output stream
	 */
	public OutputStream getOutputStream() throws IOException 
	{
		// Returns the XModem filter until closeXM1K runs, then the raw port stream.
		return(out);
	}
	
	
	/**
	 * Method getInputStream.
	 * This method return the device input stream
	 * @return InputStream the device input stream
	 */
	public InputStream getInputStream() throws IOException 
	{
		// Returns the XModem filter until closeXM1K runs, then the raw port stream.
		return(in);
	}
	
		
	/**
	 * Method send.
	 * This method sends the command terminated by CR
	 * @param cmd the string to send
	 * @throws Exception 
	 * void
	 */
	public void send(String cmd) throws Exception
	{ 			
		// The command and a carriage return go out one char at a time, and OutputStream.write
		// keeps only the low 8 bits of each. Through the filter these bytes are only buffered;
		// flush sends them all as one XModem transfer padded with zero bytes.
		char bufOut[]=(cmd+"\r").toCharArray();		
		for (int i = 0; i < bufOut.length; i++) 
		{
		    out.write(bufOut[i]);
		}  
		out.flush();		
	 }

	
	
	/**
	 * Method receive.
	 * This method returns the input byte stream 
	 * @return ByteArrayOutputStream the input byte stream
	 * @throws Exception 
	 */
	public ByteArrayOutputStream receive( ) throws Exception
	{				
		int ch;
		ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();

		// Through the filter, the first read triggers a full XModem receive. The loop keeps
		// reading while more than one byte remains, and the final byte is then read and left out:
		// with five buffered bytes, four are returned and the fifth is dropped.
		do{
				ch = in.read(); 
				dataOutputStream.write(ch);			
			}
		while (in.available() > 1);
		in.read();
		
		return dataOutputStream;
	}

	/**
	 * Gets the character stream.
	 * This method reads a char from the input stream each "timeBaseMs" milliseconds, "toMs" the timeout in milliseconds 
	 *
	 * @return the integer
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	int xgetchar(int toMs) throws IOException{
	    int ch;
	    int retry;
	    int timeBaseMs;
	    boolean exit=false;
	    
	    timeBaseMs=10;
	    // The wait is split into 10 ms polls, so toMs 200 gives retry 20. The counter is tested
	    // before it is decremented, so a silent port is polled 21 times (about 210 ms) before
	    // giving up.
	    retry=toMs/timeBaseMs;
	    ch=0;
	    while(exit==false){
	    	// exitStatus is how callers learn the outcome: GOODNEWS with the byte read, or
	    	// TIMEOUT_ERROR with -1 once the wait runs out.
	    	if (portInputStream.available()>0) {
                ch = portInputStream.read();
                exitStatus=GOODNEWS;
                exit=true;	    		
	    	} else {
                ch = -1;
                exitStatus=TIMEOUT_ERROR;     
                try {
					Thread.sleep(timeBaseMs);
				} catch (InterruptedException ex) {
					// An interrupt is logged, the interrupt flag is set again and the wait ends
					// with an InterruptedIOException.
					logMsg(Level.SEVERE, "[xgetchar] Exception: " + ex.getMessage());
					ex.printStackTrace(System.out);
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("xgetchar interrupted");
				}                
                if(retry--==0) exit=true;
	    	}
	    }
	    return ch;
	}
	
	/** 
	 * Method xgetcharUntilEmptyBuf.
	 * Legge i caratteri ricevuti finche' il buffer e' vuoto
	 * e restituisce l'ultimo
	 * @param toMs
	 * @return
	 * @throws IOException 
	 */
	int xgetcharUntilEmptyBuf(int toMs) throws IOException {

		// It keeps reading while more bytes are already waiting and returns the
		// last one, so a burst of noise yields only its final byte. With nothing pending, it is a
		// single xgetchar wait.
		int ch;
		do{
			ch=xgetchar(toMs);
		} while(portInputStream.available()>0);
		return(ch);
	}

 	/** 
 	 * Method xEmptyRxBuf.
 	 * Empty input buffer
 	 * @param toMs
 	 * @throws IOException 
 	 */
	void xEmptyRxBuf(int toMs) throws IOException
	{
	    // Reads and logs every byte already waiting as unexpected. It stops as soon as the port
	    // reports nothing pending and does not wait for late bytes.
	    while(portInputStream.available()>0){
	        char c=(char)xgetchar(toMs);
			logMsg(Level.WARNING, "Warning received buffer: unexpected char " + c + " [" + currTransfer + "]");
	    };
	}
	/**
	 * Method xputchar.
	 * This puts a char into the output stream
	 * @param ch
	 * @throws IOException 
	 */
	void xputchar(final int ch) throws IOException {	
		// Writes straight to the port, bypassing the filter stream; write(int) sends only the low
		// 8 bits, which xputblock relies on for block numbers and CRC bytes.
		portOuputStream.write(ch);
	}
	/**
	 * Method xputCONTROLchar.
	 * This method put a dedicated control char into the stream
	 * @param ch
	 * @throws IOException 
	 */
	void xputCONTROLchar(final int ch) throws IOException{  
	  // Same direct port write as xputchar, used for the one-byte protocol replies and requests.
	  portOuputStream.write(ch);
	}
	/**
	 * Method calcCRC.
	 * CRC function for 1k Xmodem (CCITT Polynomial)
	 * Calculates the CRC-CCITT value of a buffer.
	 * Polinomio: x16 + x12 + x5 + 1 = 1 0001 0000 0010 0001 = polinomio = 0x11021
	 * @param ptr = pointer to data
	 * @param count = number of bytes in the input data
	 * @return int The CRC value
	 */
	int calcCRC(byte[] ptr, int count)
	{
		int crc;
		final int POLYNOMIAL = 0x1021;

		// The register starts at 0, the XModem CRC variant, and each byte is processed most
		// significant bit first. For the single byte 0x01 the register shifts 0x0100 up to 0x8000,
		// then the eighth step gives 0x11021, which is masked to 0x1021.
		crc = 0;
		for (int j=0; j<count; ++j){			
			// Java sign-extends a byte shifted left, so 0x80 adds 0xFFFF8000. Those extra high
			// bits never move right, and only bit 15 is tested, so they cannot change the low 16
			// bits; the final mask removes them.
			crc = crc ^ (ptr[j]<<8);
			for (int i=0; i<8; ++i){
				if ((crc & 0x8000) != 0){
					crc = (crc << 1) ^ POLYNOMIAL; 	//scorre e somma					
				}
				else crc = (crc << 1);				//scorre e basta
			}
		}
		crc=crc & 0xFFFF;

		return(crc);
	}

	/**
	 * Method xputblock.
	 * This method sends one data block down to the host 
	 * @param data 	array of bytes containing the block data
	 * @param blockN block number
	 * @param withCRC flag checks that the CRC is set and sent
	 * @throws IOException 
	 */
	void xputblock(byte[] data, int blockN, boolean withCRC) throws IOException{

		int crc;

		crc = 0;
		monitor.setCurrent("tx",blockN);
	    // Header 0x02 marks a 1024-byte block and 0x01 a 128-byte one. The choice follows the
	    // current BLOCKSIZE, so data must be exactly that long.
	    xputchar(BLOCKSIZE==1024 ? STX : SOH);      // use STX si BLOCKSIZE=1024
	    // Only the low byte goes out: block 300 is sent as 44, and 255-300 = -45 is sent as 211,
	    // which still adds up to 255 with 44 for the receiver's check.
	    xputchar(blockN);
	    xputchar(255-blockN);
	    portOuputStream.write(data);
	    // Bytes that arrived while the block was being written are drained and logged here, so
	    // they are not read later as the answer to this block.
	    xEmptyRxBuf( WAIT_PERIOD_MS);
		if (withCRC == true){
			// The CRC covers BLOCKSIZE bytes and goes out high byte first, so 0x1021 is sent as
			// 0x10 then 0x21.
			crc = calcCRC(data, BLOCKSIZE);
			xputchar(crc>>8);			//MSB first
			xputchar(crc);
		} else {
			for (int i = 0; i < BLOCKSIZE; i++) crc += data[i] & 0xFF;
			crc &= 0xFF;
			xputchar(crc);
		}
		currTransfer.ResetBlock();
		currTransfer.blockSize    = BLOCKSIZE;
		currTransfer.blockBytesCnt= BLOCKSIZE;
		currTransfer.blockN       = blockN;
		currTransfer.blockInvN    = 255 - blockN;
		currTransfer.blockCrc     = crc;
		logMsg(Level.FINE, "[xputblock] Tx block [" + currTransfer + "]");

	}
	
	/**
	 * Method xgetblock.
	 * This method receives one data block from the host
	 * @param block buffer receiving the data bytes
	 * @param len number of data bytes in the block
	 * @return int the received block number, BADNEWS on error
	 * @throws IOException 
	 */
	 int xgetblock(byte[] block, int len) throws IOException{

		int ch, blocknow, cknow, i;

	    // Runs after xmodem_rx has read the header byte. It reads the block number, its
	    // complement, len data bytes and two CRC bytes, each with a 200 ms wait.
	    currTransfer.ResetBlock();
	    currTransfer.blockSize    = len;

	    exitStatus = BADNEWS;
	    blocknow    = xgetchar(WAIT_PERIOD_MS) & 0xFF;
		currTransfer.blockN = blocknow;
	    // Any timeout ends the block with BADNEWS while exitStatus stays TIMEOUT_ERROR, which is
	    // what makes xmodem_rx answer with NAK.
	    if (exitStatus!=GOODNEWS) {
			logMsg(Level.WARNING, String.format("[xgetblock] Error reading block n. [%s]", currTransfer));
	    	return BADNEWS;
	    }

	    // The sender's complement is 255 minus the block number, so block 1 arrives with 254.
	    cknow   = xgetchar(WAIT_PERIOD_MS) & 0xFF;
		currTransfer.blockInvN = cknow;
	    if (exitStatus!=GOODNEWS) {
			logMsg(Level.WARNING, String.format("[xgetblock] Error reading inv. block n. [%s]", currTransfer));
	    	return BADNEWS;
	    }

		for  (i=0; i<len; i++){
	        ch = xgetchar(WAIT_PERIOD_MS);
		    if (exitStatus!=GOODNEWS) {
				logMsg(Level.WARNING, String.format("[xgetblock] Error reading %d-th data [%s]", i, currTransfer));
		    	return BADNEWS;
		    }
	        // Narrowing to byte keeps the low 8 bits of the value read.
	        block[i] =(byte) ch;
			currTransfer.blockBytesCnt++;;
		}
		ch = xgetchar(WAIT_PERIOD_MS);
	    if (exitStatus!=GOODNEWS) {
			logMsg(Level.WARNING, String.format("[xgetblock] Error reading CRC1 [%s]", currTransfer));
	    	return BADNEWS;
	    }
		// The CRC arrives high byte first: 0x10 then 0x21 rebuilds 0x1021, which is compared with
		// calcCRC over the same len bytes.
		currTransfer.blockRxCrc = (ch<<8) & 0xFF00;
		ch = xgetchar(WAIT_PERIOD_MS);
	    if (exitStatus!=GOODNEWS) {
			logMsg(Level.WARNING, String.format("[xgetblock] Error reading CRC2 [%s]", currTransfer));
	    	return BADNEWS;
	    }
		currTransfer.blockRxCrc += (ch & 0xFF);

		currTransfer.blockCrc = calcCRC(block, len);

		if (((~cknow) & 0xFF) != blocknow) {
			/* Block Number Wrong */
			logMsg(Level.WARNING, String.format("[xgetblock] Error INVBLOCK_ERROR [%s]", currTransfer));
			exitStatus = INVBLOCK_ERROR;
			return BADNEWS;
		}
		if(currTransfer.blockCrc != currTransfer.blockRxCrc) {
			/* CRC error */
			logMsg(Level.WARNING, String.format("[xgetblock] Error CRC_ERROR [%s]", currTransfer));
			exitStatus = CRC_ERROR;
			return BADNEWS;
		}

		// The returned number is compared by xmodem_rx with the block number it expects.
		exitStatus = GOODNEWS;
		monitor.setCurrent("rx",currTransfer.blockN);
		logMsg(Level.FINE, String.format("[xgetblock] Rx block [%s]", currTransfer));

		return currTransfer.blockN;
	}
	
	/**
	 * Method xmodem_tx.
	 * This method represents the transmission MACHINE
	 * Implementaion of xmodem protocol. Is the transmitter code
	 * Transmission of data using the Xmodem protocol
	 * @param buf data to send
	 * @param size number of bytes to send
	 * @return int GOODNEWS on success, an error code otherwise
	 */
	int xmodem_tx(byte[] buf, int size) throws IOException{
	    int c = 0;
	    int last_char = 0;
	    int cnt = 0;
	    int pointer;
	    // Sized from BLOCKSIZE at call time. flush has already padded buf to a multiple of
	    // BLOCKSIZE, so size falls to exactly zero after the last ACK.
	    byte[] blkBuffer=new byte[BLOCKSIZE];
	    boolean WithCRC=true;
	    boolean block_tx = true;
	    currTransfer.Reset();
	    currTransfer.tx            = true;
	    currTransfer.blockSize     = BLOCKSIZE;
		currTransfer.blockN        = 1;
	    
	    pointer=0;
	    
	    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
	    
	    // read a block (BLOCKSIZE) to send
	    bais.read(blkBuffer,pointer,pointer+currTransfer.blockSize);
		logMsg(Level.INFO, "[xmodem_rx] Tx start...");
	    /* ------------------------------------------------------------- */
	    /* WAIT FOR a 'C' char: send new block with CRC                  */
	    /* If receive a valid NAK send new block without CRC             */
	    /* ------------------------------------------------------------- */
	    int nchar=0;
	    // Each pass waits up to four times 3 s for a char and sends ACK after each silent wait, so
	    // a quiet receiver gives RETRY_ERROR after about 12 s. Chars other than 'C' or NAK are
	    // skipped, and the 50th char read ends the send whatever it is.
	    do{
	        for(int i=4; i>0; i--){            		
	            c = xgetcharUntilEmptyBuf(3000);
	            if(exitStatus==GOODNEWS) break;
	            logMsg(Level.FINE, "[xmodem_tx] Send ACK");
	            xputCONTROLchar(ACK);
	        };
	        if(exitStatus!=GOODNEWS){
				logMsg(Level.WARNING, "[xmodem_tx] Error (timeout) - 'C' Not received");
	            return(RETRY_ERROR);
	        }
	        if(++nchar>=50){
				logMsg(Level.WARNING, "[xmodem_tx] Error (abort) - Wait for 'C', read " + nchar + " char unexpected");
				return (RETRY_ERROR);
	        }
	    } while( (c!='C') && (c!=NAK) && (nchar<50) );

	    // 'C' asks for blocks with a CRC, and NAK asks for blocks without one; the loop above only
	    // ends normally on one of these two.
	    switch(c){
	        case 'C': WithCRC   = true;
	                  protocolStatus=PKT_TX;
	                  break;

	        case NAK: WithCRC   = false;
	                  protocolStatus=PKT_TX;
	                  break;  
	    };

	    /* ------------------------------------------------------------- */
	    /* BLOCK SEQUENCE LOOP: send block and wait for ACK              */
	    /* ------------------------------------------------------------- */
	    int retrycnt = 0;
	    // Each pass sends the current block unless the last reply was a CAN, then waits up to 12 s
	    // for an answer.
	    while(size > 0)        
	    {  
	        if(block_tx==true){
	            xputblock(blkBuffer, currTransfer.blockN, WithCRC);
	        }
	        c = xgetchar(12000);
	        // A timeout, or a CAN after an earlier CAN, ends the transfer.
	        if((exitStatus!=GOODNEWS)||((c==CAN)&&(last_char==CAN))){
				logMsg(Level.WARNING, "[xmodem_tx] Error (timeout) - ACK not received on putblock [" + currTransfer + "]");
	            return(RETRY_ERROR);
	        }

	        block_tx = false;
	        switch(c){
	            case ACK: 
                    logMsg(Level.FINER, "[xmodem_tx] Rx ACK [" + currTransfer + "]");
	                block_tx = true;
			        // Only an ACK moves forward: the next block is read into the same buffer and
			        // the block number rises. The last block leaves size at 0, which ends the
			        // loop.
			        pointer+=currTransfer.blockSize;
			        size = size-currTransfer.blockSize;
                    if(size>0) bais.read(blkBuffer,0,currTransfer.blockSize);
					currTransfer.blockN++;
					currTransfer.blocksCount++;
					if(currTransfer.blocksCount%100==0) {
						logMsg(Level.INFO, "[xmodem_rx] Tx in progress [" + currTransfer + "]");
					}
			        retrycnt = 0;
			        cnt = 0;
	                break;

	            case NAK: 
                    logMsg(Level.FINER, "[xmodem_tx] Rx NAK [" + currTransfer + "]");
			        // cnt is reset on each ACK, so the tenth NAK for the same block aborts the
			        // transfer.
			        block_tx = true;
					/* try resending block - maximum 10 times */
					if(++cnt >= 10){
                        logMsg(Level.WARNING, "[xmodem_tx] Rx ABORT [" + currTransfer + "]");
	                    return(RETRY_ERROR);
					}
			        break;
	            
	            case CAN:
                    logMsg(Level.FINER, "[xmodem_tx] Rx CAN [" + currTransfer + "]");
	                // A single CAN does not resend the block; the next reply decides what happens.
	                last_char = CAN;
	                break;

	            default:  
	                // Any other char is handled like a NAK and the block is resent, but it does
	                // not add to cnt.
	                block_tx = true;
	                logMsg(Level.WARNING, "[xmodem_tx] Warning - Rx unexpect char '" + c + "' [" + currTransfer + "]");
	                break;
	        };

	        //prevent infinite loop - maximum 20 times
	        if(retrycnt++>20){
				logMsg(Level.WARNING, "[xmodem_tx] Error - Retry exceeded " + "[" + currTransfer + ",retry:" + retrycnt + "]");
	            return(BADNEWS);
	        }
	    };

	    /* ------------------------------------------------------------- */
	    /* WAIT ACK FOR EOT CHAR                                         */
	    /* ------------------------------------------------------------- */
	    nchar=0;
	    // EOT is sent again after each reply that is not an ACK, with a 10 s wait each time.
	    // Silence, or reaching 20 replies, gives RETRY_ERROR.
	    do{
	        xputCONTROLchar(EOT);
	        c = xgetchar(10000);

		    if(exitStatus!=GOODNEWS){
				logMsg(Level.WARNING, "[xmodem_tx] Error - Timeout EOT: ACK not received [" + currTransfer + "]");
		        return(RETRY_ERROR);
			}
	        if(++nchar>=20){
                logMsg(Level.WARNING, "[xmodem_tx] Error (abort) - Wait for ACK on EOT, read " + nchar + " char unexpected " + "[" + currTransfer + "]");
 		        return(RETRY_ERROR);
			}
	    }while ((c != ACK) && (nchar < 20));

		logMsg(Level.INFO, "[xmodem_rx] Tx completed [" + currTransfer + "]");
	    protocolStatus=IDLE_RX;
	    return (GOODNEWS);
	}
	
	/**
	 * Method xmodem_rx.
	 * This method is the state machine receiver which takes care of Receiving files
	 * using Xmodem protocol, returns 0 if it has successfully received, an error code otherwise
	 * @param byteArrayOutputStream destination of the received data
	 * @return int
	 * @throws IOException 
	 */
	int xmodem_rx(ByteArrayOutputStream byteArrayOutputStream) throws IOException {	
		// Limits on waiting for the first header: ten 3 s silences, or 2100 stray chars.
		final int MAX_RETRY_SOH_READ=10;
		final int MAX_CHARS_SOH_READ=2100;
	    int c;
	    int charCount,retryCount;
	    int n;
	    // Sized for the largest block so either header fits. The expected block number starts at 1
	    // and wraps from 255 to 0.
	    byte[] buf=new byte[1024];
	    int blocksize;
	    char blocknow = 1;
		currTransfer.Reset();
		currTransfer.tx            = false;
	
		logMsg(Level.INFO, "[xmodem_rx] Rx start...");
	
		protocolStatus=IDLE_RX;
	
	    retryCount=0;

	    c=0;
	    charCount=0;
	    // 'C' is sent again before every wait, asking for CRC blocks, until a block header
	    // arrives. Timeouts and other chars each count toward their own limit.
	    while((c!=SOH)&&(c!=STX)&&(protocolStatus!=ABORT_PROT)){
	        logMsg(Level.FINE, "xmodem_rx - Tx 'C'");
	        xputCONTROLchar('C');

			/* loop xgetchar until we get a char or timeout */
	        c = xgetchar(3000);
		
	        if (exitStatus==TIMEOUT_ERROR) {
	            retryCount++;
	        } else if(c!=SOH && c!=STX){
	            charCount++;
	        }
			if((retryCount>=MAX_RETRY_SOH_READ)||(charCount>=MAX_CHARS_SOH_READ)){
	            logMsg(Level.WARNING, "[xmodem_rx] Error (abort) - Wait for SOH STX on C, read " + charCount + " char unexpected and " + retryCount + " times");
	            protocolStatus=ABORT_PROT;
				break;
			}
		}
	    if( protocolStatus==ABORT_PROT) return (RETRY_ERROR);
	    protocolStatus=START_PKT_RX;
	    retryCount=0;
	    // A 0x01 header means 128 data bytes and a 0x02 header means 1024.
	    switch (c){
	        case SOH:
	    		blocksize = 128;
	            break;
	        case STX:
    		default:
    			blocksize = 1024;
	            break;
	    }

	    currTransfer.blockSize  = blocksize;
	    
		// One block per pass: read its body, answer it, then wait for the next header or EOT.
		for( ; ; ) {
              
			if(retryCount++>100){
		        logMsg(Level.WARNING, "[xmodem_rx] Error (abort) -  ABORT - getBlock timeout after " + retryCount + " times");
		        return(RETRY_ERROR);
			}
	        // The header byte has already been read, so xgetblock starts at the block number.
	        n = xgetblock(buf, blocksize);
  	      
	        
	        // A block is stored only when its number is the expected one. setLoaderPercentage gets
	        // the running byte total, for example 2048 after two 1K blocks.
	        if (n == blocknow && exitStatus==GOODNEWS){
	            byteArrayOutputStream.write(buf, 0, blocksize);
	            blocknow = (char)((blocknow+1)&0xFF);
				currTransfer.bytesCount  +=blocksize;
				ImageCapturePage.setLoaderPercentage(currTransfer.bytesCount);
				currTransfer.blocksCount ++;
				if(currTransfer.blocksCount%100==0) {
					logMsg(Level.INFO, "[xmodem_rx] Rx in progress [" + currTransfer + "]");
				}
                logMsg(Level.FINER, "[xmodem_rx] Tx ACK");
				xputCONTROLchar(ACK);
	        	protocolStatus=PKT_RX;
	        } else if (exitStatus!=GOODNEWS) {
				// After a timeout inside a block, the port is drained until 200 ms pass with no
				// byte, so the NAK follows the end of the sender's data.
				do {
					/* Empty receive buffer before sending NAK */
					xgetchar(WAIT_PERIOD_MS);
				} while (exitStatus==GOODNEWS);

	            logMsg(Level.FINER, "[xmodem_rx] Tx NAK");
				xputCONTROLchar(NAK);
	        	protocolStatus=NAK_PKT_RX;
	        } else if(n >= blocknow && n != ((blocknow + 255) & 0xFF)){	// unexpected block number: cancel the transfer
                logMsg(Level.FINER, "[xmodem_rx] Tx CAN");
				for(int j=0; j<10; j++) xputCONTROLchar(CAN);
	            logMsg(Level.WARNING, "[xmodem_rx] ABORT - Rx 2 CAN");
	            return(RETRY_ERROR);
	        } else {
				// previous block received again: ack it
                logMsg(Level.FINER, "[xmodem_rx] Tx ACK");
				// A lower number repeats a block already stored, so it is acknowledged again
				// without writing its data.
				xputCONTROLchar(ACK);
	        	protocolStatus=PKT_RX;
	        }
	        
	        charCount=0;
	        retryCount=0;
			/* Wait for the next SOH, STX or EOT, skipping other chars and sending NAK on timeout */
			if(protocolStatus==PKT_RX){
				for ( ; ; ) {	
				    c = xgetchar(1000);
					charCount++;
					if ((c!=SOH)&&(c!=STX)&&(c!=EOT)&&(exitStatus==GOODNEWS)&&(charCount<MAX_CHARS_SOH_READ)) continue;
					if(exitStatus!=GOODNEWS){
	                    logMsg(Level.FINER, "[xmodem_rx] Tx NAK");
						xputCONTROLchar(NAK);
						retryCount++;
					}
					if((retryCount > 10)||(charCount>=MAX_CHARS_SOH_READ)){
						logMsg(Level.WARNING, "[xmodem_rx] Error - Reader does not respond after 10 times");
						return (RETRY_ERROR);
					}
					if(exitStatus==GOODNEWS) break;
				}

			} else {
				if(protocolStatus==NAK_PKT_RX){
					for ( ; ; ) {
	                    c = xgetchar(1000);
						charCount++;
						if ((c!=SOH)&&(c!=STX)&&(c!=EOT)&&(exitStatus==GOODNEWS)&&(charCount<MAX_CHARS_SOH_READ)) continue;
						if(exitStatus!=GOODNEWS){
	                        logMsg(Level.FINER, "[xmodem_rx] Tx NAK");
							xputCONTROLchar(NAK);
							retryCount++;
						}	
						if((retryCount > 10)||(charCount>=MAX_CHARS_SOH_READ)){
		                    logMsg(Level.WARNING, "[xmodem_rx] Error (abort) - Reader does not respond after 10 times");
							return (RETRY_ERROR);
						}
						if(exitStatus==GOODNEWS) break;
					}
				}
			}

	        // Each block carries its own header, so the next block may change size. EOT is
	        // answered with ACK and ends the loop.
	        switch(c){
	            case SOH: 
					blocksize = 128; 
		        	protocolStatus=START_PKT_RX;
					break;

	            case STX: 
					blocksize = 1024; 
		        	protocolStatus=START_PKT_RX;
					break;

	            case EOT:
	                xputCONTROLchar(ACK);
		        	protocolStatus=IDLE_TX;
					break;
	            
				default: 
	                logMsg(Level.WARNING, "[xmodem_rx] Error - Unexpected Characher: I'm waiting for SOH, STX, EOT");
				    return(SPURIOUSCHAR_ERROR);
	        }
	        
			if (c==EOT) break;
		}
		
		logMsg(Level.INFO, "[xmodem_rx] Rx completed [" + currTransfer + "]");
	    exitStatus=GOODNEWS;
	    return (GOODNEWS);
	}	

  
	//***********************************************************************************	
    // INPUT FILTER STREAM
    //***********************************************************************************	
	class XModem1kInputStream extends InputStream {
		
		/**
		 * The raw port stream, which only the bulk read, skip, mark and close methods use
		 * directly.
		 */
		InputStream in;
		Integer len = BLOCKSIZE;
		/**
		 * Holds one complete received transfer; buf, bufLen and offset then hand it out byte by
		 * byte.
		 */
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte []buf = null;
		int bufLen =0;
		int offset = 0;;
		
		public XModem1kInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public int available() throws IOException 
		{
			// Counts only bytes left from the last completed receive, never the port's pending
			// bytes, so it is 0 before the first read.
			return (bufLen - offset);
		}

		@Override
		public void close() throws IOException 
		{
			in.close();
		}

		@Override
		public void mark(int readlimit) 
		{
			in.mark(readlimit);
		}

		@Override
		public boolean markSupported() 
		{
			return ( in.markSupported() );
		}

		@Override
		public int read() throws IOException 
		{
  			int ch;
			
			// Se non ci sono carateri da leggere           
			if (available()==0) 
			{
				// si richiama  operaazione RX: xmodem_rx (CICLO CHIUSO)
				byteArrayOutputStream.reset();
				// A read on an empty buffer runs a whole XModem receive and blocks until it ends.
				// A failure logs the error code table and throws an IOException with the localized
				// message.
				exitStatus=xmodem_rx(byteArrayOutputStream);
				
				if (exitStatus != GOODNEWS)
				{
					logMsg(Level.WARNING, "####RX the status is "+exitStatus+"##");	
					Log.info(CLASS_NAME,
						     "- TIMEOUT_ERROR      = "+TIMEOUT_ERROR+"\n"+ 
							 "- CRC_ERROR          = "+CRC_ERROR+"\n"+ 
							 "- INVBLOCK_ERROR     = "+INVBLOCK_ERROR+"\n"+ 
							 "- NO_SOHSTX_ERROR    = "+NO_SOHSTX_ERROR+"\n"+
							 "- MISSED_BLOCK_ERROR = "+MISSED_BLOCK_ERROR+"\n"+ 
							 "- SPURIOUSCHAR_ERROR = "+SPURIOUSCHAR_ERROR+"\n"+
							 "- RETRY_ERROR        = "+RETRY_ERROR);
					
					throw new IOException(LRes.getString("CAPTURE_IMAGE_INTERFACE_ERROR"));
				}
				
				// All received bytes become the new buffer, and reading restarts at its first
				// byte.
				buf= byteArrayOutputStream.toByteArray();
				bufLen  = buf.length;
				offset = 0 ;
			}
			ch= buf[offset++] & 0xFF;
			
			return ch;
		}

		@Override
		public int read(byte[] b) throws IOException 
		{
			// Bulk reads go straight to the port stream, bypassing the XModem receive and its
			// buffer.
			return (in.read(b));
		}

		
		@Override
		public int read(byte[] b, int off, int len) throws IOException 
		{
			return (in.read(b, off, len));
		}

		@Override
		public void reset() throws IOException 
		{
			logMsg(Level.WARNING, "XModem1kInputStream reset");
			// Drops any unread received bytes, so the next read() starts a new receive.
			byteArrayOutputStream.reset();
			bufLen = 0;
			offset = 0;
		}

		@Override
		public long skip(long n) throws IOException 
		{
			return (in.skip(n));
		}
	}
   
    
  //***********************************************************************************	
  // OUTPUT FILTER STREAM
  //***********************************************************************************	
	class XModem1kOutputStream extends OutputStream {

		OutputStream out;
		/**
		 * Holds everything written until flush; offset counts those bytes.
		 */
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int offset = 0;;
		
		public XModem1kOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException 
		{
			// Nothing reaches the port here; the byte waits for flush.
			byteArrayOutputStream.write(b);
			offset++;
		}

		@Override
		public void write(byte[] b) throws IOException 
		{
			write(b, 0, b.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException 
		{
			if (b == null) {
	            throw new NullPointerException();
	        } else if ((off < 0) || (off > b.length) || (len < 0) ||
	                   ((off + len) > b.length) || ((off + len) < 0)) {
	            throw new IndexOutOfBoundsException();
	        } else if (len == 0) {
	            return;
	        } 
			// After the usual OutputStream argument checks, each byte is buffered through
			// write(int).
			for (int i = 0 ; i < len ; i++) {
	            write(b[off + i]);
	        }
		}

		@Override
		public void flush() throws IOException 
		{
			// Va lanciata l'operazione TX: xmodem_tx (CICLO APERTO)
			try 
			{
				// Aggiungo in coda quanti 0x00 per avere % BLOCK_SIZE = 0
				int cnt = BLOCKSIZE - byteArrayOutputStream.size()%BLOCKSIZE;
				// Pads with zero bytes to whole blocks: 300 bytes at 128 gain 84 to make 384. An
				// exact multiple still gains a full block, so 128 bytes become 256 and an empty
				// buffer becomes 128.
				byteArrayOutputStream.write(new byte[cnt]);
				
				// Runs the whole send and blocks until it ends.
				exitStatus=xmodem_tx(byteArrayOutputStream.toByteArray(),byteArrayOutputStream.size());
				
			} catch (IOException ex) 
			{
				exitStatus = BADNEWS;
				ex.printStackTrace(System.out);	
			}
		
			if (exitStatus != GOODNEWS)
			{
				logMsg(Level.WARNING, "status "+exitStatus);
				logMsg(Level.WARNING, "##TX the status is BADNEWS ##");	
				
				throw new IOException("XModem1K.write()->BADNEWS");					
				
			} 
			
			// The buffer is cleared only after a successful send.
			reset();
		}

		@Override
		public void close() throws IOException 
		{	
			
		}
		
		void reset()
		{
			byteArrayOutputStream.reset();
			offset = 0;			
		}	
	}   


	private static void logMsg(Level level, String msg) {
	    // Messages below INFO, such as the FINE and FINER traces, are dropped. The rest are all
	    // written through Log.info with a timestamp, whatever their own level.
	    if (level.intValue() < XM1K_LOG_LEVEL.intValue()) return;
	    Log.info(CLASS_NAME, LocalDateTime.now().toString() + " - XModem - " + msg);
	}

}
