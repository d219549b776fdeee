// Stand-in for the chart library's Highlight (MPAndroidChart 3.1.0, not served here), under the
// library's own package: the point a chart shows as selected.
package com.github.mikephil.charting.highlight

class Highlight(val x: Float, val y: Float, val dataSetIndex: Int)
