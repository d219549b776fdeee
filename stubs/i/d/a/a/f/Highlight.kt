// Stand-in for the chart library's Highlight (MPAndroidChart 3.1.0, not served here), under the
// obfuscated package the app imports: the point a chart shows as selected.
package i.d.a.a.f

class Highlight(val x: Float, val y: Float, val dataSetIndex: Int)
