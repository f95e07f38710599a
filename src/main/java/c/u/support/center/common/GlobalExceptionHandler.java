/*
 * Turns an IllegalArgumentException thrown while handling a request into HTTP 400, with an
 * ApiResponse whose code is 400 and whose message is the exception text. The repositories and
 * services here throw that exception for unknown IDs and bad input.
 */
package c.u.support.center.common;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理：非法请求或未知 ID 返回 400
 */
@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ApiResponse<Void> handleIllegalArgument(IllegalArgumentException e) {
        log.warn("请求参数错误: {}", e.getMessage());
        return new ApiResponse<>(400, e.getMessage(), null);
    }
}
