/*
 * Marker interface that adds nothing to MainUiCallbacks.UiCallbacks; AppSettingsFragment
 * implements it.
 */
package unnamed;

public interface AppUiCallbacks extends MainUiCallbacks.UiCallbacks {
}
