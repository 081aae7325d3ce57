/*
 * Host app description covering branding, consent settings and menu style, all fixed at
 * construction.
 */
package io.boxo.data.models

class HostappInfo(
    val name: String,
    val logo: String,
    val consentText: String,
    val isConsentEnabled: Boolean,
    val menuStyle: String,
)
