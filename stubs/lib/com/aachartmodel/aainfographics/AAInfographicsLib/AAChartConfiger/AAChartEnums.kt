// Stand-in for the enums of AAChartCore-Kotlin (not served by any registry here): only the
// entries DashboardFragment uses.
package com.aachartmodel.aainfographics.AAInfographicsLib.AAChartConfiger

enum class AAChartAnimationType {
    Elastic
}

enum class AAChartSymbolStyleType {
    InnerBlank
}

enum class AAChartSymbolType {
    Circle
}

enum class AAChartType {
    Line,
    Column
}
