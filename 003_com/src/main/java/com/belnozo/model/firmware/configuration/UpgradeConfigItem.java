/*
 * Wraps one DOM element of the firmware upgrade page and reads its attributes into fields once, in
 * the constructor: id, developer or user mode, CSS class, protocol, accepted file formats and
 * visibility. Depending on the item type, the constructor also caches a child checkbox input or a
 * child link used as a button, and later calls read or set the checkbox through that cached input.
 * setVisible writes class and style back into the DOM element, so the page and the visible flag
 * stay in step, while the other setters change only the Java fields.
 */
package com.belnozo.model.firmware.configuration;

import com.belnozo.model.firmware.FirmwareEnum.UpgradeItemType;
import com.belnozo.model.firmware.FirmwareProtocol;
import com.belnozo.model.firmware.FirmwareType;
import com.belnozo.utilities.Log;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;

import java.util.ArrayList;
import java.util.List;

public class UpgradeConfigItem {

    private static final String CLASS_NAME = UpgradeConfigItem.class.getSimpleName();

    private UpgradeItemType type = null;
	private Element element;
	private String id;
	private Mode mode;
	private String className;
	private FirmwareProtocol protocol;
	/**
	 * Filled only from the fileFormat attribute during construction; setFileFormat replaces the
	 * whole list rather than adding to it.
	 */
	private List<FirmwareType> fileFormat = new ArrayList<FirmwareType>();
	private boolean visible;
	private InputElement inputElement = null;
	private Element buttonElement = null;
	
	/**
	 * These lowercase names are what this class's toString prints for the mode.
	 */
	public enum Mode {
		DEVELOPER {public String toString() { return "developer"; }},
		USER      {public String toString() { return "user";      }}
	};
	
	public UpgradeConfigItem(Element element, UpgradeItemType _type) {
		this.element = element;
		type = _type;
		
		id = this.element.attributes().get("id");
		// Only an *ngIf value equal to developerMode, ignoring case, gives DEVELOPER; any other
		// text gives USER.
		String mode = this.element.attributes().get("*ngIf");
		if ("developerMode".equalsIgnoreCase(mode))
			this.mode = Mode.DEVELOPER;
		else
			this.mode = Mode.USER;
		className = this.element.attributes().get("class");
		
		visible = true;
		// The tests are plain substring checks: a class containing hidden anywhere hides the item,
		// and a style of "display: none" with a space does not match "display:none", so such an
		// item stays visible.
		String style = this.element.attributes().get("style");
		if (className.contains("hidden") || (style != null && style.contains("display:none")))
			visible = false;
		String protocolStr = this.element.attributes().get("protocol");
		if (protocolStr != null && !protocolStr.isEmpty()) {
			// Each protocol's toString is compared with the attribute, ignoring case; with no
			// match the protocol stays null.
			for (FirmwareProtocol fp : FirmwareProtocol.values()) {
				if (protocolStr.equalsIgnoreCase(fp.toString())) {
					protocol = fp;
				}
			}
		}
		String fileFormat = this.element.attributes().get("fileFormat");
		if (fileFormat != null && !fileFormat.isEmpty()) {
			// The attribute is a comma-separated list. Each entry is lowercased and must equal a
			// FirmwareType toString exactly. Example: "Abc,def" is tested as "abc" and "def",
			// while " def" with a leading space matches nothing and is skipped.
			String arr[] = fileFormat.split(",");
			for (int i=0; i<arr.length; i++) {
				// This local type shadows the field, which is why the switch below uses this.type.
				String type = arr[i].toLowerCase();
				for (FirmwareType ft : FirmwareType.values()) {
					if (type.equals(ft.toString())) {
						this.fileFormat.add(ft);
					}
				}
			}
		}
        switch(this.type) {
	        case CONFIG:
	        	// Only CONFIG items cache an input. If no input descendant is found, inputElement
	        	// stays null and the checkbox methods log instead of acting.
	        	this.element.findElementByTagName("input").ifPresent(input -> {
	        	    inputElement = (InputElement) input;
	        	});
	        	break;
	        case RELEASE_INFO:
	        	break;
	        case UPGRADE_BUTTON:
	        	this.element.findElementByTagName("a").ifPresent(btn -> {
	        		// Only the first anchor found is examined, and it is kept only when its role
	        		// is button; otherwise buttonElement stays null.
	        		if ("button".equalsIgnoreCase(btn.attributes().get("role"))) {
	        			buttonElement = btn;
	        		}
	        	});
	        	break;
        	default:
        		// A type not handled by the three cases stops construction with an AssertionError.
        		throw new AssertionError();
        }
        Log.info(CLASS_NAME, toString());
	}
	
	@Override
	public String toString() {
		String s = ">> ConfigItem(";
		s += "id:" + getId();
		s += ", mode:" + getMode().toString();
		s += ", class:" + getClassName();
		s += ", protocol:" + getProtocol();
		s += ", file format:" + toString(getFileFormat());
		s += ")";
		return s;
	}
	
	public Element getElement() {
		return element;
	}
	public String getId() {
		return id;
	}
	public Mode getMode() {
		return mode;
	}
	public String getClassName() {
		return className;
	}
	public FirmwareProtocol getProtocol() {
		return protocol;
	}
	public List<FirmwareType> getFileFormat() {
		return fileFormat;
	}

	/**
	 * Joins the types' toString values, each followed by a comma, then cuts the last character.
	 * Example: types printing x and y build "x,y," and return "x,y"; an empty list returns ""
	 * before any cut.
	 */
	public String toString(List<FirmwareType> list) {
		String out = ""; 
		for (int i=0; i<list.size(); i++) {
			out += list.get(i).toString() + ",";
		}
		if (out.isEmpty())
			return out;
		// drop the trailing comma
		return (out.substring(0, out.length()-1));
	}
	
	public boolean isInputElementChecked() {
		boolean checked = false;
		if (inputElement == null) {
			Log.info(CLASS_NAME, "Config item id(" + id + ") has no input element");
		}
		// Any exception from the check call is logged and leaves the result false.
		try {
			checked = inputElement.isChecked();
		} catch (Exception e) {
			Log.info(CLASS_NAME, "Fail to check config item id=" + id);
			e.printStackTrace();
		}
		return checked;
	}
	
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		// Showing sets the full layout class list and hiding sets the class to hidden, except for
		// RELEASE_INFO items, whose class is left as it was; the style attribute is written in
		// both branches.
		if (visible) {
            if (!this.type.equals(UpgradeItemType.RELEASE_INFO)) {
                className = "fwu_item form-group row d-flex align-items-center";
            }
            element.attributes().put( "style", "display");
        } else {
            if (!this.type.equals(UpgradeItemType.RELEASE_INFO)) {
                className = "hidden";
            }
            element.attributes().put( "style", "display:none");
        }
		// For RELEASE_INFO this writes back the class read at construction or given to
		// setClassName.
		element.attributes().put("class", className);
		
		this.visible = visible;
	}
	public void setElement(Element element) {
		this.element = element;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setMode(Mode mode) {
		this.mode = mode;
	}
	/**
	 * Changes only the field; the DOM receives it on the next setVisible call.
	 */
	public void setClassName(String className) {
		this.className = className;
	}
	public void setProtocol(FirmwareProtocol protocol) {
		this.protocol = protocol;
	}
	public void setFileFormat(List<FirmwareType> fileFormat) {
		this.fileFormat = fileFormat;
	}
	/**
	 * When no input was cached, this logs and returns without changing the page.
	 */
	public void setInputElementChecked(boolean checked) {
		if (inputElement == null) {
			Log.info(CLASS_NAME, "ConfigItem(id:" + id + ") null input element!");
			return;
		}
		if (checked) {
			inputElement.check();
		} else {
			inputElement.uncheck();
		}
	}
	
	public InputElement getInputElement() {
		return inputElement;
	}
	public void setInputElement(InputElement inputElement) {
		this.inputElement = inputElement;
	}
	public Element getButtonElement() {
		return buttonElement;
	}
	public void setButtonElement(Element buttonElement) {
		this.buttonElement = buttonElement;
	}
}
