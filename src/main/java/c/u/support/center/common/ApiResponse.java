/*
 * Wraps an API result as code, message and data. success() fixes code 0 and message OK, while
 * error responses are built directly with their own code, as the exception handler does.
 */
package c.u.support.center.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一接口响应：code 为 0 表示成功
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiResponse<T> {

    private int code;
    private String message;
    private T data;

    public static <T> ApiResponse<T> success(T data) {
        return new ApiResponse<>(0, "OK", data);
    }
}
