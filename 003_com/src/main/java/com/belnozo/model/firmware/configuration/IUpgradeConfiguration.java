/*
 * Contract for upgrade settings: a logging flag and four integer timeouts, each with a getter and
 * setter, plus the firmware id that DeveloperConfiguration uses to pick per-device timeout
 * defaults.
 */
package com.belnozo.model.firmware.configuration;

public interface IUpgradeConfiguration {
  public void setEnableLogging(boolean mEnableLogging);

  public void setHDLTimeout(int hdlTimeout);

  public void setHDLFinalLineTimeout(int hdlFinalLineTimeout);

  public void setSubmitUpdaterTimeout(int submitUpdaterTimeout);

  public void setVerifyStatusTime(int verifyStatusTime);

  public boolean isEnableLogging();

  public int getHDLTimeout();

  public int getHDLFinalLineTimeout();

  public int getSubmitUpdaterTimeout();

  public int getVerifyStatusTime();
  public void setFwId(String fwId);

}
