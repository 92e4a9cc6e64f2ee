// Stand-in for the authoring tool that made the player's movies. It writes a one-file movie,
// or the two-file pair, in the format that GetData and EmblazeVideo read (see DESIGN.md),
// from picture files (each pixel mapped to the nearest entry of the 6x6x6 colour cube of
// ev.bin) and an 8 kHz mono 16-bit WAV file (GSM 06.10 frames by Tritonus' Encoder).
//   EVEncoder MOVIE.ev FPS SOUND.wav|none PICTURE...
//   EVEncoder -2 SOUNDFILE VIDEOFILE SOUND.wav PICTURE...
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.tritonus.lowlevel.gsm.Encoder;

public class EVEncoder{
    static final String HEADER="Movie written by EVEncoder\r\n";

    public static void main(String[] args) throws Exception{
	boolean two=args.length>0 && args[0].equals("-2");
	int first=two?4:3;
	if(args.length<=first){
	    System.out.println("usage: EVEncoder MOVIE.ev FPS SOUND.wav|none PICTURE...\n"+
			       "       EVEncoder -2 SOUNDFILE VIDEOFILE SOUND.wav PICTURE...");
	    return;
	}
	BufferedImage[] pics=new BufferedImage[args.length-first];
	for(int i=0;i<pics.length;i++) pics[i]=ImageIO.read(new File(args[first+i]));
	short[] sound=args[first-1].equals("none")?null:read_wav(new File(args[first-1]));
	if(two){
	    write(new File(args[1]),with_header(gsm(sound)));
	    write(new File(args[2]),with_header(video(pics,0,pics.length)));
	}else
	    write(new File(args[0]),one_file(args[1],pics,sound));
    }

    // a one-file movie; fps is written as whole part and fraction digits ("12.5");
    // sound may be null
    public static byte[] one_file(String fps, BufferedImage[] pics, short[] sound) throws IOException{
	String[] f=(fps+".0").split("\\.");
	int major=Integer.parseInt(f[0]), minor=Integer.parseInt(f[1]);
	float rate=Float.parseFloat(major+"."+minor);   // as the player reads it
	byte[] gsm=sound==null?new byte[0]:gsm(sound);
	int frames=gsm.length/33;
	ByteArrayOutputStream out=new ByteArrayOutputStream();
	out.write(new byte[]{2,0,0,0,(byte)(sound==null?0:1),(byte)major,(byte)minor,0});
	byte[][] v=new byte[pics.length][];
	int total=0;
	for(int k=0;k<pics.length;k++){v[k]=video(pics,k,k+1);total+=v[k].length;}
	length(out,total,false,0);
	length(out,gsm.length,false,0);
	int sent=0;
	for(int k=0;k<pics.length;k++){
	    boolean key=k==0 || (int)(k/rate)!=(int)((k-1)/rate);
	    length(out,v[k].length,true,key?128:0);
	    out.write(v[k]);
	    if(sound!=null){
		// the GSM frames up to this picture's end time, the last picture takes the rest
		int upto=k==pics.length-1?frames:Math.min(frames,Math.round((k+1)*50/rate));
		int n=Math.max(0,upto-sent);
		length(out,n*33,true,0);
		out.write(gsm,sent*33,n*33);
		sent+=n;
	    }
	}
	return with_header(out.toByteArray());
    }

    // totals: L&255, L>>8&255, L>>16, 0; chunks: L&255, L>>8&255, 0, L>>16|K
    static void length(ByteArrayOutputStream out, int l, boolean chunk, int k){
	out.write(l&255);
	out.write((l>>8)&255);
	out.write(chunk?0:l>>16);
	out.write(chunk?(l>>16)|k:0);
    }

    // the text header, ended by the byte 26, before data
    public static byte[] with_header(byte[] data) throws IOException{
	ByteArrayOutputStream out=new ByteArrayOutputStream();
	out.write(HEADER.getBytes("ISO-8859-1"));
	out.write(26);
	out.write(data);
	return out.toByteArray();
    }

    // pictures from..to-1: start code, temp_ref, width, height, colour indices
    public static byte[] video(BufferedImage[] pics, int from, int to){
	ByteArrayOutputStream out=new ByteArrayOutputStream();
	for(int k=from;k<to;k++){
	    int w=pics[k].getWidth(), h=pics[k].getHeight();
	    out.write(0);out.write(0);out.write(1);
	    out.write(k>>8);out.write(k);out.write(w>>8);out.write(w);out.write(h>>8);out.write(h);
	    for(int y=0;y<h;y++)
		for(int x=0;x<w;x++){
		    int rgb=pics[k].getRGB(x,y);
		    out.write(36*level(rgb>>16)+6*level(rgb>>8)+level(rgb));
		}
	}
	return out.toByteArray();
    }

    // nearest of the cube's levels 0, 51, ..., 255
    static int level(int c){return ((c&255)+25)/51;}

    // 33-byte GSM frames of 160 samples each, the last one padded with silence
    public static byte[] gsm(short[] sound){
	Encoder e=new Encoder();
	ByteArrayOutputStream out=new ByteArrayOutputStream();
	short[] block=new short[160];
	byte[] frame=new byte[33];
	for(int i=0;i<sound.length;i+=160){
	    for(int j=0;j<160;j++) block[j]=i+j<sound.length?sound[i+j]:0;
	    e.encode(block,frame);
	    out.write(frame,0,33);
	}
	return out.toByteArray();
    }

    public static short[] read_wav(File f) throws Exception{
	AudioInputStream in=AudioSystem.getAudioInputStream(f);
	AudioFormat fm=in.getFormat();
	if(fm.getSampleRate()!=8000 || fm.getChannels()!=1 || fm.getSampleSizeInBits()!=16)
	    throw new IOException(f+": not 8 kHz mono 16-bit");
	byte[] b=AudioSystem.getAudioInputStream(new AudioFormat(8000,16,1,true,true),in).readAllBytes();
	short[] s=new short[b.length/2];
	for(int i=0;i<s.length;i++) s[i]=(short)((b[2*i]<<8)|(b[2*i+1]&255));
	return s;
    }

    static void write(File f, byte[] data) throws IOException{
	FileOutputStream out=new FileOutputStream(f);
	out.write(data);
	out.close();
    }
}
