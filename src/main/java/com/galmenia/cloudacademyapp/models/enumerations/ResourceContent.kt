package com.galmenia.cloudacademyapp.models.enumerations

/**
 * Resource content kinds, as the value of an entity's resourceType field.
 */
enum class ResourceContent(val resTypeField: String) {
    FILE("file"),
    SCORM("scorm")
}
