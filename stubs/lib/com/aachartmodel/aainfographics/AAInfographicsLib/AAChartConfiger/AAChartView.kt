// Stand-in for AAChartView of AAChartCore-Kotlin (not served by any registry here): a plain View
// that layouts can inflate. It draws nothing; it only keeps the last model it was given.
package com.aachartmodel.aainfographics.AAInfographicsLib.AAChartConfiger

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AAChartView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var chartModel: AAChartModel? = null
        private set

    fun aa_drawChartWithChartModel(chartModel: AAChartModel) {
        this.chartModel = chartModel
    }
}
