/*
 * jnizayan: the media natives of com.selsafen.sip.media.RtpPlayer.
 * One UDP socket per handle; audio goes out and comes in as PCMU (payload 0) or GSM (payload 3, Debian's
 * libgsm) in RTP packets of 160 samples. G729 (18) is neither sent nor decoded.
 */
#include <jni.h>
#include <gsm.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <poll.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define MAX_HANDLES 8
#define FRAME 160
#define HDR 12
#define GSM_FRAME 33
#define WAIT_MS 30
#define BUF_SIZE 2048

struct session {
	int used;
	int fd;
	int pt;
	struct sockaddr_in dest;
	unsigned short seq;
	unsigned int ts;
	unsigned int ssrc;
	unsigned int dtmf_ts;
	gsm enc, dec;
};

static struct session sessions[MAX_HANDLES];

static struct session *get(int handle)
{
	if (handle < 0 || handle >= MAX_HANDLES || !sessions[handle].used)
		return NULL;
	return &sessions[handle];
}

static unsigned char linear2ulaw(int pcm)
{
	int sign = 0, exponent = 7, mask;
	if (pcm < 0) {
		sign = 0x80;
		pcm = -pcm;
	}
	if (pcm > 32635)
		pcm = 32635;
	pcm += 0x84;
	for (mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1)
		exponent--;
	return (unsigned char) ~(sign | (exponent << 4) | ((pcm >> (exponent + 3)) & 0x0F));
}

static short ulaw2linear(unsigned char ulaw)
{
	int u = ~ulaw & 0xFF;
	int sample = ((((u & 0x0F) << 3) + 0x84) << ((u >> 4) & 7)) - 0x84;
	return (short) ((u & 0x80) ? -sample : sample);
}

/* Writes the 12-byte RTP header and advances the sequence number. */
static void header(struct session *s, unsigned char *p, int pt, int marker, unsigned int ts)
{
	p[0] = 0x80;
	p[1] = (marker ? 0x80 : 0) | (pt & 0x7F);
	p[2] = s->seq >> 8;
	p[3] = s->seq;
	p[4] = ts >> 24;
	p[5] = ts >> 16;
	p[6] = ts >> 8;
	p[7] = ts;
	p[8] = s->ssrc >> 24;
	p[9] = s->ssrc >> 16;
	p[10] = s->ssrc >> 8;
	p[11] = s->ssrc;
	s->seq++;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_open(JNIEnv *env, jobject obj,
		jint options, jint port, jint dest_port, jstring dest_ip)
{
	struct sockaddr_in local;
	struct timespec now;
	const char *ip;
	int handle, ok;

	for (handle = 0; handle < MAX_HANDLES && sessions[handle].used; handle++)
		;
	if (handle == MAX_HANDLES || dest_ip == NULL)
		return -1;
	struct session *s = &sessions[handle];
	memset(s, 0, sizeof(*s));
	s->dest.sin_family = AF_INET;
	s->dest.sin_port = htons(dest_port);
	ip = (*env)->GetStringUTFChars(env, dest_ip, NULL);
	ok = inet_pton(AF_INET, ip, &s->dest.sin_addr) == 1;
	(*env)->ReleaseStringUTFChars(env, dest_ip, ip);
	if (!ok)
		return -1;

	s->fd = socket(AF_INET, SOCK_DGRAM, 0);
	if (s->fd < 0)
		return -1;
	memset(&local, 0, sizeof(local));
	local.sin_family = AF_INET;
	local.sin_addr.s_addr = htonl(INADDR_ANY);
	local.sin_port = htons(port);
	if (bind(s->fd, (struct sockaddr *) &local, sizeof(local)) < 0) {
		close(s->fd);
		return -1;
	}
	s->pt = options & 0x7F;
	if (s->pt == 3) {
		s->enc = gsm_create();
		s->dec = gsm_create();
	}
	clock_gettime(CLOCK_REALTIME, &now);
	s->ssrc = (unsigned int) now.tv_nsec ^ ((unsigned int) now.tv_sec << 12) ^ (unsigned int) port;
	s->seq = s->ssrc >> 16;
	s->ts = s->dtmf_ts = s->ssrc * 2654435761u;
	s->used = 1;
	return handle;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_encode(JNIEnv *env, jobject obj,
		jint handle, jshortArray in, jint offset, jbyteArray out, jint len, jint frames, jint skip_hdr)
{
	struct session *s = get(handle);
	short lin[BUF_SIZE];
	unsigned char packet[HDR + FRAME];
	int i, done, n, size;

	if (s == NULL)
		return -1;
	if (len > BUF_SIZE)
		len = BUF_SIZE;
	if (len > (*env)->GetArrayLength(env, out) - skip_hdr)
		len = (*env)->GetArrayLength(env, out) - skip_hdr;
	if ((s->pt != 0 && s->pt != 3) || len <= 0)
		return 0;
	(*env)->GetShortArrayRegion(env, in, offset, len, lin);
	if ((*env)->ExceptionCheck(env))
		return -1;

	for (done = 0; done < len; done += n) {
		n = len - done < FRAME ? len - done : FRAME;
		if (s->pt == 3) {
			/* a short last frame is padded with silence */
			short frame[FRAME] = { 0 };
			memcpy(frame, lin + done, n * sizeof(short));
			gsm_encode(s->enc, frame, packet + HDR);
			size = GSM_FRAME;
			(*env)->SetByteArrayRegion(env, out, skip_hdr + done / FRAME * GSM_FRAME, size, (jbyte *) packet + HDR);
		} else {
			for (i = 0; i < n; i++)
				packet[HDR + i] = linear2ulaw(lin[done + i]);
			size = n;
			(*env)->SetByteArrayRegion(env, out, skip_hdr + done, n, (jbyte *) packet + HDR);
		}
		header(s, packet, s->pt, 0, s->ts);
		s->ts += n;
		sendto(s->fd, packet, HDR + size, 0, (struct sockaddr *) &s->dest, sizeof(s->dest));
	}
	return len;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_decode(JNIEnv *env, jobject obj,
		jint handle, jbyteArray in, jshortArray out, jint len)
{
	struct session *s = get(handle);
	struct pollfd p;
	unsigned char packet[BUF_SIZE];
	short lin[BUF_SIZE];
	int n, start, i;

	/* poll ignores a negative fd and only waits: a bad handle does not spin the caller */
	p.fd = s ? s->fd : -1;
	p.events = POLLIN;
	if (poll(&p, 1, WAIT_MS) <= 0 || s == NULL)
		return 0;
	n = recv(s->fd, packet, sizeof(packet), MSG_DONTWAIT);
	if (n < HDR || (packet[0] & 0xC0) != 0x80 || (packet[1] & 0x7F) != s->pt || (s->pt != 0 && s->pt != 3))
		return 0;
	start = HDR + 4 * (packet[0] & 0x0F);
	if ((packet[0] & 0x10) && start + 4 <= n)
		start += 4 + 4 * ((packet[start + 2] << 8) | packet[start + 3]);
	if (packet[0] & 0x20)
		n -= packet[n - 1];
	n -= start;
	if (n <= 0)
		return 0;
	if (s->pt == 3) {
		/* each 33-byte frame gives 160 samples */
		for (i = 0; (i + 1) * GSM_FRAME <= n && (i + 1) * FRAME <= BUF_SIZE; i++)
			gsm_decode(s->dec, packet + start + i * GSM_FRAME, lin + i * FRAME);
		n = i * FRAME;
	} else {
		for (i = 0; i < n; i++)
			lin[i] = ulaw2linear(packet[start + i]);
	}
	if (n > (*env)->GetArrayLength(env, out))
		n = (*env)->GetArrayLength(env, out);
	(*env)->SetShortArrayRegion(env, out, 0, n, lin);
	return n;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_close(JNIEnv *env, jobject obj, jint handle)
{
	struct session *s = get(handle);

	if (s == NULL)
		return -1;
	close(s->fd);
	if (s->pt == 3) {
		gsm_destroy(s->enc);
		gsm_destroy(s->dec);
	}
	s->used = 0;
	return 0;
}

/*
 * senddtmf(int handle, int payload_type, short event, char duration, byte endbit, byte mute):
 * one RFC 4733 event packet. endbit 1 sets the end bit; endbit 2 (the caller's first packet)
 * starts a new event: marker bit and a new event timestamp. The volume is mute's low 6 bits.
 */
JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_senddtmf__IISCBB(JNIEnv *env, jobject obj,
		jint handle, jint payload_type, jshort event, jchar duration, jbyte endbit, jbyte mute)
{
	struct session *s = get(handle);
	unsigned char packet[HDR + 4];

	if (s == NULL)
		return -1;
	if (endbit == 2)
		s->dtmf_ts = s->ts;
	header(s, packet, payload_type, endbit == 2, s->dtmf_ts);
	packet[HDR] = event;
	packet[HDR + 1] = (endbit == 1 ? 0x80 : 0) | (mute & 0x3F);
	packet[HDR + 2] = duration >> 8;
	packet[HDR + 3] = duration;
	return sendto(s->fd, packet, sizeof(packet), 0, (struct sockaddr *) &s->dest, sizeof(s->dest));
}
