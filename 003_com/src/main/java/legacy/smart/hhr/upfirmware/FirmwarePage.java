/*
 * One firmware block of a DFW file (application
 * or boot), with its component id, PID, SAP number, label and hex pages. The upgrade marks it
 * selected, processed, to be upgraded or discarded.
 */
package legacy.smart.hhr.upfirmware;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.upfirmware.hex.HexPage;

public class FirmwarePage {
	/** Chosen for sending (by the user, a macro or the -block option). */
	public boolean isSelected = true;
	/** PID check for this block. */
	public boolean checkPID = true;

	private int index;
	private String id;
	private String pid;
	private String sapNumber;
	private String labelBlock;
	private String developer_only = "false";
	private String blockVersion12 = "";
	private String blockVersion101 = "";
	private final List<HexPage> hPages = new ArrayList<HexPage>();

	private boolean processed = false;
	private boolean toBeUpgraded = false;
	private String discardReason = null;

	public FirmwarePage(int index, String id, String pid, String sapNumber, String labelBlock) {
		this.index = index;
		this.id = id;
		this.pid = pid;
		this.sapNumber = sapNumber;
		this.labelBlock = labelBlock;
	}

	/** Position of the block in the file, over application and boot blocks together. */
	public int getIndex() {
		return index;
	}

	public String getId() {
		return id;
	}

	public String getPid() {
		return pid;
	}

	public String getSapNumber() {
		return sapNumber;
	}

	public String getLabelBlock() {
		return labelBlock;
	}

	public String getDeveloper_only() {
		return developer_only;
	}

	public void setDeveloper_only(String developer_only) {
		this.developer_only = developer_only == null ? "false" : developer_only;
	}

	public String getBlockVersion12() {
		return blockVersion12;
	}

	public void setBlockVersion12(String blockVersion12) {
		this.blockVersion12 = blockVersion12 == null ? "" : blockVersion12;
	}

	public String getBlockVersion101() {
		return blockVersion101;
	}

	public void setBlockVersion101(String blockVersion101) {
		this.blockVersion101 = blockVersion101 == null ? "" : blockVersion101;
	}

	public List<HexPage> getHPages() {
		return hPages;
	}

	/** Blocks of all hex pages. */
	public int getNumBlock() {
		int n = 0;
		for (HexPage hp : hPages) {
			n += hp.getNumBlock();
		}
		return n;
	}

	public boolean getProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public boolean getToBeUpgraded() {
		return toBeUpgraded;
	}

	public void setToBeUpgraded(boolean toBeUpgraded) {
		this.toBeUpgraded = toBeUpgraded;
	}

	public String getDiscardReason() {
		return discardReason;
	}

	public void setDiscardReason(String discardReason) {
		this.discardReason = discardReason;
	}

	@Override
	public String toString() {
		return labelBlock + "[" + index + "] id=" + id + " pid=" + pid + " sap=" + sapNumber;
	}
}
