/*
 * Used by DeviceManager.readConfiguration, JXMLCompare and
 * DeviceLinearMemoryMap: reads a device configuration XML (plain or zipped, as ConfigurationRW
 * reads it) into a Configuration. The XML form, in full:
 *
 *   <device name="QD2500" releaseSW="1.00" type="museo" family="HHS" slots="2">
 *     <iftype value="00" name="RS232 standard" class="RS232"/>        interface types (IFType)
 *     <message name="RESET" cmd="$!" developer="false"/>               Configuration.addMessage
 *     <imager name="Main" value="0"/> <illumination name="On" value="1"/>  image capture choices
 *     <tableref name="BAUD"><item value="3" view="9600"/></tableref>   TableRefEnum
 *     <page name="root" title="Configuration" [panel help]>           page tree (rootPage)
 *       <page name="interface" title="Interface">
 *         <param name="Interface" code="0001" type="enum" default="00"
 *                [postcode writecode mark protection tableref readback="true" send="false" hide="true"]>
 *           <item value="00" view="RS232 standard"/>                  enum values (or tableref=)
 *           <special value="0" view="Disabled"/>                       Parameter.addSecialValue
 *           <rule values="01,02" enable="true" targets="BaudRate,Parity"/>
 *           <ruletest values="00,01" message="..."/>
 *         </param>
 *         <pack name="ADV" precmd="$A" postcmd="$a" [type="adv"]> <param .../> </pack>
 *         <multi name="Prefix"> <param .../> </multi>
 *       </page>
 *     </page>
 *   </device>
 *
 * param types: enum, command, charhex, scancode, range, hexrange, hexstring, driverlicense, ule,
 * string (plain). range/hexrange take min and max (and scale, the factor shown to the user), hexstring minlen and maxlen. A parameter
 * without a code (code="") is shown but never read or written. Rules are joined after all
 * parameters are read, so a rule may name parameters of later pages.
 */
package legacy.smart.hhr.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import legacy.smart.hhr.ccf.IFType;
import legacy.smart.hhr.configuration.parametertype.ParameterADV;
import legacy.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import legacy.smart.hhr.configuration.parametertype.ParameterCharHex;
import legacy.smart.hhr.configuration.parametertype.ParameterCommand;
import legacy.smart.hhr.configuration.parametertype.ParameterDriverLicense;
import legacy.smart.hhr.configuration.parametertype.ParameterHexIntRange;
import legacy.smart.hhr.configuration.parametertype.ParameterIntEnum;
import legacy.smart.hhr.configuration.parametertype.ParameterIntRange;
import legacy.smart.hhr.configuration.parametertype.ParameterScanCode;
import legacy.smart.hhr.configuration.parametertype.ParameterStringHexRange;
import legacy.smart.hhr.configuration.parametertype.ParameterUle;
import legacy.smart.hhr.configuration.parametertype.SpecialValue;
import legacy.smart.hhr.configuration.rules.Rule;
import legacy.smart.hhr.configuration.rules.RuleTest;
import legacy.smart.hhr.configuration.rules.Conditions.Condition;
import legacy.smart.hhr.configuration.tableref.TableRefEnum;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import com.belnozo.model.data.configuration.ImageIllumination;
import com.belnozo.model.data.configuration.Imager;
import com.belnozo.model.data.configuration.Interface;

public class ConfigurationFactory
{
   private static final Map<String, Configuration> CACHE = new ConcurrentHashMap<String, Configuration>();

   /** Parses the file once per run and returns the same Configuration afterwards. */
   public static Configuration elabConfigCache(String xml) throws Exception
   {
      Configuration conf = CACHE.get(xml);
      if (conf == null)
      {
         conf = elabConfig(xml);
         CACHE.put(xml, conf);
      }
      return conf;
   }

   public static Configuration elabConfig(String xml) throws Exception
   {
      Element dev = read(xml).getRootElement();
      if (!"device".equals(dev.getName()))
         throw new SmartException(xml + ": the root element is not <device>");
      Configuration conf = new Configuration();
      conf.xml = xml;
      conf.model = dev.attributeValue("name", "");
      conf.releaseSW = dev.attributeValue("releaseSW", "");
      conf.museo = "museo".equalsIgnoreCase(dev.attributeValue("type"));
      conf.codeSelectionSlots = dev.attributeValue("slots");

      for (Element e : dev.elements("iftype"))
      {
         IFType t = new IFType(e.attributeValue("value"), e.attributeValue("name"), e.attributeValue("class", ""));
         IFType.ifTypeMap.put(t.iF_Value, t);
         conf.interfaceList.add(new Interface(t.iF_Type, t.iF_Value));
      }
      for (Element e : dev.elements("imager"))
         conf.imagerList.add(new Imager(e.attributeValue("name"), e.attributeValue("value")));
      for (Element e : dev.elements("illumination"))
         conf.imageIlluminationList.add(new ImageIllumination(e.attributeValue("name"), e.attributeValue("value")));
      for (Element e : dev.elements("message"))
         conf.addMessage(new Message(e.attributeValue("name"), e.attributeValue("cmd"),
               Boolean.parseBoolean(e.attributeValue("developer"))));
      for (Element e : dev.elements("tableref"))
      {
         TableRefEnum t = new TableRefEnum();
         t.name = e.attributeValue("name");
         for (Element i : e.elements("item"))
            t.add(i.attributeValue("value"), i.attributeValue("view"));
         conf.addTabelRef(t);
      }

      List<Object[]> pendingRules = new ArrayList<Object[]>();
      Element root = dev.element("page");
      conf.rootPage = root == null ? new Page() : readPage(conf, root, conf.museo, pendingRules);
      conf.rootBasicPage = conf.rootPage;
      joinRules(conf, pendingRules);
      new TestSlot(conf);
      return conf;
   }

   private static Page readPage(Configuration conf, Element e, boolean museo, List<Object[]> rules) throws Exception
   {
      Page page = new Page();
      page.setName(e.attributeValue("name"));
      page.setTitle(e.attributeValue("title", page.getName()));
      page.setProtection(e.attributeValue("protection", ""));
      page.setHelpId(e.attributeValue("help"));
      page.setPanel(e.attributeValue("panel", ""));
      page.setCode(e.attributeValue("code"));
      for (Element c : e.elements())
      {
         String tag = c.getName();
         if ("page".equals(tag))
            page.pages.add(readPage(conf, c, museo, rules));
         else if ("param".equals(tag))
            page.add(addParameter(conf, readParam(conf, c, museo, rules)));
         else if ("pack".equals(tag) || "multi".equals(tag))
         {
            PackParameter pack = "multi".equals(tag) ? new MultiParameter()
                  : "adv".equals(c.attributeValue("type")) ? (museo ? new ParameterADVMuseo() : new ParameterADV())
                  : new PackParameter();
            if ("multi".equals(tag))
               pack.setParamType(Parameter.MULTI);
            setBase(pack, c, museo);
            pack.setPreCmd(c.attributeValue("precmd"));
            pack.setPostCmd(c.attributeValue("postcmd"));
            for (Element pc : c.elements("param"))
            {
               SimpleParameter child = readParam(conf, pc, museo, rules);
               pack.addChildParameter(child);
               conf.addParameter(child);
            }
            page.add(addParameter(conf, pack));
         }
      }
      return page;
   }

   private static Parameter addParameter(Configuration conf, Parameter p)
   {
      if (conf.getParameterByName(p.getName()) != p)
         conf.addParameter(p);
      return p;
   }

   private static void setBase(Parameter p, Element e, boolean museo) throws SmartException
   {
      p.setName(e.attributeValue("name"));
      if (p.getName() == null)
         throw new SmartException("<" + e.getName() + "> without a name");
      p.setContext(e.attributeValue("context", p.getName()));
      p.setCode(e.attributeValue("code", ""));
      p.setPostCode(e.attributeValue("postcode"));
      p.setWriteCode(e.attributeValue("writecode"));
      p.setMark(e.attributeValue("mark", ""));
      p.setProtection(e.attributeValue("protection", ""));
      p.setType(e.attributeValue("type", "string"));
      p.setTableRefName(e.attributeValue("tableref"));
      p.setReadBack(Boolean.parseBoolean(e.attributeValue("readback")));
      p.setSendToDevice(!"false".equalsIgnoreCase(e.attributeValue("send")));
      p.setHideValue(Boolean.parseBoolean(e.attributeValue("hide")));
      p.museo = museo;
   }

   private static SimpleParameter readParam(Configuration conf, Element e, boolean museo, List<Object[]> rules)
         throws Exception
   {
      String type = e.attributeValue("type", "string");
      SimpleParameter p;
      if ("enum".equals(type))
         p = new ParameterIntEnum();
      else if ("command".equals(type))
         p = new ParameterCommand();
      else if ("charhex".equals(type))
         p = new ParameterCharHex();
      else if ("scancode".equals(type))
         p = new ParameterScanCode();
      else if ("range".equals(type) || "hexrange".equals(type))
      {
         ParameterIntRange r = "range".equals(type) ? new ParameterIntRange() : new ParameterHexIntRange();
         int radix = "range".equals(type) ? 10 : 16;
         r.setMin(Integer.parseInt(e.attributeValue("min", "0"), radix));
         r.setMax(Integer.parseInt(e.attributeValue("max", Integer.toString(Integer.MAX_VALUE, radix)), radix));
         r.setScale(Float.parseFloat(e.attributeValue("scale", "0")));
         p = r;
      }
      else if ("hexstring".equals(type))
      {
         ParameterStringHexRange s = new ParameterStringHexRange();
         s.setMinLen(Integer.parseInt(e.attributeValue("minlen", "0")));
         s.setMaxLen(Integer.parseInt(e.attributeValue("maxlen", "0")));
         p = s;
      }
      else if ("driverlicense".equals(type))
         p = new ParameterDriverLicense();
      else if ("ule".equals(type))
         p = new ParameterUle();
      else if ("string".equals(type))
         p = new SimpleParameter();
      else
         throw new SmartException("parameter " + e.attributeValue("name") + ": unknown type " + type);
      setBase(p, e, museo);
      p.setDefaultValue(e.attributeValue("default", ""));

      if (p instanceof ParameterIntEnum)
      {
         ParameterIntEnum en = (ParameterIntEnum) p;
         for (Element i : e.elements("item"))
            en.addViewValue(new ViewValue(i.attributeValue("value"), i.attributeValue("view")));
         if (p.getTableRefName() != null && conf.getTableRef(p.getTableRefName()) instanceof TableRefEnum)
         {
            TableRefEnum t = (TableRefEnum) conf.getTableRef(p.getTableRefName());
            for (int i = 0; i < t.valueList.size(); i++)
               en.addViewValue(new ViewValue((String) t.valueList.get(i), (String) t.viewList.get(i)));
         }
      }
      for (Element s : e.elements("special"))
         p.addSecialValue(new SpecialValue(s.attributeValue("value"), s.attributeValue("view")));
      for (Element r : e.elements())
         if ("rule".equals(r.getName()) || "ruletest".equals(r.getName()))
            rules.add(new Object[] { p, r });
      return p;
   }

   private static void joinRules(Configuration conf, List<Object[]> rules) throws SmartException
   {
      for (Object[] pr : rules)
      {
         Parameter p = (Parameter) pr[0];
         Element r = (Element) pr[1];
         Condition cond = new Condition();
         for (String v : StringUtils.split(r.attributeValue("values", ""), ","))
            cond.addValue(v.trim());
         if ("ruletest".equals(r.getName()))
         {
            p.addRuleTest(new RuleTest(p, cond, r.attributeValue("message", "")));
            continue;
         }
         Rule rule = new Rule(cond, !"false".equalsIgnoreCase(r.attributeValue("enable")));
         for (String t : StringUtils.split(r.attributeValue("targets", ""), ","))
         {
            Parameter target = conf.getParameterByName(t.trim());
            if (target == null)
               throw new SmartException("rule of " + p.getName() + ": no parameter " + t.trim());
            rule.addTarget(target);
         }
         p.addRule(rule);
         rule.verifyRule(p.getActualValue());
      }
   }

   /** Plain or zipped XML, read without external entities. */
   private static Document read(String xml) throws Exception
   {
      SAXReader reader = new SAXReader();
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      try (ZipInputStream in = new ZipInputStream(new FileInputStream(xml)))
      {
         ZipEntry first = in.getNextEntry();
         if (first != null)
            return reader.read(in);
      }
      return reader.read(new File(xml));
   }
}
