/*
 * Checks under Robolectric that the app's resources resolve, and that starting the app leaves no
 * token start-up error and exactly one pending job: UpdateJob, repeating once a day.
 */
package ru.lorvetia.sign

import android.app.job.JobScheduler
import android.content.Context
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun resourcesAreLinked() = assertEquals("Лорветия Подпись", app.getString(R.string.app_name))

    @Test
    fun startConnectsTheTokenAndSchedulesTheUpdateJob() {
        assertNull(app.tokenStartupError)
        // single() fails if there are no pending jobs or more than one; rescheduling with the same
        // JOB_ID replaces the job rather than adding a second.
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals(UpdateJob::class.java.name, job.service.className)
        assertEquals(TimeUnit.DAYS.toMillis(1), job.intervalMillis)
    }
}
