/*
 * Holds one user-defined command button and converts lists of them to and from the configuration
 * text: one button per line, written as name;command;promptForNBytes;position. Buttons order
 * themselves by position, so a parsed list comes back sorted in ascending position order.
 */
package com.belnozo.model.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomButton implements Comparable<CustomButton> {

    public String name;
    public String command;
    public int promptForNBytes;
    public int position;

    public CustomButton(String name, String command, int promptForNBytes, int position) {
        this.name = name;
        this.command = command;
        this.promptForNBytes = promptForNBytes;
        this.position = position;
    }

    @Override
    public int compareTo(CustomButton b) {
        // Orders buttons by ascending position; equal positions compare as 0.
        return ((Integer) this.getPosition()).compareTo(b.getPosition());
    }

    /**
     * Blank lines are skipped, so the trailing newline written by convertCustomButtonsToString
     * parses back cleanly. Each other line must split into exactly four fields, or an Exception is
     * thrown; non-numeric third or fourth fields throw NumberFormatException. For example,
     * "X;0011;2;2" gives command 0011, promptForNBytes 2 and position 2.
     */
    public static List<CustomButton> convertStringToCustomButtons(String buttonsStr) throws Exception {
        String[] buttonsStrsList = buttonsStr.split("\n");
	    List<CustomButton> finalButtons = new ArrayList<CustomButton>();
        for (String button : buttonsStrsList) {

            if(button.contentEquals("")) continue;

            String[] buttonComponents = button.split(";");
            if (!(buttonComponents.length == 4)) {
                throw new Exception("CustomButtons property improperly formatted");
            }

            String name = buttonComponents[0];
            String command = buttonComponents[1];
            int promptForNBytes = Integer.parseInt(buttonComponents[2]);
            int position = Integer.parseInt(buttonComponents[3]);
            finalButtons.add(new CustomButton(name, command, promptForNBytes, position));
        }
        // Collections.sort is stable, so buttons sharing a position keep their input order.
        Collections.sort(finalButtons);

        return finalButtons;
    }

    /**
     * Writes the buttons in the list's order without sorting, ending every line with "\n". A name
     * or command that contains ";" or a newline produces text the parser splits differently.
     */
    public static String convertCustomButtonsToString(List<CustomButton> buttons) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (CustomButton button : buttons) {
            sb.append(button.name);
            sb.append(";");
            sb.append(button.command);
            sb.append(";");
            sb.append(button.promptForNBytes);
            sb.append(";");
            sb.append(button.position);
            sb.append("\n");
        }
        return sb.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getPromptForNBytes() { return promptForNBytes; }

    public void setPromptForNBytes(int promptForNBytes) { this.promptForNBytes = promptForNBytes; }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        // Field values are inserted into the quoted text as they are, with no escaping.
        return "{\"name\": \"" + name + "\", \"command\": \"" + command + "\", \"promptForNBytes\": " + promptForNBytes + ", \"position\": " + position + "}";
    }
}
