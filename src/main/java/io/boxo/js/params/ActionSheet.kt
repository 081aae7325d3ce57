package io.boxo.js.params

class ActionSheet(
    val header: String,
    val list: List<Item>,
) {
    /**
     * Items with no usable id get 0, so ids are not guaranteed unique.
     */
    class Item(
        val id: Int,
        val text: String,
        val role: String?,
    )
}
