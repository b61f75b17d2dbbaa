// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import com.google.gson.JsonObject;

/**
 * Stand-in endpoints: log in, and the lists the session loads (return reasons,
 * warehouses, zones).
 * Log in: POST api_auth_func with query params user name and password, named by the values of the
 * api strings api_auth_user and api_auth_pass;
 * api_workspace_auth_func also takes "WorkspaceName", which must match the user's Workspace.
 * Answers oms/MobileLogin {CID, Permissions, APIKey} and makes that APIKey valid; 401 otherwise.
 */
final class AuthApi {
    private AuthApi() {
    }

    static void register(StandInServer server, Store store) {
        server.onOpen("POST", "api_auth_func", req -> login(server, store, req, false));
        server.onOpen("POST", "api_workspace_auth_func", req -> login(server, store, req, true));
        server.on("GET", "api_return_reasons", req -> store.all("returnReasons"));
        server.on("GET", "api_warehouses", req -> Store.pick(store.all("warehouses"), "ID", "Name"));
        server.on("GET", "api_warehouse_zones",
                req -> Store.pick(store.where("zones", "WarehouseId", req.argInt(0)), "ID", "Name"));
    }

    private static Object login(StandInServer server, Store store, Request req, boolean workspace) {
        String name = req.param(server.string("api_auth_user"));
        String password = req.param(server.string("api_auth_pass"));
        JsonObject user = name == null ? null : store.find("users", "UserName", name.trim());
        if (user == null || !user.get("Password").getAsString().equals(password)) {
            throw new ApiError(401, "Invalid user name or password");
        }
        String space = req.param("WorkspaceName");
        if (workspace && (space == null || !Store.matches(user.get("Workspace"), space.trim()))) {
            throw new ApiError(401, "Invalid workspace");
        }
        server.logIn(user);
        JsonObject login = new JsonObject();
        login.add("CID", user.get("CID"));
        login.add("Permissions", user.get("Permissions"));
        login.add("APIKey", user.get("APIKey"));
        return login;
    }
}
