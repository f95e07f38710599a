package c.u.support.center.controller;

import c.u.support.center.common.ApiResponse;
import c.u.support.center.dto.ChatDTO;
import c.u.support.center.dto.ChatDetailDTO;
import c.u.support.center.dto.ChatListItemDTO;
import c.u.support.center.dto.CreateChatRequest;
import c.u.support.center.dto.InviteExpertRequest;
import c.u.support.center.dto.InviteExpertResult;
import c.u.support.center.dto.PagedResult;
import c.u.support.center.dto.UpdateChatRequest;
import c.u.support.center.dto.UpdateStatusResult;
import c.u.support.center.service.ChatService;
import c.u.support.center.service.InviteExpertService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 会话管理接口
 */
@RestController
@RequestMapping("/api/v1/chats")
@RequiredArgsConstructor
public class ChatController {

    private final ChatService chatService;
    private final InviteExpertService inviteExpertService;

    /**
     * 创建会话
     */
    @PostMapping
    public ApiResponse<ChatDTO> createChat(@RequestBody CreateChatRequest request) {
        // Only the description is taken from the request body; the service receives nothing else
        // from CreateChatRequest.
        ChatDTO chat = chatService.createChat(request.getDescription());
        return ApiResponse.success(chat);
    }

    /**
     * 获取会话列表
     */
    @GetMapping
    public ApiResponse<PagedResult<ChatListItemDTO>> listChats(
            @RequestParam(required = false) String status,
            @RequestParam(required = false) Boolean mineOnly,
            @RequestParam(required = false) Boolean expertInvolved,
            @RequestParam(required = false, defaultValue = "lastMessageTime") String sortBy,
            @RequestParam(defaultValue = "20") int limit,
            @RequestParam(defaultValue = "0") int offset) {
        // An absent status, mineOnly or expertInvolved reaches the service as null, leaving its
        // meaning to the service. sortBy defaults to lastMessageTime, limit to 20 and offset to 0,
        // so ?offset=40 passes limit 20 and offset 40. limit and offset are primitive ints, so a
        // non-numeric value fails binding before the service is called.
        PagedResult<ChatListItemDTO> result = chatService.listChats(status, mineOnly, expertInvolved, sortBy, limit, offset);
        return ApiResponse.success(result);
    }

    /**
     * 获取会话详情
     */
    @GetMapping("/{id}")
    public ApiResponse<ChatDetailDTO> getChatDetail(@PathVariable Long id) {
        return ApiResponse.success(chatService.getChatDetail(id));
    }

    /**
     * 更新会话状态
     */
    @PutMapping("/{id}")
    public ApiResponse<UpdateStatusResult> updateChat(@PathVariable Long id,
                                                       @RequestBody UpdateChatRequest request) {
        // Only the status field of the body is used, and the response carries an
        // UpdateStatusResult rather than the full chat.
        return ApiResponse.success(chatService.updateChatStatus(id, request.getStatus()));
    }

    /**
     * 邀请专家加入会话
     */
    @PostMapping("/{chatId}/invite-expert")
    public ApiResponse<InviteExpertResult> inviteExpert(@PathVariable Long chatId,
                                                         @RequestBody InviteExpertRequest request) {
        // The chat comes from the path and the expert id from the body; both are handed to
        // InviteExpertService unchanged.
        InviteExpertResult result = inviteExpertService.inviteExpert(chatId, request.getExpertId());
        return ApiResponse.success(result);
    }
}
