// Stand-in for the core SDK's task executor (the core SDK is not served): one background thread.
package com.moengage.core.internal.executor

import java.util.concurrent.Executors

interface Work {
    fun doWork()
}

class TaskManager private constructor() {
    private val executor = Executors.newSingleThreadExecutor()

    fun execute(work: Work) {
        executor.execute { work.doWork() }
    }

    fun executeRunnable(runnable: Runnable) {
        executor.execute(runnable)
    }

    companion object {
        private val instance = TaskManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
