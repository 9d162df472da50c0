/*
 * One persisted string setting.
 */
package pellevan.shared.platform

internal interface SettingsProperty {
    var value: String?
}
