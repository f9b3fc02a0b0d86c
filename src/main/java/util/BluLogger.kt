package util

import core.BluLogConfig

object BluLogger {
    /**
     * The environment BraviNor was initialised with: 0 (ENV_PROD) turns debug logging off.
     */
    val logLevel: Int
        get() = BluLogConfig.env
}
