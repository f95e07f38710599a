/*
 * Turns chat, bot and expert events into JSON strings with the injected ObjectMapper and hands
 * them to SseEmitterManager. Most events are broadcast under a named event to every connection of
 * one chat. Expert invitations go out as on_notification to every connection of one email. Each
 * method catches every exception and only logs it, so callers see no serialization or delivery
 * failure and nothing is retried.
 */
package c.u.support.center.sse;

import c.u.support.center.dto.MessageDTO;
import c.u.support.center.dto.ParticipantDTO;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 事件广播服务
 */
@Service
@RequiredArgsConstructor
public class SseEventService {

    private static final Logger log = LoggerFactory.getLogger(SseEventService.class);

    private final SseEmitterManager emitterManager;
    private final ObjectMapper objectMapper;

    /** 广播新消息 */
    public void broadcastMessage(Long chatId, MessageDTO message) {
        try {
            // Map.of rejects nulls, so a null message, a null createdAt or a null timestamp string
            // ends in the catch block and nothing is sent.
            Map<String, Object> data =
                    Map.of("message", message, "timestamp", message.getCreatedAt().toString());
            emitterManager.broadcastToChat(
                    chatId, "on_message", objectMapper.writeValueAsString(data));
        } catch (Exception e) {
            log.error("广播消息失败, chatId={}", chatId, e);
        }
    }

    /** 广播状态变更 */
    public void broadcastStatusChange(Long chatId, String newStatus) {
        try {
            // A null newStatus makes Map.of throw, so the change is logged and not broadcast.
            Map<String, Object> data = Map.of("status", newStatus);
            emitterManager.broadcastToChat(
                    chatId, "on_chat_status_change", objectMapper.writeValueAsString(data));
        } catch (Exception e) {
            log.error("广播状态变更失败, chatId={}", chatId, e);
        }
    }

    /** 广播专家加入 */
    public void broadcastExpertJoined(Long chatId, ParticipantDTO expert) {
        try {
            // A null expert likewise fails in Map.of and is only logged.
            Map<String, Object> data = Map.of("expert", expert);
            emitterManager.broadcastToChat(
                    chatId, "on_expert_joined", objectMapper.writeValueAsString(data));
        } catch (Exception e) {
            log.error("广播专家加入失败, chatId={}", chatId, e);
        }
    }

    /** 发送专家通知（新咨询邀请） */
    public void sendExpertNotification(String expertEmail, Long chatId, String chatNumber) {
        try {
            // The ids are nested under data. For example, chat 42 with number C-001 gives
            // {"type":"expert_invited","data":{"chat_id":42,"chat_number":"C-001"}}. Key order
            // from Map.of is not fixed.
            Map<String, Object> data =
                    Map.of(
                            "type",
                            "expert_invited",
                            "data",
                            Map.of("chat_id", chatId, "chat_number", chatNumber));
            emitterManager.sendNotification(
                    expertEmail, "on_notification", objectMapper.writeValueAsString(data));
        } catch (Exception e) {
            log.error("发送专家通知失败, email={}", expertEmail, e);
        }
    }

    /** 广播 Bot 状态变更 */
    public void broadcastBotStateChange(Long chatId, String state) {
        try {
            Map<String, Object> data = Map.of("state", state);
            emitterManager.broadcastToChat(
                    chatId, "on_bot_state_change", objectMapper.writeValueAsString(data));
        } catch (Exception e) {
            log.error("广播 Bot 状态变更失败, chatId={}", chatId, e);
        }
    }

    /** 广播 Bot 回复片段 */
    public void broadcastBotChunk(Long chatId, String chunk, Long firstFrameLatencyMs) {
        try {
            // A LinkedHashMap lets the optional key be left out and keeps chunk first. Latency 120
            // gives {"chunk":"Hi","firstFrameLatencyMs":120}, and null latency gives only the
            // chunk. A null chunk is sent as JSON null, unlike in the Map.of methods.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("chunk", chunk);
            if (firstFrameLatencyMs != null) {
                data.put("firstFrameLatencyMs", firstFrameLatencyMs);
            }
            emitterManager.broadcastToChat(
                    chatId, "on_bot_chunk", objectMapper.writeValueAsString(data));
        } catch (Exception e) {
            log.error("广播 Bot chunk 失败, chatId={}", chatId, e);
        }
    }

    /** 广播 Agent 回复片段（默认 isFinal=false） */
    public void broadcastAgentChunk(Long chatId, String chunk) {
        // Sends isFinal false explicitly rather than leaving the key out.
        broadcastAgentChunk(chatId, chunk, false);
    }

    /** 广播 Agent 回复片段 */
    public void broadcastAgentChunk(Long chatId, String chunk, Boolean isFinal) {
        try {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("chunk", chunk);
            // Only a null Boolean leaves isFinal out of the payload. Both true and false are
            // written.
            if (isFinal != null) {
                data.put("isFinal", isFinal);
            }
            emitterManager.broadcastToChat(
                    chatId, "on_agent_chunk", objectMapper.writeValueAsString(data));
        } catch (Exception e) {
            log.error("广播 Agent chunk 失败, chatId={}", chatId, e);
        }
    }
}
