package com.brivitra.patientengagement.core.deeplink

/** Keys of the extra values a deep link carries. */
enum class DeepLinkParam {
    AlertProvider,
    Context,
    DataLoader,
    OrgId,
    WprId
}
