package standin.server;

/** Stand-in endpoints: orders, order pickers, flexi pick, despatch, scan to despatch, shipping labels and documents. */
final class OrderApi {
    private OrderApi() {
    }

    static void register(StandInServer server, Store store) {
    }
}
