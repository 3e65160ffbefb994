/*
 * Schedules a system job that restarts LocationUpdateService with extras marking the start as
 * coming from a job. The companion's startJobScheduler builds and submits the job from the
 * application context, so it needs no instance. Later the system calls onStartJob, which starts
 * the service only when coarse-location permission is granted and
 * LocationUpdateService.isHuaweiForeground() returns true. The work is done synchronously and the
 * job is never rescheduled.
 */
package com.renlalio.location.keep

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.Intent

import androidx.core.content.ContextCompat

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.service.LocationUpdateService

class JobSchedulerService : JobService() {
    companion object {
        fun startJobScheduler() {
            val jobScheduler: JobScheduler = BaseConstant.context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // The fixed id 12 means each call replaces any pending job with the same id rather
            // than queuing another.
            val builder: JobInfo.Builder = JobInfo.Builder(
                    12,
                    ComponentName(BaseConstant.context.packageName, JobSchedulerService::class.java.name)
            )
            // A network of any type is the only constraint, so the job waits until some connection
            // exists.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            try {
                jobScheduler.schedule(builder.build())
                iLog("已发出JobService")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    override fun onStartJob(params: JobParameters?): Boolean {
        iLog("启动JobService")
        if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (LocationUpdateService.isHuaweiForeground()) {
                LocationUpdateService.startOneSelf(this) { intentData ->
                    intentData.putExtra("alarm_man", true)
                    intentData.putExtra("msg","job")
                }

            }
        }
        // False tells the system the work is already finished, so jobFinished is never needed.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }
}
