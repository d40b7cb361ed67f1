package com.ad4screen.sdk.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The job system, as the tests need it: Robolectric's JobScheduler drops the work that a JobIntentService enqueues,
 * so this keeps each job with its work (JobIntentService keeps its JobScheduler from one test to the next), and runs
 * it as the system does, through its service's JobServiceEngine.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * Static, as JobIntentService keeps its JobScheduler across tests. A job's work piles up here
     * until run() takes it.
     */
    private static final Map<Integer, JobInfo> JOBS = new ConcurrentHashMap<>();
    private static final Map<Integer, Queue<JobWorkItem>> WORK = new ConcurrentHashMap<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        JOBS.put(job.getId(), job);
        // Every enqueue adds its work item, so several enqueues of one job are handled by a single
        // run().
        WORK.computeIfAbsent(job.getId(), id -> new ConcurrentLinkedQueue<>()).add(work);
        // Robolectric's own bookkeeping is kept as well.
        return super.enqueue(job, work);
    }

    /**
     * Runs the enqueued job of this id and waits until its service has done all its work.
     */
    @SuppressWarnings("unchecked")
    static void run(int jobId) throws Exception {
        // Running a job consumes it. The id must have been enqueued since its last run, or job and
        // work are null.
        JobInfo job = JOBS.remove(jobId);
        Queue<JobWorkItem> work = WORK.remove(jobId);
        // One count per work item; completeWork counts down, so the wait ends once the service has
        // completed all of them.
        CountDownLatch done = new CountDownLatch(work.size());
        Binder binder = new Binder();
        // The proxy plays the system's callback: dequeueWork hands out the queued items, then null
        // once the queue is empty, which ends the service's work.
        IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[] {IJobCallback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "dequeueWork":
                            return work.poll();
                        case "completeWork":
                            done.countDown();
                            return true;
                        // Other callbacks, such as the job finishing, are not recorded.
                        default:
                            return null;
                    }
                });
        // The engine finds the proxy through this binder's local interface, so calls reach it
        // directly.
        binder.attachInterface(callback, "android.app.job.IJobCallback");

        Class<Service> service = (Class<Service>) Class.forName(job.getService().getClassName());
        // The engine's binder holds its service weakly, as Android's does: the controller keeps it alive until done.
        ServiceController<Service> controller = Robolectric.buildService(service).create();
        IJobService jobService = IJobService.Stub.asInterface(controller.get().onBind(new Intent()));
        // The job id must match the enqueued one; the binder carries the callback proxy.
        jobService.startJob(new JobParameters(binder, null, jobId, null, null, null, 0, false, false, false, null,
                null, null));
        // startJob is handled on the main looper, and this idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Runs what the service posted while finishing its work, before it is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }
}
