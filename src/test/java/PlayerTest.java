/*
 * Drives the whole player: each test writes or serves a movie made by EVEncoder, opens it in a
 * page through Host, and watches the pictures Recorder notes, the status line, the audio position
 * and the player's flags. Clicks and mouse moves go straight to the applet or its control panel.
 * Each test instance gets its own Host, closed after the test, so windows and servers do not carry
 * over.
 */
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// One test a job: exec started from a page in the AppletViewer stand-in, as a viewer uses it.
public class PlayerTest{
    Host h;
    {try{h=new Host();}catch(Exception x){throw new RuntimeException(x);}}

    @After public void close(){h.close();}

    String status(){return h.viewer.status.getText();}
    List<Integer> shown_since(int n){return h.e.shown.subList(n,h.e.shown.size());}
    // the picture that stays after a pause
    int held(){
	// The 300 ms lets a pause take hold; the picture must then stay the same for a further second.
	Host.pause(300);
	int at=h.e.last();
	Host.pause(1000);
	assertEquals(at,h.e.last());
	return at;
    }

    // x of the control panel's parts in a 160-pixel applet
    static final int PLAY=8, PAUSE=24, BAR=90, REWIND=121, LOGO=145, Y=8;

    @Test public void a_one_file_movie_plays_by_itself_once_BufferSize_percent_is_loaded() throws Exception{
	byte[] m=Host.movie(30,10,true);
	CountDownLatch release=new CountDownLatch(1);
	// Only a fifth of the movie is sent before release, so the status shows 10 to 49 percent and,
	// below the BufferSize of 50, neither bufisfull nor StartedByPlay may be set.
	h.open(160,40,"EVFileName",h.serve(m,m.length/5,release),"BufferSize","50");
	Host.until("a part loaded",()->status().matches("[1-4]\\d% of Data accepted\\."));
	Host.pause(1000);
	assertFalse(h.e.bufisfull || h.e.StartedByPlay);
	release.countDown();
	Host.until("the last picture",()->h.e.last()==29);
	assertTrue(h.e.StartedByPlay);
	assertEquals("100% of Data accepted.",status());
	// Waits until the audio position reaches the last 33-byte GSM frame.
	Host.until("the sound played",()->h.e.m_aud.get_pos()>=h.e.aud_length-33);
    }

    @Test public void the_control_panel_pauses_plays_on_and_rewinds() throws Exception{
	h.file("m.ev",Host.movie(50,10,true));
	h.open(160,57,"EVFileName","m.ev","ControlPanel","ON");
	Host.until("playing",()->h.e.last()>=3);
	Host.click(h.e.cp,PAUSE,Y);
	int at=held();
	assertTrue(h.e.EA.audio_pause);
	Host.click(h.e.cp,PLAY,Y);
	Host.until("playing on",()->h.e.last()>=at+2);
	// The picture after the paused one is the next in order, so playing on skips nothing.
	assertEquals(at+1,(int)h.e.shown.get(h.e.shown.indexOf(at)+1));
	int n=h.e.shown.size();
	Host.click(h.e.cp,REWIND,Y);
	Host.until("the first picture again",()->shown_since(n).contains(1));
	// Only pictures shown after the rewind click are searched; the one before picture 1 must be 0,
	// so the movie starts over from its beginning.
	assertEquals(0,(int)h.e.shown.get(h.e.shown.indexOf(1)-1));
	assertFalse(h.e.EA.audio_pause);
    }

    @Test public void the_slider_goes_on_from_the_key_frame_before_the_place_with_its_sound() throws Exception{
	h.file("m.ev",Host.movie(30,10,true));
	h.open(160,57,"EVFileName","m.ev","ControlPanel","ON");
	Host.until("playing",()->h.e.last()>=2 && h.e.get_finished(0));
	int n=h.e.shown.size();
	// 58 of the bar's 74 pixels: the key frames are pictures 0, 10 and 20
	Host.click(h.e.cp,BAR,Y);
	Host.until("picture 20",()->shown_since(n).contains(20));
	// The sound has moved to at least the position stored for the third key frame, picture 20.
	assertTrue(h.e.m_aud.get_pos()>=(Integer)h.e.a_start_pos.elementAt(2));
	Host.until("playing on",()->h.e.last()>=22);
	// Picture 19 never appears after the click, so playback jumped rather than ran through.
	assertFalse(shown_since(n).contains(19));

	h.close();
	h=new Host();
	h.file("m.ev",Host.movie(30,10,true));
	h.open(160,57,"EVFileName","m.ev","ControlPanel","ON","Slider","OFF");
	Host.until("playing",()->h.e.last()>=2 && h.e.get_finished(0));
	Host.click(h.e.cp,BAR,Y);
	Host.until("the end",()->h.e.last()==29);
	// With Slider OFF the bar click changes nothing: 30 entries mean each picture was shown once.
	assertEquals(30,h.e.shown.size());
    }

    @Test public void the_logo_shows_its_link_and_a_click_shows_the_address_and_pauses() throws Exception{
	h.file("m.ev",Host.movie(50,10,true));
	h.open(160,57,"EVFileName","m.ev","ControlPanel","ON");
	Host.until("playing",()->h.e.StartedByPlay);
	h.e.cp.dispatchEvent(new MouseEvent(h.e.cp,MouseEvent.MOUSE_MOVED,0,0,LOGO,Y,0,false));
	Host.until("the link in the status line",()->status().equals("Link to http://www.vendor.example"));
	Host.pause(1000);
	assertEquals("the link stays while the mouse rests on it","Link to http://www.vendor.example",status());
	Host.click(h.e.cp,LOGO,Y);
	// Host.printed captures System.out, where AppletViewer's showDocument prints the address.
	Host.until("the address shown",()->Host.printed.toString().contains("showDocument: http://www.vendor.example"));
	assertTrue(!h.e.StartedByPlay && h.e.EV.video_pause);
    }

    @Test public void with_AutoStart_OFF_nothing_plays_until_the_picture_is_clicked() throws Exception{
	h.file("m.ev",Host.movie(30,10,true));
	h.open(160,40,"EVFileName","m.ev","AutoStart","OFF");
	Host.until("loaded",()->h.e.bufisfull);
	Host.pause(1500);
	// Loaded and 1.5 s later still only picture 0: with AutoStart OFF the first picture is drawn
	// but not played on.
	assertEquals("[0]",h.e.shown.toString());
	Host.click(h.e,50,20);
	Host.until("playing",()->h.e.last()>=3);
	assertTrue(h.e.StartedByPlay);
    }

    @Test public void with_Buttons_OFF_every_click_on_the_picture_starts_it() throws Exception{
	h.file("m.ev",Host.movie(80,10,true));
	h.open(160,57,"EVFileName","m.ev","ControlPanel","ON","Buttons","OFF","AutoStart","OFF");
	Host.until("loaded",()->h.e.bufisfull);
	Host.click(h.e,50,20);
	Host.until("playing",()->h.e.last()>=30);
	// The logo click pauses playback, as in the logo test; held() then reads the picture it
	// stopped on.
	Host.click(h.e.cp,LOGO,Y);
	int at=held();
	Host.click(h.e,50,20);
	// the pictures go on with the sound, not after a wait as long as the movie has played
	int sound=h.e.m_aud.get_pos();
	// 1650 bytes are 50 GSM frames of 160 samples, one second at 8 kHz; at 10 frames a second that
	// allows about 10 pictures, and at least 3 are asked for.
	Host.until("a second of sound",()->h.e.m_aud.get_pos()>=sound+1650);
	assertTrue(h.e.shown.toString(),h.e.last()>=at+3);
    }

    @Test public void a_movie_without_sound_plays_by_the_clock() throws Exception{
	h.file("m.ev",Host.movie(20,10,false));
	h.open(160,40,"EVFileName","m.ev");
	Host.until("playing",()->h.e.last()>=1);
	long t=System.currentTimeMillis();
	Host.until("the last picture",()->h.e.last()==19);
	// Pictures 1 to 19 span 18 intervals of 100 ms, 1.8 s at 10 frames a second; 1.5 s leaves room
	// for timer slack.
	assertTrue(System.currentTimeMillis()-t>=1500);
	assertNull(h.e.EA);

	// more than one 2000000-byte video buffer, picture 127 ending on the first one's end
	h.close();
	h=new Host();
	// Each 128x122 picture is 9+15616 = 15625 video bytes, so pictures 0 to 127 fill 128*15625 =
	// 2000000 bytes exactly.
	h.file("m.ev",EVEncoder.one_file("50",Host.pictures(130,128,122),null));
	h.open(160,40,"EVFileName","m.ev");
	Host.until("the last picture",()->h.e.last()==129);
	assertEquals(130,h.e.shown.size());
    }

    @Test public void a_two_file_movie_plays_and_its_frame_rate_follows_the_sound() throws Exception{
	// 24000 samples are 3 s of sound, against 30 pictures given 10 frames a second.
	h.file("s.evs",EVEncoder.with_header(EVEncoder.gsm(Host.tone(8000*3,20))));
	byte[] v=EVEncoder.with_header(EVEncoder.video(Host.pictures(30,160,40),0,30));
	CountDownLatch release=new CountDownLatch(1);
	h.open(160,57,"SOUNDFILENAME","s.evs","VIDEOFILENAME",h.serve(v,v.length/5,release),"FPS","10","CONTROLPANEL","ON","BufferSize","50");
	// BufferSize counts both files
	Host.until("a part loaded",()->status().matches("[1-4]\\d% of Data accepted\\."));
	Host.pause(1000);
	assertFalse(h.e.bufisfull || h.e.StartedByPlay);
	release.countDown();
	HashSet<Float> rates=new HashSet<Float>();
	Host.until("the last picture",()->{
		if(h.e.EV!=null) rates.add(h.e.EV.getFPS());
		return h.e.last()==29;
	    });
	// The frame rate must change during playback yet stay between 3 and 20.
	assertTrue(rates.toString(),rates.size()>1);
	for(float r:rates) assertTrue(rates.toString(),r>=3 && r<=20);
    }

    @Test public void InNewWindow_plays_in_its_own_window_and_closing_it_stops_playback() throws Exception{
	h.file("m.ev",Host.movie(50,10,true));
	h.open(160,40,"EVFileName","m.ev","InNewWindow","ON","FRAMEWIDTH","160","FRAMEHEIGHT","40");
	Host.until("playing",()->h.e.last()>=3);
	assertTrue(h.e.fr.isShowing() && h.e.myg1!=null);
	assertEquals(168,h.e.fr.getWidth());
	h.e.fr.dispatchEvent(new WindowEvent(h.e.fr,WindowEvent.WINDOW_CLOSING));
	// Closing the window clears EV and fr; no picture may follow within the next second.
	Host.until("stopped",()->h.e.EV==null && h.e.fr==null);
	int n=h.e.shown.size();
	Host.pause(1000);
	assertEquals(n,h.e.shown.size());
    }

    @Test public void a_movie_with_another_header_plays_nothing() throws Exception{
	byte[] m=Host.movie(10,10,true);
	// with_header puts the terminator byte 26 at HEADER.length(), so this overwrites the first
	// data byte, which one_file writes as 2.
	m[EVEncoder.HEADER.length()+1]=3;
	h.file("m.ev",m);
	h.open(160,40,"EVFileName","m.ev");
	Host.until("the message",()->Host.printed.toString().contains("Format not correct.."));
	Host.pause(1500);
	assertTrue(h.e.shown.isEmpty() && h.e.EV==null);
    }
}
