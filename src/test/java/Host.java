import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.fail;

// Test helper: hosts exec from a page in the AppletViewer stand-in, with movies made by
// EVEncoder whose picture k is one colour of the cube, so that a drawn picture tells its number.
class Host{
    static final ByteArrayOutputStream printed=new ByteArrayOutputStream();
    static{
	final PrintStream out=System.out;
	System.setOut(new PrintStream(new OutputStream(){
		public synchronized void write(int b){out.write(b);printed.write(b);}
	    },true));
    }

    // the applet that the test pages start: exec, noting each picture handed to postImage
    public static class Recorder extends exec{
	Vector<Integer> shown=new Vector<Integer>();
	public void postImage(Image im, int shift){
	    int k=im==null?-1:picture_of(im);
	    if(k>=0 && k!=last()) shown.add(k);
	    super.postImage(im,shift);
	}
	int last(){return shown.isEmpty()?-1:shown.lastElement();}
    }

    File dir;
    AppletViewer viewer;
    Recorder e;
    HttpServer server;
    CountDownLatch release;

    Host() throws Exception{
	dir=Files.createTempDirectory("movie").toFile();
	file("ev.bin",Files.readAllBytes(new File("web/ev.bin").toPath()));
	file("EVControlPanel.gif",Files.readAllBytes(new File("web/EVControlPanel.gif").toPath()));
    }

    // picture k: red level k%6, green level k/6%6, blue level 5-k/36
    static BufferedImage[] pictures(int n, int w, int h){
	BufferedImage[] p=new BufferedImage[n];
	for(int k=0;k<n;k++){
	    p[k]=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
	    for(int y=0;y<h;y++) for(int x=0;x<w;x++) p[k].setRGB(x,y,(51*(k%6)<<16)|(51*(k/6%6)<<8)|(255-51*(k/36)));
	}
	return p;
    }

    static int picture_of(Image im){
	int[] px=new int[1];
	try{new PixelGrabber(im,0,0,1,1,px,0,1).grabPixels();}catch(InterruptedException x){}
	if((px[0]&255)%51!=0 || (px[0]>>16&255)%51!=0 || (px[0]>>8&255)%51!=0) fail("not a test picture's colour: "+Integer.toHexString(px[0]));
	return (px[0]>>16&255)/51+6*((px[0]>>8&255)/51)+36*(5-(px[0]&255)/51);
    }

    static short[] tone(int samples, int period){
	short[] s=new short[samples];
	for(int i=0;i<samples;i++) s[i]=(short)(8000*Math.sin(2*Math.PI*i/period));
	return s;
    }

    static byte[] movie(int n, float fps, boolean sound) throws Exception{
	return EVEncoder.one_file(""+fps,pictures(n,160,40),sound?tone((int)(n*8000/fps),20):null);
    }

    void file(String name, byte[] data) throws Exception{
	FileOutputStream out=new FileOutputStream(new File(dir,name));
	out.write(data);
	out.close();
    }

    // serves data on this machine: the first part at once, the rest once release is counted down
    String serve(final byte[] data, final int part, final CountDownLatch release) throws Exception{
	this.release=release;
	server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
	server.createContext("/",x->{
		x.sendResponseHeaders(200,data.length);
		OutputStream o=x.getResponseBody();
		o.write(data,0,part);
		o.flush();
		try{release.await();}catch(InterruptedException i){}
		o.write(data,part,data.length-part);
		o.close();
	    });
	server.start();
	return "http://127.0.0.1:"+server.getAddress().getPort()+"/movie.ev";
    }

    // a page with the given parameters (name, value, ...), started in the stand-in
    void open(int w, int h, String... params) throws Exception{
	StringBuilder page=new StringBuilder("<applet code=\"Host$Recorder\" width="+w+" height="+h+">\n");
	for(int i=0;i<params.length;i+=2) page.append("<param name=\""+params[i]+"\" value=\""+params[i+1]+"\">\n");
	file("page.html",(page+"</applet>\n").getBytes());
	viewer=new AppletViewer(new File(dir,"page.html").getPath());
	e=(Recorder)viewer.applet;
    }

    void close(){
	if(e!=null) e.stop();
	if(viewer!=null) viewer.dispose();
	// a failed test leaves the rest of a served movie held
	if(server!=null){release.countDown();server.stop(0);}
    }

    static void until(String what, BooleanSupplier c){
	long end=System.currentTimeMillis()+60000;
	while(!c.getAsBoolean()){
	    if(System.currentTimeMillis()>end) fail("timed out waiting for: "+what);
	    pause(50);
	}
    }

    static void pause(long ms){try{Thread.sleep(ms);}catch(InterruptedException x){}}

    static void click(Component c, int x, int y){
	c.dispatchEvent(new MouseEvent(c,MouseEvent.MOUSE_PRESSED,0,0,x,y,1,false));
	c.dispatchEvent(new MouseEvent(c,MouseEvent.MOUSE_RELEASED,0,0,x,y,1,false));
    }
}
