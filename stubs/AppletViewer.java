// Stand-in for the browser that hosts the applet. "AppletViewer page.html" reads the page's
// <applet> tag (code, width, height) and <param name=... value=...> tags (names matched
// without regard to case), makes the applet, gives it this AppletStub and AppletContext
// (code base = the page's folder; showStatus writes the status line under the applet;
// showDocument prints the address), shows it in a window, calls init() and start() and lays
// the window out again and paints it. Closing the window calls stop() and ends the program.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext{
    public Applet applet;
    public Label status=new Label();
    URL page, codebase;
    Hashtable<String,String> params=new Hashtable<String,String>();

    public AppletViewer(String page_name) throws Exception{
	super(page_name);
	File f=new File(page_name).getAbsoluteFile();
	page=f.toURI().toURL();
	codebase=f.getParentFile().toURI().toURL();
	String html=new String(Files.readAllBytes(f.toPath()),"ISO-8859-1");
	Matcher m=tag("applet").matcher(html);
	if(!m.find()) throw new IOException("no <applet> tag in "+page_name);
	Hashtable<String,String> a=attributes(m.group(1));
	Matcher p=tag("param").matcher(html);
	while(p.find()){
	    Hashtable<String,String> pa=attributes(p.group(1));
	    if(pa.get("name")!=null && pa.get("value")!=null) params.put(pa.get("name").toLowerCase(),pa.get("value"));
	}
	applet=(Applet)Class.forName(a.get("code").replaceAll("\\.class$","")).getDeclaredConstructor().newInstance();
	applet.setStub(this);
	// through appletResize: the applet's preferred size
	applet.resize(Integer.parseInt(a.get("width")),Integer.parseInt(a.get("height")));
	setLayout(new BorderLayout());
	add("Center",applet);
	add("South",status);
	pack();
	show();
	applet.init();
	applet.start();
	// lay out and paint again what start() added, as a browser does
	validate();
	applet.repaint();
	for(Component c:applet.getComponents()) c.repaint();
    }

    static Pattern tag(String name){return Pattern.compile("<"+name+"\\b([^>]*)>",Pattern.CASE_INSENSITIVE);}

    static Hashtable<String,String> attributes(String s){
	Hashtable<String,String> h=new Hashtable<String,String>();
	Matcher m=Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(s);
	while(m.find())
	    h.put(m.group(1).toLowerCase(),m.group(2)!=null?m.group(2):m.group(3)!=null?m.group(3):m.group(4));
	return h;
    }

    public static void main(String[] args) throws Exception{
	if(args.length!=1){System.out.println("usage: AppletViewer page.html");return;}
	new AppletViewer(args[0]);
    }

    public boolean handleEvent(Event evt){
	if(evt.id==Event.WINDOW_DESTROY){
	    applet.stop();
	    dispose();
	    System.exit(0);
	}
	return super.handleEvent(evt);
    }

    // AppletStub
    public boolean isActive(){return true;}
    public URL getDocumentBase(){return page;}
    public URL getCodeBase(){return codebase;}
    public String getParameter(String name){return params.get(name.toLowerCase());}
    public AppletContext getAppletContext(){return this;}
    public void appletResize(int width, int height){applet.setPreferredSize(new Dimension(width,height));pack();}

    // AppletContext
    public Image getImage(URL url){return Toolkit.getDefaultToolkit().getImage(url);}
    public void showStatus(String s){status.setText(s);}
    public void showDocument(URL url){System.out.println("showDocument: "+url);}
    public void showDocument(URL url, String target){showDocument(url);}
    public AudioClip getAudioClip(URL url){return null;}
    public Applet getApplet(String name){return null;}
    public Enumeration<Applet> getApplets(){return new Hashtable<String,Applet>().elements();}
    public void setStream(String key, InputStream stream){}
    public InputStream getStream(String key){return null;}
    public Iterator<String> getStreamKeys(){return null;}
}
