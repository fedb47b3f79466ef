/*
 * Gives typed access to the CSS class names of the shared stylesheet: Resources.css() binds this
 * interface to fw.css, and GWT generates an implementation whose every method returns the runtime
 * class name for the selector of the same name. Callers pass these strings to their style-setting
 * calls. The stylesheet must be injected through ensureInjected() on that css() instance before
 * the classes take effect. Because css() is marked NotStrict, a method whose selector is missing
 * from fw.css still compiles instead of failing the build.
 */
package com.elrelix.webclient.shared.resources;

import com.google.gwt.resources.client.CssResource;

public interface FWCssResource extends CssResource {

	/* Background Styles */

	String brand();

	/**
	 * fwInnerTable sits beside a similar dataInnerTable in FWTableResources.TableStyle; the two
	 * belong to different CssResource types, so each is renamed and injected on its own.
	 */
	String fwInnerTable();

	/**
	 * The login names are independent strings, so a variant such as fwLoginPageScaled does not add
	 * fwLoginPage by itself; whether one rule builds on another is decided only in fw.css.
	 */
	String fwLoginPage();
	String fwLoginPageScaled();
	String fwLoginPanel();
	String fwLoginVersionNumber();
	String fwLoginMwcPanel();
	String fwLoginMwcLinkPanel();
	String fwLoginMwcTextPanel();
	String fwMessageBoxContent();

	String headerBackground();


	/* GENERIC STATIC INTERFACE STRUCTURES */

	String toolBar();
	String toolBtn();
	String toolBtnIcon();

	String calendarNavigator();

	/**
	 * These background names match image accessors in Resources and FWTableResources, but they
	 * return only class names; any image comes from the rule fw.css gives each class.
	 */
	String bgDarkGreyDiagonal();
	String bgGreyDiagonal();
	String verticalSeparator();
	String divisorPattern();

	String bgGreenDiagonalTransparent();
	String bgGreyDiagonalTransparent();

	String bgRedDiagonalTransparent();
	String bgDarkRedDiagonalTransparent();
	String bgYellowDiagonalTransparent();

	String fwMenuToggleBar();
	String fwToggleBarText();

	String fwVisualCheckBox();

	/* SEARCH */

	String fwSearchFieldMain();

	String fwSearchFieldIcon();

	String fwSearchMatchingLabel();

	/* GENERIC LIST ITEM */

	String fwItemsBox();
	/**
	 * The list item states (hover, clickable hover, selected, default) are separate names, so a
	 * widget that switches state must remove the old name as well as add the new one, or both
	 * rules apply at once.
	 */
	String fwItems();
	String fwItemsHover();
	String fwItemsHoverClickable();
	String fwItemsSelected();

	String fwItemMenu();
	String fwItemsDefault();

	String fwItemsTitle();
	String fwItemsIcon();

	String fwItemsSubTitle();
	String fwItemsSubIcon();

	String fwItemsFooter();

	String fwItemShortEllipsis();

	// Timing Items
	String fwTimingItems();

	/* ITEM STATUS */

	String badges();
	String badges2();
	String badgesTab();

	/* GENERIC BUTTON */

	String fwButtonText();
	String fwDecoratedButtonText();
	String fwButtonDefaultText();
	String fwButtonTextSmall();

	String fwButtonPressedText();
	String fwButtonPressedTextSmall();

	String fwButtonPlain();

	String fwButtonClickable();
	String buttonSmallBlock();

	String fwRoundedBottom();

	String fwToggleButton();
	String fwNavigationButton();

	String fwIconClickable();

	/* Twitter BootStrap Commonly used */

	String btn();

	String btnDark();
	String btnLight();
	String btnLink();

	String btnSmall();

	String btnSuccess();
	String btnDanger();

	String btnBlock();
	String btnSplit();
	String btnGroup();
	String btnGroupLight();
	String btnGroupDark();
	String btnGroupItem();
	String btnGroupSplit();


	String textLinkTitle();

	String textSuccess();
	String textDanger();

	/* GENERAL FORM */

	String fwForm();
	String fwFormLight();

	String fwFormHeaderFooter();

	String fwFormCenterAlign();
	String fwFormSeparator();

	String fwFormHeaderPanel();

	String header();
	String footer();

	String fwTextBox();

	/* Calendar Popups */

	String fwFormButton();
	String fwFormButtonPlain();
	String fwFormHeader();

	String fwFormLabel();
	String fwFormLabelWarn();

	String fwFormItemReadOnly();

	String fwFormEntry();
	String fwFormEntryWithAction();

	String fwFormTextArea();

	String fwFormFieldSeparator();

	String fwFormFieldHighlight();

	/* Generic Dialog */

	String fwDialogHeader();

	String fwDialogHeaderTitle();

	String fwDialogHeaderSubTitle();

	String fwDialogHeaderItalicSubTitle();

	/* STATS PANEL */

	String fwQuantityPanel();
	String fwQuantityEntry();

	/* TIMING BAR */

	String fwSmallTime();
	String fwSmallTimeSelected();
	String fwSmallTimeReadOnly();

	/* LONG CALENDAR */

	String fwLongForm();

	String fwLongFormDay();

	String fwLongFormTimeLinePast();
	String fwLongFormTimeLine();

	String fwLongFormDayHighlighted();
	String fwLongFormDayTitlePast();
	String fwLongFormDayTitle();
	String fwLongFormDayTitleToday();
	String fwLongFormDayHours();
	String fwLongFormDayHoursWeekEnd();
	String fwLongFormDayHoursHoliday();

	/**
	 * The calling widget decides whether fwLongFormWeekNumberPair, fwLongFormWeekNumberOdd or
	 * fwLongFormWeekNumberSelected applies; the interface only hands out the three names.
	 */
	String fwLongFormWeekNumberPair();
	String fwLongFormWeekNumberOdd();
	String fwLongFormWeekNumberSelected();

	String fwLongFormNavigator();

	String fwLongFormDayTitleSelectedDay();
	String fwLongFormDaySelectedDay();
	String fwLongFormDayHoursSelectedDay();

	String fwLongFormDayHolidayTitle();
	String fwLongFormDayWeekEndTitle();
	String fwLongFormDayWeekEndTitlePast();

	String fwLongFormEventsPanel();

	String fwTimePickerToggleLabel();
	String fwTimePickerToggleLabelDisabled();
	String fwTimePickerContainerSmall();
	String fwTimePickerContainer();
	String fwTimePicker();
	String fwTimePickerSmall();
	String fwTimePickerEntry();
	String fwTimePickerEntryReadOnly();
	String fwTimePickerFont();
	String fwTimePickerFontSmall();
	String fwTimePickerAMTransparent();
	String fwTimePickerPMTransparent();
	String fwDecoratedLabel();
	String fwDecoratedLabelSmall();
	String fwDecoratedLabelTimeUnit();

	String fwDualTimeLabel();

	String fwPrjTodos();

	String fwProjectTodoJobEntry();


	/* Main Search Text Box */

	String fwMainTextBoxWithoutIcon();

	/* Finder */

	String fwFinder();
	String fwFinderRow();
	String fwFinderSelectedRow();
	String fwFinderHoverRow();

	String fwFinderLabel();
	String fwFinderLink();

	/* Time Field */

	String fwTimeBox();

	/* Employee List Header */

	String fwListHeader();
	String fwListSeparator();
	String fwListItemAction();

	/* Org Schedule Panel */

	String fwTodosTitle();
	String fwTodosDetails();

	/* Long Form Appointments */

	String fwLongFormAppointment();

	/* Year Picker */
	String fwCaptionLeftButton();
	String fwCaptionRightButton();
	String fwCaptionButtonContent();
	String fwCaptionLeftButtonDown();
	String fwCaptionRightButtonDown();

	String fwHeaderPanel();
	String fwHeaderPanelEditMode();

	String fwDayPlanHeader();
	String fwDayPlanDateHeader();
	String fwDayPlanDayNoteHeader();
	String fwDayPlanSectionHeader();

	String fwProjectDetailsHeader();
	String fwProjectDetailsSubHeader();
	String fwProjectDetailsButtonsPanel();

	String fwTextArea();
	String fwTextAreaReadOnly();

	String yearHolder();
    String monthHolder();
    String monthPickerButton();
    String monthPickerButtonDisabled();
    String monthPickerButtonSelectedMonth();

	String fwPopupSelectionWindow();

	String fwPopupSelectionWindowArrowTop();
	String fwPopupSelectionWindowArrowBottom();

	String fwPopupSelectionWindowHeader();
	String fwPopupSelectionWindowEmpty();

	String fwWindowFullContentPanel();
	String fwWindowHeaderText();

	String errorPanel();
	String errorPanelText();

	String warningPanel();
	String warningPanelText();

	String preWhiteSpace();

    /* Notes */
    String notePanel();
    String noteHeader();
    String noteTextPanel();
	String noteTextPanelReadOnly();
    String noteTextArea();
	String noteTextAreaReadOnly();

    /* Dark Background */
    String darkenBackground();
    String darkenBackground70();

    /* File Uploader Window */
    String fwWindow();
    String fwWindowContainer();
    String fwWindowContentPanel();

	/* Icon wrapper */
	String iconWrapper();
	String iconWrapperDown();
	String iconWrapperReadOnly();

	String numberPanel();
	String numberSectionPanel();

	String labelImageStack();
	String labelImageStackClickable();

	/* Time Entry page wrappers */

	String teTypesPanel();
	String teFormPanel();
	String teForm();
	String teFormReverseColSize();
	String teFormHeader();
	String teStatusText();
	String teSelectableRow();

	String horizontalDivPanel();
	String horizontalDivPanelFixed();

	String thumbnailImage();

	String imagePopup();

	String css3Ie();
}
