/*
 * Status event for an SDS package operation. It is always typed SDS_PACKAGE_STATUS, and its value
 * string is the numeric code of an SDSPackageStatus. Besides the base fields it keeps the enum
 * itself and an optional progress percentage. The status is classified by code range (200 to 299
 * success, 400 and up error) or by membership in a fixed set of in-progress states. The getter
 * overrides only delegate to StatusEventContent.
 */
package com.belnozo.model.data.eventContent;

import com.belnozo.model.data.events.EventType;
import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;

public class SDSPackageStatusEventContent extends StatusEventContent {
    private SDSPackageStatus status;
    private int progressPercentage;

    public SDSPackageStatusEventContent(SDSPackageStatus status, String deviceId, String message) {
        // Code 200 becomes the value "200", and a null message is replaced by the status
        // description. Status must be non-null because getCode is called here.
        super(EventType.SDS_PACKAGE_STATUS, String.valueOf(status.getCode()), deviceId, 
              message != null ? message : status.getDescription());
        this.status = status;
        // -1 marks "no progress", which keeps hasProgress false.
        this.progressPercentage = -1; 
    }

    public SDSPackageStatusEventContent(SDSPackageStatus status, String deviceId, String message, Boolean isMessageToPublish) {
        super(EventType.SDS_PACKAGE_STATUS, String.valueOf(status.getCode()), deviceId,
                message != null ? message : status.getDescription(), isMessageToPublish);
        this.status = status;
        this.progressPercentage = -1;
    }

    public SDSPackageStatusEventContent(SDSPackageStatus status, String deviceId, String message, int progressPercentage) {
        // Unlike the other constructors, the message is passed unchanged, so a null message stays
        // null.
        super(EventType.SDS_PACKAGE_STATUS, String.valueOf(status.getCode()), deviceId, message);
        this.status = status;
        // Any int is accepted; values outside 0 to 100 behave like no progress in hasProgress and
        // toString.
        this.progressPercentage = progressPercentage;
    }

    @Override
    public EventType getType() {
        return super.getType();
    }

    @Override
    public String getValue() {
        return super.getValue();
    }

    public SDSPackageStatus getStatus() {
        return status;
    }

    @Override
    public String getDeviceId() {
        return super.getDeviceId();
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    public int getProgressPercentage() {
        return progressPercentage;
    }

    /**
     * Check if this status has progress information
     * @return true if progress percentage is between 0 and 100
     */
    public boolean hasProgress() {
        // Both ends count: 0 and 100 give true, while -1 and 150 give false.
        return progressPercentage >= 0 && progressPercentage <= 100;
    }

    /**
     * Check if status is an error
     * @return true if error code
     */
    public boolean isError() {
        // Codes 300 to 399 are neither errors nor successes under these two checks.
        return status.getCode() >= 400;
    }

    /**
     * Check if status indicates a success
     * @return true if status is in success
     */
    public boolean isSuccess() {
        return status.getCode() >= 200 && status.getCode() < 300;
    }

    /**
     * Check if current status is in progress
     * @return true if processing
     */
    public boolean isInProgress() {
        // Enum constants are compared by identity; any status not in this list counts as not in
        // progress, whatever its code.
        return status == SDSPackageStatus.SDS_IN_PROGRESS ||
               status == SDSPackageStatus.SDS_FIRMWARE_UPDATING ||
               status == SDSPackageStatus.SDS_CONFIG_APPLYING ||
               status == SDSPackageStatus.SDS_PACKAGE_EXTRACTING ||
               status == SDSPackageStatus.SDS_PACKAGE_VALIDATING ||
               status == SDSPackageStatus.SDS_FIRMWARE_WAITING ||
               status == SDSPackageStatus.SDS_CONFIG_WAITING;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SDSPackageStatusEventContent{");
        sb.append("status=").append(status);
        sb.append(", code=").append(status.getCode());
        sb.append(", deviceId='").append(getDeviceId()).append('\'');
        sb.append(", message='").append(getMessage()).append('\'');
        if (hasProgress()) {
            // Progress 45 adds ", progress=45%" just before the closing brace.
            sb.append(", progress=").append(progressPercentage).append("%");
        }
        sb.append('}');
        return sb.toString();
    }
}
