/*
 * Drives one SIP call at a time for the engine: it builds the local SDP offer, places or answers
 * calls through a zoolu ExtendedCall, and turns each call callback into an engine status code plus
 * ringing, audio-mode and media actions. The current call, the local SDP text and the RTP player
 * are fields shared by all methods. An outgoing call starts in call, and onCallProgress or
 * onCallAccepted start media once the remote SDP is known. An incoming call is stored by
 * onNewIncomingCall and then finished with acceptIncoming or rejectIncoming. launchMedia narrows
 * the SDP to the negotiated codec and starts the RtpPlayer, and stopMedia stops it.
 */
package com.selsafen.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selsafen.object.UserProfile;
import com.selsafen.sip.codecs.Codec;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.Helper;
import com.selsafen.utils.ProximityServiceHelper;

import java.util.Enumeration;
import java.util.Vector;

import org.zoolu.sdp.AttributeField;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.MediaField;
import org.zoolu.sdp.OfferAnswerModel;
import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.Call;
import org.zoolu.sip.call.CallListenerAdapter;
import org.zoolu.sip.call.CallWatcher;
import org.zoolu.sip.call.CallWatcherListener;
import org.zoolu.sip.call.ExtendedCall;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Parser;

/**
 * this class is used for all the operation related with call like Call,
 * hangup,reject..etc
 */
public class CallAgent extends CallListenerAdapter implements CallWatcherListener {

	Handler handler = null;
	RtpPlayer rtpPlayer = null;

	/**
	 * The call being handled; each outgoing or incoming call replaces it, and the call-control
	 * methods dereference it, so they need a call to have been set first.
	 */
	protected ExtendedCall extendedCall = null;
	UserProfile userProfile = null;
	SipEngine engine = null;
	SipProvider sipProvider = null;
	NameAddress fromAddress = null;

	/**
	 * Contact address that the SIP provider gives for the local user name; it is placed in
	 * outgoing INVITEs.
	 */
	NameAddress contactAddress = null;

	/**
	 * Current local SDP as text; initSessionDescriptor rebuilds it and addMediaDescriptor appends
	 * the audio media line to it.
	 */
	String local_session;
	SharedPreferences sharedPreferences = null;

	static String LIST_PREFERENCE_SPK = "Speaker";
	/**
	 * Last speaker preference read by call_mode; call and acceptIncoming parse it as an integer.
	 */
	static String audio_mode;

	/**
	 * User part of the last incoming caller's URI, kept static so other classes can read it.
	 */
	public static String incomming_Call_No = "";

	/**
	 * Starts true so the first launchMedia of a call starts the RTP player; it is reset on each
	 * outgoing call and on each accepted incoming one.
	 */
	private boolean isRTPStarted = true;

	/**
	 * Reads the Speaker preference, defaulting to an empty string, stores it in audio_mode and
	 * returns it.
	 */
	public static String call_mode(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		audio_mode = sharedPreferences.getString(LIST_PREFERENCE_SPK, "");
		Log.e("mode----->>>>>>", audio_mode);
		return audio_mode;
	}

	/**
	 * Initialization
	 * 
	 * @param sipEngine
	 * @param provider
	 */
	public CallAgent(SipEngine sipEngine, SipProvider provider) {
		this.engine = sipEngine;
		this.sipProvider = provider;
		userProfile = SettingsActivity.getUserProfile(engine
				.getApplicationContext());
		fromAddress = new NameAddress(userProfile.getUserName() + "@"
				+ userProfile.getHost());

		contactAddress = new NameAddress(sipProvider.getContactAddress(fromAddress.getAddress().getUserName()));
		// The display name is set only when the profile has a non-empty one.
		if (!"".equals(userProfile.getDisplayName())) {
			fromAddress.setDisplayName(userProfile.getDisplayName());
		}
		// Builds a full offer straight away, so getSessionDescriptor has an SDP from construction
		// on.
		this.initSessionDescriptor(null);
	}

	/** On incoming call */
	@Override
	public void onNewIncomingCall(CallWatcher call_watcher, ExtendedCall call, NameAddress callee, NameAddress caller, String sdp, Message invite)
	{
		engine.statusChange(2011);
		incomming_Call_No = caller.getAddress().getUserName();

		// ring remote
		call.ring();

		// Stored after ringing so that acceptIncoming, rejectIncoming and hangup act on this call.
		extendedCall = call;
	}

	public void call(String calleeURI) {
		isRTPStarted = true;
		ProximityServiceHelper.startService(MainActivity.mContext);

		engine.statusChange(2010);
		// The request URI combines the callee with the profile's host and port, while the To
		// address is only callee@host.
		SipURL remote_sc_uri = new SipURL(calleeURI, userProfile.getHost(),
				userProfile.getPort());
		NameAddress toCalleeAddress = new NameAddress(calleeURI + "@"
				+ userProfile.getHost());
		// Each outgoing call gets a fresh full offer on a new random port, which replaces any
		// codec-narrowed SDP left by the previous call.
		this.initSessionDescriptor(null);
		Message req = MessageFactory.createInviteRequest(sipProvider,
				remote_sc_uri, toCalleeAddress, fromAddress, contactAddress,
				this.getSessionDescriptor());
		extendedCall = new ExtendedCall(sipProvider, fromAddress,
				userProfile.getUserName(), userProfile.getRealm(),
				userProfile.getPassword(), this);

		// The opcode and client headers must be on the request before extendedCall.call sends it.
		setOpcode(req);
		extendedCall.call(req);

		// The audio mode is read after the INVITE is sent; a preference that is not a number makes
		// parseInt throw here.
		call_mode(engine);
		AudioControl.setCallMode(Integer.parseInt(audio_mode));

	}

	public void hangup() {
		AudioControl.calleeRingingStop();
		engine.statusChange(2002);
		// Sends the SIP hangup before stopping the RTP player, and the audio state is restored
		// only after media has stopped.
		extendedCall.hangup();
		stopMedia();
		AudioControl.restoreAudioState();
	}

	/** On call progress */
	@Override
	public void onCallProgress(Call call, Message resp) {
		AudioControl.calleeRingingStop();
		engine.statusChange(2012);
		// Media starts on a provisional response that brought the remote SDP as well as on the
		// accepted one. The isRTPStarted flag keeps the player from starting twice.
		if (extendedCall.getRemoteSessionDescriptor() != null)
			launchMedia();
		super.onCallProgress(call, resp);
	}

	@Override
	public void onCallRinging(Call call, Message resp) {
		engine.statusChange(2009);
		super.onCallRinging(call, resp);
	}

	/** On call accepted/answered */
	@Override
	public void onCallAccepted(Call call, String sdp,
			Message resp) {

		AudioControl.calleeRingingStop();
		engine.statusChange(2008);
		launchMedia();

		super.onCallAccepted(call, sdp, resp);
	}

	@Override
	public void onCallCancel(Call call, Message cancel) {
		AudioControl.calleeRingingStop();
		engine.statusChange(2005);
		super.onCallCancel(call, cancel);
	}

	@Override
	public void onCallClosed(Call call, Message resp) {
		AudioControl.calleeRingingStop();
		engine.statusChange(2003);
		super.onCallClosed(call, resp);

	}

	@Override
	public void onCallBye(Call call, Message bye) {

		engine.statusChange(2004);
		// A remote BYE reuses hangup for the local teardown, so status 2002 follows 2004.
		hangup();
		super.onCallBye(call, bye);

	}

	@Override
	public void onCallRefused(Call call, String reason,
			Message resp) {
		AudioControl.calleeRingingStop();
		this.stopMedia();
		engine.statusChange(2007);

		AudioControl.restoreAudioState();
		// After the generic refusal status, a reason containing one of these phrases adds a
		// second, more specific status, and any other reason adds none; reason must not be null.
		if (reason.contains("Reset"))
			engine.statusChange(2018);
		else if (reason.contains("Limit Exceed"))
			engine.statusChange(2017);
		else if (reason.contains("Contact Admin"))
			engine.statusChange(2016);
		super.onCallRefused(call, reason, resp);

	}

	public void sendDTMF(String dtmf) {
		char digit = dtmf.charAt(0);

		// Only the first character is sent, so "12" sends 1 and an empty string throws; 160 is
		// passed to info unchanged.
		extendedCall.info(digit, 160);
	}

	/**
	 * Adds an audio MediaDescriptor to the local SessionDescriptor, offering
	 * all codecs when none is given.
	 */
	private void addMediaDescriptor(String media_type, int port, Codecs.Map c) {
		// Parses the current local_session so the media line lands under the session header
		// already built.
		SessionDescriptor sdp = new SessionDescriptor(local_session);

		Vector<String> formats = new Vector<String>();
		Vector<AttributeField> attributes = new Vector<AttributeField>();

		// With no codec, every codec from Codecs.getCodecs is offered in that order and only
		// payload 0 is initialised; with a codec, only that one is offered and initialised.
		if (c == null) {
			for (int i : Codecs.getCodecs()) {
				Codec codec = Codecs.get(i);
				if (i == 0)
				{
					codec.init();
				}
				formats.add(String.valueOf(i));
				attributes.add(new AttributeField("rtpmap", String.format(
						"%d %s/%d", i, codec.userName(), codec.samp_rate())));
			}
		} else {
			c.codec.init();
			formats.add(String.valueOf(c.number));
			attributes.add(new AttributeField("rtpmap", String.format(
					"%d %s/%d", c.number, c.codec.userName(),
					c.codec.samp_rate())));
		}
		// Payload 101 is always appended as telephone-event at 8000 Hz with events 0-15, the RFC
		// 4733 range, so an SDP narrowed to codec 0 carries the format list 0 101.
		formats.add(String.valueOf(101));
		attributes.add(new AttributeField("rtpmap", String.format(
				"%d telephone-event/%d", 101,
				8000)));
		attributes.add(new AttributeField("fmtp", String.format(
				"%d 0-15", 101)));
		sdp.addMedia(new MediaField(media_type, port, 0, "RTP/AVP", formats),
				attributes);
		local_session = sdp.toString();

	}

	public String getSessionDescriptor() {
		return this.local_session;
	}

	/**
	 * Init Local SessionDescriptor
	 */
	public void initSessionDescriptor(Codecs.Map c) {
		// With a codec the audio port of the SDP already offered or answered stays; a full offer
		// picks a new one.
		int port = c == null ? Helper.getRandomPortNumber()
				: new SessionDescriptor(local_session).getMediaDescriptor("audio").getMedia().getPort();

		// The origin is user@host with the device's IPv4 address, and the text is stored before
		// addMediaDescriptor runs because that method reads local_session back.
		SessionDescriptor sdp = new SessionDescriptor(
				userProfile.getUserName() + "@" + userProfile.getHost(),
				Helper.getLocalIp4Address());

		local_session = sdp.toString();
		// add media
		addMediaDescriptor("audio", port, c);
	}

	/**
	 * On incoming call, update local session descriptor when accepting an
	 * incoming session after SDP offer/answer
	 */
	public void acceptIncoming() {
		isRTPStarted = true;
		AudioControl.setCallMode(Integer.parseInt(audio_mode));
		// A new full offer on a new port is built first, so the answer is computed against all
		// local codecs.
		this.initSessionDescriptor(null);
		SessionDescriptor local_sdp = new SessionDescriptor(
				this.getSessionDescriptor());
		SessionDescriptor remote_sdp = new SessionDescriptor(
				extendedCall.getRemoteSessionDescriptor());
		SessionDescriptor new_sdp = new SessionDescriptor(
				local_sdp.getOrigin(), remote_sdp.getSessionName(),
				local_sdp.getConnection(), remote_sdp.getTime());
		new_sdp.addMediaDescriptors(local_sdp.getMediaDescriptors());
		// The answer actually sent is the offer-answer product of the local offer and the remote
		// SDP.
		new_sdp = OfferAnswerModel.makeSessionDescriptorProduct(local_sdp,
				remote_sdp);
		// start media

		launchMedia();
		extendedCall.accept(new_sdp.toString());
	}

	/**
	 * Needs the remote SDP on extendedCall. It accepts with the narrowed local SDP, then reads the
	 * call's local SDP back so the codec handed to the player matches what was sent.
	 */
	private void launchMedia() {
		// negotiate codec
		SessionDescriptor remote_sdp = new SessionDescriptor(
				extendedCall.getRemoteSessionDescriptor());
		// Picks the codec from the remote SDP and rebuilds the local SDP with only that codec, on
		// the same port.
		Codecs.Map c = Codecs.getCodec(remote_sdp);
		this.initSessionDescriptor(c);
		extendedCall.accept(local_session);
		SessionDescriptor local_sdp = new SessionDescriptor(
				extendedCall.getLocalSessionDescriptor());
		c = Codecs.getCodec(local_sdp);

		MediaDescriptor m = local_sdp.getMediaDescriptor("audio");
		MediaField media = m.getMedia();
		int local_audio_port = media.getPort();
		// The connection field has the form IN IP4 followed by the address, so skipping the first
		// two tokens leaves the remote media address.
		String remote_media_address = new Parser(remote_sdp.getConnection()
				.toString()).skipString().skipString().getString();

		// find audio media description
		int remote_audio_port = 0;
		// The port of the last audio media line in the remote SDP is used; if there is none it
		// stays 0.
		Enumeration e = remote_sdp.getMediaDescriptors().elements();
		while (e.hasMoreElements()) {
			m = (MediaDescriptor) e.nextElement();
			media = m.getMedia();
			if (media.getMedia().equals("audio")) {
				remote_audio_port = media.getPort();
			}
		}
		// the RTP player is started only once per call
		if(isRTPStarted){
			isRTPStarted = false;
		rtpPlayer = new RtpPlayer(local_audio_port, remote_media_address,
				remote_audio_port, c, 0, 2);
		rtpPlayer.start();
		}

	}

	public void rejectIncoming() {
		AudioControl.calleeRingingStop();
		engine.statusChange(2007);
		extendedCall.refuse();
		AudioControl.restoreAudioState();

	}

	/**
	 * Stops and drops the player if one is running; a second call does nothing because the field
	 * is then null.
	 */
	public void stopMedia() {
		if (rtpPlayer != null) {
			rtpPlayer.stop();
			rtpPlayer = null;
		}
	}

	/**
	 * False before any call; afterwards true while zoolu reports the stored call as active,
	 * incoming or outgoing.
	 */
	public boolean isActiveCall() {
		return (extendedCall != null && (extendedCall.isActive()
				|| extendedCall.isIncoming() || extendedCall.isOutgoing()));
	}

	/*
	 * Adds the opcode and client headers to an outgoing request.
	 */
	public void setOpcode(Message req) {

		// The opcode value comes from the user profile; the other three headers carry fixed
		// values.
		Header opcode = new Header("opcode", userProfile.getOpCode());
		Header mparam = new Header("mparam", "001:bbxxxx:16");
		Header obver = new Header("obver", "0");
		Header os = new Header("os", "android");

		req.addHeader(opcode, false);
		req.addHeader(mparam, false);
		req.addHeader(obver, false);
		req.addHeader(os, false);

	}

	public static void main(String[] args) {
	}
}
