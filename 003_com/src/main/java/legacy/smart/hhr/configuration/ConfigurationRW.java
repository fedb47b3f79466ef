/*
 * Reads and writes device configuration files as XML, optionally zipped, and moves values between
 * those files and a Configuration. loadConfValues snapshots every parameter that has a code into
 * valuesByCode as a vector of default, device and actual values, keyed by command code. The save
 * methods copy one of those columns into toSave, and createXml merges toSave into a fresh copy of
 * the base XML and writes it. load reads a file back, checks that it belongs to the same device
 * when deviceId is set, and pushes each decoded value into the matching parameter. Call
 * setConfigXml and setDeviceId before any save, because createXml reads both.
 */
package legacy.smart.hhr.configuration;

import com.belnozo.model.device.DeviceId;
import com.belnozo.utilities.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.swing.addressbook.SendInfos;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ConfigurationRW
{
   private static final String CLASS_NAME = ConfigurationRW.class.getSimpleName();

   private Configuration conf = null;
   
   private String baseXml = null;

   /**
    * Keyed by command code (code plus post code) in parameter-list order. Each vector holds the
    * default at index 0, the device value at 1 and the actual value at 2; these are the indexes
    * the save methods pass as type.
    */
   private HashMap<String, Vector> valuesByCode = new LinkedHashMap<String, Vector>();
   /**
    * Every save replaces this with a new LinkedHashMap, so entries from an earlier save never
    * carry over and createXml writes them in insertion order.
    */
   private HashMap<String, String> toSave = new HashMap<String, String>(); // i valori poi da salvare
   
   /**
    * When true, createXml writes into a zip entry in fileName plus .zip instead of a plain XML
    * file.
    */
   private boolean zip = false;

   /**
    * Decides in load whether a read value becomes the actual value, or goes to setReadValue with
    * the code prefixed.
    */
   private boolean isOnline = false;
   
   private DeviceId deviceId = null;
   
   /**
    * Path of the file actually written by the last createXml, with a .zip suffix when zip is set;
    * sendEmail uses it to mark that file for deletion on exit.
    */
   private String realName = "" ;
   
   /**
    * Set only when the DeviceManager reports a museo device; its ule value is then written by
    * createXml and updated by load.
    */
   private DeviceMuseo deviceMuseo = null;

   public ConfigurationRW()
   {
   }

   public ConfigurationRW(Configuration config)
   {
      setConfiguration(config);
      // The snapshot is taken here, so later parameter changes are not seen by the save methods
      // until loadConfValues runs again.
      loadConfValues();
   }
   
   public ConfigurationRW(DeviceManager dm)
   {
      // loadConfValues runs after setConfiguration because it reads conf. The base XML, online
      // state and deviceId come from the same manager, so an instance built this way is ready to
      // save and load.
      if(dm.isMuseo())
         deviceMuseo = (DeviceMuseo) dm.getDevice();

      setConfiguration(dm.getConf());
      loadConfValues();
      setConfigXml(dm.getDeviceId().getXml());
      setOnline(!dm.isOffline());
      setDeviceId(dm.getDeviceId());
   }

   public void setConfiguration(Configuration config)
   {
      conf = config;
   }

   public void setConfigXml(String xml)
   {
      baseXml = xml;
   }

   public void setZip(boolean zipped)
   {
      zip = zipped;
   }

   public void setOnline(boolean online)
   {
      isOnline = online;
   }
   
   public void setDeviceId(DeviceId id)
   {
      deviceId = id;
   }

   public void loadConfValues()
   {
      // Skips parameters with an empty code and PackParameter instances. When two parameters share
      // a command code, there is one entry: the later values replace the earlier ones, but the key
      // keeps its first position.
      for(Parameter p : (List<Parameter>) conf.getParameterList())
      {
         if (p.getCode().length() > 0 && (!(p instanceof PackParameter)))
         {
            Vector vals = new Vector<Object>();
            vals.add(p.getDefaultValue());
            vals.add(p.getDeviceValue());
            vals.add(p.getActualValue());
            valuesByCode.put(p.getCmdCode(), vals);
         }
      }
   }

   /**
    * Copies column type of every snapshot into toSave, then writes the file: 2 saves actual
    * values, 1 device values and 0 defaults. The cast requires each stored value to be a String.
    */
   private void saveAll(String fileName, int type) throws Exception
   {
      toSave = new LinkedHashMap<String, String>();
      for (String cmd : valuesByCode.keySet())
         toSave.put(cmd, (String) valuesByCode.get(cmd).get(type));
      
      createXml(fileName);
   }

   public void saveAllActual(String fileName) throws Exception
   {
      saveAll(fileName, 2);
   }

   public void saveAllDevice(String fileName) throws Exception
   {
      saveAll(fileName, 1);
   }

   public void saveAllDefault(String fileName) throws Exception
   {
      saveAll(fileName, 0);
   }

   private void saveNotDefault(String fileName, int type) throws Exception
   {
      toSave = new LinkedHashMap<String, String>();
      for (String cmd : valuesByCode.keySet())
      {
         // Keeps only entries whose chosen column differs from the default at index 0. For
         // example, default 0 with actual 1 is written, while default 0 with actual 0 is left out.
         // equals is called on the chosen value, so that value must not be null.
         if (!(valuesByCode.get(cmd).get(type)).equals(valuesByCode.get(cmd).get(0)))
            toSave.put(cmd, (String) valuesByCode.get(cmd).get(type));
      }
      
       createXml(fileName);
   }

   public void saveNotDefaultActual(String fileName) throws Exception
   {
      saveNotDefault(fileName, 2);
   }

   public void saveNotDefaultDevice(String fileName) throws Exception
   {
      saveNotDefault(fileName, 1);
   }
   
   public static DeviceId getDeviceId(String fileName) throws Exception
   {
      Document doc =  getDocument(fileName);
      return getDeviceId(fileName, doc);
   }
   
   /**
    * A null file name returns an empty string. Any failure while reading, including a missing
    * device node, is logged and also yields an empty string.
    */
   public static String getDeviceFamily(String fileName) throws Exception
   {
      String  familyName = "";
      try
      {
         if(fileName != null)
         {
            Document doc =  getDocument(fileName);
            Node deviceNode = doc.selectSingleNode("//device");
            familyName = deviceNode.valueOf("@Family");
         }
         else
         {
            familyName = "" ;
         }
      }
      catch(Exception ex)
      {
         Log.error(CLASS_NAME, ex.getMessage());
      }      
      return familyName;
   }
  
   // reader that resolves no external entities or DTDs
   private static SAXReader newSafeReader() throws Exception
   {
      SAXReader reader = new SAXReader();
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return reader;
   }

   private static Document getDocument(String fileName) throws Exception
   {
      // Tries the file as a zip first. If getNextEntry finds an entry, the XML is parsed from that
      // first entry's stream; if it returns null, as for a plain XML file, the file itself is
      // parsed.
      ZipInputStream in = new ZipInputStream(new FileInputStream(fileName));
      ZipEntry firstEntry = in.getNextEntry();
      try
      {
         Document doc ;
         if(firstEntry != null)
         {
            doc = newSafeReader().read(in);
         }
         else
         {
            File file = new File(fileName);
            doc = newSafeReader().read(file);
         }
         return doc;
      }
      finally
      {
         // Closed in finally so the zip stream is released whether parsing succeeds or throws.
         in.close();
      }
   }
   
   private static DeviceId getDeviceId(String fileName, Document doc) throws Exception
   {
      // Missing attributes read as empty strings, so the flags stay false. A blank name or release
      // returns null before any DeviceId is built.
      Node deviceNode = doc.selectSingleNode("//device");
      String model = deviceNode.valueOf("@name");
      String rId = deviceNode.valueOf("@releaseSW");
      String mpx = deviceNode.valueOf("@readimage");
      boolean museo = deviceNode.valueOf("@type").equalsIgnoreCase("museo");
      boolean frs = deviceNode.valueOf("@Family").equalsIgnoreCase("FRS");
      boolean oemScanEngine = deviceNode.valueOf("@Family").equalsIgnoreCase("OEMSCANENGINE");
      
      if(StringUtils.isBlank(model) || StringUtils.isBlank(rId))
         return null;

      DeviceId devId = new DeviceId(model, rId, fileName);
      devId.setMuseo(museo);
      devId.setFRS(frs);
      devId.setOemScanEngine(oemScanEngine);
      if(StringUtils.equals(mpx, "MPX"))
         devId.setMpx(true);
         
      return devId;
   }

   /**
    * Returns true only when the file parses and its device node can be read; any failure surfaces
    * as an exception, not as false.
    */
   public static boolean testFile(String fileName, DeviceId deviceId) throws Exception
   {
      Document doc =  getDocument(fileName);
      getDeviceId(fileName, doc);
      return true;
   }
   

   /**
    * Returns false when the file has no value elements, and true after applying them. Throws
    * SmartException when deviceId is set and the file's device matches neither deviceId nor its
    * getDeviceLike.
    */
   public boolean load(String fileName) throws Exception
   {
      Document doc =  getDocument(fileName);
      // The device check runs before any value is applied, so a file for another device leaves the
      // configuration untouched.
      if(deviceId != null)
      {
         DeviceId devId = getDeviceId(fileName, doc);
         boolean ok = devId != null && devId.isSameDevice(deviceId);
         if(!ok)
         {
            DeviceId deviceLike = deviceId.getDeviceLike();
            if(deviceLike != null && devId != null)
               ok = devId.isSameDevice(deviceLike);
         }
         if(!ok)
         {
            Object[] arguments = {deviceId.getName(), fileName, devId != null ? devId.getName() : ""};
            String text = MessageFormat.format(LRes.getString("XML_LOAD_ERROR"), arguments);
            throw new SmartException(text);
         }            
      }
      
      List<Node> nodesValue = doc.selectNodes("//device//values//value");
      
      if(nodesValue.size() == 0)
         return false;
         
      String decValue;
      for(Node node : nodesValue)
      {
         org.dom4j.Element val = (org.dom4j.Element) node;
         
         String code = val.valueOf("@code");
         // The ule entry is not a parameter. It is decoded into conf.ule and, for a museo device,
         // into deviceMuseo, and the loop then moves on.
         if(StringUtils.equalsIgnoreCase(code, "ule"))
         {
            decValue = val.getText();
            try
            {
               decValue = URLDecoder.decode(decValue, "UTF-8");
            }
            catch (UnsupportedEncodingException ex)
            {
               Log.error(CLASS_NAME, ex.getMessage());
            }
            if(deviceMuseo != null)
               deviceMuseo.setUle( decValue );
            conf.ule = decValue;
            continue;
         }
         
         // Unknown codes are only logged; with p null below, nothing is applied for them.
         if(conf.getParameterByCode(code) == null)
         {
            Log.error(CLASS_NAME, code);
         }
         
         Parameter p = conf.getParameterByCode(code);
         
         try
         {
            // supendTest is raised while the value is set, so TestSlot.test does not reject it for
            // exceeding the slot limit. The finally block lowers it again even if setting throws.
            conf.supendTest = true; 
            if (p != null)
            {
                     decValue = val.getText();

                     try
                     {
                        decValue = URLDecoder.decode(decValue, "UTF-8");
                     }
                     catch (UnsupportedEncodingException ex)
                     {
                        Log.error(CLASS_NAME, ex.getMessage());
                     }

                     // Online, the decoded value becomes the actual value and runs the parameter's
                     // rules. Offline, it goes to setReadValue prefixed by the file's code, the
                     // same shape that getReadValue produces.
                     if (isOnline)
                        p.setActualValue(decValue);
                     else
                        p.setReadValue(code + decValue);
            }
         }
         finally
         {
            conf.supendTest = false;
         }
      }
      return true;
   }

   private void createXml(String fileName) throws Exception
   {
      // Parses baseXml afresh each time, stamps the device name and release from deviceId, and
      // appends a new values element under the device node.
      Document doc = new SAXReader().read(new File(baseXml));
      Element dev = (Element) doc.selectSingleNode("//device");
      
      dev.attribute("name").setValue(deviceId.getProductName());
      dev.attribute("releaseSW").setValue(deviceId.getFirmwareRelease());

      Element root = dev.addElement("values");
      
      for (String cmd : toSave.keySet())
      {
         String encValue = toSave.get(cmd);
         try
         {
            // URL-encoded as UTF-8 to match the decode in load; for example, a space becomes +.
            encValue = URLEncoder.encode(encValue, "UTF-8");
         }
         catch (UnsupportedEncodingException ex)
         {
            Log.error(CLASS_NAME, ex.getMessage());
         }
         root.addElement ("value")
            .addAttribute ("code", cmd)
            .addText (encValue);
      }
      
      if(deviceMuseo != null)
      {
         try
         {
            // Written as CDATA under code ule. conf.ule receives the encoded form here, while load
            // stores the decoded form.
            String encValue = URLEncoder.encode(deviceMuseo.getUle(), "UTF-8");
            root.addElement ("value")
                  .addAttribute ("code", "ule")
                  .addCDATA (encValue);
            conf.ule = encValue;
         }
         catch (UnsupportedEncodingException ex)
         {
            Log.error(CLASS_NAME, ex.getMessage());
         }
      }
      
      
      // Only the plain branch sets realName here; zip sets it when it opens the .zip file.
      if (zip)
      {
         // compresso  
         XMLWriter writer = new XMLWriter (zip(fileName), OutputFormat.createPrettyPrint());
         writer.write (doc);
         writer.close();
      }
      else
      {
         // xml 
         XMLWriter writer = new XMLWriter (new FileWriter (fileName), OutputFormat.createPrettyPrint());
         writer.write (doc);
         writer.close();
         realName = fileName ;
      }
   }

   /**
    * Opens fileName plus .zip with a single entry named after the last path element. For example,
    * /tmp/a.xml becomes /tmp/a.xml.zip holding entry a.xml. The caller's writer closes the stream.
    */
   private java.util.zip.ZipOutputStream zip(String fileName) throws Exception
   {
      String outFilename = fileName + ".zip";
      
      ZipOutputStream out = new ZipOutputStream(new FileOutputStream (outFilename));
      out.putNextEntry(new ZipEntry(new File(fileName).getName()));
      realName = outFilename ;
      return out;
   }

   /**
    * Writes all actual values to a zipped temporary file named after the config name for deviceId,
    * or toSend.xml when there is no deviceId, and marks the written .zip for deletion when the JVM
    * exits.
    */
   public void sendEmail(String from, String fromName, String subject, String to, String toName, String smtp, String msg) throws Exception
   {
      String fileName = "toSend.xml";
      if(deviceId != null)
         fileName = ConfigRepository.getConfigNameFor(deviceId);
      String tmpName = FileUtil.tmpFile(fileName).getAbsolutePath();

      // zip stays true after this call, so later saves on this instance also produce .zip files.
      setZip(true);
      saveAllActual(tmpName);
      File realFile = new File(realName);
      realFile.deleteOnExit();
      if(StringUtils.isBlank(msg))
         msg = "Device configuration";
   }
   
   
   public void sendEmail(SendInfos sendInfo) throws Exception
   {
      String fileName = "toSend.xml";
      if(deviceId != null)
      {
         fileName = ConfigRepository.getConfigNameFor(deviceId);
      }
      String tmpName = FileUtil.tmpFile(fileName).getAbsolutePath();

      setZip(true);
      saveAllActual(tmpName);
      File realFile = new File(realName);
      realFile.deleteOnExit();
   }
}
