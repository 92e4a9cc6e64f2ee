/*
 * Applet that downloads a media stream and plays it through EmblazeAudio and EmblazeVideo players
 * once enough bytes have arrived. The stream is either one combined file or a separate sound file
 * and video file. start() reads the applet parameters, waits for the "ev.bin" download and lays
 * out the control panel in the applet or in a separate frame, then starts run() on a thread. run()
 * waits for minimum data and builds the players, then loops every 430 ms to show download
 * progress, autostart once, balance frame rate and move the slider. Download state is shared
 * through download_finished, m_file_length and the length counters, and change_pos rebuilds both
 * players at a key-frame index.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

public class exec extends Applet implements Runnable {
	// Audio and Video
	public EmblazeAudio EA;
	public EmblazeVideo EV;

	// Control Panel
	public ControlPanel cp;

	// Misc Global vars
	boolean expand;
	int current_idx;
	public boolean showControlPanel = false;
	public boolean StartedByPlay = false;

	public boolean onefile;

	public boolean stopit = false;
	public boolean paintedone = false;


	// Constants for debug
	final static boolean trace_methods = false;
	final static boolean trace_vars = false;
	final static boolean trace_cp = false;

	String controlPanelFileName = "EVControlPanel.gif";

	// Threads
	Thread Main_runner;

	// Data Arrays
	int vid_length, aud_length;
	byte[][] m_video_data;
	byte[] m_audio_data;
	byte[] m_bin;
	/**
	 * Indexed by the GetData ids used in start(): 0 is the single-file stream, 1 the sound file, 2
	 * the video file and 3 "ev.bin".
	 */
	boolean[] download_finished = new boolean[4];

	// MyStream
	MyStream m_aud;

	// Autostart
	int init_buf = 25;

	/**
	 * Key-frame byte offsets as Integer elements, searched in parallel by change_pos and read by
	 * restart and Arestart.
	 */
	Vector v_start_pos, a_start_pos;

	// Slider
	public boolean sliderON = true;
	public boolean goouta = false;
	public boolean gooutv = false;
	public boolean first_app = true;
	public boolean dothesync = false;
	/**
	 * Used in two-file mode only when the FPS parameter is absent; run() later keeps the live rate
	 * between 3 and 20.
	 */
	float FPS = 2;

	boolean thereisaudio = true;

	GetData gd;
	MyFrame fr;
	Canvas cnv;
	boolean buttonsON = true;
	boolean stframeON = false;
	boolean autostart = true;
	boolean firstclick = true;
	boolean bufisfull = false;
	int timer;
	Image di;
	Graphics myg, myg1;
	int shift;
	int fr_width, fr_height;
	boolean PrepareOver = false;
	boolean restarted = false;
	/**
	 * Expected byte sizes, indexed like download_finished slots 0 to 2.
	 */
	int[] m_file_length = new int[3];
	int kfn;
	String loop_status = "";

	public boolean mouseUp(Event evt, int x, int y) {
		// A click starts playback on the first click after buffering when autostart is off, or on
		// any click after buffering when buttons are off. Resetting starttime and start_frame_num
		// makes video timing count from the current frame.
		if ((!autostart && bufisfull && firstclick) || (bufisfull && buttonsON == false)) {
			StartedByPlay = true;
			firstclick = false;
			EV.starttime = System.currentTimeMillis();
			EV.start_frame_num = EV.temp_ref;
			Resume();
		}
		return true;
	}

	public void maximized() {
		// Centres the video canvas in the frame and places the 17-pixel control panel along the
		// bottom of the video area.
		cnv.move(fr.size().width / 2 - fr_width / 2, fr.size().height / 2 - fr_height / 2);
		cp.resize(fr_width, 17);
		cp.move(fr.size().width / 2 - fr_width / 2, fr.size().height / 2 + fr_height / 2 - 16);
	}

	public void postImage(Image di, int shift) {
		// Nothing is drawn before the first paint() call. The image is drawn shifted up by shift
		// pixels, and the shift applies only in one-file mode.
		if (paintedone) {
			try {
				if (stopit)
					return;
				Graphics myg = getGraphics();
				this.di = di;
				if (onefile)
					this.shift = shift;
				else
					this.shift = 0;
				// In frame mode the copy myg1, made after the first frame, is preferred over the
				// canvas graphics.
				if (stframeON) {
					if (myg1 != null)
						myg1.drawImage(di, 0, -this.shift, null);
					else if (myg != null)
						myg.drawImage(di, 0, -this.shift, null);
				}
				else
					myg.drawImage(di, 0, -this.shift, null);
				// lastFrameTime is updated only in two-file mode.
				if (onefile)
					return;
				EV.lastFrameTime = System.currentTimeMillis();
			}
			catch (NullPointerException ex) {}
		}
	}

	public void Pause() {
		if (EV != null)
			EV.Pause();
		if (EA != null)
			EA.Pause();
	}

	public void Resume() {
		if (EV != null)
			EV.Resume();
		if (EA != null)
			EA.Resume();
	}

	public void stop() {
		// Every reference is nulled so that a later start() builds fresh players and a fresh
		// thread. Setting stopgetdata asks the single-file loader to end.
		StartedByPlay = false;
		if (EA != null)
			EA.stop();
		if (EV != null)
			EV.stop();
		if (Main_runner != null)
			Main_runner.stop();
		EA = null;
		EV = null;
		Main_runner = null;
		m_aud = null;
		if (fr != null) {
			fr.dispose();
			fr = null;
		}
		if (cp != null) {
			cp.hide();
			cp = null;
		}
		if (gd != null)
			gd.stopgetdata = true;
		System.gc();
	}

	public void start() {
		// Each GetData gets a slot id, and the loop below polls every 300 ms until slot 3 is
		// marked by set_finished(3).
		new GetData(3, "ev.bin", this);
		m_video_data = null;
		m_audio_data = new byte[1];
		m_audio_data[0] = 0;
		v_start_pos = new Vector();
		a_start_pos = new Vector();
		aud_length = 0;
		vid_length = 0;
		bufisfull = false;

		while (download_finished[3] == false) {
			try {
				Thread.sleep(300);
			}
			catch (InterruptedException ex) {
				System.out.println(ex.toString());
			}
		}

		//    	check for params:
		String in_new_window_str = getParameter("InNewWindow");
		// Only the exact value "ON" switches to a separate frame, and only "OFF" disables
		// autostart, the slider or the buttons.
		if (in_new_window_str != null && !in_new_window_str.equals("")) {
			if (in_new_window_str.equals("ON")) {
				stframeON = true;
			}
		}
		String auto_start_str = getParameter("AutoStart");
		if (auto_start_str != null && !auto_start_str.equals("")) {
			if (auto_start_str.equals("OFF")) {
				autostart = false;
			}
		}
		String EVFileName_str = getParameter("EVFileName");
		if (EVFileName_str != null && !EVFileName_str.equals("")) {
			//    		One File input:
			String slider_str = getParameter("Slider");
			if (slider_str != null && !slider_str.equals("")) {
				if (slider_str.equals("OFF")) {
					sliderON = false;
				}
			}
			String buttons_str = getParameter("Buttons");
			if (buttons_str != null && !buttons_str.equals("")) {
				if (buttons_str.equals("OFF")) {
					buttonsON = false;
				}
			}
			String controlpanel_str = getParameter("ControlPanel");
			if (controlpanel_str != null && !controlpanel_str.equals("")) {
				if (controlpanel_str.equals("ON")) {
					showControlPanel = true;
				}
				else
					showControlPanel = false;
			}
			onefile = true;

			gd = new GetData(0, EVFileName_str, this);
		}
		else if (getParameter("SOUNDFILENAME") != null && !getParameter("SOUNDFILENAME").equals("")
		&& getParameter("VIDEOFILENAME") != null && !getParameter("VIDEOFILENAME").equals("")) {
			//    		Two files input:
			onefile = false;
			if (getParameter("CONTROLPANEL") != null && !getParameter("CONTROLPANEL").equals("")) {
				if (getParameter("CONTROLPANEL").equals("ON")) {
					showControlPanel = true;
				}
				else
					showControlPanel = false;
			}
			// Parsed as an integer, so a value such as "12.5" throws NumberFormatException.
			if (getParameter("FPS") != null && !getParameter("FPS").equals(""))
				FPS = Integer.parseInt(getParameter("FPS").trim());
			new GetData(1, getParameter("SOUNDFILENAME"), this);
			new GetData(2, getParameter("VIDEOFILENAME"), this);

			if (showControlPanel)
				buttonsON = true;
			// The slider is always off with two files, and buttons are forced on when the panel is
			// shown.
			sliderON = false;
		}
		String buffersizeStr = getParameter("BufferSize");
		if (buffersizeStr != null && !buffersizeStr.equals("")) {
			init_buf = Integer.parseInt(buffersizeStr.trim());
		}

		first_app = true;

		//Build the Frame (in case it's supposed to run InNewWindow)
		if (stframeON) {
			String fwidthstr, fheightstr;
			fr = new MyFrame("Emblaze Video Pro", this);
			cnv = new Canvas();
			fr.setResizable(false);
			fwidthstr = getParameter("FRAMEWIDTH");
			if (fwidthstr != null && !fwidthstr.equals(""))
				fr_width = Integer.parseInt(fwidthstr.trim());
			fheightstr = getParameter("FRAMEHEIGHT");
			if (fheightstr != null && !fheightstr.equals(""))
				fr_height = Integer.parseInt(fheightstr.trim());

			// The canvas leaves 17 pixels for the panel; the frame is later sized fr_width+8 by
			// fr_height+44 for its borders.
			if (showControlPanel)
				cnv.resize(fr_width, fr_height - 17);
			else
				cnv.resize(fr_width, fr_height);
		}

		//Add Control Panel
		cp = new ControlPanel(this, controlPanelFileName, buttonsON);

		//Set Layout of Frame or Applet
		if (stframeON) {
			fr.setLayout(new BorderLayout());
			fr.add("North", cnv);
			fr.add("South", cp);
			cnv.move(4, 22);
			if (showControlPanel) {
				cp.resize(fr_width - 8, 17);
				cp.move(4, cnv.size().height + 22);
			}
			fr.show();
			myg = cnv.getGraphics();
		}
		else {
			setLayout(new BorderLayout());
			add("South", cp);
			cp.move(0, size().height - 17);
			myg = getGraphics();
		}

		if (showControlPanel)
			cp.show();
		else
			cp.hide();
		if (Main_runner == null) {
			Main_runner = new Thread(this);
		}
		Main_runner.start();
	}

	public void run() {
		// Playback needs at least 300 video bytes, plus 330 audio bytes for a single file with
		// audio, before any player exists.
		while (vid_length < 300) {
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException ex) {
				System.out.println(ex.toString());
			}
		}

		if (thereisaudio && onefile) {
			while (aud_length < 330) {
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException ex) {
					System.out.println(ex.toString());
				}
			}
		}

		//Audio stream
		m_aud = new MyStream(m_audio_data, this);

		//Wait for Prepare to finish
		if (showControlPanel) {
			// With the control panel shown, this waits until PrepareOver is set.
			while (PrepareOver == false) {
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException ex) {
					System.out.println(ex.toString());
				}
			}
		}

		//Make Audio and Video objects
		if (thereisaudio || !onefile) {
			EA = new EmblazeAudio(this, m_aud);
		}
		// The video player always starts on the first video buffer.
		EV = new EmblazeVideo(m_video_data[0], m_bin, expand, this, 0, 0, 0, 0);
		EV.setFPS(FPS);
		if (EA != null)
			EA.start();
		if (EA != null) //wait for CDS to initialize
		while (EA.CDS == null) {
			try {
				Thread.sleep(200);
			}
			catch (InterruptedException ex) {
				System.out.println(ex.toString());
			}
		}

		// Players start paused when the panel waits for a play click or autostart is off; the
		// autostart check below resumes them.
		if ((showControlPanel && !StartedByPlay) || autostart == false)
			Pause();

		if (EV != null) {
			EV.start();
			// This polls until the first frame is drawn. In frame mode it then resizes the frame
			// and repaints through a copied graphics.
			while (EV.drawed_one_frame() == false) {
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException ex) {
					System.out.println(ex.toString());
				}
			}
			if (stframeON) {
				fr.resize(fr_width + 8, fr_height + 44);
				myg1 = myg.create();
				postImage(di, shift);
			}
		}

		if (EA != null)
			EA.ThisIsYourQ();
		while (true) {
			try {
				if (stopit == false) {
					if (bufisfull == false && cp != null)
						cp.repaint();
					if (onefile) {
						if (download_finished[0]) {
							show_status("100% of Data accepted.");
						}
						else {
							// The +1 avoids showing 0%; for example 500 of 2000 bytes gives
							// (int)(25 + 1) = 26%.
							String str = "" + (int)((((float)(aud_length + vid_length)) /
							m_file_length[0]) * 100 + 1);
							show_status(str + "% of Data accepted.");
						}
					}
					else {
						String str = "" + (int)((((float)(aud_length + vid_length)) /
						(m_file_length[1] + m_file_length[2])) * 100 + 1);
						show_status(str + "% of Data accepted.");
					}
				}
				else
					show_status("Network Timeout...");
			}
			catch (NullPointerException ex) {}

			//check for autostart
			if ((first_app && ((((float)(aud_length + vid_length)) / (onefile ? m_file_length[0] : m_file_length[1] + m_file_length[2])) * 100 > init_buf))
			|| (first_app && (onefile ? download_finished[0] : download_finished[1] && download_finished[2]))) {
				bufisfull = true;
				if (cp != null)
					cp.repaint();
				first_app = false;
				if (autostart) {
					StartedByPlay = true;
					Resume();
					if (onefile && thereisaudio == false)
						EV.starttime = System.currentTimeMillis();
				}
			}

			// check if we need to drop frames
			if (onefile == false) {
				// This compares the fractional progress of audio and video. With audio at 0.5 and
				// video at 0.4, video is behind and FPS rises by 2; the rate is clamped to 3..20.
				if (StartedByPlay && EA.CDS.no_more_data == false) {
					if ((((float)m_aud.get_pos()) / m_file_length[1]) > (((float)EV.get_pos()) / m_file_length[2]))
						EV.setFPS(EV.getFPS() + 2);
					else
						EV.setFPS(EV.getFPS() - 2);
					if (EV.getFPS() < 3)
						EV.setFPS(3);
					if (EV.getFPS() > 20)
						EV.setFPS(20);
				}
			}
			if (onefile) {
				if (gd != null) {
					// The loader reference is dropped once the single file is complete.
					if (download_finished[0])
						gd = null;
				}
			}
			try {
				if (stopit == false) {
					if (onefile && cp != null && EV != null) {
						// The slider follows playback only while the user is not dragging it and a
						// player thread is alive.
						if (cp.Sdrag == false && StartedByPlay && (EV.runner.isAlive() || (EA != null && EA.runner.isAlive()))) {
							cp.set_S();
						}
					}
				}
			}
			catch (Exception ex) {}
			try {
				Thread.sleep(430);
			}
			catch (InterruptedException ex) {
				System.out.println(ex.toString());
			}
		}
	}

	// The loop shows its message only when it changes, so that a status shown meanwhile (the
	// logo's link) stays.
	void show_status(String s) {
		if (!s.equals(loop_status)) {
			loop_status = s;
			showStatus(s);
		}
	}

	/**
	 * This skips the default background clear and repaints the last frame directly.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		// The first paint only sets paintedone, which enables postImage.
		if (paintedone) {
			postImage(di, shift);
		}
		else
			paintedone = true;
	}

	public void append_bin(byte[] new_bin) {
		// Each call allocates a new array and copies both parts, so m_bin grows by concatenation.
		if (m_bin == null)
			m_bin = new_bin;
		else {
			byte[] tmp = new byte[m_bin.length + new_bin.length];
			System.arraycopy(m_bin, 0, tmp, 0, m_bin.length);
			System.arraycopy(new_bin, 0, tmp, m_bin.length, new_bin.length);
			m_bin = tmp;
		}
	}

	public void set_finished(int ind) {
		download_finished[ind] = true;
	}

	public boolean get_finished(int ind) {
		return download_finished[ind];
	}

	public int get_arrays_length() {
		return aud_length + vid_length;
	}

	public int get_file_length(int ind) {
		return m_file_length[ind];
	}

	public void set_file_length(int ind, int l) {
		m_file_length[ind] = l;
	}

	public void change_pos(int pos) {
		// This maps a byte position to a key-frame index. It finds the first entry whose offset,
		// audio plus video when there is audio, reaches pos, then steps back one. With offsets 0,
		// 1000 and 2000 and pos 1500, i stops at 2 and becomes 1. If pos lies past the end, i
		// becomes the last index, and pos 0 gives index 0.
		int i = 0;
		gooutv = true;
		goouta = true;
		synchronized (EV) {
			if (pos > 0) {
				if (thereisaudio) {
					while ((((Integer)a_start_pos.elementAt(i)).intValue() +
					((Integer)v_start_pos.elementAt(i)).intValue()) < pos) {
						i++;
						if (i >= a_start_pos.size() || i >= v_start_pos.size())
							break;
					}
				}
				else {
					while (((Integer)v_start_pos.elementAt(i)).intValue() < pos) {
						i++;
						if (i >= v_start_pos.size())
							break;
					}
				}
				i--;
			}
			kfn = i;
			boolean flg = false;
			if (EV.waitingvideo || (thereisaudio && EA.CDS.waiting_audio))
				flg = true;

			// Video restarts first, then audio is rebuilt and paused so the two resume together.
			restart(i);
			if (thereisaudio || !onefile) {
				Arestart(i);
				EA.Pause();
			}
			// A pending stopit state is cleared and playback paused.
			if (stopit) {
				stopit = false;
				Pause();
			}
			if (thereisaudio && onefile)
				m_aud.set_pos(((Integer)a_start_pos.elementAt(i)).intValue());
		}
	}

	void restart(int i) {
		int val = 0;
		if (onefile) {
			// The offset is split into a buffer index and an offset within it, assuming equal
			// buffers. For example, buffer length 10000 and offset 23500 give index 2 and position
			// 3500.
			val = ((Integer)v_start_pos.elementAt(i)).intValue() % m_video_data[0].length;
			current_idx = ((Integer)v_start_pos.elementAt(i)).intValue() / m_video_data[0].length;
		}
		else
			current_idx = 0;
		EV.stop();
		EV = null;
		EV = new EmblazeVideo(m_video_data[current_idx], m_bin, expand, this, 0, 0, 0, 0);
		EV.setFPS(FPS);
		if (onefile)
			EV.set_pos(val);
		EV.skiping1 = true;
		this.kfn = i;
		EV.kfn = i;
		// onefr is true only when playback has not been started and stopit is clear.
		if (stopit || StartedByPlay)
			EV.onefr = false;
		else
			EV.onefr = true;
		EV.firsta = true;
		EV.start();
	}

	void Arestart(int i) {
		EA.stop();
		EA = null;
		EA = new EmblazeAudio(this, m_aud);
		// A single file resumes audio at the key frame's audio offset; two-file audio restarts
		// from byte 0.
		if (onefile)
			m_aud.set_pos(((Integer)a_start_pos.elementAt(i)).intValue());
		else
			m_aud.set_pos(0);
		EA.start();
		EA.ThisIsYourQ();
	}
}
