/*
 * Turns streamed agent replies into live SSE updates and saved bot messages, and hands chats to a
 * human expert when the agent asks for one or refuses a request. handleAgentChunk adds each chunk
 * to two buffers, the AgentMessageService buffer keyed by message id and BotReplyBuffer keyed by
 * chat id, and broadcasts it. On the final chunk it reads the assembled text, strips the
 * escalation marker, saves the rest as a bot message and clears both buffers. handleAckRejection
 * finds the chat through the message-id mapping recorded when the request was sent.
 * AgentMessageService is fetched from a provider on each call, and every handler that uses it
 * returns early if it is absent.
 */
package c.u.support.center.agent.ws;

import c.u.support.center.entity.Participant;
import c.u.support.center.repository.ParticipantRepository;
import c.u.support.center.service.InviteExpertService;
import c.u.support.center.service.MessageService;
import c.u.support.center.service.ParticipantService;
import c.u.support.center.sse.BotReplyBuffer;
import c.u.support.center.sse.SseEventService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
public class AgentRequestHandler {

    private static final Logger log = LoggerFactory.getLogger(AgentRequestHandler.class);

    private final MessageService messageService;
    private final ParticipantService participantService;
    private final SseEventService eventService;
    private final InviteExpertService inviteExpertService;
    private final ObjectProvider<AgentMessageService> agentMessageServiceProvider;
    private final ParticipantRepository participantRepository;
    private final BotReplyBuffer botReplyBuffer;

    /**
     * Can appear anywhere in the reply and is removed before saving; for example "Please hold
     * [NEED_EXPERT] " is saved as "Please hold" and an expert is invited.
     */
    private static final String NEED_EXPERT_MARKER = "[NEED_EXPERT]";

    /**
     * 处理 Agent 流式消息块。
     *
     * 流程：
     * 1. 追加内容到缓冲区
     * 2. 通过 SSE 事件实时广播给前端
     * 3. 如果 is_final=true，检测转人工标记并保存完整消息到数据库
     */
    public void handleAgentChunk(Long chatId, Long messageId, Integer chunkId, String content, Boolean isFinal) {
        log.debug("处理 Agent 块: chatId={}, messageId={}, chunkId={}, isFinal={}", chatId, messageId, chunkId, isFinal);

        // With no AgentMessageService the chunk is dropped entirely: nothing is buffered,
        // broadcast or saved.
        AgentMessageService agentMessageService = agentMessageServiceProvider.getIfAvailable();
        if (agentMessageService == null) {
            log.warn("AgentMessageService 未可用");
            return;
        }

        // 追加到缓冲区
        agentMessageService.appendAgentResponse(messageId, content);
        // appendAgentResponse already ignores a null chunk, and the chat buffer gets only non-null
        // text, but the broadcast below still passes content through unchanged, null included.
        if (content != null) {
            botReplyBuffer.appendChunk(chatId, content);
        }

        // 实时通过 SSE 广播给前端
        eventService.broadcastAgentChunk(chatId, content, isFinal);

        // 如果这是最后一块，保存完整消息
        if (isFinal) {
            // Reached only when isFinal is true; isFinal is a Boolean that is unboxed here, so it
            // must not be null.
            log.info("Agent 消息流完成: chatId={}, messageId={}", chatId, messageId);

            // 获取完整内容
            String fullContent = agentMessageService.getAgentResponseContent(messageId);
            log.debug("Agent 完整回复内容: content={}", fullContent);

            // 检查转人工标记
            boolean needExpert = fullContent.contains(NEED_EXPERT_MARKER);

            // 清除标记后保存
            String cleanContent = fullContent.replace(NEED_EXPERT_MARKER, "").trim();
            log.debug("清除标记后的内容: cleanContent={}, isEmpty={}", cleanContent, cleanContent.isEmpty());

            // A reply made of the marker alone, such as "[NEED_EXPERT]", is empty after stripping,
            // so nothing is saved, but the expert invitation below still runs.
            if (!cleanContent.isEmpty()) {
                try {
                    // 获取或创建 bot 参与者
                    Participant bot = participantService.getByEmail("bot@system.local");
                    // The bot participant is found by a fixed email and created on first use, so
                    // later replies reuse its id.
                    if (bot == null) {
                        log.warn("bot@system.local 不存在，创建新 Participant");
                        Participant newBot = new Participant();
                        newBot.setEmail("bot@system.local");
                        newBot.setName("Support Bot");
                        newBot.setRole("bot");
                        bot = participantRepository.save(newBot);
                        log.info("已创建 bot@system.local Participant, id={}", bot.getId());
                    }

                    // 发送 Bot 消息（Agent 的回复）
                    messageService.sendBotMessage(chatId, bot.getId(), cleanContent, null);
                    log.info("已保存 Agent 回复: chatId={}, contentLen={}", chatId, cleanContent.length());
                } catch (Exception e) {
                    log.error("保存 Agent 回复失败: chatId={}, messageId={}", chatId, messageId, e);
                }
            } else {
                log.warn("清除标记后内容为空，不保存消息: chatId={}, messageId={}, fullContent={}", chatId, messageId, fullContent);
            }

            // 如果包含转人工标记，邀请专家
            if (needExpert) {
                log.info("Agent 响应包含 [NEED_EXPERT] 标记，邀请专家: chatId={}", chatId);
                // The invitation failure is caught for the same reason, so both buffers are still
                // cleared.
                try {
                    inviteExpertService.inviteExpert(chatId, null);
                } catch (Exception e) {
                    log.error("邀请专家失败: chatId={}", chatId, e);
                }
            }

            // 清理缓冲区
            agentMessageService.clearMessageCache(messageId);
            // Buffers are cleared only here, on the final chunk; the message mapping is also
            // removed in handleAckRejection.
            botReplyBuffer.clear(chatId);
        }
    }

    /**
     * 处理 Agent 拒绝处理请求
     *
     * 流程：
     * 1. 查找对应的 chatId
     * 2. 邀请专家进行转人工
     */
    public void handleAckRejection(Long messageId) {
        log.warn("Agent 拒绝处理请求: messageId={}", messageId);

        AgentMessageService agentMessageService = agentMessageServiceProvider.getIfAvailable();
        if (agentMessageService == null) {
            log.warn("AgentMessageService 未可用");
            return;
        }

        // 根据 messageId 查找 chatId
        Optional<Long> chatIdOpt = agentMessageService.getChatIdByMessageId(messageId);
        // Nothing is escalated if the mapping was never recorded or was already cleared, for
        // example after a final chunk for the same message id.
        if (chatIdOpt.isEmpty()) {
            log.warn("未找到 messageId 对应的 chatId: messageId={}", messageId);
            return;
        }

        Long chatId = chatIdOpt.get();

        try {
            // 邀请专家
            log.info("Agent 拒绝，邀请专家: chatId={}", chatId);
            // Caught so that the message cache is cleared even when the invitation fails.
            inviteExpertService.inviteExpert(chatId, null);
        } catch (Exception e) {
            log.error("邀请专家失败: chatId={}", chatId, e);
        }

        // 清理相关缓存
        agentMessageService.clearMessageCache(messageId);
    }

    /**
     * 处理 Agent 错误
     */
    public void handleAgentError(String code, String errorMsg) {
        // Only logs; no chat, buffer or mapping is touched.
        log.error("Agent 错误: code={}, message={}", code, errorMsg);
    }

    public AgentRequestHandler(final MessageService messageService, final ParticipantService participantService,
            final SseEventService eventService, final InviteExpertService inviteExpertService,
            final ObjectProvider<AgentMessageService> agentMessageServiceProvider,
            final ParticipantRepository participantRepository, final BotReplyBuffer botReplyBuffer) {
        this.messageService = messageService;
        this.participantService = participantService;
        this.eventService = eventService;
        this.inviteExpertService = inviteExpertService;
        this.agentMessageServiceProvider = agentMessageServiceProvider;
        this.participantRepository = participantRepository;
        this.botReplyBuffer = botReplyBuffer;
    }
}
