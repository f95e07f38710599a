/*
 * Message view with the sender resolved to a participant; sender is null when that participant no
 * longer exists.
 */
package c.u.support.center.dto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class MessageDTO {
    private Long id;
    private Long chatId;
    private ParticipantDTO sender;
    private String content;
    private String messageType;
    private List<AttachmentDTO> attachments;
    private LocalDateTime createdAt;
}
