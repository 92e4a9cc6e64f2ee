/*
 * Runs EmblazeVideo on its own thread over an in-memory stream of four tiny pictures, through an
 * exec that records the picture number each postImage call carries. Each test sets how many bytes
 * count as loaded and whether loading is over, then checks the order in which pictures are drawn.
 */
import java.awt.Image;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// EmblazeVideo on a one-file exec whose video buffer the test fills itself.
public class EmblazeVideoTest{
    Vector<Integer> drawn=new Vector<Integer>();
    /**
     * Four 8x6 pictures of 9 header bytes and 48 colour indices each: 57 bytes a picture, 228 in
     * all.
     */
    byte[] data=EVEncoder.video(Host.pictures(4,8,6),0,4);
    exec e=new exec(){
	    public void postImage(Image im, int shift){drawn.add(Host.picture_of(im));}
	};

    EmblazeVideo video(int loaded, boolean finished) throws Exception{
	e.onefile=true;
	e.m_video_data=new byte[][]{data};
	e.vid_length=loaded;
	e.download_finished[0]=finished;
	EmblazeVideo v=new EmblazeVideo(data,Files.readAllBytes(new File("web/ev.bin").toPath()),false,e,0,0,0,0);
	// At 20 frames a second with onefile set, picture k is due 50*k ms after the first one drawn.
	v.setFPS(20);
	return v;
    }

    @Test public void pictures_come_in_order_with_their_colours_and_the_movie_ends() throws Exception{
	EmblazeVideo v=video(data.length,true);
	v.start();
	Host.until("the end of the movie",()->!v.runner.isAlive());
	assertEquals("[0, 1, 2, 3]",drawn.toString());
	assertEquals(3,v.temp_ref);
    }

    @Test public void a_start_one_byte_before_a_picture_with_skiping1_shows_that_picture() throws Exception{
	EmblazeVideo v=video(data.length,true);
	// 2*57-1 = 113 is picture 1's last colour index, 41 and so not zero; the scan then meets 0, 0,
	// 1 at bytes 114 to 116 and reads picture 2.
	v.set_pos(2*(data.length/4)-1);
	v.skiping1=true;
	v.start();
	Host.until("the end of the movie",()->!v.runner.isAlive());
	assertEquals("[2, 3]",drawn.toString());
    }

    @Test public void a_stream_cut_short_waits_and_goes_on_when_the_bytes_arrive() throws Exception{
	// 228*3/8 = 85 bytes: picture 1's start code and header end at byte 66, but its pixels would
	// need 114, so wait_for blocks after picture 0.
	EmblazeVideo v=video(data.length*3/8,false);
	v.start();
	Host.until("waiting for video",()->v.waitingvideo);
	Host.pause(500);
	assertEquals("[0]",drawn.toString());
	e.vid_length=data.length;
	e.download_finished[0]=true;
	Host.until("the end of the movie",()->!v.runner.isAlive());
	assertEquals("[0, 1, 2, 3]",drawn.toString());
	assertTrue(!v.waitingvideo);
    }

    @Test public void while_paused_only_the_first_picture_and_one_more_with_onefr_are_drawn() throws Exception{
	EmblazeVideo v=video(data.length,true);
	v.Pause();
	v.start();
	Host.until("the first picture",()->v.drawed_one_frame());
	Host.pause(500);
	assertEquals("[0]",drawn.toString());
	v.onefr=true;
	Host.until("one more picture",()->drawn.size()==2);
	Host.pause(500);
	assertEquals("[0, 1]",drawn.toString());
	assertTrue(v.video_pause && !v.onefr);
	v.Resume();
	Host.until("the end of the movie",()->!v.runner.isAlive());
	assertEquals("[0, 1, 2, 3]",drawn.toString());
    }
}
