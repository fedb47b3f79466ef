/*
 * Holds one device's identity and connection data plus a list of child devices, and renders the
 * whole tree as indented text tables. The constructor replaces every missing value with an empty
 * one, so getters and the renderer read fields without null checks. Children are attached
 * afterwards, through setChildren or by adding to the list that getChildren returns.
 */
package com.belnozo.model.sds.device;

import com.belnozo.model.device.DeviceType;

import java.util.ArrayList;
import java.util.List;

public class DeviceDTO {
    private List<String> connectionStrings;
    private String productName;
    private String model;
    private String configId;
    private String fwVersion;
    private String id;
    private String serialNumber;
    private String family;
    private String activeInterface;
    /**
     * Starts as an empty mutable list, so a device without children prints no Children section and
     * callers can add entries through getChildren.
     */
    private List<DeviceDTO> children = new ArrayList<>();

    public DeviceDTO(List<String> connectionStrings, String productName, String model, String configId, String fwVersion, String id, String serialNumber,
            DeviceType deviceFamily, String activeInterface) {
        // The caller's list is stored by reference, not copied, so later changes to it show up
        // here.
        this.connectionStrings = connectionStrings != null ? connectionStrings : new ArrayList<>();
        this.productName = productName != null ? productName : "";
        this.model = model != null ? model : "";
        this.configId = configId != null ? configId : "";
        this.fwVersion = fwVersion != null ? fwVersion : "";
        this.id = id != null ? id : "";
        this.serialNumber = serialNumber != null ? serialNumber : "";
        // Only the family is converted, via DeviceType's toString, so the stored value is whatever
        // text that method yields.
        this.family = deviceFamily != null ? deviceFamily.toString() : "";
        this.activeInterface = activeInterface != null ? activeInterface : "";
    }

    public List<String> getConnectionStrings() {
        return connectionStrings;
    }

    public String getProductName() {
        return productName;
    }

    public String getConfigId() {
        return configId;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getId() {
        return id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public List<DeviceDTO> getChildren() {
        return children;
    }

    public void setChildren(List<DeviceDTO> children) {
        this.children = children;
    }

    public String getModel() {
        return model;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getActiveInterface() {
        return activeInterface;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    private String toString(int level) {
        // Two spaces per nesting level: a device at level 2 gets four leading spaces on its
        // header, separator and every row.
        String padding = "  ".repeat(level);
        String header = String.format("%s%-20s | %-30s", padding, "Property", "Value");
        // 53 dashes match the row width: a 20-character label, the three-character " | " divider
        // and a 30-character value column; longer values run past the rule rather than being cut.
        String separator = padding + "-".repeat(53);
        String properties = String.join("\n",
                String.format("%s%-20s | %-30s", padding, "ID", id),
                String.format("%s%-20s | %-30s", padding, "Product Name", productName),
                String.format("%s%-20s | %-30s", padding, "Model", model),
                String.format("%s%-20s | %-30s", padding, "ConfigID", configId),
                String.format("%s%-20s | %-30s", padding, "Serial Number", serialNumber),
                String.format("%s%-20s | %-30s", padding, "Firmware Version", fwVersion),
                String.format("%s%-20s | %-30s", padding, "Family", family),
                String.format("%s%-20s | %-30s", padding, "Connection", connectionStrings.toString()),
                String.format("%s%-20s | %-30s", padding, "Interface", activeInterface.toString()));

        StringBuilder sb = new StringBuilder();
        sb.append("\n").append(header).append("\n")
                .append(separator).append("\n")
                .append(properties).append("\n")
                .append(separator);

        // Each child renders its own full table one level deeper, starting with its own newline,
        // so the recursion produces a depth-indented tree.
        if (!children.isEmpty()) {
            sb.append("\n").append(padding).append("Children:");
            for (DeviceDTO child : children) {
                sb.append(child.toString(level + 1));
            }
        }
        return sb.toString();
    }
}
