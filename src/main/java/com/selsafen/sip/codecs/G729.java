/*
 * Describes G729 to the codec base as payload number 18 with default setting "never"; decode and
 * encode return 0, and init and close do nothing.
 */
package com.selsafen.sip.codecs;

public class G729 extends CodecBase implements Codec 
{		 
	  G729() 
	  {
		  	CODEC_NAME = "G729";
		  	CODEC_USER_NAME="G729";
		  	CODEC_DESCRIPTION = "8kbit";
		  	CODEC_NUMBER = 18;
		  	CODEC_DEFAULT_SETTING = "never";
	  	  super.update();
	  }

	  public int decode(byte[] alaw, short[] lin, int frames) 
	  {
	    return 0;
	  }

	  public int encode(short[] lin, int offset, byte[] alaw, int frames)
	  {
	    return 0;
	  }

	public void init() {
		
	}

	public void close() {
		
	}

	 

	  
}
