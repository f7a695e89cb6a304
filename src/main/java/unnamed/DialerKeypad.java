/*
 * Contract for components that take an AddressText widget through setAddressWidget.
 */
package unnamed;

import org.linphone.ui.AddressText;

public interface DialerKeypad {
	void setAddressWidget(AddressText edit);
}
