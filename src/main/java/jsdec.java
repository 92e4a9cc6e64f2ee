import org.tritonus.lowlevel.gsm.GSMDecoder;
import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;
import org.tritonus.share.sampled.TConversionTool;

// GSM 06.10 frame decoder: one 33-byte frame in, 160 samples out
// (16-bit linear and 8-bit mu-law); the decoding is Tritonus'.
public class jsdec{
    exec Father;
    GSMDecoder m_decoder=new GSMDecoder();
    byte[] m_pcm=new byte[320];
    public jsdec(exec father){Father=father;}

    // returns 0, or 1 for a frame that is not GSM
    public int gsm_decode(byte[] encoded, short[] bit16, byte[] decoded){
	try{
	    m_decoder.decode(encoded,0,m_pcm,0,true);
	}catch(InvalidGSMFrameException e){
	    return 1;
	}
	for(int i=0;i<160;i++){
	    bit16[i]=(short)((m_pcm[2*i]<<8)|(m_pcm[2*i+1]&255));
	    decoded[i]=TConversionTool.linear2ulaw(bit16[i]);
	}
	return 0;
    }
}
