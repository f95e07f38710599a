/*
 * Adds an expert to a chat: either the one named by ID, or the first person on today's duty roster
 * who is not already in the chat. It then marks the chat as expert-involved and saves it. After
 * saving, it broadcasts the join to the chat's listeners and sends a notification addressed to the
 * expert's email. Once expertInvolved is set, MessageService stops forwarding the initiator's
 * messages to the agent.
 */
package c.u.support.center.service;

import c.u.support.center.dto.InviteExpertResult;
import c.u.support.center.dto.ParticipantDTO;
import c.u.support.center.entity.Chat;
import c.u.support.center.repository.ChatRepository;
import c.u.support.center.sse.SseEventService;

import java.time.LocalDate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 邀请专家服务：指定专家或从当天值班专家中选择
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class InviteExpertService {

    private final ChatRepository chatRepository;
    private final ParticipantService participantService;
    private final ScheduleService scheduleService;
    private final SseEventService eventService;

    /**
     * 邀请专家加入会话；expertId 为空时选择当天第一位未在会话中的值班专家
     */
    public InviteExpertResult inviteExpert(Long chatId, Long expertId) {
        Chat chat = chatRepository.getChat(chatId);

        // A given expertId is used as it is, even if that participant's role is not expert; an
        // unknown ID throws IllegalArgumentException.
        ParticipantDTO expert = expertId != null
                ? participantService.toDTO(participantService.getById(expertId))
                : scheduleService.getOnDutyExperts(LocalDate.now()).stream()
                        .filter(e -> !chat.getExpertIds().contains(e.getId()))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("当前没有可邀请的值班专家"));

        // Inviting someone who is already in the chat does not add the ID twice, but the chat is
        // still saved and both events are sent again.
        if (!chat.getExpertIds().contains(expert.getId())) {
            chat.getExpertIds().add(expert.getId());
        }
        chat.setExpertInvolved(true);
        chatRepository.save(chat);
        log.info("专家已加入会话: chatId={}, expertId={}", chatId, expert.getId());

        eventService.broadcastExpertJoined(chatId, expert);
        eventService.sendExpertNotification(expert.getEmail(), chatId, chat.getChatNumber());

        InviteExpertResult result = new InviteExpertResult();
        result.setChatId(chatId);
        result.setInvitedExpert(expert);
        result.setChatStatus(chat.getStatus());
        return result;
    }
}
