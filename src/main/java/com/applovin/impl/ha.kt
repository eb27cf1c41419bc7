package com.applovin.impl

import java.util.concurrent.Executor

/** Kind 1: an executor that runs each command at once, on the calling thread. */
class ha(val kind: Int) : Executor {
    /**
     * There is no thread hop, so the command's exceptions reach the caller of execute.
     */
    override fun execute(command: Runnable) = command.run()
}
