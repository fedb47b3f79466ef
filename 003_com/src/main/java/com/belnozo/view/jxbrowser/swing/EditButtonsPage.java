/*
 * Shows a modal or modeless Swing dialog that hosts an embedded Chromium page for editing a list
 * of custom buttons, each with a name, a hex command and a prompt byte count. The buttons are read
 * from ConfigProps, with the FRS or HHS set chosen by the constructor flag. openPage builds the
 * dialog and starts loading a local HTML file. When the document finishes loading,
 * onDocumentLoadFinished localizes it, wires the add button and fills the table, one row per
 * button. The OK handler reads the rows back, validates them, saves the serialized list and closes
 * the page, which fires EDIT_BUTTONS_PAGE_CLOSED.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.CustomButton;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.util.JException;
import legacy.smart.util.LRes;

/**
 * Create the edit custom buttons page
 *
 */
public class EditButtonsPage extends Model
{
    private static final String CLASS_NAME = EditButtonsPage.class.getSimpleName();

    /**
     * Property name fired through firePropertyChange from closePage, only when the page closes
     * with code 0, which the OK handler passes after a successful save.
     */
    public static final String EDIT_BUTTONS_PAGE_CLOSED = "EDIT_BUTTONS_PAGE_CLOSED";
    
    private JmProgressMonitor mProgressMonitor = null;
    
    private JDialog mJDialogMain = null;
    
    private Frame mJFrameParent = null;
    
    private JButton mJButtonClose = null;
    private JButton mJButtonOk = null;

    /**
     * Browser taken from ChromiumEngine in initializeComponents and released in closePage; the DOM
     * fields below are taken from its loaded document and are only valid while it is open.
     */
    private Browser mJxBrowser = null;
    private Document mJxDocument = null;
    private Element mJxDocElement = null;
    private Element mJxAddButtonElem = null;
    /**
     * The table's tbody; addButtonToGUI appends rows to it and the OK handler reads rows back from
     * it, so both depend on onDocumentLoadFinished having set it first.
     */
    private Element mJxButtonTableBodyElem = null;

    /**
     * URL of the last document processed; it starts empty, so the first load is always processed.
     */
    private String msURL = "";
    /**
     * When left empty, initializeComponents replaces it with the parent frame's title.
     */
    private String msPageTitle = "";
    
    /**
     * Buttons parsed from the configuration string when the page loads; each entry becomes one
     * table row.
     */
    List<CustomButton> buttons;
    /**
     * true selects the FRS button set in ConfigProps, false selects the HHS set, both when loading
     * and when saving.
     */
    private boolean frs;
    /**
     * Serialized form of the list last saved by the OK handler.
     */
    private String buttonStr = null;

    /**
     * Create the EditPage.
     */
    public EditButtonsPage()
    {
    }

    /**
     * Create the EditPage.
     */
    public EditButtonsPage(Frame parentFrame, boolean hostFrs)
    {
        // The parent frame is used as the dialog owner, for positioning and as the fallback title,
        // so it must be non-null before openPage.
        mJFrameParent = parentFrame;
        frs = hostFrs;
    }

    /**
     * Open the Edit page.
     */
    public void openPage(boolean bModal)
    {
        // The dialog is built on the Swing thread later, so this guard only stops a second build
        // once that runnable has run.
        if (mJDialogMain == null)
        {
            initializeComponents(mJFrameParent, bModal);
        }
    }

    /**
     * Close the edit page.
     */
    public void closePage(int iErrCode)
    {   
        // The browser is closed before the dialog is disposed, and the field is cleared so its DOM
        // references are no longer reached through this page.
        mJxBrowser.close();
        mJxBrowser = null;

        if (mJDialogMain != null)
        {
            mJDialogMain.setVisible(false);
            mJDialogMain.dispose();
            mJDialogMain = null;
        }

        System.gc();
        
        // Code 0 means the OK handler saved the buttons; the Close button and the window close
        // pass 1, so listeners hear only about saves.
        if (iErrCode == 0)
        {
            firePropertyChange(EditButtonsPage.EDIT_BUTTONS_PAGE_CLOSED, null, iErrCode);
        }
    }

    /**
     * Initialize all swing components
     */
    private void initializeComponents(Frame parentFrame, boolean bModal)
    {
        // get a browser instance
        this.mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(SecureUserLevelsPage.class.getName());
        // Without a browser there is nothing to host the page, so construction stops here before
        // any listener or dialog is created.
        if (this.mJxBrowser == null)
        {
            throw new NullPointerException("Secondary browser is null.");
        }

        // Add a listener for when a frame has finished loading.
        this.mJxBrowser.navigation().on(
            LoadFinished.class, 
            event -> onFrameLoadFinised(event));
            
        // Add a listener to detect when a frame document has finished loading HTML
        this.mJxBrowser.navigation().on(
            FrameDocumentLoadFinished.class,
            event -> onDocumentLoadFinished(event));

        // Make sure the UI can only be updated in the swing event thread
        SwingUtilities.invokeLater(() ->
        {
            // Runs on the Swing event thread, while loadUrl below is called at once from the
            // calling thread, so the page may finish loading before the dialog becomes visible.
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            view.dragAndDrop().disable();

            JPanel jPanelFooter = new javax.swing.JPanel();

            mJButtonClose = new javax.swing.JButton();
            mJButtonClose.setText(LRes.getString("HOME_PAGE_CLOSE"));
            mJButtonClose.addActionListener(evt -> jButtonCloseActionPerformed(evt));

            mJButtonOk = new javax.swing.JButton();
            mJButtonOk.setText(LRes.getString("OK_LABEL"));
            mJButtonOk.addActionListener(evt -> jButtonOkActionPerformed(evt));

            // The 697-pixel leading gap, which can grow up to Short.MAX_VALUE, pushes OK and Close
            // to the right edge, with OK placed to the left of Close.
            javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanelFooter);
            jPanelFooter.setLayout(jPanel1Layout);
            jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(697, Short.MAX_VALUE)
                .addComponent(mJButtonOk)
                .addContainerGap()
                .addComponent(mJButtonClose)
                .addContainerGap())
            );
            // A stretchable gap above the buttons keeps them at the bottom of the footer.
            jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup()
                .addComponent(mJButtonOk)
                .addComponent(mJButtonClose))
                .addContainerGap());

            // The browser view fills the center of the panel and the footer with the buttons sits
            // below it.
            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);

            // 1) create the dialog, set the jx browser as the dialog content panel and display
            this.mJDialogMain = new JDialog(parentFrame, bModal);
            
            // msPageTitle is never set to anything else here, so the dialog title comes from the
            // parent frame.
            if (msPageTitle.isEmpty())
            {
                msPageTitle = parentFrame.getTitle();
            }           
            
            this.mJDialogMain.setTitle(msPageTitle);
            this.mJDialogMain.addWindowListener (new WindowAdapter () 
                {
                    @Override
                    public void windowClosing(WindowEvent e)
                    {
                        try
                        {
                            // Closing from the window frame goes through closePage(1), like the
                            // Close button, so the browser is also closed and no save event is
                            // fired.
                            if (!EditButtonsPage.this.mJButtonClose.isEnabled())
                            {
                                e.wait();
                            }
                            else
                            {
                                EditButtonsPage.this.closePage(1);
                            }
                        }
                        catch (InterruptedException ex)
                        {
                            Log.error(CLASS_NAME, ex.getMessage());
                        }
                    }
                });
                
            this.mJDialogMain.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
            this.mJDialogMain.add(panelBody, BorderLayout.CENTER);
            // Fixed 800 by 430 size; the dialog is then centered on the parent frame before it is
            // shown.
            this.mJDialogMain.setSize(800, 430);
            this.mJDialogMain.setLocationRelativeTo(parentFrame);
            this.mJDialogMain.setVisible(true);
        });
        
        // Local path of the page, built from the application data folder plus a relative path
        // passed through TextUtils.addSeparator; the listeners above are already registered, so
        // the load events from this navigation are caught.
        String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/editButtons/index.html");

        // 2) kick off the page navigation
        this.mJxBrowser.navigation().loadUrl(htmlFilePath);
    }
       
    /**
     * Reads every table row in document order and builds a CustomButton from it. The first row
     * that fails a check gets a red border, and the exception leaves forEach and reaches the catch
     * at the end, which shows it. When that happens nothing is saved and the dialog stays open.
     * Only when all rows pass are positions numbered, the list serialized into the FRS or HHS
     * setting, and the page closed with code 0.
     */
    private void jButtonOkActionPerformed (ActionEvent evt)
    {
        try
        {            
            // Rows are collected here first, so a failure partway through leaves the stored
            // configuration untouched.
            List<CustomButton> tempButtons = new ArrayList<>();
            // pull the values out of the elements
            this.mJxButtonTableBodyElem.findElementsById("buttonRow").forEach(elmNavItem ->
                {
                    // get the nameInput element
                    Element nameElem = elmNavItem.findElementById("nameInput").get();
                    
                    // get the commandInput element
                    Element commandElem = elmNavItem.findElementById("commandInput").get();

                    // get the promptForNBytesInput element
                    Element promptForNBytesElem = elmNavItem.findElementById("promptForNBytesInput").get();
                   
                    // get the nameInput element as a string
                    String name = getElementText(elmNavItem.findElementById("nameInput").get());
                    // An empty name stops the save.
                    if (name.length() == 0)
                    {
                        setErrorColor(nameElem);
                        throw new RuntimeException(LRes.getString("ACT_CUSTOM_BUTTONS_ERROR_EMPTY_FIELD"));
                    }
                    
                    // pos holds the index of the first ';' or, when there is none, of the first
                    // newline. For example "a;b" gives pos 1, and the message shows ';'.
                    int pos = 0;
                    // detect illegal chars: semicolon (";") and newLine ("\n")
                    if (((pos = name.indexOf(';')) != -1) || ((pos = name.indexOf('\n')) != -1))
                    {
                        setErrorColor(nameElem);
                        throw new RuntimeException(MessageFormat.format(
                            LRes.getString("ACT_CUSTOM_BUTTONS_ERROR_NAME_ILLEGAL_CH"), name.charAt(pos)));
                    }
                    
                    // get the commandInput element as a string
                    String command = getElementText(elmNavItem.findElementById("commandInput").get()).toLowerCase();
                    // The command was lower-cased above, so "0A1B" becomes "0a1b". It must be
                    // non-empty, contain only hex digits, and have an even length so that it
                    // splits into whole bytes: "abc" fails the length check.
                    if (command.length() == 0)
                    {
                        setErrorColor(commandElem);
                        throw new RuntimeException(LRes.getString("ACT_CUSTOM_BUTTONS_ERROR_EMPTY_FIELD"));
                    }
                    if (!command.matches("[0123456789abcdef]+"))
                    {
                        setErrorColor(commandElem);
                        throw new RuntimeException(LRes.getString("ACT_CUSTOM_BUTTONS_ERROR_COMMAND_ILLEGAL_CH"));
                    }
                    if (command.length() % 2 != 0)
                    {
                        setErrorColor(commandElem);
                        throw new RuntimeException(LRes.getString("ACT_CUSTOM_BUTTONS_ERROR_ODD_COMMAND"));
                    }

                    // get the promptForNBytesInput element as an int
                    String promptForNBytesStr = getElementText(elmNavItem.findElementById("promptForNBytesInput").get());
                    // The count must be non-empty and parse as an int; a NumberFormatException is
                    // rethrown after marking the field red, so the outer catch shows it like the
                    // other errors.
                    if (promptForNBytesStr.length() == 0)
                    {
                        setErrorColor(promptForNBytesElem);
                        throw new RuntimeException(LRes.getString("ACT_CUSTOM_BUTTONS_ERROR_EMPTY_FIELD"));
                    }
                    int promptForNBytes;
                    try
                    {
                        promptForNBytes = Integer.parseInt(promptForNBytesStr);
                    }
                    catch (Exception ex1)
                    {
                        setErrorColor(promptForNBytesElem);
                        throw ex1;
                    }

                    // The position is given as 0 here and replaced in the loop below.
                    tempButtons.add(new CustomButton(name, command, promptForNBytes, 0));
                });

                // Positions follow table order after any moves, so three rows get 0, 1 and 2.
                int position = 0;
                for (CustomButton button : tempButtons)
                {
                    button.setPosition(position);
                    ++position;
                }

                this.buttonStr = CustomButton.convertCustomButtonsToString(tempButtons);
                // The same flag that chose which set was loaded chooses which set is written.
                if (this.frs)
                {
                    ConfigProps.get().setFRSCustomButtons(buttonStr);
                }
                else
                {
                    ConfigProps.get().setHHSCustomButtons(buttonStr);
                }
                
                closePage(0);
        }
        catch (Exception ex)
        {
            // Any validation or save error is shown to the user, and the dialog stays open for
            // correction.
            JException.showException (ex);
        }
    }

    /**
     * Handle close button press.
     */
    private void jButtonCloseActionPerformed(ActionEvent evt)
    {
        closePage(1);
    }
    
    /**
     * Handler for when a frame has finished loading.
     */
    private void onFrameLoadFinised(LoadFinished event)
    {       
    }
    
    /**
     * Add event handlers for the elements in the page using the event FrameDocumentLoadFinished.
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event)
    {
        try
        {
            // The URL of the browser's current page, used as the key for the check below.
            String sURL = event.navigation().browser().url();
            
            // skip a page that has already been processed
            if (msURL.equalsIgnoreCase(sURL))
            {
                // The handler may fire more than once for the same page, and returning here stops
                // the rows and listeners from being added twice. The comparison ignores case.
                return;
            }

            msURL = sURL;
            
            event.frame().document().ifPresent(document -> 
            {
                // The document is kept so that addButtonToGUI and swapRows can create new elements
                // in it.
                mJxDocument = document;
                
                document.documentElement().ifPresent(documentElement ->
                {
                    mJxDocElement = documentElement;
                    
                    if (!ChromiumEngine.getInstance().IsDeveloperMode())
                    {
                        // hide the dev mode only components
                        mJxDocElement.findElementsById("devMode").forEach(
                            devMode -> {
                                // The style attribute is overwritten, so any inline style already
                                // on these elements is lost.
                                devMode.attributes().put("style", "display:none");
                            });
                    }

                    // localize the GUI
                    localizeGUI(documentElement);

                    // hang on to the add button element and set an event listener
                    mJxDocElement.findElementById("btnAddButton").ifPresent(element -> 
                    {
                        mJxAddButtonElem = element;
                    });
                    // A click listener is added only when none is present, so the button never
                    // ends up with two listeners that would each add a row.
                    if (mJxAddButtonElem.eventListeners(EventType.CLICK, false).size() == 0)
                    {
                        // Passing null makes addButtonToGUI add an empty row.
                        mJxAddButtonElem.addEventListener(EventType.CLICK, clickEvent ->
                            {
                                addButtonToGUI(null);
                            }, false);
                    }

                    // get the button table body element
                    mJxDocElement.findElementByTagName("tbody").ifPresent(element -> 
                    {
                        mJxButtonTableBodyElem = element;
                    });

                    // populate any exiting buttons from the string
                    try
                    {
                        // The stored string for the selected set is parsed and each button is
                        // appended as a row, in list order.
                        if (this.frs)
                        {
                            this.buttons = CustomButton.convertStringToCustomButtons(ConfigProps.get().getFRSCustomButtons());
                        }
                        else
                        {
                            this.buttons = CustomButton.convertStringToCustomButtons(ConfigProps.get().getHHSCustomButtons());
                        }

                        for (CustomButton button : this.buttons)
                        {
                            addButtonToGUI(button);
                        }
                    }
                    catch (Exception ex1)
                    {
                        // A parse or row failure is only logged; rows added before it stay in the
                        // table.
                        Log.error(CLASS_NAME, ex1.getMessage());
                    }
                });
            });
        }
        catch (Exception ex)
        {
            // Errors while handling the load are logged rather than passed to the browser's event
            // thread.
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    /**
     * Replaces the text of the add button and the three column headers with localized strings; any
     * element missing from the page is skipped.
     */
    private void localizeGUI(Element docElement)
    {
        if (docElement == null)
        {
            return;
        }

        docElement.findElementById("btnAddButton").ifPresent(btnElement -> 
        {
            btnElement.innerHtml(LRes.getString("ACT_CUSTOM_BUTTONS_ADD_BUTTON"));
        });

        docElement.findElementById("buttonNameHeader").ifPresent(btnElement -> 
        {
            btnElement.innerHtml(LRes.getString("ACT_CUSTOM_BUTTONS_BUTTON_NAME"));
        });
        
        docElement.findElementById("commandHeader").ifPresent(btnElement -> 
        {
            btnElement.innerHtml(LRes.getString("ACT_CUSTOM_BUTTONS_COMMAND"));
        });

        docElement.findElementById("promptForNBytesHeader").ifPresent(btnElement -> 
        {
            btnElement.innerHtml(LRes.getString("ACT_CUSTOM_BUTTONS_PROMPT_FOR_BYTES"));
        });
    }

    /**
     * Get an element's value as a string.  If the element is an input, the "value" field is returned.
     * If the element is a label, textContent is returned.
     */
    private String getElementText(Element element)
    {
        // A null element reads as empty, which the OK handler treats as an empty field.
        if (element == null)
        {
            return "";
        }

        String text = "";
        // The element kind is taken from its XPath. Text inputs return their live value, labels
        // return their text content, and anything else gives an empty string.
        String xPath = element.xPath();

        if (xPath.contains("input") && element.attributes().get("type").equalsIgnoreCase("text"))
        {
            text = ((InputElement)element).value();
        }
        else if (xPath.contains("label"))
        {
            text = element.textContent();
        }

        return text;
    }

    /**
     * Escape a value so it can be placed inside a quoted HTML attribute.
     */
    private static String escapeHtmlAttribute(String value)
    {
        String text = String.valueOf(value);
        // '&' is replaced first so the entities added by the later replacements are not escaped
        // again. For example, a"b becomes a&quot;b.
        return text.replace("&", "&amp;")
                   .replace("\"", "&quot;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;");
    }

    /**
     * Appends one row to the table: move up and move down images, name, command and prompt inputs,
     * and a delete image. Values are filled in from btn, or left blank when btn is null. Every row
     * shares the id buttonRow and the same input ids; the OK handler finds rows by that id and
     * looks up each input within its own row.
     */
    private void addButtonToGUI(CustomButton btn)
    {
        String newButtonTxt = "<td style=\"width:40px\"><input class=\"moveUpButton\" id=\"moveUpButton\" type=\"image\" src=\"../assets/images/move-up.svg\" height=15 width=15><input class=\"moveDownButton\" id=\"moveDownButton\" type=\"image\" src=\"../assets/images/move-down.svg\" height=15 width=15></td>";
        
        if (btn != null)
        {
            // The name and command are escaped because they go inside quoted value attributes; the
            // prompt count is an int and is added as is.
            newButtonTxt = newButtonTxt + "<td><input id=\"nameInput\" type=\"text\" value=\"" + escapeHtmlAttribute(btn.getName()) + "\"></input></td>" +
                                          "<td><input id=\"commandInput\" type=\"text\" value=\"" + escapeHtmlAttribute(btn.getCommand()) + "\"></input></td>" + 
                                          "<td><input id=\"promptForNBytesInput\" type=\"text\" value=\"" + btn.getPromptForNBytes() + "\"></input></td>";
        }
        else
        {
            newButtonTxt = newButtonTxt + "<td><input id=\"nameInput\" type=\"text\"></input></td>" +
                                          "<td><input id=\"commandInput\" type=\"text\"></input></td>" + 
                                          "<td><input id=\"promptForNBytesInput\" type=\"text\"></input></td>";
        }
        
        newButtonTxt = newButtonTxt + "<td style=\"width:40px\"><input id=\"deleteButton\" type=\"image\" src=\"../assets/images/delete-red.svg\" height=20 width=20></td>";

        // Create a new row in the table
        Element row = mJxDocument.createElement("tr");
        // The id set here is what the OK handler searches for, so a row without it would not be
        // saved.
        row.attributes().put("id", "buttonRow");
        row.innerHtml(newButtonTxt);
        // The row is added to the page before its listeners are attached; the lookups below search
        // only inside this row.
        mJxButtonTableBodyElem.appendChild(row);

        // Add the new event listeners
        row.findElementById("deleteButton").ifPresent(deleteBtn -> 
        {
            // The listener holds on to its own row, so deleting always removes the row whose icon
            // was clicked.
            deleteBtn.addEventListener(EventType.CLICK, clickEvent ->
            {
                String msgConfirm = LRes.getString("ACT_CUSTOM_BUTTONS_DELETE_CONFIRM");                             
                int selection = JOptionPane.showConfirmDialog(null, msgConfirm, "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);        
                // JOptionPane.OK_OPTION and YES_OPTION have the same value, so choosing Yes
                // removes the row.
                if (selection == JOptionPane.OK_OPTION) 
                {
                    row.parent().get().removeChild(row);
                }
            }, false);
        });
        row.findElementById("moveUpButton").ifPresent(moveUpBtn -> 
        {
            moveUpBtn.addEventListener(EventType.CLICK, clickEvent ->
            {
                // A row with no previous sibling does nothing on move up; otherwise it trades
                // places with that sibling.
                if (row.previousSibling().isPresent())
                {
                    swapRows(row.previousSibling().get(), row);
                }
            }, false);
        });
        row.findElementById("moveDownButton").ifPresent(moveDownBtn -> 
        {
            moveDownBtn.addEventListener(EventType.CLICK, clickEvent ->
            {
                // A row with no next sibling does nothing on move down; otherwise it trades places
                // with that sibling.
                if (row.nextSibling().isPresent())
                {
                    swapRows(row, row.nextSibling().get());
                }
            }, false);
        });
    }

    /**
     * Swaps two nodes by way of two temporary div placeholders, so neither node has to be inserted
     * next to the other. For rows A and B, A and B are first replaced by holders hA and hB, giving
     * hA, hB. Then hA is replaced by B and hB by A, giving B, A.
     */
    private void swapRows(Node topRow, Node bottomRow)
    {
        Element topHolder = mJxDocument.createElement("div");
        Element bottomHolder = mJxDocument.createElement("div");

        topRow.parent().get().replaceChild(topHolder, topRow);
        bottomRow.parent().get().replaceChild(bottomHolder, bottomRow);
        topHolder.parent().get().replaceChild(bottomRow, topHolder);
        bottomHolder.parent().get().replaceChild(topRow, bottomHolder);
    }

    private void setErrorColor(Element input)
    {
        // The whole style attribute is replaced with a red border.
        input.attributes().put("style", "border-color:#f00");
    }
}
