package legacy.smart.hhr.upfirmware;

import com.belnozo.utilities.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import legacy.smart.util.FileUtil;
import legacy.smart.util.MD5Util;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class XMLMD5 {
	private static final String CLASS_NAME = XMLMD5.class.getSimpleName();

	/**
	 * creazione dell'oggetto XMLMD5
	 * @param _dataPaths	elenco dei files su disco creati, a cui viene
	 * 						aggiunto il file temporaneo creato qui
	 */
	public XMLMD5(List<String> _dataPaths)
	{
		dataPaths=_dataPaths;
	}

	private List<String> dataPaths=null;

	/**
	 * effettua il testing dell'MD5 del file
	 * @param document
	 * @param md5				md5 di riferimento
	 * @return					ok o ko
	 */
	public boolean testMD5(Document document,String md5)
	{
		boolean ok=false;
		try
		{
			File out=FileUtil.tmpFile("md5.txt");
			dataPaths.add(out.getAbsolutePath());
			treeWalk(document,out);
			String md5Calculated= MD5Util.MD5File(out);
			Log.info(CLASS_NAME,"md5 nel file dfw: "+md5);
			Log.info(CLASS_NAME,"md5 calcolato   : "+md5Calculated);
			if(md5Calculated.equalsIgnoreCase(md5))
			{
				ok=true;
			}
			else
			{
				ok=false;
			}
		}catch(Exception e){
			Log.info(CLASS_NAME,Arrays.toString(e.getStackTrace()));
			ok=false;
		}finally{
			visited=new ArrayList();
		}
		return ok;
	}
	/**
	 * metodo principale
	 *
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception
	{
		String xml="C:\\temp\\aladdin\\md5\\easy_usb.dfw";
		String xmlMD5Ok="E4DA790B088EEA356F1ED27ACCF7034A";

		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		URL url = cl.getResource(xml);
		if(url==null)
			url=new File(xml).toURI().toURL();
		SAXReader saxReader = new SAXReader();
		Document document = saxReader.read(url);
	}
	public List visited=new ArrayList();
	/**
	 * scrive nel file il testo del nodo (una sola volta per nodo);
	 * il nodo md5 e' escluso, il testo del nodo hex e' scritto a blocchi
	 * @param node						nodo da scrivere
	 * @param out
	 */
	public void addNodeText(Node node,File out)
	{
		if(visited.contains(node))
		{
			return;
		}
		visited.add(node);
		String nodeName=node.getName();
		if("md5".equals(nodeName))
		{
			//non signata
		}
		else
		{
			StringBuffer	fullData=new StringBuffer();
			if("hex".equals(nodeName))
			{
				String strHex=node.getText().trim();
				final int SIZEMAX=2000000;//in caratteri
				while(strHex.length()>SIZEMAX)
				{
					String strBuff=strHex.substring(0,SIZEMAX);
					fullData.append(strBuff);
					FileUtil.appendStringToFile(out, this.getString(fullData));
					fullData.setLength(0);//reset the stringbuffer
					strHex=strHex.substring(SIZEMAX);
				}
				fullData.append(strHex);
			}
			else
			{
				String nodeText=node.getText();
				fullData.append(nodeText.trim());
			}
			FileUtil.appendStringToFile(out, this.getString(fullData));
		}
	}
	public void treeWalk(Document document,File out)
	{
		treeWalk(document.getRootElement(),out,true);
	} // treeWalk()

	public void treeWalk(Element element,File out,boolean setText)
	{
		for ( int i = 0, size = element.nodeCount(); i < size; i++ )
		{
			Node node = element.node(i);
			StringBuffer fullData=new StringBuffer();
			if ( node instanceof Element )
			{
				for ( Iterator it = ((Element) node).attributeIterator(); it.hasNext(); )
				{
					Attribute attribute = (Attribute) it.next();
					fullData.append(attribute.getValue().trim());
				}
				//attributes not included but only the value
				FileUtil.appendStringToFile(out, this.getString(fullData));
				this.addNodeText(node,out);
				treeWalk((Element) node,out,false);
			}
			else
			{
				if(setText)
				{
					addNodeText(node,out);
				}
			}
		}

	} // treeWalk()
	private String getString(StringBuffer stb)
	{
		char[] charsLf = {'\n'};
		String strLf=new String(charsLf);
		//alla fine su windows ho un CR+LF ovvero sul file
		//esistono veramente 2 caratteri per andare alla line successiva
		char[] charsCRLF = {'\r','\n'};
		String strCrLf=new String(charsCRLF);
		String strRet="";
		try{
			strRet=StringUtils.replace(stb.toString(), strLf, strCrLf);
		}catch(Exception e){
			Log.info(CLASS_NAME,Arrays.toString(e.getStackTrace()));
		}
		return strRet;
	}
}
