/*
 * Builds a tree of device details from a flat list of telemetry parameters. The public constructor
 * passes each parameter to mapTelemetry. Root-device parameters fill the serial, config id,
 * firmware and model, and "h" parameters reserve empty FRS-linked children by position id.
 * Gradle-linked parameters go into a child keyed by their device id, and are first retyped to
 * ROOT_DEVICE so the same switch fills that child's fields. The id is copied from the serial
 * number after all parameters are mapped.
 */
package com.belnozo.model.data.telemetry;

import com.belnozo.utilities.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class InfoCommand {

    private DeviceNodeType nodeType;
    private String id;
    private String serialNumber;
    private String configId;
    private String firmwareRelease;
    private String model;
    private LinkedHashMap<String, InfoCommand> children = new LinkedHashMap<>();

    public InfoCommand(List<TelemetryParameter> telemetries, DeviceNodeType deviceNodeType) {
        this.nodeType = deviceNodeType;
        // The copy is shallow: mapTelemetry retypes some of these same parameter objects, and the
        // caller sees that change.
        List<TelemetryParameter> telemetryParameters = telemetries.stream().collect(Collectors.toList());
        for (TelemetryParameter telemetry : telemetryParameters) {
            mapTelemetry(telemetry);
        }
        // Stays null when no "S" root-device parameter was given.
        this.id = serialNumber;
    }

    private InfoCommand(DeviceNodeType nodeType) {
        this.nodeType = nodeType;
    }

    public String toTagString(String prefix) {
        return prefix + "id:" + this.serialNumber + "<!>" + "firmwareRelease:" + this.firmwareRelease + "<!>" + "configId:" + this.configId + "<!>" + "topModelNumer:" + this.model + "<!>" + "children:" + this.children.size() + "<!>";
    }

    private void mapTelemetry(TelemetryParameter telemetry) {
        if (telemetry.getType().equals(DeviceNodeType.ROOT_DEVICE)) {
            switch (telemetry.getPropertyId()) {
                case "S":
                    // Each property keeps its first value; later duplicates are ignored.
                    if (serialNumber == null) {
                        serialNumber = telemetry.getValue();
                    }
                    break;
                case "C":
                    if (configId == null) {
                        configId = TextUtils.formatConfigId(telemetry.getValue());
                    }
                    break;
                case "A":
                    if (firmwareRelease == null) {
                        firmwareRelease = telemetry.getValue();
                    }
                    break;
                case "M":
                    if (model == null) {
                        model = telemetry.getValue();
                    }
                    break;
                // Only the top-level node creates these children, because children are built with
                // other node types.
                case "h":
                    // the value is the position id of a child of the root device
                    if (nodeType.equals(DeviceNodeType.ROOT_DEVICE)) {
                        String childId = telemetry.getValue();
                        try {
                            int positionId = Integer.parseInt(childId);
                            // For example "3" adds key "3" with an empty FRS-linked node, while
                            // "0" or "-1" adds nothing. "x" throws a NumberFormatException that is
                            // printed and ignored. A repeated id replaces the earlier child and
                            // anything already mapped into it.
                            if (positionId > 0) {
                                //preallocate an empty InfoCommand representing the child
                                children.put(childId, new InfoCommand(DeviceNodeType.FRS_LINKED_DEVICE));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (telemetry.getType().equals(DeviceNodeType.GRADLE_LINKED_DEVICE)) {
            if (children != null && children.size() > 0) {
                // Loops over a copy of the keys because addNewGradleLinked may add to the map
                // during the loop.
                for (String key : new ArrayList<String>(this.getChildren().keySet())) {
                    InfoCommand childInfo = this.getChildren().get(key);
                    if (childInfo == null) {
                        addNewGradleLinked(telemetry);
                    } else if (key.equals(telemetry.getDeviceId())) {
                        // When children exist, a parameter is recorded only in the child whose key
                        // equals its device id; with no matching key a new child is added below.
                        telemetry.setType(DeviceNodeType.ROOT_DEVICE);
                        childInfo.mapTelemetry(telemetry);
                    }
                }
                if (!children.containsKey(telemetry.getDeviceId())) {
                    addNewGradleLinked(telemetry);
                }
            } else {
                // no children known yet: add the telemetry as a gradle linked device
                addNewGradleLinked(telemetry);
            }
        }
    }

    /**
     * The new child's id is the parameter's device id, not a serial number; putting it replaces
     * any child already under that id.
     */
    private void addNewGradleLinked(TelemetryParameter telemetryParameter) {
        InfoCommand childInfo = new InfoCommand(DeviceNodeType.GRADLE_LINKED_DEVICE);
        childInfo.id = telemetryParameter.getDeviceId();
        telemetryParameter.setType(DeviceNodeType.ROOT_DEVICE);
        childInfo.mapTelemetry(telemetryParameter);
        children.put(telemetryParameter.getDeviceId(), childInfo);
    }

    public String getId() {
        return id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getConfigId() {
        return configId;
    }

    public String getFirmwareRelease() {
        return firmwareRelease;
    }

    public String getModel() {
        return model;
    }

    public LinkedHashMap<String, InfoCommand> getChildren() {
        return children;
    }

    public DeviceNodeType getNodeType() {
        return nodeType;
    }

    /**
     * Returns a new insertion-ordered map holding the same child objects; the merge function never
     * fires because the source keys are unique.
     */
    public LinkedHashMap<String, InfoCommand> getChildrenByNodeType(DeviceNodeType type) {
        return this.children.entrySet()
                .stream()
                .filter(entry -> entry.getValue() != null && entry.getValue().getNodeType() == type)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }
}
