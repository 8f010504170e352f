package app.portkey

// Типографика: единый масштаб размеров шрифта.
object Type {
    /**
     * Sizes run from largest to smallest, as bare float values.
     */
    const val DISPLAY = 27f
    const val TITLE = 20f
    const val BODY = 15f
    const val LABEL = 13f
    const val CAPTION = 11f
}
