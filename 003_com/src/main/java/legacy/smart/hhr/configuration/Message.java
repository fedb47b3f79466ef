/*
 * Used by Configuration (addMessage, getMessage), Device and
 * DeviceMuseo (execMessage) and DeviceManager: a named device command of the configuration file
 * (for example "RestoreDefault"), optionally shown only in developer mode.
 */
package legacy.smart.hhr.configuration;

/** A named command sent to the device as it is. */
public class Message {
    private String name;
    private String cmd;
    private boolean developer;

    public Message() {
    }

    public Message(String name, String cmd, boolean developer) {
        this.name = name;
        this.cmd = cmd;
        this.developer = developer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The command text; "$S..." commands run in service mode (see DeviceMuseo.execMessage). */
    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    /** True for messages kept only in developer mode. */
    public boolean isDeveloper() {
        return developer;
    }

    public void setDeveloper(boolean developer) {
        this.developer = developer;
    }

    @Override
    public String toString() {
        return name + "=" + cmd;
    }
}
