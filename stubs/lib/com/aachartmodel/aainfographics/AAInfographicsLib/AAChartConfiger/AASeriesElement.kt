// Stand-in for AASeriesElement of AAChartCore-Kotlin (not served by any registry here): the
// builder-style setters DashboardFragment calls. Each one stores its value and returns this.
package com.aachartmodel.aainfographics.AAInfographicsLib.AAChartConfiger

class AASeriesElement {
    var name: String? = null
        private set
    var type: AAChartType? = null
        private set
    var data: Array<Any>? = null
        private set

    fun name(prop: String): AASeriesElement {
        name = prop
        return this
    }

    fun type(prop: AAChartType): AASeriesElement {
        type = prop
        return this
    }

    fun data(prop: Array<Any>): AASeriesElement {
        data = prop
        return this
    }
}
