/*
 * Holds the identity and network settings of one discovered device and converts them between a
 * semicolon-separated KEY=value description, ASCII or binary discovery replies, and binary
 * configuration frames. Two discovery requests are built, then processSub2DiscoveryRep fills the
 * public fields and sets subService to SUBSERVICE2. The configure builders and
 * validateSub2ConfigureLastRep proceed only for that subService. They also need ipLocalHost to be
 * an address of a local interface and MACaddr to be dash-separated hex.
 */
package legacy.smart.hhr.connection.socket;

import com.belnozo.utilities.Log;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.MessageFormat;
import java.util.Arrays;

import legacy.smart.util.HexUtil;

public class NP40ProtocolParameter {
	private static final String CLASS_NAME = NP40ProtocolParameter.class.getSimpleName();
	public static String constSubservice1 = "SUBSERVICE1";
	public static String constSubservice2 = "SUBSERVICE2";
	/**
	 * Host address of the local interface; the configure methods look up that interface's hardware
	 * address from it.
	 */
	public String ipLocalHost = "";
	public String subService = "";
	public String deviceVersion = "";
	public String deviceName = "";
	public String familyName = "";
	public String modelName = "";
	public String serialNumber = "";
	/**
	 * The HEX parser stores lowercase dash-separated pairs such as 00-1a-2b-3c-4d-5e, which the
	 * configure methods split on '-' and parse back; the ASCII parser and setModuleDescription
	 * store the value as received.
	 */
	public String MACaddr = "";
	public String DHCP = "";
	public String IPaddr = "";
	public String SNaddr = "";
	public String GWaddr = "";
	public String DNS1addr = "";
	public String DNS2addr = "";
	public String stationName = "";
	public String stationType = "";
	
	/**
	 * Only ipLocalHost is set; every other field stays empty until a description or discovery
	 * reply fills it.
	 */
	public NP40ProtocolParameter(InetAddress ipEndPoint) {
		this.ipLocalHost=ipEndPoint.getHostAddress();
		Log.info(CLASS_NAME,"NP40ProtocolParameter: ipLocalHost = "+this.ipLocalHost);
	}

	public NP40ProtocolParameter(String moduleDescription) {
		setModuleDescription(moduleDescription);
		}
	
	public boolean setModuleDescription(String moduleDescription) {
		String[] splittedpairs = moduleDescription.split(";");
		for (String token : splittedpairs) {
		
		    String[] field = token.split("=");
		    String value=(field.length>1)?field[1]:"";
		    
		    switch (field[0].toUpperCase()){
		    case "LOCALHOSTIP": this.ipLocalHost=value; break;
		    case "SUBSERVICE": this.subService=value; break;
		    case "DEVNAME": this.deviceName=value; break;
		    case "FAMNAME": this.familyName=value; break;
		    case "MODELNAME": this.modelName=value; break;
		    case "SERIALN": this.serialNumber=value; break;
		    case "MAC": this.MACaddr=value; break;
		    case "DHCP": this.DHCP=value; break;
		    case "IP": this.IPaddr=value; break;
		    case "SUBNET": this.SNaddr=value; break;
		    case "GWY": this.GWaddr=value; break;
		    case "DNS1": this.DNS1addr=value; break;
		    case "DNS2": this.DNS2addr=value; break;
		    case "STATIONNAME": this.stationName=value; break;
		    case "STATIONTYPE": this.stationType=value; break;
		    }
		}
		return true;
	}

	/**
	 * Emits the keys in the fixed order setModuleDescription reads, ending with ';'. deviceVersion
	 * is not written, and the constant DAD and DISCCLOSE entries are ignored when parsed back, so
	 * a round trip keeps every other field.
	 */
	public String getModuleDescription() {
		String identifierStr = "";
		identifierStr += "LOCALHOSTIP=";
		identifierStr += this.ipLocalHost;
		identifierStr += ";";
		identifierStr += "SUBSERVICE=";
		identifierStr += this.subService;
		identifierStr += ";";
		identifierStr += "DEVNAME=";
		identifierStr += this.deviceName;
		identifierStr += ";";
		identifierStr += "FAMNAME=";
		identifierStr += this.familyName;
		identifierStr += ";";
		identifierStr += "MODELNAME=";
		identifierStr += this.modelName;
		identifierStr += ";";
		identifierStr += "SERIALN=";
		identifierStr += this.serialNumber;
		identifierStr += ";";
		identifierStr += "MAC=";
		identifierStr += this.MACaddr;
		identifierStr += ";";
		identifierStr += "DHCP=";
		identifierStr += this.DHCP;
		identifierStr += ";";
		identifierStr += "IP=";
		identifierStr += this.IPaddr;
		identifierStr += ";";
		identifierStr += "SUBNET=";
		identifierStr += this.SNaddr;
		identifierStr += ";";
		identifierStr += "GWY=";
		identifierStr += this.GWaddr;
		identifierStr += ";";
		identifierStr += "DNS1=";
		identifierStr += this.DNS1addr;
		identifierStr += ";";
		identifierStr += "DNS2=";
		identifierStr += this.DNS2addr;
		identifierStr += ";";
		identifierStr += "DAD=";
		identifierStr += "DadNo";
		identifierStr += ";";
		identifierStr += "STATIONNAME=";
		identifierStr += this.stationName;
		identifierStr += ";";
		identifierStr += "STATIONTYPE=";
		identifierStr += this.stationType;
		identifierStr += ";DISCCLOSE=SingleSeg";
		identifierStr += ";";
		
		return identifierStr;
	}
	
	/**
	 * Returns 12 bytes: the 11 characters of the scan text, each cast to one byte, plus the
	 * trailing zero.
	 */
	public byte[] getSub2DiscoveryFirstReq() {
		
		String psDiscoverSearch_1 = "MODULE SCAN";
		
		byte[] requestBytes = new byte[psDiscoverSearch_1.length()+1];
		
		for (int i = 0; i < psDiscoverSearch_1.length(); i++)
        {
			requestBytes[i] = (byte)psDiscoverSearch_1.charAt(i);
        }
		
		// null-terminated request
		requestBytes[psDiscoverSearch_1.length()] = 0x00;
		
		
		return requestBytes;
	}

	/**
	 * Builds an 18-byte frame: C1 AB, six FF bytes, the first six bytes of macAddress, then four
	 * zero bytes; a macAddress shorter than six bytes throws ArrayIndexOutOfBoundsException.
	 */
	public byte[] getSub2DiscoverySecondReq(byte[] macAddress) {
		
		byte[] psDiscoverSearch_2 = {(byte)0xC1,(byte)0xAB,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
                macAddress[0],macAddress[1],macAddress[2],macAddress[3], macAddress[4], macAddress[5],
                (byte)0x00,(byte)0x00,
                (byte)0x00,(byte)0x00
				};
		
		return psDiscoverSearch_2;
	}

	/**
	 * Tries the ASCII form first and the binary form second; replies under 8 bytes are refused,
	 * and any exception is logged and gives false.
	 */
	public boolean processSub2DiscoveryRep(byte[] repBytes, byte[] sourceMac) {
		
		try {
			if (repBytes.length < 8) return false;
			if (parseSub2DiscoveryRepInASCII(repBytes)) return true;
			if (parseSub2DiscoveryRepInHEX(repBytes, sourceMac)) return true;
			return false;
		} catch(Exception ex) {
			Log.error(CLASS_NAME,ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Decodes with the platform default charset and accepts the reply only if it contains protocol
	 * version or fb type in any case. It then sets subService to SUBSERVICE2 even if no key
	 * matches. Keys differ from the description format: FB TYPE fills familyName, SN fills SNaddr
	 * and GW fills GWaddr.
	 */
	private boolean parseSub2DiscoveryRepInASCII(byte [ ]repBytes) {
		
		try {
			String recvDataString = new String(repBytes);
			if (recvDataString.toLowerCase().contains("protocol version") || recvDataString.toLowerCase().contains("fb type")) {
				this.subService=constSubservice2;
				String[] splittedpairs = recvDataString.split(";");
				for (String token : splittedpairs) {
					String[] field = token.split("=");
					String value=(field.length>1)?field[1]:"";
					switch (field[0].toUpperCase()) {
						case "FB TYPE": this.familyName=value; break;
						case "MODELNAME": this.modelName=value; break;
						case "SERIALN": this.serialNumber=value; break;
						case "MAC": this.MACaddr=value; break;
						case "IP": this.IPaddr=value; break;
						case "SN": this.SNaddr=value; break;
						case "GW": this.GWaddr=value; break;
						case "DNS1": this.DNS1addr=value; break;
						case "DNS2": this.DNS2addr=value; break;
					}
				}
				return true;
			} else return false;	
		} catch(Exception ex) {
			Log.error(CLASS_NAME,ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Checks the first 8 bytes against C1 AB plus sourceMac by comparing hex strings; with a
	 * six-byte sourceMac both have 16 digits, so contains amounts to equality. On a match it reads
	 * the MAC at bytes 8 to 13 and then tag-length-value fields from byte 21. Fields assigned
	 * before an index runs past the array keep their new values even though the method returns
	 * false.
	 */
	private boolean parseSub2DiscoveryRepInHEX(byte [ ]repBytes, byte [ ]sourceMac) {
		
		try {
			if (repBytes.length < 8) return false;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(new byte[]{(byte)0xC1,(byte)0xAB});
			outputStream.write(sourceMac);
			byte[]constNP40ID1= outputStream.toByteArray();
			byte[]constNP40ID2={(byte)0x03,(byte)0x01,(byte)0x03,(byte)0x0C,(byte)0x01,(byte)0x28,(byte)0x0B,(byte)0x01,(byte)0x40};
			byte[]NP40ID1=Arrays.copyOf(repBytes,8);
			byte[]NP40ID2=new byte[9];
			// copyOfRange pads with zeros when the reply is shorter than 14 bytes; the start 8 is
			// always in range after the length check.
			byte[]NP40MAC=Arrays.copyOfRange(repBytes,8,14);
			byte[]NP40IP=new byte[4];
			byte[]NP40SN=new byte[4];
			byte[]NP40GW=new byte[4];
			byte[]NP40DNS1=new byte[4];
			byte[]NP40DNS2=new byte[4];
			String NP40VER="";
			String NP40NAME="";
			int tempLen = 0;
			if ((HexUtil.toHexString(NP40ID1).contains(HexUtil.toHexString(constNP40ID1)))) {
				Log.info(CLASS_NAME,"Start processSub2DiscoveryRep");
				this.subService=constSubservice2;				
				StringBuilder sb = new StringBuilder(18);
		        for (byte b : NP40MAC)
		        {
		            if (sb.length() > 0)
		                sb.append('-');
		            sb.append(String.format("%02x", b));
		        }
		        this.MACaddr=sb.toString();
		        // type-length-value fields start after the fixed header
	            int idx=21;
	            // Each field is a tag byte, a length byte and the value. If the tag differs the
	            // field stays empty, but idx still advances by 2 plus the length byte; for example
	            // tag 1 with length 5 at byte 21 yields the version from bytes 23 to 27 and moves
	            // idx to 28.
	            tempLen=(int)repBytes[idx+1];
	            if(repBytes[idx]==(byte)(0x01) && tempLen > 0) {
	                NP40VER = new String(Arrays.copyOfRange(repBytes,idx+2,idx+2+tempLen));			
	            }
	            this.deviceVersion=NP40VER;
	            idx+=(2+tempLen);
	            tempLen=(int)repBytes[idx+1];
	            if(repBytes[idx]==(byte)(0x02) && tempLen > 0) {
	                NP40NAME = new String(Arrays.copyOfRange(repBytes,idx+2,idx+2+tempLen));			
	            }
	            this.modelName=NP40NAME;
	            idx+=(2+tempLen);
	            // Nine fixed bytes are expected between the name and the addresses; a mismatch is
	            // only logged and parsing continues at idx+9.
	            NP40ID2 = Arrays.copyOfRange(repBytes,idx,idx+9);	            
	            if (!(HexUtil.toHexString(NP40ID2).contains(HexUtil.toHexString(constNP40ID2)))) {
	    			Log.info(CLASS_NAME,"Sequences are not equal!!!");
	            	}
	            idx+=9;
	            tempLen=(int)repBytes[idx+1];
	            // Address fields need their tag (4 to 8 in order) and a length of exactly 4;
	            // otherwise the zero-filled array formats as 0.0.0.0.
	            if(repBytes[idx]==(byte)(0x04) && tempLen == 4) {
	                NP40IP = Arrays.copyOfRange(repBytes,idx+2,idx+2+tempLen);
	            }
	            // addresses are sent in reverse byte order
	            MessageFormat addressFormat = new MessageFormat("{0}.{1}.{2}.{3}");
	            Object[] ipOctets = new Object[] {Byte.toUnsignedInt(NP40IP[3]), Byte.toUnsignedInt(NP40IP[2]), Byte.toUnsignedInt(NP40IP[1]), Byte.toUnsignedInt(NP40IP[0])};
	            this.IPaddr=addressFormat.format(ipOctets);	            
	            idx+=(2+tempLen);
	            tempLen=(int)repBytes[idx+1];
	            if(repBytes[idx]==(byte)(0x05) && tempLen == 4) {
	                NP40SN = Arrays.copyOfRange(repBytes,idx+2,idx+2+tempLen);
	            }
	            Object[] subnetOctets = new Object[] {Byte.toUnsignedInt(NP40SN[3]), Byte.toUnsignedInt(NP40SN[2]), Byte.toUnsignedInt(NP40SN[1]), Byte.toUnsignedInt(NP40SN[0])};
	            this.SNaddr=addressFormat.format(subnetOctets);	            
	            idx+=(2+tempLen);
	            tempLen=(int)repBytes[idx+1];
	            if(repBytes[idx]==(byte)(0x06) && tempLen == 4) {
	                NP40GW = Arrays.copyOfRange(repBytes,idx+2,idx+2+tempLen);
	            }
	            Object[] gatewayOctets = new Object[] {Byte.toUnsignedInt(NP40GW[3]), Byte.toUnsignedInt(NP40GW[2]), Byte.toUnsignedInt(NP40GW[1]), Byte.toUnsignedInt(NP40GW[0])};
	            this.GWaddr=addressFormat.format(gatewayOctets);	            
	            idx+=(2+tempLen);
	            tempLen=(int)repBytes[idx+1];
	            if(repBytes[idx]==(byte)(0x07) && tempLen == 4) {
	                NP40DNS1 = Arrays.copyOfRange(repBytes,idx+2,idx+2+tempLen);
	            }
	            Object[] dns1Octets = new Object[] {Byte.toUnsignedInt(NP40DNS1[3]), Byte.toUnsignedInt(NP40DNS1[2]), Byte.toUnsignedInt(NP40DNS1[1]), Byte.toUnsignedInt(NP40DNS1[0])};
	            this.DNS1addr=addressFormat.format(dns1Octets);	            
	            idx+=(2+tempLen);
	            tempLen=(int)repBytes[idx+1];
	            if(repBytes[idx]==(byte)(0x08) && tempLen == 4) {
	                NP40DNS2 = Arrays.copyOfRange(repBytes,idx+2,idx+2+tempLen);
	            }
	            Object[] dns2Octets = new Object[] {Byte.toUnsignedInt(NP40DNS2[3]), Byte.toUnsignedInt(NP40DNS2[2]), Byte.toUnsignedInt(NP40DNS2[1]), Byte.toUnsignedInt(NP40DNS2[0])};
	            this.DNS2addr=addressFormat.format(dns2Octets);	            
	            return true;
			}
			// a reply whose header does not match is not this device's
			return false;
		} catch(Exception ex) {
			Log.error(CLASS_NAME,ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Builds 18 bytes for six-byte MACs: C1 AB, the device MAC parsed from MACaddr, the hardware
	 * address of the interface holding ipLocalHost, then 00 01 00 00. Returns null when subService
	 * is not SUBSERVICE2 or when any step throws. One such case is no interface owning
	 * ipLocalHost, which makes getByInetAddress return null.
	 */
	public byte[] getSub2ConfigureFirstReq() {
		
		try {
			if (!(this.subService.equalsIgnoreCase(constSubservice2))) {
				Log.info(CLASS_NAME,"---------> getSub2ConfigureSecondReq: subService is NOT " + NP40ProtocolParameter.constSubservice2);
				return null;
			} else {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				outputStream.write(new byte[]{(byte)0xC1,(byte)0xAB});			
				String[] macDevString=this.MACaddr.split("-");
				for (String token : macDevString) {
					// Each pair such as 1a parses to 26 and is written as one byte; a MACaddr
					// using another separator makes parseInt throw, which ends in null.
					int hexByte = Integer.parseInt(token, 16);
					outputStream.write((byte)hexByte);
				}
				InetAddress ip = InetAddress.getByName(this.ipLocalHost);
				Log.info(CLASS_NAME,"---------> getSub2ConfigureFirstReq: ipLocalHost = " + this.ipLocalHost);
	            NetworkInterface network = NetworkInterface.getByInetAddress(ip);
	            Log.info(CLASS_NAME,"---------> getSub2ConfigureFirstReq: ip = " + ip.getHostAddress());
	            byte[] macLocal = network.getHardwareAddress();
	            Log.info(CLASS_NAME,"---------> getSub2ConfigureFirstReq: macLocal = " + HexUtil.toHexString(macLocal));        
				outputStream.write(macLocal);
				outputStream.write(new byte[]{(byte)0x00,(byte)0x01,(byte)0x00,(byte)0x00});			
				byte[] returnMsg = outputStream.toByteArray();
				Log.info(CLASS_NAME,"---------> getSub2ConfigureFirstReq: " +HexUtil.toHexString(returnMsg));
				return returnMsg;
			}
		} catch(Exception ex) {
			Log.error(CLASS_NAME,ex.getMessage());
			return null;
		}	
	}

	/**
	 * Extends the first frame's layout with 00 02 47 00, four bytes copied from offset 18 of
	 * receivedMsg, 32 zero bytes, five address entries and a fixed 05 01 00 06 00 trailer. With
	 * six-byte MACs the frame is 2+6+6+4+4+32+30+5 = 89 bytes. Null is returned under the same
	 * conditions as the first request.
	 */
	public byte[] getSub2ConfigureSecondReq(byte[] receivedMsg) {
		
		try {
			if (!(this.subService.equalsIgnoreCase(constSubservice2))) {
				Log.info(CLASS_NAME,"---------> getSub2ConfigureSecondReq: subService is NOT " + NP40ProtocolParameter.constSubservice2);
				return null;
			} else {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				outputStream.write(new byte[]{(byte)0xC1,(byte)0xAB});				
				String[] macDevString=this.MACaddr.split("-");
				for (String token : macDevString) {
					int hexByte = Integer.parseInt(token, 16);
					outputStream.write((byte)hexByte);
				}
				InetAddress ipPC = InetAddress.getByName(this.ipLocalHost);
		        NetworkInterface network = NetworkInterface.getByInetAddress(ipPC);
		        byte[] macLocal = network.getHardwareAddress();				
				outputStream.write(macLocal);
				outputStream.write(new byte[]{(byte)0x00,(byte)0x02,(byte)0x47,(byte)0x00});				
				byte[] receivedKey = Arrays.copyOfRange(receivedMsg, 18, 22);
				outputStream.write(receivedKey);
				outputStream.write(new byte[32]);				
				InetAddress ipDevice = InetAddress.getByName(this.IPaddr);
				byte[] ipDeviceBytes = ipDevice.getAddress();
				outputStream.write(new byte[]{(byte)0x00,(byte)0x04, ipDeviceBytes[3], ipDeviceBytes[2],ipDeviceBytes[1],ipDeviceBytes[0]});
				InetAddress snAddr = InetAddress.getByName(this.SNaddr);
				byte[] snAddrBytes = snAddr.getAddress();
				outputStream.write(new byte[]{(byte)0x01,(byte)0x04, snAddrBytes[3], snAddrBytes[2],snAddrBytes[1],snAddrBytes[0]});				
				InetAddress gwAddr = InetAddress.getByName(this.GWaddr);
				byte[] gwAddrBytes = gwAddr.getAddress();
				outputStream.write(new byte[]{(byte)0x02,(byte)0x04, gwAddrBytes[3], gwAddrBytes[2],gwAddrBytes[1],gwAddrBytes[0]});				
				InetAddress dns1Addr = InetAddress.getByName(this.DNS1addr);
				byte[] dns1AddrBytes = dns1Addr.getAddress();
				outputStream.write(new byte[]{(byte)0x03,(byte)0x04, dns1AddrBytes[3], dns1AddrBytes[2],dns1AddrBytes[1],dns1AddrBytes[0]});				
				InetAddress dns2Addr = InetAddress.getByName(this.DNS2addr);
				byte[] dns2AddrBytes = dns2Addr.getAddress();
				outputStream.write(new byte[]{(byte)0x04,(byte)0x04, dns2AddrBytes[3], dns2AddrBytes[2],dns2AddrBytes[1],dns2AddrBytes[0]});								
				outputStream.write(new byte[]{(byte)0x05,(byte)0x01,(byte)0x00,(byte)0x06,(byte)0x00});
				byte[] returnMsg = outputStream.toByteArray();
				Log.info(CLASS_NAME,"---------> getSub2ConfigureSecondReq: " +HexUtil.toHexString(returnMsg));
				return returnMsg;
			}
		} catch(Exception ex) {
			Log.error(CLASS_NAME,ex.getMessage());
			return null;
		}
	}

	/**
	 * Expects C1 AB, then the local MAC before the device MAC, the reverse of the two requests,
	 * then 01 02 00 00. The reply passes if its hex string contains that sequence anywhere, so
	 * extra bytes before or after are allowed. A wrong subService or any exception gives false.
	 */
	public boolean validateSub2ConfigureLastRep(byte[] receivedMsg) {
		
		try {
			if (!(this.subService.equalsIgnoreCase(constSubservice2))) {
				Log.info(CLASS_NAME,"---------> getSub2ConfigureSecondReq: subService is NOT " + NP40ProtocolParameter.constSubservice2);
				return false;
			} else {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				outputStream.write(new byte[]{(byte)0xC1,(byte)0xAB});				
				InetAddress ipPC = InetAddress.getByName(this.ipLocalHost);
		        NetworkInterface network = NetworkInterface.getByInetAddress(ipPC);
		        byte[] macLocal = network.getHardwareAddress();		        
				outputStream.write(macLocal);				
				String[] macDevString=this.MACaddr.split("-");
				for (String token : macDevString) {
					int hexByte = Integer.parseInt(token, 16);
					outputStream.write((byte)hexByte);
				}				
				outputStream.write(new byte[]{(byte)0x01,(byte)0x02,(byte)0x00,(byte)0x00});
				byte[] expectedMessage = outputStream.toByteArray();
				if (!(HexUtil.toHexString(receivedMsg).contains(HexUtil.toHexString(expectedMessage)))) {
					return false;
				}
				return true;
			}
		} catch(Exception ex) {
			Log.error(CLASS_NAME,ex.getMessage());
			return false;
		}
	}
}
