// Stand-in for the HR base library's initialization API result: success, or an error with its message.
package kd.hr.hbp.common.model;

public class InitApiResult {

    private final boolean success;

    private final String message;

    private InitApiResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static InitApiResult success() {
        return new InitApiResult(true, null);
    }

    public static InitApiResult error(String message) {
        return new InitApiResult(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
