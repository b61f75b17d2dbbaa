package standin.server;

/** Stand-in endpoints: book inventory, transfer, bulk transfer, storage item transfer, stock movements. */
final class StockApi {
    private StockApi() {
    }

    static void register(StandInServer server, Store store) {
    }
}
