/*
 * Six miniapp states; toMiniappSettings maps status codes 0 to 5 onto them in order.
 */
package io.boxo.data.models

enum class Status{
    VERIFIED,
    DISABLED,
    NOT_APPROVED,
    PENDING_VERIFICATION,
    NOT_INTEGRATION,
    MAINTENANCE
}
