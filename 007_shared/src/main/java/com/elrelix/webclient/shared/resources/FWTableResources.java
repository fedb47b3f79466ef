/*
 * Bundles the images and the fwTable.css stylesheet for data tables: GWT generates the
 * implementation, and TableStyle gives typed access to that sheet's table, header, row and cell
 * class names. Callers reach all of it through the shared INSTANCE.
 */
package com.elrelix.webclient.shared.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;

public interface FWTableResources extends ClientBundle {

	/**
	 * GWT.create runs once, when the interface is initialised, so every caller shares one
	 * generated bundle; call INSTANCE.css().ensureInjected() before using the TableStyle names.
	 */
	public static final FWTableResources INSTANCE = GWT.create(FWTableResources.class);

	@Source("com/elrelix/webclient/shared/resources/images/icons/navigationDark.png")
	ImageResource navigationDark();


	/* Local definitions */

	@Source("com/elrelix/webclient/shared/resources/images/bgDarkGreyDiagonal.png")
	ImageResource bgDarkGreyDiagonal();

	/**
	 * NotStrict lets TableStyle methods without a matching selector in fwTable.css compile instead
	 * of failing the build.
	 */
	@CssResource.NotStrict
	@Source("fwTable.css")
	TableStyle css();

	interface TableStyle extends CssResource {
		String dataTable();

		String dataTableBig();

		String dataTableContent();

		String dataTableHeaderSection();

		String dataTableContentSection();

		String dataTableHeaderRow();

		String dataTableHeaderRowItem();

		String dataTableContentRow();

		String dataTableClickableContentRow();

		String dataTableContentRowWrap();

		String dataTableContentHeadingRow();

		String dataTableOddRow();

		String dataTableEvenRow();

		String dataTableContentRowItem();

		String dataTableContentRowFirstItem();

		String dataTableContentRowLastItem();

		String dataInnerTable();
		String dataInnerTableContentRow();

		String dataInnerTableContentRowFirstItem();

		String dataTableItem();

		String dataTableClickablePanel();
		String dataTableClickableMainPanel();
		String dataTableClickableArrowPanel();
	}
}
