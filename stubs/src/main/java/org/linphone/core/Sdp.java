// Stands in for the linphone library: the SDP offers and answers of the core (not part of the
// library's API). Media is a plain stand-in: the SDP names codecs and ports, no RTP flows.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

final class Sdp {
	static final String SENDRECV = "sendrecv";
	static final String SENDONLY = "sendonly";
	static final String RECVONLY = "recvonly";
	static final String INACTIVE = "inactive";
	private static final int TELEPHONE_EVENT = 101;

	/** One m= line: its port (0 = refused), payload numbers and their rtpmap names. */
	static final class Media {
		final String type;
		int port;
		String profile = "RTP/AVP";
		final List<Integer> payloads = new ArrayList<>();
		final List<String> rtpmaps = new ArrayList<>();
		final List<String> extra = new ArrayList<>();
		String direction;
		/** The b=AS line (kbit/s) of a video stream offered under an upload limit; 0 = none. */
		int bandwidth;

		Media(String type) {
			this.type = type;
		}

		/** "PCMU/8000" for a payload number: its rtpmap, else the static RTP/AVP assignment. */
		String codecName(int payload) {
			for (String map : rtpmaps) {
				if (map.startsWith(payload + " ")) {
					return map.substring(map.indexOf(' ') + 1);
				}
			}
			switch (payload) {
				case 0:
					return "PCMU/8000";
				case 3:
					return "GSM/8000";
				case 8:
					return "PCMA/8000";
				case 9:
					return "G722/8000";
				default:
					return null;
			}
		}
	}

	final List<Media> media = new ArrayList<>();
	String address;
	String sessionDirection = SENDRECV;

	Media find(String type) {
		for (Media m : media) {
			if (m.type.equals(type)) {
				return m;
			}
		}
		return null;
	}

	boolean active(String type) {
		Media m = find(type);
		return m != null && m.port != 0;
	}

	/** The first codec ("PCMU/8000") of an active stream, telephone events aside; null if none. */
	String firstCodec(String type) {
		Media m = find(type);
		if (m == null || m.port == 0) {
			return null;
		}
		for (int payload : m.payloads) {
			String name = m.codecName(payload);
			if (name != null && !name.toLowerCase().startsWith("telephone-event/")) {
				return name;
			}
		}
		return null;
	}

	String direction(String type) {
		Media m = find(type);
		return m == null || m.direction == null ? sessionDirection : m.direction;
	}

	static Sdp parse(String text) {
		if (text == null || !text.contains("m=")) {
			return null;
		}
		Sdp sdp = new Sdp();
		Media current = null;
		for (String line : text.split("\r?\n")) {
			if (line.startsWith("c=")) {
				String[] parts = line.substring(2).trim().split(" ");
				sdp.address = parts[parts.length - 1];
			} else if (line.startsWith("m=")) {
				String[] parts = line.substring(2).trim().split(" ");
				current = new Media(parts[0]);
				current.port = Integer.parseInt(parts[1].split("/")[0]);
				current.profile = parts[2];
				for (int i = 3; i < parts.length; i++) {
					current.payloads.add(Integer.parseInt(parts[i]));
				}
				sdp.media.add(current);
			} else if (line.startsWith("a=")) {
				String attribute = line.substring(2).trim();
				boolean isDirection = attribute.equals(SENDRECV) || attribute.equals(SENDONLY)
						|| attribute.equals(RECVONLY) || attribute.equals(INACTIVE);
				if (isDirection && current == null) {
					sdp.sessionDirection = attribute;
				} else if (isDirection) {
					current.direction = attribute;
				} else if (attribute.startsWith("rtpmap:") && current != null) {
					current.rtpmaps.add(attribute.substring(7));
				}
			}
		}
		return sdp;
	}

	/** The local offer: the enabled codecs, video when asked for, in the given direction. */
	static Sdp offer(LinphoneCore core, LinphoneCall call, boolean video, String direction) {
		Sdp sdp = new Sdp();
		sdp.media.add(local(core, "audio", core.audioCodecs, call.audioPort, direction));
		if (video) {
			sdp.media.add(local(core, "video", core.videoCodecs, call.videoPort, direction));
		}
		return sdp;
	}

	private static Media local(LinphoneCore core, String type, PayloadType[] codecs, int port, String direction) {
		Media m = new Media(type);
		m.port = port;
		m.direction = direction;
		for (PayloadType pt : codecs) {
			if (pt.enabled) {
				m.payloads.add(pt.number);
				m.rtpmaps.add(pt.number + " " + pt.mime + "/" + pt.rate);
				if (pt.recvFmtp != null) {
					m.extra.add("fmtp:" + pt.number + " " + pt.recvFmtp);
				}
			}
		}
		boolean noCodec = m.payloads.isEmpty();
		if (type.equals("audio")) {
			m.payloads.add(TELEPHONE_EVENT);
			m.rtpmaps.add(TELEPHONE_EVENT + " telephone-event/8000");
		}
		if (core.mediaEncryption == LinphoneCore.MediaEncryption.SRTP) {
			m.profile = "RTP/SAVP";
			m.extra.add("crypto:1 AES_CM_128_HMAC_SHA1_80 inline:" + core.srtpKey);
		}
		if (noCodec) {
			m.port = 0;
		}
		if (type.equals("video")) {
			m.bandwidth = core.uploadBandwidth;
		}
		return m;
	}

	/**
	 * The answer to an offer: each offered stream is kept with the codecs both sides have (the
	 * offer's numbers), or refused with port 0; video only when acceptVideo.
	 */
	static Sdp answer(LinphoneCore core, LinphoneCall call, Sdp offer, boolean acceptVideo, boolean localHold) {
		Sdp sdp = new Sdp();
		for (Media offered : offer.media) {
			boolean audio = offered.type.equals("audio");
			boolean wanted = audio || offered.type.equals("video") && acceptVideo;
			PayloadType[] codecs = audio ? core.audioCodecs : core.videoCodecs;
			Media m = new Media(offered.type);
			// The answer copies the offer's profile, RTP/SAVP included, but its extra list stays
			// empty, so it has no a=crypto or fmtp lines. The library, by contrast, answers an
			// SDES offer with a crypto line of its own.
			m.profile = offered.profile;
			m.port = audio ? call.audioPort : call.videoPort;
			boolean anyCodec = false;
			for (int payload : offered.payloads) {
				String name = offered.codecName(payload);
				if (name == null) {
					continue;
				}
				boolean events = audio && name.toLowerCase().startsWith("telephone-event/");
				boolean common = false;
				for (PayloadType pt : codecs) {
					common |= pt.enabled && (pt.mime + "/" + pt.rate).equalsIgnoreCase(name);
				}
				if (common || events) {
					anyCodec |= common;
					m.payloads.add(payload);
					m.rtpmaps.add(payload + " " + name);
				}
			}
			if (!wanted || offered.port == 0 || !anyCodec) {
				m.port = 0;
				m.payloads.clear();
				m.rtpmaps.clear();
				m.payloads.add(offered.payloads.isEmpty() ? 0 : offered.payloads.get(0));
			}
			String remote = offer.direction(offered.type);
			m.direction = remote.equals(SENDONLY) ? (localHold ? INACTIVE : RECVONLY)
					: remote.equals(RECVONLY) ? SENDONLY
					: remote.equals(INACTIVE) ? INACTIVE
					: localHold ? SENDONLY : SENDRECV;
			sdp.media.add(m);
		}
		return sdp;
	}

	String toString(String user, String ip, long version) {
		StringBuilder text = new StringBuilder();
		text.append("v=0\r\n");
		text.append("o=").append(user == null ? "linphone" : user).append(' ').append(version).append(' ')
				.append(version).append(" IN IP4 ").append(ip).append("\r\n");
		text.append("s=Talk\r\n");
		text.append("c=IN IP4 ").append(ip).append("\r\n");
		text.append("t=0 0\r\n");
		for (Media m : media) {
			text.append("m=").append(m.type).append(' ').append(m.port).append(' ').append(m.profile);
			for (int payload : m.payloads) {
				text.append(' ').append(payload);
			}
			text.append("\r\n");
			if (m.bandwidth > 0) {
				text.append("b=AS:").append(m.bandwidth).append("\r\n");
			}
			for (String map : m.rtpmaps) {
				text.append("a=rtpmap:").append(map).append("\r\n");
			}
			for (String line : m.extra) {
				text.append("a=").append(line).append("\r\n");
			}
			if (m.direction != null) {
				text.append("a=").append(m.direction).append("\r\n");
			}
		}
		return text.toString();
	}
}
