/*
 * Pairs a template kind with a name and a mutable selection flag that starts false.
 */
package com.peldenix.swellandroid.Model

data class TemplateTypeObj(
    val type: TemplateType,
    val name:String,
    var isSelected : Boolean = false
)
