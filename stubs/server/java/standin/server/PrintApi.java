// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import com.google.gson.JsonObject;

/**
 * Stand-in endpoints: print API documents. GET api_print_order_document_func (document ID) sends a
 * stored order document (collection `orderDocuments`) to the account's printer: the stand-in records
 * it in `printedDocuments` {OrderDocumentId, FileName, UserName}; an unknown ID is 404.
 */
final class PrintApi {
    private PrintApi() {
    }

    static void register(StandInServer server, Store store) {
        server.on("GET", "api_print_order_document_func", req -> {
            JsonObject document = store.get("orderDocuments", "ID", req.arg(0), "Order document not found");
            JsonObject printed = new JsonObject();
            printed.add("OrderDocumentId", document.get("ID"));
            printed.add("FileName", document.get("FileName"));
            printed.add("UserName", req.user().get("UserName"));
            store.add("printedDocuments", printed);
            return Result.ok("Sent to printer", document.get("ID").getAsInt());
        });
    }
}
