package z9.drivers.zkteco.omni.om.records

import java.lang.reflect.Field
import kotlin.reflect.KClass

/**
 * Reads one record of `key=value` pairs separated by tabs or line breaks (the caller strips the
 * table token). Keys match the wire or property names without regard to case; unknown keys are
 * ignored, a missing key gives null, the last of repeated keys wins. A token without `=`, a bad
 * number or a missing required field throws.
 */
class RecordDeserializer {

    fun <T : Any> deserialize(text: String, clazz: KClass<T>): T {
        val values = HashMap<String, String>()
        for (token in text.split('\t', '\r', '\n')) {
            if (token.isBlank()) continue
            val eq = token.indexOf('=')
            require(eq > 0) { "not a key=value pair: $token" }
            values[token.substring(0, eq).trim().lowercase()] = token.substring(eq + 1).trim()
        }
        val c = clazz.java
        val fields = recordFields(c)
        val ctor = c.declaredConstructors.first { it.parameterTypes.toList() == fields.map(Field::getType) }
        val args = fields.map { f ->
            val v = (values[wireName(f).lowercase()] ?: values[f.name.lowercase()])?.let { convert(it, f) }
            require(v != null || !f.type.isPrimitive) { "missing ${wireName(f)}" }
            v
        }
        return c.cast(ctor.newInstance(*args.toTypedArray()))
    }

    private fun convert(v: String, f: Field): Any? = when (f.type) {
        String::class.java -> v
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> if (v.isEmpty()) null else v.toInt()
        else -> throw IllegalArgumentException("unsupported field type ${f.type} of ${f.name}")
    }
}
