/*
 * Used by JBarcodeReportConfigMuseo: one barcode of the printed
 * configuration: the text printed under it (name), the command it encodes (value), the name of the
 * parameter or message it comes from (nameOriginal, such as ENTER_CONFIG), whether only developers
 * see it, and its size (the length of the command, which bounds how many codes are concatenated).
 */
package legacy.smart.util;

public class BarCodeInfo implements Cloneable {

    private String name = "";
    private String value = "";
    private String nameOriginal = "";
    private boolean developer = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getNameOriginal() {
        return nameOriginal;
    }

    public void setNameOriginal(String nameOriginal) {
        this.nameOriginal = nameOriginal;
    }

    public boolean isDeveloper() {
        return developer;
    }

    public void setDeveloper(boolean developer) {
        this.developer = developer;
    }

    /** The length of the encoded command. */
    public int getSize() {
        return value == null ? 0 : value.length();
    }

    @Override
    public BarCodeInfo clone() {
        try {
            return (BarCodeInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
