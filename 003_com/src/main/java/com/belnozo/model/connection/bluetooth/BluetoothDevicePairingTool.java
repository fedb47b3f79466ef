/*
 * Builds argument lists for an external BluetoothDevicePairing executable, with one static method
 * per subcommand; nothing is run here. Each method returns a new mutable list whose first element
 * is the tool path. Classic devices are addressed by MAC with type Bluetooth, and BLE devices by
 * name with type BluetoothLE. The pin variants append --pin and the given code.
 */
package com.belnozo.model.connection.bluetooth;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to build command lines for the BluetoothDevicePairing command line tool
 */
public class BluetoothDevicePairingTool {

	/**
	 * Resolved once, at class load, from the JVM working directory using backslash separators, so
	 * the executable is expected in a bluetooth folder under the directory the program started
	 * from.
	 */
	public static final String tool = System.getProperty("user.dir") + java.io.File.separator + "bluetooth" + java.io.File.separator + "BluetoothDevicePairing.exe";

	/**
	 * get command to execute device discover command
	 * @return command
	 */
	public static final List<String> getDiscoverCmd() {
		List<String> cmd = new ArrayList<String>();
		cmd.add(tool);
		cmd.add("discover");
		cmd.add("--discovery-time");
		// The discovery time is the fixed value 1 in every call.
		cmd.add("1");

		return cmd;
	}
	
	/**
	 * get command to execute device pairing command
	 * @param mac mac address
	 * @return command
	 */
	public static final List<String> getPairByMacAddressCmd(String mac) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(tool);
		cmd.add("pair-by-mac");
		cmd.add("--mac");
		cmd.add(mac);
		cmd.add("--type");
		cmd.add("Bluetooth");

		return cmd;
	}
	
	/**
	 * get command to execute device pairing command
	 * @param name digital name
	 * @return command
	 */
	public static final List<String> getPairByNameCmd(String name) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(tool);
		cmd.add("pair-by-name");
		cmd.add("--name");
		// The name is wrapped in literal double-quote characters that become part of the single
		// argument; for example, My Device becomes "My Device", quotes included.
		cmd.add("\"" + name + "\"");
		cmd.add("--type");
		cmd.add("BluetoothLE");

		return cmd;
	}

    /**
     * get command to execute device pairing command
     * @param name digital name
	 * @param pinCode device pin code
     * @return command
     */
    public static final List<String> getPairByNameAndPinCodeCmd(String name, String pinCode) {
         List<String> cmd = new ArrayList<String>();
         cmd.add(tool);
         cmd.add("pair-by-name");
         cmd.add("--name");
         cmd.add("\"" + name + "\"");
         cmd.add("--type");
         cmd.add("BluetoothLE");
		 // The pin pair follows the type pair. pinCode is added as given, and a null would be
		 // stored as a null list element.
		 cmd.add("--pin");
		 cmd.add(pinCode);

         return cmd;
     }

	/**
	 * get command to execute device pairing command
	 * @param mac mac address
	 * @param pinCode device pin code
	 * @return command
	 */
	public static final List<String> getPairByMacAddressAndPinCodeCmd(String mac, String pinCode) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(tool);
		cmd.add("pair-by-mac");
		cmd.add("--mac");
		cmd.add(mac);
		cmd.add("--type");
		cmd.add("Bluetooth");
		cmd.add("--pin");
		cmd.add(pinCode);

		return cmd;
	}


	/**
	 * get command to execute device unpairing command
	 * @param mac mac address
	 * @return command
	 */
	public static final List<String> getUnpairByMacAddressCmd(String mac) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(tool);
		cmd.add("unpair-by-mac");
		cmd.add("--mac");
		cmd.add(mac);
		cmd.add("--type");
		cmd.add("Bluetooth");

		return cmd;
	}
	
	/**
	 * get command to execute device unpairing command
	 * @param name digital name
	 * @return command
	 */
	public static final List<String> getUnpairByNameCmd(String name) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(tool);
		cmd.add("unpair-by-name");
		cmd.add("--name");
		// Quoted the same way as in getPairByNameCmd.
		cmd.add("\"" + name + "\"");
		cmd.add("--type");
		cmd.add("BluetoothLE");

		return cmd;
	}

    /**
     * get command to execute device adapter detection command
     * @return command
     */
    public static final List<String> getListAllAdaptersCmd() {
        List<String> cmd = new ArrayList<String>();
        cmd.add(tool);
        // Has no options: the list holds only the tool path and the subcommand.
        cmd.add("list-adapters");
        return cmd;
    }

	/**
	 * get command to execute device disconnect audio device by mac command
	 * @param mac mac address
	 * @return command
	 */
	public static final List<String> getDisconnectAudioDeviceByMacAddressCmd(String mac) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(tool);
		// No --type option is added to either audio disconnect command.
		cmd.add("disconnect-bluetooth-audio-device-by-mac");
		cmd.add("--mac");
		cmd.add(mac);

		return cmd;
	}

	/**
	 * get command to execute device disconnect audio device by name command
	 * @param name digital name
	 * @return command
	 */
	public static final List<String> getDisconnectAudioDeviceByNameCmd(String name) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(tool);
		cmd.add("disconnect-bluetooth-audio-device-by-name");
		cmd.add("--name");
		// Unlike the pair and unpair by-name commands, the name is added without surrounding
		// quotes.
		cmd.add(name);

		return cmd;
	}

}
