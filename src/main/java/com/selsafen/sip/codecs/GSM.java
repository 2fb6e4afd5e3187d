/*
 * Registers GSM as payload number 3 with default setting "always" and hands decoding and encoding
 * to native methods; init opens the native codec only when isLoaded reports it loaded.
 */
package com.selsafen.sip.codecs;

class GSM extends CodecBase implements Codec 
{		 
	
	  GSM()
	  {
		  CODEC_NAME = "GSM";
		  CODEC_USER_NAME="GSM";
		  CODEC_DESCRIPTION = "13kbit";
		  CODEC_NUMBER = 3;
		  CODEC_DEFAULT_SETTING = "always";
	  	  super.update();
	  }

	  
	  void load()
	  {}

	  
	  public void init()
	  {
	    load();
	    if (isLoaded())
	      open();
	  }

	  public native int open();

	  public native int decode(byte[] gsm, short[] lin, int frames);

	  public native void close();

	  public native int encode(short[] lin, int offset, byte[] gsm, int frames);
}
