/*
 * Keeps front-end languages in a map keyed by name, seeded with one language that also becomes
 * current, and adds more read from a browser frame's page through JavaScript.
 */
package com.belnozo.model.resource;

import com.teamdev.jxbrowser.frame.Frame;

import java.util.HashMap;

public class Localization {
	public HashMap<String, FrontEndLanguage> languages = null;
	public FrontEndLanguage currentLanguage = null;
	
	public Localization(FrontEndLanguage l) {
		languages = new HashMap<String, FrontEndLanguage>();
		languages.put(l.name, l);
		currentLanguage = l;
	}
	
	public void addLanguagesFromFrame(Frame frame) {
		String langCmd = "window.languageSelectionComponent.languages";
		
		try {
			double length = (double)frame.executeJavaScript(langCmd + ".length");
			
			for(int i = 0; i < length; ++i) {
				String name = (String)frame.executeJavaScript(String.format("%s[%s].name", langCmd, i));
				// Known names are skipped, so the seeded language and earlier entries are never
				// replaced.
				if(!languages.containsKey(name)) {
					String iso639_a2 = (String)frame.executeJavaScript(String.format("%s[%s].iso639_a2", langCmd, i));
					String iso3166_a2 = (String)frame.executeJavaScript(String.format("%s[%s].iso3166_a2", langCmd, i));
					boolean d = (boolean)frame.executeJavaScript(String.format("%s[%s].default", langCmd, i));
					FrontEndLanguage lang = new FrontEndLanguage(name, iso639_a2, iso3166_a2, d);
					languages.put(name, lang);
				}
			}
		} catch(Exception ex) {
			// A failing script call or cast ends the loop; languages added before it remain.
			ex.printStackTrace();
		}
	}
}
