/*
 * Holds the launcher's fixed settings: version, name, homepage and download addresses, a demo
 * transcript address, and the two endpoints used by the version check.
 */
package launcher.util;

public class AppConfiguration
{
    public static final String APP_VERSION = "0.1";
    public static final String APP_NAME = "Tunebook Desktop Player for Listening-Reading";
    public static final String APP_HOMEPAGE = "http://www.tunebook.example/desktop-player";
    public static final String APP_DOWNLOAD_URL = "http://www.tunebook.example/download";
    /**
     * The part after '#' is one string of comma-separated key:=value settings, built by
     * concatenation.
     */
    public static final String APP_DUAL_TRANSCRIPT_DEMO_URL = "http://localhost:8010/InteractiveTranscript.html"+
        "#a:=http://library.tunebook.example/books/8/44.mp3,"+
        "n:=Cultural%20Interviews%20with%20Chinese-Speaking%20Professionals%20by%20University%20of%20Texas%20at%20Austin,e:=true,"+
        "t:=https://files.tunebook.example/cour02hsi-zw.trs?attredirects=0&d=1,f:=20,"+
        "ff:=SimSun,l:=150%25,"+
        "t2:=https://files.tunebook.example/cour02hsi-en.trs?attredirects=0&d=1,f2:=18,"+
        "ff2:=Serif,l2:=150%25";
    
    /**
     * A run can override this with the system property launcher.formPostUrl. The property is read
     * once, when the class is first loaded, so setting it later has no effect.
     */
    public static final String GOOGLE_FORM_POST_URL = System.getProperty("launcher.formPostUrl",
      "http://spreadsheets0.google.com/formResponse?formkey=YOUR_FORM_KEY&ifq");
  
    /**
     * This can be overridden by launcher.whatIsMyIpUrl in the same way;
     * NewVersionChecker.whatismyIP fetches it with GET.
     */
    public static final String WHAT_IS_MY_IP_URL = System.getProperty("launcher.whatIsMyIpUrl",
      "http://www.whatismyip.com/automation/n09230945.asp");
}
