/*
 * Window that hosts playback for the exec owner, sized from its FRAMEWIDTH and FRAMEHEIGHT
 * parameters, and forwarding window and mouse events to it.
 */
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;

public class MyFrame extends Frame{
    exec Father;
    public MyFrame(String title,exec main) {
	super(title);
	Father=main;
	int width=0, height=0;
	String s;
        s=main.getParameter("FRAMEWIDTH");
      if(s!=null)
	  if(!s.equals("")) width=Integer.parseInt(s.trim());
     s=main.getParameter("FRAMEHEIGHT");
      if(s!=null)
	  if(!s.equals("")) height=Integer.parseInt(s.trim());
	// Adds 8 to the width and 44 to the height; e.g. 320 by 240 gives a 328 by 284 window, and
	// missing parameters give 8 by 44.
	resize(width+8,height+36+8);
    }
    public boolean handleEvent(Event evt){
	if(evt.id==Event.WINDOW_MOVED || evt.id==Event.GOT_FOCUS || evt.id==Event.KEY_RELEASE || evt.id==Event.LOST_FOCUS) 
	     {Father.maximized();}
	// A click starts playback only once the buffer is full, and then either on the first click
	// when autostart is off or on any click when buttons are off; it also resets the playback
	// clock and the start frame.
	if(evt.id==Event.MOUSE_DOWN){
	    // start play if player is stopped
	    // and first click 
		if( ( (!Father.autostart) && (Father.firstclick) && (Father.bufisfull) ) ||
		     ( (!Father.buttonsON) && (Father.bufisfull) )){
		    Father.StartedByPlay=true;
		    Father.firstclick=false;
		    Father.EV.starttime=System.currentTimeMillis();
		    Father.EV.start_frame_num=Father.EV.temp_ref;
		    Father.Resume();
		}}
	if(evt.id==Event.WINDOW_DESTROY){
		dispose();
		Father.stop();
		return true;
	    }
	if(evt.id==Event.WINDOW_DEICONIFY || evt.id==Event.WINDOW_ICONIFY) return true;
	return false;
    }
	public void paint(Graphics g) {
	    if (Father.stframeON==true)
		if (Father.di!=null)
		    Father.postImage(Father.di, Father.shift);
	}
}
