/*
 * Converts bytes to uppercase hex text, optionally broken into lines; main writes a file's hex
 * form to another file and checks that the text parses back to the same bytes.
 */
package legacy.smart.run;

import com.belnozo.utilities.Log;

import java.io.File;

import legacy.smart.util.FileUtil;

/*
 * create hex from bin
 */
public class Bin2Hex {

    private static final String CLASS_NAME = Bin2Hex.class.getSimpleName();
    static final char[] kHexChars = {'0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String byteToHex(byte v) {
        char c1, c0;
        // The mask keeps the high nibble as 0..240 even for negative bytes, so the shift gives an
        // index 0..15. (byte)0xAB gives 0xA0 >> 4 = 10, which is 'A', and a low nibble of 11,
        // which is 'B'.
        c1 = kHexChars[(v & 0xf0) >> 4];
        c0 = kHexChars[v & 0x0f];
        return "" + c1 + c0;
    }

    public static String byteToHex(byte[] v) {
        return Bin2Hex.byteToHex(v, 0);
    }

    /**
     * A lineSize of 0 means one unbroken line; otherwise a newline follows every lineSize bytes,
     * so 40 gives 80 hex characters per line.
     */
    public static String byteToHex(byte[] v, int lineSize) {

        StringBuffer buf = new StringBuffer(v.length * 2);
        int counter = 1;
        for (byte b : v) {
            buf.append(byteToHex(b));
            if (lineSize != 0) {
                if (counter % lineSize == 0) {
                    buf.append("\n");
                }
                counter++;
            }
        }
        return buf.toString();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            Log.info(CLASS_NAME, "Usage: Bin2Hex fileBin fileHex");
            System.exit(-1);
        }
        String fileNameBin = args[0];
        String fileNameHex = args[1];
        byte[] data = FileUtil.readByteFully(new File(fileNameBin));
        String hex = Bin2Hex.byteToHex(data, 40);
        FileUtil.writeEntireFile(fileNameHex, hex);
        StringBuffer backData = new StringBuffer(hex.length());
        // Line breaks are stripped before the pairs are parsed back, so the round trip compares
        // only hex digits.
        hex = hex.replaceAll("[^0-9A-Fa-f]", "");
        Log.info(CLASS_NAME, "data len " + data.length);
        Log.info(CLASS_NAME, "back data len " + hex.length() / 2);
        byte[] back = new byte[hex.length() / 2];
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            String str = hex.substring(i, i + 2);
            back[i / 2] = (byte) Integer.parseInt(str, 16);

        }
        for (int i = 0; i < back.length; i++) {
            if (data[i] != back[i]) {
                Log.info(CLASS_NAME, "ERROR");
                break;
            }
        }
        Log.info(CLASS_NAME, "END");
    }
}
