package c.u.support.center.dto;

import lombok.Data;

@Data
public class InviteExpertResult {
    private Long chatId;
    private ParticipantDTO invitedExpert; // Details of the invited expert
    private String chatStatus; // Chat status after the invitation
}
