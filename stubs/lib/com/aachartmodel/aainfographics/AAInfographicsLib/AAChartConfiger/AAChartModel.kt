// Stand-in for AAChartModel of AAChartCore-Kotlin (not served by any registry here): the
// builder-style setters DashboardFragment calls. Each one stores its value and returns this.
package com.aachartmodel.aainfographics.AAInfographicsLib.AAChartConfiger

class AAChartModel {
    var animationType: AAChartAnimationType? = null
        private set
    var animationDuration: Int? = null
        private set
    var backgroundColor: String? = null
        private set
    var categories: Array<String>? = null
        private set
    var chartType: AAChartType? = null
        private set
    var colorsTheme: Array<String>? = null
        private set
    var dataLabelsEnabled: Boolean? = null
        private set
    var legendEnabled: Boolean? = null
        private set
    var titleFontSize: Float? = null
        private set
    var markerSymbolStyle: AAChartSymbolStyleType? = null
        private set
    var markerSymbol: AAChartSymbolType? = null
        private set
    var markerRadius: Float? = null
        private set
    var yAxisTitle: String? = null
        private set
    var series: Array<AASeriesElement>? = null
        private set

    fun animationType(prop: AAChartAnimationType): AAChartModel {
        animationType = prop
        return this
    }

    fun animationDuration(prop: Int): AAChartModel {
        animationDuration = prop
        return this
    }

    fun backgroundColor(prop: String): AAChartModel {
        backgroundColor = prop
        return this
    }

    fun categories(prop: Array<String>): AAChartModel {
        categories = prop
        return this
    }

    fun chartType(prop: AAChartType): AAChartModel {
        chartType = prop
        return this
    }

    fun colorsTheme(prop: Array<String>): AAChartModel {
        colorsTheme = prop
        return this
    }

    fun dataLabelsEnabled(prop: Boolean): AAChartModel {
        dataLabelsEnabled = prop
        return this
    }

    fun legendEnabled(prop: Boolean): AAChartModel {
        legendEnabled = prop
        return this
    }

    fun titleFontSize(prop: Float): AAChartModel {
        titleFontSize = prop
        return this
    }

    fun markerSymbolStyle(prop: AAChartSymbolStyleType): AAChartModel {
        markerSymbolStyle = prop
        return this
    }

    fun markerSymbol(prop: AAChartSymbolType): AAChartModel {
        markerSymbol = prop
        return this
    }

    fun markerRadius(prop: Float): AAChartModel {
        markerRadius = prop
        return this
    }

    fun yAxisTitle(prop: String): AAChartModel {
        yAxisTitle = prop
        return this
    }

    fun series(prop: Array<AASeriesElement>): AAChartModel {
        series = prop
        return this
    }
}
