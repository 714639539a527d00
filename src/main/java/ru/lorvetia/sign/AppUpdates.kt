/*
 * Schedules the daily update check and runs it: the portal's version.json is read off the main
 * thread, and a newer version is offered in the cabinet screen, unless it is hidden or a signing
 * is under way. A failed check is dropped until the next run.
 */
package ru.lorvetia.sign

import android.app.AlertDialog
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/** Проверка обновлений приложения на портале. */
object AppUpdates {
    private const val JOB_ID = 1

    /** Раз в сутки, при наличии сети, запускает UpdateJob; повторный вызов заменяет задание. */
    fun schedule(context: Context) {
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, UpdateJob::class.java))
            .setPeriodic(TimeUnit.DAYS.toMillis(1))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
    }

    /** Сверяет версию с порталом и предлагает обновление; done вызывается один раз в любом случае. */
    fun check(context: Context, done: () -> Unit) {
        val app = context.applicationContext as App
        thread {
            try {
                val latest = JSONObject(URL("${BuildConfig.BASE_URL}/app/version.json").readText())
                val activity = app.foreground?.get()
                if (latest.getInt("versionCode") > BuildConfig.VERSION_CODE && activity != null && !app.signingActive) {
                    activity.runOnUiThread {
                        AlertDialog.Builder(activity)
                            .setTitle("Доступна новая версия")
                            .setMessage("Установить версию ${latest.getString("versionName")}?")
                            .setPositiveButton("Обновить") { _, _ ->
                                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(latest.getString("url"))))
                            }
                            .setNegativeButton("Позже", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Проверка повторится при следующем запуске задания.
            } finally {
                done()
            }
        }
    }
}
