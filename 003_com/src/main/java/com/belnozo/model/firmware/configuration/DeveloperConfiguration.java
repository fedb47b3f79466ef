/*
 * Holds developer upgrade settings, a logging flag and four integer timeouts, and keeps them in
 * step with elements of an embedded jxbrowser page. Callers bind the elements through the setters
 * and set the firmware id. setValueGUI writes defaults into the text inputs, update parses what
 * the user left there back into the fields, and setBulkTransferGUI shows one of the two
 * final-stage timeout rows. Each bound element is a container whose first input descendant is read
 * or written.
 */
package com.belnozo.model.firmware.configuration;

import com.belnozo.model.device.FRSScannerTypes;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;

import java.util.Set;

import legacy.smart.util.ARes;

public class DeveloperConfiguration implements IUpgradeConfiguration {
  private String id = "";
  private String fwId;
  private Element mElementMain = null;
  private Element mElementLogging = null;
  private Element mElementHDLTimeout = null;
  private Element mElementHDLFinalLineTimeout = null;
  private Element mElementSubmitUpdaterTimeout = null;
  private Element mElementVerifyStatusTime = null;
  /**
   * Bound on the first setBulkTransferGUI call only; later calls keep the first element.
   */
  private Element mElementInputBulkTransfer = null;
  private boolean mEnableLogging = false;
  /**
   * Scratch results written inside the ifPresent lambdas, because a lambda cannot assign a local
   * variable; both are reset before each use.
   */
  private boolean temp = false;
  private int mHDLTimeout, mHDLFinalLineTimeout, mSubmitUpdaterTimeout, mVerifyStatusTime;
  private String tempStr = "";

  public DeveloperConfiguration(String id, Element element) {
    this.id = id;
    if (element != null) {
      this.mElementMain = element;
    }
  }

  public DeveloperConfiguration() {}

  /**
   * A missing element reads as unchecked or "0", and an empty text input also reads as "0".
   * Non-numeric text makes parseInt throw NumberFormatException, leaving the fields set so far
   * changed.
   */
  public void update() {

    mEnableLogging = getElementCheck(mElementLogging);
    mHDLTimeout = Integer.parseInt(getElementText(mElementHDLTimeout));
    mHDLFinalLineTimeout = Integer.parseInt(getElementText(mElementHDLFinalLineTimeout));
    mSubmitUpdaterTimeout = Integer.parseInt(getElementText(mElementSubmitUpdaterTimeout));
    mVerifyStatusTime = Integer.parseInt(getElementText(mElementVerifyStatusTime));
  }

  /**
   * fwId must be set first: it is matched case-insensitively against each scanner type's PID list,
   * and if several types match, the last one iterated wins. When no type matches, both timeouts
   * fall back to 60000.
   */
  public void setValueGUI() {
    Byte device = null;
    int defaultTimeout = 60000;
    if (fwId != null) {
      Set<Byte> keys = FRSScannerTypes.scannerTypeToPid.keySet();
      for (Byte key : keys) {
        String[] pidArr = FRSScannerTypes.scannerTypeToPid.get(key);
        for (int i = 0; i < pidArr.length; i++) {
          if (fwId.equalsIgnoreCase(pidArr[i]))
            device = key;
        }
      }
    }

    if (device != null) {
      mHDLTimeout = FRSScannerTypes.scannerTypeToHDLTimeout.getOrDefault(device, defaultTimeout);
      mHDLFinalLineTimeout =
          FRSScannerTypes.scannerTypeToHDLFinalLineTimeout.getOrDefault(device, defaultTimeout);
    } else {
      mHDLTimeout = defaultTimeout;
      mHDLFinalLineTimeout = defaultTimeout;
    }

    mVerifyStatusTime = ARes.getInt("FrsVerifyStatusTime", 480000);
    setElementText(mElementHDLTimeout, Integer.toString(mHDLTimeout));
    setElementText(mElementHDLFinalLineTimeout, Integer.toString(mHDLFinalLineTimeout));
    // Only the page receives the submit-updater value, twice the final-line timeout (60000 gives
    // 120000); the field is filled by the next update call.
    setElementText(mElementSubmitUpdaterTimeout, Integer.toString(mHDLFinalLineTimeout * 2));
    setElementText(mElementVerifyStatusTime, Integer.toString(mVerifyStatusTime));
  }

  /**
   * Returns false when the element is null, has no input descendant, or that input is not a
   * checkbox.
   */
  private boolean getElementCheck(Element element) {
    if (element == null)
      return false;
    temp = false;
    element.findElementByTagName("input").ifPresent(e -> {
      if (e.attributes().get("type").equalsIgnoreCase("checkbox")) {
        InputElement el = (InputElement) e;
        if (el.isCheckbox()) {
          temp = el.isChecked();
        }
      }
    });

    return temp;
  }

  /**
   * Unlike getElementCheck, this treats the element itself as the input, recognised by "input" in
   * its XPath.
   */
  private boolean getInputElementCheck(Element element) {
    if (element == null)
      return false;

    String xPath = element.xPath();
    if (xPath.contains("input")) {
      InputElement inputElm = (InputElement) element;
      if (inputElm.isCheckbox()) {
        return inputElm.isChecked();
      }
    }

    return false;
  }

  /**
   * Returns "0" for a null element or an empty or non-text input, but an empty string when the
   * element has no input descendant at all.
   */
  private String getElementText(Element element) {

    if (element == null)
      return "0";
    tempStr = "";
    element.findElementByTagName("input").ifPresent(e -> {
      if (e.attributes().get("type").equalsIgnoreCase("text")) {

        tempStr = ((InputElement) e).value();
      }
      if (tempStr.isEmpty()) {
        tempStr = "0";
      }
    });

    return tempStr;

  }

  /**
   * Writes only into a text input; a null element or text, or any other input type, leaves the
   * page unchanged.
   */
  private void setElementText(Element element, String text) {
    if (element == null || text == null)
      return;

    element.findElementByTagName("input").ifPresent(e -> {
      if (e.attributes().get("type").equalsIgnoreCase("text")) {
        (((InputElement) e)).value(text);
      }
    });
  }

  /**
   * Checked shows the submit-updater timeout row and hides the final-line row; unchecked does the
   * reverse, so exactly one of the two is visible.
   */
  public void setBulkTransferGUI(Element bulkTransferCheckbox) {
    if (mElementInputBulkTransfer == null) {
      mElementInputBulkTransfer = bulkTransferCheckbox;
    }

    boolean isChecked = getInputElementCheck(bulkTransferCheckbox);

    if (isChecked) {
      showElement(mElementSubmitUpdaterTimeout);
      hideElement(mElementHDLFinalLineTimeout);
    } else {
      showElement(mElementHDLFinalLineTimeout);
      hideElement(mElementSubmitUpdaterTimeout);
    }
  }

  /**
   * Replaces any existing class with "hidden" and adds an inline display:none.
   */
  private void hideElement(Element element) {
    if (element == null)
      return;
    element.attributes().put("class", "hidden");
    element.attributes().put("style", "display:none");
  }

  /**
   * Restores the layout class that fits where the element sits in the page: button-group items and
   * ordinary form rows get their own class, while table rows only have the inline style reset.
   */
  private void showElement(Element element) {
    if (element == null)
      return;
    String xPath = element.xPath();
    if (xPath.contains("info_btn_group")) {
      element.attributes().put("class", "fwu_item form-group align-items-center");
      element.attributes().put("style", "display");
    } else if (xPath.contains("tr")) {
      element.attributes().put("style", "display");
    } else {
      element.attributes().put("class", "fwu_item form-group row d-flex align-items-center");
      element.attributes().put("style", "display");
    }
  }

  public void setElementLogging(Element mElementLogging) {
    this.mElementLogging = mElementLogging;
  }

  public void setElementHDLTimeout(Element mElementHDLTimeout) {
    this.mElementHDLTimeout = mElementHDLTimeout;
  }

  public void setElementHDLFinalLineTimeout(Element mElementHDLFinalLineTimeout) {
    this.mElementHDLFinalLineTimeout = mElementHDLFinalLineTimeout;
  }

  public void setElementSubmitUpdaterTimeout(Element mElementSubmitUpdaterTimeout) {
    this.mElementSubmitUpdaterTimeout = mElementSubmitUpdaterTimeout;
  }

  public Element getmElementLogging() {
    return mElementLogging;
  }

  public Element getmElementHDLTimeout() {
    return mElementHDLTimeout;
  }

  public Element getmElementHDLFinalLineTimeout() {
    return mElementHDLFinalLineTimeout;
  }

  public Element getmElementSubmitUpdaterTimeout() {
    return mElementSubmitUpdaterTimeout;
  }

  @Override
  public boolean isEnableLogging() {
    return mEnableLogging;
  }

  @Override
  public void setEnableLogging(boolean mEnableLogging) {
    this.mEnableLogging = mEnableLogging;
  }

  @Override
  public int getHDLTimeout() {
    return mHDLTimeout;
  }

  @Override
  public void setHDLTimeout(int mHDLTimeout) {
    this.mHDLTimeout = mHDLTimeout;
  }

  @Override
  public int getHDLFinalLineTimeout() {
    return mHDLFinalLineTimeout;
  }

  @Override
  public void setHDLFinalLineTimeout(int mHDLFinalLineTimeout) {
    this.mHDLFinalLineTimeout = mHDLFinalLineTimeout;
  }

  @Override
  public int getSubmitUpdaterTimeout() {
    return mSubmitUpdaterTimeout;
  }

  @Override
  public void setSubmitUpdaterTimeout(int mSubmitUpdaterTimeout) {
    this.mSubmitUpdaterTimeout = mSubmitUpdaterTimeout;
  }

  public String getFwId() {
    return fwId;
  }

  @Override
  public void setFwId(String fwId) {
    this.fwId = fwId;
  }

  /**
   * A null element gives false; otherwise this is a case-insensitive substring test on the named
   * attribute.
   */
  private boolean filter(Element element, String att, String val) {

    if (element == null)
      return false;
    val = val.toUpperCase();
    if (element.attributes().get(att).toUpperCase().contains(val)) {
      return true;
    }
    return false;
  }

  public Element getElementVerifyStatusTime() {
    return mElementVerifyStatusTime;
  }

  public void setElementVerifyStatusTime(Element mElementVerifyStatusTime) {
    this.mElementVerifyStatusTime = mElementVerifyStatusTime;
  }

  @Override
  public int getVerifyStatusTime() {
    return mVerifyStatusTime;
  }

  @Override
  public void setVerifyStatusTime(int mVerifyStatusTime) {
    this.mVerifyStatusTime = mVerifyStatusTime;
  }
}
