// Stand-in for the JDK's sun.audio.AudioPlayer, which Java dropped after version 8.
// Called members only: player, start(InputStream), stop(InputStream). One thread reads
// every started stream in 400-byte packets at 8000 bytes a second and plays them as
// 8 kHz mu-law on a javax.sound.sampled line when the machine has one (keeping the same
// pace when it has none). With -Daudio.out=FILE it also writes what it plays to FILE.
package sun.audio;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.tritonus.share.sampled.TConversionTool;

public class AudioPlayer extends Thread{
    public static final AudioPlayer player=new AudioPlayer();
    static final int packet_len=400;
    Vector streams=new Vector();
    SourceDataLine line;
    OutputStream out;

    private AudioPlayer(){
	super("AudioPlayer");
	setDaemon(true);
	try{
	    AudioFormat f=new AudioFormat(AudioFormat.Encoding.ULAW,8000,8,1,1,8000,false);
	    line=AudioSystem.getSourceDataLine(f);
	    line.open(f,packet_len*8);
	    line.start();
	}catch(Exception e){line=null;}
	try{
	    String name=System.getProperty("audio.out");
	    if(name!=null) out=new FileOutputStream(name);
	}catch(Exception e){System.out.println("audio.out: "+e);}
	start();
    }

    public synchronized void start(InputStream in){streams.addElement(in);}
    public synchronized void stop(InputStream in){streams.removeElement(in);}

    public void run(){
	byte[] packet=new byte[packet_len];
	byte[] other=new byte[packet_len];
	long due=System.currentTimeMillis();
	while(true){
	    Object[] now;
	    synchronized(this){now=streams.toArray();}
	    // the first stream is played as it is, any others are mixed into it
	    int len=0;
	    for(int k=0;k<now.length;k++){
		int n=0;
		try{n=((InputStream)now[k]).read(k==0?packet:other,0,packet_len);}
		catch(Exception e){stop((InputStream)now[k]);}
		for(int i=0;k>0 && i<n;i++){
		    int sum=TConversionTool.ulaw2linear(i<len?packet[i]:(byte)127)+TConversionTool.ulaw2linear(other[i]);
		    packet[i]=TConversionTool.linear2ulaw(Math.max(-32768,Math.min(32767,sum)));
		}
		len=Math.max(len,n);
	    }
	    try{
		if(len>0){
		    if(line!=null) line.write(packet,0,len);
		    if(out!=null){out.write(packet,0,len);out.flush();}
		}
		due+=packet_len*1000/8000;
		long wait=due-System.currentTimeMillis();
		if(wait>0) Thread.sleep(wait);
		else due=System.currentTimeMillis();
	    }catch(Exception e){System.out.println("AudioPlayer: "+e);}
	}
    }
}
