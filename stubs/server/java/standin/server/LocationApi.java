package standin.server;

/** Stand-in endpoints: location lookup, location contents v1/v2, product search, product locations, suggested locations, additional invoice items, warehouse/client selection lists. */
final class LocationApi {
    private LocationApi() {
    }

    static void register(StandInServer server, Store store) {
    }
}
