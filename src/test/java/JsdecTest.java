/*
 * Encodes sound with EVEncoder, reads it back as mu-law bytes through CyclicDecoderStream and
 * jsdec, and checks what comes out.
 */
import org.junit.Test;
import org.tritonus.share.sampled.TConversionTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// GSM frames through CyclicDecoderStream and jsdec, read as the audio player reads them.
public class JsdecTest{
    /**
     * Three 400-byte packets are read and only the third is kept.
     */
    byte[] played(byte[] gsm){
	exec e=new exec();
	e.m_audio_data=gsm;
	e.aud_length=gsm.length;
	e.set_finished(0);
	CyclicDecoderStream cds=new CyclicDecoderStream(e,new MyStream(gsm,e));
	byte[] p=new byte[400];
	for(int i=0;i<3;i++) assertEquals(400,cds.read(p,0,400));
	return p;
    }

    @Test public void a_tone_comes_back_as_mu_law_with_its_period(){
	// 8000 samples make 50 GSM frames of 160 samples, one second at 8 kHz.
	byte[] p=played(EVEncoder.gsm(Host.tone(8000,20)));
	int crossings=0, peak=0;
	for(int i=1;i<p.length;i++){
	    int a=TConversionTool.ulaw2linear(p[i-1]), b=TConversionTool.ulaw2linear(p[i]);
	    if((a<0)!=(b<0)) crossings++;
	    peak=Math.max(peak,Math.abs(b));
	}
	assertTrue("loud: "+peak,peak>4000);
	assertTrue("400 samples of a 20-sample period cross zero 40 times: "+crossings,Math.abs(crossings-40)<=2);
    }

    @Test public void a_frame_that_is_not_gsm_comes_back_as_the_quiet_packet(){
	// Twelve all-zero 33-byte frames, the case in which gsm_decode returns 1.
	byte[] p=played(new byte[33*12]);
	for(int i=0;i<p.length;i++) assertEquals(127,p[i]);
    }
}
