/*
 * Byte stream over one of the owner's video buffers that lets a read run on into the next buffer
 * of m_video_data.
 */
import java.io.ByteArrayInputStream;

public class MyStream extends ByteArrayInputStream{
    exec Father;
    public MyStream(byte[] buf, exec father){super(buf);Father=father;}
    public void update_buf(byte[] buf){this.buf=buf;this.count=buf.length;}
    public int get_pos(){return this.pos;}
    public void set_pos(int p){pos=p;}
    public int get_buf_length(){return this.buf.length;}
    public byte[] get_buf(){return buf;}
    public int read_video(byte[] buf, int off, int len){
	int untilendofarray=-1,
	    outoflen=-1,
	    loaded_bytes_so_far=-1;
	// the read crosses into the next video buffer
	if( pos + len > this.buf.length && Father.current_idx < Father.m_video_data.length-1 ){
	    untilendofarray = this.buf.length  - pos;  
	    outoflen = len - untilendofarray;
	    loaded_bytes_so_far = super.read(buf, off, untilendofarray);
	    // -1 when the read starts at the buffer's end
	    if(loaded_bytes_so_far<0) loaded_bytes_so_far=0;
	    Father.current_idx++;
	    update_buf(Father.m_video_data[Father.current_idx]);
	    set_pos(0);
	    loaded_bytes_so_far+= 
		super.read(buf, off+loaded_bytes_so_far, outoflen);
	}else 
	    loaded_bytes_so_far = super.read(buf, off, len);
	return loaded_bytes_so_far;
    }

}
