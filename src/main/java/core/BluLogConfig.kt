package core

/**
 * Set by BraviNor.initialize to the environment number. Debug logging is on for every value but
 * 0 (ENV_PROD).
 */
object BluLogConfig {
    var env: Int = 0
}
