// Stand-in for the Bluetooth pairing program (BluetoothDevicePairing.exe) that the 003 desktop
// tool's BluetoothController runs: there is no Bluetooth radio here, so the devices "in range" are
// the lines of a text file (MAC|name|Bluetooth or LE|None, Paired or Connected). "discover" prints
// them as the table the controller reads, "pair-by-mac" and "unpair-by-mac" change the device's
// state in the file and print the result line the controller looks for.
package stubs.btpairing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class BluetoothDevicePairing {

    static final String RULE = "-------------------------------------------------------------------------";

    private BluetoothDevicePairing() {
    }

    /** Arguments: the device file, then the command and its options as the desktop tool passes them. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("usage: <devices file> discover | pair-by-mac --mac M | unpair-by-mac --mac M");
            System.exit(2);
        }
        Path file = Paths.get(args[0]);
        List<String[]> devices = read(file);
        String command = args[1];
        String mac = option(args, "--mac");
        switch (command) {
            case "discover":
                System.out.println("Discovering devices...");
                System.out.println(RULE);
                for (String[] d : devices) {
                    System.out.println("| " + d[2] + " | " + d[0] + " | " + d[3] + " | " + d[1] + " |");
                }
                System.out.println(RULE);
                break;
            case "pair-by-mac": {
                String[] d = find(devices, mac);
                if (d == null) {
                    System.out.println("Device " + mac + " not found. Status = Failed");
                } else if (d[3].equalsIgnoreCase("Connected")) {
                    System.out.println("Device " + mac + " is already connected");
                } else if (d[3].equalsIgnoreCase("Paired")) {
                    System.out.println("Device " + mac + " is already paired");
                } else {
                    d[3] = "Connected";
                    write(file, devices);
                    System.out.println("Device " + mac + " successfully paired");
                }
                break;
            }
            case "unpair-by-mac": {
                String[] d = find(devices, mac);
                if (d == null || d[3].equalsIgnoreCase("None")) {
                    System.out.println("Device " + mac + " is not paired");
                } else {
                    d[3] = "None";
                    write(file, devices);
                    System.out.println("Device " + mac + " successfully unpaired");
                }
                break;
            }
            default:
                System.out.println("Unknown command " + command + ". Status = Failed");
                System.exit(1);
        }
    }

    private static String option(String[] args, String name) {
        for (int i = 2; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return "";
    }

    private static String[] find(List<String[]> devices, String mac) {
        for (String[] d : devices) {
            if (d[0].equalsIgnoreCase(mac)) {
                return d;
            }
        }
        return null;
    }

    private static List<String[]> read(Path file) throws IOException {
        List<String[]> out = new ArrayList<>();
        if (!Files.exists(file)) {
            return out;
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] p = line.trim().split("\\|");
            if (p.length == 4 && !line.startsWith("#")) {
                for (int i = 0; i < 4; i++) {
                    p[i] = p[i].trim();
                }
                out.add(p);
            }
        }
        return out;
    }

    private static void write(Path file, List<String[]> devices) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String[] d : devices) {
            lines.add(String.join("|", d));
        }
        Files.write(file, lines, StandardCharsets.UTF_8);
    }
}
