package standin.server;

/** The shape of the app's oms/ToolkitResult: {Success, Message, WarningMessage, ID}. */
public class Result {
    public Boolean Success;
    public String Message;
    public String WarningMessage;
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
        return r;
    }
}
