package utils

import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import app.services.ThemeColors
import java.util.Locale

/** Text and device helpers the screens share. */
object ViewUtils {

    /** A content type's label as a word in a sentence or on a card: "Learning Path" gives "Learning path". */
    @JvmStatic
    fun formatLabelName(labelName: String?): String =
        labelName.orEmpty().lowercase(Locale.getDefault()).replaceFirstChar { it.titlecase(Locale.getDefault()) }

    /**
     * [text] cut to at most [maxLength] characters at the last [separator] that fits, with "…"
     * added; text that fits is kept whole.
     */
    @JvmStatic
    fun fitText(text: String, maxLength: Int, separator: String): String {
        if (text.length <= maxLength) return text
        val cut = text.lastIndexOf(separator, maxLength).takeIf { it > 0 } ?: maxLength
        return text.substring(0, cut).trimEnd() + "…"
    }

    /** True for an http or https address. */
    @JvmStatic
    fun isWebLink(url: String?): Boolean =
        url != null && Uri.parse(url).scheme?.lowercase(Locale.US).let { it == "http" || it == "https" }

    @JvmStatic
    fun isPackageInstalled(packageManager: PackageManager, packageName: String): Boolean =
        runCatching { packageManager.getPackageInfo(packageName, 0) }.isSuccess

    /** A colour written "#RRGGBB" or "#AARRGGBB". */
    @JvmStatic
    fun parseColor(color: String): Color = Color.valueOf(Color.parseColor(color))

    /** The key a download's tag is known by in its worker's tags: "QuizDownloadable_42" gives "42". */
    @JvmStatic
    fun tagKey(tag: String): String = tag.extractId()

    /** A banner's background and text colour. */
    class BannerColors(val background: Int, val text: Int)

    @JvmStatic
    fun normalColors(palette: ThemeColors.Palette) = BannerColors(palette.neutralLight, palette.neutralDark)

    @JvmStatic
    fun errorColors(palette: ThemeColors.Palette) = BannerColors(palette.errorLight, palette.errorDark)
}
