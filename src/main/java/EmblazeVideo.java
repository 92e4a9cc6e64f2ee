import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

// Decodes the video stream (start code 0 0 1, temp_ref, width, height,
// then width*height colour indices) and draws each picture on time.
public class EmblazeVideo implements Runnable{
    exec Father;
    MyStream m_is;
    IndexColorModel m_cm;
    byte[] m_head=new byte[6];
    Image m_image;
    float FPS=2;
    boolean drawed=false;
    public Thread runner;
    public long starttime, pausetime, lastFrameTime;
    public boolean video_pause=false, waitingvideo=false, skiping1=false;
    public boolean onefr=false, firsta=true, fromread=false;
    public int kfn, start_frame_num, temp_ref;

    // expand and the four ints are kept for the callers; they change nothing
    public EmblazeVideo(byte[] data, byte[] bin, boolean expand, exec father, int x, int y, int w, int h){
	Father=father;
	m_is=new MyStream(data,father);
	// bin is the colour table: 256 entries of red, green, blue
	m_cm=new IndexColorModel(8,256,bin,0,false);
    }

    public void setFPS(float fps){FPS=fps;}
    public float getFPS(){return FPS;}
    public int get_pos(){return m_is.get_pos();}
    public void set_pos(int p){m_is.set_pos(p);}
    public boolean drawed_one_frame(){return drawed;}
    public void Pause(){video_pause=true;}
    public void Resume(){video_pause=false;}

    public void run(){
	while(next_picture()){
	    // wait for the picture's time; while paused only the first
	    // picture, and one more with onefr, is drawn
	    while(true){
		if(video_pause && drawed && !onefr){sleep(20);continue;}
		long now=System.currentTimeMillis();
		if(firsta){start_frame_num=temp_ref;starttime=now;firsta=false;}
		long due;
		if(Father.onefile) due=starttime+(long)((temp_ref-start_frame_num)*1000/FPS);
		else due=lastFrameTime+(long)(1000/FPS);
		if(now>=due) break;
		sleep(Math.min(20,due-now));
	    }
	    Father.postImage(m_image,0);
	    drawed=true;
	    if(onefr){onefr=false;video_pause=true;}
	}
    }

    // reads the next picture into m_image; false at the end of the movie
    boolean next_picture(){
	if(skiping1){
	    // after a seek: go on to the next start code
	    int zeros=0, b=-1;
	    while(!(zeros>=2 && b==1)){
		if(b==0) zeros++; else if(b>=0) zeros=0;
		if(!wait_for(1)) return false;
		m_is.read_video(m_head,0,1);
		b=m_head[0]&255;
	    }
	    skiping1=false;
	}else{
	    if(!wait_for(3)) return false;
	    m_is.read_video(m_head,0,3);
	    if(m_head[0]!=0 || m_head[1]!=0 || m_head[2]!=1) return false;
	}
	if(!wait_for(6)) return false;
	m_is.read_video(m_head,0,6);
	temp_ref=u16(0);
	int w=u16(2), h=u16(4);
	byte[] pixels=new byte[w*h];
	if(!wait_for(w*h)) return false;
	m_is.read_video(pixels,0,w*h);
	m_image=Father.createImage(new MemoryImageSource(w,h,m_cm,pixels,0,w));
	return true;
    }

    int u16(int i){return ((m_head[i]&255)<<8)|(m_head[i+1]&255);}

    // waits until n more bytes are downloaded; false when the download
    // has finished without them
    boolean wait_for(int n){
	while(true){
	    boolean done=Father.get_finished(Father.onefile?0:2);
	    if(Father.m_video_data[0].length*Father.current_idx+m_is.get_pos()+n<=Father.vid_length){
		waitingvideo=false;return true;}
	    if(done){waitingvideo=false;return false;}
	    waitingvideo=true;
	    sleep(100);
	}
    }

    void sleep(long ms){
	try{Thread.sleep(ms);
	}catch(InterruptedException e){System.out.println(e.toString());}
    }

    public void start(){
	if(runner==null){
	    runner=new Thread(this);
	    runner.start();
	}
    }

    public void stop(){
	if(runner!=null){
	    runner.stop();
	    runner=null;
	}
    }
}
