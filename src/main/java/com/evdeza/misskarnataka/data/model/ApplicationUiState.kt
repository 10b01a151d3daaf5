/*
 * Immutable snapshot of the application form screen: loading and saving flags, form data, current
 * step, validation errors and upload progress by key, and feedback after submitting.
 */
package com.evdeza.misskarnataka.data.model

data class ApplicationUiState(
    val isLoading: Boolean = false,
    val applicationData: ApplicationData = ApplicationData(),
    val currentStep: Int = 1,

    // Validation
    val validationErrors: Map<String, String> = emptyMap(),

    // Saving
    val isSaving: Boolean = false,

    // Upload progress per key
    val uploadProgress: Map<String, Float> = emptyMap(),

    // Feedback
    val errorMessage: String? = null,
    val isSubmitSuccess: Boolean = false
)
