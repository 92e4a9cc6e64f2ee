/*
 * Draws a player control strip and turns mouse actions on it into playback commands on the owning
 * exec object. Every button, bar piece, the slider knob and the logo are cropped out of one sprite
 * image. Each paint is composed offscreen and then copied to the screen. getDownFunction maps a
 * pointer position to an action code, which mouseDown uses for pressed-button feedback and mouseUp
 * uses to pause, resume or seek. The slider offset xS is shared: set_S derives it from the
 * playback position, while mouseDrag and mouseUp derive it from the pointer.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.net.MalformedURLException;
import java.net.URL;

public class ControlPanel extends Canvas {
    /**
     * Owning exec object; its flags (bufisfull, stopit, sliderON, StartedByPlay and others) decide
     * what is drawn and which clicks act.
     */
    exec Father;
    Image imPlay, imPause, imRwd;
    Image imBar;
    Image imLE, imRE, imME, imMD, imRD;
    Image imS, imL;
    Image imPlayD, imPauseD, imRwdD;
    Image imPlayDown, imPauseDown, imRwdDown;
    /**
     * Images currently drawn for each button; the show methods swap them between the normal and
     * the pressed crops, and paint uses them only while Father.bufisfull is set.
     */
    Image imPlayState, imRwdState, imPauseState;
    boolean buttonsON;
    /**
     * Every sprite cell is 13 px high; the crops are rbtWidth - 1 = 14 px wide.
     */
    static final int btHeight = 13;
    static final int rbtWidth = 15;
    /**
     * 15 with buttons and 0 without, so the layout offsets built from btWidth - 1 become -1 when
     * the buttons are hidden.
     */
    int btWidth;
    

    /**
     * Action codes returned by getDownFunction; 0 means the point has no action.
     */
    static final int dfRwd = 1;
    static final int dfPlay = 2;
    static final int dfPause = 3;

    static final int dfMoveS = 4;

    static final int dfSD = 5;
    static final int dfShowDoc = 6;

    public int v_pos;
    public int a_pos;
    /**
     * Slider knob offset in pixels from the bar start at (btWidth - 1) * 2 + 4.
     */
    int xS;
    boolean Sdrag = false;
    MediaTracker MT1;
    int dragc=0;
    /**
     * True once a pause time is recorded, so a later Play can shift the start time by the length
     * of the pause instead of restarting the timing.
     */
    boolean paused = false;

    /**
     * The strip is 17 px high (btHeight + 4); its width is the applet width or, in frame mode, the
     * FRAMEWIDTH parameter minus 8.
     */
    public ControlPanel(exec father, String ResourceName, boolean buttonsON) {
        Father = father;
        Image imControls = Father.getImage(Father.getCodeBase(), ResourceName);
        if (! Father.stframeON) {
		    resize(Father.size().width, btHeight + 4);
        }
        else
        	resize(Integer.parseInt(Father.getParameter("FRAMEWIDTH").trim()) - 8, btHeight + 4);

        this.buttonsON = buttonsON;
        if (buttonsON) btWidth = rbtWidth;
        else btWidth = 0;

        ImageFilter cropRwd;
        ImageFilter cropSD, cropLogo;
        ImageFilter cropPlay, cropPause, cropRwdD, cropPauseD, cropPlayD, cropRwdDown;
        ImageFilter cropPauseDown, cropPlayDown;
        ImageFilter cropLE, cropRE, cropME, cropMD, cropRD;

        // Sprite layout: play, pause and rewind sit at x 0, 15 and 31; row 0 holds normal images,
        // row btHeight holds pressed ones and row btHeight * 2 holds disabled ones.
        cropRwd = new CropImageFilter(31, 0, rbtWidth - 1, btHeight);
        cropPause = new CropImageFilter(15, 0, rbtWidth - 1, btHeight);
        cropPlay = new CropImageFilter(0, 0, rbtWidth - 1, btHeight);

        cropRwdD = new CropImageFilter(31, btHeight * 2, rbtWidth - 1, btHeight);
        cropPauseD = new CropImageFilter(15, btHeight * 2, rbtWidth - 1, btHeight);
        cropPlayD = new CropImageFilter(0, btHeight * 2, rbtWidth - 1, btHeight);
        cropRwdDown = new CropImageFilter(31, btHeight, rbtWidth - 1, btHeight);
        cropPauseDown = new CropImageFilter(15, btHeight, rbtWidth - 1, btHeight);
        cropPlayDown = new CropImageFilter(0, btHeight, rbtWidth - 1, btHeight);

        cropLogo = new CropImageFilter(69, 0, 29, btHeight);
        // The knob crop is 2 px taller than the other cells, which is why paint draws it at y 1
        // instead of 2.
        cropSD = new CropImageFilter(57, 0, 8, btHeight + 2);

        // Bar pieces: row 0 gives the loaded middle and right end, row btHeight the unloaded ones;
        // the left end is a single piece.
        cropLE = new CropImageFilter(48, 0, 2, btHeight);
		cropRE = new CropImageFilter(54, 0, 3, btHeight);
		cropME = new CropImageFilter(51, 0, 2, btHeight);
		cropRD = new CropImageFilter(54, btHeight, 3, btHeight);
		cropMD = new CropImageFilter(48, btHeight, 2, btHeight);
        
        imRwd =   createImage(new FilteredImageSource(imControls.getSource(), cropRwd));
        imPause =   createImage(new FilteredImageSource(imControls.getSource(), cropPause));
        imPlay =   createImage(new FilteredImageSource(imControls.getSource(), cropPlay));

        imRwdD =   createImage(new FilteredImageSource(imControls.getSource(), cropRwdD));
        imPauseD =   createImage(new FilteredImageSource(imControls.getSource(), cropPauseD));
        imPlayD =   createImage(new FilteredImageSource(imControls.getSource(), cropPlayD));

        imRwdDown =   createImage(new FilteredImageSource(imControls.getSource(), cropRwdDown));
        imPauseDown =   createImage(new FilteredImageSource(imControls.getSource(), cropPauseDown));
        imPlayDown =   createImage(new FilteredImageSource(imControls.getSource(), cropPlayDown));

        imS =   createImage(new FilteredImageSource(imControls.getSource(), cropSD));
        imL =   createImage(new FilteredImageSource(imControls.getSource(), cropLogo));

        imLE =   createImage(new FilteredImageSource(imControls.getSource(), cropLE));
		imRE =   createImage(new FilteredImageSource(imControls.getSource(), cropRE));
		imME =   createImage(new FilteredImageSource(imControls.getSource(), cropME));
		imMD =   createImage(new FilteredImageSource(imControls.getSource(), cropMD));
		imRD =   createImage(new FilteredImageSource(imControls.getSource(), cropRD));
        
	    // Only the source sprite is tracked, because the crops are derived from it; paint waits on
	    // ID 0 before drawing.
	    MT1 = new MediaTracker(this);
	    MT1.addImage(imControls, 0);

        imRwdState = imRwd;
        imPauseState = imPause;
        imPlayState = imPlay;
    }

    /**
     * Calls paint directly instead of AWT's default clear-then-paint; paint covers the whole area
     * anyway.
     */
    public void update(Graphics g1) {
        paint(g1);
    }

    public void paint(Graphics g) {
    	try {
    		// Blocks until the sprite has loaded; a failure is only printed and drawing goes on.
    		MT1.waitForID(0);
    	}
	    catch (Exception e1) {
	    	System.out.println("Exception loading image.." + e1);
	    }

	    int i, px, px2;
	    Image OffScreenImg;
	    Graphics offScreenGr;

    	OffScreenImg = createImage(size().width, size().height);
    	offScreenGr = OffScreenImg.getGraphics();
    	offScreenGr.setColor(Color.black);
        offScreenGr.fillRect(0, 0, size().width, size().height);

        if (buttonsON) {
        	if (Father.bufisfull) {
		        // Example at width 400: rewind at 400 - 2 - 15 + 1 - 30 = 354, pause at 17, play
		        // at 2; the same x ranges are hit-tested in getDownFunction.
		        offScreenGr.drawImage(imRwdState, size().width - 2 - btWidth + 1 - 15 * 2, 2, this);
	    	    offScreenGr.drawImage(imPauseState, btWidth - 1 + 1 + 2, 2, this);
	        	offScreenGr.drawImage(imPlayState, 1 + 1, 2, this);
        	}
        	else {
		        // While the buffer is not full, the disabled images are shown; getDownFunction
		        // also ignores clicks in that state.
		        offScreenGr.drawImage(imRwdD, size().width - 2 - btWidth + 1 - 15 * 2, 2, this);
	    	    offScreenGr.drawImage(imPauseD, btWidth - 1 + 1 + 2, 2, this);
	        	offScreenGr.drawImage(imPlayD, 1 + 1, 2, this);
        	}
        }
        
        px = (btWidth - 1) * 2 + 4;
        offScreenGr.drawImage(imLE, px, 2, this);
        
        float vt = 0;
        
        if (Father.onefile) {
        	// vt is the fraction of the data loaded; in two-file mode the total is the lengths of
        	// files 1 and 2 added together.
        	vt = (float)Father.get_arrays_length() / Father.get_file_length(0);
        }
        else
        	vt = (float)Father.get_arrays_length() / (Father.get_file_length(1) + Father.get_file_length(2));
		
        boolean s = true;
        
        // progress bar, drawn in 2-pixel steps
        for (i = 0; i < size().width - 4 - (btWidth - 1) * 3 - 2 - 2 - 2 - 2 - 30; i++, i++) {
        	
			px2 = i;
			
			if (px2 < (int)(vt * (size().width - 4 - (btWidth - 1) * 3 - 2 - 2 - 2 - 2 - 30))) {
				offScreenGr.drawImage(imME, (btWidth - 1) * 2 + 2 + 2 + 2 + px2, 2, this);
			}
			else {
				offScreenGr.drawImage(imMD, (btWidth - 1) * 2 + 2 + 2 + 2 + px2, 2, this);
				// Any unloaded segment makes the right end use its unloaded image too.
				s = false;
			}
		}
		
		// Without buttons the right end is drawn one pixel further left.
		if (! buttonsON) i--;
		
		// i is now the first even value not below W, so the right end follows the last segment.
		if (s) offScreenGr.drawImage(imRE, (btWidth - 1) * 2 + 2 + 2 + 2 + i, 2, this);
		else offScreenGr.drawImage(imRD, (btWidth - 1) * 2 + 2 + 2 + 2 + i, 2, this);
		
        
        // The logo occupies the last 31 px, matching the dfShowDoc region in getDownFunction.
        offScreenGr.drawImage(imL, size().width - 31, 2, this);
        
        if (Father.sliderON)
        	offScreenGr.drawImage(imS, (btWidth - 1) * 2 + 4 + xS, 1, this);
        
        // Polls every 100 ms until the offscreen image is prepared; once Father.PrepareOver is
        // true, later paints skip this wait.
        while (!Father.PrepareOver) {
        	Father.PrepareOver = 
        			prepareImage(OffScreenImg, size().width, size().height, this);
        	try {
        		Thread.sleep(100);
        	} catch (InterruptedException e) {
        		System.out.println(e.toString());
        	}
        }
        g.drawImage(OffScreenImg, 0, 0, this);
    }

    public boolean mouseMove(Event evt, int x, int y) {
    	// Shows the link text in the status bar only while the pointer is over the logo.
    	if (getDownFunction(x, y) == dfShowDoc) {
    		Father.showStatus("Link to http://www.vendor.example");
    	}
    	else Father.showStatus("");
    	return true;
    }

    /**
     * Pressing only shows the pressed image; the action runs on release. Grabbing the knob pauses
     * playback and starts a drag.
     */
    public boolean mouseDown(Event evt, int x, int y) {
        int df = getDownFunction(x, y);
        switch (df) {
            case dfRwd:
            	showRwdDown();
            	break;
            case dfPause:
                showPauseDown();
                break;
            case dfPlay:
                showPlayDown();
                break;
            case dfSD:
            	Sdrag = true;
            	Father.Pause();
            	break;
        }
        return true;
    }
    
    public boolean mouseDrag(Event ev, int x, int y) {
    	if (Sdrag) {
	    	// xS is clamped to the bar and then to the loaded part of file 0, so the knob cannot
	    	// be dragged past data that has not arrived.
	    	xS = x - (btWidth - 1) * 2 - 4;
	    	if (xS < 0) xS = 0;
	    	if (xS > (size().width - (btWidth - 1) * 3 - 16) - 30) xS = (size().width - (btWidth - 1) * 3 - 16) - 30;
	    	if (xS > (int)((float)Father.get_arrays_length() / Father.get_file_length(0) *
	    			(size().width - 4 - (btWidth - 1) * 3 - 2 - 2 - 2 - 2 - 30)))
	    		xS = (int)((float)Father.get_arrays_length() / Father.get_file_length(0) *
	    			(size().width - 4 - (btWidth - 1) * 3 - 2 - 2 - 2 - 2 - 30));
	    	repaint();
	    	dragc++;
    	}
    	return true;
    }
    
    public boolean mouseUp(Event evt, int x, int y) {
    	int df = 0;
    	// During a drag the release is always treated as a slider move, wherever the pointer ends
    	// up.
    	if (Sdrag) df = dfMoveS;
    	else df = getDownFunction(x, y);
        switch (df) {
            case dfRwd:
            	// In multi-file mode a rewind clears StartedByPlay, so playback stays paused at
            	// position 0.
            	if (! Father.onefile) Father.StartedByPlay = false;
            	Father.change_pos(0);
            	xS = 0; v_pos = 0; a_pos = 0;
            	showRwdUp(); paused = false;
            	if (Father.StartedByPlay) Father.Resume();
				else Father.Pause();
            	break;
            case dfShowDoc:
            	try {
            		Father.getAppletContext().showDocument(new URL("http://www.vendor.example"));
				} catch (MalformedURLException e) {
				}
            	// falls through: playback is paused as well
            case dfPause:
				showPauseUp();
            	Father.StartedByPlay = false;
				Father.Pause();
				// Only the first of several consecutive pauses records the time, so the measured
				// pause runs from the first press.
				if (! paused)
					Father.EV.pausetime = System.currentTimeMillis();
				paused = true;
            	break;
            case dfPlay:
            
            	Father.StartedByPlay = true;
            	showPlayUp();
            	// If the video is paused: after a user pause, starttime moves forward by the pause
            	// length (for example, paused at 10000 ms and played at 13000 ms adds 3000);
            	// otherwise timing restarts from the current frame.
            	if (! Father.stopit) {
                 if (Father.EV.video_pause)  {
					if (paused) {
					 Father.EV.starttime += (System.currentTimeMillis() - Father.EV.pausetime);
					 paused = false;
					}
					else {
					 Father.EV.starttime = System.currentTimeMillis();
					 Father.EV.start_frame_num = Father.EV.temp_ref;
					} 
                 }
                 }
				else {
					// After a stop, the new position is worked out from the knob: xS times the
					// file length, divided by the bar width minus 2.
					Father.change_pos(xS *
						Father.get_file_length(0) / 
						(size().width - 4 - (btWidth - 1) * 3 - 2 - 2 - 2 - 2 - 2 - 30));
				}
				Father.Resume();
            	break;
            case dfMoveS:
            	// Reached after a drag or a click on the loaded part of the bar; xS is kept
            	// between 0 and 2 px short of the loaded extent, then limited to the bar end
            	// before seeking.
            	xS = (x - (btWidth - 1) * 2 - 4);
            	if (xS < 0) xS = 0;
            	if (xS > -2 + (int)((float)Father.get_arrays_length() / Father.get_file_length(0) *
            		(size().width - 4 - (btWidth - 1) * 3 - 2 - 2 - 2 - 2 - 30)))
            		xS = -2 + (int)((float)Father.get_arrays_length() / Father.get_file_length(0) *
            			(size().width - 4 - (btWidth - 1) * 3 - 2 - 2 - 2 - 2 - 30));
            	if (xS > size().width - 2 - 3 - 8 - 2 - 3 * (btWidth - 1) - 30) xS = size().width - 2 - 3 - 8 - 2 - 3 * (btWidth - 1) - 30;
            	Father.change_pos(xS * Father.get_file_length(0) / 
            		(size().width - 4 - (btWidth - 1) * 3 - 2 - 2 - 2 - 2 - 2 - 30));
            	// A drag ends here; if playback was not started by Play, only Father.EV is
            	// resumed, with onefr set, instead of the full Resume.
            	if (Sdrag) {
            		Sdrag = false;
            		if (xS < 0 || xS > (int)((float)Father.get_arrays_length() / Father.get_file_length(0) *
            			(size().width - 4 - (btWidth - 1) * 3 - 2 - 2 - 2 - 2 - 30)))
            				break;
            		if (! Father.StartedByPlay) {
            			Father.EV.Resume();
            			Father.EV.onefr = true;
            			break;
            		}
            		Father.Resume();
            		break;
            	}
				// A plain click on the bar resumes playback only if Play had started it.
				if (Father.StartedByPlay) Father.Resume();
            	repaint();
            	break;
            default:
                // Any other release puts all three buttons back to their normal images.
                showPauseUp();
                showPlayUp();
                showRwdUp();
        }
        return true;
    }

    int getDownFunction(int x, int y) {
		// Clicks act only when the buffer is full, and not while both first_app and autostart are
		// set.
		if ((! Father.first_app || ! Father.autostart) && Father.bufisfull) {
    		if (y > 2 && y < size().height - 4) {
        		if (x > 2 && x < size().width - 4) {
					// The logo area is tested first, so it takes priority over any button that
					// overlaps it.
					if (x > size().width - 30) return dfShowDoc;
        			
        			if (x > (size().width - 2 - btWidth + 1 - 15 * 2) &&
	        			x < (size().width - 2 - btWidth + 1 - 15 * 2 + btWidth - 1))
    	        		return dfRwd;
    	        		
        			if (x > (1 + 1) &&
	        			x < (1 + 1 + btWidth - 1))
    	        		return dfPlay;
    	        		
        			// Pause, the knob and the bar respond only while playback is not stopped.
        			if (! Father.stopit) {
			        	if (x > (btWidth - 1 + 1 + 2) &&
    				        x < (btWidth - 1 + 1 + 2 + btWidth - 1))
        					return dfPause;
    	        			
    	     			if (Father.sliderON) {
			        		// The knob is tested before the bar, so pressing the knob starts a
			        		// drag instead of a seek.
			        		if (x > (btWidth - 1) * 2 + 4 + xS &&
    				        	x < (btWidth - 1) * 2 + 4 + xS + 8) 
    				        		return dfSD;
					
    				    	// A click on the bar counts only left of the loaded extent.
    				    	if (x > (btWidth - 1) * 2 + 4 &&
    				    		x < (btWidth - 1) * 2 + 2 + 1 + size().width - 2 - 3 - 8 - 2 - 3 * (btWidth - 1))
        						if (x < (btWidth - 1) * 2 + 2 + 2 +
        								(int)((float)Father.get_arrays_length() / Father.get_file_length(0) *
        							(size().width - 4 - (btWidth - 1) * 3 - 2 - 2 - 2 - 2 - 30)))
        							return dfMoveS;
    					}
        			}
    			}
        	}
    	}
    	// 0 matches no case in mouseDown, and in mouseUp it falls to the default that releases all
    	// buttons.
    	return 0;
    }

    /**
     * Each show method swaps one button's state image and repaints.
     */
    void showRwdUp() {
        imRwdState = imRwd;
        repaint();
    }

    void showPauseUp() {
		imPauseState = imPause;
        repaint();
    }

    void showPlayUp() {
        imPlayState = imPlay;
        repaint();

    }

    void showRwdDown() {
        imRwdState = imRwdDown;
        repaint();
    }

    void showPauseDown() {
        imPauseState = imPauseDown;
        repaint();

    }

    void showPlayDown() {
        imPlayState = imPlayDown;
        repaint();

    }

    public void set_S() {
    	// Video position is one chunk length times the current chunk index plus the decoder's
    	// position within that chunk.
    	v_pos = Father.m_video_data[0].length * Father.current_idx + Father.EV.get_pos();
    	if (Father.thereisaudio) a_pos = Father.m_aud.get_pos();
    	else a_pos = 0;
    	// Example: if v_pos + a_pos is half of file 0 and the bar is 316 px, xS = 0.5 * 314 - 1 =
    	// 156, then clamped to the bar and to 0.
    	xS = (int)((float)(v_pos + a_pos) / Father.get_file_length(0) *
    			(size().width - 4 - (btWidth - 1) * 3 - 2 - 2 - 2 - 2 - 2 - 30)) - 1;
    	if (xS > size().width - 2 - 3 - 8 - 2 - 3 * (btWidth - 1) - 30) xS = size().width - 2 - 3 - 8 - 2 - 3 * (btWidth - 1) - 30;
    	if (xS < 0) xS = 0;
    	repaint();
    }
    
}
