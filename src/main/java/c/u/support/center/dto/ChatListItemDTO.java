/*
 * Holds a summary of one chat: status, initiator, experts, first and last message with sender and
 * time, message count and creation time; Lombok's @Data generates accessors, equals, hashCode and
 * toString.
 */
package c.u.support.center.dto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ChatListItemDTO {

    private Long id;
    private String chatNumber;
    private String status;
    private boolean expertInvolved;
    private ParticipantDTO initiator;
    private List<Long> expertIds;
    private List<String> expertNames;
    private String botGenerationState;
    private String firstMessage;
    private String firstMessageSender;
    private LocalDateTime firstMessageTime;
    private String lastMessage;
    private String lastMessageSender;
    private LocalDateTime lastMessageTime;
    private Long messageCount;
    private LocalDateTime createdAt;
}
