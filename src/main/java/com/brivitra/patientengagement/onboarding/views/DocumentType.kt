package com.brivitra.patientengagement.onboarding.views

/**
 * Enum that represents types of documents
 */
internal enum class DocumentType {
    EULA,
    PRIVACY_POLICY
}
