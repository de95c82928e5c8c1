package com.brivitra.patientengagement.core.deeplink

/** Marks a screen that can show content of an organization other than the signed-in one. */
interface IRemoteOrganizationSupport
