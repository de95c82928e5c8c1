package com.brivitra.patientengagement.core.ui.tutorials

import android.app.AlertDialog

/**
 * A tutorial's steps, shown one after another by [PETutorialController]; [key] names the tutorial
 * and the encounter it is shown for.
 */
class PETutorialUIModel(val key: String, val steps: List<Step>) {
    class Step(val title: String?, val text: String?)

    /** The dialog of the step being shown, if any. */
    internal var dialog: AlertDialog? = null
}
