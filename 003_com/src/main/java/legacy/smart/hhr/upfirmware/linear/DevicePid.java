/*
 * The product id a device reports ("0x6699"),
 * tested against the PID list of a firmware file or block.
 */
package legacy.smart.hhr.upfirmware.linear;

import org.apache.commons.lang.StringUtils;

public class DevicePid {
	private final Long pid;

	public DevicePid(String pid) {
		this.pid = parse(pid);
	}

	/** "0x6699", "6699" or "0X6699" as a number; null when it is no hex number. */
	static Long parse(String s) {
		String t = StringUtils.trimToEmpty(s);
		if (t.toLowerCase().startsWith("0x")) {
			t = t.substring(2);
		}
		if (t.isEmpty()) {
			return null;
		}
		try {
			return Long.parseLong(t, 16);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * True when the device PID is one of the PIDs listed (separated by ',', ';' or blanks) by the
	 * firmware. The protocol does not change the rule.
	 */
	public boolean isSupportedIn(String pids, String protocol) {
		return isSupportedIn12(pids, protocol, null);
	}

	/** Same as isSupportedIn, comparing only the bits set in the device's PID mask (1D-1.2). */
	public boolean isSupportedIn12(String pids, String protocol, String pidMask) {
		if (pid == null || pids == null) {
			return false;
		}
		Long mask = parse(pidMask);
		long m = mask == null || mask == 0 ? -1L : mask;
		for (String p : pids.split("[,;\\s]+")) {
			Long v = parse(p);
			if (v != null && (v & m) == (pid & m)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return pid == null ? "null" : String.format("0x%04x", pid);
	}
}
