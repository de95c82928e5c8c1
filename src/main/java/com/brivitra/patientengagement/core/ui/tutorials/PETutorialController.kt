package com.brivitra.patientengagement.core.ui.tutorials

import android.app.AlertDialog
import android.content.Context
import androidx.annotation.RawRes
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.session.EncounterContext
import org.json.JSONObject

/**
 * Shows tutorials over the screens that register them, once per tutorial and encounter while the
 * app runs. A tutorial file is JSON: `{"steps": [{"title": "...", "text": "..."}]}`.
 */
object PETutorialController {
    private val finishedTutorials = mutableSetOf<String>()

    @JvmStatic
    fun loadTutorialFromJsonRes(context: Context?, @RawRes resId: Int, encounterContext: EncounterContext?): PETutorialUIModel? {
        context ?: return null
        val json = context.resources.openRawResource(resId).bufferedReader().use { it.readText() }
        val stepsJson = JSONObject(json).optJSONArray("steps") ?: return null
        val steps = (0 until stepsJson.length()).map { i ->
            val step = stepsJson.getJSONObject(i)
            PETutorialUIModel.Step(step.optString("title").ifEmpty { null }, step.optString("text").ifEmpty { null })
        }
        val key = context.resources.getResourceEntryName(resId) + "|" + encounterContext?.encounter?.identifier
        return PETutorialUIModel(key, steps)
    }

    /** Shows the tutorial's steps over the fragment unless it was finished before. */
    @JvmStatic
    fun registerTutorial(tutorial: PETutorialUIModel?, fragment: Fragment) {
        tutorial ?: return
        val context = fragment.context ?: return
        if (tutorial.steps.isEmpty() || tutorial.key in finishedTutorials || tutorial.dialog != null) {
            return
        }
        showStep(context, tutorial, 0)
    }

    /** Takes the tutorial off screen; it starts again from its first step on the next register. */
    @JvmStatic
    fun unregisterTutorial(tutorial: PETutorialUIModel?) {
        tutorial ?: return
        val dialog = tutorial.dialog
        tutorial.dialog = null
        dialog?.setOnCancelListener(null)
        dialog?.dismiss()
    }

    private fun showStep(context: Context, tutorial: PETutorialUIModel, index: Int) {
        val step = tutorial.steps[index]
        val isLast = index == tutorial.steps.lastIndex
        tutorial.dialog = AlertDialog.Builder(context)
            .setTitle(step.title)
            .setMessage(step.text)
            .setPositiveButton(if (isLast) R.string.wp_tutorial_done else R.string.wp_tutorial_next) { _, _ ->
                if (isLast) finish(tutorial) else showStep(context, tutorial, index + 1)
            }
            .setOnCancelListener { finish(tutorial) }
            .show()
    }

    private fun finish(tutorial: PETutorialUIModel) {
        tutorial.dialog = null
        finishedTutorials.add(tutorial.key)
    }
}
