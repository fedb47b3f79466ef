/*
 * A page-tree node that holds parameters and other objects, plus child pages, and can find which
 * page holds a given parameter. add flattens a MultiParameter into its SimpleParameter children,
 * so contents never hold the MultiParameter itself and getPageForParameter finds each child
 * directly. Titles are looked up through LRes using the page name.
 */
package legacy.smart.hhr.configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.smart.util.LRes;

public class Page
{

   private String name;

   private String title;

   private String protection = "";

   private String helpId = null;

   /**
    * A mixed list of parameters and other objects; setContents replaces it by reference.
    */
   private List contents = new ArrayList();

   public List pages = new ArrayList();
   public List pageMessages = new ArrayList();

   private String panel = "";

   private String fileUleTemplate = "template.ule.txt";
   
   private String code;

   public void add(Object o)
   {
      if (o instanceof MultiParameter)
      {
         MultiParameter mp = (MultiParameter) o;
         for (Iterator it = mp.getChildParameters().iterator(); it.hasNext();)
         {
            // Each child is cast to SimpleParameter, so all of a MultiParameter's children must be
            // of that type.
            SimpleParameter param = (SimpleParameter) it.next();
            getContents().add(param);
         }
      }
      else
      {
         getContents().add(o);
      }
   }
   
   public boolean isDeveloper()
   {
      return protection.equals("DEVELOPER");
   }
   
   /**
    * Depth-first search: checks this page's own contents, then each child page in order, and
    * returns the first match. contains relies on Parameter.equals, which compares names.
    */
   public Page getPageForParameter(Parameter param)
   {
      if (param == null)
         return null;

      if (getContents().contains(param))
         return this;

      for (Iterator it = pages.iterator(); it.hasNext(); )
      {
         Page page = (Page) it.next();
         Page pageFound = page.getPageForParameter(param);
         if (pageFound != null)
            return pageFound;
      }
      return null;
   }

   @Override
   public String toString()
   {
      return getTitle();
   }

   /**
    * A page counts as editable as soon as one of its direct contents is a SimpleParameter; child
    * pages are not checked.
    */
   public boolean isEditPage()
   {
      for (Iterator it = getContents().iterator(); it.hasNext(); )
      {
         Object elem = it.next();
         if (elem instanceof SimpleParameter)
            return true;
      }
      return false;
   }

   /**
    * Pages are equal by name only. A page with a null name equals nothing, not even itself.
    */
   @Override
   public boolean equals(Object object)
   {
      if (object == null)
         return false;
      Page other = (Page) object;
      if (getName() == null)
         return false;
      return getName().equals(other.getName());
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   /**
    * Passes the name and the stored title to LRes.getString, so the text shown depends on that
    * lookup and not on title alone.
    */
   public String getTitle()
   {
      return LRes.getString(this.name, title);
   }

   public void setTitle(String title)
   {
      this.title = title;
   }

   public String getHelpId()
   {
      return helpId;
   }

   public void setHelpId(String helpId)
   {
      this.helpId = helpId;
   }

   public List getContents()
   {
      return contents;
   }

   public void setContents(List contents)
   {
      this.contents = contents;
   }

   public String getPanel()
   {
      return panel;
   }

   public void setPanel(String panel)
   {
      this.panel = panel;
   }

   public String getFileUleTemplate()
   {
      return fileUleTemplate;
   }

   public void setFileUleTemplate(String fileUleTemplate)
   {
      this.fileUleTemplate = fileUleTemplate;
   }

   public String getProtection()
   {
      return protection;
   }
   
   public void setProtection(String protection)
   {
      this.protection = protection;
   }

   public String getCode()
   {
      return code;
   }

   public void setCode(String code)
   {
      this.code = code;
   }

}
