// Stands in for the linphone library (LinphoneCore 3.x Java API): a SIP address, parsed and
// printed by jain-sip ("Display Name" <sip:user@domain:port;transport=tcp>).
package org.linphone.core;

import java.text.ParseException;
import java.util.Locale;

import javax.sip.address.Address;
import javax.sip.address.SipURI;

/**
 * A concrete class wrapping a jain-sip Address, while the library declares LinphoneAddress as an
 * interface; instances come only from parse, create or copy here.
 */
public class LinphoneAddress {
	public enum TransportType {
		LinphoneTransportUdp, LinphoneTransportTcp, LinphoneTransportTls
	}

	final Address address;

	LinphoneAddress(Address address) {
		this.address = address;
	}

	/** Parses "sip:user@host", "<sip:...>" or "Name <sip:...>"; anything else is refused. */
	static LinphoneAddress parse(String text) throws LinphoneCoreException {
		if (text == null || !text.contains("sip:")) {
			throw new LinphoneCoreException("Not a SIP address: " + text);
		}
		try {
			Address address = SipEngine.addressFactory().createAddress(text.trim());
			if (!(address.getURI() instanceof SipURI)) {
				throw new LinphoneCoreException("Not a SIP address: " + text);
			}
			return new LinphoneAddress(address);
		} catch (ParseException e) {
			throw new LinphoneCoreException("Cannot parse SIP address " + text, e);
		}
	}

	static LinphoneAddress create(String username, String domain, String displayName) {
		try {
			SipURI uri = SipEngine.addressFactory().createSipURI(username, domain);
			Address address = SipEngine.addressFactory().createAddress(uri);
			if (displayName != null) {
				address.setDisplayName(displayName);
			}
			return new LinphoneAddress(address);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Cannot make a SIP address of " + username + "@" + domain, e);
		}
	}

	SipURI uri() {
		return (SipURI) address.getURI();
	}

	LinphoneAddress copy() {
		return new LinphoneAddress((Address) address.clone());
	}

	public String getUserName() {
		return uri().getUser();
	}

	public String getDomain() {
		return uri().getHost();
	}

	public String getDisplayName() {
		return address.getDisplayName();
	}

	public void setDisplayName(String name) {
		try {
			address.setDisplayName(name);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Bad display name " + name, e);
		}
	}

	public void setTransport(TransportType transport) {
		try {
			uri().setTransportParam(transport.name().substring("LinphoneTransport".length()).toLowerCase(Locale.ROOT));
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	public String asStringUriOnly() {
		return uri().toString();
	}

	@Override
	public String toString() {
		return address.toString();
	}
}
