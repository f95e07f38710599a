/*
 * Sends messages to a chat and pages through them, with the chat id taken from the URL path; both
 * handlers delegate to MessageService.
 */
package c.u.support.center.controller;

import c.u.support.center.common.ApiResponse;
import c.u.support.center.dto.MessageDTO;
import c.u.support.center.dto.SendMessageRequest;
import c.u.support.center.service.MessageService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息管理接口
 */
@RestController
@RequestMapping("/api/v1/chats/{chatId}/messages")
@RequiredArgsConstructor
public class MessageController {

    private final MessageService messageService;

    /**
     * 发送消息
     */
    @PostMapping
    public ApiResponse<MessageDTO> sendMessage(@PathVariable Long chatId,
                                               @RequestBody SendMessageRequest request) {
        // Content, message type and attachments go to the service exactly as received in the body;
        // the chat id comes from the path, not the body.
        MessageDTO msg = messageService.sendMessage(chatId, request.getContent(),
                request.getMessageType(), request.getAttachments());
        return ApiResponse.success(msg);
    }

    /**
     * 获取消息列表
     */
    @GetMapping
    public ApiResponse<Object> getMessages(@PathVariable Long chatId,
                                            @RequestParam(defaultValue = "50") int limit,
                                            @RequestParam(defaultValue = "0") int offset) {
        // Unlike the other handlers, this one builds the response directly with code 0, message
        // "OK" and an Object payload. The JSON shape therefore follows whatever getMessages
        // returns. Paging defaults to limit 50 and offset 0.
        return new ApiResponse<>(0, "OK",
                messageService.getMessages(chatId, limit, offset));
    }

}
