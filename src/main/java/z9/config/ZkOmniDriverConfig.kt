package z9.config

/**
 * The driver's section of the daemon config. A missing section means these defaults: listen port
 * 0 (the driver then takes 7100), plain HTTP, one executor thread.
 */
class ZkOmniDriverConfig {
    var webServerConfig: WebServerConfig = WebServerConfig()

    /** Threads of the driver's timed-task executor; null means 1. */
    var numExecutorThreads: Int? = null
}
