package z9.drivers.zkteco.omni.om

import z9.drivers.zkteco.omni.om.records.recordFields

/**
 * Writes a reply object as `Key=Value` lines joined by "\n", in declaration order, leaving out
 * null properties. Keys are the property names capitalized, except the protocol's lowercase
 * `registry` and `sessionId` as `SessionID`.
 */
class PropertiesSerializer {

    fun serialize(o: Any): String =
        recordFields(o.javaClass)
            .mapNotNull { f -> f.get(o)?.let { "${key(f.name)}=$it" } }
            .joinToString("\n")

    private fun key(name: String): String = when (name) {
        "registry" -> name
        "sessionId" -> "SessionID"
        else -> name.replaceFirstChar { it.uppercaseChar() }
    }
}
