// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

/** The app's oms/ToolkitResult as the stand-in answers it: {Success, Message, ID} (no WarningMessage). */
public class Result {
    public Boolean Success;
    public String Message;
    public Integer ID;

    public static Result ok(String message, Integer id) {
        Result r = new Result();
        r.Success = true;
        r.Message = message;
        r.ID = id;
        return r;
    }

    public static Result fail(String message) {
        Result r = new Result();
        r.Success = false;
        r.Message = message;
        // Screens read ID even on a failure (e.g. ReceiveReturnActivity checks ID != 0).
        r.ID = 0;
        return r;
    }
}
