/*
 * Chat detail view with initiator and experts resolved to participant records; a participant that
 * no longer exists becomes null or is left out.
 */
package c.u.support.center.dto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ChatDetailDTO {
    private Long id;
    private String chatNumber;
    private String status;
    private boolean expertInvolved;
    private ParticipantDTO initiator; // 会话发起人
    private List<ParticipantDTO> experts; // 参与的专家
    private String botGenerationState;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
