package legacy.smart.hhr.ule;

import com.belnozo.utilities.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.PackParameter;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;

public class ULE_AF {

	private final static String CLASS_NAME = ULE_AF.class.getSimpleName();
	private static String smartAF = FileUtil.barcodeTempDir + "smartAF.txt";
	private static String companyAF = FileUtil.barcodeTempDir + "companyAF.txt";
	private static String smartULE = FileUtil.barcodeTempDir + "smartULE.ule";

	private static String[] advFormatEnables = { "AdvFormat1", "AdvFormat2", "AdvFormat3", "AdvFormat4",
			"ConcatenationEnable", "CharacterReplacement1.Enabled", "CharacterReplacement2.Enabled",
			"CharacterReplacement3.Enabled", "CharacterReplacement4.Enabled", "FieldAdjustment1.Enable",
			"FieldAdjustment2.Enable", "FieldAdjustment3.Enable", "FieldAdjustment4.Enable", "DriverLicense.Enable" };

	public static void main(String[] args) throws Exception {

		String fileADV = "AdvFmtConfig3.txt";
		String fileULE = "OutScript3.ule";

		System.exit(0);
	}

	public static List<Parameter> getUleParameters(Configuration conf) {
		List<Parameter> list = new ArrayList<Parameter>();
		PackParameter advParameter = (PackParameter) conf.getParameterByName("ADV");
		if (advParameter != null) {
			for (Object o : advParameter.getChildParameters()) {
				Parameter p = (Parameter) o;
				list.add(p);
			}
		}
		for (String advFormatS : advFormatEnables) {
			Parameter advFormat = conf.getParameterByName(advFormatS);
			if (advFormat != null)
				list.add(advFormat);
		}
		return list;
	}

	public static void uleOnChange(final Configuration conf) {

		final List<Parameter> list = new ArrayList<Parameter>();
		PackParameter advParameter = (PackParameter) conf.getParameterByName("ADV");
		if (advParameter != null) {
			for (Object o : advParameter.getChildParameters()) {
				Parameter p = (Parameter) o;
				list.add(p);
			}
		}
		for (String advFormatS : advFormatEnables) {
			Parameter advFormat = conf.getParameterByName(advFormatS);
			if (advFormat != null)
				list.add(advFormat);
		}

		PropertyChangeListener listener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				Parameter param = (Parameter) evt.getNewValue();
				if (list.contains(param)) {
					try {
						makeUleFromAF(conf, null);
					} catch (Exception ex) {
						Log.error(CLASS_NAME, ex.getMessage());
					}
				}
			}

		};
		conf.addPropertyChangeListener("PARAM_CHANGE", listener);

	}

	public static String makeUleFromAF(final Configuration conf, String oldUle) throws Exception {
		boolean uleFromADV = false;
		for (String advFormatS : advFormatEnables) {
			Parameter advFormat = conf.getParameterByName(advFormatS);
			if (advFormat != null) {
				if ("01".equals(advFormat.getActualValue())) {
					uleFromADV = true;
					break;
				}
			}
		}
		if (!uleFromADV) {
			if (oldUle == null || oldUle.contains("$C")) {
			} else {
				return null;
			}
		}
		String _uleForConversion = getAFForConversion(conf);
		return af2ule(_uleForConversion);
	}

	public static void makeAFFromUle(final Configuration conf, String ule) throws Exception {
		String af = ule2af(ule);
		setValueParamByAFConversion(conf, af);
	}

	private static void setValueParamByAFConversion(Configuration conf, String af) {

		PackParameter advParameter = (PackParameter) conf.getParameterByName("ADV");
		if (advParameter != null) {
			for (Object o : advParameter.getChildParameters()) {
				Parameter p = (Parameter) o;
				p.setActualValue(p.getDefaultValue());
				p.setDeviceValue(p.getDefaultValue());
			}
		}
		for (String advFormatS : advFormatEnables) {
			Parameter advFormat = conf.getParameterByName(advFormatS);
			if (advFormat != null)
				advFormat.setActualValue("00");
		}
		if (StringUtils.isBlank(af)) {
			return;
		}
		af = af.trim();
		String[] cmds = StringUtils.split(af, "\n");
		String[] paramAdv = { "_ADV1", "_ADV2", "_ADV3", "_ADV4" };
		for (String cmd : cmds) {
			if (StringUtils.isNotBlank(cmd) && cmd.startsWith("$C")) {
				cmd = cmd.substring(2);
				String pCode = cmd.substring(0, 4);
				String pValue = cmd.substring(4);
				pCode = StringUtils.trim(pCode);
				pValue = StringUtils.trim(pValue);
				if (conf != null) {
					Parameter param = conf.getParameterByCode(pCode);
					if (param != null) {
						param.setActualValue(pValue);
						param.setDeviceValue(pValue);
					}
				}
			}
		}
		if (conf != null) {
			for (String pCodeADV : paramAdv) {
				Parameter paramADV = conf.getParameterByCode(pCodeADV);
				if (paramADV != null) {
					paramADV.setActualValue(af);
					paramADV.setDeviceValue(af);
				}
			}
		}
	}

	private static String getAFForConversion(final Configuration conf) throws Exception {
		String af = StringUtils.EMPTY;
		PackParameter advParameter = (PackParameter) conf.getParameterByName("ADV");
		if (advParameter != null) {
			for (Object o : advParameter.getChildParameters()) {
				Parameter p = (Parameter) o;
				if (!p.isEnableState())
					continue;

				if (p.getName().startsWith("AdvancedFormatting")) {
					af += p.getCmdValue() + "\n";
				} else {
					if (p.isActualValueNotDefault()) {
						af += "$C" + p.getCmdValue() + "\n";
					}
				}
			}
		}
		// terminate with EOT
		af += "\u0004";
		return af;
	}

	private static String oldUle = null;

	private static String af2ule(String af) throws Exception {
		FileUtil.writeEntireFile(smartAF, af);
		String cmd = "af2ule.bat " + smartAF + " " + smartULE;
		String ule = StringUtils.EMPTY;
		Process p;
		boolean AFtoULE = ARes.getBoolean("AFtoULE");
		if (AFtoULE) {
			p = runScript(cmd);
			ule = FileUtil.readFully(smartULE);
			if (oldUle != null && ule != null) {
				if (!ule.equals(oldUle)) {
					oldUle = ule;
				}
			}

		} else {
			ule += "{}\n";
			ule += af;
		}
		return ule;
	}

	private static String ule2af(String ule) throws Exception {
		String af = "";
		String eot = "\u0004";
		ule = ule.trim();
		if (!ule.endsWith(eot)) {
			ule += "\n" + eot;
		}
		FileUtil.writeEntireFile(smartULE, ule);
		String cmd = "ule2af.bat " + smartULE + " " + companyAF;
		Process p;

		boolean AFtoULE = ARes.getBoolean("AFtoULE");
		if (AFtoULE) {
			p = runScript(cmd);
			af = FileUtil.readFully(companyAF);
		} else {
			String[] lines = StringUtils.split(ule, "\n");
			for (String line : lines) {
				line = line.trim();
				if (line.startsWith("$C")) {
					af += line + "\n";
				}
			}
		}
		return af;
	}

	private static Process runScript(String cmd) throws Exception {
		Process p = new ProcessBuilder(cmd.split("\\s+")).redirectErrorStream(true).start();
		p.getOutputStream().close();
		InputStream in = p.getInputStream();
		try {
			byte[] buf = new byte[4096];
			while (in.read(buf) != -1) {
			}
		} finally {
			in.close();
		}
		int exit = p.waitFor();
		if (exit != 0) {
			throw new Exception("Script " + cmd + " exited with code " + exit);
		}
		return p;
	}

}
