package app.theme

import h1.M_2

data class TypographyPair(
    /** 일반 본문 텍스트 */
    val body1: M_2,
    /** 제목 텍스트 */
    val h1: M_2
) {
    /**
     * The printed name is TornTypography, not TypographyPair, so search logs for that.
     */
    override fun toString(): String = "TornTypography(body1=$body1, h1=$h1)"
}
