package z9.drivers.zkteco.omni

import java.io.Serializable

/** `C:<id>:GET OPTIONS <key1>,<key2>,...`; the id is set when the command is sent. */
data class GetOptionsCommand(var commandId: Int, val keys: String) : Serializable {

    fun toCommandString(): String = "C:$commandId:GET OPTIONS $keys"

    companion object {
        private const val serialVersionUID = 1L
    }
}
