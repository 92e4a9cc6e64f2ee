/*
 * Downloads a media file relative to the applet code base on its own thread and writes it into the
 * exec owner's shared arrays, advancing its length counters as bytes arrive. The constructor opens
 * the connection, skips a text prefix, reads the header in mode 0 and sizes the destination
 * buffers, then starts the thread. Mode 0 interleaves length-prefixed video and audio chunks
 * through read_append. Modes 1 and 2 copy the body into one audio or video array, and other modes
 * pass 2048-byte blocks to append_bin. When the reading loop ends, set_finished(who) is called.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

// Gets video and audio data
// from the file
public class GetData extends Thread{
    DataInputStream m_dis;
    exec m_main;
    int who=-1;
    boolean thereisaudio=false;
    boolean setkf=false;
    boolean stopgetdata = false;
    int cn=0, vIdx=0, len1=-1,bufcount=1;


    GetData(int who1,String filename,exec m_main){
        who=who1;
        URL castedUrl=null;
	try{
	    castedUrl=new URL(m_main.getCodeBase(), filename);
	}catch (MalformedURLException e){
	    System.out.println(e);
	    return;
	}
	URLConnection connection=null;

	try{
	    connection=castedUrl.openConnection();
	    int connection_len=connection.getContentLength();
	    m_dis=new DataInputStream(connection.getInputStream());
	    this.m_main=m_main;
	    // Every mode but 3 starts with a text prefix ended by a byte of value 26; its length is
	    // taken off the content length so the owner is given the size of the binary part.
	    if( who != 3 /* not stream */){
		String temp_string="";
		int temp_byte;
		while((temp_byte=m_dis.read()) != 26 && temp_byte != -1)
		    temp_string=temp_string+(char)temp_byte;
		m_main.set_file_length(who,connection_len-temp_string.length());
		if(who==0){
		    // Read header of file first
		    // check magic number, and flag
		    int header=m_dis.readInt();
		    if(header!=0x02000000){
			System.out.println("Format not correct..");
			return;
		    }
		    if(m_dis.read()==0)
			thereisaudio=false;
		    else thereisaudio=true;
		    // there is audio flag
		    m_main.thereisaudio=thereisaudio;

		    Integer major=new Integer(m_dis.read());
		    // major fps
		    Integer minor=new Integer(m_dis.read());
		    // minor fps
		    m_main.FPS=new Float(major.toString()+"."+minor.toString());
		    //rational representation of frame rate:
		    //fps as ceil + fps as rational part after the
		    //point:
		    //e.g. 25.38
		    int reserved=m_dis.read();
		    int o1=m_dis.read();
		    int o2=m_dis.read();
		    int o3=m_dis.read();
		    // The four bytes after the reserved one are weighted 1, 256, 65536 and 4096 in read
		    // order, giving the total video size; the audio size below uses the same weights.
		    int offset=o1+o2*(int)Math.pow(2,8)+m_dis.read()*(int)Math.pow(2,12)+o3*(int)Math.pow(2,16);
		    // Video is split into buffers of len1 bytes plus a last one holding the remainder;
		    // e.g. offset 5,000,000 with len1 capped at 2,000,000 gives q=2, bufcount=3 and a last
		    // buffer of 1,000,000 bytes.
		    len1=firstbuflen(offset);
                    if(len1>2000000) len1=2000000;
		    if(len1<offset){
			int q=offset/len1;
			bufcount=bufcount+q;
		    }
		    m_main.m_video_data=new byte[bufcount][];
		    int i;
		    for(i=0;i<bufcount-1;i++)
			m_main.m_video_data[i]=new byte[len1];
		    m_main.m_video_data[bufcount-1]=new byte[offset-i*len1];

		    int e0=m_dis.read();
		    int e1=m_dis.read();
		    int e2=m_dis.read();
		    int e3=m_dis.read();
		    m_main.m_audio_data=new byte[e0+e1*(int)Math.pow(2,8)+
						e3*(int)Math.pow(2,12)+e2*(int)Math.pow(2,16)];
		}
		if(who==1){
		    m_main.m_audio_data=new byte[connection_len-temp_string.length()];
                   }
		if(who==2){
		    m_main.m_video_data=new byte[1][];
		    m_main.m_video_data[0]=new byte[connection_len-temp_string.length()];
		}
	    }
	}catch (IOException e){
	    System.out.println(e);
	    return;
	}
	start();
    }


    public void run(){
	int i=0,nextByte=0,bL2read=0;
	if(who == 0){
	    while(true){
		// stop requested: close the stream and end the thread
		if(stopgetdata)
		    {
			try{
			    m_dis.close();
			}catch(IOException e){}
			stop();
		    }
		if(!read_append(false)){ break;}
		if(thereisaudio){
		    if(!read_append(true)){ break;}
		}
	    }
	}else
	    // i holds the last read result; negative means end of stream
	    while(i>=0){
		byte[] buf2=new byte[2048];
		bL2read=buf2.length;
		try{
		    // read from stream
		    while(bL2read>0){
			Thread.yield();
			i=m_dis.read(buf2,nextByte,bL2read);
			if(i<0) {
			    byte[] buf3=new byte[nextByte];
			    System.arraycopy(buf2,0,buf3,0,nextByte);
			    buf2=buf3;
			    break;
			}
			bL2read=bL2read-i;
			nextByte = nextByte + i;
		    }
		    nextByte=0;
		    if(who==1){
			System.arraycopy(buf2,0,
				 m_main.m_audio_data,
				 m_main.aud_length,
				 buf2.length);
			m_main.aud_length=m_main.aud_length+buf2.length;
			Thread.yield();
		    }else
			if(who==2){
			    System.arraycopy(buf2,0,
					     m_main.m_video_data[0],
					     m_main.vid_length,
					     buf2.length);
                            m_main.vid_length=m_main.vid_length+buf2.length;
			    Thread.yield();
			}else
		    m_main.append_bin(buf2);
		}catch(IOException e){
		    System.out.println("EOF "+e);
		    break;
		}
	    }
	m_main.set_finished(who);		
    }

    boolean read_append(boolean audio){
	try {
	    int temp=m_dis.read();
	    if(temp==-1){
	        return false;
	    }
	    int temp1=m_dis.read();
	    int temp2=m_dis.read();
	    int temp3=m_dis.read();
	    // A chunk header is four bytes: the top bit of the fourth marks a key frame, and the rest
	    // form the length with weights 1, 256, 4096 and 65536.
	    int key_frame_flag=temp3&128;
	    temp3=temp3&127;
	    int datlen=temp+temp1*256+temp2*(int)Math.pow(2,12)+temp3*(int)Math.pow(2,16);
	    int totallen=datlen, r=-1;
	    if(audio==false){
		if(datlen>videoCapacity()-m_main.vid_length) return false;
	    }
	    else{
		if(datlen>m_main.m_audio_data.length-m_main.aud_length) return false;
	    }
	    while(true){
		if(datlen>0){
		    if(stopgetdata)
			{
			    try{m_dis.close();}catch(IOException e){}
			    stop();
			    return false;
			}
		}else break;
		if(audio==false){
		    // Video is written across the len1-sized buffers: the rest of the chunk is read whole
		    // if it fits in the current buffer, otherwise only up to that buffer's end, and vIdx
		    // moves on when a read fills the buffer exactly. E.g. len1=1000, vid_length=1900,
		    // datlen=300 puts 100 bytes in buffer 1, then 200 in buffer 2.
		    if(datlen<=len1-(m_main.vid_length%len1)){
			
			r=m_dis.read(m_main.m_video_data[vIdx],m_main.vid_length%len1,datlen);
			if(r==len1-(m_main.vid_length%len1)) vIdx++;
			if(r>0){
			    datlen-=r;
			    m_main.vid_length+=r;
                            if(m_main.bufisfull) Thread.yield();
			}
			else
			{
			    // A read of zero bytes makes the loop sleep 1.5 s and retry; only a negative
			    // result gives up.
			    if(r<0) return false;
			    try{
				System.out.println("Waiting in GetData...");
				Thread.sleep(1500);
			    }catch(InterruptedException e){System.out.println(e.toString());}
			}
		    }
		    else{
			// fill the rest of the current video buffer
			int st=len1-(m_main.vid_length%len1);

			r=m_dis.read(m_main.m_video_data[vIdx],m_main.vid_length%len1,st);
			if(r==st) vIdx++;
			if(r>0){
			    datlen-=r;
			    m_main.vid_length+=r;
			    if(m_main.bufisfull) Thread.yield();
			}
			else
			{
			    if(r<0) return false;
			    try{
				System.out.println("Waiting in GetData...");
				Thread.sleep(1500);
			    }catch(InterruptedException e){System.out.println(e.toString());}
			}
		    }
		}
		else{
		    try{
			r=m_dis.read(m_main.m_audio_data,m_main.aud_length,datlen);
		    }
		    catch(Exception e){
			System.out.println("%%%%%%%%%a len = "+m_main.aud_length);
			r=-1;
		    }
		    if(r>0){
			datlen-=r;
			m_main.aud_length+=r;
			if(m_main.bufisfull) Thread.yield();
		    }
		    else
		    {
			if(r<0) return false;
			try{
			    Thread.sleep(1500);
			}catch(InterruptedException e){System.out.println(e.toString());}
		    }

		}
	    }
	    // A key-frame video chunk sets setkf, so the next audio chunk's start offset goes into
	    // a_start_pos, pairing it with the key frame's offset in v_start_pos (chunk start minus
	    // one, floored at 0).
	    if(audio==true){
		if(setkf){
		    m_main.a_start_pos.addElement(new Integer(m_main.aud_length-totallen));
		    setkf=false;}
	    }
	    else{
		if(key_frame_flag!=0){
		    setkf=true;
		    if((m_main.vid_length-totallen-1)>0)
			m_main.v_start_pos.addElement(new Integer(m_main.vid_length-totallen-1));
		    else m_main.v_start_pos.addElement(new Integer(0));
		}
		cn++;
	    }
	}catch(Exception e){System.out.println("$$$$"+e.toString());
	return false;
	}
	return true;
    }

    private int videoCapacity(){
	int total=0;
	for(int k=0;k<m_main.m_video_data.length;k++)
	    total+=m_main.m_video_data[k].length;
	return total;
    }

    /**
     * Finds an allocatable size by trying size and halving after each OutOfMemoryError, e.g.
     * 8,000,000 then 4,000,000; the trial array is discarded and only the length is returned.
     */
    int firstbuflen(int size) {
	byte[] buffer = null;
	int fitting_len=-1;

	try {
	    buffer = new byte[size];
	    return size;
	} catch ( OutOfMemoryError oom ) {
	    fitting_len=firstbuflen(size/2);
	    buffer=null;
	    System.gc();
	    return fitting_len;
	}
    }
}
