/*
 * Stores chat messages and keeps the chat's first-message and last-message summary up to date.
 * User and bot messages both go through save, which stores the message, updates the summary
 * fields, saves the chat and broadcasts the message over SSE. A user message from the chat's
 * initiator is also forwarded to the agent while no expert is involved. The agent service is
 * fetched through an ObjectProvider at send time, not held as a direct dependency.
 */
package c.u.support.center.service;

import c.u.support.center.agent.ws.AgentMessageService;
import c.u.support.center.dto.AttachmentDTO;
import c.u.support.center.dto.MessageDTO;
import c.u.support.center.dto.PagedResult;
import c.u.support.center.entity.Chat;
import c.u.support.center.entity.Message;
import c.u.support.center.entity.Participant;
import c.u.support.center.repository.ChatRepository;
import c.u.support.center.repository.MessageRepository;
import c.u.support.center.repository.ParticipantRepository;
import c.u.support.center.sse.SseEventService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * 消息服务：保存消息、维护会话消息摘要并广播
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MessageService {

    /** 会话摘要字段的最大长度（与 tbl_chats 列长度一致） */
    private static final int SUMMARY_MAX_LENGTH = 255;

    private final MessageRepository messageRepository;
    private final ChatRepository chatRepository;
    private final ParticipantRepository participantRepository;
    private final ParticipantService participantService;
    private final SseEventService eventService;
    private final ObjectProvider<AgentMessageService> agentMessageServiceProvider;

    /**
     * 当前用户发送消息；无专家参与且发送者为发起人时转给 Agent
     */
    public MessageDTO sendMessage(Long chatId, String content, String messageType, List<AttachmentDTO> attachments) {
        // The sender is resolved before validation, so a missing user header fails first, even for
        // an empty message.
        Participant sender = participantService.getCurrentParticipantEntity();
        // Content may be blank when at least one attachment is present, and attachments may be
        // missing when there is content.
        if ((content == null || content.isBlank()) && (attachments == null || attachments.isEmpty())) {
            throw new IllegalArgumentException("消息内容和附件不能同时为空");
        }
        Chat chat = chatRepository.getChat(chatId);
        // A null or blank type defaults to text.
        MessageDTO message = save(chat, sender, content,
                messageType == null || messageType.isBlank() ? "text" : messageType, attachments);

        // Forwarding happens only after the message has been saved and broadcast. Nothing goes to
        // the agent once an expert has joined, or when someone other than the initiator sends the
        // message.
        if (!chat.isExpertInvolved() && sender.getId().equals(chat.getInitiatorId())) {
            Map<String, Object> senderInfo = new LinkedHashMap<>();
            senderInfo.put("id", sender.getId());
            senderInfo.put("email", sender.getEmail());
            senderInfo.put("name", sender.getName());
            senderInfo.put("role", sender.getRole());
            // A message with only attachments forwards an empty string as content; attachments
            // themselves are not passed to the agent.
            agentMessageServiceProvider.getObject()
                    .sendRequestToAgent(chatId, senderInfo, content != null ? content : "");
        }
        return message;
    }

    /**
     * 保存 Bot（Agent 回复）消息
     */
    public MessageDTO sendBotMessage(Long chatId, Long senderId, String content, List<AttachmentDTO> attachments) {
        // Bot messages skip the empty-message check and the agent forwarding and always use type
        // text; an unknown chat or sender ID throws.
        return save(chatRepository.getChat(chatId), participantService.getById(senderId), content, "text", attachments);
    }

    /**
     * 分页获取会话消息，按时间正序
     */
    public PagedResult<MessageDTO> getMessages(Long chatId, int limit, int offset) {
        // Called only so that an unknown chat throws before messages are queried.
        chatRepository.getChat(chatId);
        // Every message of the chat is loaded, and the page is cut in memory.
        List<Message> messages = messageRepository.findByChatIdOrderByCreatedAtAscIdAsc(chatId);
        List<Message> page = messages.stream().skip(Math.max(offset, 0)).limit(Math.max(limit, 0)).toList();
        // The senders of the page are fetched in one query; a deleted sender leaves its message
        // with a null sender.
        Map<Long, Participant> senders = participantRepository.findAllById(
                page.stream().map(Message::getSenderId).collect(Collectors.toSet())).stream()
                .collect(Collectors.toMap(Participant::getId, p -> p));
        List<MessageDTO> items = page.stream().map(m -> toDTO(m, senders.get(m.getSenderId()))).toList();
        return new PagedResult<>(items, messages.size(), limit, offset);
    }

    private MessageDTO save(Chat chat, Participant sender, String content, String messageType,
                            List<AttachmentDTO> attachments) {
        Message message = new Message();
        message.setChatId(chat.getId());
        message.setSenderId(sender.getId());
        message.setContent(content);
        message.setMessageType(messageType);
        message.setAttachments(attachments);
        message = messageRepository.save(message);

        // The summary is the first 255 characters of content, to fit the chat summary columns. A
        // 300-character message stores its first 255 characters, and null content gives an empty
        // summary.
        String summary = content == null ? "" : content.substring(0, Math.min(content.length(), SUMMARY_MAX_LENGTH));
        // The first-message fields are written only while firstMessageTime is empty, so they keep
        // the earliest message.
        if (chat.getFirstMessageTime() == null) {
            chat.setFirstMessageContent(summary);
            chat.setFirstMessageSender(sender.getName());
            // createdAt is already set here because the entity's PrePersist hook runs during save.
            chat.setFirstMessageTime(message.getCreatedAt());
        }
        chat.setLastMessage(summary);
        chat.setLastMessageSender(sender.getName());
        chat.setLastMessageTime(message.getCreatedAt());
        chatRepository.save(chat);

        MessageDTO dto = toDTO(message, sender);
        // The broadcast comes after both saves and carries the same DTO that is returned to the
        // caller.
        eventService.broadcastMessage(chat.getId(), dto);
        log.info("消息已保存: chatId={}, messageId={}, senderId={}", chat.getId(), message.getId(), sender.getId());
        return dto;
    }

    private MessageDTO toDTO(Message message, Participant sender) {
        MessageDTO dto = new MessageDTO();
        dto.setId(message.getId());
        dto.setChatId(message.getChatId());
        dto.setSender(sender != null ? participantService.toDTO(sender) : null);
        dto.setContent(message.getContent());
        dto.setMessageType(message.getMessageType());
        dto.setAttachments(message.getAttachments());
        dto.setCreatedAt(message.getCreatedAt());
        return dto;
    }
}
