/*
 * A thread that receives RTP packets on a datagram socket, decodes their payload with the
 * negotiated codec and plays the samples through an AudioTrack. The constructor builds the socket
 * wrapper and the track, and it also switches the device to MODE_IN_COMMUNICATION. run loops until
 * end clears isRunning, then stops and releases the track.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.selsafen.sip.codecs.Codec;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.net.RtpPacket;
import com.selsafen.sip.net.RtpSocket;
import com.selsafen.ui2.MainActivity;

import java.net.DatagramSocket;

public class RTPReveiver extends Thread {

	  DatagramSocket socket = null;	  
	  RtpSocket rtp_socket = null;
	  RtpPacket rtp_packet = null;	  

	  Codecs.Map payload_type = null;	  
	  private Codec codec = null;

	  AudioTrack track;
	  public static int timeout;  
	  
	  public RTPReveiver(DatagramSocket socket , Codecs.Map payload_type) 
	  {	             
	    this.payload_type = payload_type;	    
	    this.socket = socket;
	    
	    this.rtp_socket =new RtpSocket(this.socket);
	    init();	    
	  }

	  private void init() 
	  {
		  AudioManager am = (AudioManager) MainActivity.mContext.getSystemService(Context.AUDIO_SERVICE);
		  am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		  
	    this.codec = this.payload_type.codec;    
	    // The track's buffer is the platform minimum for mono 16-bit output at the codec's sample
	    // rate.
	    int maxJitter = AudioTrack.getMinBufferSize(this.codec.samp_rate(),
	        AudioFormat.CHANNEL_OUT_MONO,
	        AudioFormat.ENCODING_PCM_16BIT);
	    
	    track = new AudioTrack(AudioManager.STREAM_MUSIC, this.codec.samp_rate(),
	        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
	        maxJitter, AudioTrack.MODE_STREAM);
	  }

	  public static final int BUFFER_SIZE = 1024;
	  public boolean    isRunning = true;
	  

	  @Override
	  public void run() 
	  {	     
		  // timeout is static and stays 1 until the first packet with a payload type other than 13
		  // has been decoded in this run.
		  timeout = 1;
	    short alin[] = new short[BUFFER_SIZE];
	    // payload plus the 12-byte RTP header
	    byte buffer[] = new byte[BUFFER_SIZE + 12];	    
	    rtp_packet = new RtpPacket(buffer, 0);	    
	    track.play();

	    while (isRunning)
	    {
	      try {
	        rtp_socket.receive(rtp_packet);
	        	  Log.v("---", rtp_packet.getPayloadType() + "--" + rtp_packet.getPayloadLength());
	        // Packets with payload type 13 are received but neither decoded nor played.
	        if (rtp_packet.getPayloadType() != 13)
	        {
	        	timeout = 0;
	          int len = this.codec.decode(buffer, alin, rtp_packet.getPayloadLength());	                   
	          track.write(alin, 0, len);
	        }
	      }
	      catch (Exception e) {
	    	  // Any exception is logged, and the loop goes on to the next packet.
	    	  e.printStackTrace();
	        Log.e("RTPReveiver", e.toString());
	      }
	    }
	    track.stop();
	    track.release();
	  }


	  public void end()
	  {
	    isRunning = false;
	  }
}
