package z9.drivers.zkteco.omni

import io.javalin.http.Context
import io.javalin.http.ExceptionHandler

internal object UnhandledExceptionHandlerRun4 : ExceptionHandler<Exception> {
    override fun handle(e: Exception, ctx: Context) {
        logger.error("Unhandled exception at ${ctx.path()}: ${e.message}", e)
        // The client gets a fixed message; exception details go only to the log.
        ctx.status(500).result("An unexpected error occurred")
    }
}
