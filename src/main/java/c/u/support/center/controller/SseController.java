/*
 * Opens server-sent-event streams: one per chat connection and one per notification subscriber
 * keyed by email. A chat connection resolves the participant by email, creates an emitter through
 * SseEmitterManager and sends on_connect. It then replays any bot reply held in BotReplyBuffer and
 * finally registers the emitter with the manager. The notification stream skips the participant
 * lookup, replay and explicit registration. Every event payload is a JSON string produced by the
 * injected ObjectMapper.
 */
package c.u.support.center.controller;

import c.u.support.center.entity.Participant;
import c.u.support.center.repository.ParticipantRepository;
import c.u.support.center.sse.BotReplyBuffer;
import c.u.support.center.sse.SseEmitterManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * SSE 控制器 - 提供聊天和通知的 SSE 连接
 *
 * <p>{@code @RestController} 标记为 REST API 控制器，
 * {@code @RequestMapping} 定义路由前缀，
 * {@code @CrossOrigin} 允许跨域请求
 */
@Slf4j
@RestController
@RequestMapping("/api/v1/sse")
@CrossOrigin(origins = "*")
public class SseController {

    private final SseEmitterManager emitterManager;
    private final ParticipantRepository participantRepository;
    private final ObjectMapper objectMapper;
    /**
     * Read here only by replayBotBuffer, to find whether a chat has buffered chunks and to fetch
     * them.
     */
    private final BotReplyBuffer botReplyBuffer;

    public SseController(SseEmitterManager emitterManager,
                         ParticipantRepository participantRepository,
                         ObjectMapper objectMapper,
                         BotReplyBuffer botReplyBuffer) {
        this.emitterManager = emitterManager;
        this.participantRepository = participantRepository;
        this.objectMapper = objectMapper;
        this.botReplyBuffer = botReplyBuffer;
    }

    /**
     * 建立聊天 SSE 连接
     *
     * GET /api/v1/sse/chat/{chatId}?email={email}&name={name}
     *
     * <p>连接时推送以下事件：
     * <ul>
     *   <li>on_connect - 连接建立</li>
     *   <li>on_bot_state_change - Bot 状态变化（重放缓冲区时）</li>
     *   <li>on_bot_chunk - Bot 回复流片段（重放缓冲区时）</li>
     * </ul>
     *
     * @param chatId 聊天ID（路径参数）
     * @param email 用户邮箱（查询参数）
     * @param name 用户名（查询参数）
     * @return SseEmitter SSE 连接
     */
    @GetMapping("/chat/{chatId}")
    public SseEmitter chatStream(
            @PathVariable Long chatId,
            @RequestParam String email,
            @RequestParam(required = false) String name) {

        // 1. 获取或创建 participant
        Participant participant = participantRepository.findOrCreateUser(email, name);

        // 2. 创建 SSE 连接
        SseEmitter emitter = emitterManager.createChatEmitter(chatId);

        // 3. 发送 connect 事件
        try {
            // Map.of rejects null keys and values, so a null id, email, name or role on the
            // participant throws NullPointerException. The catch below then logs it, and the
            // stream carries on without an on_connect event.
            Map<String, Object> connectEvent = Map.of(
                "user", Map.of(
                    "id", participant.getId(),
                    "email", participant.getEmail(),
                    "name", participant.getName(),
                    "role", participant.getRole()
                ),
                "chat_id", chatId,
                "connected_at", LocalDateTime.now().toString()
            );
            // Sends in a fixed order: on_connect, then the replay, and only then
            // registerChatEmitter, so these direct sends happen before the emitter is handed to
            // the manager.
            emitter.send(SseEmitter.event()
                .name("on_connect")
                .data(objectMapper.writeValueAsString(connectEvent)));
        } catch (Exception e) {
            // A failure here is only logged; replay, registration and the return of the emitter
            // still happen.
            log.error("发送 SSE 连接事件失败: chatId={}", chatId, e);
        }

        // 4. 重放 Bot 缓冲区
        replayBotBuffer(chatId, emitter);

        // 5. 注册 emitter
        emitterManager.registerChatEmitter(chatId, emitter);

        log.info("SSE 聊天连接建立: chatId={}, email={}", chatId, email);

        // 6. 返回 SSE 连接
        return emitter;
    }

    /**
     * 建立通知 SSE 连接
     *
     * GET /api/v1/sse/notifications?email={email}
     *
     * <p>连接建立时推送 on_connect 事件
     *
     * @param email 用户邮箱（查询参数，必填）
     * @return SseEmitter SSE 连接
     */
    @GetMapping("/notifications")
    public SseEmitter notificationStream(@RequestParam String email) {
        // Spring already rejects a missing required parameter; this check also rejects empty or
        // whitespace-only values such as ?email= before any emitter is created.
        if (email == null || email.isBlank()) {
            throw new IllegalArgumentException("email 参数不能为空");
        }

        SseEmitter emitter = emitterManager.createNotificationEmitter(email);

        try {
            Map<String, Object> connectEvent = Map.of(
                "email", email,
                "connected_at", LocalDateTime.now().toString()
            );
            emitter.send(SseEmitter.event()
                .name("on_connect")
                .data(objectMapper.writeValueAsString(connectEvent)));
        } catch (Exception e) {
            // A failed on_connect is only logged, and the emitter is returned anyway.
            log.error("发送 SSE 通知连接事件失败: email={}", email, e);
        }

        log.info("SSE 通知连接建立: email={}", email);

        return emitter;
    }

    /**
     * 重放 Bot 缓冲区
     *
     * 连接建立后立即推送已生成的回复 chunk 和当前状态。
     *
     * @param chatId 聊天ID
     * @param emitter SSE 连接
     */
    private void replayBotBuffer(Long chatId, SseEmitter emitter) {
        // When nothing is buffered for the chat, no events are sent.
        if (!botReplyBuffer.hasBuffer(chatId)) {
            return;
        }

        // A buffer always causes the state "generating" to be sent first. One try covers that
        // event and every chunk, so a failed send stops the replay there, while events already
        // sent stay sent.
        try {
            log.info("重放 Bot 缓冲区: chatId={}", chatId);

            // 推送当前状态
            emitter.send(SseEmitter.event()
                .name("on_bot_state_change")
                .data(objectMapper.writeValueAsString(
                    Map.of("state", "generating")
                )));

            // 推送已生成的 chunk
            for (String chunk : botReplyBuffer.getBufferedChunks(chatId)) {
                // Each buffered chunk becomes its own on_bot_chunk event in the order returned.
                // For example, buffered "Hel" and "lo" give {"chunk":"Hel"} and then
                // {"chunk":"lo"}.
                emitter.send(SseEmitter.event()
                    .name("on_bot_chunk")
                    .data(objectMapper.writeValueAsString(
                        Map.of("chunk", chunk)
                    )));
            }

        } catch (Exception e) {
            // The failure is logged and swallowed, so chatStream still registers the emitter
            // afterwards.
            log.error("重放 Bot 缓冲区失败: chatId={}", chatId, e);
        }
    }
}
