package app.portkey

/** Что проверили на подключении. */
enum class Route {
    /** Сети нет вовсе. */
    NO_NET,

    OWN_SERVER,

    OWN_TUNNEL,

    FOREIGN_TUNNEL,

    OPEN,

    /** Узнать не вышло. */
    UNVERIFIED;

    /** Маршрут защищён: через наш сервер или наш туннель. */
    val protected get() = this == OWN_SERVER || this == OWN_TUNNEL
}
