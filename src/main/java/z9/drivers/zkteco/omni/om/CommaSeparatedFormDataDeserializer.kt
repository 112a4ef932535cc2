package z9.drivers.zkteco.omni.om

/**
 * Reads `key=value,key=value,...` bodies (registry, options) into a map, keys verbatim (with any
 * leading `~`), values trimmed. Line breaks separate pairs too; a pair without a key or `=` throws.
 */
class CommaSeparatedFormDataDeserializer {

    fun deserialize(body: String): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (pair in body.split(',', '\r', '\n')) {
            if (pair.isBlank()) continue
            val eq = pair.indexOf('=')
            require(eq > 0 && pair.substring(0, eq).isNotBlank()) { "not a key=value pair: $pair" }
            map[pair.substring(0, eq).trim()] = pair.substring(eq + 1).trim()
        }
        return map
    }
}
