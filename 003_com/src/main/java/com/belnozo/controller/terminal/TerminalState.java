package com.belnozo.controller.terminal;

/**
 * Simple POJO to hold terminal checkbox states and settings.
 */
public class TerminalState {
  private boolean logEnabled = false;
  private boolean showNonPrintable = false;
  private boolean reformatEnabled = false;
  private String breaklineText = "{0x0A}";

  public boolean isLogEnabled() {
    return logEnabled;
  }

  public void setLogEnabled(boolean v) {
    logEnabled = v;
  }

  public boolean isShowNonPrintable() {
    return showNonPrintable;
  }

  public void setShowNonPrintable(boolean v) {
    showNonPrintable = v;
  }

  public boolean isReformatEnabled() {
    return reformatEnabled;
  }

  public void setReformatEnabled(boolean v) {
    reformatEnabled = v;
  }

  public String getBreaklineText() {
    return breaklineText;
  }

  public void setBreaklineText(String s) {
    breaklineText = s != null ? s : "{0x0A}";
  }

  /**
   * Update terminal state from checkbox selections
   * 
   * @param logEnabled Whether log checkbox is checked
   * @param showNonPrintable Whether showNonPrintable checkbox is checked
   * @param reformatEnabled Whether reformat checkbox is checked
   * @param breaklineText The breakline text from the breakline input
   */
  public void updateCheckboxStates(boolean logEnabled, boolean showNonPrintable, boolean reformatEnabled, String breaklineText) {
    this.logEnabled = logEnabled;
    this.showNonPrintable = showNonPrintable;
    this.reformatEnabled = reformatEnabled;
    this.breaklineText = breaklineText != null ? breaklineText : "{0x0A}";
  }
}
