/*
 * Formatter factory of the IPv4 fields (address, subnet mask, gateway) of the NP40 network-module
 * dialog IPConfigDialog.
 */
package com.belnozo.utilities;

import java.text.ParseException;
import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

/** Accepts dotted IPv4 addresses (four numbers 0..255); the value is the text. */
public class IPAddressFormatterFactory extends DefaultFormatterFactory {
    private static final long serialVersionUID = 1L;

    public IPAddressFormatterFactory() {
        super(new IPAddressFormatter());
    }

    /** IPv4 text formatter. */
    static final class IPAddressFormatter extends DefaultFormatter {
        private static final long serialVersionUID = 1L;

        IPAddressFormatter() {
            setOverwriteMode(false);
            setCommitsOnValidEdit(false);
        }

        @Override
        public Object stringToValue(String text) throws ParseException {
            String t = text == null ? "" : text.trim();
            String[] parts = t.split("\\.", -1);
            if (parts.length != 4) {
                throw new ParseException("Not an IPv4 address: " + t, 0);
            }
            for (String p : parts) {
                if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255) {
                    throw new ParseException("Not an IPv4 address: " + t, 0);
                }
            }
            return t;
        }

        @Override
        public String valueToString(Object value) {
            return value == null ? "" : value.toString();
        }

        @Override
        public void install(JFormattedTextField ftf) {
            super.install(ftf);
        }
    }
}
