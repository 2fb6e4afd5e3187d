// Stands in for the MjSIP stack: told how each registration ended.
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;

public interface RegistrationClientListener {

	void onRegistrationSuccess(RegistrationClient client, NameAddress target, NameAddress contact, String result);

	void onRegistrationFailure(RegistrationClient client, NameAddress target, NameAddress contact, String result);
}
