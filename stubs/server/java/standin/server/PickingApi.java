package standin.server;

/** Stand-in endpoints: batches and batch pickers. */
final class PickingApi {
    private PickingApi() {
    }

    static void register(StandInServer server, Store store) {
    }
}
