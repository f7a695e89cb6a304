/*
 * Names the setup stages, from WELCOME through the login variants to ECHO_CANCELLER_CALIBRATION.
 */
package unnamed;

public enum SetupStep {
	WELCOME,
	MENU,
	WIZARD,
	WIZARD_CONFIRM,
	LINPHONE_LOGIN,
	GENERIC_LOGIN,
	ECHO_CANCELLER_CALIBRATION,
}
