/*
 * Suggestion for a suggest box that also supplies an id, an icon and four text fields for
 * rendering a preview entry.
 */
package com.elrelix.webclient.shared;

import com.elrelix.webclient.shared.ui.icons.FWIconType;
import com.google.gwt.user.client.ui.SuggestOracle;

public interface Preview extends SuggestOracle.Suggestion {
  public String getId();

  public FWIconType getIcon();

  public String getFirstLine();

  public String getSecondLine();

  public String getFooterLeft();

  public String getFooterRight();
}
