package standin.server;

/** Stand-in endpoints: returns and external returns. */
final class ReturnsApi {
    private ReturnsApi() {
    }

    static void register(StandInServer server, Store store) {
    }
}
