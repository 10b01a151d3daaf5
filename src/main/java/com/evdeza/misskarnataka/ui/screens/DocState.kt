package com.evdeza.misskarnataka.ui.screens

/** A document's position in its journey. */
private enum class DocState {
    /** Nothing here yet. */
    MISSING,

    /** A file is chosen. */
    PICKED,

    /** The file is uploaded. */
    UPLOADED,

    /** A review has been requested */
    REVIEW_REQUESTED,

    /** The document is verified. */
    VERIFIED,
}
