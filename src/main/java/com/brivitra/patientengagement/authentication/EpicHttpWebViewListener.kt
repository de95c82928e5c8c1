package com.brivitra.patientengagement.authentication

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager

/** The manager of a web view in "handleepichttp" mode: the page that runs an epichttp deep link's web part. */
class EpicHttpWebViewListener : MyChartWebViewFragmentManager()
