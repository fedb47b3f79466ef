/*
 * Builds Swing actions whose label, tooltip, icon, accelerator and mnemonic all come from LRes
 * strings named by the action key plus a suffix. The constructor fixes the command and icon once,
 * subscribes to LANG_CHANGE on AppPreference so langChanged reloads the texts, and then calls the
 * init hook. actionPerformed does nothing here and is left for subclasses. The static factories
 * build toolbar buttons that hide their text and show a border only on hover.
 */
package legacy.smart.swing.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;

public class LResAction extends AbstractAction{
    /**
     * Appended to the key to form resource names; for example, key "save" reads "save.LABEL" and
     * "save.IMAGE".
     */
    static final String LABEL =".LABEL";
    static final String IMAGE =".IMAGE";
    static final String BIG_IMAGE =".BIG_IMAGE";
    static final String ACCELERATOR =".ACCELERATOR";
    static final String MNEMONIC =".MNEMONIC";

    private String key;
    private KeyStroke ks;

    public LResAction(String _key){
        // super(_key) puts the key into NAME, so langChanged's non-null NAME check passes on the
        // first call and the key is replaced by the label.
        super(_key);
        key=_key;
        putValue(ACTION_COMMAND_KEY,key);
        String image = LRes.getString(key+IMAGE);
        // Image names of two characters or fewer, after trimming, are treated as no icon.
        if (image != null && image.trim().length()>2){
            putValue(Action.SMALL_ICON,JUtil.getIcon(image));
        }
        AppPreference.get().addPropertyChangeListener (AppPreference.LANG_CHANGE,new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent evt){
                langChanged();
            }
        });
        langChanged();
        // init runs from this constructor, before a subclass's own field initializers have run.
        init();
    }

    public String getOriginalText(){
        return LRes.getString(key+LABEL);
    }

    public KeyStroke getKeyStroke(){
        return ks;
    }
    /**
     * A blank accelerator leaves ks and ACCELERATOR_KEY at their previous values.
     * KeyStroke.getKeyStroke(String) expects forms such as "control S". The mnemonic is the first
     * character's code, so "F" gives 70.
     */
    public void langChanged(){
        String label = LRes.getString(key+LABEL);
        String accelerator = LRes.getString(key+ACCELERATOR);
        String mnemonic = LRes.getString(key+MNEMONIC);
//      ShortDescription  - value type is String
        putValue(Action.SHORT_DESCRIPTION,label);
      putValue(Action.SHORT_DESCRIPTION,label);
      String name = (String)getValue(Action.NAME);
      if (name!=null)
          putValue(Action.NAME,label);

      if (accelerator != null && accelerator.trim().length()>0){
          ks=KeyStroke.getKeyStroke(accelerator);
          //AcceleratorKey  - value type is KeyStroke
          putValue(Action.ACCELERATOR_KEY,ks);
      }

      if (mnemonic != null && mnemonic.trim().length()>0){
          int mn = mnemonic.charAt(0);
          //MnemonicKey  - value type is Integer
          putValue(MNEMONIC_KEY, mn);
      }
    }

    /**
     * source is not used; the event's source is the active window and its command is the key.
     */
    public void doClick(Component source){
        java.awt.event.ActionEvent e = new ActionEvent(JUtil.getParent(),0,key);
        actionPerformed(e);
    }

    public String getKey(){
        return key;
    }
    public void init(){
    }

//    this will be implemented into subclasses
     public void actionPerformed(ActionEvent e){
    }

    /**
     * Prefers the key's BIG_IMAGE entry. Otherwise it derives a name from IMAGE; for "save.gif"
     * with extension "gif", the -1 also drops the dot, giving "save_big.gif". If the button's
     * action is not an LResAction, the exception is printed and the icon is left unchanged.
     */
    public static void setBigImage(JButton button){
        try{
            LResAction action=(LResAction)button.getAction();
            String image=LRes.getString(action.getKey()+BIG_IMAGE,null);
            if (image != null){
                button.setIcon(JUtil.getIcon(image));
            } else{
                image = LRes.getString(action.getKey()+IMAGE);
                if (image != null && image.trim().length()>2){
                    String ext = FileUtil.getExtension(image);
                    image = image.substring(0,image.lastIndexOf(ext)-1);
                    image = image+"_big." + ext;
                    button.setIcon(JUtil.getIcon(image));
                }
            }
        } catch (Exception x){
             x.printStackTrace();
         }
     }

     /**
      * langChanged rewrites NAME, and the button copies that into its text, so the text is cleared
      * again after each language change to keep the button icon-only.
      */
     public static JButton getJButtonToolBar(LResAction action) {
         final JButton jb = new JButton(action);
         jb.setContentAreaFilled(false);
         jb.setText(null);
         AppPreference.get().addPropertyChangeListener (AppPreference.LANG_CHANGE,new PropertyChangeListener(){
             public void propertyChange(PropertyChangeEvent evt){
                 jb.setText(null);
             }
         });
         jb.setBorderPainted(false);
         jb.addMouseListener(new java.awt.event.MouseAdapter(){
             public void mouseEntered(MouseEvent evt){
                 jb.setBorderPainted(true);
             }
             public void mouseExited(MouseEvent evt){
                 jb.setBorderPainted(false);
             }
         });
         return jb;
     }

     public static JButton getJButtonToolBar(Icon icon) {
         final JButton jb = new JButton();
         if (icon != null) jb.setIcon(icon);
         jb.setBorderPainted(false);

         jb.addMouseListener(new java.awt.event.MouseAdapter(){
             public void mouseEntered(MouseEvent evt){
                 jb.setBorderPainted(true);
             }
             public void mouseExited(MouseEvent evt){
                 jb.setBorderPainted(false);
             }
         });
         return jb;
     }
     public static JButton getJButtonToolBar(String image) {
         return getJButtonToolBar(JUtil.getIcon(image));
     }
     /**
      * The tooltip takes the action's text before the text is cleared, so only the icon shows.
      */
     public static JButton getJButtonToolBar(Action action) {
        JButton jb = getJButtonToolBar();
        jb.setAction(action);
        jb.setToolTipText(jb.getText());
        jb.setText(null);
        return jb;
        }

    public static JButton getJButtonToolBar() {
        return getJButtonToolBar((Icon)null);
    }


    /**
     * Same as the LResAction toolbar button, but as a toggle, and its content area stays filled.
     */
    public static JToggleButton getJToggleButtonToolBar(LResAction action) {
        final JToggleButton jb = new JToggleButton(action);
        jb.setText(null);
        AppPreference.get().addPropertyChangeListener (AppPreference.LANG_CHANGE,new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent evt){
                jb.setText(null);
            }
        });
        jb.setBorderPainted(false);
        jb.addMouseListener(new java.awt.event.MouseAdapter(){
            public void mouseEntered(MouseEvent evt){
                jb.setBorderPainted(true);
            }
            public void mouseExited(MouseEvent evt){
                jb.setBorderPainted(false);
            }
        });

        return jb;
    }


    
}
