/*
 * Plays audio on a background thread in two phases: run first decodes into the CyclicDecoderStream
 * queue and sets preload_over. It then polls every 100 ms until the owner calls ThisIsYourQ, and
 * only then hands the stream to AudioPlayer. After that it refills the queue whenever
 * refill_needed says so and idles while paused. Once stop_stream is set, it waits for the queue to
 * drain before setting audio_clip_over. Pause and Resume forward to the decoder stream and gate
 * those loops through audio_pause, while stop closes the stream and ends the thread.
 */
import java.io.IOException;

import sun.audio.AudioPlayer;

public class EmblazeAudio implements Runnable{
    boolean Filled_Once=false;
    boolean passed_stop=false;
    boolean ExecCalledMe=false;
    exec Father;
    final static boolean trace_methods=false;
    final static boolean trace_cps=false;
    MyStream m_is;
    boolean audio_pause=false;
    boolean audio_clip_over=false;
    boolean preload_over=false;
    boolean fault=false;
    long step=1000*33;

    public void Pause(){CDS.Pause();audio_pause=true;}
    public void Resume(){
	CDS.Resume();audio_pause=false;
	// Only the first Resume stamps the owner's playback start time, so later pause and resume
	// cycles do not reset the clock.
	if (first){Father.EV.starttime=System.currentTimeMillis();first=false;}}
    public boolean getPauseState(){return audio_pause;}
    public boolean getPreloadOver(){return preload_over;}
    boolean TimeBomb(){return false;}
    public CyclicDecoderStream CDS;
     public Thread runner;
     boolean first=true;
    public EmblazeAudio(exec father,MyStream m_is){
	Father=father;
	this.m_is=m_is;
	Filled_Once=false;
	CDS=new CyclicDecoderStream(father,m_is);
	if(TimeBomb())fault=true;
     }

    public boolean first_fill(){return Filled_Once;}

    public void ThisIsYourQ(){ExecCalledMe=true;}

    public void run() {try{
	// decode and fill the Queue
	CDS.fill_buffer();
	Filled_Once=true;
	// and preload complete
	preload_over=true;
	// See if main thread called us yet
	while(! ExecCalledMe){
	try{Thread.sleep(100);
	}catch(InterruptedException e){System.out.println(e.toString());}
	}


	// Main thread called ThisIsYourQ, so the
	// audio Q can be played
	AudioPlayer.player.start(CDS);

	// refill the audio Q
	while(!CDS.stop_stream){
	    if(CDS.refill_needed()){
		CDS.fill_buffer();
	    }
	try{Thread.sleep(500);
	}catch(InterruptedException e){System.out.println(e.toString());}
	while(audio_pause){
	try{Thread.sleep(100);
	}catch(InterruptedException e){System.out.println(e.toString());}
	}
	}
	// Check for CDS empty, then exit
	try{Thread.sleep(500);
	}catch(InterruptedException e){System.out.println(e.toString());}

	while(! CDS.buffer_empty()){
	try{Thread.sleep(100);
	}catch(InterruptedException e){System.out.println(e.toString());}

	while(audio_pause){
	try{Thread.sleep(100);
	}catch(InterruptedException e){System.out.println(e.toString());}
	}

	}
	audio_clip_over=true;
	AudioPlayer.player.stop(CDS);


    }catch (Exception e){
	// stop sets CDS to null while this thread may still be running, so an exception seen after
	// that is treated as shutdown and dropped quietly.
	if(CDS==null) {
	    System.gc();return;
	}
	System.out.println("*Exception Occured* ");
	System.out.println(e);
       e.printStackTrace();
    }

    }

    public void start(){

	passed_stop=false;
	audio_clip_over=false;
	// Initialize stuff 
	ExecCalledMe=false;
	preload_over=false;
	// Let's start the thread
	if(runner==null){
	    runner = new Thread(this);
	    runner.start();
	}
    }

    public void stop(){
	preload_over=false;
	AudioPlayer.player.stop(CDS);
	try{
	    if(CDS!=null){
		CDS.close(); CDS=null; System.gc();
	    }
	}catch(java.io.IOException e){
	    System.out.println("Exception on stream closing "+e);
	}
	if( runner != null ){
	    runner.stop();
	    runner=null;
	}
	passed_stop=true;
    }
}
