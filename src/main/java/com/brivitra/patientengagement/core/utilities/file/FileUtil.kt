package com.brivitra.patientengagement.core.utilities.file

object FileUtil {
    /** Implemented by screens that let the user choose between taking a photo and picking a file. */
    interface FileChooserTypeSelectionListener
}
