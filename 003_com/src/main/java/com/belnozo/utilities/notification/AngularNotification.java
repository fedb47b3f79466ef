/*
 * Shows notifications by running JavaScript in an embedded browser frame, and reads the user's
 * answer back through a Java callback that the page calls. The constructor picks the target page
 * object (headerComponent or productComponent) and registers getNotificationResponseFromAngular on
 * window. Each show overload builds a call to showNotificationByAngular with escaped string
 * arguments and hands it to execute. The callback stores the parsed answer in notificationResult,
 * which execute reads, so for CONFIRM and OPTION the calling thread polls that field until an
 * answer arrives; other types return at once with whatever result is stored.
 */
package com.belnozo.utilities.notification;

import com.belnozo.utilities.Log;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AngularNotification implements NotificationInterface {
    private static final String CLASS_NAME = AngularNotification.class.getSimpleName();
    private Frame frame = null;
    private String component;
    private String notificationId;
    /**
     * Starts as NONE with noShowAgain false. Each accepted answer from the page replaces it and
     * execute reads it, so it is shared between the caller's thread and the thread that runs the
     * callback.
     */
    private volatile NotificationResult notificationResult = new NotificationResult(NotificationResult.responseEnum.NONE, false);

    public AngularNotification(Frame frame, componentEnum component) {
        this.frame = frame;

        // The enum name, e.g. "HEADER"; the callback lowercases it to "header" and stores only
        // answers whose component field contains that text.
        notificationId = component.toString();

        if (component.equals(componentEnum.HEADER)) {
            this.component = "headerComponent";
        } else {
            this.component = "productComponent";
        }

        // If window cannot be read, no callback is registered, and no answer can reach this
        // instance.
        JsObject window = (JsObject) frame.executeJavaScript("window");
        if (window != null) {
            window.putProperty("getNotificationResponseFromAngular", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    // The page always gets an empty string back; the answer travels only through
                    // setResponse.
                    String response = "";

                    // Only the first argument carries the response
                    if (args.length > 0) {
                        Object arg = args[0];
                        Log.info(CLASS_NAME, "notification response = " + arg);

                        try {
                            JSONParser parser = new JSONParser();
                            // The page is expected to send a JSON string such as
                            // {"select":"ok","component":"headerComponent","noShowAgain":false}; a
                            // malformed string is logged and ignored.
                            JSONObject result = (JSONObject) parser.parse((String) arg);

                            String selectStr = (String) result.get("select");
                            String component = (String) result.get("component");
                            if (component.contains(notificationId.toLowerCase())) {
                                NotificationResult.responseEnum select = NotificationResult.responseEnum.NONE;
                                // Select words are matched ignoring case. Any other word leaves
                                // NONE, which a waiting execute treats as no answer yet.
                                switch (selectStr.toLowerCase()) {
                                    case "ok":
                                        select = NotificationResult.responseEnum.OK;
                                        break;

                                    case "confirm":
                                        select = NotificationResult.responseEnum.CONFIRM;
                                        break;

                                    case "cancel":
                                        select = NotificationResult.responseEnum.CANCEL;
                                        break;

                                    case "yes":
                                        select = NotificationResult.responseEnum.YES;
                                        break;

                                    case "no":
                                        select = NotificationResult.responseEnum.NO;
                                        break;
                                }

                                setResponse(new NotificationResult(select, (Boolean) result.get("noShowAgain")));
                            }
                        } catch (ParseException ex) {
                            Log.error(CLASS_NAME, ex.getMessage());
                        }
                    }

                    return response;
                }
            });
        }
    }

    @Override
    public NotificationResult show(TYPE type, String message) {
        String strType = typeToString(type);

        // Arguments in order: type, message, title, size, whether the don't-show-again box is
        // shown, whether it starts checked, and its label. This overload leaves title, size and
        // label empty and hides the box. The call is wrapped in the component's zone.run so that
        // Angular picks up the change.
        String cmd = "window." + component + ".zone.run(() => {window." + component + ".showNotificationByAngular(";
        cmd += "\"" + escapeJavaScriptString(strType) + "\",";
        cmd += "\"" + escapeJavaScriptString(message) + "\",";
        cmd += "\"" + "" + "\",";
        cmd += "\"" + "" + "\",";
        cmd += "false" + ",";
        cmd += "false" + ",";
        cmd += "\"" + "" + "\"";
        cmd += ")});";

        return execute(cmd, type);
    }

    @Override
    public NotificationResult show(TYPE type, String message, String title) {
        String strType = typeToString(type);

        // Same call as the message-only overload, with the escaped title filled in.
        String cmd = "window." + component + ".zone.run(() => {window." + component + ".showNotificationByAngular(";
        cmd += "\"" + escapeJavaScriptString(strType) + "\",";
        cmd += "\"" + escapeJavaScriptString(message) + "\",";
        cmd += "\"" + escapeJavaScriptString(title) + "\",";
        cmd += "\"" + "" + "\",";
        cmd += "false" + ",";
        cmd += "false" + ",";
        cmd += "\"" + "" + "\"";
        cmd += ")});";

        return execute(cmd, type);
    }

    @Override
    public NotificationResult show(TYPE type, String message, sizeEnum size) {
        String strType = typeToString(type);
        String strSize = sizeToString(size);

        // Same call as the message-only overload, with the size text filled in and the title left
        // empty.
        String cmd = "window." + component + ".zone.run(() => {window." + component + ".showNotificationByAngular(";
        cmd += "\"" + escapeJavaScriptString(strType) + "\",";
        cmd += "\"" + escapeJavaScriptString(message) + "\",";
        cmd += "\"" + "" + "\",";
        cmd += "\"" + escapeJavaScriptString(strSize) + "\",";
        cmd += "false" + ",";
        cmd += "false" + ",";
        cmd += "\"" + "" + "\"";
        cmd += ")});";

        return execute(cmd, type);
    }

    @Override
    public NotificationResult show(TYPE type, String message, String title, sizeEnum size) {
        String strType = typeToString(type);
        String strSize = sizeToString(size);

        String cmd = "window." + component + ".zone.run(() => {window." + component + ".showNotificationByAngular(";
        cmd += "\"" + escapeJavaScriptString(strType) + "\",";
        cmd += "\"" + escapeJavaScriptString(message) + "\",";
        cmd += "\"" + escapeJavaScriptString(title) + "\",";
        cmd += "\"" + escapeJavaScriptString(strSize) + "\",";
        cmd += "false" + ",";
        cmd += "false" + ",";
        cmd += "\"" + "" + "\"";
        cmd += ")});";

        return execute(cmd, type);
    }

    @Override
    public NotificationResult show(TYPE type, String message, String title, sizeEnum size, boolean noShowAgain_checked, String noShowAgain_message) {
        String strType = typeToString(type);
        String strSize = sizeToString(size);

        String cmd = "window." + component + ".zone.run(() => {window." + component + ".showNotificationByAngular(";
        cmd += "\"" + escapeJavaScriptString(strType) + "\",";
        cmd += "\"" + escapeJavaScriptString(message) + "\",";
        cmd += "\"" + escapeJavaScriptString(title) + "\",";
        cmd += "\"" + escapeJavaScriptString(strSize) + "\",";
        // Only this overload passes true here, so only it shows the don't-show-again box; the next
        // argument is written as a bare true or false literal.
        cmd += "true" + ",";
        cmd += noShowAgain_checked + ",";
        cmd += "\"" + escapeJavaScriptString(noShowAgain_message) + "\"";
        cmd += ")});";

        return execute(cmd, type);
    }

    @Override
    public String typeToString(TYPE type) {
        String strType = "";

        // ERROR and any value not listed fall to the default and become "Error".
        switch (type) {
            case SUCCESS:
                strType = "Success";
                break;

            case WARNING:
                strType = "Warning";
                break;

            case CONFIRM:
                strType = "Confirm";
                break;

            case INFO:
                strType = "Info";
                break;

            case OPTION:
                strType = "Option";
                break;

            default:
                strType = "Error";
                break;
        }

        return strType;
    }

    @Override
    public String sizeToString(sizeEnum size) {
        String sizeText = "";

        // DEFAULT has no case, so it yields "", and the page receives an empty size.
        switch (size) {
            case SM:
                sizeText = "sm";
                break;

            case LG:
                sizeText = "lg";
                break;

            case XL:
                sizeText = "xl";
                break;

            default:
                sizeText = "";
                break;
        }

        return sizeText;
    }

    /**
     * Backslashes are doubled first; if this ran later, the backslashes added for quotes and
     * control characters would be doubled again. Example: a"b becomes a\"b. Null becomes an empty
     * string. The result is meant to sit inside double quotes, which is how every show overload
     * uses it.
     */
    public static String escapeJavaScriptString(String input) {
        if (input == null) {
            return "";
        }
        return input
                .replace("\\", "\\\\")  // Backslash
                .replace("\"", "\\\"")  // Double quotes
                .replace("\n", "\\n")   // Newline
                .replace("\r", "\\r")   // Carriage return
                .replace("\t", "\\t");  // Tab
    }

    /**
     * Swaps in a new object; a waiting execute sees it on its next poll.
     */
    private void setResponse(NotificationResult value) {
        notificationResult = value;
    }

    /**
     * Runs the script, then for CONFIRM and OPTION blocks the calling thread, checking every 200
     * ms, until the callback stores a result whose select is not NONE. Other types return the
     * stored result at once, which may still hold the answer to an earlier notification.
     */
    private NotificationResult execute(String cmd, TYPE type) {
        boolean waitForAnswer = type.equals(TYPE.CONFIRM) || type.equals(TYPE.OPTION);
        if (waitForAnswer) {
            // Replacing the result before the script runs keeps an answer left over from an
            // earlier notification from ending this wait at once.
            setResponse(new NotificationResult(NotificationResult.responseEnum.NONE, false));
        }

        frame.executeJavaScript(cmd);

        // Confirm and option notifications block until the user answers
        if (waitForAnswer) {
            while (notificationResult.select == NotificationResult.responseEnum.NONE) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    // An interrupt is only logged, and polling continues.
                    Log.error(CLASS_NAME, ex.getMessage());
                }
            }

            if (notificationResult.select != NotificationResult.responseEnum.NONE) {
                return notificationResult;
            }
        }

        return notificationResult;
    }
}
