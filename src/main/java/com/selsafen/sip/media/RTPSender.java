/*
 * A thread that captures microphone audio in 160-sample frames, encodes each frame with the
 * negotiated codec and sends it as an RTP packet to the given address and port. The constructor
 * resolves the address and prepares the recorder. run sends until end clears isRunning or a send
 * fails, then stops and releases the recorder.
 */
package com.selsafen.sip.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.selsafen.sip.codecs.Codec;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.net.RtpPacket;
import com.selsafen.sip.net.RtpSocket;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RTPSender extends Thread {

	  int frame_size = 160;
	  int frame_rate = 0;

	  RtpSocket rtp_socket = null;
	  private Codecs.Map payload_type = null;
	  private Codec codec = null;

	  public RTPSender(String ip , int port , DatagramSocket socket, Codecs.Map payload_type)
	  {	    
	    try {
	    	Log.e("Sender", ip);
		    this.payload_type = payload_type;
	      this.rtp_socket =
	          new RtpSocket(socket,
	                              InetAddress.getByName(ip), port);	    
	    init();
	    }
	    catch (Exception e) {
	    	// A failure while resolving the address or building the recorder is only printed, so
	    	// codec and record can remain null.
	    	e.printStackTrace();
		}
	  }

	  AudioRecord record = null;
	  int min = 0;

	  private void init() {	   
	    this.codec = this.payload_type.codec;
	    min = AudioRecord.getMinBufferSize(this.codec.samp_rate(),
	                                                AudioFormat.CHANNEL_IN_MONO,
	                                                AudioFormat.ENCODING_PCM_16BIT);
	    // With an 8000 Hz codec this gives 8000 / 160 = 50, and the compound multiply truncates 50
	    // * 1.5 back to the int 75.
	    this.frame_rate = this.payload_type.codec.samp_rate() / this.frame_size;
	    this.frame_rate *= 1.5;
	    record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
									this.codec.samp_rate(),
									AudioFormat.CHANNEL_IN_MONO,
									AudioFormat.ENCODING_PCM_16BIT, min);
	  }

	  public boolean isRunning = true;

	  @Override
	  public void run() {
	  
	    short lin[] = new short[this.frame_size];
	    int num, seq = 0;
	    long ts = 0;
	    // payload plus the 12-byte RTP header
	    byte[] buffer = new byte[this.frame_size + 12];

	    RtpPacket rtp_packet = new RtpPacket(buffer, 0);
	    // The payload type is set once; each pass updates only the sequence number, timestamp and
	    // payload length.
	    rtp_packet.setPayloadType(this.codec.number());	    
	    record.startRecording();
	    while (isRunning) {
	      num = record.read(lin, 0, this.frame_size);
	      // The value encode returns becomes the packet's payload length.
	      num = codec.encode(lin, 0, buffer, num);
	      rtp_packet.setSequenceNumber(seq++);
	      rtp_packet.setTimestamp(ts);
	      rtp_packet.setPayloadLength(num);
	      try {
	        this.rtp_socket.send(rtp_packet);
	      }
	      catch (IOException e) {	    	  
	        Log.e("Error", e.toString());
	        // After a send error the recorder is released and the loop ends.
	        isRunning = false;
	        try {
	          record.stop();
	          record.release();
	        }
	        catch (Exception EE) {
	        }

	      }
	      // Timestamp advances a fixed frame_size per packet whatever num was.
	      ts += frame_size;
	    }
	    try {
	      record.stop();
	      record.release();
	    }
	    catch (Exception e) {
	    }
	  }


	  public void end() {
	    isRunning = false;
	  }
}
