/*
 * Unpacks a firmware archive, parses its XML manifest and records where each extracted payload
 * lives. The constructor does nothing; read does all the work and returns the same instance, so
 * callers can chain the getters. Each manifest ID entry pairs a stored name (SAP_ID, resolved
 * inside the unzip directory) with a logical FILE_NAME. The FILE_NAME decides whether the entry
 * fills a path and name field pair or goes into the jingle map. Fields set by one read call stay
 * set for the next, and the jingle map keeps growing.
 */
package legacy.smart.hhr.upfirmware;

import com.belnozo.utilities.Log;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class DFXReader {
	private static final String CLASS_NAME = DFXReader.class.getSimpleName();

	/**
	 * Absolute paths of extracted payloads, built as the unzip directory plus SAP_ID; the name
	 * fields below hold the manifest FILE_NAME with its quotes removed.
	 */
	protected String fileDFW;
	protected String fileImageBin;
	protected String fileBackupBin;
	protected String fileS37;

	protected String nameDFW;
	protected String nameImageBin;
	protected String nameBackupBin;
	protected String nameS37;

	/**
	 * Set only by read when the DFW payload is missing; nothing clears it.
	 */
	protected boolean error = false;

	/**
	 * Jingles keyed by numeric FILE_INDEX. The TreeMap sorts keys as numbers, so indexes "10" and
	 * "2" come back as 2 then 10, and a repeated index overwrites the earlier entry.
	 */
	private Map<Integer, JingleDFX> jngles = new TreeMap<Integer, JingleDFX>();

	public DFXReader() throws Exception {
	}

	public DFXReader read(File fileDWZ) throws Exception {
		String dest = legacy.smart.util.ZipUtil.doUnzipFiles(fileDWZ);

		// Default manifest path. The scan below replaces it with any entry whose name contains
		// MANIFEST in any case, such as manifest.xml, and the last match in listing order wins.
		String fileDFXManifest = dest + "/MANIFEST";
		String[] files = new File(dest).list();
		if (files != null) {
			for (String f : files) {
				if (f.toUpperCase().contains("MANIFEST")) {
					fileDFXManifest = dest + "/" + f;
				}
			}
		}

		// Looks the path up as a classpath resource first and falls back to the file system when
		// the loader finds nothing.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader.getResource(fileDFXManifest);
		if (url == null) {
			url = new File(fileDFXManifest).toURI().toURL();
		}
		SAXReader reader = new SAXReader();
		// Turns off loading of external entities and external DTDs while the manifest is parsed.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = reader.read(url);
		List nodeIDList = document.selectNodes("/MANIFEST/ID");
		Iterator it = nodeIDList.iterator();
		while (it.hasNext()) {
			Node nodeR = (Node) it.next();
			Node sapNode = nodeR.selectSingleNode("SAP_ID");
			String sap = StringUtils.trimToNull(sapNode.getText());
			// SAP_ID names the extracted file inside the unzip directory, so it becomes a full
			// path here.
			sap = dest + "/" + sap;

			Node fileNameNode = nodeR.selectSingleNode("FILE_NAME");
			String fileName = StringUtils.trimToNull(fileNameNode.getText());

			// Quotes are stripped so a quoted value such as "image.bin" still matches the name
			// checks below.
			fileName = StringUtils.replace(fileName, "\"", "");

			String fileType = "";
			Node fileTypeN = nodeR.selectSingleNode("FILE_TYPE");
			if (fileTypeN != null) {
				fileType = StringUtils.trimToEmpty(fileTypeN.getText());
			}

			FileUtil.getExtension(fileName);
			// Branch order matters: the extension checks run first, so a JINGLE entry named with a
			// dfw or s37 extension fills those fields instead. image.bin and backup.bin match in
			// any case.
			if (FileUtil.getExtension(fileName).equals("dfw")) {
				fileDFW = sap;
				nameDFW = fileName;
				Log.debug(CLASS_NAME, "dfw: " + fileDFW + " > " + nameDFW);
			} else if (FileUtil.getExtension(fileName).equals("s37")) {
				fileS37 = sap;
				nameS37 = fileName;
				Log.debug(CLASS_NAME, "S37: " + fileS37 + " > " + nameS37);
			} else if (fileName.toLowerCase().equals("image.bin")) {
				fileImageBin = sap;
				nameImageBin = fileName;
			} else if (fileName.toLowerCase().equals("backup.bin")) {
				fileBackupBin = sap;
				nameBackupBin = fileName;
			} else if (fileType.equals("JINGLE")) {
				// FILE_INDEX is read as a child of the FILE_TYPE node and must parse as an integer
				// to become the map key.
				String index = StringUtils.trimToEmpty(fileTypeN.selectSingleNode("FILE_INDEX").getText());
				Log.debug(CLASS_NAME, "Jingle: " + index + ":" + fileName);
				JingleDFX jngleDFX = new JingleDFX();
				jngleDFX.index = index;
				jngleDFX.wavName = fileName;
				jngleDFX.file = sap;
				jngleDFX.sapName = new File(sap).getName();
				jngles.put(Integer.parseInt(index), jngleDFX);
			}
		}

		// Only the DFW payload is required. A blank path or an absent file sets the flag, but read
		// still returns normally.
		if (StringUtils.isBlank(fileDFW) || !new File(fileDFW).exists()) {
			Log.error(CLASS_NAME, "file DFW not found");
			error = true; 
		}

		return this;
	}

	public boolean isError() {
		return error;
	}

	public String getFileDFW() {
		return fileDFW;
	}

	public void setFileDFW(String fileDFW) {
		this.fileDFW = fileDFW;
	}

	public String getFileImageBin() {
		return fileImageBin;
	}

	public void setFileImageBin(String fileImageBin) {
		this.fileImageBin = fileImageBin;
	}

	public String getFileBackupBin() {
		return fileBackupBin;
	}

	public void setFileBackupBin(String fileBackupBin) {
		this.fileBackupBin = fileBackupBin;
	}

	public String getFileS37() {
		return fileS37;
	}

	public void setFileS37(String fileS37) {
		this.fileS37 = fileS37;
	}

	public String getNameDFW() {
		return nameDFW;
	}

	public void setNameDFW(String nameDFW) {
		this.nameDFW = nameDFW;
	}

	public String getNameImageBin() {
		return nameImageBin;
	}

	public void setNameImageBin(String nameImageBin) {
		this.nameImageBin = nameImageBin;
	}

	public String getNameBackupBin() {
		return nameBackupBin;
	}

	public void setNameBackupBin(String nameBackupBin) {
		this.nameBackupBin = nameBackupBin;
	}

	public String getNameS37() {
		return nameS37;
	}

	public void setNameS37(String nameS37) {
		this.nameS37 = nameS37;
	}

	/**
	 * Returns the internal map itself, so changes made by the caller affect this reader.
	 */
	public Map<Integer, JingleDFX> getJingles() {
		return jngles;
	}

	/**
	 * Runs read over a fixed list of archives and logs the error flag, the jingles and each
	 * payload path and name.
	 */
	public static void main(String[] args) throws Exception {
		String[] files = new String[] { "C:\\j\\Example\\Materiale\\JingleDFX\\DFX.ZIP.DFX" };

		for (String f : files) {
			DFXReader dfxReader = new DFXReader().read(new File(f));
			Log.info(CLASS_NAME, "-------------");
			Log.info(CLASS_NAME, new File(f).getName() + ": " + dfxReader.isError());
			Log.info(CLASS_NAME, "jngles: " + dfxReader.getJingles());
			Log.info(CLASS_NAME, "dfw: " + dfxReader.getFileDFW() + " - " + dfxReader.getNameDFW());
			Log.info(CLASS_NAME, "s37: " + dfxReader.getFileS37() + " - " + dfxReader.getNameS37());
			Log.info(CLASS_NAME, "image.bim: " + dfxReader.getFileImageBin() + " - " + dfxReader.getNameImageBin());
			Log.info(CLASS_NAME, "backupBin: " + dfxReader.getFileBackupBin() + " - " + dfxReader.getNameBackupBin());
		}
	}
}
