package com.brivitra.patientengagement.core.mychartweb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The scope of the web session's work: the main thread, where its WebView and cookie calls belong. */
private val webSessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/** Starts the block in its own job, which a failure of another job does not cancel. */
internal fun newCoroutine(block: suspend CoroutineScope.() -> Unit): Job = webSessionScope.launch(block = block)
