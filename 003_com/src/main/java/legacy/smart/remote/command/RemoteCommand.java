/*
 * Base of every remote command built from a parsed XML request. The constructor gives each command
 * a sequential id, keeps the client's COMMANDID if there is one, and takes the command name from
 * the root's first child. Values are later read by XPath from anywhere in the document. Subclasses
 * answer through getImmediateResponse, which sendImmediateResponse sends. Long-running commands
 * also override startTask and report through the percent and named status fields that getStatus
 * wraps in XML.
 */
package legacy.smart.remote.command;

import java.io.BufferedReader;
import java.io.PrintWriter;

import legacy.smart.remote.ClientSession;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public abstract class RemoteCommand
{
   /**
    * Shared by all commands; each constructor increments it first, so the first command gets id 1.
    */
   public static int idLast = 0;
   protected String id;
   protected String idRequest;
   /**
    * Stays empty when the command is built with the no-argument constructor.
    */
   protected String commandName="";

   protected Document document;
   protected PrintWriter out = null;
   protected BufferedReader in = null;
   protected ClientSession clientSession;
   private String percentcomplete;
   private String namedstatus;

   public RemoteCommand()
   {
   }

   public RemoteCommand(Document document)
   {
      this.document = document;
      idLast++;
      id = "" + idLast;
      String cid = getValue("COMMANDID");
      // A blank or missing COMMANDID leaves idRequest null.
      if (StringUtils.isNotBlank(cid))
         idRequest = cid;
      Element root = document.getRootElement();
      // The root must have a child element, since next() on an empty iterator throws. That child's
      // qualified name becomes the tag of every reply.
      Element element = root.elementIterator().next();
      commandName = element.getQualifiedName();
   }

   public String getMessage()
   {
      return document.asXML();
   }

   public void setIO(BufferedReader in, PrintWriter out)
   {
      this.out = out;
      this.in = in;
   }

   public String getId()
   {
      return id;
   }

   public void setId(String id)
   {
      this.id = id;
   }

   public String getIdRequest()
   {
      return idRequest;
   }

   public void setIdRequest(String statusRequest)
   {
      this.idRequest = statusRequest;
   }

   public String getValue(String element)
   {
      // The "//" prefix matches the first such element at any depth, so a nested tag with the same
      // name can be returned. The text is trimmed, and a missing element gives null.
      Node node = document.selectSingleNode("//" + element);
      if (node != null)
      {
         String t = node.getText();
         return t.trim();
      }
      return null;
   }

   public String getXMLValue(String element)
   {
      Node node = document.selectSingleNode("//" + element);
      if (node != null)
      {
         return node.asXML();
      }
      return null;
   }
   
   public String getAtrribValue(String element, String attrib)
   {
      Node node = document.selectSingleNode("//" + element);
      if (node != null)
      {
         // A missing attribute gives an empty string rather than null, while a missing element
         // still gives null.
         return node.valueOf("@"+attrib).trim();
      }
      return null;
   }

   public String toString()
   {
      return getMessage();
   }

   protected abstract String getImmediateResponse();

   protected String getStandardImmediateResponse()
   {
      return "<" + getCommandName() + ">\n<ACK/>\n<COMMANDID>\n" + getId() + "</COMMANDID>\n</" + getCommandName() + ">";
   }

   protected String getStandardImmediateResponseNack(String message)
   {
      return "<" + getCommandName() + ">\n<NACK/>\n"+"<MESSAGE>\n<![CDATA[" + message+"]]></MESSAGE>\n" + "<COMMANDID>\n" + getId() + "</COMMANDID>\n</" + getCommandName() + ">";
   }

   /**
    * Needs setIO first, because the writer is null until then.
    */
   public void sendImmediateResponse() throws Exception
   {
      RemoteUtil.sendMessage(out, getImmediateResponse());
   }
   
   public String getStatus()
   {
      // Fields not yet set appear as the text "null", since string concatenation turns null into
      // that word.
      String status = 
         "<STATUS>\n" + 
         "<COMMANDID>\n" + getId() + "</COMMANDID>\n" + 
         "<PERCENTCOMPLETE>\n" + 
         getPercentcomplete() + 
         "</PERCENTCOMPLETE>\n" + 
         "<NAMEDSTATUS>\n" + 
         getNamedstatus() + 
         "</NAMEDSTATUS>\n" + 
         "</STATUS>";
      return status;
   }
   
   /*
    * default implementations
    */
   public void startTask(TaskComplete tc)
   {
   }
   
   /*
    * default implementations
    */
   public void stopTask(TaskComplete tc)
   {
   }

   public String getPercentcomplete()
   {
      return percentcomplete;
   }

   public void setPercentcomplete(String percentcomplete)
   {
      this.percentcomplete = percentcomplete;
   }

   public String getNamedstatus()
   {
      return namedstatus;
   }

   public void setNamedstatus(String namedstatus)
   {
      this.namedstatus = namedstatus;
   }

   public String getCommandName()
   {
      return commandName;
   }

   public void setCommandName(String commandName)
   {
      this.commandName = commandName;
   }

   public ClientSession getClientSession()
   {
      return clientSession;
   }

   public void setClientSession(ClientSession clientSession)
   {
      this.clientSession = clientSession;
   }

   
   
}
