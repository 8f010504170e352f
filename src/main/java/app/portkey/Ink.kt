/*
 * Holds the app's palette as packed ARGB ints, parsed once when the object is first used. It is
 * grouped into background surfaces, body, text, green accents, and warning and error colours.
 * Several colours have a dim partner.
 */
package app.portkey

import android.graphics.Color

/**
 * «Чернила» — цвета приложения.
 */
object Ink {
    // глубина
    val BG = Color.parseColor("#070B0C")
    val SURFACE = Color.parseColor("#0E1618")
    val SURFACE_HIGH = Color.parseColor("#14211F")
    val BORDER = Color.parseColor("#1B2A28")
    // корпус
    val WALL = Color.parseColor("#1B2831")
    val WALL_EDGE = Color.parseColor("#26333D")
    // текст
    val TEXT = Color.parseColor("#EAF2EE")
    val MUTED = Color.parseColor("#7A8B85")
    val FAINT = Color.parseColor("#4E605A")
    // зелень
    val BREACH = Color.parseColor("#3BE8A6")
    val BREACH_DIM = Color.parseColor("#1E7A5C")
    val FREE = Color.parseColor("#A9FFE0")
    // предупреждения и ошибки
    val WARNING = Color.parseColor("#FFB94D")
    val WARNING_DIM = Color.parseColor("#7A5A20")
    val ERROR = Color.parseColor("#FF6B6B")
    val ERROR_DIM = Color.parseColor("#7A2B2B")
}
