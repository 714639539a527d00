/*
 * Runs the scheduled update check and reports completion from the check's callback.
 */
package ru.lorvetia.sign

import android.app.job.JobParameters
import android.app.job.JobService

/** Фоновая проверка обновлений, запускаемая JobScheduler. */
class UpdateJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        AppUpdates.check(this) { jobFinished(params, false) }
        // Returning true keeps the job running until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
