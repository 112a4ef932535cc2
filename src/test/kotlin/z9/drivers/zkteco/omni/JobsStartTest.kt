package z9.drivers.zkteco.omni

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class JobsStartTest {

    @Test
    fun `J2 registration answers the registry code for a known door`() {
        TestHost.start("SN100").use { t ->
            val reply = t.register("SN100")
            assertEquals(200, reply.status)
            assertTrue(reply.body.startsWith("RegistryCode="), reply.body)
        }
    }
}
