/*
 * Static helpers that turn device command text into readable text. makeAFFromULE keeps only the
 * lines that start with "$C". The two Cmds methods drop a 16-char header and turn each following
 * pair of hex digits into one char.
 */
package com.belnozo.model.data.formating;

public class ULEParameter {

    private static final String CLASS_NAME = ULEParameter.class.getSimpleName();
    public static String newLine = "\n";
    private static String ParameterPrefix = "$C";


    public static String makeAFFromULE(String ule) throws Exception {

        String af = "";

        String[] lines = ule.split(newLine);

        for (String line : lines ) {
            if ( line.startsWith(ParameterPrefix)) {

                // Each kept line ends with newLine, so a non-empty result ends with "\n"; input
                // without "$C" lines gives an empty string.
                af += line;
                af += newLine;
            }
        }

        return af;
    }

    // Skips the 16-char header and decodes the hex payload up to the first "FF".
    public static String makeScriptFromCmds(String _uleCmd) throws Exception {
        // Fewer than 18 chars leaves no full hex pair after the header, so an empty string is
        // returned.
        if(_uleCmd == null || _uleCmd.length() < 18){
            return "";
        }
        String uleCmd = _uleCmd.substring(16);
        StringBuilder sb = new StringBuilder();
        // The bound j < length-1 ignores a trailing odd digit. Example: the payload "4142FF43"
        // gives "AB", stopping at FF.
        for (int j = 0; j < uleCmd.length()-1; j+=2 ) {
            String ch = uleCmd.substring(j, j + 2);
            if(ch.equalsIgnoreCase("FF")){
                break;
            }

            // A pair that is not hex makes parseInt throw NumberFormatException, which reaches the
            // caller.
            int ci = Integer.parseInt(ch, 16);
            String cs = String.valueOf((char) ci);
            sb.append(cs);
        }

        return sb.toString();
    }

    // Skips the 16-char header and decodes the whole hex payload.
    public static String makeCertFromCmds(String _certCmd) throws Exception {
        if(_certCmd == null || _certCmd.length() < 18){
            return "";
        }
        String certCmd = _certCmd.substring(16);
        StringBuilder sb = new StringBuilder();
        // Same decoding as makeScriptFromCmds but with no FF stop, so every pair, FF included,
        // becomes a char.
        for (int j = 0; j < certCmd.length()-1; j+=2 ) {
            String ch = certCmd.substring(j, j + 2);

            int ci = Integer.parseInt(ch, 16);
            String cs = String.valueOf((char) ci);
            sb.append(cs);
        }

        return sb.toString();
    }
}
