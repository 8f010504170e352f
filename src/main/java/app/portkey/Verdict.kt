package app.portkey

// Маршрут и одной фразой — почему так.
data class Verdict(val route: Route, val text: String)
