package io.boxo.js.params

class Alert(
    val requestId: String,
    val header: String?,
    val message: String?,
    val buttons: List<Item>,
) {
    /**
     * Items without a usable id default to 0, so several buttons may share an id.
     */
    class Item(
        val id: Int,
        val text: String,
        val role: String?,
    )
}
