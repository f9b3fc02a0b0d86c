package core

import com.bravinor.BraviNor

/**
 * Set by BraviNor.initialize to the environment number. Debug logging is on for every value but
 * 0 (ENV_PROD).
 */
object BluLogConfig {
    var env: Int = BraviNor.ENV_PROD
}
