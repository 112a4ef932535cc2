/*
 * Answers a Javalin request that threw HttpStatusCodeException with that exception's status code
 * and logs the path; no body is set.
 */
package z9.drivers.zkteco.omni

import io.javalin.http.Context
import io.javalin.http.ExceptionHandler

import z9.webserver.HttpStatusCodeException

internal object HttpStatusCodeExceptionHandler : ExceptionHandler<HttpStatusCodeException> {
    override fun handle(e: HttpStatusCodeException, ctx: Context) {
        logger.info(ctx.path() + ": " + e)
        ctx.status(e.statusCode)
    }
}
