/*
 * Main client bundle of the shared module: GWT generates one implementation, exposed as INSTANCE,
 * that serves fw.css through FWCssResource and supplies the loader animations, diagonal background
 * patterns, button pieces and icons as ImageResources. The IMAGES, BUTTONS and ICONS constants
 * build the @Source paths, so each path spells out the full package folder. css() must be injected
 * with ensureInjected() before its class names style anything.
 */
package com.elrelix.webclient.shared.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;

public interface Resources extends ClientBundle {


	/**
	 * Created once and shared by every caller, so the images and the stylesheet are generated and
	 * injected only once per application.
	 */
	public static final Resources INSTANCE = GWT.create(Resources.class);

	/* INSTANCES */

	public static final String IMAGES 	= "com/elrelix/webclient/shared/resources/images/";
	public static final String BUTTONS 	= IMAGES + "buttons/";
	public static final String ICONS 	= IMAGES + "icons/";


	/* CSS */

	@CssResource.NotStrict
	@Source("com/elrelix/webclient/shared/resources/fw.css")
	FWCssResource css();


	/* LOADER */

	@Source(IMAGES + "Animatedloader.gif")
	ImageResource animatedLoader();

	@Source(IMAGES + "Animatedloader_transp.gif")
	ImageResource animatedLoaderTransBg();

	@Source(IMAGES + "AnimatedloaderFinder.gif")
	ImageResource animatedLoaderFinder();

	@Source(IMAGES + "AnimatedLoaderTab.gif")
	ImageResource animatedLoaderTab();

	@Source(IMAGES + "Animatedloader_iconwrap.gif")
	ImageResource animatedLoaderIconWrapper();

	@Source(IMAGES + "Animatedloader_appointment.gif")
	ImageResource animatedLoaderAppointment();

	@Source(IMAGES + "Animatedloader_appointment_whitebg.gif")
	ImageResource animatedLoaderAppointmentWhiteBg();

	/* Background.*/

	@Source(IMAGES + "divisorPattern.png")
	ImageResource divisorPattern();

	@Source(IMAGES + "bgDarkGreyDiagonal.png")
	ImageResource bgDarkGreyDiagonal();

	@Source(IMAGES + "bgGreyDiagonal.png")
	ImageResource bgGreyDiagonal();

	@Source(IMAGES + "bgWhiteGreyDiagonal.png")
	ImageResource bgWhiteGreyDiagonal();


	/* -- Color Transparent Background Themes-- */

	@Source(IMAGES + "bgGreenDiagonal_Transparent.png")
	ImageResource bgGreenDiagonalTransparent();

	@Source(IMAGES + "bgGreyDiagonal_Transparent.png")
	ImageResource bgGreyDiagonalTransparent();

	@Source(IMAGES + "bgRedDiagonal_Transparent.png")
	ImageResource bgRedDiagonalTransparent();

	@Source(IMAGES + "bgDarkRedDiagonal_Transparent.png")
	ImageResource bgDarkRedDiagonalTransparent();

	@Source(IMAGES + "bgYellowDiagonal_Transparent.png")
	ImageResource bgYellowDiagonalTransparent();


	/*** BUTTONS  ***/

	/* Common Buttons */

	@Source(BUTTONS + "butt_grey_SeparatorDotted1px.png")
	ImageResource buttonSeparator();

	@Source(BUTTONS + "buttSmall1piece.png")
	ImageResource buttonSmallBlock();

	@Source(BUTTONS + "buttSmall1pieceGreen.png")
	ImageResource buttonSmallBlockGreen();

	/* Time Picker */

	@Source(BUTTONS + "butt_grey_AM_Transparent.png")
	ImageResource timePickerAMTransparent();

	@Source(BUTTONS + "butt_grey_PM_Transparent.png")
	ImageResource timePickerPMTransparent();

	/* ICONS */

	@Source(IMAGES + "close.png")
	ImageResource close();

	@Source(ICONS + "keyPassword.png")
	ImageResource keyPassword();

	/* Popup Arrows */

	@Source(ICONS + "popup_arrow_up.png")
	ImageResource popupArrowUp();

	@Source(ICONS + "popup_arrow_down.png")
	ImageResource popupArrowDown();

	/* Time Entry */

	@Source(ICONS + "te_fromToArrow@2x.png")
	@ImageResource.ImageOptions(width = 13, height = 26)
	ImageResource teFromToArrow();
}
