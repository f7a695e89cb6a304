/*
 * Upload progress listener that ignores every progress update.
 */
package com.welsanor.settings.diagnose

import unnamed.ProgressBody

internal object NoOpProgressListener : ProgressBody.ProgressListener {
    override fun onProgress(progress: Long) {
        // No op
    }
}
