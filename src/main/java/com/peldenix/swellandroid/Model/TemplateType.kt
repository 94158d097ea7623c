/*
 * Lists the template kinds; the two member functions return their constants by name through
 * valueOf.
 */
package com.peldenix.swellandroid.Model

enum class TemplateType {
    Workflow,
    Public,
    Nps,
    Default;

    fun Public(): TemplateType = valueOf("Public")

    fun Workflow(): TemplateType = valueOf("Workflow")
}
