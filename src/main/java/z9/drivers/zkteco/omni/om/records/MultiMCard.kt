package z9.drivers.zkteco.omni.om.records

/**
 * Table `multimcard`: one multi-card combination of a door, as up to five user groups;
 * field names per the device push protocol.
 */
data class MultiMCard(
    val index: Int,
    val doorId: Int,
    val group1: Int? = null,
    val group2: Int? = null,
    val group3: Int? = null,
    val group4: Int? = null,
    val group5: Int? = null
)

/** Deletes the door's `multimcard` rows; [ALL] covers the single door these devices have. */
data class MultiMCardDelete(val doorId: Int) {

    companion object {
        val ALL = MultiMCardDelete(1)
    }
}
