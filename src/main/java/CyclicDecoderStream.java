/*
 * Decodes a stream of compressed audio packets into a small ring buffer and serves byte reads from
 * it. read takes bytes from the ring and calls fill_buffer when not enough are stored. fill_buffer
 * reads fixed-size encoded packets from the wrapped MyStream, decodes each with jsdec's
 * gsm_decode, and queues the decoded packet, or a silence packet if decoding fails. It repeats
 * this until the ring has no room for another packet. If data past the current audio length has
 * not arrived yet, it pauses video on Father.EV and waits, and read later resumes the video and
 * shifts its start time by the wait.
 */
import java.io.FilterInputStream;
import java.io.IOException;

public class CyclicDecoderStream extends FilterInputStream {
    exec Father;
    final static boolean trace = false;
    final static boolean trace2 = false;
    final static boolean trace3 = false;
    final static boolean trace4 = false;
    final static boolean trace5 = false;
    boolean in_fill = false;
    /**
     * Set once read sees no_more_data; fill_buffer then returns at once.
     */
    public boolean stop_stream = false;
    /**
     * While set, read returns silence instead of buffered audio.
     */
    boolean CDS_pause = false;
    /**
     * Set while fill_buffer has paused the video waiting for data; read clears it and resumes the
     * video.
     */
    boolean waiting_audio = false;
    public MyStream m_is;
    // maximum usage 0.30 (0.30*640=192)
    double refill_usage = 0.30;

    // default size is 80*8=640
    int decoded_buffer_len = 80 * 8; 
    int decoded_packet_len = 80 * 2; 
    /**
     * 33 / 160 * 160 + 0.5 truncates to 33 encoded bytes per 160-byte decoded packet.
     */
    int encoded_packet_len = (int) (33d / (80 * 2) * decoded_packet_len + 0.5);
    /**
     * buffer_empty reports empty until more than this many bytes are stored.
     */
    int audio_player_packet_len = 400;
    int file_pos;
    /**
     * Needed because head == tail means either full or empty; this count tells the two apart.
     */
    int real_items_in_buffer;
    private byte decoded_buffer[] = new byte [decoded_buffer_len];
    private int head,tail; /* for the buffer */
    private byte decoded_packet [];
    private byte encoded_packet [];
    private byte quiet_packet [];
    private byte tmp_packet [];
    private short bit16 [];
    boolean no_more_data = false;

    public jsdec Decoder;

    public void close()
    throws IOException{
        super.close();
    }
    
    /**
     * Drops stored audio by resetting the indices and the count; the bytes themselves stay in the
     * array.
     */
    public void clear_buffer() {
        head=tail=0;
        real_items_in_buffer = 0;
    }

    public CyclicDecoderStream(exec father, MyStream is) {
        super(is);
        m_is = is;
        Father = father;
        decoded_packet = new byte [decoded_packet_len];
        encoded_packet = new byte [encoded_packet_len];
        quiet_packet = new byte[decoded_packet_len];
        tmp_packet = new byte [encoded_packet_len];
        bit16 = new short [decoded_packet_len];

        // filler bytes used as silence
        int i;
        for (i = 0; i < decoded_packet_len; i++)
        {
            quiet_packet[i] = (byte)127;
        }
        head = tail = 0;
        Decoder = new jsdec(father);
    }

    public boolean buffer_empty()
    {
        if (items_in_buffer() > audio_player_packet_len)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * When tail is just behind head, the result is 0, so one byte of space counts as full.
     * Example: head 0 and tail 480 give 640 - 480 = 160.
     */
    int room_in_buffer()
    {
        if (tail == head) { // may be full or empty
        	if (real_items_in_buffer != 0) // full
        		return 0;
        	else // empty
        		return decoded_buffer_len;
        }
        
        if (tail == head -1) 
        	return 0;
        else if (tail > head) {
        	return (decoded_buffer_len - (tail - head));
        } else
        	return (head - tail);
    }

    public boolean refill_needed(){
        if ( items_in_buffer() >= (int) (refill_usage * decoded_buffer_len))
            return false;
        else
            return true;
    }
    
    int items_in_buffer(){
        return real_items_in_buffer;
    }

    /**
     * Returns -1 and stores nothing if fewer than 160 bytes are free. A packet that crosses the
     * array end is split: with tail 560, 80 bytes go to 560..639 and 80 go to 0..79, leaving tail
     * at 80.
     */
    int put_decoded_packet_in_buffer(byte [] packet)
    {
        if (room_in_buffer() < decoded_packet_len)
        {
            return -1;
        }

        if (tail > head) { // may need one part or two
            if (decoded_buffer_len - tail >= decoded_packet_len) {
                System.arraycopy(packet, 0,
                        decoded_buffer, tail, decoded_packet_len);
                tail += decoded_packet_len;
                real_items_in_buffer += decoded_packet_len;
                return 0;
            } else {
                if (tail == decoded_buffer_len)
                {
                    System.arraycopy(packet, 0,
                            decoded_buffer, 0, decoded_packet_len);
                    tail = decoded_packet_len;
                    real_items_in_buffer += decoded_packet_len;
                    return 0;
                }
                System.arraycopy(packet, 0,
                        decoded_buffer, tail, decoded_buffer_len - tail);
                System.arraycopy(packet,decoded_buffer_len - tail,
                        decoded_buffer, 0, decoded_packet_len - (decoded_buffer_len - tail));
                tail = decoded_packet_len - (decoded_buffer_len - tail);
                real_items_in_buffer += decoded_packet_len;
                return 0;
            }
        }
        else{
            System.arraycopy(packet, 0,
                    decoded_buffer, tail, decoded_packet_len);
            tail += decoded_packet_len;
            real_items_in_buffer += decoded_packet_len;
            return 0;
        }
    }
    
    /**
     * Returns -1 for a zero request. If fewer bytes are stored than requested, it returns the
     * stored count and copies nothing.
     */
    int get_from_buffer(byte buff[], int begin, int size_steal)
    {
        if (size_steal == 0)
            return -1;
        
        if (items_in_buffer() < size_steal)
        {
                return items_in_buffer();
        }
        
        if (tail > head) {
            if (head + size_steal > tail) // error
                return 0;
            System.arraycopy(decoded_buffer, head, buff, begin , size_steal);
            head += size_steal;
            real_items_in_buffer -= size_steal;
            return size_steal;
        }
        else {
            if ((decoded_buffer_len - head) >= size_steal) {
                System.arraycopy(decoded_buffer, head, buff, begin , size_steal);
                head += size_steal;
                real_items_in_buffer -= size_steal;
                return size_steal;
            } else {
                // Wrapped read with begin 0: head 600 and size 160 copy 40 bytes from 600 and 120
                // from 0, leaving head at 120.
                System.arraycopy(decoded_buffer, head, buff, begin, decoded_buffer_len - head);
                System.arraycopy(decoded_buffer, 0, buff, begin + (decoded_buffer_len - head),
                		size_steal - (begin + (decoded_buffer_len - head)));
                head = size_steal - (begin + (decoded_buffer_len - head));
                real_items_in_buffer -= size_steal;
                return size_steal;
            }
        }
    }
    
    public void Pause() {
    	CDS_pause = true;
    }
    
    public void Resume() {
    	CDS_pause = false;
    }
    
    /**
     * Returns 0, not -1, once data has ended. Buffered bytes are always copied into p starting at
     * index 0.
     */
    public int read(byte p [], int off, int len){
        int read_res;

        if (CDS_pause) {
            // paused: hand out silence
            for (int i = 0; i < len; i++)
                p[i + off] = (byte)127;
            // The pause path never touches the ring, so stored audio is kept for after Resume.
            return len;
        }

        if (no_more_data) {
         stop_stream = true;
         return 0;
        }

        if (items_in_buffer() >= len ) {
            read_res = get_from_buffer(p,0,len);
            return read_res;
        }
        else{
            fill_buffer();
            if (waiting_audio) {
	        	 waiting_audio = false;
	        	 Father.EV.fromread = true;
	        	 // Moves the video start time forward by the time spent waiting for audio before
	        	 // resuming video.
	        	 Father.EV.starttime += (System.currentTimeMillis() - Father.EV.pausetime);
	        	 if (no_more_data) return 0;
	        	 Father.EV.Resume();
            }
            return get_from_buffer(p,0,len);
        }
    }

    /**
     * Skips by reading into a scratch array of i bytes until that many have been consumed; it
     * always returns i.
     */
    public long skip (long i) {
        int mem_size =(int)i;
        byte dummy[] =new byte[mem_size];
        int rd_bytes = mem_size;
        try{
            while (rd_bytes != 0)
                rd_bytes -= read(dummy, 0, rd_bytes);
        }
        catch(Exception e) {
            System.out.println(this+".skip() :"+e);
        }
        return i;
    }

    /**
     * Loads whole packets while at least 160 bytes are free. first_time stays 1, so every packet
     * starts a new 33-byte read at offset 0.
     */
    public synchronized int fill_buffer() {
        int rd_bytes = 0;
        int tmp_rd_bytes = 0;
        int timeout = 0;
        int offset = 0;
        int first_time = 1;
    	int sleep_time = 0;
boolean end_of_stream_flag = false;
        
        if ((no_more_data == true) || (stop_stream == true)){
            return 0;
        }
        
        if ( room_in_buffer() < decoded_packet_len){
                in_fill = false;
                return 0;
        }
        

        while(room_in_buffer() >= decoded_packet_len){
            if (first_time == 1)  {
            	sleep_time = 150;
	            rd_bytes = encoded_packet_len;
	            offset = 0;
	            tmp_rd_bytes = 0;
	            end_of_stream_flag = false;
            }
            timeout = 60;
        	 // Cleared before each packet; if it is found set while waiting past the audio length,
        	 // the stream ends.
        	 Father.goouta = false;
            while(rd_bytes != 0){
                	// Data past aud_length has not arrived yet.
                	if (m_is.get_pos() + rd_bytes > Father.aud_length)// end of audio file
                	{
                		if (Father.goouta) {
                		 no_more_data = true;
                		 return 0;
                		}
                		// Ends the stream when the source buffer is used up and its file is marked
                		// finished.
                		if (m_is.get_pos() >= m_is.get_buf_length() - 1 && Father.get_finished(1)
                				|| m_is.get_pos() == m_is.get_buf_length() && Father.get_finished(0))
                		{
	                		encoded_packet = null;
		       				no_more_data = true;
		       				end_of_stream_flag = true;
		       				break;
                		} else
                		{
                			// Waits 2 s per try for up to 60 tries, about two minutes, before
                			// setting stopit and ending.
                			timeout--;
	                			if (timeout == 0 ||  Father.stopit) {
	                    			System.out.println("Network Timeout, I'm going out...");
	       							Father.stopit = true;
	                        		no_more_data = true;
	                        		end_of_stream_flag = true;
	                        		break;
	                			}
		                		else
		                		{
		                			Father.EV.Pause();
		                			// Records the pause time only on the first wait, so read
		                			// measures the whole wait.
		                			if (! waiting_audio) Father.EV.pausetime = System.currentTimeMillis();
		                			waiting_audio = true;
		                			try {
		                				Thread.sleep(2000);
		                			} catch (InterruptedException e) {
		                				System.out.println(e.toString());
		                			}
		                			System.out.println("Waiting for the audio data...");
		                			// Retries the same check; rd_bytes and offset are unchanged.
		                			continue;
		                		}
                			
                		}
					} else {
						 first_time = 1;
						 try{
						 // A short read leaves the rest of the packet to be read on the next pass,
						 // at the advanced offset.
						 tmp_rd_bytes = super.read(encoded_packet, offset, rd_bytes);
                           if(tmp_rd_bytes != -1)
                           {
                               file_pos += tmp_rd_bytes;
                               rd_bytes -= tmp_rd_bytes;
                               offset += tmp_rd_bytes;
                           }
                           else
                           {
                               end_of_stream_flag = true;
                               no_more_data = true;
                               break;
                           }
                		 } 
                		 catch(Exception e) {
                    		// A read exception is followed by a 150 ms sleep and a retry of the
                    		// same read.
                    		try {
                        		Thread.sleep(sleep_time);
                    		} catch (InterruptedException ex) {
                        		System.out.println(ex.toString());
                    		}
                		 }
					}
            }

            if (end_of_stream_flag == true){
                return 0;
            }

            // A nonzero decode result queues silence, so the buffer still moves forward by one
            // packet.
            if (Decoder.gsm_decode(encoded_packet, bit16, decoded_packet) == 0){
                put_decoded_packet_in_buffer(decoded_packet);
            } else {
                put_decoded_packet_in_buffer(quiet_packet);
            }
            
        }
        return 0;
    }
}
