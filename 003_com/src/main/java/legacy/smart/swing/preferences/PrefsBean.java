/*
 * Used by JMain's preloader and the preferences action of the main
 * window: the user preferences that the Swing program reads at start (whether it searches the
 * update server for a new program, which update server it asks, and the language), kept in
 * AppPreference, with the dialog that edits them.
 */
package legacy.smart.swing.preferences;

import java.awt.Component;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import legacy.smart.swing.util.AppPreference;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

public class PrefsBean {

    /** 0: no search for updates at start; 1: search the update server at start. */
    public static final String RESOURCE_SEARCH_OPTION = "resourceSearchOption";

    /** host[:port] of the update server that the updater (Updater) asks. */
    public static final String UPDATE_SERVER = "http_AladdinServer";

    public int getResourceSearchOption() {
        return AppPreference.get().getProperty(RESOURCE_SEARCH_OPTION, 0);
    }

    public void setResourceSearchOption(int option) {
        AppPreference.get().setProperty(RESOURCE_SEARCH_OPTION, Integer.toString(option));
    }

    /** Edits the preferences; OK stores them. */
    public void showDialog(Component parent) {
        JCheckBox jcbSearch = new JCheckBox(LRes.getString("PREF_SEARCH_UPDATES_LABEL"), getResourceSearchOption() > 0);
        Vector locales = LRes.getLocaleList();
        JComboBox jcLang = new JComboBox(locales);
        JTextField jtServer = new JTextField(AppPreference.get().getProperty(UPDATE_SERVER, "update-server.example"), 25);
        Object[] params = { jcbSearch, LRes.getString("PREF_UPDATE_SERVER_LABEL"), jtServer, LRes.getString("PREF_LANGUAGE_LABEL"), jcLang };
        int n = JOptionPane.showConfirmDialog(parent, params, ARes.getApplicationName(), JOptionPane.OK_CANCEL_OPTION);
        if (n != JOptionPane.OK_OPTION) {
            return;
        }
        setResourceSearchOption(jcbSearch.isSelected() ? 1 : 0);
        AppPreference.get().setProperty(UPDATE_SERVER, jtServer.getText().trim());
        if (jcLang.getSelectedItem() instanceof Locale) {
            AppPreference.get().setLang((Locale) jcLang.getSelectedItem());
        }
    }
}
