/*
 * Creates, lists, shows and updates chats. The list view loads every chat from the repository,
 * then filters and pages it in memory. The list and detail views resolve initiator and expert IDs
 * to participants one lookup at a time, and drop IDs whose participant is gone. Creating a chat
 * with a description hands the text to MessageService, which stores the first message and fills in
 * the chat's message summary. A status change is saved before it is broadcast through the SSE
 * event service.
 */
package c.u.support.center.service;

import c.u.support.center.dto.ChatDTO;
import c.u.support.center.dto.ChatDetailDTO;
import c.u.support.center.dto.ChatListItemDTO;
import c.u.support.center.dto.PagedResult;
import c.u.support.center.dto.ParticipantDTO;
import c.u.support.center.dto.UpdateStatusResult;
import c.u.support.center.entity.Chat;
import c.u.support.center.entity.Participant;
import c.u.support.center.repository.ChatRepository;
import c.u.support.center.repository.MessageRepository;
import c.u.support.center.repository.ParticipantRepository;
import c.u.support.center.sse.SseEventService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * 会话服务
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ChatService {

    private final ChatRepository chatRepository;
    private final MessageRepository messageRepository;
    private final ParticipantRepository participantRepository;
    private final ParticipantService participantService;
    private final MessageService messageService;
    private final SseEventService eventService;

    /**
     * 当前用户创建会话，描述不为空时作为第一条消息发送
     */
    public ChatDTO createChat(String description) {
        // Throws IllegalArgumentException when the request had no X-User-Email header, before
        // anything is saved.
        Participant initiator = participantService.getCurrentParticipantEntity();
        Chat chat = new Chat();
        // The chat number is C, then today's date as eight digits (yyyyMMdd), a dash, and the
        // first eight characters of a random UUID in upper case.
        chat.setChatNumber("C" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-"
                + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT));
        chat.setInitiatorId(initiator.getId());
        // The chat is saved first so it has an ID before the first message refers to it.
        chat = chatRepository.save(chat);
        log.info("会话已创建: chatId={}, chatNumber={}, initiatorId={}", chat.getId(), chat.getChatNumber(), initiator.getId());

        if (description != null && !description.isBlank()) {
            // The description is sent as a message from the current user, so MessageService's
            // rules decide whether it goes to the agent, and it fills in the chat summary.
            messageService.sendMessage(chat.getId(), description, "text", null);
        }

        ChatDTO dto = new ChatDTO();
        dto.setId(chat.getId());
        dto.setChatNumber(chat.getChatNumber());
        dto.setInitiatorId(chat.getInitiatorId());
        dto.setStatus(chat.getStatus());
        dto.setExpertInvolved(chat.isExpertInvolved());
        dto.setExpertIds(chat.getExpertIds());
        dto.setCreatedAt(chat.getCreatedAt());
        return dto;
    }

    /**
     * 会话列表：按条件过滤，按最后消息时间（默认）或创建时间倒序分页
     */
    public PagedResult<ChatListItemDTO> listChats(String status, Boolean mineOnly, Boolean expertInvolved,
                                                  String sortBy, int limit, int offset) {
        // Only mineOnly equal to true needs a current user; false or null turns off the ownership
        // filter.
        Long me = Boolean.TRUE.equals(mineOnly) ? participantService.getCurrentParticipantEntity().getId() : null;
        // Any sortBy other than exactly createdAt sorts by last message time.
        String sortField = "createdAt".equals(sortBy) ? "createdAt" : "lastMessageTime";
        // Sorting by ID descending breaks ties between equal sort values, so the order stays the
        // same from page to page.
        List<Chat> chats = chatRepository.findAll(Sort.by(Sort.Order.desc(sortField), Sort.Order.desc("id")))
                .stream()
                .filter(c -> status == null || status.isBlank() || status.equalsIgnoreCase(c.getStatus()))
                .filter(c -> expertInvolved == null || expertInvolved == c.isExpertInvolved())
                .filter(c -> me == null || me.equals(c.getInitiatorId()) || c.getExpertIds().contains(me))
                .toList();
        // A negative offset or limit is treated as 0, so a limit of 0 or less gives an empty page.
        // Example: 25 matches, offset 20 and limit 10 give 5 items.
        List<ChatListItemDTO> items = chats.stream()
                .skip(Math.max(offset, 0))
                .limit(Math.max(limit, 0))
                .map(this::toListItem)
                .toList();
        // The total is the count after filtering but before paging; the limit and offset are
        // returned as received, even if negative.
        return new PagedResult<>(items, chats.size(), limit, offset);
    }

    /**
     * 会话详情
     */
    public ChatDetailDTO getChatDetail(Long id) {
        // An unknown ID throws IllegalArgumentException, which is reported as HTTP 400.
        Chat chat = chatRepository.getChat(id);
        ChatDetailDTO dto = new ChatDetailDTO();
        dto.setId(chat.getId());
        dto.setChatNumber(chat.getChatNumber());
        dto.setStatus(chat.getStatus());
        dto.setExpertInvolved(chat.isExpertInvolved());
        // The initiator is null if that participant has been deleted.
        dto.setInitiator(findParticipant(chat.getInitiatorId()));
        dto.setExperts(findParticipants(chat.getExpertIds()));
        dto.setBotGenerationState(chat.getBotGenerationState());
        dto.setCreatedAt(chat.getCreatedAt());
        dto.setUpdatedAt(chat.getUpdatedAt());
        return dto;
    }

    /**
     * 更新会话状态并广播
     */
    public UpdateStatusResult updateChatStatus(Long id, String status) {
        // Any non-blank status string is accepted; this method checks it against no fixed set of
        // values.
        if (status == null || status.isBlank()) {
            throw new IllegalArgumentException("status 不能为空");
        }
        Chat chat = chatRepository.getChat(id);
        chat.setStatus(status);
        // The chat is saved before the broadcast, so a listener that reloads the chat sees the new
        // status.
        chatRepository.save(chat);
        eventService.broadcastStatusChange(id, status);
        log.info("会话状态已更新: chatId={}, status={}", id, status);
        return new UpdateStatusResult(status);
    }

    /**
     * Each call runs one participant lookup per expert, one for the initiator and one message
     * count query. Building a page of N chats therefore costs several queries for each chat.
     */
    private ChatListItemDTO toListItem(Chat chat) {
        List<ParticipantDTO> experts = findParticipants(chat.getExpertIds());
        ChatListItemDTO dto = new ChatListItemDTO();
        dto.setId(chat.getId());
        dto.setChatNumber(chat.getChatNumber());
        dto.setStatus(chat.getStatus());
        dto.setExpertInvolved(chat.isExpertInvolved());
        dto.setInitiator(findParticipant(chat.getInitiatorId()));
        dto.setExpertIds(chat.getExpertIds());
        // Expert names follow the order of expertIds but skip experts no longer stored, so the two
        // lists may not line up index by index.
        dto.setExpertNames(experts.stream().map(ParticipantDTO::getName).toList());
        dto.setBotGenerationState(chat.getBotGenerationState());
        dto.setFirstMessage(chat.getFirstMessageContent());
        dto.setFirstMessageSender(chat.getFirstMessageSender());
        dto.setFirstMessageTime(chat.getFirstMessageTime());
        dto.setLastMessage(chat.getLastMessage());
        dto.setLastMessageSender(chat.getLastMessageSender());
        dto.setLastMessageTime(chat.getLastMessageTime());
        // The count comes from the message table each time, not from a counter stored on the chat.
        dto.setMessageCount(messageRepository.countByChatId(chat.getId()));
        dto.setCreatedAt(chat.getCreatedAt());
        return dto;
    }

    /**
     * Returns null instead of throwing when the participant is missing; a null id makes findById
     * throw.
     */
    private ParticipantDTO findParticipant(Long id) {
        return participantRepository.findById(id).map(participantService::toDTO).orElse(null);
    }

    /**
     * Missing participants are dropped from the result; the list must not contain null IDs.
     */
    private List<ParticipantDTO> findParticipants(List<Long> ids) {
        return ids.stream().map(this::findParticipant).filter(Objects::nonNull).toList();
    }
}
